package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.swift.SwiftQualifierValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * <p>
 * The base class for all data types. All other entities are described in
 * terms of instances of DataType.
 * </p>
 * 
 * <h2>DataType Instance Uniqueness</h2>
 * <p>
 * <b>Built-in</b> data types are singleton instances and cannot be modified.<br />
 * <b>User-defined</b> data types are non-singleton instances.
 * </p>
 */
public class DataType implements ModelComponent {
	/**
	 * Fixed at construction. Every mutator calls checkSingleton(), so a built-in instance cannot
	 * be changed after it is created.
	 */
	private final boolean SINGLETON;

	/**
	 * Orders delimiters longest first, e.g. {"a","abc","ab"} becomes {"abc","ab","a"}. Equal
	 * lengths compare as 0, and Arrays.sort on objects is stable, so same-length strings keep
	 * their given order.
	 */
	static final Comparator<String> STRING_LENGTH_COMPARATOR = new Comparator<String>() {
		public int compare(final String o1, final String o2) {
			if (o1.length() < o2.length()) {
				return 1;
			} else if (o1.length() > o2.length()) {
				return -1;
			}
			return 0;
		}
	};

	/**
	 * Package private constructor.
	 * @param builtIn True if this is a singleton instance of a built-in type
	 */
	@SuppressWarnings("boxing")
	DataType(final boolean builtIn) {
		SINGLETON = builtIn;
		// Built-in types are bound to the built-in model here because setModel() would throw for
		// them later.
		if (SINGLETON) {
			this.model = DataModel.getBuiltInInstance();
		}
	}

	private String name;

	private String originalName;

	private String databaseColumnName;

	/**
	 * The model this type belongs to, or the built-in DataModel for built-in
	 * types
	 */
	private DataModel model;

	private Annotation annotation;

	private boolean local;

	private String[] initiator;

	private String[] terminator;

	private String patternMatch;

	private String originalPatternMatch;

	private PatternTypeEnum patternType;

	// List of Validator instances
	private List<Validator> validators;

	// Can be String name to DataType or String name to List of DataType(s)
	private Map<String, Object> derivedTypesMap;

	private transient Element nullElement;

	/**
	 * Return an Element declaration that can be used to specify that a value of
	 * this Type may be null
	 * 
	 * @return the element declaration
	 */
	public Element getNullDefiningElementDecl() {
		// Created on first use and cached. It takes the name in effect at that moment, so a later
		// setName() does not change it. Being transient, it is rebuilt after deserialization.
		if (nullElement == null) {
			nullElement = new Element(getName(), 1, 1, this, getModel()) ;
		}
		return nullElement;
	}

	/**
	 * The base type answers true to both isSimple() and isComplex().
	 */
	public boolean isSimple() {
		return true;
	}

	public boolean isComplex() {
		return true;
	}

	/**
	 * Gets the name of the data type. If no name has been set, the simple
	 * class name is returned.
	 * 
	 * @return the name of the datatype
	 */
	public String getName() {
		if (name != null) {
			return name;
		}
		// Falls back to the simple class name, e.g. "biz.c24.io.api.data.DataType" gives
		// "DataType". A class with no package has lastIndexOf '.' equal to -1, so the full name is
		// kept.
		return getClass().getName().substring(
				getClass().getName().lastIndexOf('.') + 1);
	}

	public void setName(final String nom) {
		checkSingleton();
		name = nom;
	}

	/**
	 * Get the model that this data component is part of
	 * 
	 * @return the model instance
	 */
	public DataModel getModel() {
		return model;
	}

	/**
	 * Set the model that this data component is part of
	 * 
	 * @param m
	 *            the model
	 */
	public void setModel(final DataModel m) {
		checkSingleton();
		model = m;
	}

	/**
	 * Get the original name of the data type
	 * 
	 * @return the original name of the datatype, or the name if there is no
	 *         original name
	 */
	public String getOriginalName() {
		if (originalName == null) {
			return name;
		}
		return originalName;
	}

	/**
	 * Compares against the current name, so call this after setName(). If the name is set later,
	 * the stored original may end up equal to it.
	 */
	public void setOriginalName(final String originalName) {
		// Only keep the original name if it differs from the current name.
		if (originalName != null && originalName.equals(name)) {
			this.originalName = null;
		} else {
			this.originalName = originalName;
		}
	}

