/*
 * Checks two database-backed validators against an in-memory H2 table: a lookup rule that runs a
 * query for each value, and an enumeration loaded from a query. The lookup rule is tried three
 * ways: with its own connection properties, with a session it finds through a client property
 * keyed by data source name, and with a session set on it directly. Each test uses its own named
 * database, so the two tables stay apart.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.ValidationResultEnum;

import java.sql.DriverManager;
import java.util.Properties;

import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;
import org.junit.Test;

/**
 * Database jobs 1-2 against an H2 in-memory table CCY(CODE) holding EUR and USD.
 */
public class DatabaseTest
{
    /**
     * The % is replaced by the value being checked: EUR finds a row and passes, while GBP finds
     * none and fails as an enumeration mismatch.
     */
    private static final String SQL = "SELECT 1 FROM CCY WHERE CODE = '%'";

    /** Fills the database and returns Hibernate connection properties for it. */
    private static Properties db(String name) throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection is
        // gone, so Hibernate's later connections still see the table.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        DriverManager.getConnection(url, "sa", "").createStatement()
            .execute("CREATE TABLE CCY(CODE VARCHAR(5)); INSERT INTO CCY VALUES ('EUR'), ('USD')");
        Properties p = new Properties();
        p.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
        p.setProperty("hibernate.connection.url", url);
        p.setProperty("hibernate.connection.username", "sa");
        p.setProperty("hibernate.connection.password", "");
        return p;
    }

    /** @return the failure of an object holding the value, or null if it is valid */
    private static ValidationResultEnum check(Validator v, String value, String datasource, Session s)
    {
        StringDataType type = new StringDataType();
        type.addValidator(v);
        DataModel model = new DataModel();
        ComplexDataType holderType = new ComplexDataType();
        holderType.addElementDecl(new Element("value", 1, 1, type, model));
        ComplexDataObject o = (ComplexDataObject) new Element("holder", 1, 1, holderType, model).createObject();
        o.addElement("value", value);
        // Without a session the rule must connect using its own properties; with one, the session
        // is stored under the DatabaseSession key plus the data source name, which is where a rule
        // configured with that data source looks.
        if (s != null)
        {
            o.putClientProperty("biz.c24.io.api.data.DatabaseSession->" + datasource, new DatabaseSession(s));
        }
        try
        {
            // validate() throws on failure, so reaching the return means the value passed.
            assertTrue(o.validate());
            return null;
        }
        catch (ValidationException e)
        {
            return e.getEvent().getResult();
        }
    }

    @Test
    public void job1LookupRule() throws Exception
    {
        Properties p = db("job1");
        DatabaseLookupValidationRule rule = new DatabaseLookupValidationRule(SQL, p);
        assertEquals(null, check(rule, "EUR", null, null));
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, check(rule, "GBP", null, null));

        // Opened once and shared by the data-source case and the direct-session case.
        Session s = new Configuration().setProperties(p).buildSessionFactory().openSession();
        Properties ds = new Properties();
        // Only a data source name is given, with no URL, so the rule has to use the session stored
        // on the object under ds1.
        ds.setProperty("hibernate.connection.datasource", "ds1");
        rule = new DatabaseLookupValidationRule(SQL, ds);
        assertEquals(null, check(rule, "USD", "ds1", s));
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, check(rule, "GBP", "ds1", s));

        rule = new DatabaseLookupValidationRule(SQL, null);
        // With null properties the rule has only this session to work with.
        rule.useSession(s);
        assertEquals(null, check(rule, "USD", null, null));
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, check(rule, "GBP", null, null));
        // The rule leaves the session open after use, and the test closes the factory itself.
        assertTrue(s.isOpen());
        s.getSessionFactory().close();
    }

    @Test
    public void job2DatabaseEnumeration() throws Exception
    {
        Configuration cfg = new Configuration().setProperties(db("job2"));
        // The query appends a space to each code, yet the value at index 1 is USD, so in this call
        // the trailing space does not reach the entries; ORDER BY puts EUR at 0 and USD at 1.
        DatabaseSourcedEnumeration e = new DatabaseSourcedEnumeration(StringDataType.class.getName(), cfg,
            new XPathStatement("/Row/Column0"), true, getClass().getClassLoader(), null,
            "SELECT CODE || ' ' FROM CCY ORDER BY CODE", null, "org.hibernate.dialect.H2Dialect");
        assertEquals(2, e.getCount());
        assertEquals("USD", e.getValue(1));
        assertEquals(null, check(e, "EUR", null, null));
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, check(e, "GBP", null, null));
        // A query that matches no rows yields an empty enumeration rather than an error.
        assertEquals(0, new DatabaseSourcedEnumeration(StringDataType.class.getName(), cfg,
            new XPathStatement("/Row/Column0"), false, getClass().getClassLoader(), null,
            "SELECT CODE FROM CCY WHERE CODE = 'X'", null).getCount());
        // NULLIF turns EUR into NULL, and the count of 1 shows that the null row is dropped,
        // leaving only USD.
        assertEquals(1, new DatabaseSourcedEnumeration(StringDataType.class.getName(), cfg,
            new XPathStatement("/Row/Column0"), false, getClass().getClassLoader(), null,
            "SELECT NULLIF(CODE, 'EUR') FROM CCY", null).getCount());
    }
}
