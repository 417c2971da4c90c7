package biz.c24.io.api.data;

import biz.c24.api.RuntimeLicenseException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Base class for the components of the data model, such as elements and attributes.
 */
public abstract class DataComponent implements ModelComponent
{
    /**
     * System property to force/disable validation of presence of values for database keys
     * set to 'true' to validate presence. Defaults to TRUE
     */
    public static final String IO_VALIDATE_DATABASE_KEY_PRESENCE = "io.validate.database.key.presence";

    public static final int CARDINALITY_UNBOUNDED = -1;
    private String name;
    // Original name, only kept when it differs from the name
    private String originalName;
    private String databaseColumnName;
    private int minCardinality;
    private int maxCardinality;
    private boolean group;
    private boolean primaryKey;
    private DataType type;
    private DataComponent ref;
    private String defaultValue;
    private String fixedValue;
    private FormEnum form = FormEnum.UNSPECIFIED;
    private XPathStatement lengthConstraint;
    private XPathStatement cardinalityConstraint;
    private Annotation annotation;
    private DataModel model;
    private String ssOffset;
    private transient Logger log;

    /**
     * Control whether key elements should be checked for presence.
     * This defaults to TRUE and can be turned off via the {@value #IO_VALIDATE_DATABASE_KEY_PRESENCE} System Property
     * 
     * @see #isForeignKey(ComplexDataObject)
     */
    private boolean validateDatabaseKeyPresence;


    /**
     * Should we not validate keys?
     */
    private boolean suppressDatabaseKeyValidation;

    /**
     * For use with lazy typeclass loading
     */
    private transient Class typeClass;
    /**
     * Empty constructor for post-facto property setting
     */
    DataComponent()
    {
        // Both flags are read from system properties whenever an instance is built. A property
        // change affects only components created afterwards.
        suppressDatabaseKeyValidation =Utils.booleanSystemProperty("biz.c24.io.api.data.SuppressDatabaseKeyValidation", false);
        validateDatabaseKeyPresence =Utils.booleanSystemProperty(IO_VALIDATE_DATABASE_KEY_PRESENCE, true);
    }

    DataComponent(String name, int minCardinality, int maxCardinality, DataModel model)
    {
        this();
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        // Rejects ranges such as 3..1 before any field is set. An unbounded maximum accepts any
        // minimum, and a negative minimum is rejected by setMinCardinality.
        if (minCardinality > maxCardinality && maxCardinality != CARDINALITY_UNBOUNDED)
        {
            throw new IllegalArgumentException("minCardinality > maxCardinality");
        }

        this.name = name;
        this.model = model;
        
        // Use setters to make sure we enforce constraints
        setMinCardinality(minCardinality);
        setMaxCardinality(maxCardinality);
    }

    DataComponent(String name, int minCardinality, int maxCardinality, DataType type, DataModel model)
    {
        this(name, minCardinality, maxCardinality, model);
        // Use the setter to ensure we redefine if needed
        setType(type);
    }

    DataComponent(String name, int minCardinality, int maxCardinality, DataComponent ref, DataModel model)
    {
        this(name, minCardinality, maxCardinality, model);
        setRef(ref);
    }

    DataComponent(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model)
    {
        this(name, minCardinality, maxCardinality, model);
        this.typeClass = typeClass;
    }

    /**
     * Copies the definition fields. The annotation is passed through a new Annotation, while the
     * type, ref and constraint objects are shared with the source. The model, original name,
     * database column name and SS offset start unset. The system-property flags are re-read
     * through this() rather than copied.
     */
    DataComponent(DataComponent clone)
    {
        this();
        name = clone.name;
        group = clone.group;
        type = clone.type;
        typeClass = clone.typeClass;
        ref = clone.ref;
        minCardinality = clone.minCardinality;
        maxCardinality = clone.maxCardinality;
        defaultValue = clone.defaultValue;
        fixedValue = clone.fixedValue;
        form = clone.form;
        primaryKey = clone.primaryKey;
        annotation = new biz.c24.io.api.data.Annotation(clone.annotation); 
        lengthConstraint = clone.lengthConstraint;
        cardinalityConstraint = clone.cardinalityConstraint;
    }
    
    
    /**
     * Created on first use and marked transient, so a deserialized component builds a new logger.
     * The logger is keyed by the name at first use, and a later rename does not change it.
     */
    public Logger getLog()
    {
        if (log == null)
        {
            log = Logger.getLogger(getName());
        }
        return log;
    }
    
    
    /**
     * Creates a new object for this component, delegating to the data type of this component.
     * <p/>
     *
     * @return the newly created data object.
     */
    public Object createObject()
    {
        return createObject(null, null);
    }

