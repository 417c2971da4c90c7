package biz.c24.api;

import biz.c24.ComponentType;
import biz.c24.EditionType;
import biz.c24.ProductInfo;
import biz.c24.ProductType;
import biz.c24.VersionNumber;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class reads the build version off of the class path (i.e. classpath resource "IO.version").
 * Provides a few methods for accessing the build information.
 *
 */
public class IO implements ProductInfo
{
    /**
     * Filled once by the static block below, and left empty if the version resource is missing.
     */
    private static Properties properties;

    private final static String VERSION_FILE="IO.version";

    public final static String BUILD_VERSION = "build.version";

    public final static String BUILD_TIME = "build.time";

    public final static String BUILD_JDK = "build.jdk";

    public final static String BUILD_OS = "build.os";

    public final static String PLUGIN_NAME = "Run-Time";

    /**
     * Cached by getBuildVersion after the first non-null parse.
     */
    private static VersionNumber versionNumber;

    /**
     * Product type for the IO.
     */
    public static final ProductType PRODUCT = ProductType.getInstance("IO");


    /** Component for the XML metadata export and import. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_XML = ComponentType.createInstance("XML", EditionType.OPEN);

    /** Component for the TextFile metadata export and import. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_TEXT_FILE = ComponentType.createInstance("Text File", EditionType.OPEN);

    /** Component for the XMI metadata export. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_XMI = ComponentType.createInstance("XMI", EditionType.OPEN);

    /** Component for the Database metadata export and import. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_DATABASE = ComponentType.createInstance("Database", EditionType.OPEN);

    /** Component for the HTML metadata export. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_HTML = ComponentType.createInstance("HTML", EditionType.OPEN);

    /** Component for the Java class import. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_JAVA_CLASS = ComponentType.createInstance("JavaClass", EditionType.OPEN);

    /** Component for the Artix Descriptor import and export. */
    public static final ComponentType PRODUCT_COMPONENT_METADATA_ARTIX_DESCRIPTOR = ComponentType.createInstance("Artix Descriptor", EditionType.OPEN);

    /** Component for the CVS sync engine. */
    public static final ComponentType PRODUCT_COMPONENT_VCS_CVS = ComponentType.createInstance("CVS", EditionType.OPEN);

    /** Component for the ClearCase sync engine. */
    public static final ComponentType PRODUCT_COMPONENT_VCS_CLEARCASE = ComponentType.createInstance("ClearCase", EditionType.OPEN);

    /** Component for the Subversion sync engine. */
    public static final ComponentType PRODUCT_COMPONENT_VCS_SVN = ComponentType.createInstance("SVN", EditionType.OPEN);

    /** Component for the GIT sync engine. */
    public static final ComponentType PRODUCT_COMPONENT_VCS_GIT = ComponentType.createInstance("GIT", EditionType.OPEN);

    /** Transform */
    public static final ComponentType PRODUCT_COMPONENT_TRANSFORM = ComponentType.createInstance("Transform", EditionType.OPEN);

    /** Test Suite */
    public static final ComponentType PRODUCT_COMPONENT_TESTSUITE = ComponentType.createInstance("Test Suite", EditionType.OPEN);

    /** Versioning */
    public static final ComponentType PRODUCT_COMPONENT_VERSIONING = ComponentType.createInstance("Versioning", EditionType.OPEN);

    /** ANT Tasks */
    public static final ComponentType PRODUCT_COMPONENT_ANT = ComponentType.createInstance("ANT Tasks", EditionType.OPEN);


    /** Diff Tool */
    public static final ComponentType PRODUCT_COMPONENT_IO_DIFF = ComponentType.createInstance("Diff Tool", EditionType.OPEN);

    /** Viewer */
    public static final ComponentType PRODUCT_COMPONENT_IO_VIEWER = ComponentType.createInstance("Viewer", EditionType.OPEN);

    /** Runner */
    public static final ComponentType PRODUCT_COMPONENT_IO_RUNNER = ComponentType.createInstance("Runner", EditionType.OPEN);


