package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.SimpleDataType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader used to build attributes
 */
@SuppressWarnings("serial")
class AttributeLoader extends RemoteComponentLoader
{
    /**
     * Set once the object turns out not to be a declared element of its parent. While set, a later
     * same-named declaration with no target namespace cannot replace an earlier one in
     * addAttribute. Only ever assigned true here.
     */
    private boolean anyNameReceived = false;
    private boolean populateOptionalDefaultValues;
    private boolean populateOptionalFixedValues;

    /**
     * Creates an instance of the AttributeLoader.
     * 
     * @param unknownComponentsAllowed If set, then all unknown components will be set as a Generic Data Objects.
     * @param elementOrderValidationEnabled If set, then it makes sure each element is validated according to the schema's sequence model.
     * @param populateOptionalDefaultValues {@code true} to fill in a missing optional attribute with the
     * default value.
     * @param populateOptionalFixedValues {@code true} to fill in a missing optional attribute with the
     * fixed value.
     */
    public AttributeLoader(final boolean unknownComponentsAllowed, final boolean elementOrderValidationEnabled, final boolean populateOptionalDefaultValues, final boolean populateOptionalFixedValues )
    {
        super(unknownComponentsAllowed,elementOrderValidationEnabled);
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
    }

    @Override
    public void receive( TagName name, Object data ) throws SAXException
    {
        // The context supplies both the target object and the tag whose attributes are read below.
        DefaultContext context = DefaultContext.getContext();

        // Get the target ComplexDataObject and its parent
        ComplexDataObject object = context.getTarget();
        // The root object has no parent, so the any-name check is skipped for it.
        ComplexDataObject parent = object.getParent();

        // Check if the complex data object has the any name portion
        if (null != parent && !parent.getType().containsElementDecl(object.getName()))
            anyNameReceived = true;

        // Process each attribute from the name and add it to the attribute list
        Attributes attributes = context.getName().getAttributes();
        // With no attributes on the tag, only the default and fixed value pass below runs.
        if (null != attributes)
        {
            int l = attributes.getLength();
            for (int i = 0; i < l; i++)
            {
                String attName = attributes.getLocalName(i);
                // Attributes with a null or empty local name are dropped without an error.
                if (null != attName && attName.length() != 0)
                {
                    addAttribute(i, object, attName, attributes.getURI(i), attributes.getValue(i));
                }
            }
        }

        // This runs after the explicit attributes are set, so defaults only fill declarations the
        // document left absent.
        postSchemaValidationInfoset(object);
    }

