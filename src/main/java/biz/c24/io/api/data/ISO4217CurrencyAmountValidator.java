/*
 * Loads a table of currency codes, names and fraction-digit counts from a text file into static
 * arrays that every instance and subclass shares. It then checks that a monetary amount in a data
 * object has no more decimal places than its currency allows. init takes the file path from the
 * first of three system properties that is set, and the synchronized getters call init lazily
 * while their array is still null. If no path is set or reading throws, the arrays become empty,
 * and validate then hands the object to the simple validator instead of counting digits.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** 
* Validate currency amounts against their ISO4217 figures
*/
public class ISO4217CurrencyAmountValidator extends DefaultValidationRule {

	/**
	 * Formats amounts with at least one fraction digit and no practical cap on fraction digits, so
	 * the digits after the separator can be counted; a whole amount such as 150 comes out as
	 * "150.0".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("#0.0");
	static {
		FORMAT.setMaximumFractionDigits(Integer.MAX_VALUE);
	}
	
	/**
	 * init uses these two patterns to pick out the tokens whose first character gives a
	 * fraction-digit count.
	 */
	private static final RegExpEvaluator STARTS_WITH_DIGIT_PATTERN = Utils.regex("[0-9].*");
	private static final RegExpEvaluator DIGIT_PATTERN = Utils.regex("[0-9]");
	
	/**
	 * These are parallel arrays: entry i of the codes, the names and the data (fraction digits)
	 * describes one currency. They stay null until init runs and are empty after a failed load.
	 */
	private static String[] currencyCodes;
	private static int[] currencyData;
	private static String[] currencyNames;
	
	public ISO4217CurrencyAmountValidator() {
		setName("SWIFT Currency Amount Validator");
		setSeverity(ValidationSeverityEnum.ERROR);
	}
	
