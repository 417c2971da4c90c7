package biz.c24.io.api;

import biz.c24.io.api.data.Element;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * Loads data from outside sources.
 */
public final class Factory
{
    private Factory()
    {
    }

    /**
     * Loads data through a session built from a Hibernate configuration: the result of the SQL
     * query if one is given, else of the HQL query, else the object of the element's type with
     * the primary key. The session and its factory are closed before returning.
     * @param element the element whose type (its valid object class) is loaded by primary key
     * @param configuration the Hibernate configuration
     * @param primaryKey the primary key, used when no query is given
     * @param sqlQuery a native SQL query, or null
     * @param hqlQuery an HQL query, or null
     * @param hibernateDialect the Hibernate dialect class name, or null to keep the configured one
     * @param classLoader the class loader Hibernate loads classes through, or null for the current one
     * @return the query's rows as a List (an Object[] per row for several columns), or the object
     *         loaded by primary key (null if none)
     * @throws FactoryException if Hibernate fails
     */
    public static Object loadFromDatabase(Element element, Configuration configuration, String primaryKey,
                                          String sqlQuery, String hqlQuery, String hibernateDialect,
                                          ClassLoader classLoader) throws FactoryException
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        SessionFactory sessionFactory = null;
        Session session = null;
        try
        {
            if (classLoader != null)
            {
                thread.setContextClassLoader(classLoader);
            }
            if (!Utils.empty(hibernateDialect))
            {
                configuration.setProperty(Environment.DIALECT, hibernateDialect);
            }
            sessionFactory = configuration.buildSessionFactory();
            session = sessionFactory.openSession();
            if (!Utils.empty(sqlQuery))
            {
                return session.createSQLQuery(sqlQuery).list();
            }
            if (!Utils.empty(hqlQuery))
            {
                return session.createQuery(hqlQuery).list();
            }
            return session.get(element.getType().getValidObjectClass(), primaryKey);
        }
        catch (HibernateException e)
        {
            throw new FactoryException("Cannot load from the database: " + Utils.getMessage(e), e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
            if (sessionFactory != null)
            {
                sessionFactory.close();
            }
            thread.setContextClassLoader(previous);
        }
    }
}
