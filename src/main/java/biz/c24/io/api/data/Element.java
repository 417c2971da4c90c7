package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A data component that represents an element of a {@link DataModel}.
 */
public class Element extends DataComponent {

    /**
     * The final attribute for this element.
     */
    private FinalEnum finaL;

    /**
     * The block attribute for this element.
     */
    private ElementBlockEnum block;

    /**
     * The abstract flag for this element.
     */
    private boolean abstracT;

    /**
     * The nillable flag for this element.
     */
    private boolean nillable;

    /**
     * The substitutionGroup value for this element.
     */
    private Element substitutionGroup;

    /**
     * Possible substitutions for this element.
     */
    private List substitutions;

    /**
     * The composition flag.
     */
    private boolean composition = true;

    /**
     * Whether or not this element is part of a unique identifier of the containing complex data type.
     */
    private boolean identifier;

    /**
     * The key ref values for this element.
     */
    private List databaseKeyRefs;

    /**
     * The bitmap index (if it has one).
     */
    private BitMapIndex bitMapIndex;

    /**
     * Default constructor
     */
    public Element(){ }


    /**
     * Creates an element with the specified name, occurence, and definition.
     *
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences of the element
     * @param maxCardinality the maximum number of occurrences of the element
     *      (a negative value indicates unbounded)
     * @param typeClass the type or definition of the element
     * @param model the data model to reference
     */
    public Element(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model) {
        super(name, minCardinality, maxCardinality, typeClass, model);
    }


    /**
     * Creates an element with the specified name, occurence, and definition.
     *
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences of the element
     * @param maxCardinality the maximum number of occurrences of the element
     *      (a negative value indicates unbounded)
     * @param type the type or definition of the element
     * @param model the data model to reference
     */
    public Element(String name, int minCardinality, int maxCardinality, DataType type, DataModel model) {
        super(name, minCardinality, maxCardinality, type, model);
    }

    /**
     * create a reference to an global element
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences of the element
     * @param maxCardinality the maximum number of occurrences of the element
     * @param ref the referenced element
     * @param model the data model to reference
     */
    public Element(String name, int minCardinality, int maxCardinality, Element ref, DataModel model) {
        super(name, minCardinality, maxCardinality, ref, model);
    }

    /**
     * Create a copy of the supplied element.
     *
     * @param clone the element to clone
     */
    Element(Element clone) {
        // The substitution and key-ref lists are copied, so adding to or removing from the copy
        // leaves the original's lists unchanged. The listed elements, refs and substitutionGroup
        // are still the same objects.
        super(clone);

        finaL = clone.finaL;
        block = clone.block;
        abstracT = clone.abstracT;
        nillable = clone.nillable;
        substitutionGroup = clone.substitutionGroup;
        if (clone.substitutions != null) {
            substitutions = new ArrayList(clone.substitutions);
        }
        if (clone.databaseKeyRefs != null) {
            databaseKeyRefs = new ArrayList(clone.databaseKeyRefs);
        }
        composition = clone.composition;
        identifier = clone.identifier;
        bitMapIndex = clone.bitMapIndex;
    }

    public Object createObject(String typeName, String typeUri){
        // Abstract elements are rejected before any object is built.
        if (isAbstract()){
            throw new IllegalArgumentException("Element '" + getName() + "' is abstract");
        }
        return super.createObject(typeName, typeUri);
    }

    /**
     * Returned the element that this element references if it is a reference to another element.
     * If this is not a reference then null is returned.
     *
     * @return the reference element, or null
     */
    public Element getElementRef() {
        return (Element) getRef();
    }


    /**
     * When deep and unspecified, the model's elementFormDefault is used, or null if there is no
     * model. When not deep, UNSPECIFIED is returned as is.
     */
    public FormEnum getForm(boolean deep) {
        FormEnum anEnum = super.getForm(deep);
        if (anEnum == FormEnum.UNSPECIFIED && deep) {
            DataModel dataModel = getModel();
            return dataModel != null ? dataModel.getElementFormDefault() : null;
        }

        return anEnum;
    }


    /**
     * Whether this element is abstract. An abstract element cannot be
     * instantiated.
     *
     * @return true if this element is abstract, otherwise false
     */
    public boolean isAbstract() {
        return abstracT;
    }

    /**
     * Set whether this element is abstract.
     * @param abstracT the value for abstract
     */
    public void setAbstract(boolean abstracT) {
        this.abstracT = abstracT;
    }