	/**
	 * Get database name for this data component
	 * 
	 * @return the name
	 */
	public String getDatabaseColumnName() {
		if (databaseColumnName == null) {
			return name;
		}

		return databaseColumnName;
	}

	public void setDatabaseColumnName(final String databaseColumnName) {
		// Same rule as the original name: a value equal to the current name is stored as null, and
		// the getter then falls back to the name.
		if (databaseColumnName != null && databaseColumnName.equals(name)) {
			this.databaseColumnName = null;
		} else {
			this.databaseColumnName = databaseColumnName;
		}
	}

	/**
	 * Is this data type defined in the current file or imported from elsewhere.
	 * If the DataType definition is here, it is classed as Local. If the
	 * DataType has been imported, it is not Local
	 * 
	 * @return true if this data type is local, false if not
	 */
	public boolean isLocal() {
		return local;
	}

	public void setLocal(final boolean local) {
		checkSingleton();
		this.local = local;
	}

	/**
	 * Get the derived type in this type for the name, with no namespace URI
	 * specified.
	 * <p>
	 * If there is no type for the name then null <code>DataType</code> is
	 * returned.
	 * <p>
	 * <b>Note:</b> it is preferable to use an explicit
	 * {@link #getDerivedType(String, String)} and specify the desired
	 * namespace URI.
	 * 
	 * @param name
	 *            the name
	 * @return the DataType
	 */
	public DataType getDerivedType(final String name) {
		return getDerivedType(name, null);
	}

	/**
	 * Get the derived type for the name and specified namespace URI.
	 * <p>
	 * If there is no type for the name then null <code>DataType</code> is
	 * returned.
	 * <p>
	 * If the namespace URI is null or empty and only one type is registered
	 * for the name, that type is returned whatever its namespace.
	 * 
	 * @param name the name
	 * @param namespace the namespace URI
	 * @return the DataType
	 */
	@SuppressWarnings({ "unchecked" })
	public DataType getDerivedType(final String name, final String namespace) {
		// Each map value is either a single DataType or a List of them. A key first gets a list on
		// its second registration.
		if (derivedTypesMap == null) {
			return null;
		}

		final Object obj = derivedTypesMap.get(name);
		if (obj == null) {
			return null;
		} else if (obj instanceof List) {
			final List<DataType> list = (List<DataType>) obj;
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				final DataType d = list.get(i);
				// we only consider the DataType as a match if the namespaces
				// are the same
				// (this assumes that a DataType won't have more than one
				// type for the same namespace)
				if (Utils.equals(d.getModel().getTargetNamespace(), namespace)) {
					return d;
				}
			}
			return null;
		} else if (namespace != null
				&& !"".equals(namespace)
				&& !Utils.equals(((DataType) obj).getModel()
						.getTargetNamespace(), namespace)) {
			return null;
		}