    /**
     * Creates a new object for this component using the specified derived data type.
     * @param typeName the name of the data type to create the object as.
     * @param typeUri the namespace of the data type to create the object as.
     * @return the newly created data object.
     */
    public Object createObject(String typeName, String typeUri)
    {
        DataType type = getType();

        // A typeName of null, or one matching both the name and the namespace of the component's
        // type, creates an instance of the component's own type. Any other name selects one of the
        // three branches below.
        if ((typeName != null) && !(Utils.equals(typeName, type.getName()) && Utils.equals(
                typeUri,
                type.getModel().getTargetNamespace())))
        {
            // plain complex type: create a UR type for the requested name
            if (type.getClass() == ComplexDataType.class)
            {
                DataModel model = new DataModel();
                DataModel dataModel = getModel();
                model.setSource(dataModel.source());
                model.setSink(dataModel.sink());
                model.setTargetNamespace(typeUri);
                DataType newType = Utils.createURType(typeName, model);

                type.addDerivedType(typeName, newType);
                type = newType;
            }
            else if ((type instanceof ComplexDataType) && ((ComplexDataType)type).isUrType())
            {
                try
                {
                    // The class is looked up by typeName in the package of the type's model and
                    // must expose a static no-argument getInstance. If loading fails, the type is
                    // not recognised, as for a missing derived type below.
                    Class clazz = Class.forName(
                        type.getModel().getClass().getPackage().getName() + "." + typeName);
                    type = (DataType)clazz.getMethod("getInstance", (Class[])null).invoke(
                        null,
                        (Object[])null);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Error: {" + typeUri + "}" + typeName + " not recognised as a derived type of " + "{" + type.getModel().getTargetNamespace() + "}" + type.getName() + ": " + e, e);
                }
            }
            else
            {
                // Not a UR type, so we have to find the derived type
                type = type.getDerivedType(typeName, typeUri);

                if (type == null)
                {
                    throw new IllegalArgumentException("Error: {" + typeUri + "}" + typeName + " not recognised as a derived type of " + "{" + ((this.model == null) ? (null) : this.model.getTargetNamespace()) + "}" + getType().getName() + (getType().derivedTypeKeySet().size() == 0 ? " since no derived types are present" : (", expecting one of " + enlistDerivedTypes())) +
                            ": check the base type and derived type were deployed together");
                }
            }
        }

        return type.createObject(this);
    }

    /**
     * Parses an object from a String.
     * <p/>
     *
     * @param source the String source.
     * @return the parsed data object.
     * @throws ParserException if a parsing error occurred.
     */
    public abstract Object parseObject(String source) throws ParserException;

    /**
     * Formats an object as a String.
     * <p/>
     *
     * @param obj the object to be formatted.
     * @return the formatted object as a String.
     */
    public abstract String formatObject(Object obj);

    /**
     * Returns the data model of this component.
     *
     * @return the data model.
     */
    public DataModel getModel()
    {
        // Falls back along the ref chain, so a reference without its own model reports the model
        // of the component it refers to. The result is null when neither a model nor a ref is set.
        if (model != null)
        {
            return model;
        }

        if (ref != null)
        {
            return ref.getModel();
        }

        return null;
    }

    /**
     * Sets the data model.
     *
     * @param model the data model to set.
     */
    public void setModel(DataModel model)
    {
        this.model = model;
    }

    /**
     * Returns the name of this component - this is the value to use to locate the object within a ComplexDataType
     *
     * @return the name of this component.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name of this component.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Return the Original name
     * 
     * @return originalName (or name if there isn't one)
     */
    public String getOriginalName()
    {
        if (originalName == null)
        {
            return name;
        }
        else
        {
            return originalName;
        }
    }
    
    /**
     * Note that if the Original Name is the same as the name we remove it to keep things 
     * small.
     * 
     * @param originalName the original name
     */
    public void setOriginalName(String originalName)
    {
        // The comparison is against the current name. For example, with name "a", setting the
        // original name to "a" stores null. If the component is later renamed to "b",
        // getOriginalName then returns "b".
        if (originalName != null && originalName.equals(name))
        {
            this.originalName = null;
        }
        else
        {
            this.originalName = originalName;
        }
    }
    
    /**
     * Returns the underlying database column name, defaulting to the name
     * if none has been set.
     * 
     * @return THe Database Column Name
     */
    public String getDatabaseColumnName()
    {
        if (databaseColumnName == null)
        {
            return name;
        }
        else
        {
            return databaseColumnName;
        }
    }

    /**
     * Set the database column name, but if it is same as the name (default) we 
     * will make it null to save some space
     * 
     * @param databaseColumnName the database column name
     */
    public void setDatabaseColumnName(String databaseColumnName)
    {
        // As with the original name, a value equal to the current name is stored as null.
        // getDatabaseColumnName then follows any later rename.
        if (databaseColumnName != null && databaseColumnName.equals(name))
        {
            this.databaseColumnName = null;
        }
        else
        {
            this.databaseColumnName = databaseColumnName;
        }
    }


