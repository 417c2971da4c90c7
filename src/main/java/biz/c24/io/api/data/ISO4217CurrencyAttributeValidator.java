/*
 * Checks the Ccy attribute of a data object against the currency codes loaded by
 * ISO4217CurrencyAmountValidator, and exposes those codes and their names by position through the
 * Enumeration methods. validate passes the object when predicates do not hold and uses the simple
 * validator when no codes are loaded. It reports an error when Ccy is not declared or when its
 * value is not an exact match for any loaded code.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * ISO4217 currency code validator to use as an attribute validator.
 *
 */
public class ISO4217CurrencyAttributeValidator extends ISO4217CurrencyAmountValidator implements Enumeration {

	public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException {
		if (!manager.checkPredicates(this, getContextForPredicateChecking(object, context))) {
			return true;
		}
		if (getCount() == 0) {
			// Can't perform currency validation, no currency codes available
			return SimpleValidator.getInstance().validate(object, component, context, manager);
		}
		
		ComplexDataObject cObj = (ComplexDataObject)object;
		
		if (!cObj.containsAttrDecl("Ccy")) {
			manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No currency field found")));				
			return false;
		}
		
		// An attribute that is declared but has no value gives null, which validateString accepts.
		String currencyCode = cObj.getAttr("Ccy") == null ? null : cObj.getAttr("Ccy").toString();
		if(validateString(currencyCode)){
			return true;
		}
		
		manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The value is not a valid SWIFT Currency Code")));
		return false;
	}
	
	/**
	 * @param currencyCode the String to be tested
	 * @return true if the value is valid as defined by this enumeration 
	 */
	boolean validateString(String currencyCode) {
		// A null code is accepted. A non-null code must equal a loaded code exactly, so "abc"
		// fails when only "ABC" is loaded.
		if(currencyCode != null){
			int count = getCount();
			for (int i=0; i<count; i++) {
				if (getValue(i).equals(currencyCode)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public int getCount() {
		return getCurrencyCodes().length;
	}

	/**
	 * The index must lie between 0 and getCount() - 1, or the array access throws; the same holds
	 * for getName.
	 */
	public String getValue(int index) {
		return ISO4217CurrencyAmountValidator.getCurrencyCodes()[index];
	}

	/**
	 * Returns -1 when the value matches no loaded code.
	 */
	public int getIndex(String value) {
		String[] ccs = ISO4217CurrencyAmountValidator.getCurrencyCodes();
		for (int i=0; i<ccs.length; i++) {
			if (ccs[i].equals(value))
				return i;
		}
		return -1;
	}

	public String getName(int index) {
		return ISO4217CurrencyAmountValidator.getCurrencyNames()[index];
	}

	public Annotation getAnnotation(int index) {
		return null;
	}

	public Annotation getAnnotation() {
		return null;
	}

	public String getName() {
		return "SWIFT Currency Code validator";
	}

}