	/**
	 * These are shared boxed values for the usual counts 0 to 3; any other digit is boxed fresh in
	 * init.
	 */
	private static final Integer ZERO = new Integer(0);
	private static final Integer ONE = new Integer(1);
	private static final Integer TWO = new Integer(2);
	private static final Integer THREE = new Integer(3);
	
	
	/**
	 * Each call rebuilds all three arrays, so a later call rereads the file. The getters take the
	 * same class lock, so they do not read the arrays while a load is in progress.
	 */
	public static synchronized void init() {
		File resource = null;
		BufferedReader br = null;
		try {
			// The property names are tried in this order, and the first non-null value is used.
			String currencyCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO4217CurrencyCodeFileName", null);
			if(currencyCodeFile == null) {
				currencyCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CurrencyCodeFileName", null);
			}
			if(currencyCodeFile == null) {
				currencyCodeFile = Utils.stringSystemProperty("io.swift.currencycode.filename", null);
			}	
			
			if(currencyCodeFile != null) {
				// A path that is not a file on disk is opened as a resource through the system
				// class loader.
				if(!new File(currencyCodeFile).exists()) {
					ClassLoader loader = ClassLoader.getSystemClassLoader();
					br = new BufferedReader(new InputStreamReader(loader.getResourceAsStream(currencyCodeFile)));
				} else {
					resource = new File(currencyCodeFile);
					br = new BufferedReader(new FileReader(resource));
				}
				List currencyCodesList = new ArrayList(275);
				List currencyDataList = new ArrayList(275);
				List currencyNamesList = new ArrayList(275);
				// The whole file is joined into one string before tokenizing, so entries and names
				// may run across line breaks; the tokenizer splits on any whitespace.
				StringBuffer sb = new StringBuffer();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					
				    line = br.readLine();
				    if (line != null) {
				      sb.append(System.getProperty("line.separator"));
				    }
				}
				// The code and name carry over from token to token: a prefixed token resets them,
				// later words extend the name, and a digit-led token stores one record.
				String currencyCode = "";
				String currencyName = "";
				StringTokenizer st = new StringTokenizer(sb.toString());
				while (st.hasMoreTokens()) {
					String possibleNumberMatch = st.nextToken();
					// A token starting with CUU, CUA or CUD begins a new entry: the currency code
					// follows the prefix, the rest of the token starts the currency name
					if (possibleNumberMatch.startsWith("CUU") || possibleNumberMatch.startsWith("CUA") || possibleNumberMatch.startsWith("CUD")) {
						// For example, the token "CUUABCAlpha" gives the code "ABC" and the name
						// "Alpha". A prefixed token shorter than six characters throws here, and
						// the catch below then leaves empty tables.
						currencyCode = possibleNumberMatch.substring(3,6);
						currencyName = possibleNumberMatch.substring(6,possibleNumberMatch.length());
					} else if (STARTS_WITH_DIGIT_PATTERN.matches(possibleNumberMatch)) {
						// Only the first character is read, so a token such as "2xyz" gives 2
						// fraction digits.
						if (DIGIT_PATTERN.matches(possibleNumberMatch.substring(0,1))) {
							Integer defaultFractionDigits = null;								
							String digitKey = possibleNumberMatch.substring(0,1);
							if (digitKey.equals("0")) {
								defaultFractionDigits = ZERO;
							} else if (digitKey.equals("1")) {
								defaultFractionDigits = ONE;
							} else if (digitKey.equals("2")) {
								defaultFractionDigits = TWO;
							} else if (digitKey.equals("3")) {
								defaultFractionDigits = THREE;
							} else {
								// Digits 4 to 9 reach this branch.
								defaultFractionDigits = new Integer(digitKey);
							}
							
							// The code and name are not reset after a record is stored, so a
							// second digit-led token before the next prefixed token adds another
							// record with the same code.
							currencyCodesList.add(new String(currencyCode));
							currencyDataList.add(defaultFractionDigits);
							currencyNamesList.add(new String(currencyName));
						} else {
						  currencyName += "" + possibleNumberMatch;
						}
					} else {
						// Other words join the name with a space. For example, "CUUABCAlpha" then
						// "Beta" then "2" stores code "ABC", name "Alpha Beta" and 2 digits.
						currencyName += " " + possibleNumberMatch;
					}
				}
				
				// The three lists get exactly one add each per record, so this check guards the
				// rule that the arrays line up by index.
				if (currencyDataList.size() != currencyNamesList.size() || currencyCodesList.size() != currencyDataList.size()) {
					throw new RuntimeException("Internal Error: The currency lists are of unequal length");
				}
				
				currencyCodes = (String[]) currencyCodesList.toArray(new String[currencyCodesList.size()]);
				currencyNames = (String[]) currencyNamesList.toArray(new String[currencyCodesList.size()]);
				currencyData = new int[currencyDataList.size()];
				for (int i=0; i<currencyData.length; i++) {
					currencyData[i] = ((Integer)currencyDataList.get(i)).intValue();
				}
				// Returning here skips the fallback below, which would otherwise overwrite the
				// loaded tables with empty arrays.
				return;
			}
			
			if (!Utils.isSuppressExternalizedValidationWarnings())
				System.out.println("Warning: No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
			
		} catch (Exception e) {
			// Any exception while reading or parsing ends up here, including a resource that
			// cannot be found. resource is set only when the path existed on disk, so otherwise
			// the message shows null.
			if (!Utils.isSuppressExternalizedValidationWarnings())
				System.out.println("Warning: currency code file " + resource + " can not be read");
		} finally {
            // This close runs on every exit, including the successful return above.
            try { if(
            	br != null
            ) {
            	br.close();
            	}
            }
            catch (IOException e) { }
	    }
		
		// No currency data could be loaded, fall back to empty arrays
		currencyCodes = new String[0];
		currencyNames = new String[0];
		currencyData = new int[0];
	}
	

	/**
	 * After a failed load the arrays are empty rather than null, so the getters do not call init
	 * again.
	 */
	public static synchronized String[] getCurrencyCodes() {
		if(currencyCodes == null)
			init();
		return currencyCodes; 
	}
	public static synchronized String[]	getCurrencyNames() {
		if(currencyNames == null)
			init();
		return currencyNames;
	}
	
	public static synchronized int[]	getCurrencyData() {
		if(currencyData == null)
			init();
		return currencyData;
	}
	
	/**
	 * Obtain the number of fraction digits for the given currency code
	 * 
	 * @param currency ISO4217 currency code
	 * @return number of fraction digits, or -1 if no match was found 
	 */
	public static int getDefaultFractionDigits(String currency) {
		// The search compares codes exactly and case-sensitively, and the first matching code
		// wins.
		String[] currencyCodes = getCurrencyCodes();
		for (int i=0; i<currencyCodes.length; i++) {
			if (currencyCodes[i].equals(currency))
				return ISO4217CurrencyAmountValidator.getCurrencyData()[i];
		}
		return -1;
	}
	