    /**
     * Returns the annotation derived from documentation.
     *
     * @return the annotation.
     */
    public Annotation getAnnotation()
    {
        return annotation;
    }

    /**
     * Sets the annotation derived from documentation.
     *
     * @param annotation the annotation to set to.
     */
    public void setAnnotation(Annotation annotation)
    {
        this.annotation = annotation;
    }

    /**
     * Returns <code>true</code> if this is a group; <code>false</code> otherwise.
     *
     * @return a boolean indicating if this is a group.
     */
    public boolean isGroup()
    {
        return group;
    }

    /**
     * Sets whether this is a group.
     *
     * @param group a boolean indicating if this is a group.
     */
    public void setGroup(boolean group)
    {
        this.group = group;
    }

    /**
     * Returns the type definition of simple part of this component
     *
     * @return the simple type definition of simple part of this component.
     */
    public DataType getType()
    {
        // Lazy resolution of typeClass. The lock is the runtime class object, so it is shared by
        // every instance of the same subclass. setType clears typeClass once a non-null type is
        // stored, so the inner check stops a second thread from loading it again.
        if (typeClass != null)
        {	
            // synchronize as two threads simultaneously examining the class could cause problems
            synchronized (getClass())
            {
                if (typeClass != null)
                {
                    // Load using getInstance if it is not a UR type
                    if ((typeClass == DataType.class) || (typeClass == ComplexDataType.class))
                    {
                        // Don't load the getInstance() as it won't be there for a UR type, so just create it using the Utils
                        // package...
                        setType(Utils.createURType(getName(), getModel()));
                    }
                    else
                        {
                            try
                            {
                                // Calls the static no-argument getInstance of typeClass. Any
                                // failure becomes an IllegalArgumentException carrying the cause's
                                // message when there is one. The only exception is a
                                // RuntimeLicenseException, which is rethrown unwrapped.
                                setType((DataType)typeClass.getMethod("getInstance", null).invoke(
                                    null,
                                    null));
                            }
                            catch (IllegalAccessException e)
                            {
                                e.printStackTrace();
                                throw new IllegalArgumentException(
                                    "Exception caught trying to lazily load type hierarchy for class "
                                        + typeClass.getName() + ": "
                                        + (e.getCause() != null
                                            && e.getCause().getMessage() != null ? (e.getCause().getMessage())
                                            : e.getMessage()));
                            }
                            catch (InvocationTargetException e)
                            {
                                // Allow runtime licence exceptions through to the top
                                if (e.getCause() instanceof RuntimeLicenseException)
                                {
                                    throw (RuntimeLicenseException)e.getCause();
                                }

                                e.printStackTrace();
                                throw new IllegalArgumentException(
                                    "Exception caught trying to lazily load type hierarchy for class "
                                        + typeClass.getName() + ": "
                                        + (e.getCause() != null
                                            && e.getCause().getMessage() != null ? (e.getCause().getMessage())
                                            : e.getMessage()));
                            }
                            catch (NoSuchMethodException e)
                            {
                                e.printStackTrace();
                                throw new IllegalArgumentException(
                                    "Exception caught trying to lazily load type hierarchy for class "
                                        + typeClass.getName() + ": "
                                        + (e.getCause() != null
                                            && e.getCause().getMessage() != null ? (e.getCause().getMessage())
                                            : e.getMessage()));
                            }
                        }
                }
            }
        }
        // Resolution order: own type, then the referenced component's type (recursively), then
        // null only for Any. Any other component with neither a type nor a ref throws.
        if (type != null)
        {
            return type;
        }
        else
            if (ref != null)
            {
                return ref.getType();
            }
            else
                // Any components can have a null type
                if (this instanceof Any)
                {
                    return null;
                }
                else
                {
                    throw new RuntimeException("Cannot get data type");
                }
    }

    /**
     * Sets the type definition to the simple part of this component.
     *
     * @param type the type definition to set.
     */
    public void setType(DataType type)
    {
        // The stored type is whatever RedefineManager returns, which may differ from the argument.
        // A null argument leaves typeClass in place, so a later getType still loads lazily.
        this.type = RedefineManager.getInstance().redefine(type);

        // Once a type has been supplied, it takes precedence over the lazily loaded type class.
        if (type != null)
        {
            typeClass = null;
        }
    }

    /**
     * Returns the reference to a component defined in a different part of the model.
     *
     * @return the component referred to.
     */
    public DataComponent getRef()
    {
        return ref;
    }

    /**
     * Sets the reference of this component from different part of the model.
     *
     * @param ref the component to refer to.
     */
    public void setRef(DataComponent ref)
    {
        this.ref = ref;
    }


