package biz.c24.io.api.data;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.util.Properties;

import org.apache.log4j.Level;
import org.hibernate.Query;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

/**
 * A validation rule that looks up the SQL database using the supplied query to
 * check that the supplied data is valid.
 * <p>
 * <b>Note:</b> This class requires the Hibernate Jars to be configured
 */
public class DatabaseLookupValidationRule extends DefaultValidationRule {
	private Properties properties;
	private String sqlQuery;
	private Session externalSession;

	/**
	 * Create a new <code>DatabaseLookupValidationRule</code> which validates
	 * the supplied data against the SQL database.
	 * 
	 * @param sqlQuery
	 *            the SQL query to convert the supplied data into a row from the
	 *            database - the query must contain a '%' symbol as a
	 *            placeholder for the value of the object being validated, and
	 *            it may be used in a "IN" statement, for example: <br>
	 *            <code>SELECT_LIST FROM Table_Name
	 *            WHERE Column_Name IN ('a','b','c','d','%','z')</code>
	 * @param prop
	 *            the database properties
	 * @throws IllegalArgumentException
	 *             if the sqlQuery is empty or if it does not contain the '%'
	 *             symbol as a placeholder for the value of the object being
	 *             validated
	 * 
	 */
	public DatabaseLookupValidationRule(final String sqlQuery,
			final Properties prop) {
		super();
		// Rejects an empty query or one without a '%' placeholder, e.g. "SELECT 1 FROM T WHERE C
		// IN ('a','%')".
		if (Utils.empty(sqlQuery) || sqlQuery.indexOf('%') == -1) {
			throw new IllegalArgumentException(
					"SQL Query must contain a '%' symbol as a placeholder for the value to be validated");
		}

		// Null properties become empty ones, so validation then takes the no-datasource path.
		Properties pr = prop;
		if (pr == null) {
			pr = new Properties();
		}

		this.sqlQuery = sqlQuery;
		this.properties = pr;
	}

	/**
	 * The external session is used only when no datasource property is set. It is never closed
	 * here.
	 */
	public void useSession(final Session s) {
		this.externalSession = s;
	}

