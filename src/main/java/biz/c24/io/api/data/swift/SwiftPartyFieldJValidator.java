/*
 * Checks a SWIFT party field in option J by joining its narrative lines into one string and
 * testing that string against the codeword formats allowed for its field number. validate works
 * out the field number from the object's class name or defining element name, looks up a
 * PartyField, and builds the text with "\r\n" after each line. PartyField tries its Formats in
 * order, and Format.matches walks the text codeword by codeword, checking each value against its
 * CodeWordPair pattern and requiring the format's mandatory codewords. When a format matches, an
 * /ABIC/ value must also be in the ISO 9362 BIC list, if that list is not empty. All tables are
 * static and built once, and each failure path fires one ERROR event.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ISO9362BICValidator;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationSeverityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SwiftPartyFieldJValidator extends DefaultValidationRule
{
    /**
     * Each codeword is exactly six characters, slashes included, which is the width Format.matches
     * reads at each step; the pattern checks only the value that follows it.
     */
    private static final CodeWordPair ABIC = new CodeWordPair("/ABIC/", "(UKWN)|[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?");
    private static final CodeWordPair NAME = new CodeWordPair("/NAME/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,34}");
    private static final CodeWordPair ACCT = new CodeWordPair("/ACCT/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,34}");
    private static final CodeWordPair ADD1 = new CodeWordPair("/ADD1/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
    private static final CodeWordPair ADD2 = new CodeWordPair("/ADD2/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
    private static final CodeWordPair CITY = new CodeWordPair("/CITY/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
    private static final CodeWordPair USFW = new CodeWordPair("/USFW/", "[0-9]{9}");
    private static final CodeWordPair USCH = new CodeWordPair("/USCH/", "[0-9]{6}");
    private static final CodeWordPair GBSC = new CodeWordPair("/GBSC/", "[0-9]{6}");
    private static final CodeWordPair CLRC = new CodeWordPair("/CLRC/", "[A-Za-z0-9/\\-\\?:\\(\\)\\.,'\\+ (\r\n)]{1,35}");
    /**
     * An empty pattern here means the codeword carries no value, so only text that ends up empty
     * after its line breaks are removed is accepted.
     */
    private static final CodeWordPair NETS = new CodeWordPair("/NETS/", "");
    private static final CodeWordPair SSIS = new CodeWordPair("/SSIS/", "");

    /**
     * Lookup table for findCodeWordPair; all codewords differ, so the order in this list does not
     * change which entry is found.
     */
    private static final List CODEWORDPAIR_LIST = Arrays.asList(new CodeWordPair[] {ABIC, NAME, ACCT, ADD1, ADD2, CITY, USFW, USCH, GBSC, CLRC, NETS, SSIS});

    /**
     * Format1 needs /ABIC/ and /NAME/, while Format4 needs only /NAME/; the remaining codewords
     * may appear but are not required.
     */
    private static final Format FORMAT1 = new Format(new FormatComponent[] {new FormatComponent(ABIC, true), new FormatComponent(NAME, true), new FormatComponent(ACCT, false), new FormatComponent(ADD1, false), new FormatComponent(ADD2, false), new FormatComponent(CITY, false), new FormatComponent(USFW, false), new FormatComponent(USCH, false), new FormatComponent(GBSC, false), new FormatComponent(CLRC, false)}, "Format1");
    private static final Format FORMAT2 = new Format(new FormatComponent[] {new FormatComponent(NETS, true)}, "Format2");
    private static final Format FORMAT3 = new Format(new FormatComponent[] {new FormatComponent(SSIS, true)}, "Format3");
    private static final Format FORMAT4 = new Format(new FormatComponent[] {new FormatComponent(ABIC, false), new FormatComponent(NAME, true), new FormatComponent(ACCT, false), new FormatComponent(ADD1, false), new FormatComponent(ADD2, false), new FormatComponent(CITY, false), new FormatComponent(USFW, false), new FormatComponent(USCH, false), new FormatComponent(GBSC, false), new FormatComponent(CLRC, false)}, "Format4");

    /**
     * Fields 53, 56, 57 and 86 accept Format1, Format2 or Format3, field 83 only Format4, and the
     * rest only Format1; PartyField tries them in the order listed.
     */
    private static final PartyField FIELD53J = new PartyField(new Integer(53), new Format[] {FORMAT1, FORMAT2, FORMAT3});
    private static final PartyField FIELD56J = new PartyField(new Integer(56), new Format[] {FORMAT1, FORMAT2, FORMAT3});
    private static final PartyField FIELD57J = new PartyField(new Integer(57), new Format[] {FORMAT1, FORMAT2, FORMAT3});
    private static final PartyField FIELD58J = new PartyField(new Integer(58), new Format[] {FORMAT1});
    private static final PartyField FIELD82J = new PartyField(new Integer(82), new Format[] {FORMAT1});
    private static final PartyField FIELD83J = new PartyField(new Integer(83), new Format[] {FORMAT4});
    private static final PartyField FIELD84J = new PartyField(new Integer(84), new Format[] {FORMAT1});
    private static final PartyField FIELD85J = new PartyField(new Integer(85), new Format[] {FORMAT1});
    private static final PartyField FIELD86J = new PartyField(new Integer(86), new Format[] {FORMAT1, FORMAT2, FORMAT3});
    private static final PartyField FIELD87J = new PartyField(new Integer(87), new Format[] {FORMAT1});
    private static final PartyField FIELD88J = new PartyField(new Integer(88), new Format[] {FORMAT1});

    private static final List PARTY_FIELDS_LIST = Arrays.asList(new PartyField[] {FIELD53J, FIELD56J, FIELD57J, FIELD58J, FIELD82J, FIELD83J, FIELD84J, FIELD85J, FIELD86J, FIELD87J, FIELD88J});

    public SwiftPartyFieldJValidator()
    {
        setName("SWIFT Party Field J Validator");
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    @Override
    public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException
    {
        // When the rule's predicates do not hold, the rule does not apply, so it passes without
        // firing any event.
        if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context)))
        {
            return true;
        }

        // Collects the reason each format was rejected, appended by PartyField and Format as they
        // go.
        StringBuffer errorTrace = new StringBuffer();

        if (object instanceof ComplexDataObject)
        {
            ComplexDataObject cdo = (ComplexDataObject)object;
            String className = cdo.getClass().getName();
            String packageName = cdo.getClass().getPackage().getName();
            // Selects how the field number is found and which element names hold the narrative
            // lines.
            boolean isNonSDK = packageName.startsWith("biz.c24.io");
            Integer field = null;
            // Default element names, used when the package starts with biz.c24.io; the other
            // branch replaces both.
            String narrative540x = "Narrative540x";
            String narrative40x = "Narrative40x";

	    if(isNonSDK){
                // The class name is the package, a dot, then the simple name, so this reads the
                // sixth and seventh characters of the simple name; if they are not digits,
                // parseInt throws NumberFormatException, which is not caught here.
                field = Integer.parseInt(className.substring(packageName.length() + 6, packageName.length() + 8));
            }
	    else{ // class names don't carry the field number, so take it from the element declaration name
                String fieldOptionName = cdo.getDefiningElementDecl().getName();
                // Drops the first and last characters of the element name, so a name such as
                // "X53Y" gives 53.
                field = Integer.parseInt(fieldOptionName.substring(1, fieldOptionName.length() - 1));
                narrative540x = "PartyIdentification";
                narrative40x = "Line";
            }
            // Null when the number is not one of the eleven configured fields, which leads to the
            // "not one of the allowable" event.
            PartyField partyField = findPartyField(field);
            if (partyField != null)
            {
                // Without the narrative element there is no text to check, so this counts as a
                // structure error.
                if (cdo.getElement(narrative540x) != null)
                {
                    StringBuffer data = new StringBuffer();
                    // With zero lines the text stays empty, and every format then fails because
                    // each has a mandatory codeword.
                    int totalElementCount = ((ComplexDataObject)cdo.getElement(narrative540x)).getTotalElementCount();
                    for (int i = 0; i < totalElementCount; i++)
                    {
                        // Each line is followed by "\r\n", including the last one.
                        data.append(((ComplexDataObject)cdo.getElement(narrative540x)).getElement(narrative40x, i).toString() + "\r\n");
                    }

                    // Returns true as soon as any allowed format accepts the text; otherwise one
                    // error event is fired for the whole field.
                    if (partyField.validate(data.toString(), errorTrace))
                    {
                        return true;
                    }
                    else
                    {
                        manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The field is INVALID - see preceding messages\\n\"")));
                        return false;
                    }
                }
                else
                {
                    manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("Party Field J object has wrong structure - does not contain an element of type Narrative540x\n")));
                    return false;
                }
            }
            else
            {
                manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("\"Object is not one of the allowable SWIFT 'J' Party Fields - 53, 56, 57, 58, 82, 83, 84, 85, 86, 87, 88\\n\"")));
                return false;
            }
        }
        else
        {
            manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("\"Object is not an instance of biz.c24.io.api.data.ComplexDataObject\\n\"")));
            return false;
        }
    }

    private static CodeWordPair findCodeWordPair(String codeWord)
    {
        // Linear search comparing the six characters exactly, so case and both slashes must match.
        Iterator it = CODEWORDPAIR_LIST.iterator();
        while (it.hasNext())
        {
            CodeWordPair cwp = (CodeWordPair)it.next();
            if (cwp.getCodeWord().equals(codeWord))
            {
                return cwp;
            }
        }
        return null;
    }

    /**
     * Compares with Integer.equals, so the parsed number matches by value rather than by identity.
     */
    private static PartyField findPartyField(Integer field)
    {
        Iterator it = PARTY_FIELDS_LIST.iterator();
        while (it.hasNext())
        {
            PartyField pf = (PartyField)it.next();
            if (pf.getFieldNumber().equals(field))
            {
                return pf;
            }
        }
        return null;
    }

    private static class PartyField
    {
        private Integer fieldNumber;
        private List allowableFormats;

        private PartyField (Integer fieldNumber, Format[] allowableFormats)
        {
            this.fieldNumber = fieldNumber;
            // The formats are kept in the given order, which is the order validate tries them.
            this.allowableFormats = Arrays.asList(allowableFormats);
        }

        private Integer getFieldNumber()
        {
            return fieldNumber;
        }

        private boolean validate(String data, StringBuffer errorTrace)
        {
            Iterator it = allowableFormats.iterator();
            // The BIC list is fetched on each call and read only when a format has matched.
            List bics = Arrays.asList(ISO9362BICValidator.getBICValues());

            while (it.hasNext())
            {
                Format f = (Format)it.next();
                if (f.matches(data, errorTrace))
                {
                    // Every format has a mandatory codeword, so a match means the data holds at
                    // least six characters. The BIC is the /ABIC/ value: from just after the
                    // six-character prefix to the next codeword, without line breaks.
                    String bic = Utils.replaceAll(data.substring(6), "\r\n", "").split("/")[0];

                    // If the data starts with /ABIC/, and we have a list of BICs
                    // and the retrieved BIC is not in the list, and the retrieved
                    // BIC is not an abbreviated form of a BIC in the list (so we try
                    // the bic plus XXX appended) nor the unknown marker UKWN, then
                    // consider if this data matches another allowable format.
                    if(! (data.startsWith("/ABIC/") &&
                       (bics.size() > 0 &&
                        !( bics.contains(bic) || bics.contains(bic+"XXX") || bic.equals("UKWN") )
                       ))){
                                // For "/ABIC/ABCDGB22\r\n/NAME/X\r\n", substring(6) with line
                                // breaks removed is "ABCDGB22/NAME/X", so the BIC checked is
                                // "ABCDGB22"; when the text does not start with /ABIC/, or the
                                // list is empty, a format match alone is enough.
                                return true;
                    }
                    else
                    {
                        // The loop goes on to the next format, which can still accept the text
                        // only if its codewords fit that format.
                        errorTrace.append("Data '" + bic +"' matches the correct format but is not a valid BIC. \n");
                    }
                }
                else
                {
                    // Messages from every format tried pile up in the same trace.
                    errorTrace.append("Data does not match " + f.getName() + "\n");
                }
            }
            // Reached only after every allowed format either failed to match or matched with a BIC
            // not in the list.
            errorTrace.append("Party Field J data does not match any of the allowable formats\n");
            return false;
        }
    }

    private static class Format
    {
        private List componentList;
        private String name;

        private Format(FormatComponent[] components, String name)
        {
            this.componentList = Arrays.asList(components);
            this.name = name;
        }

        private String getName()
        {
            return name;
        }

        private FormatComponent find(CodeWordPair cwp)
        {
            Iterator it = componentList.iterator();
            while (it.hasNext())
            {
                FormatComponent fc = (FormatComponent)it.next();
                // Identity comparison works because each codeword is a single static instance
                // shared by all formats.
                if (fc.getCodeWordPair() == cwp)
                {
                    return fc;
                }
            }
            return null;
        }

        /**
         * Returns a new list on each call; matches relies on this, because removeAll changes the
         * list it gets.
         */
        private List findMandatory()
        {
            List mandatoryList = new ArrayList();
            Iterator it = componentList.iterator();
            while (it.hasNext())
            {
                FormatComponent fc = (FormatComponent)it.next();
                if (fc.isMandatory())
                {
                    mandatoryList.add(fc);
                }
            }
            return mandatoryList;
        }

        private boolean matches(String data, StringBuffer trace)
        {
            List foundList = new ArrayList();

            int offset = 0;

            // The offset only moves forward, from one codeword to the end of its value, so the
            // loop always ends.
            while (offset < data.length())
            {
                // Fewer than six characters left cannot hold a codeword, so trailing text such as
                // "ab" is reported as left over.
                if (offset + 6 <= data.length())
                {
                    String candidateCodeWord = data.substring(offset, offset + 6);
                    CodeWordPair cwp = findCodeWordPair(candidateCodeWord);
                    if (cwp != null)
                    {
                        FormatComponent fc = find(cwp);
                        if (fc != null)
                        {
                            offset = offset + 6;
                            // A value runs up to the next "/" anywhere in the text, or to the end,
                            // so the following codeword starts exactly at end.
                            int end = data.indexOf("/", offset) != -1 ?  data.indexOf("/", offset) : data.length();
                            // Line breaks are removed before the check, so a value split over
                            // several lines is judged as one string.
                            String candidateData = Utils.replaceAll(data.substring(offset,end), "\r\n", "");
                            if (cwp.validate(candidateData))
                            {
                                // Nothing rejects a codeword that appears twice or out of order;
                                // each occurrence is only checked against its pattern.
                                foundList.add(fc);
                                offset = end;
                            }
                            else
                            {
                                trace.append(candidateData + " doesn't match required pattern " + cwp.getRegex() + "\n");
                                return false;
                            }
                        }
                        else
                        {
                            trace.append("A valid codeword (" + cwp.getCodeWord() + ") was found, but is not valid for this format (" + getName() + ")\n");
                            return false;
                        }
                    }
                    else
                    {
                        trace.append(candidateCodeWord + " is not a valid codeword\n");
                        return false;
                    }
                }
                else
                {
                    trace.append("After parsing as many codewords as possible, there is still data left over: " + data.substring(offset) + "\n");
                    return false;
                }
            }
            // A format matches only when every codeword was valid for it and all of its mandatory
            // codewords were found.
            if (foundList.containsAll(findMandatory()))
            {
                return true;
            }
            else
            {
                List missing = findMandatory();
                missing.removeAll(foundList);
                trace.append("Mandatory codeword(s) " + missing + " for this format not found in the data\n");
                return false;
            }
        }
    }

    private static class FormatComponent
    {
        private CodeWordPair codeWordPair;
        private boolean mandatory;

        private FormatComponent(CodeWordPair codeWordPair, boolean mandatory)
        {
            this.codeWordPair = codeWordPair;
            this.mandatory = mandatory;
        }

	    private CodeWordPair getCodeWordPair()
	    {
	        return codeWordPair;
	    }

	    private boolean isMandatory()
	    {
	        return mandatory;
	    }

	    /**
	     * Lets the list of missing components in the trace print as codewords, for example
	     * [/NAME/].
	     */
	    public String toString()
	    {
	        return codeWordPair.getCodeWord();
	    }
    }

    private static class CodeWordPair
    {
        private String codeWord;
        private RegExpEvaluator regex;

        private CodeWordPair(String codeWord, String format)
        {
            this.codeWord = codeWord;
            // The compiled pattern is built once per codeword when the class is loaded.
            this.regex = Utils.regex(format);
        }

        private String getCodeWord()
        {
            return codeWord;
        }

        private String getRegex()
        {
            return regex.getRegex();
        }

        private boolean validate(String data)
        {
            // Without a compiled pattern, only an empty value passes; any other text fails.
            if (regex != null)
            {
                return regex.matches(data);
            }
            else if (data.length() == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
}