		return (DataType) obj;
	}

	@SuppressWarnings("unchecked")
	public DataType[] getDerivedTypes(final String name) {
		if (derivedTypesMap == null) {
			return new DataType[0];
		}

		final Object obj = derivedTypesMap.get(name);
		if (obj instanceof List) {
			final List<DataType> list = (List<DataType>) obj;
			return list.toArray(new DataType[list.size()]);
		} else if (obj == null) {
			return new DataType[0];
		}

		return new DataType[] { (DataType) obj };
	}

	public boolean hasDerivedTypes(){
		if (derivedTypesMap==null) {
			return false;
		} else {
			return !derivedTypesMap.isEmpty();
		}
	}

    @SuppressWarnings("unchecked")
    /**
     * Will return the set of keys contained in the derivedTypesMap map. This can be the 
     * superclass and local name of a derived type, so cannot be used to access derivedTypes
     * 
     * @return a set of strings containing the different names of the derived types
     */
    public Set derivedTypeKeySet() {
        // This is the live key set and includes the alias keys (local and original names), so it
        // can hold more keys than there are distinct types.
        if (this.derivedTypesMap == null) {
            return Collections.EMPTY_SET;
        } else {
        	return derivedTypesMap.keySet();
        }
    }

	/**
	 * Add a derived type
	 * 
	 * @param name
	 *            the name
	 * @param derivedType
	 *            the data type
	 */
	public void addDerivedType(final String name, final DataType derivedType) {
		// A type is registered under up to three keys: the given name, getName() and
		// getOriginalName(). For example, "ns:Foo" for a type named "Foo" is stored under both
		// "ns:Foo" and "Foo".
		checkSingleton();

		// A derived type must belong to a model
		if (derivedType.getModel()==null) {
			throw new IllegalArgumentException("Derived type "+derivedType.getName()+" does not have an associated model");
		}

		if (derivedTypesMap == null) {
			derivedTypesMap = new HashMap<String, Object>();
		}

		// Only the given name decides which branch runs. In both branches an alias key that already
		// holds another type keeps it alongside the new one.
		if (derivedTypesMap.containsKey(name)) {
			addDerivedTypeToMap(name, derivedType);

			// Add the derived type with its local name as well
			if (!Utils.equals(name, derivedType.getName())) {
				addDerivedTypeToMap(derivedType.getName(), derivedType);
			}

			if (!Utils.equals(name, derivedType.getOriginalName())) {
				addDerivedTypeToMap(derivedType.getOriginalName(), derivedType);
			}
		} else {
			derivedTypesMap.put(name, derivedType);

			// Add the derived type with its local name as well
			if (!Utils.equals(name, derivedType.getName())) {
				addDerivedTypeToMap(derivedType.getName(), derivedType);
			}

			if (!Utils.equals(name, derivedType.getOriginalName())) {
				addDerivedTypeToMap(derivedType.getOriginalName(), derivedType);
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	private void addDerivedTypeToMap(final String name,
			final DataType derivedType) {
		// Puts a type under a new key, and promotes a single stored value to a two-element list on
		// the second registration under the same key. A type already held there is not added again.
		Object current = derivedTypesMap.get(name);
		if (current == null) {
			derivedTypesMap.put(name, derivedType);
		} else if (current == derivedType || current instanceof List && ((List<DataType>) current).contains(derivedType)) {
			return;
		} else if (current instanceof List) {
			((List<DataType>) current).add(derivedType);
		} else {
			final List<DataType> l = new ArrayList<DataType>(2);
			l.add((DataType) current);
			l.add(derivedType);
			derivedTypesMap.put(name, l);
		}
	}

	/**
	 * Remove a derived type at runtime
	 * 
	 * @param name the name
	 * @param namespace the namespace to identify which derived type
	 */
	public void removeDerivedType(final String name, final String namespace) {
		checkSingleton();
		if (derivedTypesMap != null) {
			// Removes under the given key, then under the removed type's local and original names
			// with its own namespace, so its aliases go too.
			final DataType d = removeDerivedTypeFromMap(name, namespace);

			if(d!=null){
				removeDerivedTypeFromMap(d.getName(), d.getModel().getTargetNamespace()); // Should never be null
				removeDerivedTypeFromMap(d.getOriginalName(), d.getModel().getTargetNamespace());
			}

			// The map goes back to null when empty, keeping the null fast path in the lookup
			// methods.
			if (derivedTypesMap.size() == 0) {
				derivedTypesMap = null;
				return;
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	private DataType removeDerivedTypeFromMap(final String name,
			final String namespace) {
		// In the list case every entry with a matching namespace is removed and the last one found
		// is returned. A single stored value is removed if the namespace is null or empty or its
		// own, as getDerivedType finds it.
		final Object obj = derivedTypesMap.get(name);

		if (obj instanceof List) {
			DataType found = null;

			final List<DataType> list = (List<DataType>) obj;
			final Iterator<DataType> i = list.iterator();
			while (i.hasNext()) {
				final DataType d = i.next();
				if (Utils.equals(d.getModel().getTargetNamespace(), namespace)) {
					found = d;
					i.remove();
				}
			}

			final int newSize = list.size();
			// A list shrunk to one entry is stored back as a plain value, keeping the two-shape
			// rule used by the lookups.
			if (newSize == 0) {
				derivedTypesMap.remove(name);
			} else if (newSize == 1) {
				derivedTypesMap.put(name, list.get(0));
			}

			return found;
		} else if (obj != null && namespace != null && !"".equals(namespace)
				&& !Utils.equals(((DataType) obj).getModel().getTargetNamespace(), namespace)) {
			return null;
		} else {
			return (DataType) derivedTypesMap.remove(name);
		}
	}

	/**
	 * Return the annotation for this type.
	 * 
	 * @return the annotation
	 */
	public Annotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(final Annotation annotation) {
		checkSingleton();
		this.annotation = annotation;
	}

	/**
	 * Get the Description for this element.
	 * 
	 * @return the documentation description
	 */
	public String getDescription() {
		// No annotation gives an empty description, never null.
		if (annotation==null) {
			return "";
		} else {
			return annotation.toString();
		}
	}

	/**
	 * Get the sequence of characters that precedes this DataType.
	 * 
	 * @return the delimeter
	 */
	public String[] getInitiator() {
		return initiator;
	}

	public void setInitiator(String[] s) {
		checkSingleton();
		// Arrays.sort reorders the caller's array in place, and that same array is kept, not a
		// copy.
		if (s!=null && s.length==0) { s = null; } // An empty array is stored as null
		if (s != null) {
			Arrays.sort(s, STRING_LENGTH_COMPARATOR);
		}
		this.initiator = s;
	}

	/**
	 * Get the sequence of characters that follows this DataType.
	 * 
	 * @return the delimeter
	 */
	public String[] getTerminator() {
		return terminator;
	}

	public void setTerminator(String[] s) {
		checkSingleton();
		if (s!=null && s.length==0) { s = null; } // An empty array is stored as null
		if (s != null) {
			Arrays.sort(s, STRING_LENGTH_COMPARATOR);
		}
		this.terminator = s;
	}

	public String getPatternMatch() {
		return patternMatch;
	}

	public void setPatternMatch(final String patternMatch) {
		checkSingleton();
		this.patternMatch = patternMatch;
	}

	public String getOriginalPatternMatch() {
		return originalPatternMatch;
	}

	public void setOriginalPatternMatch(final String originalPatternMatch) {
		checkSingleton();
		this.originalPatternMatch = originalPatternMatch;
	}

	/**
	 * Get the PatternType for data type. This describes how the pattern match
	 * is evaluated against the data.
	 * 
	 * @return the PatternType of the pattern match
	 */
	public PatternTypeEnum getPatternType() {
		return patternType;
	}

	public void setPatternType(final PatternTypeEnum value) {
		checkSingleton();
		this.patternType = value;
	}

	public int getValidatorCount() {
		if (validators == null) {
			return 0;
		}
		return validators.size();
	}

	/**
	 * With no validators any index throws, matching the list's own out-of-range behaviour.
	 */
	public Validator getValidator(final int i) {
		if (validators == null) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return validators.get(i);
	}

	public int getValidatorIndex(final Validator v) {
		if (validators == null) {
			return -1;
		}
		return validators.indexOf(v);
	}
	
	/**
	 * If several Enumeration validators exist the last one wins. Returns null when there are none.
	 */
	public Enumeration getEnumeration(){
		Enumeration en = null;
		int validatorCount = getValidatorCount();
		for (int i = 0; i < validatorCount; i++) {
			Validator validator = getValidator(i);
			if(validator instanceof Enumeration){
				en = (Enumeration) validator; // Return the last one
			}
		}
		return en;
	}

	public void addValidator(final Validator validator) {
		checkSingleton();
		if (validator == null) {
			throw new NullPointerException("validator == null");
		}
		if (validators == null) {
			validators = new ArrayList<Validator>(1);
		}

		validators.add(validator);
	}

	public void addValidator(final int i, final Validator validator) {
		checkSingleton();
		if (validator == null) {
			throw new NullPointerException("validator == null");
		}
		if (validators == null) {
			validators = new ArrayList<Validator>(1);
		}
		validators.add(i, validator);
	}

	public void removeValidator(final int i) {
		checkSingleton();
		if (validators == null) {
			throw new ArrayIndexOutOfBoundsException();
		}
		validators.remove(i);
		// The list goes back to null when empty, so the count and index methods take their null
		// branches.
		if (validators.size() == 0) {
			validators = null;
		}
	}

	/**
	 * Validate the supplied object against the validators associated with this
	 * Element.
	 * 
	 * @param object
	 *            the object. The type of this object must be the valid object
	 *            class for this DataType (determined with
	 *            getValidObjectClass())
	 * @param definingDataComponentDecl
	 *            the definition for this object
	 * @param context
	 *            the C24Node for this object
	 * @param constraints
	 *            the validation constraints
	 * @throws ValidationException
	 *             if there was an error executing the <code>Validator</code> or
	 *             there was some problem with program state
	 * @see Validator
	 * @return true if the object has been validated correctly, a validator may
	 *         be specified to warn rather than error, in which case true will
	 *         be returned even if unsuccessful.
	 */
	public boolean validateProperties(final Object object,
			final ComplexDataObject context,
			final DataComponent definingDataComponentDecl,
			final ValidationConstraints constraints)
			throws ValidationException {
		// Without a context a fresh manager carries the constraints. With a context the shared
		// manager's constraints are swapped for this call and restored in finally, even on
		// exception.
		if (context == null) {
			return validateProperties(object,
					definingDataComponentDecl, context,
					new ValidationManager(constraints));
		} else {
			final ValidationConstraints oldConstraints = context
					.validationManager().getConstraints();
			context.validationManager().setConstraints(constraints);
			try {
				return validateProperties(object,
						definingDataComponentDecl, context,
						context.validationManager());
			} finally {
				context.validationManager().setConstraints(oldConstraints);
			}
		}
	}

	public boolean validateProperties(final Object object,
			final DataComponent definingDataComponentDecl,
			final ComplexDataObject context, final ValidationManager manager) throws ValidationException {
		return validateProperties(object, definingDataComponentDecl, context, manager, false);
	}

	/**
	 * These are fields of the type, not of one call. qualifierValidation is only ever set to true
	 * in this class, so once set it affects every later validation on this instance.
	 */
	protected boolean hasEnumerations = false, hasPatternMatching = false, 
		qualifierValidation = false, duringParsing = false;

	/**
	 * Validate the supplied object against the validators associated with this
	 * Element.
	 * 
	 * @param object
	 *            the object. The type of this object must be the valid object
	 *            class for this DataType (determined with
	 *            getValidObjectClass())
	 * @param definingDataComponentDecl
	 *            the definition for this object
	 * @param context
	 *            the C24Node for this object
	 * @param manager
	 *            the validation manager to register events with
	 * @param duringParsing
	 *            boolean value which will be used to determine whether the call to Validator
	 *            is done during parsing or not
	 * @throws ValidationException
	 *             if there was an error executing the <code>Validator</code> or
	 *             there was some problem with program state
	 * @see Validator
	 * @return boolean value representing whether the validation was successful or not
	 */
	public boolean validateProperties(final Object object,
			final DataComponent definingDataComponentDecl,
			final ComplexDataObject context, final ValidationManager manager, boolean duringParsing)
			throws ValidationException {

		// Set instance variable to indicate this is
		// occurring during parse
		this.duringParsing = duringParsing;

		// Reject objects of a class this type cannot validate
		if (!isValidObjectClass(object.getClass())) {
			// A null object fails at getClass() with a NullPointerException before any validator
			// runs.
			throw new IllegalArgumentException("Invalid object class "
					+ object.getClass() + " provided for validation");
		}

		// Optimistic case - from here on everything is valid
		boolean isValid = true;
		// Set when this call checks an enumeration, which outside parsing replaces the pattern check
		boolean enumerationsChecked = false;
		final int s = getValidatorCount();

		// Each validators validate() method will be called in turn. A
		// ValidationEvent
		// will be fired as required by individual validators. This allows a
		// single failed validation to generate multiple errors.
		if (!duringParsing) {
			for (int i = 0; i < s; ++i) {
				final Validator v = getValidator(i);
				if (v instanceof ValidationRule) {
					final ValidationRule rule = (ValidationRule) v;
					// A rule runs only when rules are enabled and the configured severity compares
					// at or below the rule's severity. Rules with predicate code are skipped
					// entirely by this method.
					if (manager.getConstraints().validateRules
							&& manager.getConstraints().getSeverity()
									.compareTo(rule.getSeverity()) <= 0) {
						if (rule.getPredicateCode() != null) {
							// Rules with predicates are run by ValidationManager.validateRulesWithPredicates
						} else {
							if (manager.getLog().isEnabledFor(Level.DEBUG)) {
								manager.getLog().debug(
										rule.getName()
												+ ": Evaluating rule on "
												+ definingDataComponentDecl
														.getName());
							}
							final boolean isRuleValid = rule.validate(
									object,
									definingDataComponentDecl,
									context,
									manager);
							// The value returned by the statistics counter is what gets combined
							// into the result.
							final boolean result = manager.getStatistics()
									.getRules().increment(isRuleValid); // store
																		// stats
							if (manager.getLog().isEnabledFor(Level.DEBUG)) {
								if (result) {
									manager.getLog()
											.debug(
													rule.getName()
															+ ": The rule passed successfully.");
								} else {
									manager.getLog().debug(
											rule.getName()
													+ ": The rule failed.");
								}
							}
							isValid &= result;
						}
					}
					// Set even when the rule itself was not evaluated. Outside parsing, this
					// suppresses the enumeration and pattern passes.
					if(v instanceof SwiftQualifierValidator){
						this.qualifierValidation = true;  // Indicate that we have a qualifier validator
					}
				} else if (v instanceof Enumeration) {
					// Enumerations are deferred to the second pass below.
					continue;
				} else {
					isValid &= v.validate(object,
							definingDataComponentDecl, context, manager);
				}
			}
		} // if !duringParsing

		// Validate enumerations. If any are invalid, the return value will also be invalid.

			if(!qualifierValidation||duringParsing){ // Enumerations are skipped when a qualifier validator was found outside parsing
	
				// Skipped outside parsing once a qualifier validator has been seen on this
				// instance. During parsing it always runs.
				for (int i = 0; i < s; i++) {
					// An Enumeration that is also a ValidationRule was already handled as a rule
					// in the first pass.
					if (getValidator(i) instanceof Enumeration && !(getValidator(i) instanceof ValidationRule)) {
						try{ // To catch any validators that fail immediately with a ValidationException
							Enumeration v = (Enumeration) getValidator(i);
							if (manager.getConstraints().validateEnumerations) {
								boolean valid = v.validate(object,
										definingDataComponentDecl, context, manager); //store stats
								isValid &= manager.getStatistics().getEnumerations().increment(valid);
								// Only set when enumeration validation is enabled. Outside parsing
								// it then stops the pattern check on this call.
								this.hasEnumerations = true;
								enumerationsChecked = true;
							}
						}catch (ValidationException ve) { // During parsing a failure just makes the value invalid
							// During parsing a failing enumeration makes the value invalid at once
							// and the pattern check is skipped. Outside parsing the exception
							// propagates.
							if(duringParsing){
								return false;
							}
							throw ve;
						}
					}
				}
			}
		
		// Validate any pattern match in this DataType context. 

			if(!((qualifierValidation||enumerationsChecked)&!duringParsing)){
				// Reached always during parsing. Outside parsing it is reached only if no
				// qualifier validator has been recorded on this instance and no enumeration was
				// checked in this call.
				final String matcher = getPatternMatch();
	
				if (matcher != null) {
					this.hasPatternMatching = true;
					
					final String data = Utils.formatObjectContent(
							definingDataComponentDecl, object);
					final PatternTypeEnum patternType = getPatternType();
	
					try {
						// the RegExpEvaluator should be cached so we only instantiate
						// it once for each pattern match
						final RegExpEvaluator regex = manager
								.getCachedRegExpEvaluator(patternType, matcher);
	
						// no check is made if there is no evaluator
						if (regex != null) {
							// With no evaluator the pattern is not checked and the result is left
							// as it was.
							final boolean matches = regex.matches(data);
							if (!matches) {
								isValid = false;
								// During parsing a mismatch only makes the result false and fires
								// no event.
								if (!duringParsing) {
									manager
											.fireValidationEvent(new ValidationEvent(
													object,
													definingDataComponentDecl,
													context,
													ValidationResultEnum.FAILED_PATTERN_MISMATCH,
													new EventMessage("The data '")
															.with(Utils
																	.escape(data))
															.with(
																	"' does not match the ")
															.with(patternType)
															.with(" pattern ")
															.with(matcher)));
								}
							}
						}
						
					} catch (final ValidationException ve){
						if (duringParsing) {
							return false;
						}
						throw ve;
					} catch (final IllegalArgumentException e) {
						// IllegalArgumentException from building or running the evaluator is
						// reported as an invalid pattern.
						isValid = false;
						if (duringParsing) {
							return isValid;
						}
						manager.fireValidationEvent(new ValidationEvent(
								object, definingDataComponentDecl, context,
								ValidationResultEnum.FAILED_PATTERN_MISMATCH,
								new EventMessage("Invalid ").with(patternType)
										.with(" pattern ").with(matcher)));
					} catch (final Error e) {
						isValid = false;
						if (duringParsing) {
							return isValid;
						}
						manager.fireValidationEvent(new ValidationEvent(
								object, definingDataComponentDecl, context,
								ValidationResultEnum.FAILED_PATTERN_MISMATCH,
								new EventMessage("Error instantiating ").with(
										patternType).with(
										" pattern matcher ").with(matcher).with(
										" in ").with(getName())
										.with(" type: ").with(
												e.getClass().getName()).with(
												" ").with(e.toString())));
					} catch (final Exception e) {
						// Unlike the branches above, this one fires the event even during parsing
						// and leaves isValid unchanged.
						manager.fireValidationEvent(new ValidationEvent(
								object, definingDataComponentDecl, context,
								ValidationResultEnum.FAILED_PATTERN_MISMATCH,
								new EventMessage("Exception instantiating ").with(
										patternType).with(
										" pattern matcher ").with(matcher).with(
										" in ").with(getName())
										.with(" type: ").with(
												e.getClass().getName()).with(
												" ").with(e.toString())));
					}
				}
			}
		
		return isValid;
	}
	
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * <p>
	 * Method for creating an object that could be sensibly represented by this
	 * type. Designed for use by the builders to perform most of the work for
	 * them.
	 * </p>
	 * 
	 * @param definingDataComponentDecl
	 *            what the datatype is for, it's occurrence info etc.
	 */
	@SuppressWarnings("static-method")
	Object createObject(final DataComponent definingDataComponentDecl) {
		return new Object();
	}

	/**
	 * Whether or not a class is valid for the object class for this DataType. Note, this
	 * should also return true for super classes.
	 * 
	 * @param c
	 *            the class to test
	 * @return true if this class is valid for this DataType
	 */
	public boolean isValidObjectClass(final Class c) {
		// Accepts the valid class and any subclass of it. The base type's Object.class therefore
		// accepts every object.
		return getValidObjectClass().isAssignableFrom(c);
	}

	/**
	 * Return the expected base class of any Java object provided to validate().
	 * This implementation returns Object; sub-classes may override it to
	 * provide for enhanced type safety.
	 * 
	 * @return the base class of any Java object provided to validate()
	 */
	@SuppressWarnings("static-method")
    public Class getValidObjectClass() {
		return Object.class;
	}

	void checkSingleton() {
		// Built-in singletons reject every mutation with UnsupportedOperationException.
		if (SINGLETON) {
			throw new UnsupportedOperationException(
					"Attempted to change singleton instance");
		}
	}

	/**
	 * Validate the object, using the context's validation manager if there
	 * is a context.
	 * 
	 * @param obj the object
	 * @param definingDataComponentDecl the defining DataComponent
	 * @param context the parent context or null
	 * @return true if the object passes validation
	 */
	public boolean validate(final Object obj,
			final DataComponent definingDataComponentDecl,
			final ComplexDataObject context) throws ValidationException {
		// Without a context a default manager is used. The object's own log, when it is a
		// ComplexDataObject, overrides the context's log.
		final ValidationManager manager = context == null ? new ValidationManager() : context
				.validationManager();
		if (context!=null) {
			manager.setLog(context.getLog()) ;
		}
		if (obj instanceof ComplexDataObject) {
			manager.setLog(( (ComplexDataObject) obj ).getLog());
		}
		return validateProperties(obj, definingDataComponentDecl, context, manager);
	}
}