    /**
     * Validate data accessed directly though ComplexDataObject.
     *
     * @return the result of {@link ComplexDataObject#validate()}
     * @throws ValidationException - throws this if validate fails
     */
    public boolean validate(final ComplexDataObject object) throws ValidationException
    {
        // Delegates entirely to the object, so this component's own cardinality, fixed value and
        // length settings play no part.
        return object.validate();
    }

    /**
     * Sums the occurrence counts of elements that the object declares but its type does not (index
     * -1). For example, two undeclared elements present 3 and 1 times give 4.
     */
    private int getRemoteElementCount(final ComplexDataObject object)
    {
        int elementDeclCount = object.getElementDeclCount();
        ComplexDataType type = object.getType();
        int count = 0;
        for (int i = 0; i < elementDeclCount; i++)
        {
            Element e = object.getElementDecl(i);
            // This element does't figure in the type - so it is an any (hopefully)
            // we need to count them
            if (type.getElementDeclIndex(e) == -1)
            {
                count += object.getElementCount(e.getName());
            }
        }
        return count;
    }

    /**
     * Counts one for each attribute declaration on the object that its type does not contain. The
     * result grows with the number of declarations, not with attribute values.
     */
    private int getRemoteAttributeCount(final ComplexDataObject object)
    {
        int attributeDeclCount = object.getAttrDeclCount();
        ComplexDataType type = object.getType();
        int count = 0;
        for (int i = 0; i < attributeDeclCount; i++)
        {
            Attribute a = object.getAttrDecl(i);
            // This attribute doesn't figure in the type - so it is an anyattribute - 
            // we need to count it
            if (type.getAttrDeclIndex(a) == -1)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Validate data accessed directly though ComplexDataObject, using validation constraints
     *
     * @param validationConstraints The validation constraints controlling what should be validated and how
     * @return true if the data validates according to the selected validation constraints
     * @throws ValidationException By default, a ValidationEvent will be thrown for the first validation that fails
     *                             unless overridden by supplying an eventhandler a validation constraint
     */
    public boolean validate(final ComplexDataObject object, final ValidationConstraints validationConstraints) throws ValidationException
    {
        // Each call builds a fresh ValidationManager, so cached XPath statements are not shared
        // between calls.
        return validateProperties(object, new ValidationManager(validationConstraints));
    }

    /**
     * Validates cardinality, fixed value and length of this component within the object
     *
     * @param object            The ComplexDataObject to validate
     * @param validationManager The ValidationManager that applies to this object
     */
    boolean validateProperties(final ComplexDataObject object, final ValidationManager validationManager) throws ValidationException
    {
        boolean valid = true;
        // When this is false, the count, XPath cardinality, minimum and maximum checks are all
        // skipped. The fixed-value and length checks below still run.
        if (validateGroupCardinality())
        {

            // Check we actually want to validate database key elements
            if ((suppressDatabaseKeyValidation
                    || !validateDatabaseKeyPresence) && (isPrimaryKey() || isForeignKey(object)))
            {
                // Omit the key from validation
            }
            else
            {
// Validate cardinality
                int count = 0;
                if (this instanceof Element)
                {
                    count = object.getElementCount(name);
                }
                else if (this instanceof Attribute)
                {
                    // An attribute occurs at most once, so its count is 0 or 1.
                    count = object.isAttrPresent(name) ? 1 : 0;
                }
                else
                {
                    // Only Element and Attribute subclasses can be counted; any other component
                    // type throws here.
                    throw new RuntimeException("Unsupported component: " + name);
                }
                // Wildcard components also count content that the object's type does not declare.
                // For AnyElement this is every occurrence of such elements; for AnyAttribute it is
                // one per undeclared attribute declaration.
                if (this instanceof AnyElement)
                {
                    count += getRemoteElementCount(object);
                }
                else if (this instanceof AnyAttribute)
                {
                    count += getRemoteAttributeCount(object);
                }

                // The XPath cardinality constraint is ignored for groups. It demands an exact
                // count equal to the evaluated number. A result that is not a Number skips the
                // check silently. A fractional result is truncated by intValue, so 2.9 requires
                // exactly 2.
                if (!isGroup() && (getCardinalityConstraint() != null))
                {
                    try
                    {
                        Object obj = validationManager.getCachedXPath(getCardinalityConstraint()).getNumber(object);
                        if (obj instanceof Number)
                        {
                            int num = ((Number)obj).intValue();
                            if (num != count)
                            {
                                EventMessage message = null;
                                if (this instanceof Element)
                                {
                                    if (count != 1)
                                    {
                                        message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                            " elements are set, but exactly ").with(num).with(" should be");
                                    }
                                    else
                                    {
                                        message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                            " element is set, but exactly ").with(num).with("should be");

                                    }
                                }
                                else if (this instanceof Attribute)
                                {
                                    if (count != 1)
                                    {
                                        message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                            " attributes are set, but exactly ").with(num).with(" should be");
                                    }
                                    else
                                    {
                                        message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                            " attribute are set, but exactly ").with(num).with(" should be");
                                    }
                                }
                                else
                                {
                                    message = new EventMessage();
                                    throw new RuntimeException("Unsupported component: " + name);
                                }
                                valid = false;
                                validationManager.fireValidationEvent(new ValidationEvent(object, ValidationResultEnum.FAILED_CARDINALITY_TEST, message));
                            }
                        }
                    }
                    catch (IOXPathException ioe)
                    {
// if there was a problem with running the xpath just go to the next test.
                        validationManager.fireValidationEvent(new ValidationEvent(
                                object,
                                ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                                ioe));
                    }

                }
                
                // A nillable element may stand in for one occurrence with a nil value, so its
                // required count is one lower than the minimum cardinality. For example,
                // minCardinality 1 on a nillable element gives minimalCount 0, and zero
                // occurrences pass; minCardinality 2 gives 1. Attributes always use the plain
                // minimum.
                int minimalCount = this instanceof Element && ((Element)this).isNillable() ? getMinCardinality() - 1 : getMinCardinality();
                if (count < minimalCount)
                {
                    EventMessage message = null;
                    if (this instanceof Element)
                    {
                        boolean isFixed = isFixedCardinality();
                        String exactlyAtLeast ;
                        if (isFixed)
                        {
                            exactlyAtLeast = "exactly";
                        }
                        else
                        {
                            exactlyAtLeast = "at least";
                        }
                        if (count != 1)
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                "elements are set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                        }
                        else
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                "element is set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                        }

                    }
                    else if (this instanceof Attribute)
                    {
                        boolean isFixed = isFixedCardinality();
                        String exactlyAtLeast ;
                        if (isFixed)
                        {
                            exactlyAtLeast = "exactly";
                        }
                        else
                        {
                            exactlyAtLeast = "at least";
                        }
                        if (count != 1)
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                "attributes are set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                        }
                        else
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("'").with(
                                "attribute is set, but ").with(exactlyAtLeast).with(minimalCount).with(" should be");
                        }
                    }
                    else
                    {
                        message = new EventMessage();
                        throw new RuntimeException("Unsupported component: " + getName());
                    }
                    valid = false;
                    validationManager.fireValidationEvent(new ValidationEvent(object, ValidationResultEnum.FAILED_CARDINALITY_TEST, message));
                }
                // An unbounded maximum (-1) never fails. Otherwise any count above the maximum
                // fails, and the message says "exactly" when min equals max.
                if ((count > getMaxCardinality()) && (getMaxCardinality() != CARDINALITY_UNBOUNDED))
                {
                    EventMessage message = null;
                    if (this instanceof Element)
                    {
                        boolean isFixed = isFixedCardinality();
                        String exactlyAtMost ;
                        if (isFixed)
                        {
                            exactlyAtMost = "exactly";
                        }
                        else
                        {
                            exactlyAtMost = "at most";
                        }
                        if (count != 1)
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("' elements are set, but ").with(
                                exactlyAtMost).with(getMaxCardinality()).with(" should be");
                        }
                        else
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("' element is set, but ").with(
                                exactlyAtMost).with(getMaxCardinality()).with(" should be");
                        }
                    }
                    else if (this instanceof Attribute)
                    {
                        boolean isFixed = isFixedCardinality();
                        String exactlyAtMost ;
                        if (isFixed)
                        {
                            exactlyAtMost = "exactly";
                        }
                        else
                        {
                            exactlyAtMost = "at most";
                        }
                        if (count != 1)
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("' attributes are set, but ").with(
                                exactlyAtMost).with(getMaxCardinality()).with(" should be");
                        }
                        else
                        {
                            message = new EventMessage().with(count).with(" '").with(name).with("' attribute is set, but ").with(
                                exactlyAtMost).with(getMaxCardinality()).with(" should be");
                        }
                    }
                    else
                    {
                        message = new EventMessage();
                        throw new RuntimeException("Unsupported component: " + getName());
                    }
                    valid = false;
                    validationManager.fireValidationEvent(new ValidationEvent(object, ValidationResultEnum.FAILED_CARDINALITY_TEST, message));
                }
            }
        }
        if ((getFixedValue() != null))
        {
            if (this instanceof Element)
            {
                int elementCount = object.getElementCount(name);
                for (int i = 0; i < elementCount; i++)
                {
                    Object e = object.getElement(name, i);
                    // make a string for the object
                    // and check it against the fixed value...
                    String str = Utils.formatObjectContent(this, e, false);
                    // Each occurrence is formatted back to text and compared case-sensitively with
                    // the fixed value. Null occurrences are never reported.
                    if ((e != null) && !str.equals(getFixedValue()))
                    {
                        validationManager.fireValidationEvent(new ValidationEvent(
                                e,
                                this,
                                object,
                                ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH,
                                new EventMessage("The fixed value of '").with(getFixedValue()).with(
                                    "' is not used, found '").with(str).with("' instead")));
                    }
                }
            }
            if (this instanceof Attribute)
            {
                if (object.isAttrPresent(name))
                {
                    Object a = object.getAttr(name);
                    // make a string for the object
                    // and check it against the fixed value...
                    String str = Utils.formatObjectContent(this, a, false);
                    if ((a != null) && !str.equals(getFixedValue()))
                    {
                        validationManager.fireValidationEvent(new ValidationEvent(
                                a,
                                this,
                                object,
                                ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH,
                                new EventMessage("The fixed value of '").with(getFixedValue()).with(
                                    "' is not used, found '").with(str).with("' instead")));
                    }
                }
            }
        }
        if (getLengthConstraint() != null)
        {
            // Length of string
            try
            {
                // The length is evaluated once per component against the whole object and applied
                // to every occurrence. A non-Number result skips the check.
                Object obj = validationManager.getCachedXPath(getLengthConstraint()).getNumber(object);
                if (obj instanceof Number)
                {
                    int num = ((Number)obj).intValue();
                    //check length constraint
                    if (this instanceof Element)
                    {
                        int elementCount = object.getElementCount(name);
                        for (int i = 0; i < elementCount; i++)
                        {
                            Object e = object.getElement(name, i);
                            String str = Utils.formatObjectContent(this, e, false);
                            // Only non-null values are checked. The formatted text must be exactly
                            // num characters long, not at most. With num 3, "AB" and "ABCD" both
                            // fail.
                            if ((e != null))
                            {
                                if (str.length() != num)
                                {
                                    validationManager.fireValidationEvent(new ValidationEvent(
                                            e,
                                            this,
                                            object,
                                            ValidationResultEnum.FAILED_INVALID_LENGTH,
                                            new EventMessage("The length constraint of ").with(num).with(
                                                " characters defined by ").with(getLengthConstraint().getXPath()).with(
                                                " has been violated, found '").with(str).with("' instead")));
                                }
                            }
                        }
                    }
                    if (this instanceof Attribute)
                    {
                        if (object.isAttrPresent(name))
                        {
                            Object a = object.getAttr(name);
                            String str = Utils.formatObjectContent(this, a, false);
                            if ((a != null))
                            {
                                if (str.length() != num)
                                {
                                    validationManager.fireValidationEvent(new ValidationEvent(
                                            a,
                                            this,
                                            object,
                                            ValidationResultEnum.FAILED_INVALID_LENGTH,
                                            new EventMessage("The length constraint of ").with(num).with(
                                                " characters defined by ").with(getLengthConstraint().getXPath()).with(
                                                " has been violated, found '").with(str).with("' instead")));
                                }
                            }
                        }
                    }
                }
            }
            catch (IOXPathException ioe)
            {
// if there was a problem with running the xpath just go to the next test.
                validationManager.fireValidationEvent(new ValidationEvent(
                        object,
                        ValidationResultEnum.FAILED_RUNTIME_EXCEPTION,
                        ioe));
            }
        }
        return valid;
    }


    /**
     * Decides whether the cardinality checks in validateProperties run at all. A non-group
     * component always returns true. For a group, declarations are examined in order and the first
     * one that matches decides. In a CHOICE, an optional or nested-group member returns false. In
     * any other content model, the first mandatory member returns true. If no member matches, the
     * result is true. A group's type must be a ComplexDataType, or the cast throws
     * ClassCastException.
     */
    private boolean validateGroupCardinality()
    {
        if (isGroup())
        {
            ComplexDataType groupType = (ComplexDataType)getType();

            for (int i = 0; i < groupType.getElementDeclCount(); i++)
            {
                Element e = groupType.getElementDecl(i);
                // Only the first declaration that meets either condition counts. Later members of
                // the group are not examined once a decision is made.
                if ((e.isOptional() || e.isGroup()) && groupType.getContentModel() == ContentModelEnum.CHOICE)
                {
                    return false;
                }
                if (!e.isOptional() && groupType.getContentModel() != ContentModelEnum.CHOICE)
                {
                    return true;
                }
            }
        }
        return true;
    }


    /**
     * Returns the minimum cardinality of this component, which defines the minimum occurrences of this object in the
     * model.
     *
     * @return the minimum cardinality.
     */
    public int getMinCardinality()
    {
        return minCardinality;
    }

    /**
     * Sets the minimum cardinality of this component.
     *
     * @param minCardinality the value to set to.
     */
    public void setMinCardinality(int minCardinality)
    {
        if (minCardinality < 0)
        {
            throw new IllegalArgumentException("minCardinality < 0");
        }
        this.minCardinality = minCardinality;
        // Ensure we enforce the max card is >= min card constraint
        if (minCardinality > maxCardinality && maxCardinality != CARDINALITY_UNBOUNDED)
        {
            // If the min card becomes greater than the max card, we update the max card
            setMaxCardinality(minCardinality);
        }
    }


    /**
     * Returns the maximum cardinality of this component, which defines the maximum repetition of this object in the
     * model. An unbounded maximum cardinality is represented by the value CARDINALITY_UNBOUNDED as defined in this class.
     *
     * @return the maximum cardinality.
     */
    public int getMaxCardinality()
    {
        return maxCardinality;
    }

    /**
     * Sets the maximum cardinality
     *
     * @param maxCardinality the value to set to.
     */
    public void setMaxCardinality(int maxCardinality)
    {
        // Only -1 (CARDINALITY_UNBOUNDED) is accepted among negative values.
        if (maxCardinality < 0 && maxCardinality != CARDINALITY_UNBOUNDED)
        {
            throw new IllegalArgumentException("maxCardinality < 0");
        }
        this.maxCardinality = maxCardinality;
        // Ensure we enforce the max card is >= min card constraint
        if (minCardinality > maxCardinality && maxCardinality != CARDINALITY_UNBOUNDED)
        {
            // If the max card becomes less than the min card, we update the min card
            setMinCardinality(maxCardinality);
        }
    }

    /**
     * Returns <code>true</code> if this component can be optionally present.  This method is
     * equivalent to <br/>
     * <code>
     * <pre>
     * getMinCardinality() == 0
     *
     * </pre>
     * </code>
     * <p/>
     *
     * @return <code>true</code> if this component can be optionally present; <code>false</code> otherwise.
     */
    public boolean isOptional()
    {
        return getMinCardinality() == 0;
    }

    /**
     * Returns <code>true</code> if this component can be repeated more than once. This method is equivalent to <br/>
     * <code>
     * <pre>
     * getMaxCardinality() != 1
     *
     * </pre>
     * </code>
     * <p/>
     *
     * @return <code>true</code> if this component can be repeated more than once; <code>false</code> otherwise.
     */
    public boolean isRepeating()
    {
        // Unbounded (-1) counts as repeating, and so does a maximum of 0.
        return getMaxCardinality() != 1;
    }

    /**
     * Returns <code>true</code> if this components cardinality is fixed, such that minimum and maximum are the same
     * value.
     *
     * @return <code>true</code> if this components cardinality is fixed, such that minimum and maximum are the same
     *         value, <code>false</code> otherwise.
     */
    public boolean isFixedCardinality()
    {
        // The minimum is never negative, so an unbounded maximum is never fixed.
        return getMinCardinality() == getMaxCardinality();
    }

    /**
     * Returns a String representation of the cardinality, <code>getMinCardinality()</code> to <code>
     * getMaxCardinality()</code>.
     * <p/>
     *
     * @return a String representation of the cardinality.
     */
    public String getCardinalityString()
    {
        // Examples: 1..1 gives "1", 0..unbounded gives "0 - *", and 1..5 gives "1 - 5".
        if (isFixedCardinality())
        {
            return String.valueOf(getMinCardinality());
        }
        else
        {
            return getMinCardinality() + " - " + ((getMaxCardinality() == CARDINALITY_UNBOUNDED) ? ("*") : (String.valueOf(
                getMaxCardinality())));
        }
    }

    /**
     * Returns the default value of this component where applicable.
     *
     * @return the default value.
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Sets the default value to this component.
     *
     * @param defaultValue the value to set to.
     */
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the fixed value of this component where applicable.
     *
     * @return the fixed value.
     */
    public String getFixedValue()
    {
        return fixedValue;
    }

    /**
     * Sets a the fixed value to this component.
     *
     * @param fixedValue the value to set to.
     */
    public void setFixedValue(String fixedValue)
    {
        this.fixedValue = fixedValue;
    }

    /**
     * Returns the form of this component.
     *
     * @param deep not used by this implementation
     * @return the form of this component.
     */
    public FormEnum getForm(boolean deep)
    {
        // The deep flag is ignored, so both overloads return the same value.
        return form;
    }

    /**
     * Returns the form of this component.
     *
     * @return the form of this component.
     */
    public FormEnum getForm()
    {
        return getForm(true);
    }

    /**
     * Sets the form of this component.
     *
     * @param form of FormEnum.
     */
    public void setForm(FormEnum form)
    {
        this.form = form;
    }


    /**
     * Returns the length constraint of this component.
     *
     * @return the length constraint.
     */
    public XPathStatement getLengthConstraint()
    {
        return lengthConstraint;
    }

    /**
     * Sets the length constraint
     *
     * @param lengthConstraint the value to set to.
     */
    public void setLengthConstraint(XPathStatement lengthConstraint)
    {
        this.lengthConstraint = lengthConstraint;
    }

    /**
     * Returns the cardinality constraint XPath statement.
     *
     * @return the cardinality constraint XPath statement
     */
    public XPathStatement getCardinalityConstraint()
    {
        return cardinalityConstraint;
    }

    /**
     * Sets the cardinality constraint XPath statement.
     *
     * @param cardinalityConstraint the cardinality constraint XPath statement to set to.
     */
    public void setCardinalityConstraint(XPathStatement cardinalityConstraint)
    {
        this.cardinalityConstraint = cardinalityConstraint;
    }


    /**
     * Returns the description summary of this component.
     *
     * @return the description summary of this component.
     */
    public String getDescription()
    {
        // Returns an empty string, never null, when there is no annotation.
        if (annotation == null)
        {
            return "";
        }

        return annotation.toString();
    }

    /**
     * Gets a String representation of this object, i.e. <code>getName()</code>.
     * <p/>
     *
     * @return a String representation of this object, i.e. <code>getName()</code>.
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Returns a boolean indicating whether another object is equal to this component.
     * <p/>
     *
     * @param o the object to check for equality.
     * @return a boolean indicating whether another object is equal to this component.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof DataComponent))
        {
            return false;
        }

        DataComponent o1 = (DataComponent)o;
        // Identity is the name plus the model field only. The model is not resolved through ref,
        // and cardinality and type are ignored. For example, two components named "id" in the same
        // model are equal. hashCode uses the same two fields, so the two stay consistent.
        return Utils.equals(o1.name, name) && Utils.equals(o1.model, model);
    }

    /**
     * Returns a hash code for this component.
     * <p/>
     *
     * @return a hash code for this component.
     */
    @Override
    public int hashCode()
    {
        return Utils.objectHashCode(name) + Utils.objectHashCode(model);
    }

    /**
     * Returns whether this component is a primary key element.
     *
     * @return boolean indicating if this is a primary key element
     */
    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    /**
     * Sets whether this component is a primary key element.
     *
     * @param primaryKey whether this is a primary key element
     */
    public void setPrimaryKey(boolean primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    /**
     * Gets the SS offset set for this object (if known). Otherwise this will return null.
     *
     * @return the SS offset, or null
     */
    public String getSSOffset()
    {
        return ssOffset;
    }

    /**
     * Set the SS offset to the specified value.
     *
     * @param ssOffset the SS offset
     */
    public void setSSOffset(String ssOffset)
    {
        this.ssOffset = ssOffset;
    }

    /**
     * Returns <code>true</code> if this component is a foreign key reference to another child element
     *
     * @return <code>true</code> if this component is a foreign key reference to another child element
     */
    private boolean isForeignKey(ComplexDataObject object)
    {

        // With no parent the result is false at once, and the object's own declarations are not
        // examined. Otherwise this component is a foreign key if any element declared on the
        // parent, or on the object, has a key ref whose child key name equals this component's
        // name.
        ComplexDataObject parent=object.getParent();
        if (parent==null)
        {
            return false;
        }
        int parentElementDeclCount = parent.getElementDeclCount();
        for (int i = 0; i < parentElementDeclCount; i++)
        {
            Element e = parent.getElementDecl(i);
            int databaseKeyRefCount = e.getDatabaseKeyRefCount();
            for (int j = 0; j < databaseKeyRefCount; j++)
            {
                DatabaseKeyRef ref = e.getDatabaseKeyRef(j);
                // todo this is using name, not the original name
                if (ref.getChildKeyName().equals(getName()))
                {
                    return true;
                }
            }
        }
        
       
       int objectElementDeclCount = object.getElementDeclCount();
        for (int i = 0; i < objectElementDeclCount; i++)
        {
            Element e = object.getElementDecl(i);
            int databaseKeyRefCount = e.getDatabaseKeyRefCount();
            for (int j = 0; j < databaseKeyRefCount; j++)
            {
                DatabaseKeyRef ref = e.getDatabaseKeyRef(j);
                // todo this is using name, not the original name
                if (ref.getChildKeyName().equals(getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Makes a description of the derived types available from the various DataTypes of this object
     *
     * @return a description of the derived types
     */
    private String enlistDerivedTypes()
    {
        // Output looks like "[\n{ns}name,\n{*}other\n]". A key whose derived type is null is shown
        // with "*" in place of the namespace.
        StringBuffer buf = new StringBuffer();
        buf.append("[\n");
        DataType type = getType();
        for (Iterator i = type.derivedTypeKeySet().iterator(); i.hasNext();)
        {
            String key = (String)i.next();
            DataType value = type.getDerivedType(key);
            buf.append('{');
            // A key with no derived type is still listed, using "*" so the entry keeps its usual
            // shape.
            if (null != value)
            {
                buf.append(value.getModel().getTargetNamespace());
            }
            else
            {
                buf.append("*");
            }
            buf.append('}').append(key);
            if (i.hasNext())
            {
                buf.append(",");
            }
            buf.append('\n');

        }
        buf.append("]");
        return buf.toString();
    }
}