	public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException {
		// When the rule's predicates do not hold, the object passes without any check.
		if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context))) {
			return true;
		}
		ComplexDataObject cObj = (ComplexDataObject)object;
		if (getCurrencyCodes().length == 0) {
			// Can't perform currency validation, no currency codes available
			return SimpleValidator.getInstance().validate(object, component, context, manager);
		} 
		// If the object has a CurrencyAmount or SignCurrencyAmount child, the amount and currency
		// are read from that child; otherwise they are read from the object itself.
		if ( cObj.containsElementDecl("CurrencyAmount") && cObj.getElementCount("CurrencyAmount") > 0 )
			cObj = (ComplexDataObject) cObj.getElement("CurrencyAmount");
		else if ( cObj.containsElementDecl("SignCurrencyAmount") && cObj.getElementCount("SignCurrencyAmount") > 0 )
			cObj = (ComplexDataObject) cObj.getElement("SignCurrencyAmount");
		
		if (!(cObj.containsElementDecl("Amount") || cObj.containsElementDecl("QuantityOfTheCommodity") || 
				cObj.containsElementDecl("AmountOfTheUnderlyingCommodity"))) {
			manager.fireValidationEvent(new ValidationEvent(object, component, context, 
				ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No amount field found")));				
			return false;
		}

		Number amountNum;
		// Amount is used first. For a commodity the amount is quantity times price, for example
		// 2.5 × 1.25 = 3.125, which has three fraction digits.
		if (cObj.containsElementDecl("Amount")) {
			// Accept ',' as well as '.' as the decimal separator
			amountNum = new BigDecimal(cObj.getElement("Amount").toString().replaceAll(",", "."));
		} else if (cObj.containsElementDecl("AmountOfTheUnderlyingCommodity")) {
			BigDecimal quantity = new BigDecimal(cObj.getElement("AmountOfTheUnderlyingCommodity").toString().replaceAll(",", "."));
			BigDecimal pricePerUnit = new BigDecimal(cObj.getElement("StrikePricePerUnit").toString().replaceAll(",", "."));
			amountNum = quantity.multiply(pricePerUnit);
		} else {
			BigDecimal quantity = new BigDecimal(cObj.getElement("QuantityOfTheCommodity").toString().replaceAll(",", "."));
			BigDecimal pricePerUnit = new BigDecimal(cObj.getElement("PricePerUnit").toString().replaceAll(",", "."));
			amountNum = quantity.multiply(pricePerUnit);
		}
		
		
		
		// When a CurrencyOrUnitOfMetal group holds no Currency element, the object passes without
		// a digit check.
		if ( cObj.containsElementDecl("CurrencyOrUnitOfMetal") && cObj.getElementCount("CurrencyOrUnitOfMetal") > 0 ) {
			ComplexDataObject currencyOrUnitOfMetal = (ComplexDataObject) cObj.getElement("CurrencyOrUnitOfMetal");	
			if (currencyOrUnitOfMetal.containsElementDecl("Currency") && currencyOrUnitOfMetal.getElementCount("Currency") > 0) {
				cObj= currencyOrUnitOfMetal;
			} else {
				return true;
			}
		}
		
		String currencyStr = "";
		// The first of Currency, Currency1 and Unit that the object declares supplies the code.
		if (cObj.containsElementDecl("Currency")) {
			currencyStr = (String) cObj.getElement("Currency");
		} else if (cObj.containsElementDecl("Currency1")) {
			currencyStr = (String) cObj.getElement("Currency1");
		} else if (cObj.containsElementDecl("Unit")) {
			currencyStr = (String) cObj.getElement("Unit");
		} else {
			manager.fireValidationEvent(new ValidationEvent(object, component, context, 
				ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No currency field found")));				
			return false;
		}
		
		// This is -1 when the code is not in the loaded table.
		int digits = getDefaultFractionDigits(currencyStr);
		
		// The shared DecimalFormat is not thread-safe
		synchronized (FORMAT) {
			// The amount is converted to double before it is formatted, and digits are counted on
			// that string.
			String amountStr = FORMAT.format(amountNum.doubleValue());
			// Ends examination if the last number is 0
			if ( !amountStr.endsWith(FORMAT.getDecimalFormatSymbols().getDecimalSeparator()+"0") ) {
				// Counts the characters after the separator. For "12.345" the length is 6 and the
				// separator is at index 2, so 6 - 3 = 3; a currency with 2 digits then fails.
				int actual = (amountStr.length() - (amountStr.indexOf(FORMAT.getDecimalFormatSymbols().getDecimalSeparator())+1));
				// With digits at -1 for an unknown code, any amount that reaches this test fails.
				if(actual > digits){
					manager.fireValidationEvent(new ValidationEvent(object, component, context,
							ValidationResultEnum.FAILED_RULE_ERROR,
							new EventMessage("C03: Too many digits were specified for currency '").with(currencyStr).with("', should be ").with(digits).with(" not ").with(actual)));
					return false;
				}
			}
		}
		return true;
	}

}