    /**
     * Get the block attribute value for this element.
     * @return the value for block
     */
    public ElementBlockEnum getBlock() {
        return block;
    }

    /**
     * Set the block attribute value for this element.
     * 
     * @param block the value for block
     */
    public void setBlock(ElementBlockEnum block) {
        this.block = block;
    }

    /**
     * Get the value for final on this element.
     * @return the value for final
     */
    public FinalEnum getFinal() {
        return finaL;
    }

    /**
     * Set the value for final on this element.
     * @param finaL the value for final
     */
    public void setFinal(FinalEnum finaL) {
        this.finaL = finaL;
    }

    /**
     * Whether this element is nillable, taken from the referenced element if there is one.
     * @return true if this element is nillable
     */
    public boolean isNillable() {
        Element elementRef = getElementRef();

        // A referencing element reports the referenced element's flag. Its own nillable field is
        // ignored while a reference exists.
        return null != elementRef ? elementRef.isNillable() : nillable;
    }

    /**
     * Set the value for nillable on this element.
     * @param nillable true if this element is nillable
     */
    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }


    /**
     * Get the element this element is a substitution from.
     *
     * @return the element this element is a substitution from
     */
    public Element getSubstitutionGroup() {
        return substitutionGroup;
    }

    /**
     * Set the element this element is a substitution from.
     * @param substitutionGroup the element this element is a substitution from
     */
    public void setSubstitutionGroup(Element substitutionGroup) {
        this.substitutionGroup = substitutionGroup;
    }

    /**
     * Add a potential substitution for this element.
     * @param substitution the element to add
     */
    public void addSubstitution(Element substitution) {
        // Substitutions are kept on the referenced element, so every reference to it sees the same
        // list.
        Element elementRef = getElementRef();
        if (elementRef == null) {
            if (substitutions == null) {
                substitutions = new ArrayList();
            }
            substitutions.add(substitution);
        } else {
            elementRef.addSubstitution(substitution);
        }
    }

    /**
     * Remove a substitution for this element
     * @param substitution the element to remove
     */
    public void removeSubstitution(Element substitution) {
        Element elementRef = getElementRef();
        if (elementRef == null) {
            if (substitutions != null) {
                substitutions.remove(substitution);
                // An emptied list goes back to null, which keeps null as the only empty state.
                if (substitutions.size() == 0) {
                    substitutions = null;
                }
            }
        } else {
            elementRef.removeSubstitution(substitution);
        }
    }

    /**
     * Get the substitution for this element with the speified name
     * @param name the name of the substitution to return
     * @return the substitution for this element with the speified name,
     *  or null if not found
     */
    public Element getSubstitution(String name) {
        return getSubstitution(name, null);
    }


    public Element getSubstitution(String name, String namespace) {
        Element elementRef = getElementRef();
        if (elementRef == null) {
            if (substitutions != null) {
                for (int i = 0, count = substitutions.size(); i < count; i++) {
                    Element e =(Element) substitutions.get(i);
                    // A null namespace matches any namespace. The name must match exactly, and the
                    // first match wins.
                    if (e.getName().equals(name) && (namespace == null || Utils.equals(e.getModel().getTargetNamespace(), namespace))) {
                        return e;
                    }
                }
            }
            return null;
        } else {
            return elementRef.getSubstitution(name, namespace);
        }
    }


    /**
     * Get the substitution for this element with the speified index
     * @param index the index of the substitution to return
     * @return the substitution for this element with the specified index
     */
    public Element getSubstitution(int index) {
        Element elementRef = getElementRef();
        if (elementRef == null) {
            // Without a list every index is out of range. The exception type is a subclass of the
            // one List.get throws.
            if ( substitutions == null ) throw new ArrayIndexOutOfBoundsException();
            return (Element) substitutions.get(index);
        } else {
            return elementRef.getSubstitution(index);
        }
    }

    /**
     * Get the number of substitutions for this element
     * @return the number of substitutions for this element
     */
    public int getSubstitutionCount() {
        Element elementRef = getElementRef();
        if (elementRef == null) {
            if (substitutions == null) {
                return 0;
            }
            return substitutions.size();
        } else {
            return elementRef.getSubstitutionCount();
        }
    }


    /**
     * Whether or not this element child relationship represents composition. If this relationship cannot represent
     * composition, it is treated as aggregation.
     * @return true if this element child relationship represents composition
     */
    public boolean isComposition() {
        return composition;
    }

    /**
     * Set whether or not this element child relationship represents composition.
     * @param composition true if this element child relationship represents composition
     */
    public void setComposition(boolean composition) {
        this.composition = composition;
    }

    /**
     * Whether or not this element is part of a unique identifier of the containing complex data type.
     * @return true if this element is part of a unique identifier of the containing complex data type
     */
    public boolean isIdentifier() {
        return identifier;
    }

    /**
     * Set whether or not this element is part of a unique identifier of the containing complex data type.
     * @param identifier true if this element is part of a unique identifier of the containing complex data type
     */
    public void setIdentifier(boolean identifier) {
        this.identifier = identifier;
    }

    /**
     * Get the database references for this element.
     *
     * @return the database references for this element
     */
    public DatabaseKeyRef[] getDatabaseKeyRefs(){
        // Returns an empty array, never null.
        if (databaseKeyRefs == null) return new DatabaseKeyRef[0];

        // getDatabaseKeyRefs, getDatabaseKeyRefCount, getDatabaseKeyRef and setDatabaseKeyRefs
        // read or write this element's own list. addDatabaseKeyRef and removeDatabaseKeyRef go to
        // the referenced element when there is one.
        return (DatabaseKeyRef[]) databaseKeyRefs.toArray(new DatabaseKeyRef[databaseKeyRefs.size()]);
    }

    /**
     * Set the database refs for this element
     * @param databaseKeyRefs the database refs to set
     */
    public void setDatabaseKeyRefs(DatabaseKeyRef[] databaseKeyRefs){
        // Copied into a new list, so later writes to the caller's array do not reach this element.
        this.databaseKeyRefs = new ArrayList(Arrays.asList(databaseKeyRefs));
    }

    /**
     * Return the number of database refs on this element.
     * @return the number of database refs on this element
     */
    public int getDatabaseKeyRefCount() {
        if ( databaseKeyRefs == null ) return 0;
        return databaseKeyRefs.size();
    }

    /**
     * Get the database ref at the supplied index.
     * @param index the index of the reference
     * @return the database ref at the supplied index
     */
    public DatabaseKeyRef getDatabaseKeyRef( int index ) {
        return (DatabaseKeyRef) databaseKeyRefs.get( index );
    }

    /**
     * Add a database ref to this element.
     * @param databaseKeyRef the database ref to add
     */
    public void addDatabaseKeyRef( DatabaseKeyRef databaseKeyRef ){
        Element elementRef = getElementRef();
        if ( elementRef == null ) {
            if ( databaseKeyRefs == null ) {
                databaseKeyRefs = new ArrayList();
            }

            databaseKeyRefs.add( databaseKeyRef );
        } else {
            elementRef.addDatabaseKeyRef( databaseKeyRef );
        }
    }

    /**
     * Get the bit map index information for this element.
     * @return the index information,
     * or null if this element is not indexed as a bit map
     */
    public BitMapIndex getBitMapIndex() {
        return bitMapIndex;
    }

    /**
     * Set the bit map index information for this element.
     * @param bitMapIndex the bit map index information
     */
    public void setBitMapIndex( BitMapIndex bitMapIndex ) {
        this.bitMapIndex = bitMapIndex;
    }

    /**
     * Remove a database ref reference from this element.
     * @param databaseKeyRef the reference to remove
     */
    public void removeDatabaseKeyRef( DatabaseKeyRef databaseKeyRef ) {
        Element elementRef = getElementRef();
        if ( elementRef == null ) {
            if ( databaseKeyRefs != null ) {
                databaseKeyRefs.remove( databaseKeyRef );
                if ( databaseKeyRefs.size() == 0 ) {
                    databaseKeyRefs = null;
                }
            }
        } else {
            elementRef.removeDatabaseKeyRef( databaseKeyRef );
        }
    }

    /**
     * Parses the given string content by this element's type and returns the resulting parsed object.
     * <p>If the element type is SimpleDataType then the Object returned is dependent on the SimpleDataType of this element.</p>
     * <p>If the element is of type ComplexDataType then the string is read by the model's source with this element
     * as the root and the Object returned is the object read.</p>
     * @param str - the string to be parsed as specified by this element's Type.
     * @return Object - The resulting object after parsing the content.
     * @throws ParserException - a variety of unexpected conditions.
     *
     */
    public Object parseObject(String str) throws ParserException {
        DataType type = getType();

        // Complex content is read by the model's source with this element as the root. Any other
        // type must be a SimpleDataType or the cast fails.
        if (type instanceof ComplexDataType){
            try {
                Source s = getModel().source();
                s.setReader(new StringReader(str));
                return s.readObject(this);
            } catch (IOException ioe) {
                // A ParserException is rethrown unchanged. Other I/O failures are wrapped with
                // this element's name.
                if (ioe instanceof ParserException) {
                    throw (ParserException) ioe;
                } else {
                    throw new ParserException(ioe, getName());
                }
            }
        } else {
            return ((SimpleDataType) type).parseObject(str);
        }
    }

    /**Formats the given parsed object back to a string representation based upon its element type.
     *
     * <p>If the element type is SimpleDataType then the string returned is dependent on the SimpleDataType of this element.</p>
     * <p>If the element type is ComplexDataType then, the string returned is written by the model's sink.</p>
     * <p>Otherwise an empty string is returned.</p>
     * @return str - the formatted string representing the object model represented by this element.
     * @param obj The object to be formatted.
     */
    public String formatObject(Object obj) {
        DataType type = getType();

        if (type instanceof ComplexDataType) {
            try {
                StringWriter w = new StringWriter();
                Sink s = getModel().sink();
                s.setWriter(w);
                s.writeObject((ComplexDataObject) obj);
                return w.getBuffer().toString();
            } catch (IOException ioe) {
                // Only the message of the I/O failure is carried into the unchecked exception.
                throw new RuntimeException(ioe.getMessage());
            }
        }

        if (type instanceof SimpleDataType) {
            return ((SimpleDataType) type).formatObject(obj);
        }
        // Neither complex nor simple formats to an empty string.
        return "";
    }

    /**
     * Checks every occurrence of this element's name in the object. Results are combined with &=,
     * so validation carries on after a failure and every problem is reported.
     */
    boolean validateProperties(ComplexDataObject object, ValidationManager manager) throws ValidationException {
        boolean valid = super.validateProperties(object, manager);

        String name = getName();
        // Uses the object's own declaration for this name, which may carry a different type from
        // this element.
        Element e = object.getElementDecl(name);
        DataType type = e.getType();

        // Differing types are only allowed when the object has an xsi namespace prefix. Otherwise
        // a failure event is raised and validation continues.
        if (getType() != type && Utils.getXsiPrefix(object).length() == 0) {
            valid = false;
            manager.fireValidationEvent(new ValidationEvent(object,
                    ValidationResultEnum.FAILED_INVALID_NAMESPACES,
                    new EventMessage("Types of object ").with(object.getQualifiedName()).with(" and element ").with(name)
                            .with(" are different but no namespace mapping found for ").with("http://www.w3.org/2001/XMLSchema-instance")));
        }

        for (int i = 0, count = object.getElementCount(name); i < count; i++) {
            Object subObject = object.getElement(name, i);
            if (subObject instanceof ComplexDataObject) {
                ComplexDataObject subCdo = (ComplexDataObject) subObject;
                ComplexDataType subCdoType = subCdo.getType();
                valid &= subCdoType.validateProperties(subObject, e, object, manager);

                /* validate declarations held by the object that its type does not declare */
                int elementDeclCount = subCdo.getElementDeclCount();
                // Matching declaration counts are taken to mean the object declares nothing beyond
                // its type, so the scan is skipped. When the counts differ, only names unknown to
                // the type are validated here.
                if (subCdoType.getElementDeclCount() != elementDeclCount) {
                    for (int j = 0; j < elementDeclCount; j++) {
                        Element subDecl = subCdo.getElementDecl(j);
                        if (!subCdoType.containsElementDecl(subDecl.getName())) {
                            valid &= subDecl.validateProperties(subCdo, manager);
                        }
                    }
                }

                int attrDeclCount = subCdo.getAttrDeclCount();
                if (subCdoType.getAttrDeclCount() != attrDeclCount) {
                    for (int j = 0; j < attrDeclCount; j++) {
                        Attribute subDecl = subCdo.getAttrDecl(j);
                        if (!subCdoType.containsAttrDecl(subDecl.getName())) {
                            valid &= subDecl.validateProperties(subCdo, manager);
                        }
                    }
                }
            } else {
                // Simple values are validated by the object's declaration type, not by this
                // element's type.
                valid &= type.validateProperties(subObject, e, object, manager);
            }
        }

        return valid;
    }

}