	@Override
	public boolean validate(final Object object,
			final DataComponent definingDataComponentDecl,
			final ComplexDataObject context, final ValidationManager manager)
			throws ValidationException {
		if (manager.getLog().isEnabledFor(Level.DEBUG)) {
			manager.getLog().debug(getName() + ": Evaluating database lookup");
		}

		// Check any predicates
		if (!manager.checkPredicates(this, getContextForPredicateChecking(
				object, context))) {
			// A predicate that does not apply counts as a pass.
			return true; // rule not applicable
		}

		Session session = null;
		Query query = null;
		// The object itself may be the context.
		ComplexDataObject cdo = null;
		// The root is needed for the client-property lookup. Without an object or context,
		// validation is deferred before any query is built.
		if(object instanceof ComplexDataObject){
			cdo = (ComplexDataObject)object;
		} else {
			cdo = context;
		}
		if(cdo == null){
			if (manager.getLog().isEnabledFor(Level.WARN)) {
				manager.getLog().warn(
						new LogEntry(
								getName()
										+ ": No context found - deferring validation to biz.c24.io.api.data.SimpleValidator",
								context));
			}
			return SimpleValidator.getInstance().validate(object,
					definingDataComponentDecl, context, manager);			
		}
		try {
			String objectContentsForValidation = Utils.formatObjectContent(
					definingDataComponentDecl, object);
			// Each placeholder becomes a bound parameter holding the value
			String q = toParameterizedQuery(sqlQuery);

			// Check properties for a 'hibernate.connection.datasource'. If it
			// is there and
			// the C24 Root has a DatabaseSession stored, use that, and look up
			// the value from
			// the client property
			if (properties == null
					|| properties
							.getProperty("hibernate.connection.datasource") == null) {
				if (externalSession == null) {
					if (manager.getLog().isEnabledFor(Level.DEBUG)) {
						manager
								.getLog()
								.debug(
										new LogEntry(
												getName()
														+ ": No external session specified, creating new session",
												context));
					}

					// A new configuration and session factory are built for every call. Both are
					// closed in finally.
					Configuration cfg = new Configuration();
					cfg.setProperties(properties);

					session = cfg.buildSessionFactory().openSession();
					query = session.createSQLQuery(q);
				} else {
					if (manager.getLog().isEnabledFor(Level.DEBUG)) {
						manager.getLog().debug(
								new LogEntry(getName()
										+ ": Using external session", context));
					}
					query = externalSession.createSQLQuery(q);
				}
			} else {
				// e.g. a datasource "ds1" gives the key
				// "biz.c24.io.api.data.DatabaseSession->ds1".
				String cpKey = "biz.c24.io.api.data.DatabaseSession->"
						+ properties
								.getProperty("hibernate.connection.datasource");
				Object o = cdo.getRoot().getClientProperty(cpKey);
				if (o == null) {
					if (manager.getLog().isEnabledFor(Level.WARN)) {
						manager
								.getLog()
								.warn(
										new LogEntry(
												getName()
														+ ": Client property '"
														+ cpKey
														+ "' not found - deferring validation to biz.c24.io.api.data.SimpleValidator",
												context));
					}
					return SimpleValidator.getInstance().validate(object,
							definingDataComponentDecl, context, manager);
				}

				if (o instanceof DatabaseSession) {
					if (manager.getLog().isEnabledFor(Level.DEBUG)) {
						manager
								.getLog()
								.debug(
										new LogEntry(
												getName()
														+ ": Client property '"
														+ cpKey
														+ "' found on root, using DatabaseSession",
												context));
					}
					query = ( (DatabaseSession) o ).getSession()
							.createSQLQuery(q);
				} else {
					if (manager.getLog().isEnabledFor(Level.WARN)) {
						manager
								.getLog()
								.warn(
										new LogEntry(
												getName()
														+ ": Client property '"
														+ cpKey
														+ "' found on root, but value is not a biz.c24.io.api.data.DatabaseSession - deferring validation to biz.c24.io.api.data.SimpleValidator",
												context));
					}
					return SimpleValidator.getInstance().validate(object,
							definingDataComponentDecl, context, manager);
				}
			}

			// Every '%' in the original query counts, so the number of bound values equals the
			// number of '?' produced. Each gets the same value, at zero-based positions.
			bindValue(query, sqlQuery, objectContentsForValidation);

			// No row means the value is not in the lookup and fails as an enumeration mismatch.
			// More than one row makes Hibernate throw, which the catch below reports as FAILED.
			Object result = query.uniqueResult();
			if (result == null) {
				manager
						.fireValidationEvent(new ValidationEvent(
								object,
								definingDataComponentDecl,
								context,
								ValidationResultEnum.FAILED_ENUMERATION_MISMATCH,
								new EventMessage()
										.with(getName())
										.with( ": The data '")
										.with( Utils.escape(objectContentsForValidation))
										.with( "' does not match the enumeration")));
				return false;
			}

			return true;
		} catch (ValidationException e1) {
			// The manager's own failure signal (no listeners) passes through unchanged.
			throw e1;
		} catch (Exception e1) {
			// Any other exception, including query or connection errors, is reported as a FAILED
			// event and the value fails.
			manager.fireValidationEvent(new ValidationEvent(object,
					definingDataComponentDecl, context,
					ValidationResultEnum.FAILED, e1));
			return false;
		} finally {
			// Only a session opened by this call is closed, with its factory. External and
			// root-stored sessions stay open.
			if (session != null) {
				session.close();
				if (session.getSessionFactory() != null) {
					session.getSessionFactory().close();
				}
			}
		}
	}

	private static String toParameterizedQuery(final String sql) {
		return sql.replace("'%'", "?").replace("%", "?");
	}

	private static void bindValue(final Query query, final String sql,
			final String value) {
		int position = 0;
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '%') {
				query.setString(position++, value);
			}
		}
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	/**
	 * Set the SQL query.
	 * <p>
	 * <b>Note: </b>this should still contain a '%' symbol as a placeholder 
	 * for the value of the object being validated, as per constructor.
	 * 
	 * @param sq the query to use
	 */
	public void setSqlQuery(final String sq) {
		// Unlike the constructor, the '%' placeholder is not checked here.
		sqlQuery = sq;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Set the database properties. A null value is replaced by empty
	 * properties.
	 * 
	 * @param prop the database properties
	 */
	public void setProperties(final Properties prop) {
		if (prop == null) {
			properties = new Properties();
		} else {
			properties = prop;
		}
	}

	@Override
	public String toString() {
		return sqlQuery;
	}
}
