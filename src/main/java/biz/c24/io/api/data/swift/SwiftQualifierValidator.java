package biz.c24.io.api.data.swift;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule on a sequence that limits the qualifiers a named SWIFT field may carry in it.
 */
public class SwiftQualifierValidator extends DefaultValidationRule
{
    private String elementName;
    private final List<String> qualifiers = new ArrayList<String>();

    /**
     * @param elementName the name of the SWIFT field element
     * @param qualifiers the qualifiers allowed
     */
    public SwiftQualifierValidator(String elementName, String[] qualifiers)
    {
        this.elementName = elementName;
        for (int i = 0; i < qualifiers.length; i++)
        {
            this.qualifiers.add(qualifiers[i]);
        }
        setName("SWIFT Qualifier Validator");
    }

    /** @return the name of the SWIFT field element */
    public String getElementName()
    {
        return elementName;
    }

    /** @param elementName the name of the SWIFT field element */
    public void setElementName(String elementName)
    {
        this.elementName = elementName;
    }

    /** @return the number of qualifiers allowed */
    public int getQualifierCount()
    {
        return qualifiers.size();
    }

    /**
     * @param index the index
     * @return the allowed qualifier at the index
     */
    public String getQualifier(int index)
    {
        return qualifiers.get(index);
    }

    /**
     * Checks the qualifier of every option of every occurrence of the field in the sequence.
     * @see biz.c24.io.api.data.Validator#validate
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                            ValidationManager manager) throws ValidationException
    {
        if (!(object instanceof ComplexDataObject))
        {
            return true;
        }
        ComplexDataObject sequence = (ComplexDataObject) object;
        boolean valid = true;
        for (int i = 0, n = sequence.getElementCount(elementName); i < n; i++)
        {
            Object field = sequence.getElement(elementName, i);
            if (!(field instanceof ComplexDataObject)
                || !(((ComplexDataObject) field).getType() instanceof SwiftFieldDataType))
            {
                continue;
            }
            ComplexDataObject cdo = (ComplexDataObject) field;
            String qualifierName = ((SwiftFieldDataType) cdo.getType()).getQualifierFieldName();
            for (int j = 0; j < cdo.getElementDeclCount(); j++)
            {
                Object option = cdo.getElement(cdo.getElementDecl(j).getName());
                if (!(option instanceof ComplexDataObject)
                    || !((ComplexDataObject) option).containsElementDecl(qualifierName))
                {
                    continue;
                }
                Object qualifier = ((ComplexDataObject) option).getElement(qualifierName);
                if (qualifier != null && !qualifiers.contains(qualifier.toString()))
                {
                    valid = false;
                    manager.fireValidationEvent(new ValidationEvent(option, component, sequence,
                        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The qualifier '").with(qualifier)
                            .with("' of field ").with(elementName).with(" is not one of ").with(qualifiers)));
                }
            }
        }
        return valid;
    }
}
