/*
 * Reads JSON text with a Jackson streaming parser and fills a ComplexDataObject tree, matching
 * each JSON field name to an element or attribute declaration of the object currently being
 * filled. readObject either fills a caller-supplied object or first creates the root from an
 * Element, then parseRawJsonInto pulls tokens one at a time and hands each to extractContent.
 * extractContent dispatches on the token type: scalars go to an addFieldValueToContainer overload,
 * while objects and arrays recurse through extractObjectCdo and extractArrayCdo, which create
 * child objects from element declarations. Each handler advances the parser past what it consumed,
 * and depth tracks nesting only to indent log messages.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.ShortDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Final Source subclass; clone goes through the copy constructor rather than Object.clone.
 */
public final class JsonSource extends Source {
	/**
	 * Prefix and postfix enclose the offending field name, e.g. a field "foo" that matches no
	 * declaration gives: Unable to place "foo" as an object or an attribute.
	 */
	private static final String UNABLE_TO_PLACE_POSTFIX = "\" as an object or an attribute.";
	private static final String UNABLE_TO_PLACE_PREFIX = "Unable to place \"";
	private static final long serialVersionUID = 7790665978787864161L;
	/**
	 * Message of the IOException thrown when a JSON number is outside the range of a float, short
	 * or int field.
	 */
	public static final String PARSED_VALUE_AND_TYPE_MISMATCH_ERROR = "Parsed value is wider than recipient model field type.";
	private final boolean logOut = false;
	/**
	 * Object currently being filled at the top level; set by parseRawJsonInto and returned by
	 * readObject(Element). Transient, so it is not serialized with the source.
	 */
	private transient ComplexDataObject rootNodeCdo;
	/**
	 * Current nesting level, raised on START_OBJECT and START_ARRAY and lowered on their end
	 * tokens; used only for log indentation.
	 */
	private int depth = 0;
	/**
	 * Construct a JsonSource instance with default properties.
	 */
	public JsonSource() {
	}

	/**
	 * Construct a JsonSource instance reading from the given InputStream.
	 * 
	 * @param is the stream to read JSON from
	 */
	public JsonSource(final InputStream is) {
		super(is);
	}

	/**
	 * Copies only the parse state (depth and root object); the superclass is built with its
	 * no-argument constructor, so no stream or reader is passed on here.
	 */
	public JsonSource(final JsonSource another) {
		this.depth = another.depth;
		this.rootNodeCdo = another.rootNodeCdo;
	}

	/**
	 * Construct a JsonSource instance reading from the given Reader.
	 * 
	 * @param reader the reader to read JSON from
	 */
	public JsonSource(final Reader reader) {
		super(reader);
	}

	@Override
	public Object clone() {
		return new JsonSource(this);
	}

	private ComplexDataObject getCdo() {
		return this.rootNodeCdo;
	}

	private org.codehaus.jackson.JsonParser getJsonParser() {
		try {
			// A raw stream with no encoding set is given straight to Jackson; otherwise the
			// Source's reader() is used so that the configured encoding applies.
			if ((getInputStream() != null) && (getEncoding() == null)) {
				return setParserOptions(getParser(getInputStream()));
			} else {
				return setParserOptions(getParser(reader()));
			}
		} catch (final IOException e) {
			e.printStackTrace();
			// Setup failures surface as an unchecked exception, so callers of getJsonParser need
			// not declare IOException.
			throw new IllegalStateException("Parser setup failed:" + e.getMessage());
		}
	}

