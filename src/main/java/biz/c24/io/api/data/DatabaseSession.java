package biz.c24.io.api.data;

import org.hibernate.Session;

/**
 * A Hibernate session stored on a root data object, under the client property
 * "biz.c24.io.api.data.DatabaseSession->" followed by the datasource name, for
 * DatabaseLookupValidationRule to query through.
 */
public class DatabaseSession
{
    private final Session session;

    /**
     * @param session the open session
     */
    public DatabaseSession(Session session)
    {
        this.session = session;
    }

    /** @return the session */
    public Session getSession()
    {
        return session;
    }
}