    /**
     * This method adds the attribute tied to the {@link ComplexDataObject}.
     * This method also checks if an attribute has previously been declared
     */
    private void addAttribute(int i, ComplexDataObject object, String name, String uri, String value)
    {
        Logger logger = DefaultContext.getContext().getLog();
        // Look for special attributes from the W3C additional namespace
        if ("http://www.w3.org/2001/XMLSchema-instance".equals(uri))
        {
            // Process the attribute on the type
            if (name.equals("type") || name.equals("nil"))
                // Do nothing for these as they are handled else-where
                ;
            // Set client properties for the location of the File
            else if (name.equals("noNamespaceSchemaLocation"))
            {
                // A schema location hint is kept as a client property, not as a data attribute.
                object.putClientProperty("noNamespaceSchemaLocation", value);
                if (logger.isEnabledFor(Level.DEBUG))
                    debug("Adding client property 'noNamespaceSchemaLocation = " + value);
            }
            else if (name.equals("schemaLocation"))
            {
                object.putClientProperty("schemaLocation", value);
                if (logger.isEnabledFor(Level.DEBUG))
                    debug("Adding client property 'schemaLocation = " + value);
            }
            else
            {
                // Any other schema-instance attribute is reported and also recorded as a wrong
                // attribute, so parsing continues.
                onError("Unrecognised attribute '" + name + "' from namespace '" + "http://www.w3.org/2001/XMLSchema-instance" + "'");
                addWrongAttribute(new TagName(name, "http://www.w3.org/2001/XMLSchema-instance"), i, value);
            }
        }
        else
        {
            // Ignore anything unnamed
            if( name.length() == 0 )
                return;

            // Figure out if it's declared, and if so, what type it's supposed to be.
            Attribute aDecl = null;
            // Several declarations may share an original name across namespaces. The first match
            // is kept until a later one matches the incoming namespace, so the last matching
            // declaration wins.
            for (int j = 0, aDeclCount = object.getAttrDeclCount(); j < aDeclCount; j++)
            {
                Attribute aDeclLocal = object.getAttrDecl(j);
                if (aDeclLocal.getOriginalName().equals(name))
                {
                    if (aDecl == null)
                        aDecl = aDeclLocal;
                    else
                    {
                        // If we already have one, take the current declaration when its
                        // namespace matches the incoming URI.
                        String targetNamespace = aDeclLocal.getModel().getTargetNamespace();
                        // A later candidate from an empty or null target namespace may only
                        // replace the current one while no any-name element has been seen.
                        if (!anyNameReceived || (targetNamespace != null && targetNamespace.length() != 0))
                        {
                            // SAX reports an unqualified attribute with an empty URI. A null
                            // target namespace matches it, and so does an empty one through
                            // equals.
                            if (uri.length() == 0)
                            {
                                if (targetNamespace == null)
                                    // If the incoming is unqualified, default to those.
                                    aDecl = aDeclLocal;
                                else if (targetNamespace.equals(uri))
                                    // If the incoming is unqualified, compare with the target namespace being empty
                                    aDecl = aDeclLocal;
                            }
                            else if (uri.equals(targetNamespace))
                                aDecl = aDeclLocal;
                        }
                    }
                }
            }

            // No declaration found
            if (aDecl == null)
            {
                // Look for an attribute declaration that allows any attribute
                if (logger.isEnabledFor(Level.DEBUG))
                    debug("Looking for any attribute for '" + name + "'");
                // Reached only when no declaration has the attribute's name, so a wildcard
                // declaration is needed.
                Attribute anyAtt = null;
                for (int j = 0, aDeclCount = object.getAttrDeclCount(); j < aDeclCount; j++)
                {
                    Attribute currentAtt = object.getAttrDecl(j);
                    if (currentAtt instanceof AnyAttribute)
                    {
                        // Got an any attribute declaration
                        if (logger.isEnabledFor(Level.DEBUG))
                            debug("Found any attribute for '" + name + "'");
                        // Check for and register an existing declaration
                        if (hasRemoteComponent())
                        {
                            // A remote declaration is adopted only if the object does not already
                            // declare that name. It takes the wildcard's cardinalities.
                            Attribute remoteAtt = getRemoteAttribute(uri,name,true);
                            if (null != remoteAtt && !object.containsAttrDecl(remoteAtt.getOriginalName()))
                            {
                                // Set proper cardinalities based on any definition declared
                                remoteAtt.setMaxCardinality(currentAtt.getMaxCardinality());
                                remoteAtt.setMinCardinality(currentAtt.getMinCardinality());


                                // Register the declaration
                                object.addAttrDecl(remoteAtt);
                                if (logger.isEnabledFor(Level.DEBUG))
                                    debug("Adding remote attribute declaration '" + name + "'");

                                // Record the attribute as being processed here
                                anyAtt = remoteAtt;
                                // We found a AnyAttribute declaration
                                break;
                            }
                        }
                        // Also reached when no remote declaration was adopted. If this is false,
                        // the loop moves on to any further wildcard declaration.
                        if(allowedAny())
                        {
                            // A generic string type lets any attribute text parse without a
                            // declared type.
                            SimpleDataType attType = (SimpleDataType)GenericStringDataType.getInstance();
                            DataModel attModel = object.getModel();
                            // Don't change the model unless the namespaces don't match.
                            if (!Utils.equals(attModel.getTargetNamespace(), uri))
                                attModel = LoaderUtils.createAnyModel(uri);

                            // A. If there is no namespace, just create a local attribute.
                            // B. If there is a namespace:
                            //    1. Create a global attribute assuming the name/namespace
                            //    2. Create a local attribute reffing that and add that to the list.

                            final Attribute actualAtt;
                            // A namespaced attribute gets a required global declaration in that
                            // namespace, and a local optional reference to it. An unqualified one
                            // only gets the local declaration.
                            if (!Utils.empty(uri))
                            {
                                // If there's a namespace, act as above.
                                final Attribute globalAtt = new Attribute(name, 1, 1, attType, attModel);
                                actualAtt = new Attribute(name, 0, 1, attType, attModel);
                                actualAtt.setRef(globalAtt);
                            }
                            else
                            {
                                actualAtt = new Attribute(name, 0, 1, attType, attModel);
                            }

                            // Register the declaration
                            object.addAttrDecl(actualAtt);
                            if (logger.isEnabledFor(Level.DEBUG))
                                debug("Adding any attribute declaration '" + name + "'");

                            // Record the attribute as being processed here
                            anyAtt = actualAtt;
                            // We found a AnyAttribute declaration
                            break;

                        }
                    }
                }

                // Use the any attribute to handle the attribute
                if (null != anyAtt)
                {
                    // Any failure while parsing or setting the value is reported and the raw value
                    // is kept as a wrong attribute, so one bad value does not stop the load.
                    try
                    {
                        object.setAttr(name, LoaderUtils.parseObjectAsXML(anyAtt.getSimpleType(), value));
                    }
                    catch (Throwable e)
                    {
                        addWrongAttribute(new TagName(name, uri), i, value);
                        onError(new ParserException(e, name));
                    }

                    if (logger.isEnabledFor(Level.DEBUG))
                        debug("Adding any attribute '" + name + "' with value '" + Utils.escape(value) + "'");

                    // Done here
                    return;
                }

                // Attribute not found
                onError("Attribute '" + name + "' not found in attributes " + object.toAttrNamesString() + " of type '"
						+ object.getType().getOriginalName() + "'");
                // Without a declaration or a usable wildcard, the raw value is still kept, so it
                // can be reported with its position.
                addWrongAttribute(new TagName(name, uri), i, value);
                return;
            }

            // Check if the attribute declaration has already been used
            if (!object.isAttrPresent(aDecl.getName()))
            {
                try
                {
                    // The value is stored under the declaration's name, which may differ from the
                    // name in the document.
                    object.setAttr(aDecl.getName(), LoaderUtils.parseObjectAsXML(aDecl.getSimpleType(), value));
                    if (logger.isEnabledFor(Level.DEBUG))
                        debug("Adding attribute '" + name + "' with value '" + Utils.escape(value) + "'");
                }
                catch (Throwable e)
                {
                    addWrongAttribute(new TagName(name, uri), i, value);
                    onError(new ParserException(e, name));
                }
            }
            else
            {
                // A second attribute mapping to an already set declaration is rejected. The first
                // value is kept.
                onError("Can not add attribute '" + name + "' to '" + object.getName()
                        + "' - an attribute by that name is already present");
                addWrongAttribute(new TagName(name, uri), i, value);
            }
        }
    }

