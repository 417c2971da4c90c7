/*
 * Describes a SWIFT field type that holds a list of qualified restriction maps. Each map ties a
 * qualifier (or the "****" wildcard), a set of options and a data source scheme (DSS) requirement
 * to a subfield and the enumeration indices it may use. validateProperties first runs the
 * inherited checks, then applies the maps to the options present in a field object and fires
 * FAILED_ENUMERATION_MISMATCH for values outside the allowed indices. getSpecificRestrictions and
 * getAllowedQualifiers are static helpers that narrow a subfield's or qualifier's enumeration with
 * a MappedEnumeration, falling back to the full enumeration. The qualifier and DSS element names
 * set through the setters are shared by all these methods to find elements inside an option.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.MappedEnumeration;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SwiftFieldDataType extends ComplexDataType
{
    public static final String IO_SWIFT_SUPRESSWARNINGS = "io.swift.supresswarnings";

    /**
     * Holds the maps in the order added; validateProperties and getSpecificRestrictions walk them
     * in this order, and getSpecificRestrictions uses the first one that matches.
     */
    private final List qualifiedRestrictionMaps = new ArrayList();
    /**
     * Name of the element in each option object that holds the qualifier; it must be set before
     * validation or lookup.
     */
    private String qualifierFieldName;
    /**
     * Name of the optional data source scheme element in each option object.
     */
    private String dataSourceSchemeFieldName;

    public String getDataSourceSchemeFieldName()
    {
        return dataSourceSchemeFieldName;
    }

    public void setDataSourceSchemeFieldName(String name)
    {
        this.dataSourceSchemeFieldName = name;
    }

    public String getQualifierFieldName()
    {
        return qualifierFieldName;
    }

    public void setQualifierFieldName(String name)
    {
        this.qualifierFieldName = name;
    }

    /**
     * The arrays are stored as given, without copying; their indices refer to enumeration
     * positions of the DSS element and of the subfield.
     */
    public void addQualifiedRestrictionMap(String qualifier, DataComponent[] options, boolean dssPresent,
                                           int[] dssRestrictionMap, String subfieldName, int[] restrictionMap)
    {
        qualifiedRestrictionMaps.add(new QualifiedRestrictionMap(qualifier, options, dssPresent, dssRestrictionMap,
                                                                 subfieldName, restrictionMap));
    }

    public void removeQualifiedRestrictionMap(int index)
    {
        qualifiedRestrictionMaps.remove(index);
    }

    public int getQualifiedRestrictionMapCount()
    {
        return qualifiedRestrictionMaps.size();
    }

    public QualifiedRestrictionMap getQualifiedRestrictionMap(int index)
    {
        return (QualifiedRestrictionMap)qualifiedRestrictionMaps.get(index);
    }

    public static Enumeration getAllowedQualifiers(ComplexDataObject swiftField, SimpleDataType simpleDataType)
    {
        try
        {
            // This exception is caught below, so a non-SWIFT field also gets the plain
            // enumeration.
            if(!(swiftField.getType() instanceof SwiftFieldDataType))
            {
                throw new IllegalArgumentException("Supplied field's type is not SWIFT");
            }

            SwiftQualifierValidator validator = null;
            // Takes the first SwiftQualifierValidator on the parent's type whose element name
            // equals this field's name. If getParent returns null, the resulting exception is
            // caught and the plain enumeration is returned.
            for(int i = 0; i < swiftField.getParent().getType().getValidatorCount(); i++)
            {
                if(swiftField.getParent().getType().getValidator(i) instanceof SwiftQualifierValidator
                   && ((SwiftQualifierValidator) swiftField.getParent().getType().getValidator(i)).getElementName().equals(swiftField.getName()))
                {
                    validator = (SwiftQualifierValidator) swiftField.getParent().getType().getValidator(i);
                    break;
                }
            }

            Enumeration enumeration = simpleDataType.getEnumeration();
            if(enumeration == null)
                return null;

            // Without a qualifier validator the enumeration is not narrowed.
            if(validator == null)
            {
                return enumeration;
            }
            else
            {
                // Maps each allowed qualifier, in the validator's order, to the index of the equal
                // enumeration value; a qualifier with no equal value is left out.
                int qualifierRestrictionCount = validator.getQualifierCount();
                int[] newMapping = new int[qualifierRestrictionCount];
                int mapped = 0;
                for(int i = 0; i < qualifierRestrictionCount; i++)
                {
                    String qualifier = validator.getQualifier(i);
                    for(int k = 0; k < enumeration.getCount(); k++)
                    {
                        if(enumeration.getValue(k).toString().equals(qualifier))
                        {
                            newMapping[mapped++] = k;
                            break;
                        }
                    }
                }
                // Example: qualifiers "B","A" checked against values "A","C","B" give the mapping
                // [2,0]. A qualifier missing from the enumeration just leaves the array shorter,
                // and copyOf trims it.
                return new MappedEnumeration(enumeration, Arrays.copyOf(newMapping, mapped));
            }

        }
        catch(Exception e)
        {
        }

        // Reached only when an exception was caught above.
        return simpleDataType.getEnumeration();
    }

    public static Enumeration getSpecificRestrictions(ComplexDataObject swiftField, SimpleDataType subfieldType)
    {
        // Get the restriction map for the relevant DataType property
        if(!(swiftField.getType() instanceof SwiftFieldDataType))
        {
            // Unlike in getAllowedQualifiers, this exception reaches the caller.
            throw new IllegalArgumentException("Supplied field's type is not SWIFT");
        }
        SwiftFieldDataType t = (SwiftFieldDataType)swiftField.getType();

        // if it's not got an enumeration in the first place, then there
        // are no restrictions that could be relevant
        if(subfieldType.getEnumeration() == null)
        {
            return null;
        }

        // Find the option which contains that subfield
        final int elementDeclCount = swiftField.getElementDeclCount();
        // Walks every option the field declares, but inspects only options with at least one
        // occurrence and a complex value.
        for(int i = 0; i < elementDeclCount; i++)
        {
            final Element optionElement = swiftField.getElementDecl(i);
            if(swiftField.getElementCount(optionElement.getName()) > 0)
            {
                Object obj = swiftField.getElement(optionElement.getName());
                if(obj instanceof ComplexDataObject)
                {
                    ComplexDataObject swiftOption = (ComplexDataObject)obj;
                    // Either name may be missing from an option's declarations, which gives null
                    // elements and values.
                    final Element qualifierElement = (swiftOption.containsElementDecl(t.getQualifierFieldName()))
                        ? swiftOption.getElementDecl(t.getQualifierFieldName())
                        : null;

                    Object qualifierObj = qualifierElement != null && swiftOption.getElementCount(t.getQualifierFieldName()) > 0
                        ? swiftOption.getElement(t.getQualifierFieldName())
                        : null;

                    final Element dssElement = (swiftOption.containsElementDecl(t.getDataSourceSchemeFieldName()))
                        ? swiftOption.getElementDecl(t.getDataSourceSchemeFieldName())
                        : null;

                    Object dssObj = dssElement != null && swiftOption.getElementCount(t.getDataSourceSchemeFieldName()) > 0
                        ? swiftOption.getElement(t.getDataSourceSchemeFieldName())
                        : null;

                    // Only a String qualifier is matched, and the DSS must be absent or a String;
                    // other options are skipped.
                    if(qualifierObj instanceof String
                       && (dssObj == null || dssObj instanceof String))
                    {
                        String qualifier = (String)qualifierObj;
                        String dss = (String)dssObj;
                        for(int j = 0, qualifiedRestrictionMapCount = t.getQualifiedRestrictionMapCount(); j < qualifiedRestrictionMapCount; j++)
                        {
                            QualifiedRestrictionMap qrm = t.getQualifiedRestrictionMap(j);
                            // A map qualifier of "****" matches any qualifier.
                            boolean match = qrm.getQualifier().equals("****")
                                ? true
                                : qrm.getQualifier().equals(qualifier);
                            if(match)
                            {
                                match = false;
                                // The map must list, by name, the option that holds the value.
                                DataComponent[] dataComponents = qrm.getOptions();
                                for(int k = 0; k < dataComponents.length; k++)
                                {
                                    if(dataComponents[k].getName().equals(optionElement.getName()))
                                    {
                                        match = true;
                                    }
                                }
                                if(match)
                                {
                                    match = false;
                                    // With no DSS value, the map applies only if it does not
                                    // require one. With a DSS value, the map must require one and
                                    // have a DSS restriction map, the DSS element must have an
                                    // enumeration, and the value must equal one of the listed
                                    // entries.
                                    if(dss == null)
                                    {
                                        match = !qrm.isDSSPresent();
                                    }
                                    else
                                    {
                                        int[] dssRestrictionMap = qrm.getDSSRestrictionMap();
                                        if(qrm.isDSSPresent() && dssRestrictionMap != null && dssElement.getType().getEnumeration() != null)
                                        {
                                            Enumeration dssEnum = dssElement.getType().getEnumeration();
                                            for(int k = 0; k < dssRestrictionMap.length; k++)
                                            {
                                                if(dssEnum.getValue(dssRestrictionMap[k]).equals(dss))
                                                {
                                                    match = true;
                                                }
                                            }
                                        }
                                    }
                                    if(match)
                                    {
                                        // The first map that passes the qualifier, option and DSS
                                        // tests narrows the subfield's enumeration to its
                                        // restriction indices.
                                        return (new MappedEnumeration(subfieldType.getEnumeration(), qrm.getRestrictionMap()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when no map matched or no option held a usable qualifier; the full enumeration
        // is returned.
        return subfieldType.getEnumeration();
    }

    /**
     * Tests whether one of this type's qualified restriction maps applies to
     * the given subfield within its parent option.
     */
    boolean containsQualifierRestrictionFor(ComplexDataObject subfield)
    {
        for(int i = 0, qualifiedRestrictionMapCount = getQualifiedRestrictionMapCount(); i < qualifiedRestrictionMapCount; i++)
        {
            QualifiedRestrictionMap qrm = getQualifiedRestrictionMap(i);
            // The map's subfield name must equal the subfield's element name, and the subfield's
            // parent option must be one of the map's options.
            if(qrm.getSubfieldName().equals(subfield.getName()))
            {
                DataComponent[] options = qrm.getOptions();

                for(int j = 0; j < options.length; j++)
                {
                    if(options[j].getName().equals(subfield.getParent().getName()))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean validateProperties(Object object, DataComponent comp, ComplexDataObject context,
                                      ValidationManager manager) throws ValidationException
    {
        // Keeps the inherited result; the checks below can only turn it false.
        boolean valid = super.validateProperties(object, comp, context, manager);

        ComplexDataObject complexObject = (ComplexDataObject)object;

        // Qualified restriction maps are only checked when rule validation is enabled
        if(manager.getConstraints().validateRules)
        {
            for(int i = 0, qualifiedRestrictionMapCount = getQualifiedRestrictionMapCount(); i < qualifiedRestrictionMapCount; i++)
            {
                // A fresh set for each map, so within one map each qualifier value is handled
                // once, for the first listed option that carries it. Example: if options O1 and O2
                // both have qualifier "X", only O1 is checked. This holds even when the DSS test
                // then skips O1, because the qualifier is recorded first.
                Set qualifiersTested = new HashSet();
                QualifiedRestrictionMap qrm = getQualifiedRestrictionMap(i);
                DataComponent[] options = qrm.getOptions();

                for(int j = 0; j < options.length; j++)
                {
                    String optionName = options[j].getName();

                    // Options absent from the object are skipped.
                    if(complexObject.getElementCount(optionName) >= 1)
                    {
                        ComplexDataObject optionObject = (ComplexDataObject)complexObject.getElement(optionName);

                        if(optionObject != null)
                        {
                            // The qualifier element is cast to String; an option without a
                            // qualifier value is skipped.
                            String qualifier = (String)optionObject.getElement(getQualifierFieldName());
                            if(qualifier != null)
                            {
                                boolean match = qrm.getQualifier().equals("****")
                                                    ? true
                                                    : qrm.getQualifier().equals(qualifier);
                                if(match && !qualifiersTested.contains(qualifier))
                                {
                                    qualifiersTested.add(qualifier);
                                    if(qrm.isDSSPresent())
                                    {
                                        // A map that requires a DSS applies only when the option
                                        // holds a non-empty DSS value; otherwise the loop moves to
                                        // the next option.
                                        match = optionObject.containsElementDecl(getDataSourceSchemeFieldName())
                                            && optionObject.getElementCount(getDataSourceSchemeFieldName()) > 0
                                            && optionObject.getElement(getDataSourceSchemeFieldName()).toString() != null
                                            && optionObject.getElement(getDataSourceSchemeFieldName()).toString().length() != 0;
                                        if(!match)
                                        {
                                            continue;
                                        }
                                        // With a DSS restriction map, the formatted DSS value must
                                        // be one of its entries. Otherwise the subfield is not
                                        // checked for this option and no event fires.
                                        if(qrm.getDSSRestrictionMap() != null)
                                        {
                                            match = matchEnumeration(
                                                optionObject.getElementDecl(getDataSourceSchemeFieldName()).getType().getEnumeration(),
                                                qrm.getDSSRestrictionMap(),
                                                Utils.formatObjectContent(optionObject.getElementDecl(getDataSourceSchemeFieldName()),
                                                                          optionObject.getElement(getDataSourceSchemeFieldName()), false));
                                        }
                                    }
                                    else
                                    {
                                        // A map without a DSS requirement applies only when the
                                        // option holds no DSS value or an empty one.
                                        match = !optionObject.containsElementDecl(getDataSourceSchemeFieldName())
                                            || optionObject.getElementCount(getDataSourceSchemeFieldName()) < 1
                                            || optionObject.getElement(getDataSourceSchemeFieldName()).toString() == null
                                            || optionObject.getElement(getDataSourceSchemeFieldName()).toString().length() == 0;
                                    }

                                    if(match)
                                    {
                                        Element subfield = null;
                                        // The subfield is found first through a declaration whose
                                        // type name equals the map's subfield name, then by
                                        // element name.
                                        for(int k = 0, elementDeclCount = optionObject.getElementDeclCount(); k < elementDeclCount && subfield == null; k++)
                                        {
                                            if(optionObject.getElementDecl(k).getType().getName().equals(qrm.getSubfieldName()))
                                            {
                                                subfield = optionObject.getElementDecl(k);
                                            }
                                        }

                                        if(subfield == null && optionObject.containsElementDecl(qrm.getSubfieldName()))
                                        {
                                            subfield = optionObject.getElementDecl(qrm.getSubfieldName());
                                        }

                                        if(subfield != null)
                                        {
                                            String value = Utils.formatObjectContent(subfield, optionObject.getElement(subfield.getName()), false);

                                            // The subfield is checked when it has content or is
                                            // mandatory; an empty optional subfield passes.
                                            if(optionObject.getChildCount(subfield) != 0 || !subfield.isOptional())
                                            {
                                                // The match result is passed to the rule statistics,
                                                // and a false return from that call marks the object
                                                // invalid.
                                                if(!manager.getStatistics().getRules().increment(
                                                    matchEnumeration(optionObject.getElementDecl(subfield.getName()).getType().getEnumeration(), 
                                                                     qrm.getRestrictionMap(),
                                                                     value)))
                                                {
                                                    // enumeration mismatch
                                                    valid = false;
                                                    // During parsing, the first mismatch ends validation
                                                    // at once, without an event.
                                                    if(duringParsing)
                                                    {
                                                        return valid;
                                                    }

                                                    // Lists the allowed values, e.g. "A, B", taken from
                                                    // the same restriction indices that failed.
                                                    EventMessage eventMessage = new EventMessage("The value does not match an element in its SWIFT qualified restriction map. When qualifier is ")
                                                                                .with(qrm.getQualifier())
                                                                                .with(" , the allowed values of field '")
                                                                                .with(subfield.getName())
                                                                                .with("' are: ")
                                                                                .with(toStringBuffer(optionObject.getElementDecl(subfield.getName()).getType().getEnumeration(), qrm.getRestrictionMap()));
                                                    manager.fireValidationEvent(new ValidationEvent(object, comp, context,
                                                                                                    ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, eventMessage));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Stops at the first map entry whose enumeration value equals str; an empty map or a null str
     * gives false.
     */
    private boolean matchEnumeration(Enumeration e, int[] map, String str)
    {
        boolean found = false;
        for(int i = 0; i < map.length && !found; i++)
        {
            found = e.getValue(map[i]).equals(str);
        }

        return found;
    }

    /**
     * Joins the enumeration values at the map's indices with ", "; the map [2,0] over values
     * "A","C","B" gives "B, A".
     */
    private StringBuffer toStringBuffer(Enumeration e, int[] map)
    {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < map.length; i++)
        {
            if(i != 0)
            {
                buffer.append(", ");
            }

            buffer.append(e.getValue(map[i]));
        }
        return buffer;
    }

    /**
     * One restriction rule: a qualifier, the options it applies to, a DSS requirement with its
     * allowed DSS indices, and a subfield with its allowed enumeration indices. As a non-static
     * inner class, each instance keeps a reference to the enclosing SwiftFieldDataType.
     */
    public class QualifiedRestrictionMap implements Serializable
    {
        /**
         * An exact qualifier value, or "****" to match any qualifier.
         */
        private final String qualifier;

        private final DataComponent[] options;

        /**
         * When true the option must carry a DSS value; when false it must not.
         */
        private final boolean dssPresent;

        /**
         * Indices into the DSS element's enumeration, and may be null. When it is null,
         * validateProperties only requires a DSS value to be present, while
         * getSpecificRestrictions never matches.
         */
        private final int[] dssRestrictionMap;

        /**
         * Compared with the subfield's type name or element name in validateProperties, and with
         * its element name in containsQualifierRestrictionFor.
         */
        private final String subfieldName;

        /**
         * Indices into the subfield's enumeration that are allowed.
         */
        final int[] restrictionMap;

        public QualifiedRestrictionMap(String qualifier, DataComponent[] options, boolean dssPresent,
                                       int[] dssRestrictionMap, String subfieldName, int[] restrictionMap)
        {
            this.qualifier = qualifier;
            this.options = options;
            this.dssPresent = dssPresent;
            this.dssRestrictionMap = dssRestrictionMap;
            this.subfieldName = subfieldName;
            this.restrictionMap = restrictionMap;
        }

        public String getQualifier()
        {
            return qualifier;
        }

        public DataComponent[] getOptions()
        {
            return options;
        }

        public boolean isDSSPresent()
        {
            return dssPresent;
        }

        public int[] getDSSRestrictionMap()
        {
            return dssRestrictionMap;
        }

        public String getSubfieldName()
        {
            return subfieldName;
        }

        public int[] getRestrictionMap()
        {
            return restrictionMap;
        }

        /**
         * Formats the qualifier, the options in parentheses and then the subfield. For example,
         * qualifier X with two options and subfield S gives "X (a,b) - S", where a and b are the
         * options' toString.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer(qualifier)
                .append(" (");
            for(int i = 0; i < options.length; i++)
            {
                if(i > 0)
                {
                    sb.append(",");
                }
                sb.append(options[i]);
            }
            sb.append(")");
            sb.append(" - ").append(subfieldName);

            return sb.toString();
        }
    }
}
