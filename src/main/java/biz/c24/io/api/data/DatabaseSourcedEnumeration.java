/*
 * Builds an enumeration from database data. `createEnumeration` calls `Factory.loadFromDatabase`
 * with the stored Hibernate configuration, primary key, SQL and HQL queries and optional dialect.
 * It then passes the result, with the xpath and trim flag held by the superclass, to
 * `Utils.createEnumeration`. The constructor rejects bad settings up front, so `createEnumeration`
 * can rely on a configuration and at least one of the three data sources being set.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Factory;
import biz.c24.io.api.FactoryException;
import biz.c24.io.api.Utils;

import java.util.Iterator;
import java.util.List;

import org.hibernate.cfg.Configuration;

public class DatabaseSourcedEnumeration extends SourcedEnumeration {
    private Configuration configuration;

    private String primaryKey;

    private String sqlQuery;

    private String hqlQuery;

    private String hibernateDialect;

    public DatabaseSourcedEnumeration(String rootClassName,
            Configuration configuration, XPathStatement xpath, boolean trim,
            ClassLoader classLoader, String primaryKey, String sqlQuery,
            String hqlQuery) {
        // Delegates with a null dialect.
        this(rootClassName, configuration, xpath, trim, classLoader,
                primaryKey, sqlQuery, hqlQuery, null);
    }

    public DatabaseSourcedEnumeration(String rootClassName,
            Configuration configuration, XPathStatement xpath, boolean trim,
            ClassLoader classLoader, String primaryKey, String sqlQuery,
            String hqlQuery, String hibernateDialect) {
        // The superclass gets null as its second argument.
        super(rootClassName, null, xpath, trim, classLoader);

        if (configuration == null) {
            throw new NullPointerException("Hibernate configuration is null");
        }
        // Each of the three sources may be null or empty on its own, but not all at once.
        if (Utils.empty(primaryKey) && Utils.empty(sqlQuery) && Utils.empty(hqlQuery)) {
            throw new IllegalArgumentException("Either a primary key, SQL query or HQL query must be specified");
        }

        this.configuration = configuration;
        this.primaryKey = primaryKey;
        this.sqlQuery = sqlQuery;
        this.hqlQuery = hqlQuery;
        this.hibernateDialect = hibernateDialect;
    }

    /**
     * Returns null when the load yields an empty List. A non-List result is cast straight to
     * `ComplexDataObject` before the xpath is applied.
     */
    Enumeration createEnumeration() throws FactoryException {
        Object obj = Factory.loadFromDatabase(
                Utils.deriveElement(getRootClassName(), getClassLoader()),
                configuration, primaryKey, sqlQuery, hqlQuery,
                hibernateDialect, getClassLoader());
        // A List result is turned into one synthetic "Row" object. Each column becomes element
        // "Column<i>" holding one string per row whose value there is not null. For example, 3 rows
        // of 2-element Object[] give Column0 and Column1 with 3 values each.
        if (obj instanceof List) {
            List retrievedObjects = (List) obj;

            if (retrievedObjects.isEmpty()) return null;

            // The column count comes from the first row only. A row that is not an `Object[]`
            // counts as one column, so a List of plain strings gives just Column0.
            int noOfColumns = 1;
            if (retrievedObjects.get(0) instanceof Object[]) {
                noOfColumns = ((Object[]) retrievedObjects.get(0)).length;
            }

            ComplexDataType type = new ComplexDataType();
            DataModel model = new DataModel();
            // The wrapper element "Row" has cardinality exactly 1, with a fresh type and model
            // that nothing else shares.
            Element dummyElement = new Element("Row", 1, 1, type, model);
            ComplexDataObject dummyObject = (ComplexDataObject) dummyElement.createObject();

            for (int i = 0; i < noOfColumns; i++) {
                String objectName = "Column" + i;
                // Each column is declared with minimum 0 and unbounded maximum as a generic
                // string, so any number of row values, including none, fit.
                dummyObject.addElementDecl(new biz.c24.io.api.data.Element(
                        objectName, 0, DataComponent.CARDINALITY_UNBOUNDED, GenericStringDataType.getInstance(), model));
                Iterator it = retrievedObjects.iterator();
                while (it.hasNext()) {
                    Object value;
                    // The first row decides for every row whether values are read as `Object[]` by
                    // index or taken whole.
                    if (retrievedObjects.get(0) instanceof Object[]) {
                        value = ((Object[]) it.next())[i];
                    } else {
                        value = it.next();
                    }
                    // A null column value (SQL NULL) adds no entry
                    if (value != null) {
                        dummyObject.addElement(objectName, value.toString());
                    }
                }
            }
            obj = dummyObject;
        }

        try {
            return Utils.createEnumeration((ComplexDataObject) obj, getXPath(),
                    null, null, isTrim());
        } catch (IOXPathException ioe) {
            // XPath evaluation failures surface to callers as `FactoryException`.
            throw new FactoryException("Error loading enumeration from database", ioe);
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getSQLQuery() {
        return sqlQuery;
    }

    public String getHQLQuery() {
        return hqlQuery;
    }

    /**
     * Always null, so no error code is reported for this source.
     */
    public String getErrorCode() {
        return null;
    }
}