    /**
     * This method checks the Post SchemaValidation PSVI (Information Infoset) to see if optional attributes require defaults.
     * 
     * @param object the object whose missing optional attributes are populated
     */
    private void postSchemaValidationInfoset(ComplexDataObject object)
    {
        // Walks declarations from last to first. Declarations added while reading the attributes
        // are included.
        int idx = object.getAttrDeclCount();

        while (idx-- > 0)
        {
            Attribute curr = object.getAttrDecl(idx);
            String name = curr.getName();
            Object value = object.getAttr(name);

            // Only optional declarations with no value are filled. Required ones stay missing.
            if (value == null && curr.isOptional())
            {
                // Returns null when neither flag allows a value for this declaration, and then
                // nothing is set.
                String defaultValue = resolveDefault(curr, populateOptionalDefaultValues, populateOptionalFixedValues);
                if (defaultValue != null)
                {
                    Logger logger = DefaultContext.getContext().getLog();
                    try
                    {
                        object.setAttr(name, LoaderUtils.parseObjectAsXML(curr.getSimpleType(), defaultValue));

                        if (logger.isEnabledFor(Level.DEBUG))
                            debug("Adding attribute '" + curr + "' with value '" + Utils.escape(defaultValue) + "' as part of PSVI");
                    }
                    catch (ParserException e)
                    {
                        onError(e);
                    }
                }
            }
        }
    }
}
