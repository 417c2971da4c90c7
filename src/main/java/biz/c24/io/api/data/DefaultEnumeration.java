package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.swift.SwiftFieldDataType;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An enumeration of items.
 * <p>
 * Each value in an enumeration has an associated name and description. An
 * enumeration can be case-sensitive (case of values is important) or
 * case-insensitive (case of values is ignored).
 */
public class DefaultEnumeration implements Enumeration {

    /**
     * The name of the enumeration.
     */
    private String name;

    /**
     * The annotation associated with this enumeration.
     */
    private Annotation annotation;

    /**
     * Whether or not entries are case-sensitive.
     */
    private boolean caseSensitive = true;

    /**
     * The entries of the enumeration.
     */
    private List entries;

    /**
     * The error code to reported when an object fails to meet this enumeration.
     */
    private String errorCode;

    /**
     * A single entry lives in firstEntry while entries stays null. When a second entry arrives,
     * the list is created with firstEntry at index 0 and then holds every entry. getCount,
     * getEntry and validate all rely on this split.
     */
    private Entry firstEntry;
    
    public DefaultEnumeration(){
        
    }


    /**
     * Set the name of this enumeration.
     *
     * @param name the name of this enumeration.
     * @see Enumeration#setName
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the name of this enumeration.
     *
     * @return the name of this enumeration.
     * @see Enumeration#getName()
     */
    public String getName() {
        return name;
    }


    /**
     * Set the annotation associated with this enumeration.
     *
     * @param annotation the annotation to set.
     * @see Enumeration#setAnnotation
     */
    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the annotation associated with this enumeration.
     *
     * @return the annotation associated with this enumeration.
     * @see Enumeration#getAnnotation
     */
    public Annotation getAnnotation() {
        return annotation;
    }


    /**
     * Set the error code for this enumeration.
     *
     * @param errorCode the error code
     * @see Enumeration#setErrorCode
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the error code for this enumeration.
     *
     * @return the error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @see Enumeration#addEntry(String, String, Annotation)
     */
    public void addEntry(String value, String name, Annotation annotation) {
        // Appends at the end.
        addEntry(value, name, annotation, getCount());
    }

    /**
     * The index is ignored for the first entry. For the second entry the list has size 1, so the
     * index must be 0 or 1 (ArrayList.add rule), and 0 places the new entry before the first one.
     */
    public void addEntry(String value, String name, Annotation annotation,
            int index) {
        if (firstEntry == null) {
            firstEntry = new Entry(value, name, annotation);
        } else if (firstEntry != null && entries == null) {
            entries = new ArrayList();
            entries.add(0, firstEntry);
            entries.add(index, new Entry(value, name, annotation));
        } else if (firstEntry != null && entries != null) {
            entries.add(index, new Entry(value, name, annotation));
        }
    }
    
    public void addEntryWithDescription(String value, String name, String description) {
        addEntry(value, name, description == null ? null : new Annotation(description));
    }

    /**
     * Adds one entry per integer from fromInclusive to toInclusive. If from is greater than to,
     * nothing is added. With padding, the width is the digit count of toInclusive, so 1..12 gives
     * "01".."12". Grouping is off, so 1000 stays "1000" rather than "1,000". Other separators
     * follow the default locale.
     */
    public void addNumericRange(int fromInclusive, int toInclusive, boolean padToMaxSize) {
        NumberFormat formatter = NumberFormat.getInstance();

        if (padToMaxSize) {
            formatter.setMinimumIntegerDigits(Integer.toString(toInclusive).length());
        }

        formatter.setGroupingUsed(false);

        for (; fromInclusive <= toInclusive; fromInclusive++) {
            addEntry(formatter.format(fromInclusive), "", null);
        }
    }

    public void removeEntry(int index) {
        if (index == 0 && firstEntry != null && entries == null) {
            firstEntry = null;
        } else if (entries != null && firstEntry != null) {
            entries.remove(index);
        }
    }