    /**
     * Component for the S.W.I.F.T. component
     */
    public static final ComponentType PRODUCT_COMPONENT_SWIFT = ComponentType.createInstance("SWIFT", EditionType.ENTERPRISE);

    /**
     * Component for the lifecycle component
     */
    public static final ComponentType PRODUCT_COMPONENT_LIFECYCLE = ComponentType.createInstance("Lifecycle", EditionType.ENTERPRISE);
    
    /**
     * Lists only the enterprise edition, although most components are declared with the open
     * edition.
     */
    private static EditionType[] PRODUCT_EDITIONS = {EditionType.ENTERPRISE};

    /**
     * Must stay after the component constants it lists, since static initializers run in text
     * order.
     */
    private static ComponentType[] PRODUCT_COMPONENTS =  {PRODUCT_COMPONENT_METADATA_XML,
                                                          PRODUCT_COMPONENT_METADATA_TEXT_FILE,
                                                          PRODUCT_COMPONENT_METADATA_XMI,
                                                          PRODUCT_COMPONENT_METADATA_DATABASE,
                                                          PRODUCT_COMPONENT_METADATA_HTML,
                                                          PRODUCT_COMPONENT_METADATA_JAVA_CLASS,
                                                          PRODUCT_COMPONENT_VCS_CVS,
                                                          PRODUCT_COMPONENT_VCS_CLEARCASE,
                                                          PRODUCT_COMPONENT_VCS_SVN,
                                                          PRODUCT_COMPONENT_VCS_GIT,
                                                          PRODUCT_COMPONENT_TRANSFORM,
                                                          PRODUCT_COMPONENT_TESTSUITE,
                                                          PRODUCT_COMPONENT_LIFECYCLE,
                                                          PRODUCT_COMPONENT_SWIFT,
                                                          PRODUCT_COMPONENT_VERSIONING,
                                                          PRODUCT_COMPONENT_ANT,
                                                          PRODUCT_COMPONENT_IO_DIFF,
                                                          PRODUCT_COMPONENT_IO_VIEWER,
                                                          PRODUCT_COMPONENT_IO_RUNNER,
                                                         };