	private org.codehaus.jackson.JsonParser setParserOptions(final org.codehaus.jackson.JsonParser parser) {
		assert parser != null;
		// Interned names, plus NaN and Infinity literals, are the only relaxations switched on;
		// the other listed leniencies are turned off.
		parser.enable(JsonParser.Feature.INTERN_FIELD_NAMES);
		parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);//Allows NaN, +/-Inifity
		// With auto-close off, the parser leaves the underlying stream or reader open when it
		// reaches the end, so closing it stays with the owner of the Source.
		parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
		parser.disable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		parser.disable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
		parser.disable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
		parser.disable(JsonParser.Feature.ALLOW_COMMENTS);
		parser.disable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		parser.disable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
		parser.disable(JsonParser.Feature.CANONICALIZE_FIELD_NAMES);
		return parser;
	}

	private org.codehaus.jackson.JsonParser getParser(final InputStream is) throws IOException {
		assert is != null;

		// A new factory is created on each call; both parse and I/O failures at creation are
		// rethrown as IOException wrapping the cause.
		final org.codehaus.jackson.JsonFactory factory = new org.codehaus.jackson.JsonFactory();
		org.codehaus.jackson.JsonParser parser = null;
		try {
			parser = factory.createJsonParser(is);
		} catch (final org.codehaus.jackson.JsonParseException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return parser;
	}

	private org.codehaus.jackson.JsonParser getParser(final Reader reader) throws IOException {
		assert reader != null;

		// Same as the stream overload, but for character input.
		final org.codehaus.jackson.JsonFactory factory = new org.codehaus.jackson.JsonFactory();
		org.codehaus.jackson.JsonParser parser = null;
		try {
			parser = factory.createJsonParser(reader);
		} catch (final org.codehaus.jackson.JsonParseException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (final IOException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		return parser;
	}

	private void parseRawJsonInto(final ComplexDataObject cdo) throws IOException {
		assert cdo != null;

		final org.codehaus.jackson.JsonParser parser = getJsonParser();
		assert parser != null;
		// A freshly created parser has no current token yet; this rejects a parser that has
		// already been advanced.
		if (parser.getCurrentToken() != null) {
			throw new IllegalStateException("Parser is not at the start of the token sequence.");
		}
		rootNodeCdo = cdo;
		// Moves onto the first token; on empty input there is none and the loop below does not
		// run.
		parser.nextToken();
		// Each extractContent call advances at least one token, so the loop ends once the parser
		// runs out of tokens. Example for {"a":1}: START_OBJECT, then FIELD_NAME a, then the value
		// stored under "a", then END_OBJECT, then no token.
		while (parser.hasCurrentToken()) {
			extractContent(rootNodeCdo, parser, parser.getCurrentName());
		}
	}

	private void log(final String message) {
		assert message != null;
	}

	/*
	 * parent = parent data object (new instances of this data object is composed to this cdo)
	 * parser = jackson json parser
	 * fieldName = name of the current value, object or array
	 */
	private void extractContent(final ComplexDataObject parent, final org.codehaus.jackson.JsonParser parser,
			final String fieldName) throws IOException {
		assert parent != null;
		assert parser != null;

		// Every case either advances the parser itself or delegates to a method that does, which
		// is what lets the callers' loops make progress.
		final JsonToken t = parser.getCurrentToken();

		switch (t) {
			case VALUE_STRING: {
				log("\n" + pMultiChar(depth, '\t') + "[VALUE]\"" + parser.getCurrentName() + "\"" + ":[STRING:"
						+ scalarValue(parser.getCurrentToken()) + "]" + "\"" + parser.getText() + "\"");
				// Text is handed over as is; the field or attribute type converts it.
				addFieldValueToContainer(parent, fieldName, parser.getText());
				parser.nextToken();
				break;
			}
			case VALUE_FALSE: {
				log("\n" + pMultiChar(depth, '\t') + "[VALUE]\"" + parser.getCurrentName() + "\"" + ":[LITERAL:"
						+ scalarValue(parser.getCurrentToken()) + "]" + "\"false\"");
				addFieldValueToContainer(parent, fieldName, false);
				parser.nextToken();
				break;
			}
			case VALUE_TRUE: {
				log("\n" + pMultiChar(depth, '\t') + "[VALUE]\"" + parser.getCurrentName() + "\"" + ":[LITERAL:"
						+ scalarValue(parser.getCurrentToken()) + "]" + "\"true\"");
				addFieldValueToContainer(parent, fieldName, true);
				parser.nextToken();
				break;
			}
			case VALUE_NULL: {
				log("\n" + pMultiChar(depth, '\t') + "[VALUE]\"" + parser.getCurrentName() + "\"" + ":[NULL:"
						+ scalarValue(parser.getCurrentToken()) + "]" + "\null\"");
				addFieldValueNullToContainer(parent, fieldName);
				parser.nextToken();
				break;
			}
			case VALUE_NUMBER_INT: {
				log("\n" + pMultiChar(depth, '\t') + "[VALUE]\"" + parser.getCurrentName() + "\"" + ":[INT:"
						+ scalarValue(parser.getCurrentToken()) + "]" + "\"" + parser.getText() + "\"");
				// The long overload's range checks guard short and int fields. A number beyond the
				// long range is converted from its text by the field's type.
				if (parser.getNumberType() == JsonParser.NumberType.BIG_INTEGER) {
					// A value such as 123456789012345678901234 does not fit in a long, so its
					// digits go to the String overload, where the declared type parses them.
					addFieldValueToContainer(parent, fieldName, parser.getText());
				} else {
					addFieldValueToContainer(parent, fieldName, parser.getLongValue());
				}
				parser.nextToken();
				break;
			}
			case VALUE_NUMBER_FLOAT: {
				log("\n" + pMultiChar(depth, '\t') + "[VALUE]\"" + parser.getCurrentName() + "\"" + ":[FLOAT:"
						+ scalarValue(parser.getCurrentToken()) + "]" + "\"" + parser.getDoubleValue() + "\"");
				// Both the double and the original text are passed: float and double fields use
				// the number, while other types parse the text.
				addFieldValueToContainer(parent, fieldName, parser.getDoubleValue(), parser.getText());
				parser.nextToken();
				break;
			}
			case FIELD_NAME: {
				log("\n" + pMultiChar(depth, '\t') + "[FIELD:" + fieldName + ", " + scalarValue(parser.getCurrentToken())
						+ ", " + parser.getParsingContext());
				// A field name only advances the parser; the value token that follows is handled
				// on the next call, and the parser reports the same name for it.
				parser.nextToken();
				break;
			}
			case START_OBJECT: {
				log("\n" + pMultiChar(depth++, '\t') + "[OBJECT(" + fieldName + "):"
						+ scalarValue(parser.getCurrentToken()) + ", parent:" + parent.getName() + ", "
						+ parser.getParsingContext() + "]{");
				// Depth was raised above; extractObjectCdo consumes the object and its END_OBJECT
				// is processed against the parent.
				extractObjectCdo(parent, parser);
				break;
			}
			case END_OBJECT: {
				// Depth is lowered but never below zero, which matters when the root object's
				// start did not pass through the branch that raises it.
				log("\n" + pMultiChar((depth > 0) ? (--depth) : depth, '\t') + "}[OBJECT:"
						+ scalarValue(parser.getCurrentToken()) + "]");
				parser.nextToken();
				break;
			}
			case START_ARRAY: {
				log("\n" + pMultiChar(depth++, '\t') + "[ARRAY(" + fieldName + "):"
						+ scalarValue(parser.getCurrentToken()) + ", " + parser.getParsingContext() + "][");
				extractArrayCdo(parent, parser);
				break;
			}
			case END_ARRAY: {
				log("\n" + pMultiChar((depth > 0) ? (--depth) : depth, '\t') + "][ARRAY:"
						+ scalarValue(parser.getCurrentToken()) + "]");
				parser.nextToken();
				break;
			}
			case NOT_AVAILABLE: {
				log("Blocking parser processing, what do hmmm!");
				// Tokens marked as not yet available are skipped by advancing.
				parser.nextToken();
				break;
			}
			case VALUE_EMBEDDED_OBJECT: {
				throw new UnsupportedOperationException("Embedded objects are not supported:" + t.toString());
			}
			default: {
				System.out.println("Can't handle:" + parser.getCurrentToken().toString());
				throw new UnsupportedOperationException("Can't handle:" + t.toString());
			}
		}
	}

	private void extractObjectCdo(final ComplexDataObject parent, final org.codehaus.jackson.JsonParser parser)
			throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert parser != null;

		Element elementDeclaration;
		// At START_OBJECT the current name is the field that holds the object, e.g. "address" in
		// {"address":{...}}; a matching element declaration creates the child object.
		if ((parser.getCurrentName() != null) && parent.containsElementDecl(parser.getCurrentName())) {
			elementDeclaration = parent.getElementDecl(parser.getCurrentName());

			final String parserKey = parser.getCurrentName();
			final Object cdo = elementDeclaration.createObject();
			// The token here is START_OBJECT, so the new child is added to the parent under the
			// field name before it is filled.
			if (!parser.getCurrentToken().equals(JsonToken.FIELD_NAME)) {
				parent.addElement(parserKey, cdo);
			}
			// Steps past START_OBJECT so the loop starts on the object's first field name.
			parser.nextToken();
			// fill the new object until its closing token
			while (parser.hasCurrentToken() && !parser.getCurrentToken().equals(JsonToken.END_OBJECT)) {
				extractContent((ComplexDataObject) cdo, parser, parser.getCurrentName());
			}
			// END_OBJECT is passed back through extractContent with the parent so depth is lowered
			// and the parser moves past the closing brace.
			if (parser.hasCurrentToken() && parser.getCurrentToken().equals(JsonToken.END_OBJECT)) {
				//call again to expend the end of the object
				extractContent(parent, parser, parser.getCurrentName());
			}
		} else if (parser.getCurrentName() != null && parent.containsAttrDecl(parser.getCurrentName())) {
			// A JSON object cannot be stored in an attribute, so a name declared only as an
			// attribute is rejected.
			throw new IOException(UNABLE_TO_PLACE_PREFIX + parser.getCurrentName() + UNABLE_TO_PLACE_POSTFIX);
		} else if ((parser.getCurrentName() != null) && (!(parser.getCurrentName()).equals(parent.getName()))) {
			//This is a fall through point, where we don't know what to do with the object
			parser.nextToken();
			// walk the unknown object's content against the same parent
			while (parser.hasCurrentToken() && !parser.getCurrentToken().equals(JsonToken.END_OBJECT)) {
				// Unknown named object: its fields are placed directly into the same parent, so
				// {"wrap":{"a":1}} sets "a" on the parent.
				extractContent(parent, parser, parser.getCurrentName());
			}
			if (parser.hasCurrentToken() && parser.getCurrentToken().equals(JsonToken.END_OBJECT)) {
				//call again to closedown the end of the object
				extractContent(parent, parser, parser.getCurrentName());
			}
		} else {
			// No name (the root object or an array item) or a name equal to the parent's own name:
			// steps past START_OBJECT and handles only the next token here; the calling loop
			// handles the rest of the object's tokens against the same parent.
			parser.nextToken();
			extractContent(parent, parser, parser.getCurrentName());
		}
	}

	private void extractArrayCdo(final ComplexDataObject parent, final org.codehaus.jackson.JsonParser parser)
			throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert parser != null;

		Element elementDeclaration;
		// Named array with an element declaration: each object item becomes a new instance of that
		// element, and scalar items become repeated values under the array's name.
		if ((parser.getCurrentName() != null) && parent.containsElementDecl(parser.getCurrentName())) {
			elementDeclaration = parent.getElementDecl(parser.getCurrentName());
			final String parserKey = parser.getCurrentName();
			Object arrayElement = null;

			parser.nextToken();
			// process the array items until its closing token
			while (parser.hasCurrentToken() && !parser.getCurrentToken().equals(JsonToken.END_ARRAY)) {
				if (parser.getCurrentToken().equals(JsonToken.START_OBJECT)) {
					// An object item inside the array has no name of its own, so each one starts a
					// new child added to the parent under the array key.
					if (parser.getCurrentName() == null) {
						//first object found below the element.
						arrayElement = elementDeclaration.createObject();
						parent.addElement(parserKey, arrayElement);
					}
					// The item's following field tokens carry names and reach the else branch
					// below, which fills this same arrayElement until the next unnamed object.
					extractContent((ComplexDataObject) arrayElement, parser, parser.getCurrentName());
				} else {
					if (parser.getCurrentName() == null) {
						//unnamed arrays only have the item its field name
						extractContent(parent, parser, parserKey);
					} else {
						extractContent((ComplexDataObject) arrayElement, parser, parser.getCurrentName());
					}

				}
			}

			// Consumes END_ARRAY against the parent so depth is lowered and the parser moves past
			// it.
			if (parser.hasCurrentToken() && parser.getCurrentToken().equals(JsonToken.END_ARRAY)) {
				//call again to expend the end of the object
				extractContent(parent, parser, parser.getCurrentName());
			}
		} else {
			// No element declaration: the items are processed against the parent itself, so scalar
			// items must match an attribute or element of the parent by the array's name.
			final String parserKey = parser.getCurrentName();
			parser.nextToken();
			// Items have no name of their own, so they take the array's name, as above.
			while (parser.hasCurrentToken() && !parser.getCurrentToken().equals(JsonToken.END_ARRAY)) {
				extractContent(parent, parser, (parser.getCurrentName() == null) ? parserKey : parser.getCurrentName());
			}
			// Consumes the closing END_ARRAY, if the input did not end first.
			if (parser.hasCurrentToken()) {
				extractContent(parent, parser, parser.getCurrentName());
			}
		}

	}

	/**
	 * A name with an element declaration gets the value converted by that element; otherwise an
	 * attribute is tried; a name matching neither fails with IOException.
	 */
	private void addFieldValueToContainer(final ComplexDataObject parent, final String fieldName, final String fieldValue)
			throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert fieldName != null;
		assert fieldValue != null;
		try {
			// if the field name has a class member with the same name then
			// add the value
			if (parent.containsElementDecl(fieldName)) {
				final Element element = parent.getElementDecl(fieldName);
				assert element != null;
				parent.addElement(fieldName, element.parseObject(fieldValue));
			} else if (parent.containsAttrDecl(fieldName)) {
				parent.setAttr(fieldName, attrValue(parent, fieldName, fieldValue));
			} else {
				throw new IOException(UNABLE_TO_PLACE_PREFIX + fieldName + UNABLE_TO_PLACE_POSTFIX);
			}

		} catch (final IllegalArgumentException e) {
			// A conversion rejected with IllegalArgumentException is reported and rethrown
			// unchanged, so the caller still sees the original exception.
			System.err.println("Element declaration not located in parent type definition.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Converts a value read for an attribute by the attribute's own type, as element text is.
	 */
	private static Object attrValue(final ComplexDataObject parent, final String name, final Object value)
			throws IOException {
		// Scans the attribute declarations by index and converts the value's string form with the
		// first one whose name matches, e.g. true becomes "true" and is parsed by that attribute's
		// type.
		for (int i = 0; i < parent.getAttrDeclCount(); i++) {
			if (parent.getAttrDecl(i).getName().equals(name)) {
				return parent.getAttrDecl(i).parseObject(String.valueOf(value));
			}
		}
		// With no matching declaration, the value is returned unconverted.
		return value;
	}

	/**
	 * JSON null is stored as null in the element or attribute, without any type conversion.
	 */
	private void addFieldValueNullToContainer(final ComplexDataObject parent, final String fieldName)
			throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert fieldName != null;
		try {
			// if the field name has a class member with the same name then
			// add the value
			if (parent.containsElementDecl(fieldName)) {
				final Element element = parent.getElementDecl(fieldName);
				assert element != null;
				parent.addElement(fieldName, null);
			} else if (parent.containsAttrDecl(fieldName)) {
				parent.setAttr(fieldName, null);
			} else {
				throw new IOException(UNABLE_TO_PLACE_PREFIX + fieldName + UNABLE_TO_PLACE_POSTFIX);
			}
		} catch (final IllegalArgumentException e) {
			System.err.println("Element declaration not located in parent type definition.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Fractional numbers: float and double fields take the parsed double, and any other element
	 * type, or an attribute, parses the original text.
	 */
	private void addFieldValueToContainer(final ComplexDataObject parent, final String fieldName,
			final double fieldValue, final String text) throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert fieldName != null;
		try {
			// if the field name has a class member with the same name then
			// add the value
			if (parent.containsElementDecl(fieldName)) {
				final Element element = parent.getElementDecl(fieldName);
				assert element != null;
				if (element.getType() instanceof FloatDataType) {

					// Values outside plus or minus Float.MAX_VALUE, e.g. 1e39, are rejected
					// instead of becoming infinity when cast; NaN fails both comparisons and is
					// rejected as well.
					if (fieldValue >= -Float.MAX_VALUE && fieldValue <= Float.MAX_VALUE) {
						parent.addElement(fieldName, (float) fieldValue);
					} else {
						throw new IOException(PARSED_VALUE_AND_TYPE_MISMATCH_ERROR);
					}
				} else if (element.getType() instanceof DoubleDataType) {
					// Double fields take the value unchanged.
					parent.addElement(fieldName, fieldValue);
				} else {
					// Decimals, and fractions for fields of other types, are converted from the
					// text by the type, which keeps every digit that the double would round.
					parent.addElement(fieldName, element.parseObject(text));
				}
			} else if (parent.containsAttrDecl(fieldName)) {
				// The attribute converts the original text, not the double.
				parent.setAttr(fieldName, attrValue(parent, fieldName, text));
			} else {
				throw new IOException(UNABLE_TO_PLACE_PREFIX + fieldName + UNABLE_TO_PLACE_POSTFIX);
			}
		} catch (final IllegalArgumentException e) {
			System.err.println("Element declaration not located in parent type definition.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Whole numbers that fit in a long: range-checked for short and int fields and stored directly
	 * for long fields; other element types parse the decimal string form.
	 */
	private void addFieldValueToContainer(final ComplexDataObject parent, final String fieldName, final long fieldValue)
			throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert fieldName != null;
		try {
			// if the field name has a class member with the same name then
			// add the value
			if (parent.containsElementDecl(fieldName)) {
				final Element element = parent.getElementDecl(fieldName);
				assert element != null;
				if (element.getType() instanceof ByteDataType) {
					// Byte fields get the decimal string, so the byte type's own parsing decides
					// whether the value is accepted.
					parent.addElement(fieldName, element.parseObject(String.valueOf(fieldValue)));
				} else if (element.getType() instanceof ShortDataType) {
					// Checks the short range, e.g. 40000 exceeds 32767, so an IOException is
					// thrown instead of a wrapped cast.
					if (fieldValue >= Short.MIN_VALUE && fieldValue <= Short.MAX_VALUE) {
						parent.addElement(fieldName, (short) fieldValue);
					} else {
						throw new IOException(PARSED_VALUE_AND_TYPE_MISMATCH_ERROR);
					}

				} else if (element.getType() instanceof IntDataType) {
					// Same check against the int range; 3000000000 is rejected.
					if (fieldValue >= Integer.MIN_VALUE && fieldValue <= Integer.MAX_VALUE) {
						parent.addElement(fieldName, (int) fieldValue);
					} else {
						throw new IOException(PARSED_VALUE_AND_TYPE_MISMATCH_ERROR);
					}
				} else if (element.getType() instanceof LongDataType) {
					parent.addElement(fieldName, fieldValue);
				} else {
					// Whole numbers of other types (decimals, big integers) are converted by the type.
					parent.addElement(fieldName, element.parseObject(String.valueOf(fieldValue)));
				}
			} else if (parent.containsAttrDecl(fieldName)) {
				// Attributes receive the long converted through its string form by the attribute
				// type.
				parent.setAttr(fieldName, attrValue(parent, fieldName, fieldValue));
			} else {
				throw new IOException(UNABLE_TO_PLACE_PREFIX + fieldName + UNABLE_TO_PLACE_POSTFIX);
			}
		} catch (final IllegalArgumentException e) {
			System.err.println("Element declaration not located in parent type definition.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * true and false go to an element as a boolean, and to an attribute through its type's
	 * conversion of "true" or "false".
	 */
	private void addFieldValueToContainer(final ComplexDataObject parent, final String fieldName,
			final boolean fieldValue) throws IOException, org.codehaus.jackson.JsonParseException {
		assert parent != null;
		assert fieldName != null;

		try {
			// if the field name has a class member with the same name then
			// add the value
			if (parent.containsElementDecl(fieldName)) {
				final Element element = parent.getElementDecl(fieldName);
				assert element != null;
				parent.addElement(fieldName, fieldValue);
			} else if (parent.containsAttrDecl(fieldName)) {
				parent.setAttr(fieldName, attrValue(parent, fieldName, fieldValue));
			} else {
				throw new IOException(UNABLE_TO_PLACE_PREFIX + fieldName + UNABLE_TO_PLACE_POSTFIX);
			}
		} catch (final IllegalArgumentException e) {
			System.err.println("Element declaration not located in parent type definition.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the character repeated multi times, e.g. 2 and a tab give two tabs; zero gives an
	 * empty string.
	 */
	private String pMultiChar(final int multi, final char token) {
		final int m = 30;
		// Guards against indentation for nesting of 30 levels or more while assertions are
		// enabled.
		assert (multi < m);//more than 30 levels deep
		final StringWriter writer = new StringWriter(multi);
		for (int i = 0; i < multi; i++) {
			writer.append(token);
		}
		return writer.toString();
	}

	/**
	 * Labels a token for log output: "scalar" for value tokens and "non-scalar" for structural
	 * ones.
	 */
	private String scalarValue(final JsonToken token) {
		assert token != null;
		return token.isScalarValue() ? "scalar" : "non-scalar";
	}

	@Override
	public void readObject(final ComplexDataObject cdo) throws IOException {
		assert cdo != null;
		// Fills the caller's object in place; afterwards it is also held as the root object of
		// this source.
		parseRawJsonInto(cdo);
	}

	@Override
	public ComplexDataObject readObject(final Element element) throws IOException {
		assert element != null;
		// Creates the root object from the element declaration, fills it from the JSON and returns
		// it; the cast requires the element to create a ComplexDataObject.
		setRootNodeCdo((ComplexDataObject) element.createObject());
		parseRawJsonInto(getCdo());
		return getCdo();
	}

	private void setRootNodeCdo(final ComplexDataObject cdo) {
		// Sets the object that parseRawJsonInto will replace with its own argument before filling.
		this.rootNodeCdo = cdo;
	}
}
