package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Validation 'rule' that checks whether a String is one of the SWIFT BIC
 * codes read from the BIC code file.
 */
public class ISO9362BICValidationRule extends DefaultValidationRule
{

	/**
	 * Whole-string match of 6 letters, 2 letters or digits, and an optional 3 more, so only 8 or
	 * 11 characters pass.
	 */
	private final static RegExpEvaluator BIC_CODE_PATTERN = Utils.regex("[A-Z]{6}[0-9A-Z]{2}([0-9A-Z]{3})?");

	private final static RegExpEvaluator SUB_TYPES_PATTERN = Utils.regex("[A-Z]{4}");
	
	/** Loaded on first request */
	private static String[] bicCodes;
	
	/**
	 * isBank reads this at the same index as bicCodes.
	 */
	private static String[] subTypes;

	/** Reads BIC codes from file */
	public static synchronized void init() 
	{
		final int line1Length = 229;
		final int line2Length = 627;
		final int lineToBicCodeOffset = 3;
		final int bicCodeLength = 11;
		final int lineToSubTypeOffset = 224;
		final int subTypeLength = 4;
		// 229 + 627 = 856 chars, one pair of lines per read.
		final int block = line1Length + line2Length;
		
		File rulesFile = null;
		FileReader fr = null;
		
		try 
		{
			// The first of the three properties that is set wins.
			String uri = Utils.stringSystemProperty("biz.c24.io.api.data.ISO9362BICCodeFileName", null);
			
			// Fall back to the older property names
			if (uri == null) uri = Utils.stringSystemProperty("biz.c24.io.api.data.swift.BICCodeFileName", null);
			if (uri == null) uri = Utils.stringSystemProperty("io.swift.biccode.filename", null);

			if (uri != null)
			{
				rulesFile = new File(uri);
				List bicCodesList = new ArrayList(80000);
				List subTypesList = new ArrayList(80000);
				fr = new FileReader(rulesFile);
				char[] buffer = new char[block];
				int bytesMissing = block;
				int receivePos = 0;
				int read;
				while((read = fr.read(buffer, receivePos, bytesMissing)) != -1)
				{
					// A short read is topped up, so that only chars of this block are parsed
					int more;
					while (read < bytesMissing && (more = fr.read(buffer, receivePos + read, bytesMissing - read)) != -1)
					{
						read += more;
					}
					// Records are fixed length, but the line terminators may differ,
					// so the read length and position are adjusted to keep in step
					if (receivePos + read >= lineToSubTypeOffset + subTypeLength && buffer[0] == 'F' && buffer[1] == 'I')
					{
						// The code is taken from chars 3 to 13 of a line starting "FI", and the
						// subtype from chars 224 to 227. The code is kept only if its pattern
						// matches, and with it its subtype, or "" if that does not match.
						String bic = new String(buffer,lineToBicCodeOffset,bicCodeLength);
						if (BIC_CODE_PATTERN.matches(bic))
						{
							bicCodesList.add(bic);
						}
						String subType = new String(buffer, lineToSubTypeOffset , subTypeLength);
						if (BIC_CODE_PATTERN.matches(bic))
						{
							subTypesList.add(SUB_TYPES_PATTERN.matches(subType) ? subType : "");
						}
					}
					
					// Only the first full read decides the terminator layout.
					if (bytesMissing == block)
					{
						// The block ends on '\n', so records line up: keep reading 856 chars from
						// position 0.
						if (buffer[buffer.length-1] == '\n')
						{
							bytesMissing = block;
							receivePos = 0;
						}
						else if (buffer[buffer.length-8] == '\r')
						{
							// Moves chars 850 to 855 to the front; the next read fills 6 to 849.
							bytesMissing = 844;
							receivePos = 6;
							// carry the trailing chars over to the front of the buffer
							System.arraycopy(buffer, bytesMissing+receivePos, buffer, 0, receivePos);
						}
						else
						{
							// Moves chars 848 to 855 to the front; the next read fills 8 to 847.
							bytesMissing = 840;
							receivePos = 8;
							// carry the trailing chars over to the front of the buffer
							System.arraycopy(buffer, bytesMissing+receivePos, buffer, 0, receivePos);
						}		
					}
					else if (bytesMissing == 844)
					{
						// From here on, reads are 850 chars from position 0. No branch matches
						// 850, so this stays fixed.
						bytesMissing = 850;
						receivePos = 0;
					}
					else if (bytesMissing == 840)
					{
						// Likewise fixed at 848 chars from position 0.
						bytesMissing = 848;
						receivePos = 0;
					}
						
				}
				
				// The arrays are replaced only after the whole file has been read.
				bicCodes = (String[])bicCodesList.toArray(new String[bicCodesList.size()]);
				subTypes = (String[])subTypesList.toArray(new String[subTypesList.size()]);
			} 
			else
			{
				if (!Utils.isSuppressExternalizedValidationWarnings())
				{
					System.out.println("Warning: No System property set for BIC filename, use -Dbiz.c24.io.api.data.ISO9362BICCodeFileName=<filename>");
				}
				// A non-null empty array stops getBICValues from calling init again. subTypes is
				// left as it was.
				bicCodes = new String[0];
			}
		} 
		catch (Exception e)
		{
			if (!Utils.isSuppressExternalizedValidationWarnings())
			{
				System.out.println("Warning: BIC file " + rulesFile + " can not be read");
			}
			// Any failure discards the codes collected so far.
			bicCodes = new String[0];
		} 
		finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				// Intentionally Do Nothing
			}
		}
	}

	/**
     * Determine if a given BIC is of type BANK on the ISO9362 list
	 * @param bic
	 * @return true if the BIC is a BANK, not case-sensitive
	 */
	public static boolean isBank(String bic) 
	{
		String[] bics = getBICValues();
		int count = bics.length;
		// Scans from the end, so with duplicates the last one wins.
		while(count-->0)
		{
			if (bics[count].equals(bic))
			{
				return subTypes[count].equalsIgnoreCase("BANK");
			}
		}
		return false;
	}
	
	/**
	 * Gets the BIC Codes from the rules file.
	 */
	public static synchronized String[] getBICValues()
	{
		// init runs only while bicCodes is null.
		if (bicCodes == null) init();
		return bicCodes;
	}

	/**
	 * Returns the index of the given BIC code, or -1 if it is not listed.
	 */
	public int getIndex(String value) 
	{
		String[] values = getBICValues();
		
		for (int i=0; i<values.length; i++)
		{
			// Exact, case-sensitive match.
			if (values[i].equals(value))
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Checks if the string <code>String</code> matches one of the valid
	 * options.
	 */
	public boolean validate(Object object, DataComponent definingComponent,
			ComplexDataObject parent, ValidationManager mgr)
			throws ValidationException
	{
		// An empty list also triggers init, so with no file every call reloads and may print the
		// warning again.
		if (bicCodes == null || subTypes == null || bicCodes.length == 0 || subTypes.length == 0) init();
		
		// Fall back to simple validation when no BIC codes are loaded
		if (getCount() == 0) return SimpleValidator.getInstance().validate(object, definingComponent, parent, mgr);
		
		String string =  Utils.formatObjectContent(definingComponent, object);
		
		if (validateString(string)) 
		{
			return true;
		}
		
		mgr.fireValidationEvent(
				new ValidationEvent(object, definingComponent, parent, 
						ValidationResultEnum.FAILED_RULE_ERROR,
						new EventMessage("The value '").with(string).with("' is not a valid SWIFT BIC")));
		return false;
	}

	boolean validateString(String string) {
		if (string != null)
		{
			// An 8-char value passes if any listed code starts with it, such as an 11-char code
			// with a branch suffix.
			if (string.length() == 8)
			{
				int i = getCount();
				while(i-->0) 
				{
					if ((getValue(i)).startsWith(string)) 
					{
						return true;
					}
				}
				return false;
				
			} else 
				if (string.length() == 11)
			{
				int i = getCount();
				while(i-->0) 
				{
					if ((getValue(i)).equals(string)) 
					{
						return true;
					}
				}
				return false;
			}
			// Any other length fails.
			return false;
		}
		
		// Null passes.
		return true;
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * Provides each BIC Code for the required iteration.
	 * 
	 */
	public String getValue(int i)
	{
		return getBICValues()[i];
	}

	public String getName(int i)
	{
		return "";
	}

	public Annotation getAnnotation(int i)
	{
		return null;
	}

	public int getCount()
	{
		return getBICValues().length;
	}


	public Annotation getAnnotation()
	{
		return null;
	}

	public String getName()
	{
		return "SWIFT BIC validator";
	}

	public String getErrorCode()
	{
		return null;
	}
	
}
