/*
 * Extends the ISO 4217 currency validator by placing PCT, REN and YLD at enumeration indices 0 to
 * 2, ahead of the inherited currency codes. The inherited codes shift up by three in getValue,
 * getName, getIndex and getCount. validate reads the Currency element of an amount object and
 * accepts it when it equals any value in that combined list.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ISO4217CurrencyAmountValidator;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

/**
 * Currency validator that, in addition to the ISO 4217 currency codes,
 * also accepts "PCT", "REN" and "YLD" as used in MT SWIFT format validation.
 */
public class SwiftCurrency_PCT_REN_YLD_Validator extends ISO4217CurrencyAmountValidator implements Enumeration
{

    @Override
    public boolean validate(Object object, DataComponent schemaObject, ComplexDataObject parentDataObject, 
            ValidationManager validationManager)
            throws ValidationException {
                // When the manager's predicates exclude this rule for the context, the value
                // passes unchecked.
                if (!validationManager.checkPredicates(this, getContextForPredicateChecking(object, parentDataObject)))
                    return true;

                // The validated object must be a ComplexDataObject with a Currency element; an
                // object of another type throws ClassCastException.
                ComplexDataObject swiftAmount = (ComplexDataObject)object;
                int count = getCount();
                // With no currency codes loaded, SimpleValidator decides, so the three extra codes
                // are not checked on their own.
                if( getCurrencyCodes().length == 0 )
                {
                    return SimpleValidator.getInstance().validate(object, schemaObject, parentDataObject, 
                        validationManager);
                }

                DataComponent currency = swiftAmount.getElementDecl("Currency");
                String currencyText = Utils.formatObjectContent(currency, swiftAmount.getElement("Currency"));
                // A missing currency, formatted as null, passes.
                if(currencyText != null)
                {
                    // Scans indices 0 to count-1, so the three extra codes are tried before the
                    // currency codes.
                    for(int i = 0; i < count; i++)
                        if(getValue(i).equals(currencyText))
                            return true;

                    validationManager.fireValidationEvent(new ValidationEvent(object, schemaObject, parentDataObject,
                            ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The value is not a valid SWIFT Currency Code (or PCT, REN, or YLD)")));
                    return false;
                }
                return true;
            }

    /**
     * Searches the three extra values, then the currency codes; a code at position i is reported
     * at index i + 3.
     */
    public int getIndex(String value)
    {
        for(int i=0; i<3; i++)
            if(getValue(i).equals(value))
                return i;
        String[] ccs = getCurrencyCodes();
       for(int i=0; i<ccs.length; i++)
        {
            if(ccs[i].equals(value))
                // currency codes follow the three extra values in getValue
                return i + 3;
        }
        return -1;
    }

    public int getCount()
    {
        // Three more than the number of currency codes: 180 codes give 183.
        return getCurrencyCodes().length+3;
    }

    public String getValue(int index)
    {
        switch(index){
            case 0 : return "PCT";
            case 1 : return "REN";
            case 2 : return "YLD";
            // Index 3 maps to the first currency code; an index at or beyond the count throws
            // ArrayIndexOutOfBoundsException.
            default: return getCurrencyCodes()[index-3];
        }
    }

    public String getName(int index){
        switch(index){
            case 0 : return "Percentage amount";
            case 1 : return "Revenue amount";
            case 2 : return "Yield amount";
            // Currency names are read with the same shifted index, so they must run parallel to
            // getCurrencyCodes.
            default: return getCurrencyNames()[index-3];
        }
    }

    public Annotation getAnnotation(int index)
    {
        return null;
    }

    public Annotation getAnnotation()
    {
        return null;
    }

    @Override
    public String getName(){
        return "SWIFT Currency Code validator (with PCT, REN, YLD)";
    }
}