    /**
     * Runs after the field initializers above. Any failure while reading is printed and ignored,
     * keeping whatever properties were loaded so far.
     */
    static
    {
        properties = new Properties();
        try
        {
            // A relative name, so Class.getResourceAsStream looks for IO.version in the directory
            // of this class's package, biz/c24/api.
            InputStream is = IO.class.getResourceAsStream(VERSION_FILE);
            // A missing resource is not treated as an error; the properties simply stay empty.
            if (null != is)
            {
                properties.load(is);
                is.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private static IO instance;
    
    private IO()
    {
    }
    
    /**
     * Creates the single instance on first call; the constructor is private.
     */
    public static IO getInstance()
    {
        if (instance == null)
        {
            instance = new IO();
        }
        return instance;
    }
    
    /**
     * Return the product information.
     * @return the product information.
     */
    public ProductType getProductType() 
    {
        return PRODUCT;
    }
    
    /**
     * Return the valid set of editions for this product.
     * @return the edition information.
     */
    public EditionType[] getEditionTypes() 
    {
        // Returns the shared array itself, so a change made by one caller is seen by every later
        // caller. getComponentTypes does the same.
        return PRODUCT_EDITIONS;
    }
    
    /**
     * Return the valid set of components for this product.
     * @return the component information.
     */
    public ComponentType[] getComponentTypes() 
    {
        return PRODUCT_COMPONENTS;
    }   

    /**
     * @see biz.c24.ProductInfo#getVersion()
     */
    public String getVersion()
    {
        // Null when build.version is absent, as getBuildVersion is.
        return getBuildVersion() == null ? null : getBuildVersion().toString();
    }

    /**
     * Return true if free text is allowed.
     * @return <code>true</code> free text is allowed.
     */
    public boolean isFreeTextAllowed()
    {
        return true;
    }

    /**
     * Return true if edition is allowed.
     * @return <code>true</code> edition is allowed
     */
    public boolean isEditionAllowed()
    {
        return true;
    }

    /**
     * Return true if OEM is allowed.
     * @return <code>true</code> OEM is allowed
     */
    public boolean isOEMAllowed()
    {
        return true;
    }

    /**
     * Returns the loaded object itself, not a copy. A later change to build.version is not seen
     * once getBuildVersion has cached its result.
     */
    public static final Properties getProperties()
    {
        return properties;
    }

    public static VersionNumber getBuildVersion()
    {
        // A null result is not cached, so a missing property is looked up again on every call.
        if (versionNumber == null)
        {
            // Parsed with rollback not permitted. A malformed value throws
            // VersionNumberFormatException here, which this method does not need to declare.
            versionNumber = VersionNumber.parseVersionNumber((String)properties.get(BUILD_VERSION));
        }
        return versionNumber;
    }

    /**
     * Returns null when the key is absent. The JDK and OS getters behave the same way.
     */
    public static String getBuildTime()
    {
        return (String)properties.get(BUILD_TIME);
    }

    public static String getBuildJDK()
    {
        return (String)properties.get(BUILD_JDK);
    }

    public static String getBuildOS()
    {
        return (String)properties.get(BUILD_OS);
    }

    /**
     * Prints every loaded build property, or {} when the resource was missing.
     */
    public static void main(String[] args)
    {
        System.out.println(properties);
    }
    
    /**
     * Return the description of the component type for the current product. 
     * @param ct the component type
     * @return the description of the component type
     */
    public static String getDescription (ComponentType ct)
    {
        // Matches by identity, so only the constants declared in this class are recognised.
        if (ct == PRODUCT_COMPONENT_METADATA_XML)
        {
            return "XML DTD / schema import and export";
        }
        else if (ct == PRODUCT_COMPONENT_METADATA_TEXT_FILE)
        {
            return "Fixed, delimited or other text file import";
        }
        else if (ct == PRODUCT_COMPONENT_METADATA_XMI)
        {
            return "Metadata interchange export (XMI)";
        }
        else if (ct == PRODUCT_COMPONENT_METADATA_DATABASE)
        {
            return "Database import";
        }
        else if (ct == PRODUCT_COMPONENT_METADATA_HTML)
        {
            return "HTML export";
        }
        else if (ct == PRODUCT_COMPONENT_METADATA_JAVA_CLASS)
        {
            return "Java class import";
        }
        else if (ct == PRODUCT_COMPONENT_VCS_CVS)
        {
            return "Concurrent Versioning System (CVS) integration";
        }
        else if (ct == PRODUCT_COMPONENT_VCS_CLEARCASE)
        {
            return "IBM Rational ClearCase integration";
        }
        else if (ct == PRODUCT_COMPONENT_VCS_GIT)
        {
            return "GIT integration";
        }
        else if (ct == PRODUCT_COMPONENT_TRANSFORM)
        {
            return "Transform";
        }
        else if (ct == PRODUCT_COMPONENT_TESTSUITE)
        {
            return "Test Suite";
        }
        else if (ct == PRODUCT_COMPONENT_LIFECYCLE)
        {
            return "Lifecycle";
        }
        else if (ct == PRODUCT_COMPONENT_SWIFT)
        {
            return "S.W.I.F.T.";
        }
        else if (ct == PRODUCT_COMPONENT_VERSIONING)
        {
            return "Versioning";
        }
        else if (ct == PRODUCT_COMPONENT_IO_DIFF)
        {
            return "Diff Tool";
        }
        else if (ct == PRODUCT_COMPONENT_IO_VIEWER)
        {
            return "Viewer";
        }
        else if (ct == PRODUCT_COMPONENT_IO_RUNNER)
        {
            return "Runner";
        }
        else if (ct == PRODUCT_COMPONENT_ANT)
        {
            return "ANT Tasks";
        }
        // Components without a text above, such as PRODUCT_COMPONENT_VCS_SVN, fall back to their
        // key. A null argument throws NullPointerException here.
        return ct.getKey();
    }
}