    /**
     * In single-entry mode any index returns firstEntry.
     */
    private Entry getEntry(int index) {
        if (entries == null && firstEntry != null) {
            return firstEntry;
        } else if (firstEntry != null && entries != null) {
            return (Entry) entries.get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the index of a value in this enumeration. If this enumeration is case-insensitive
     * then the value must match the case as well as the characters.
     * @param value the value to get the index of
     * @return the index of the value, or -1 if then value was not found in the enumeration
     */
    public int getIndex(String value){
        // Uses equals, so this lookup is case-sensitive whatever caseSensitive is set to.
        for (int i = 0, count = getCount(); i < count; i++ ){
            if (getValue(i).equals(value)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the count of entries in this enumeration.
     *
     * @return the count
     */
    public int getCount() {
        if (firstEntry != null && entries == null) {
            return 1;
        } else if (firstEntry != null && entries != null) {
            return entries.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the value of the entry with the specified index.
     *
     * @param index the index of the entry
     * @return the value
     */
    public String getValue(int index) {
        return getEntry(index).getValue();
    }

    /**
     * Returns the name of the entry with the specified index.
     *
     * @param index the index of the entry
     * @return the name
     */
    public String getName(int index) {
        return getEntry(index).getName();
    }

    /**
     * Returns the Annotation of the entry with the specified index.
     *
     * @param index the index of the entry
     * @return the annotation
     */
    public Annotation getAnnotation(int index) {
        return getEntry(index).getAnnotation();
    }

    /**
     * Validate an object against this enumeration
     *
     * @param object the object to validate
     * @param component the component validating the object
     * @param context the containing ComplexDataObject
     * @param manager the Validation Manager handling validation
     * @return true if validation was successful
     * @throws ValidationException if there is an exception while validating the
     *          object
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
            throws ValidationException {
        // Only applies when the containing object sits directly inside a SWIFT field. The
        // qualifier and data-source-scheme fields themselves are always checked against the
        // entries.
        if ( context.getParent() != null && context.getParent().getType() instanceof SwiftFieldDataType ) {
            String qualifierName = ((SwiftFieldDataType)context.getParent().getType()).getQualifierFieldName();
            String dssName = ((SwiftFieldDataType)context.getParent().getType()).getDataSourceSchemeFieldName();
            
            if (!(Utils.equals(qualifierName, component.getName())) && !(Utils.equals(dssName, component.getName())) ) {
                // If the component is neither the qualifier nor the data source scheme field
                if (context.containsElementDecl(dssName) && 
                        context.getElementCount(dssName)>0){
                    // and a data source scheme is present,
                    // don't bother checking against the enumeration
                    return true;
                }
            }
        }
        
        // Content that formats to null is accepted without looking at the entries.
        String str = Utils.formatObjectContent(component, object);
        if (str != null) {
            boolean found = false;
            // Single-entry path. It uses the same comparison as the loop below.
            if (firstEntry != null && entries == null) {
                String value = firstEntry.getValue();
                // && binds tighter than ||, so the case-sensitivity flag picks which comparison
                // applies.
                if (caseSensitive && value.equals(str) || !caseSensitive && value.equalsIgnoreCase(str)) {
                    found = true;
                }
            } else {
                for (int index = 0, count = getCount(); index < count && !found; index++) {
                    String value = getValue(index);
                    if (caseSensitive && value.equals(str) || !caseSensitive && value.equalsIgnoreCase(str)) {
                        found = true;
                    }
                }
            }

            if (found) {
                return true;
            } else {
                // Builds "name: code: The value 'x' does not match an entry in the enumeration {a,
                // b}". The code part is left out when there is none.
                EventMessage eventMessage = new EventMessage();
                eventMessage.with(getName()).with(": ");
                if (getErrorCode() != null) {
                    eventMessage.with(getErrorCode()).with(": ");
                } else {
                    eventMessage.with("");
                }
                eventMessage.with("The value '").with(Utils.escape(str)).with("' does not match an entry in the enumeration {").with(toStringBuffer()).with("}");

                // A mismatch is reported as an event and a false return, never as an exception.
                manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, eventMessage));
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns a String representation of this DefaultEnumeration.
     * <p>
     * Each entrie's value will be written in the same order as the internal
     * entries.
     *
     * @return the String representation
     */
    public String toString() {
        return toStringBuffer().toString();
    }

    /**
     * Returns a StringBuffer representation of this DefaultEnumeration.
     *
     * @return the StringBuffer representation
     */
    private StringBuffer toStringBuffer() {
        StringBuffer sb = new StringBuffer();

        for (int index = 0, count = getCount(); index < count; index++ ){
            if (index > 0) {
                sb.append(", ");
            }
            sb.append(getValue(index));
        }

        return sb;
    }

    /**
     * An entry in the enumeration.
     *
     */
    private static class Entry implements Serializable {

        /**
         * The value of the entry.
         */
        private final String value;

        /**
         * The name of the entry.
         */
        private final String name;

        /**
         * The annotation associated with the entry
         */
        private final Annotation annotation;

        /**
         * Create an Entry.
         *
         * @param value the value of the entry
         * @param name the name of the entry
         */
        public Entry(String value, String name, Annotation annotation) {
            // Values must be non-null, because validate and getIndex call methods on them
            // directly.
            if (value == null) {
                throw new NullPointerException();
            }

            this.value = value;
            this.name = name;
            this.annotation = annotation;
        }

        /**
         * Get the value of this Entry.
         *
         * @return the value of this Entry.
         */
        public String getValue() {
            return value;
        }

        /**
         * Get the name of this Entry.
         *
         * @return the name of this Entry.
         */
        public String getName() {
            return name;
        }

        /**
         * Get the annotation associated with this Entry
         *
         * @return the annotation
         */
        public Annotation getAnnotation() {
            return annotation;
        }

        /**
         * @see Object#toString()
         */
        public String toString() {
            return value;
        }
    }

}
