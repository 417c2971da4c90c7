/*
 * Checks a SWIFT logical terminal address against a list of BIC codes and offers that list as an
 * Enumeration. The codes come from a fixed-layout text file whose path is the first set value
 * among four system properties. init fills the static bicCodes array, and getBICValues runs it on
 * first use, so getCount, getValue, getIndex and validate all load the list lazily through it.
 * validate drops the character at index 8 of values longer than 8 characters and passes the result
 * to validateString, which looks for a prefix or exact match. When no codes were loaded, validate
 * hands the decision to SimpleValidator instead.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DefaultValidationRule;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LTAddressValidator extends DefaultValidationRule implements Enumeration
{
    /**
     * Keeps only well-formed codes read from the file: six letters, two letters or digits, then
     * optionally three more.
     */
    private final static RegExpEvaluator BIC_CODE_PATTERN = Utils.regex("[A-Z]{6}[0-9A-Z]{2}([0-9A-Z]{3})?");
    /**
     * Null until init runs; afterwards it holds the loaded codes or an empty array, and
     * getBICValues uses the null check to decide whether to load.
     */
    private static String[] bicCodes;

    public static void init()
    {
        File resource = null;
        FileReader fr = null;
        try
        {
            // The properties are tried in this order and the first non-null value wins.
            String bicCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO9362BICCodeFileName", null);

            if(bicCodeFile == null)
                bicCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.BICCodeFileName", null);

            if(bicCodeFile == null)
                bicCodeFile = Utils.stringSystemProperty("io.swift.biccode.filename", null);

            if(bicCodeFile == null)
                bicCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.DirectoryFile", null);

            if(bicCodeFile != null)
            {
                resource = new File(bicCodeFile);

                List bicCodesList = new ArrayList(80000);

                fr = new FileReader(resource);
                // Read through text file, adding each BIC to bicCodesList ArrayList, initially sized
                // at 80000
                char[] cbuf = new char[856];
                int readLength = cbuf.length;
                int readOffset = 0;
                while(fr.read(cbuf, readOffset, readLength) != -1)
                {
                    final int SUBFIELD_SIZE_BIC = 11;
                    final int OFFSET = 3;

                    // A record is taken only when the buffer begins with "FI"; its code is the 11
                    // chars at indices 3 to 13.
                    if(cbuf.length >= OFFSET + SUBFIELD_SIZE_BIC
                       && cbuf[0] == 'F' && cbuf[1] == 'I')
                    {
                        String bicCode = new String(cbuf, OFFSET, SUBFIELD_SIZE_BIC);
                        if(BIC_CODE_PATTERN.matches(bicCode))
                            bicCodesList.add(bicCode);
                    }
                    // After a full 856-char read ending in '\n', the next read fills the whole
                    // buffer again from index 0; otherwise some trailing chars are moved to the
                    // front first.
                    if(readLength == 856)
                    {
                        if(cbuf[855] == '\n')
                        {
                            readLength = 856;
                            readOffset = 0;
                        }
                        else if(cbuf[856 - 8] == '\r')
                        {
                            // When cbuf[848] is '\r', chars 850..855 go to indices 0..5 and the
                            // next read puts 844 chars at index 6, so the buffer ends full.
                            readLength = 856 - 12;
                            readOffset = 12 - 6;
                            System.arraycopy(cbuf, readLength + readOffset, cbuf, 0, readOffset);
                        }
                        else
                        {
                            // Otherwise chars 848..855 go to indices 0..7 and the next read puts
                            // 840 chars at index 8.
                            readLength = 856 - 16;
                            readOffset = 16 - 8;
                            System.arraycopy(cbuf, readLength + readOffset, cbuf, 0, readOffset);
                        }
                    }
                    else if(readLength == 856 - 12)
                    {
                        readLength = 856 - 6;
                        readOffset = 0;
                    }
                    else if(readLength == 856 - 16)
                    {
                        readLength = 856 - 8;
                        readOffset = 0;
                    }
                }
                // Copies the collected codes, in file order, into a typed array; duplicates in the
                // file are kept.
                bicCodes = (String[])bicCodesList.toArray(new String[bicCodesList.size()]);
            }
            else
            {
                // Nothing is printed when Utils reports that externalized validation warnings are
                // suppressed.
                if (!Utils.isSuppressExternalizedValidationWarnings()) {
                    System.out.println(
                        "Warning: No System property set for BIC filename, use -Dbiz.c24.io.api.data.ISO9362BICCodeFileName=<filename>"
                    );
                }
                // An empty array rather than null, so later getBICValues calls do not retry and
                // validate falls back to SimpleValidator.
                bicCodes = new String[0];
            }
        }
        catch (Exception e)
        {
            // Any failure while reading lands here, including a missing file. resource is still
            // null if the failure came before the File was made, and any codes already collected
            // are dropped.
            if (!Utils.isSuppressExternalizedValidationWarnings()) {
                System.out.println("Warning: BIC file " + resource + " can not be read");
            }
            bicCodes = new String[0];
        }
        finally
        {
            try
            {
                // Close failures are ignored so they cannot replace the outcome of the load.
                if (fr != null) { fr.close(); }
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * The first call runs init; later calls return the cached array, which is empty if loading
     * failed or found nothing.
     */
    public static String[] getBICValues()
    {
        if(bicCodes == null)
            init();
        return bicCodes;
    }

    @Override
    public Annotation getAnnotation()
    {
        return null;
    }

    /**
     * Linear scan by exact equality through getValue; returns the first matching index, or -1 when
     * there is none.
     */
    public int getIndex(String bicCode)
    {
        for(int i = 0; i < getCount(); i++)
        {
            if (bicCode.equals(getValue(i)))
            {
                return i;
            }
        }
        return -1;
    }
    public int getCount()
    {
        // Lazily loads the BIC codes from the file named by the system properties
        return getBICValues().length;
    }
    public String getValue(int index)
    {
        return getBICValues()[index];
    }
    public String getName(int index){return "";}
    public Annotation getAnnotation(int index){return null;}

    @Override
    public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
        throws ValidationException
    {
        // check if bic codes have been parsed from resource, if not, defer to the default in SimpleValidator
        if( getCount() == 0 )
        {
            return SimpleValidator.getInstance().validate(object, component, context, manager);
        }

        String str = Utils.formatObjectContent(component, object);

        // Drops the char at index 8, so a 12-char address becomes an 11-char BIC. A value shorter
        // than 9 chars holds no terminal code and fails as it stands.
        boolean address = str == null || str.length() > 8;
        if (str != null && address)
            str = removeLogicalTerminalCodeFromBic(str);

        // A 9-char value becomes 8 chars and is matched as a prefix; 10 or 13 chars leave a length
        // that validateString rejects.
        if (address && validateString(str))
        {
            return true;
        }
        else
        {
            // The message shows the value after the character at index 8 was removed.
            manager.fireValidationEvent(new ValidationEvent(object, component, context,
                                                            ValidationResultEnum.FAILED_RULE_ERROR,
                                                            new EventMessage().with("The value '").with(str).with("' is not a valid SWIFT BIC")));
            return false;
        }
    }

    /**
     * Null passes. An 8-char value must be a prefix of a stored code, an 11-char value must equal
     * one, and any other length fails. With a '0' at index 7, both sides are also compared with
     * index 7 set to '0', so "BANKDEF0" matches a stored "BANKDEFFXXX".
     */
    boolean validateString(String bicCode)
    {
        if (bicCode != null)
        {
            if (bicCode.length() == 8)
            {
                int count = getCount();
                for (int i = 0; i < count; ++i)
                {
                    // && binds tighter than ||, so the test-and-training comparison runs only when
                    // the value has '0' at index 7.
                    if ( getValue(i).startsWith(bicCode) || bicCode.charAt(7) == '0' && getTestAndTrainigBIC(getValue(i)).startsWith(getTestAndTrainigBIC(bicCode)) )
                    {
                        return true;
                    }
                }
                return false;
            }
            else if (bicCode.length() == 11)
            {
                int count = getCount();
                for (int i = 0; i < count; ++i)
                {
                    if ( getValue(i).equals(bicCode) || bicCode.charAt(7) == '0' && getTestAndTrainigBIC(getValue(i)).equals(getTestAndTrainigBIC(bicCode)) )
                    {
                        return true;
                    }
                }
                return false;
            }
            else
                return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Replaces the char at index 7 with '0'; throws StringIndexOutOfBoundsException for strings
     * shorter than 8 chars.
     */
    public String getTestAndTrainigBIC(final String aBIC)
    {
        StringBuffer sb = new StringBuffer(aBIC);
        sb.deleteCharAt(7);
        sb.insert(7, "0");

        return sb.toString();
    }

    /**
     * Needs at least 9 chars, else throws StringIndexOutOfBoundsException.
     */
    public String removeLogicalTerminalCodeFromBic(final String aBIC)
    {
        StringBuffer sb = new StringBuffer(aBIC);
        sb.deleteCharAt(8);

        return sb.toString();
    }

    public String getName()
    {
        return "LT Address Validator";
    }
}
