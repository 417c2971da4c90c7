/*
 * Parses textual SWIFT data into a tree of ComplexDataObject values by recursive descent over the
 * element declarations, reading from the buffer of the wrapped SwiftSource, which also receives
 * the stream and look-ahead settings. readObject resets per-parse state and calls parseNode.
 * parseNode consumes an element's delimiter, wrapper and initiator, sets a buffer limit,
 * dispatches to a content-model parser or parseSimpleObject, then consumes the terminator or
 * postfix delimiter and adds the value to its parent. The content-model parsers mark the buffer
 * before each attempt, roll back on failure and gather errors in per-attempt lists, so only the
 * relevant errors reach the caller. parentsTree holds the enclosing objects, innermost first, and
 * feeds log paths, next-initiator bounds and validation; lastSuccessPoint supplies the position
 * recorded by createError. Collected errors are thrown at the end as a single ParserException.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.PatternTypeEnum;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.swift.SwiftFieldDataType;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class NonSdkSwiftSource extends Source {

    /**
     * Helper asked for fixed and minimum sizes, maximum cardinalities, the ordered element list of
     * a sequence and the initiators that may follow an element inside a parent.
     */
    private Accelerator accelerator = new Accelerator();

    /**
     * Stack of the complex objects being parsed. parseNode pushes with addFirst, so get(0) is the
     * immediate parent of the element in progress and getLast() is the outermost object, which
     * getLog uses for logging.
     */
    private LinkedList parentsTree = new LinkedList();

    /**
     * Owner of the character buffer, the parse listener and the parse settings; every buffer read,
     * mark and rollback in this class goes through it, and clone shares it.
     */
    private SwiftSource swiftSource;

    /**
     * The constructor turns its element, attribute and rule checks off; validate passes it to
     * validateProperties.
     */
    private ValidationManager validationManager = new ValidationManager();

    /** The last success point before a failure occurred. */
    private DataReader.Locator lastSuccessPoint;
    /**
     * Highest buffer offset at which identifier validation has failed; markLastFailurePosition
     * only ever raises it.
     */
    private int lastFailureOffset;


    // These patterns are used in this class for the recognition of separate elements
    private static final RegExpEvaluator PATTERN_SWIFT_TAG;
    /**
     * PATTERN_SWIFT_TAG matches a colon, two digits, an optional capital letter and a colon, as in
     * ":20:" or ":32A:". The second pattern matches the fixed phrases that parseSimpleObject uses
     * to recognise a credit availability option.
     */
    private static final RegExpEvaluator PATTERN_CREDIT_AVAILABILITY_OPTIONS;

    static {
        // Compiled once when the class loads and shared by all instances.
        PATTERN_SWIFT_TAG = Utils.regex(":[0-9]{2}[A-Z]?:");
        PATTERN_CREDIT_AVAILABILITY_OPTIONS = Utils.regex("(BY ACCEPTANCE)|(BY NEGOTIATION)|(BY DEF PAYMENT)|(BY MIXED PYMT)|(BY PAYMENT)");
    }


    /**
     * Looked for in a simple type's original pattern; together with one of the three type names
     * below it sends a value to parseZCharSet.
     */
    private static final String STRING_SWIFT_Z = "z";

    /**
     * Types whose values may span lines: parseLimitedChars exempts them from the line-break check,
     * and parseZCharSet reads them up to a tag or block boundary.
     */
    private static final String STRING_SWIFT_NARRATIVE_8000 = "Narrative8000Characters";
    private static final String STRING_SWIFT_ENVELOPE_9000 = "EnvelopeContents9000z";
    private static final String STRING_SWIFT_ENVELOPE_9800 = "EnvelopeContents9800z";
    /**
     * CRLF followed by a colon starts the next tag, CRLF alone ends a line of the block, and CRLF
     * followed by "-}" ends the text block.
     */
    private static final String STRING_SWIFT_NEXT_TAG = "\r\n:";
    private static final String STRING_SWIFT_EOB = "\r\n";
    private static final String STRING_SWIFT_EOM = "\r\n-}";


    NonSdkSwiftSource(SwiftSource swiftSource){
        // Only the remaining checks of the manager run when validate calls validateProperties.
        validationManager.getConstraints().validateElements = false;
        validationManager.getConstraints().validateAttributes = false;
        validationManager.getConstraints().validateRules = false;
        this.swiftSource = swiftSource;
    }


    /**
     * This and the accessors below delegate to the wrapped source, so a clone sharing it sees the
     * same settings.
     */
    public boolean ready(){
        return swiftSource.ready();
    }

    public int getLookAhead(){
        return swiftSource.getLookAhead();
    }

    public void setLookAhead(int lookAhead){
        swiftSource.setLookAhead(lookAhead);
    }

    public int getLookBehind(){
        return swiftSource.getLookBehind();
    }

    public void setLookBehind(int lookBehind){
        swiftSource.setLookBehind(lookBehind);
    }


    public boolean isEndOfDataRequired(){
        return swiftSource.isEndOfDataRequired();
    }


    public void setEndOfDataRequired(boolean endOfDataRequired){
        swiftSource.setEndOfDataRequired(endOfDataRequired);
    }


    public void setReader(Reader reader,URI systemId) {
        // The reader goes to the wrapped source, whose buffer is what every parse step reads.
        swiftSource.setReader(reader,systemId);
    }


    public void setInputStream(InputStream stream,URI systemId){
        swiftSource.setInputStream(stream,systemId);
    }


    public ComplexDataObject readObject(Element element) throws IOException {
        // A null element is reported as a ParserException before any object is created.
        if(null==element){
            throw new ParserException("An element must be supplied for parsing","");
        }

        // The element's type is expected to create a ComplexDataObject; the cast fails for a
        // simple element.
        ComplexDataObject object = (ComplexDataObject)element.createObject();
        readObject(object);

        return object;
    }


    public void readObject(ComplexDataObject context) throws IOException {
        // The listener is the one the caller set on the SWIFT source.
        setParseListener(swiftSource.getParseListener());
        if(null==getParseListener()){
            setParseListener(new DefaultParseListener());
        }

        // Structural errors from the whole parse; they are thrown together at the end instead of
        // at the first failure.
        List errors = new ArrayList();

        // The stack is cleared so that a parse left unfinished by an exception cannot leak parents
        // into this one.
        parentsTree.clear();
        // Errors before the first success point to the start of this parse.
        lastSuccessPoint = swiftSource.getBuffer().mark();

        if(isEnabledLogFor(context,Level.DEBUG)){
            printProperties(context);
        }

        // Holds a warning only when the data starts with an XML prolog; it reaches the caller only
        // if parsing also fails, and is placed ahead of the parse errors.
        List warnings = checkTheTextualBelonging(context);

        if(context instanceof DocumentRoot){
            // Inject the next node from the source into the document root
            ComplexDataType drt = (ComplexDataType) context.getDefiningElementDecl().getType();
            // The markable stream is marked and closed around the lookup, so the discriminator
            // peek does not consume any data from the parse buffer.
            InputStream stream = getMarkableInputStream();
            stream.mark(1);
            Element expected = drt.lookupExpectedElement(stream, context.getDefiningElementDecl(), drt);
            stream.close();
            // Without a discriminator match the root can only guess when it declares exactly one
            // element; with several the choice is ambiguous and the parse stops, and with none
            // nothing is parsed.
            if(null==expected){
                int elementDeclCount = context.getType().getElementDeclCount();
                if(elementDeclCount>1){
                    throw new ParserException(ValidationResultEnum.FAILED_CARDINALITY_TEST,context.getName(),
                            "DocumentRoot can't hold more than one element for this source without specifying a discriminator");
                }
                if(elementDeclCount==1){
                    expected = context.getType().getElementDecl(0);
                }
            }
            if(expected!=null){
                // With node null the root is pushed onto parentsTree as the parent, and the parsed
                // element is added into it.
                parseNode(null,expected,context,errors);
            }
        }else{
            // Here node equals context, so the context itself is filled in place; it is neither
            // pushed onto parentsTree nor added to itself.
            parseNode(context,context.getDefiningElementDecl(),context,errors);
        }

        // With end of data required, any characters left after the parse become an error quoting
        // the next 20 of them.
        if(isEndOfDataRequired() && ready()){
            createError(ValidationResultEnum.SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT, context, null,
                    new EventMessage("found '").with(Utils.escape(swiftSource.getBuffer().get20Characters())).with("'"), errors);
        }

        if(isEnabledLogFor(context, Level.INFO)) {
            info(null, context, "RESULT : " + (errors.isEmpty() ?
                    "success" : "failed"));
        }

        // Warnings come first in the thrown list only when the parse has also failed; warnings
        // alone never cause an exception.
        if(!errors.isEmpty()){
            if (!warnings.isEmpty()) {
                warnings.addAll(errors);
                throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(warnings));
            } else {
                throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors));
            }
        }
    }


    public InputStream getMarkableInputStream() {
        return swiftSource.getMarkableInputStream();
    }


    /**
     * Creates a new source sharing the same underlying SWIFT source.
     */
    public Object clone(){
        // The clone keeps the SWIFT source but gets a fresh accelerator, stack and validation
        // manager.
        return new NonSdkSwiftSource(swiftSource);
    }


    /**
     * Parses the data for the given element and adds the result to the context.
     *
     * @return the parsed value, or null if nothing could be parsed
     */
    private Object parseNode(ComplexDataObject node, Element element, ComplexDataObject context, List errors) throws IOException {
        // At end of input nothing is pushed or consumed, so the caller treats the element as
        // absent.
        if(swiftSource.getBuffer().eof()){
            return null;
        }

        // The top-level in-place call passes the same object as node and context, and must not
        // appear as its own parent.
        if (node != context){
            parentsTree.addFirst(context);
        }

        if(isEnabledLogFor(context,Level.DEBUG)){
            debug(element, context, "Starting parse");
        }

        DataType type = element.getType();
        // Handling the initiators and delimiters
        if(!parsePrefixAndSetLimit(context,element,errors)){
            // remove drops the first occurrence, which is the entry pushed just above, since that
            // sits at the head.
            parentsTree.remove(context);
            return null;
        }

        // ********* Process node value, with regard to it's type *********
        Object result;
        ParseListener parseListener = getParseListener();
        if (type instanceof ComplexDataType){
            ComplexDataType complexType = (ComplexDataType) type;
            // A batch needs a listener and is either declared on the type or requested by the
            // listener for this element.
            boolean isBatch = parseListener != null && (
                    complexType.isProcessAsBatch() ||
                            parseListener.isAdditionalBatch(element));

            if (isBatch){
                // The listener is told about the batch before any of its entries are parsed, and
                // onEndBatch follows afterwards.
                parseListener.onStartBatch(element);

                // if the batch isn't delimited and doesn't only contain
                // entries that have terminators - then the batch is probably
                // going to report some bad data instead of actual entries
                if (!isValidBatch(complexType) && isEnabledLogFor(context, Level.WARN)){
                    warn(element, context, "The type "
                            + type.getName()
                            + " is marked as a batch but it not delimited and does not contain terminated entries");
                }
            }
            // node is passed as the result object, so the top-level call fills the context itself;
            // for nested calls node is null and the content-model parser creates a new object.
            result = parseComplexObject(context, node, element, errors);
            if (isBatch){
                parseListener.onEndBatch(element);
            }
        }else if(type instanceof SimpleDataType){
            result = parseSimpleObject(element,context,errors);
        }else{
            if (isEnabledLogFor(context, Level.WARN)) {
                warn(element, context, "Unparseable type " + type.getName());
            }

            createError(ValidationResultEnum.FAILED_FORMAT_ERROR, context, element, new EventMessage(), errors);
            return null;
        }

        // *******   Now handling for terminator / delimiter for node ******

        ComplexDataType parentType = context.getType();
        // Batch-entry status depends on the parent, not the element: the element is one entry of a
        // batch being parsed.
        boolean isBatchEntry = parseListener != null && (parentType.isProcessAsBatch() || parseListener.isAdditionalBatch(context.getDefiningElementDecl()));

        if(errors.isEmpty()==false){
            if(isBatchEntry) {
                // A failing batch entry swallows all remaining buffered data into its value, so
                // the text can be reported to the listener instead of being reparsed.
                result = attemptToFillBatchEntry(result);
            }
        }

        // Handling the last back separator
        if(parseSuffixAndUnsetLimit(context, element, errors)==false){
            // A missing terminator or postfix delimiter fails the whole element even when its
            // value parsed.
            parentsTree.remove(context);
            return null;
        }

        // Runs only after the suffix, so padding to the border is skipped after the terminator.
        alignToBorder(context, element, errors);

        // The top-level object is not added to itself, and a null result adds nothing.
        if(node != context && null != result){
            // Recorded before the add, so later error positions point just past this element.
            markLastSuccessPosition();

            if(isBatchEntry){
                if(errors.isEmpty()){
                    // A null return from the listener means the client has taken the entry, so it
                    // is not stored in the tree.
                    Object needToAdd = parseListener.onBatchEntryParsed(result);

                    if(null!=needToAdd){
                        if(isEnabledLogFor(context, Level.DEBUG)){
                            debug(element, context, "Adding batch entry");
                        }
                        context.addElement(element.getName(),result);
                    }else{
                        if(isEnabledLogFor(context, Level.DEBUG)){
                            debug(element, context, "Batch entry flushed on client request");
                        }
                    }
                }else{
                    // The entry's errors are wrapped in one exception for the listener.
                    ParserException e = new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,context.getName(),parserErrors(errors));

                    if(isEnabledLogFor(context, Level.DEBUG)){
                        debug(element, context, "Batch entry failed to parse");
                    }

                    parseListener.onBatchEntryFailed(result,e);
                    // Clearing the shared list lets the batch go on with its next entry instead of
                    // failing the whole parse.
                    errors.clear();
                }
            } else {
                if(errors.isEmpty()){
                    try{
                        if(isEnabledLogFor(context, Level.DEBUG)){
                            debug(element, context, "Adding instance");
                        }
                        // addElement may throw, for example when the value does not fit the
                        // declaration; the catch keeps the data instead of losing it.
                        context.addElement(element.getName(),result);
                    }catch(Exception e){
                        if(isEnabledLogFor(context, Level.DEBUG)){
                            debug(element, context, "Trying to reconstruct element with value '" + Utils.escape(result.toString()) + "'");
                        }

                        // The value is stored under a listener-chosen or "error" name, so the tree
                        // keeps the unexpected data.
                        addWrongElement(context, element, result);
                    }
                }else{
                    // Errors from a non-batch element make the result null, which callers read as
                    // a failed attempt and may roll back.
                    result = null;
                }
            }
        }

        if(node != context){
            parentsTree.remove(context);
        }

        return result;
    }


    /**
     * Parses the delimiter, delimiter wrapper and initiator preceding the element
     * and sets the buffer limit for its value.
     */
    private boolean parsePrefixAndSetLimit(ComplexDataObject context, Element element,List errors) throws IOException {
        // Delimiters and wrappers belong to the parent type, while initiators and terminators
        // belong to the element's own type.
        ComplexDataType parent = context.getType();
        DataType child = element.getType();

        String[] terminators = child.getTerminator();
        String[] initiators = child.getInitiator();
        String[] delimiters = parent.getDelimiter();
        String[] delimiterWrappers = parent.getDelimiterFieldWrapper();

        // delimiters present in the source must be recognized first of all
        String delimiterWrapper = null;
        if(delimiters!=null){
            if(isEnabledLogFor(context, Level.DEBUG)){
                debug(element, context, "Delimited field found");
            }

            // Looked up once and reused by the PREFIX and INFIX branches; nothing is consumed by
            // the lookup.
            String delimiter = startsFrom(delimiters);
            // A PREFIX delimiter must precede every element, including the first.
            if(DelimiterLocationEnum.PREFIX == parent.getDelimiterLocation()){
                if(null==delimiter){
                    infoNotFound(element, context, "prefix delimiter", delimiters);
                    createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element,
                            new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)), errors);
                    return false;
                }

                swiftSource.getBuffer().skip(delimiter.length());
            }else if(DelimiterLocationEnum.INFIX == parent.getDelimiterLocation()){
                // An INFIX delimiter is expected only between elements, so it is required only
                // once the parent already holds a value, counted across all its declarations.
                if(0 < getTotalElementCount(context)){
                    if(null==delimiter){
                        infoNotFound(element, context, "infix delimiter", delimiters);
                        createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element,
                                new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)), errors);
                        return false;
                    }

                    swiftSource.getBuffer().skip(delimiter.length());
                }
            }else if(DelimiterLocationEnum.POSTFIX == parent.getDelimiterLocation()){
                //  for postfix delimiter there is no need to move pointer
            }

            // The wrapper is optional: when none of the wrappers is found, parsing goes on without
            // one.
            if(delimiterWrappers !=null){
                delimiterWrapper = startsFrom(delimiterWrappers);
                if(null!=delimiterWrapper){
                    if(isEnabledLogFor(context, Level.INFO)){
                        info(element, context, "Delimited field wrapper '" + Utils.escape(delimiterWrapper) + "' found and parsed");
                    }

                    swiftSource.getBuffer().skip(delimiterWrapper.length());
                }
            }
        }

        // After the delimiters are recognized someone can encounter an initiator..
        if(null!=initiators){
            if(isEnabledLogFor(context,Level.DEBUG)){
                debug(element, context, "Initiated field found");
            }

            // The buffer is prepared for the initiator strings before matching; the same call
            // precedes the postfix delimiter match in parseSuffixAndUnsetLimit.
            swiftSource.getBuffer().acquireLimit(initiators);

            // Entries earlier in the array win when several initiators match at this point.
            String initiator = startsFrom(initiators);
            if(null==initiator){
                infoNotFound(element, context, "initiator", initiators);

                // Captured for the error messages only; nothing is consumed.
                String next20Characters = swiftSource.getBuffer().get20Characters();
                String initString = Utils.arrayToStringBuffer(initiators).toString();

                // The error is classified from the initiator text and the data: block initiators
                // "{1:" to "{5:" give a missing block, data starting with a colon gives a bad tag
                // or bad field data, an initiator starting with "':" gives a missing mandatory
                // field, and anything else gives a plain missing initiator.
                if (initString.contains("{1:") || initString.contains("{2:") || initString.contains("{3:")|| initString.contains("{4:")|| initString.contains("{5:")){
                    createError(ValidationResultEnum.SWIFT_BLOCK_NOT_FOUND, context, element,
                    new EventMessage("expecting block ").with(initString), errors);

                } else if (next20Characters.startsWith(":")) {
                    // The tag runs up to its second colon, such as ":20:" or ":32A:". When it is
                    // not a well-formed tag, the data is reported as corrupt.
                    if (!PATTERN_SWIFT_TAG.matches(next20Characters.substring(0, next20Characters.indexOf(":", 1) + 1))) {
                        // Also reached when the 20 characters hold no second colon: indexOf
                        // returns -1, the substring is empty and cannot match.
                        createError(ValidationResultEnum.SWIFT_INVALID_TAG_FOUND, context, element,
                                new EventMessage("Corrupt SWIFT tag found in data '").with(Utils.escape(next20Characters)).with("'"), errors);
                    } else {
                        createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element,
                                new EventMessage("Unable to parse data: '").with(Utils.escape(next20Characters)).with("'"), errors);
                    }
                } else if (initString.startsWith("':")) {
                    createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element,
                            new EventMessage("Unable to locate the next mandatory field starting with ").with(initString).with(" in data '").with(Utils.escape(next20Characters)).with("'"), errors);
                } else {
                    createError(ValidationResultEnum.FAILED_INITIATOR_NOT_FOUND, context, element,
                    new EventMessage("expecting ").with(initString), errors);
                }

                // The initiator has not been consumed, so the caller can roll back or try another
                // element from the same offset.
                return false;
            }else{
                // ... otherwise it must be acquired and the size is marked
                swiftSource.getBuffer().skip(initiator.length());

                if(isEnabledLogFor(context,Level.INFO)){
                    info(element, context, "Initiator '" + Utils.escape(initiator) + "' found and parsed");
                }
            }
        }

        // just before parsing the value of the current element, the looking ahead pointer
        // should set ahead for the end of current limit
        if(null!=delimiterWrapper){
            // The closing limit is taken from the first source that applies: wrapper, then
            // terminator, then delimiter; the boolean flag is set only for infix delimiters.
            swiftSource.getBuffer().setLimit(delimiterWrappers,false);
        }else if(null!=terminators){
            swiftSource.getBuffer().setLimit(terminators,false);
        }else if(null!=delimiters){
            swiftSource.getBuffer().setLimit(delimiters,DelimiterLocationEnum.INFIX==parent.getDelimiterLocation());
        }

        // True also when the element has no delimiter, initiator or terminator; then no limit is
        // set.
        return true;
    }


    /**
     * Assigns all elements of the given complex data & return the complex data.
     */
    private ComplexDataObject parseComplexObject(ComplexDataObject context,ComplexDataObject result,Element element,List errors) throws IOException {
        if(isEnabledLogFor(context, Level.DEBUG)) {
            debug(element, context, "Complex node found");
        }

        ComplexDataType complexType = (ComplexDataType)element.getType();
        // The element's declared content model picks the parser; each of them returns null when
        // nothing is found.
        if(complexType.getContentModel()==ContentModelEnum.SEQUENCE){
            result = parseSequenceContentModel(context, element, result, errors);
        }else if(complexType.getContentModel()==ContentModelEnum.CHOICE){
            result = parseChoiceContentModel(context, element, result, errors);
        }else if(complexType.getContentModel()==ContentModelEnum.ALL){
            result = parseAllContentModel(context, element, result, errors);
        }else{
            if(isEnabledLogFor(context, Level.WARN)){
                warn(element, context, "Error - content model of complex node is invalid");
            }

            createError(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION, result, element, new EventMessage(), errors);
        }

        // Only identifier elements are validated here; unlike parseSimpleObject, a failure keeps
        // the result non-null and only records the failure offset.
        if(null!=result && element.isIdentifier()){
            validate(context, element, result, errors);

            if(errors.isEmpty()==false){
                markLastFailurePosition();
            }
        }

        return result;
    }


    /**
     * Checks the value from the node to be filled. Uses the field type in order to find
     * out how to process the value and how long it is.
     */
    private Object parseSimpleObject(Element element,ComplexDataObject parent,List errors) throws IOException {
        if(isEnabledLogFor(parent,Level.DEBUG)) {
            debug(element, parent, "Simple node found");
        }

        Object result = null;
        SimpleDataType simpleType = (SimpleDataType)element.getType();

        // A non-identifying element inside a delimited parent takes everything up to the limit set
        // from the delimiters in parsePrefixAndSetLimit.
        if(!element.isIdentifier() && null!=parent.getType().getDelimiter()){
            if(isEnabledLogFor(parent,Level.DEBUG)) {
                debug(element, parent, "Non identifying element found within a delimited parent");
            }

            result = parseAvailableChars(parent, element, errors);
        }else if(Utils.empty(element.getFixedValue())==false){
            if(isEnabledLogFor(parent,Level.DEBUG)) {
                debug(element, parent, "Fixed value node found");
            }

            // node's value must be compared to the standard
            String str = element.getFixedValue();
            // The value is parsed from the expected string itself, and the buffer moves past it
            // only after parsing succeeds.
            if(swiftSource.getBuffer().startsFrom(str)){
                result = element.parseObject(str);
                swiftSource.getBuffer().skip(str.length());
            }else{
                if(isEnabledLogFor(parent,Level.INFO)) {
                    info(element, parent, "Fixed value '" + Utils.escape(str) + "' not found in data");
                }

                createError(ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH, parent, element, new EventMessage("expecting '").with(Utils.escape(str)).with("'"), errors);
            }
        }else{
            // discover the fixed size of the simple type field
            int size;
            // computeFixedSize returns a negative number when the element has no fixed size, which
            // sends the element on to the variable-size branches below.
            if( 0 <= (size = accelerator.computeFixedSize(parent, element, this, element,parent))){
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Fixed size simple node found with length " + size + " characters");
                }

                // size can be more or less than actual data
                int acquiredSize = size;
                // With no terminator, delimiter or initiator to bound it, the size is checked
                // against the next initiator in the parents. For example, size 3 with the next
                // initiator two characters ahead gives 2, which fails below as not enough data.
                if (0 < size && null == simpleType.getTerminator() && null == parent.getType().getDelimiter() && null == simpleType.getInitiator()){
                    acquiredSize = acquireSizeAgainstNextInitiator(element, size);
                }
                // assert acquired size
                if (swiftSource.getBuffer().available() >= size && acquiredSize >= size){
                    // Both the buffer and the initiator bound must allow the full fixed size.
                    result = parseLimitedChars(size, parent, element, errors);  // parse the specified amount of data
                }else{
                    if(isEnabledLogFor(parent,Level.INFO)) {
                        info(element, parent, "Fixed size " + size + " character value not found in " + Math.min(swiftSource.getBuffer().available(), acquiredSize) + " characters of available data");
                    }
                    createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element,
                            new EventMessage("found ").with(Math.min(swiftSource.getBuffer().available(), acquiredSize)).with(" characters, required ").with(size), errors);
                }
            }else if(null!=simpleType.getEnumeration() && 0<simpleType.getEnumeration().getCount()){
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Variable size, non-terminated simple node found with enumeration");
                }

                // The values are tried from the last to the first, and the loop stops at the first
                // match, so a later value wins when an earlier one is its prefix.
                Enumeration enumeration = simpleType.getEnumeration();
                int count = enumeration.getCount();

                // loop through enumeration values
                for(int i = count;i-- >0 && null==result;){
                    String str = enumeration.getValue(i);

                    if(isEnabledLogFor(parent,Level.DEBUG)){
                        debug(element, parent, "Attempting to find "+(enumeration instanceof DefaultEnumeration ?
                            "case-"+(((DefaultEnumeration)enumeration).isCaseSensitive()?"":"in")+"sensitive ":"") +
                            "enumeration value '"+str+"'");
                    }

                    // Matching is case-sensitive unless the enumeration is a DefaultEnumeration
                    // that says otherwise.
                    if(swiftSource.getBuffer().startsFrom(str, !(enumeration instanceof DefaultEnumeration) || ((DefaultEnumeration) enumeration).isCaseSensitive())){
                        result = parseLimitedChars(str.length(), parent, element, errors);
                    }
                }

                if(null==result){
                    // build the error message listing the expected values
                    EventMessage eventMessage = new EventMessage();

                    if(enumeration.getErrorCode()!=null){
                        eventMessage.with(enumeration.getErrorCode()).with(": ");
                    }

                    eventMessage.with("expecting '");
                    // The message lists every value in declared order, separated by "', '".
                    for(int valueIndex = 0;valueIndex< count;valueIndex++){
                        if(valueIndex!=0){
                            eventMessage.with("', '");
                        }

                        eventMessage.with(Utils.escape(enumeration.getValue(valueIndex)));
                    }
                    eventMessage.with("'");

                    if(isEnabledLogFor(parent,Level.INFO)) {
                        info(element, parent, "Attempt to find " + (count > 1 ? "one of " : "") + count + " enumeration value" + (count == 1 ? "" : "s") + " in data '" + Utils.escape(swiftSource.getBuffer().lookUp(swiftSource.getBuffer().available())) + "' failed");
                    }
                    createError(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, parent, element, eventMessage, errors);
                }
            }else if(simpleType instanceof BooleanDataType){
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Variable size, non-terminated boolean node found with no enumeration");
                }

                BooleanDataType booleanType = (BooleanDataType)simpleType;

                // look only for remained data
                size = swiftSource.getBuffer().available();
                // Leading pad characters are skipped and taken off the size, so the value starts
                // at the first real character.
                size -= parsePad(booleanType.getPad(),size);
                String value = swiftSource.getBuffer().lookUpmost(size);
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Attempting to parse boolean from '" + Utils.escape(swiftSource.getBuffer().lookUp(swiftSource.getBuffer().available())) + "'");
                }

                // parse directly
                ParsePosition pp = new ParsePosition(0);

                // A parse counts only if it consumed at least one character; then trailing padding
                // up to the old size is skipped.
                if(null!=(result=booleanType.parseObject(value,pp)) && 0<pp.getIndex()){
                    swiftSource.getBuffer().skip(pp.getIndex()); // ascend only on read operation
                    parsePad(booleanType.getPad(),size-pp.getIndex());  // align the boolean to be valid
                }else{
                    if(isEnabledLogFor(parent,Level.INFO)) {
                        info(element, parent, "Boolean value not found in data");
                    }
                    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage("expecting '").with(Utils.escape(booleanType.getTrueValue())).with("' or '").with(Utils.escape(booleanType.getFalseValue())).with("'"), errors);
                }
            }else if(simpleType instanceof GenericDateDataType){
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Variable size, non-terminated generic date node found with no enumeration");
                }

                GenericDateDataType dateType = (GenericDateDataType)simpleType;

                // look only for remained data
                size = swiftSource.getBuffer().available();
                // Same padding scheme as the boolean branch: skip leading pad, parse, then skip
                // trailing pad.
                size -= parsePad(dateType.getPad(),size);
                String value = swiftSource.getBuffer().lookUpmost(size);

                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Attempting to parse date from '" + Utils.escape(value) + "'");
                }

                ParsePosition pp = new ParsePosition(0);
                // When a parse over all remaining data fails, the date's format pattern gets a
                // second try on at most getMaxSize characters.
                if(null==(result=dateType.parseObject(value, pp)) || 0==pp.getIndex()){
                    if(null!=dateType.getFormatPattern()){
                        // try previously specified format pattern with token for maximum size of date
                        value = swiftSource.getBuffer().lookUpmost(dateType.getMaxSize());

                        // parse directly
                        pp = new ParsePosition(0);
                        // This parse starts from the current offset again, since nothing was
                        // consumed by the first attempt.
                        if(null==(result=dateType.parseObject(value, pp)) || 0==pp.getIndex()){
                            createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage("expecting date in format '").with(Utils.escape(dateType.getFormatPattern())).with("'"), errors);
                        }else{
                            swiftSource.getBuffer().skip(pp.getIndex()); // ascend only on read operation

                            if(isEnabledLogFor(parent,Level.INFO)) {
                                info(element, parent, "Assigning value '" + value.substring(0, pp.getIndex()) + "'");
                            }

                            // Trailing padding is bounded by the size from the first attempt, not
                            // by the shorter second window.
                            parsePad(dateType.getPad(),size-pp.getIndex());  // align the generic date to the limit
                        }
                    }else{
                        if(isEnabledLogFor(parent,Level.INFO)) {
                            info(element, parent, "Date value not found in data");
                        }

                        createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage(), errors);
                    }
                }else{
                    swiftSource.getBuffer().skip(pp.getIndex()); // ascend only on read operation

                    if(isEnabledLogFor(parent,Level.INFO)) {
                        info(element, parent, "Assigning value '" + value.substring(0, pp.getIndex()) + "'");
                    }

                    parsePad(dateType.getPad(),size-pp.getIndex());  // align the generic date to the limit
                }
            }else if(simpleType instanceof NumberDataType){
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Variable size, non-terminated number node found with no enumeration");
                }


                NumberDataType numberType = (NumberDataType)simpleType;

                // look only on padding or for maximum number pattern
                if(false==Utils.empty(numberType.getPad())){
                    // With padding, the field width is the pad amount rather than the pattern's
                    // maximum.
                    size = numberType.getPadAmount();
                    // A non-positive pad amount falls back to the pattern maximum, capped by the
                    // available data.
                    if(0>=size){
                        // if padding amount specifies zero or negative position - it's error
                        // hence take the pattern's maximum
                        warn(element, parent, "Padding set to " +size + " character. Probably error.");
                        // This cap keeps the look-up within the current limit.
                        size = Math.min(numberType.getMaxSize(),swiftSource.getBuffer().available());
                    }

                    // trim padding to the minimum possible size
                    size -= parsePad(numberType.getPad(),size-numberType.getMinSize());
                }else{
                    // Without padding, the number may use up to its maximum size or whatever is
                    // left, whichever is smaller.
                    size = Math.min(numberType.getMaxSize(),swiftSource.getBuffer().available());
                }

                // The padding skip above has already moved the buffer, so the look-up starts at
                // the first non-pad character.
                String value = swiftSource.getBuffer().lookUpmost(size);

                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "Attempting to parse number from '" + Utils.escape(value) + "'");
                }

                ParsePosition pp = new ParsePosition(0);
                // No data left yields a default object from the element and consumes nothing.
                if (Utils.empty(value)){
                    // This path records no error, so an absent number still counts as parsed.
                    result = element.createObject();
                } else if(null!=(result=numberType.parseObject(value, true, pp)) && 0!=pp.getIndex()){
                    swiftSource.getBuffer().skip(pp.getIndex()); // ascend only on read operation

                    if(isEnabledLogFor(parent,Level.INFO)) {
                        info(element, parent, "Assigning value '" + value.substring(0, pp.getIndex()) + "'");
                    }

                    parsePad(numberType.getPad(),size-pp.getIndex());  // align the number to the limit if necessary
                }else{
                    if(isEnabledLogFor(parent,Level.INFO)) {
                        info(element, parent, "Number value not found in data");
                    }
                    createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element,
                            new EventMessage("expecting number in format '").with(Utils.escape(numberType.getFormatPattern())).with("'"), errors);
                }
            }else if(null != simpleType.getOriginalPatternMatch() &&
                    (-1!=simpleType.getOriginalPatternMatch().indexOf(STRING_SWIFT_Z) &&
                        (simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000) ||
                        simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000) ||
                        simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800))) ){
                // Reached only for the three named types whose original pattern contains the z
                // character set.
                if(isEnabledLogFor(parent,Level.DEBUG)) {
                    debug(element, parent, "The Byzantine irrationality of SWIFT discovered. Try to parse ZChar");
                }

                if(simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000) ||
                        simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000) ||
                        simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800)){
                    // Returns at once, so z-character values skip the identifier validation at the
                    // end of this method.
                    return parseZCharSet(swiftSource.getBuffer().getOffset(), parent, element, errors);
                }
            }else{
                // canonical processing without eagerness
                size = swiftSource.getBuffer().available();
                // Unbounded by terminator or delimiter, the value may run only up to the next
                // initiator of a following element.
                if (null == simpleType.getTerminator() && null == parent.getType().getDelimiter()){
                    size = acquireSizeAgainstNextInitiator(element, swiftSource.getBuffer().available());
                }

                // Contextual checks
                if (PatternTypeEnum.SWIFT == simpleType.getPatternType() && 3 < swiftSource.getBuffer().available()){
                    // If the data starts with a SWIFT tag
                    // but we expect something different, we are out of scope
                    // ie. we found an element that is probably optional
                    int end = swiftSource.getBuffer().indexOf(":", swiftSource.getBuffer().getOffset() + 1)
                            - swiftSource.getBuffer().getOffset() + 1;

                    // A value that starts with a well-formed tag belongs to the next field, so
                    // null marks this element absent with nothing consumed. end covers the current
                    // offset through the next colon: at offset 100 with a colon at 103, end is 4
                    // and ":20:" is tested. Likewise, a credit availability phrase is out of scope
                    // when the object two levels up in parentsTree names a 41 field.
                    if (0 < end && PATTERN_SWIFT_TAG.matches(swiftSource.getBuffer().lookUp(end)))
                    {
                        return null;
                    } else if (size > 0 && PATTERN_CREDIT_AVAILABILITY_OPTIONS.matches(swiftSource.getBuffer().lookUp(size))
                            && (parentsTree.size() > 2 && parentsTree.get(2).toString().startsWith(":41")))

                    {
                        // If the data is a credit availability option and we're inside a 41x field,
                        // then we are out of scope
                        return null;
                    }
                }

                // Non fixed sized values are just read up to the lowest bound
                if(null==simpleType.getPatternMatch()){
                    // Without a pattern, the whole bounded size is taken as the value.
                    if(isEnabledLogFor(parent,Level.DEBUG)) {
                        debug(element,parent,"Assigning remaining data");
                    }

                    // Up to the type's maximum, the whole size is taken; beyond it, only the
                    // maximum is taken and the rest is left for what follows.
                    if(size<=simpleType.getMaxSize()){
                        // if the end of data is reached the rest nonterminated data must be assigned
                        result = parseLimitedChars(size,parent,element,errors);
                    }else{
                        // if the size is larger than the element's type maximum, there should be a failure
                        result = parseLimitedChars(simpleType.getMaxSize(),parent,element,errors);
                        // An error is added only if even the truncated read produced nothing.
                        if(null==result){
                            createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element,
                                    new EventMessage("found ").with(size).with(" characters, required ").with(simpleType.getMaxSize()), errors);
                        }
                    }
                    // Returns without the identifier validation at the end of the method.
                    return result;
                }else{
                    if(isEnabledLogFor(parent,Level.DEBUG)) {
                        debug(element, parent, "Variable size, pattern based node found");
                    }

                    String pattern = simpleType.getPatternMatch();
                    String value = null;

                    // The window shrinks from the right until it matches, giving the longest
                    // matching prefix. For example, with "12AB3" available and a digits-only
                    // pattern, sizes 5, 4 and 3 fail and size 2 matches "12".
                    while (0 < size && !Utils.matches(value = swiftSource.getBuffer().lookUp(size), pattern)){
                        size--;
                    }

                    // If no non-empty prefix matches, the empty string is accepted when the
                    // pattern allows it.
                    if (0 >= size && Utils.matches("", pattern)){
                        // an empty value is accepted when the pattern allows it
                        value = "";
                    }

                    // A match shorter than the minimum size is rejected, and nothing is consumed.
                    if(size >= accelerator.computeMinSize(parent,element,this,element,parent) && value != null){
                        try{
                            if(isEnabledLogFor(parent,Level.INFO)) {
                                info(element,parent,"Attempting to parse '"+ Utils.escape(value) +"'");
                            }

                            // The buffer advances only after a successful parse; a ParserException
                            // leaves the offset unchanged.
                            result = element.parseObject(value);
                            swiftSource.getBuffer().skip(value.length()); // ascend only on read operation
                            return result;
                        }catch (ParserException re){
                            createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
                        }
                    }
                }
            }
        }

        // Avoid the costly validate if there's no identifying property
        if(null!=result && element.isIdentifier()){
            // Only reached by branches that did not return early; a failed identifier makes the
            // result null so callers treat the element as absent.
            validate(parent,element,result,errors);
            if(errors.isEmpty()==false){
                markLastFailurePosition();
                result = null;
            }
        }

        return result;
    }


    /**
     * Parses the terminator, delimiter wrapper and postfix delimiter following the element
     * and unsets the buffer limit.
     *
     * @param context the referenced SWIFT node, which should be checked
     */
    private boolean parseSuffixAndUnsetLimit(ComplexDataObject context, Element element, List errors) throws IOException {
        // Mirrors parsePrefixAndSetLimit, which decided where a limit was set.
        ComplexDataType parent = context.getType();
        DataType child = element.getType();

        // If a delimiter or terminator was specified then an explicit limit would have been set
        // so unset it
        if(null!=child.getTerminator() || null!=parent.getDelimiter()){
            // The limit must be lifted before the terminator or delimiter can be seen, since it
            // ends the readable data just before them.
            swiftSource.getBuffer().unsetLimit();
        }


        // Check for the end of field and go forward with the pointer..
        if(null!=child.getTerminator()){
            // Entries earlier in the terminator array take precedence when several match.
            String sign = startsFrom(child.getTerminator()); // search one more time, now it's the terminator
            if(null==sign){
                infoNotFound(element, context, "terminator", child.getTerminator());

                // The error type depends on context: a SWIFT field type reports corrupt field
                // data. A terminator ending in "}'" with data not starting a new block reports the
                // line and text before the last success point. Anything else is a plain missing
                // terminator.
                if (element.getType() instanceof SwiftFieldDataType){
                    createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element, new EventMessage("Field data is corrupt"), errors);
                } else if (Utils.arrayToStringBuffer(child.getTerminator()).toString().endsWith("}'") && !swiftSource.getBuffer().get20Characters().startsWith("{")) {
                    // The cast requires the buffer's locators to be CharDataLocator instances.
                    createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, context, element,
                            new EventMessage("The last successfully parsed data was on line '")
                                    .with(((BorderedCharDataReader.CharDataLocator) lastSuccessPoint).getLine() - 1)
                                    .with("' with data: '...")
                                    .with(
                                            Utils.escape(swiftSource.getBuffer().get20CharactersBeforeOffset(lastSuccessPoint.getOffset()))
                                    ).with("'")
                            , errors);
                } else {
                    createError(ValidationResultEnum.FAILED_TERMINATOR_NOT_FOUND, context, element,
                            new EventMessage("expecting ").with(Utils.arrayToStringBuffer(child.getTerminator())), errors);
                }
                // Returning false makes parseNode discard the element even though its value
                // parsed.
                return false;
            }else{
                // Moving past the terminator completes the element, so the next element starts
                // right after it.
                swiftSource.getBuffer().skip(sign.length());

                if(isEnabledLogFor(context,Level.INFO)){
                    info(element,context,"Terminator '"+ Utils.escape(sign) +"' found and parsed");
                }
            }

            if(isEnabledLogFor(context,Level.DEBUG)) {
                debug(element,context,"Terminated field successfully parsed");
            }
        }

        // Handle the delimiter wrapper and the postfix delimiter of the parent
        if(parent.getDelimiter()!=null){
            // The closing wrapper is optional, as is the opening one in parsePrefixAndSetLimit.
            if(parent.getDelimiterFieldWrapper()!=null){
                String sign = startsFrom(parent.getDelimiterFieldWrapper());
                if(null!=sign){
                    if(isEnabledLogFor(context,Level.INFO)) {
                        info(element, context, "Delimiter wrapper '" + Utils.escape(sign) + "' found and parsed");
                    }

                    swiftSource.getBuffer().skip(sign.length());
                }
            }

            // A postfix delimiter must follow every element of the parent, including the last one.
            if(parent.getDelimiterLocation()==DelimiterLocationEnum.POSTFIX){
                // Prepares the buffer for the delimiter strings, as is done for initiators in
                // parsePrefixAndSetLimit.
                swiftSource.getBuffer().acquireLimit(parent.getDelimiter());

                String sign = startsFrom(parent.getDelimiter());
                if(null==sign){
                    infoNotFound(element, context, "postfix delimiter", parent.getDelimiter());
                    createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element,
                            new EventMessage("expecting ").with(Utils.arrayToStringBuffer(parent.getDelimiter())), errors);
                    // A missing postfix delimiter fails the element just like a missing
                    // terminator.
                    return false;
                }else{
                    swiftSource.getBuffer().skip(sign.length());

                    if(isEnabledLogFor(context,Level.INFO)) {
                        info(element, context, "Delimiter '" + Utils.escape(sign) + "' found and parsed");
                    }
                }
            }

            // Infix delimiter is ignored here...
        }

        return true;
    }


    /**
     * Parses the elements of an 'all' content model, which may appear in any order.
     *
     * @param element represents the complex data set which should be parsed
     * @return the parsed complex object, or null if no element was found
     * @throws IOException if something went wrong during third party IO
     */
    private ComplexDataObject parseAllContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException {


        if(isEnabledLogFor(context, Level.DEBUG)) {
            debug(element, context, "Content model 'all' found");
        }

        // A caller-supplied object is filled in place; otherwise a new one is created.
        if(complexNode==null){
            complexNode = (ComplexDataObject) element.createObject();
        }

        // Maps each declaration still to be found to its minimum cardinality; a Hashtable does not
        // keep declaration order, so attempts run in hash order.
        Hashtable comps = new Hashtable();
        int mandatoryElementCount = 0;
        int elementDeclCount = complexNode.getElementDeclCount();

        // Loop through all the elements to find those that must be present
        for(int i = 0;i<elementDeclCount;i++){
            DataComponent component = complexNode.getElementDecl(i);

            // Only 0..1 and 1..1 are allowed. Other cardinalities record an error, yet the
            // declaration is still entered and may be parsed once.
            if(component.getMinCardinality()>1 || component.getMaxCardinality()!=1){
                if(isEnabledLogFor(context, Level.WARN)) {
                    warn(element, context, "Content model 'all' element cardinality other than 0..1 or 1 not allowed");
                }
                createError(ValidationResultEnum.FAILED_CARDINALITY_TEST,complexNode, element, new EventMessage(), errors);
            }else{
                if(component.getMinCardinality()>0){
                    mandatoryElementCount++;
                }
            }

            comps.put(component,new Integer(component.getMinCardinality()));
        }

        int mandatoryElementsFound = 0;
        int optionalElementsFound = 0;

        // Each round tries every remaining declaration from the same start point and removes the
        // first one that parses, until none is left or none matches.
        while(!comps.isEmpty()){
            Element elementDecl = null;
            // Start of the round, taken again before each attempt so every attempt begins from the
            // same offset.
            DataReader.Locator backPoint = swiftSource.getBuffer().mark();

            java.util.Enumeration keys = comps.keys();
            Object parsed = null;
            while(keys.hasMoreElements() && null==parsed){
                elementDecl = (Element)keys.nextElement();

                // Roll back to start each iteration
                swiftSource.getBuffer().rollback(backPoint);

                // Use this list to hold the errors from each attempt,
                // we only want to return the errors from one attempt.
                // Hence use a temporary list
                List localErrors = new ArrayList();
                // Re-marked after the rollback, so backPoint stays at the start of the round.
                backPoint = swiftSource.getBuffer().mark();
                // The object itself is the parent, so parseNode pushes it onto parentsTree and
                // adds a successful value into it.
                if(null !=(parsed = parseNode(null,elementDecl,complexNode,localErrors))){
                    // Records the position in which the element appeared, since an 'all' model
                    // does not fix the order.
                    complexNode.setOrder(complexNode.getElementDeclIndex(elementDecl),mandatoryElementsFound + optionalElementsFound);
                    // Errors of failed attempts are dropped, and only the successful attempt's
                    // errors are kept.
                    errors.addAll(localErrors);
                }
            }

            if(null != parsed){
                // The stored minimum tells a mandatory find from an optional one.
                Integer minimum = (Integer)comps.get(elementDecl);

                if(0<minimum.intValue()){
                    mandatoryElementsFound++;
                }else{
                    optionalElementsFound++;
                }

                // Removed so it cannot match twice; each element appears at most once.
                comps.remove(elementDecl);
            }else{
                // A round with no match ends the loop; it is an error only while mandatory
                // elements are still missing.
                if(mandatoryElementsFound< mandatoryElementCount){
                    if(isEnabledLogFor(context,Level.INFO)) {
                        info(element, context, "All missing mandatory elements");
                    }
                    createError(ValidationResultEnum.SWIFT_MISSING_MANDATORY_ELEMENTS,complexNode,element,new EventMessage(),errors);
                } else {
                    if (context.getType().getContentModel() == ContentModelEnum.ALL &&
                        !swiftSource.getBuffer().ready()){

                        // If we've got to the end of the buffer, then roll back to the end
                        // of the last successful parse so that it can be reparsed without
                        // errors and a successful result can be achieved
                        swiftSource.getBuffer().rollback(backPoint);
                    } else {
                        // The buffer returns to the start of the failed round, so the caller sees
                        // only the data of the elements found.
                        swiftSource.getBuffer().rollback(backPoint);
                    }
                }

                break;
            }
        }

        // Finding nothing means the model is absent, and null lets the caller roll back or try an
        // alternative.
        if(0 == mandatoryElementsFound+optionalElementsFound){
            complexNode = null;
        }

        return complexNode;
    }


    /**
     * Parses the first element of a 'choice' content model that matches the data.
     *
     * @return the parsed complex object, or null if no element matched
     */
    private ComplexDataObject parseChoiceContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException {
        if(isEnabledLogFor(context, Level.DEBUG)) {
            debug(element, context, "Content model 'choice' found");
        }

        if(complexNode==null){
            // A caller-supplied object is filled in place; otherwise a new one is created.
            complexNode = (ComplexDataObject) element.createObject();
        }

        // A choice without elements is a sign of an incorrect schema
        if (complexNode.getElementDeclCount() == 0){
            // Thrown directly rather than recorded, so it ends the whole parse.
            throw new RuntimeException("Content model 'choice' has no elements");
        }

        Object parsed = null;
        // Errors of every failed alternative, reported only if no alternative succeeds.
        List allErrors = new ArrayList();

        int elementDeclCount = complexNode.getElementDeclCount();
        for(int i = 0;i<elementDeclCount;i++){
            // Each alternative starts from the same offset, as the previous failure was rolled
            // back.
            DataReader.Locator backPoint = swiftSource.getBuffer().mark();
            // The only cardinality allowed in a choice content model
            // is 1..1 or null (i.e. 1..1)
            if (complexNode.getElementDecl(i).getMinCardinality() != 1 ||
                complexNode.getElementDecl(i).getMaxCardinality() != 1){
                // We only get here if we've been given a bad model
                if(isEnabledLogFor(context, Level.WARN)) {
                    warn(element, context, "Content model 'choice' element with other than fixed cardinality of 1 not yet implemented");
                }
                // The model error stops the search at once, so the remaining alternatives are not
                // tried.
                createError(ValidationResultEnum.FAILED_CHOICE_SUBFIELD_COUNT, context, element, new EventMessage(), errors);
                break;
            } else {
                Element elementDecl = complexNode.getElementDecl(i);
                List localErrors = new ArrayList();
                parsed = parseNode(null, elementDecl, complexNode, localErrors);
                // The first alternative that parses with no errors wins; a value with errors
                // counts as a failure.
                if (null != parsed && localErrors.isEmpty()){
                    break;
                } else {
                    allErrors.addAll(localErrors);
                    // This alternative did not parse cleanly, so roll the
                    // data source back to the point before it attempted the parse
                    swiftSource.getBuffer().rollback(backPoint);
                    // Remove this failed element if it has parsed partially
                    if (null != parsed)
                    {
                        // A value already added by the failed alternative is removed, so the
                        // object keeps none of it.
                        complexNode.removeElements(elementDecl.getName());
                    }
                }
            }
        }

        if(null == parsed) {
            if (isEnabledLogFor(context, Level.DEBUG)) {
                debug(element, context, "Content model 'choice' element not found");
            }
            // Every alternative's errors are reported, followed by a not-found error for the
            // choice.
            errors.addAll(allErrors);
            createError(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, context, element, new EventMessage(), errors);
            complexNode = null;
        }

        return complexNode;
    }


    /**
     * Parses the elements of a sequence content model, honouring their cardinalities.
     *
     * @return the parsed complex object, or null if nothing was consumed
     */
    private ComplexDataObject parseSequenceContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException {
        if(isEnabledLogFor(context, Level.DEBUG)) {
            debug(element, context, "Sequence node found");
        }

        if(complexNode==null){
            // A caller-supplied object is filled in place; otherwise a new one is created.
            complexNode = (ComplexDataObject) element.createObject();
        }

        ComplexDataType complexType = (ComplexDataType)element.getType();

        int totalElementsAdded = 0;
        // Errors of failed mandatory attempts, kept to explain a later cardinality error.
        List allErrors = new ArrayList();

        // The accelerator supplies the declarations in the order they must appear.
        Iterator elements = accelerator.getList(complexNode).iterator();
        while(elements.hasNext()){
            Element elementDecl = (Element)elements.next();
            // -1 means unbounded.
            long maxCardinality = accelerator.computeMaxCardinality(complexNode, elementDecl,this,element,context);

            if(isEnabledLogFor(context,Level.DEBUG)){
                debug(element,context,"Maximum cardinality of " + elementDecl.getName() + " is " + ( maxCardinality==-1 ? "unbounded" : String.valueOf(maxCardinality)) );
            }

            long currentCardinality = 0;
            int minCardinality = elementDecl.getMinCardinality();

            // A max cardinality of -1 means unbounded. Repeats stop at the first instance that
            // fails or carries errors, or that consumed nothing once the minimum count is met.
            while(-1 == maxCardinality || currentCardinality < maxCardinality){
                // Use 'localErrors' to store the errors from each parseNode
                // We don't want to pass them straight into 'errors' as
                // we only want the ones pertaining to a single node parse
                List localErrors = new ArrayList();
                // Marked before each repeat, so a failed attempt can be undone without losing
                // earlier instances.
                DataReader.Locator backPoint = swiftSource.getBuffer().mark();
                Object parsed = parseNode(null,elementDecl,complexNode,localErrors);
                // An occurrence that consumed nothing is not kept: the value it added is taken off.
                if(null!=parsed && currentCardinality>=minCardinality && backPoint.getOffset()==swiftSource.getBuffer().getOffset()){
                    // The values of this declaration except the last are copied, cleared and added
                    // back, so the last one is dropped. Without this, an unbounded element that
                    // matches empty data would repeat forever without advancing.
                    List kept = new ArrayList();
                    for(int i = 0; i < complexNode.getElementCount(elementDecl.getName()) - 1; i++){
                        kept.add(complexNode.getElement(elementDecl.getName(), i));
                    }
                    complexNode.removeElements(elementDecl.getName());
                    for(Object value : kept){
                        complexNode.addElement(elementDecl.getName(), value);
                    }
                    parsed = null;
                }
                if(null==parsed){
                    // Once the minimum is met, a failed attempt simply ends the repeats and its
                    // errors are dropped.
                    if(currentCardinality>=minCardinality){
                        // For a delimiter placeholder with no instance yet, the buffer stays where
                        // the failed attempt stopped instead of being rolled back.
                        if (complexType.isDelimiterPlaceholder() && 1 > currentCardinality){
                            if(isEnabledLogFor(complexNode,Level.DEBUG)) {
                                debug(elementDecl,complexNode,"Parsing of " +elementDecl.getName() + " failed, optional field not present");
                            }
                        } else {
                            swiftSource.getBuffer().rollback(backPoint);
                        }
                    }else{
                        if(isEnabledLogFor(context,Level.DEBUG)) {
                            debug(element,context,"Parsing of " +elementDecl.getName() + " failed, " +
                                 " rolling back to previous offset");
                        }
                        // A failed required instance is undone, and its errors are kept for the
                        // cardinality error below.
                        swiftSource.getBuffer().rollback(backPoint);
                        // One of the 'required' sequence elements failed to get parsed
                        // Note the list of errors from this failed parse so they can be added
                        // to other failure messages
                        allErrors.addAll(localErrors);
                    }
                    break;
                } else {
                    // Counted even when the instance has errors, since the value has already been
                    // added.
                    currentCardinality++;
                    totalElementsAdded ++;

                    // Errors from parsing this element are added straight away
                    errors.addAll(localErrors);

                    // An instance with errors stops further repeats of this declaration.
                    if (!localErrors.isEmpty()){
                        break;
                    }
                }
            }


            if(isEnabledLogFor(context, Level.INFO)) {
                info(element, context, "Found a total of " + currentCardinality + " instance" + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());
            }

            // Too few instances of one declaration fail the sequence, and the break leaves the
            // remaining declarations unparsed.
            if(currentCardinality < minCardinality){
                if(isEnabledLogFor(context, Level.INFO)) {
                    info(element, context, "The correct cardinality of " + elementDecl.getName() + " has not been found");
                }

                errors.addAll(allErrors);

                // The message gives the counts and the offset of the last success, for example
                // "found 0 instances, expected 1".
                createError(ValidationResultEnum.FAILED_CARDINALITY_TEST,complexNode,elementDecl,new EventMessage("found ").with(currentCardinality).with(" instances, expected ").with(minCardinality).with(". Was still successful up to ").with(lastSuccessPoint.getOffset()),errors);
                break;
            }
        }

        // An initiator already consumed shows the sequence is present even when it holds no
        // elements, so only an uninitiated empty sequence becomes null.
        if(0 == totalElementsAdded &&
                null == complexType.getInitiator()
           ){
            // Nothing was consumed
            complexNode = null;
        }

        return complexNode;
    }


    private boolean containsCorruptData(List localErrors){
        for(Object object : localErrors){
            ParserError error = (ParserError)object;
            // Returns at the first error of type SWIFT_FIELD_FORMAT_ERROR; an empty list gives
            // false.
            if(error.getResult() == ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR){
                return true;
            }
        }
        return false;
    }


    /**
     * Validation failures - the structural issues would've been picked up as we parsed
     */
    private void validate( ComplexDataObject parent, Element comp, Object value, List errors){
        DataType type = comp.getType();
        boolean valid;
        // Skipped when errors already exist, so the first failure is not buried under validation
        // errors.
        if(errors.isEmpty()){
            try{
                if(isEnabledLogFor(parent, Level.DEBUG)) {
                    debug(comp,parent,"Validating...");
                }

                // A complex value is validated against itself as the parent.
                if( parent==value ){
                    valid = type.validateProperties( value, comp, parent, validationManager,true);
                }else{
                    // parentsTree.get(1) is the object above the immediate parent; when it is a
                    // SWIFT field, its qualifier and data source scheme names decide what to skip.
                    if(2<=parentsTree.size() && ((ComplexDataObject)parentsTree.get(1)).getType() instanceof SwiftFieldDataType){
                        SwiftFieldDataType t = (SwiftFieldDataType)((ComplexDataObject)parentsTree.get(1)).getType();
                        String qualifierName = t.getQualifierFieldName();
                        String dssName = t.getDataSourceSchemeFieldName();
                        // With a data source scheme value present, other subfields of the field
                        // are not validated; the qualifier and the scheme itself still are.
                        if( !Utils.equals(qualifierName, comp.getName()) && !Utils.equals(dssName,comp.getName())
                                && parent.containsElementDecl( dssName )
                                && parent.getElementCount( dssName )>0 ){
                            // skip validation when a data source scheme is present
                            return;
                        }
                    }

                    valid = type.validateProperties( value, comp, parent, validationManager,true);
                }

                if(valid){
                    if(isEnabledLogFor(parent, Level.DEBUG)) {
                        debug(comp,parent,"... passed validation");
                    }
                }else{
                    if(isEnabledLogFor(parent, Level.INFO)) {
                        info(comp,parent,"... failed validation");
                    }

                    // A plain false result gives a generic failure, while a thrown
                    // ValidationException below carries its reason.
                    createError(ValidationResultEnum.FAILED, parent, comp, new EventMessage(), errors);
                }
            }catch(ValidationException ve){
                if(isEnabledLogFor(parent, Level.INFO)) {
                    info(comp,parent,"... failed validation - " + ve.getReason());
                }
                createError(ValidationResultEnum.FAILED, parent, comp, ve, errors);
            }
        }
    }


    /**
     * In the practice the extra elements can reside after the actual data, because of that
     * the source is aligned to the border after each complex data.
     *
     * @param element where the alignment settings are specified
     */
    private void alignToBorder(ComplexDataObject ctx,Element element,List errors) throws IOException {
        DataType type = element.getType();
        if(type instanceof ComplexDataType){
            AlignToBorder atb;
            if(null!=(atb = ((ComplexDataType)type).getAlignToBorder())){
                // Skip up to the next multiple of the border. For example, border 4 at offset 10
                // skips 2 to reach 12. An offset already on a border, such as 12, skips nothing.
                int amount = (atb.getBorder()-swiftSource.getBuffer().getOffset()% atb.getBorder())% atb.getBorder();  // computed amount for data skip
                // With debug logging, only alignment characters are skipped first; any shortfall
                // is skipped anyway and logged.
                if(isEnabledLogFor(ctx, Level.DEBUG)) {
                    int actual = swiftSource.getBuffer().skipIf(atb.getCharacter(),amount);
                    if(actual<amount){ // serves for aligning and move the pointer a bit anyway
                        swiftSource.getBuffer().skip(amount-actual);

                        debug(element,ctx,"Character for align is not respect specified");
                    }
                }else{
                    // Without debug logging, the amount is skipped whatever characters it holds.
                    swiftSource.getBuffer().skip(amount);
                }
            }
        }
    }


    /**
     * Parses all characters available within the current limit.
     *
     * @param parent the reference to the complex object, or fragment
     * @return value of simple node parsed from the buffer
     */
    private Object parseAvailableChars(ComplexDataObject parent, Element element,List errors) throws IOException {
        // The available size already respects the limit set from the delimiters, so the value
        // stops before the next delimiter.
        return parseLimitedChars(swiftSource.getBuffer().available(),parent,element,errors);
    }


    /**
     * Parses the next n characters as the value of the element.
     */
    private Object parseLimitedChars(int n, ComplexDataObject parent, Element element, List errors) throws IOException {
        // Rejects the data before anything is consumed if n is below the element's minimum size.
        int minSize = accelerator.computeMinSize(parent,element,this,element,parent);
        if(n < minSize){
            if(isEnabledLogFor(parent,Level.DEBUG)) {
                debug(element,parent,"Attempt to assign " + n + " characters rejected - less than minimum size");
            }

            createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, new EventMessage("found ").with(n).with(" characters, required ").with(minSize), errors);
            return null;
        }

        Object parsed = null;
        try{

            // Spaces are trimmed before the look-up even when the parent has no delimiter wrapper.
            swiftSource.getBuffer().trimSpaces(parent.getType().getDelimiterFieldWrapper());// trims spaces even if there is no delimiter field wrapper
            String value = swiftSource.getBuffer().lookUpmost(n);

            if(isEnabledLogFor(parent,Level.INFO)) {
                info(element,parent,"Attempting to parse " + n + " characters of data: '" + Utils.escape(value) +"'");
            }

            // A line break inside an ordinary field is recorded as an error, but the value is
            // still parsed and consumed, so parsing can go on.
            if (!element.getType().getName().equals(STRING_SWIFT_NARRATIVE_8000) &&
                    !element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9000) &&
                        !element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9800) &&
                            value.contains(STRING_SWIFT_EOB)){
                createError(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR, parent, element, new EventMessage(
                        Utils.escape("Can't assign a new line (" + STRING_SWIFT_EOB + ") as part of field data '")).with(Utils.escape(value)).with("'"), errors);
            }
            // The buffer moves only after the value parses; a ParserException leaves the offset
            // where it was.
            parsed = element.parseObject(value);
            swiftSource.getBuffer().skip(n); // ascend only on read operation

            if(isEnabledLogFor(parent,Level.INFO)) {
                info(element,parent,"Assigning '"+ Utils.escape(parsed==null ? null : parsed.toString()) +"'");
            }
        }catch(ParserException re){
            createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
        }

        return parsed;
    }


    private void addWrongElement(ComplexDataObject context, Element element, Object value) {
        // The name comes from the listener, or is "error" when the listener gives none.
        TagName name = generateNewName(context, element.getName());
        int pos = context.getElementDeclIndex(element);

        // The declaration is created once at the original element's position, and later bad values
        // reuse it.
        if(!context.containsElementDecl(name.getName())){
            if(element.getType() instanceof SimpleDataType){
                context.addElementDecl(LoaderUtils.createFakeSimpleElement(name),pos);
            }else{
                context.addElementDecl(LoaderUtils.createFakeElement(name),pos);
            }
        }

        context.addElement(name.getName(),value);

        if(isEnabledLogFor(context,Level.DEBUG)) {
            debug(element,context,"Adding value '"+ Utils.escape(value==null ? null : value.toString()) +"' as bad data");
        }
    }

    private Element addTextElement(ComplexDataObject context) {
        Element result;
        // Extra text goes into a "redundant" declaration, or the listener's name for it, appended
        // after the existing declarations.
        TagName name = generateNewName(context,"redundant");
        if(!context.containsElementDecl(name.getName())){
            result = LoaderUtils.createFakeSimpleElement(name);
            context.addElementDecl(result);
        }else{
            // An existing declaration of that name is reused, so repeated fills share it.
            result = context.getElementDecl(name.getName());
        }
        return result;
    }

    /**
     * <p>Retrieves the name of the element from the parse listener.</p>
     *
     * @param parent the parent of the new element
     * @param original the name of the original element
     * @return the name for the new element, "error" if the listener supplies none
     */
    private TagName generateNewName(ComplexDataObject parent,String original){
        String result = null;
        ParseListener parseListener = getParseListener();
        if(null!=parseListener){
            // The listener may rename the element that failed to parse.
            result = parseListener.generateFailedName(original);
        }

        if(null == result){
            result = "error";
        }
        // The TagName's second argument is always the empty string.
        return new TagName(result,"");
    }


    private void markLastFailurePosition(){
        // Keeps the highest offset, so a later failure at a lower offset does not overwrite it.
        lastFailureOffset = Math.max(lastFailureOffset,swiftSource.getBuffer().getOffset());
    }


    private void markLastSuccessPosition(){
        // Moves only forward, so rollbacks never pull the success point back; error positions rely
        // on this.
        if(lastSuccessPoint ==null || lastSuccessPoint.getOffset() < swiftSource.getBuffer().getOffset()){
            lastSuccessPoint = swiftSource.getBuffer().mark();
        }
    }


    /**
     * Method may consume the end of source as a value.
     *
     * @param result to extend
     * @return result extended by last valid data from the source
     * @throws IOException if something went wrong during third party IO
     */
    private Object attemptToFillBatchEntry(Object result) throws IOException {
        // Consumes everything left in the buffer, or up to the current limit.
        String value = swiftSource.getBuffer().read(swiftSource.getBuffer().available());

        if(null!=value){
            // A complex entry gets the text as a new element, while a simple entry gets it
            // appended to its string form.
            if(result instanceof ComplexDataObject){
                Element ne = addTextElement((ComplexDataObject)result);
                ((ComplexDataObject)result).addElement(ne.getName(),value);
            }else{
                result = null!=result ? result.toString()+value : value;
            }
        }

        return result;
    }


    /**
     * Scrolls through array until specified offset on the source matches the specified signature.
     *
     * @param sign to match as specified
     * @return the matching sign, or null if none matched
     * @throws IOException if something went wrong during third party IO
     */
    private String startsFrom(String[] sign) throws IOException {
        int i;
        // The earliest matching entry in the array wins, and nothing is consumed.
        for(i = 0;i< sign.length && !swiftSource.getBuffer().startsFrom(sign[i]); i++){
            // Do nothing in loop
        }
        if (sign.length > i){
            return sign[i];
        }
        return null;
    }


    /**
     * Aligns data to the specified t in parameter.
     *
     * @param t aligned data
     * @param size of the data
     * @return returned skipped amount
     * @throws IOException if something went wrong during third party IO
     */
    private int parsePad(String t,int size) throws IOException {
        // An empty pad skips nothing and leaves the buffer alone.
        return Utils.empty(t) ? 0 : swiftSource.getBuffer().skipIf(t,size);
    }


    /**
     * Reduces the given size so that it does not reach past the initiator
     * of the next element in the enclosing parents.
     *
     * @param max size to be computed
     * @return max or reduced value in case of mismatch
     */
    private int acquireSizeAgainstNextInitiator(Element e, int max) throws IOException {
        // Walks outward from the innermost parent, so the nearest following initiator bounds the
        // value first.
        Iterator parents = parentsTree.iterator();
        Element element = e;

        int result = max;
        while(parents.hasNext()){
            ComplexDataObject parent = (ComplexDataObject)parents.next();

            // Initiators of whatever may follow this element inside this parent.
            String[] signs = accelerator.findNextInitiator(parent,element);
            DataType type = element.getType();

            if(null!=signs && null==type.getTerminator()
                    ){
                for(int i = 0;i < signs.length;i++){
                    int last = swiftSource.getBuffer().indexOf(signs[i]);
                    // indexOf gives an absolute position, so it is compared with offset plus
                    // result. At offset 100 with result 30, an initiator at 112 cuts the result to
                    // 12.
                    if(0 <= last &&
                        last<swiftSource.getBuffer().getOffset()+result){  // the lowest size if change ..
                        result = last - swiftSource.getBuffer().getOffset();
                        if(0 == result){
                            // An initiator right at the offset means the value is empty, so the
                            // search stops.
                            return 0;                                                                                  // nothing to ascend
                        }
                    }
                }
            }

            // A terminator marks where the element ends, so outer parents are not searched.
            if(null!=type.getTerminator()){
                // A terminated element bounds the search
                break;
            }

            // The search climbs only through optional levels; a mandatory enclosing element ends
            // it.
            element = parent.getDefiningElementDecl();
            if(element.isOptional()==false){
                break;
            }
        }

        return result;
    }


    private Object parseZCharSet(int startPosition, ComplexDataObject context, Element element, List errors) throws IOException {

        Object result = null;
        // The limit is lifted so the value can run over line breaks until its own end marker.
        swiftSource.getBuffer().unsetLimit();
        if (element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9800)){
            int endOfMessage = swiftSource.getBuffer().indexOf(STRING_SWIFT_EOM);
            if (-1 != endOfMessage){
                // The 9800 envelope runs up to the CRLF followed by "-}"; without it, null is
                // returned and no error is recorded.
                result = parseLimitedChars(endOfMessage - startPosition, context, element, errors);
            } else {
                if(isEnabledLogFor(context,Level.INFO)) {
                    info(element, context, "Attempting to parse field 77S and CrLf-} not found before end of message");
                }
            }
        } else {
            // Other types run up to the next tag or, failing that, the end of the line. At offset
            // 50 with "\r\n:" at 80, 30 characters are parsed.
            int nextSwiftTag = swiftSource.getBuffer().indexOf(STRING_SWIFT_NEXT_TAG, startPosition);
            int endOfBlock = swiftSource.getBuffer().indexOf(STRING_SWIFT_EOB, startPosition);
            if (-1 != nextSwiftTag){
                result = parseLimitedChars(nextSwiftTag - startPosition, context, element, errors);
            } else {
                // We're possibly on the last block..
                if (-1 != endOfBlock){
                    result = parseLimitedChars(endOfBlock - startPosition, context, element, errors);
                }
            }
        }
        // A CRLF limit is set afterwards, so the terminator check in parseSuffixAndUnsetLimit sees
        // a limit to lift.
        swiftSource.getBuffer().setLimit(new String[]{STRING_SWIFT_EOB},false);
        return result;
    }


    private Logger getLog(ComplexDataObject backup) {
        // The outermost object on the stack gives the logger; the given object is used only when
        // the stack is empty.
        ComplexDataObject root = parentsTree.isEmpty() ? null : (ComplexDataObject)parentsTree.getLast();
        backup = root != null ? root : backup;

        return backup.getLog();
    }


    private void infoNotFound(Element directParent, ComplexDataObject cdo, String text, String[] limits) {
        if(isEnabledLogFor(cdo,Level.INFO)){
            // The label is made plural when more than one candidate string is listed.
            info(directParent, cdo, "The " + text + (limits.length == 1 ? "" : "s") + " " + Utils.escape(Utils.arrayToStringBuffer(limits).toString()) + " has not been found in '"+ Utils.escape(swiftSource.getBuffer().get20Characters())+"'");
        }
    }


    void warn(Element directParent, ComplexDataObject cdo, String text) {
        // Each message is prefixed with the current path, such as "A/B/C: text".
        String message = computeCurrentPath(directParent,cdo).append(": ").append(text).toString();
        getLog(cdo).warn(message);
    }


    void info(Element directParent, ComplexDataObject cdo, String text) {
        String message = computeCurrentPath(directParent, cdo).append(": ").append(text).toString();
        getLog(cdo).info(message);
    }


    void debug(Element directParent, ComplexDataObject cdo, String text) {
        String message = computeCurrentPath(directParent,cdo).append(": ").append(text).toString();
        getLog(cdo).debug(message);
    }


    private static final String XML_PROLOG="<?xml";


    private List checkTheTextualBelonging(ComplexDataObject context) throws IOException {
        List warnings = new ArrayList();
        // Only the first five characters are looked at, and nothing is consumed.
        String starts = swiftSource.getBuffer().lookUp(XML_PROLOG.length());

        if(XML_PROLOG.equalsIgnoreCase(starts)){
            warnings.add(new ParserError(ValidationResultEnum.FAILED, context, context.getDefiningElementDecl(),"Could not parse data using Textual source, found <?xml. Try using XML source","/",0,1,1));
        }
        return warnings;
    }


    private StringBuffer computeCurrentPath(Element directParent, ComplexDataObject context) {
        StringBuffer result = new StringBuffer();
        // Iterates from the tail, so the path runs from the outermost parent down to the
        // innermost.
        ListIterator parents = parentsTree.listIterator(parentsTree.size()); // backwards order for SWIFT
        while(parents.hasPrevious()){
            ComplexDataObject parent = (ComplexDataObject)parents.previous();
            result.append(parent.getName());
            if(parents.hasPrevious()){
                result.append('/');
            }
        }

        // The context is appended unless it is already the innermost entry. With stack [B, A],
        // context C and element E, the path is "A/B/C/E".
        if(context!=null && (parentsTree.isEmpty() || context!=parentsTree.get(0))){
            if(result.length()!=0){
                result.append('/');
            }
            result.append(context.getName());
        }

        // The element is left out when it is the innermost parent's own declaration, so it is not
        // named twice.
        if(directParent!=null && (parentsTree.isEmpty() || directParent!=((ComplexDataObject)parentsTree.get(0)).getDefiningElementDecl())){
            if(result.length()!=0){
                result.append('/');
            }
            result.append(directParent.getName());
        }

        if(result.length()==0 && directParent!=null){
            result.append(directParent.getName());
        }

        return result;
    }


    private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, EventMessage eventMessage, List errors) {
        // Positions come from lastSuccessPoint, which readObject sets; the cast requires the
        // buffer to use CharDataLocator instances.
        errors.add(new ParserError(reason,context, component, eventMessage,computeCurrentPath(component, context),lastSuccessPoint.getOffset(),((BorderedCharDataReader.CharDataLocator) lastSuccessPoint).getLine(),((BorderedCharDataReader.CharDataLocator) lastSuccessPoint).getColumn()));
    }


    private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, Exception exception, List errors) {
        errors.add(new ParserError(reason,context, component, exception, computeCurrentPath(component, context), lastSuccessPoint.getOffset(),((BorderedCharDataReader.CharDataLocator) lastSuccessPoint).getLine(),((BorderedCharDataReader.CharDataLocator) lastSuccessPoint).getColumn()));
    }


    private ParserError[] parserErrors(List errors){
        Iterator it = errors.iterator();
        // An error is dropped when its field name is a prefix of the preceding error's, so an
        // ancestor reported right after its descendant disappears. For example, "X/F20" following
        // "X/F20/Ref" is removed.
        if(it.hasNext()){
            ParserError last = (ParserError)it.next();
            while(it.hasNext()){
                ParserError current = (ParserError)it.next();
                if(last.getFieldName().startsWith(current.getFieldName())){
                    it.remove();
                }
                last = current;
            }
        }

        // Copy taken before identifier errors are removed, used if that removal would leave
        // nothing.
        List errorsTemp = new ArrayList(errors);
        it = errors.iterator();
        while(it.hasNext()){
            DataComponent component = ((ParserError)it.next()).getComponent();
            if(component instanceof Element){
                // Errors on identifier elements are dropped, since they only show that a guess was
                // wrong.
                if(((Element)component).isIdentifier()){
                    it.remove();
                }
            }
        }
        if(errors.isEmpty()){
            errors = errorsTemp;
        }

        return (ParserError[])errors.toArray(new ParserError[errors.size()]);
    }


    private boolean isValidBatch(ComplexDataType batch){
        // A delimited batch is acceptable, as is one where every entry type has a terminator; an
        // empty type also passes.
        if (null != batch.getDelimiter()){
            return true;
        }
        int elementDeclCount = batch.getElementDeclCount();
        for (int i = 0; i < elementDeclCount; i++){
            DataType entry = batch.getElementDecl(i).getType();
            if (null == entry.getTerminator()){
                return false;
            }
        }
        return true;
    }


    private int getTotalElementCount(ComplexDataObject obj){
        int count = 0,
        eDeclCount = obj.getElementDeclCount();
        // Sums the value counts of all declarations, so it counts values, not declarations.
        for(int i=0;i<eDeclCount;i++){
            Element e = obj.getElementDecl(i);
            count+=obj.getElementCount(e.getName());
        }

        return count;
    }


    private void printProperties(ComplexDataObject context) {
        getLog(context).debug("Starting parse with affected properties:");
        getLog(context).debug("End of data is required: " + (swiftSource.isEndOfDataRequired() ? "yes" : "no"));
        getLog(context).debug("Look ahead: "+swiftSource.getLookAhead());
        getLog(context).debug("Look behind: "+swiftSource.getLookBehind());
        // Shows UTF-8 when no encoding is set.
        getLog(context).debug("Income data charset: " +(null!=getEncoding()?getEncoding():"UTF-8"));

        if(null!=context.getDefiningElementDecl()){
            getLog(context).debug("Expected element: "+context.getDefiningElementDecl().getClass().getName());
        }else{
            getLog(context).debug("Expected element was not specified");
        }
    }


    final boolean isEnabledLogFor(ComplexDataObject cdo, Level level) {
        // Lets callers skip building costly messages when the level is off.
        return getLog(cdo).isEnabledFor(level);
    }
}
