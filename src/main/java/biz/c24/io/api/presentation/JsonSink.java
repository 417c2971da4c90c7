package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * JSON Sink class. Writes given object to set output in JSON format.
 * <p>Concrete JSON value types are calculated based on Java type of
 * value within ComplexDataObject:
 * <ul>
 * <li>java.lang.Integer -> JSON number</li>
 * <li>java.lang.Double -> JSON number</li>
 * <li>java.lang.Long -> JSON number</li>
 * <li>java.lang.Float -> JSON number</li>
 * <li>java.lang.Short -> JSON number</li>
 * <li>java.lang.Byte -> JSON number</li>
 * <li>java.math.BigInteger -> JSON number</li>
 * <li>java.math.BigDecimal -> JSON number</li>
 * <li>java.lang.Boolean -> JSON boolean</li>
 * <li>Null value -> JSON null</li>
 * <li>Any other value type will be outputted as a string</li>
 * </ul>
 * <p>Example:
 * <pre>
 * {"trade":{
 *         "CPTY":"Alice",
 *         "RCTY":"FATES",
 *         "STLD":true,
 *         "LQAN":1234
 *      }
 * }
 * </pre>
 */
public class JsonSink extends Sink {

    private static final long serialVersionUID = 1L;

    /**
     * JSON object starting character.
     */
    private static final char BEGIN_OBJECT = '{';

    /**
     * JSON object ending character.
     */
    private static final char END_OBJECT = '}';

    /**
     * JSON array starting character.
     */
    private static final char BEGIN_ARRAY = '[';

    /**
     * JSON array ending character.
     */
    private static final char END_ARRAY = ']';

    /**
     * Name/value separator on a single line.
     */
    private static final char NAME_SEPARATOR = ':';

    /**
     * Value separator within JSON object.
     */
    private static final char VALUE_SEPARATOR = ',';

    /**
     * Quote character.
     */
    private static final char QUOTE = '\"';

    /**
     * Writes the Complex data object in JSON format.
     *
     * @param cdo ComplexDataObject to write.
     * @throws IOException if exception occurs.
     */
    @Override
    public void writeObject(ComplexDataObject cdo) throws IOException {
        assert cdo != null;
        checkInit();
        formatModelIntoJson(cdo);
    }

    /**
     * Formats the object into current JSON format.
     *
     * @param root the object to format.
     * @throws IOException In case of I/O error.
     */
    private void formatModelIntoJson(ComplexDataObject root) throws IOException {
        assert root != null;
        write(BEGIN_OBJECT);
        writeComplexType(root, false, 1);
        write("\n" + END_OBJECT);
        flush();
    }

    /**
     * Clones the sink.
     */
    @Override
    public Object clone() {
        return new JsonSink();
    }

    /**
     * Parses the Complex Data Object and writes out.
     *
     * @param cdo           The complex data object to parse.
     * @param inArray       whether the object is written inside an array. The name is not written in that case.
     * @param tabulateCount Current tabulation.
     * @throws IOException If exception occurs.
     */
    private void writeComplexType(ComplexDataObject cdo, boolean inArray, int tabulateCount) throws IOException {
        assert cdo != null;
        writeComplexDataObjectOpeningToken(cdo.getDefiningElementDecl(), inArray, tabulateCount);

        // write attributes if present
        if (cdo.getAttrDeclCount() > 0) {
            writeAttributes(cdo, tabulateCount);
        }

        int written = 0;
        for (int i = 0; i < cdo.getElementDeclCount(); i++) {
            final Element child = cdo.getElementDecl(i);

            // increment the tabulation number after attributes.
            if (i == 0) tabulateCount++;

            // it's first element in the array -> write opening array token
            if (cdo.getElementCount(child.getName()) > 1) writeNewArray(child, tabulateCount);

            // make sure we are in array if the element has more than  1 occurrences.
            inArray = cdo.getElementCount(child.getName()) > 1;

            // parse the element occurrences.
            for (int j = 0; j < cdo.getElementCount(child.getName()); j++) {

                final Object o = cdo.getElement(child.getName(), j);
                final boolean isComplex = o instanceof ComplexDataObject;

                // Complex data type -> go even deeper..
                if (isComplex) {
                    writeComplexType((ComplexDataObject) o, inArray, tabulateCount);
                }
                // Simple type -> write the value.
                else {
                    // we are in array - write extra tabulate if it is the first simple occurrence.
                    if (inArray && j == 0) tabulateCount++;
                    writeSimpleType(child, o, inArray, tabulateCount);
                }

                // write occurrence delimiter if it is not the last occurrence.
                if (j < cdo.getElementCount(child.getName()) - 1) {
                    write(JsonSink.VALUE_SEPARATOR);
                } else if (inArray) {
                    // otherwise, assuming that this is the last occurrence, close the
                    // array if necessary
                    tabulateCount--;
                    writeCloseArray(tabulateCount, isComplex);
                    // if it is complex, restore the tabulation decremented above
                    if (isComplex) tabulateCount++;
                }
            }

            // separate from the next element if it is not the last element.
            written += cdo.getElementCount(child.getName());
            if (cdo.getElementCount(child.getName()) > 0 && written < cdo.getTotalElementCount()) write(VALUE_SEPARATOR);
        }

        tabulateCount--; // write closing token with has decremented tabulations.
        writeComplexDataObjectClosingToken(tabulateCount);
    }

    /**
     * Writes closing array token.
     *
     * @param tabulateCount The tabulation count.
     * @param isComplex     whether the array holds complex objects.
     * @throws IOException if exception occurs.
     */
    private void writeCloseArray(int tabulateCount, boolean isComplex) throws IOException {
        if (!isComplex) {
            write('\n');
            write(tabulate(tabulateCount, END_ARRAY, true));
        } else {
            write(END_ARRAY);
        }
    }

    /**
     * Writes Complex data object opening token. If in array, no name will be written only the
     * opening token for complex data object.
     *
     * @param element       Define element.
     * @param inArray       whether the object is written inside an array.
     * @param tabulateCount The tabulation count.
     * @throws IOException if exception occurs.
     */
    private void writeComplexDataObjectOpeningToken(Element element, boolean inArray, int tabulateCount) throws IOException {
        assert element != null;
        if (!inArray) {
            write("\n" + tabulate(tabulateCount, addQuotes(element.getName()) + NAME_SEPARATOR, true));
        }
        write(BEGIN_OBJECT);
    }

    /**
     * Writes the new array of element.
     *
     * @param element The definition element to write.
     * @param tabulateCount     The tabulation count.
     * @throws IOException if exception occurs.
     */
    private void writeNewArray(Element element, int tabulateCount) throws IOException {
        assert element != null;
        write('\n');
        write(tabulate(tabulateCount, addQuotes(element.getName()) + NAME_SEPARATOR, true));
        write(BEGIN_ARRAY);
    }

    /**
     * Write complex data object closing token.
     *
     * @param tabulateCount the tabulation level token.
     * @throws IOException if exception occurs.
     */
    private void writeComplexDataObjectClosingToken(int tabulateCount) throws IOException {
        write('\n');
        write(tabulate(tabulateCount, END_OBJECT, true));
    }

    /**
     * Writes the simple type.
     *
     * @param type        The definition element to write.
     * @param scalar      to write.
     * @param tabulateCount     current tabulation.
     * @param suppressType suppress type addition.
     * @throws IOException in case of I/O error occurs.
     */
    private void writeSimpleType(Element type, Object scalar, boolean suppressType, int tabulateCount) throws IOException {
        assert type != null;
        write('\n');
        write(tabulate(tabulateCount));

        // write simple value
        if (scalar == null) {
            // null value
            writeNullValue(type, suppressType);
        } else if (scalar.getClass().isAssignableFrom(String.class)) {
            // String instance -> String type.
            writeJsonValue(type, (String) scalar, suppressType);
        } else if (scalar.getClass().isAssignableFrom(Boolean.class)) {
            // Boolean instance -> Boolean type.
            writeJsonValue(type, scalar, false, suppressType);
        } else if (isNumeric(scalar)) {
            // Numeric instance -> Number type
            writeJsonValue(type, scalar, false, suppressType);
        } else {
            writeJsonValue(type, type.formatObject(scalar), true, suppressType);
        }
    }

    /**
     * Checks whether the object scalar value is number or not.
     *
     * @param scalar The scalar value.
     * @return true,   if is numeric.
     */
    private boolean isNumeric(Object scalar) {
        assert scalar != null;
        if (scalar == null) {
            return false;
        }
        if ((scalar.getClass().isAssignableFrom(Integer.class))
                || (scalar.getClass().isAssignableFrom(Long.class))
                || (scalar.getClass().isAssignableFrom(Double.class))
                || (scalar.getClass().isAssignableFrom(BigInteger.class))
                || (scalar.getClass().isAssignableFrom(BigDecimal.class))
                || (scalar.getClass().isAssignableFrom(Float.class))
                || (scalar.getClass().isAssignableFrom(Short.class))
                || (scalar.getClass().isAssignableFrom(Byte.class))) {
            return true;
        }
        return false;
    }

    /**
     * Adds quotes to the string.
     *
     * @param quoted The string to add quotes around.
     * @return String with quotes around.
     */
    private String addQuotes(Object quoted) {
        assert quoted != null;
        StringBuilder builder = new StringBuilder();
        String text = quoted.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
        for (char c = 0; c < ' '; c++) {
            text = text.replace(String.valueOf(c), String.format("\\u%04X", (int) c));
        }
        return builder.append(QUOTE).append(text).append(QUOTE).toString();
    }

    /**
     * Writes null value type.
     *
     * @param type The element to write.
     * @param suppressType whether the element name is omitted.
     * @throws IOException if exception occurs.
     */
    private void writeNullValue(Element type, boolean suppressType) throws IOException {
        assert type != null;
        write(suppressType ? "null" : addQuotes(type.getName()) + NAME_SEPARATOR + " null");
    }

    /**
     * Writes the value according to its JSON type.
     *
     * @param type         Definition element to write.
     * @param scalar       Value to write.
     * @param quoted       whether the value is written in quotes.
     * @param suppressType whether the element name is omitted.
     * @throws IOException if exception occurs.
     */
    private void writeJsonValue(Element type, Object scalar, boolean quoted, boolean suppressType) throws IOException {
        if (suppressType) {
            if (quoted) {
                write(addQuotes(scalar));
            } else {
                write(scalar.toString());
            }
        } else {
            if (quoted) {
                write(addQuotes(type.getName()) + ":" + addQuotes(scalar));
            } else {
                write(addQuotes(type.getName()) + ":" + scalar);
            }
        }
    }

    /**
     * Writes the value according to its String type.
     *
     * @param type         Definition element to write.
     * @param scalar       String value to write.
     * @param suppressType whether the element name is omitted.
     * @throws IOException if exception occurs.
     */
    private void writeJsonValue(Element type, String scalar, boolean suppressType) throws IOException {
        if (suppressType) {
            if (scalar != null && scalar.length() > 0) {
                write(addQuotes(scalar));
            } else {
                write("null");
            }
        } else {
            if (scalar != null && scalar.length() > 0) {
                write(addQuotes(type.getName()) + ":" + addQuotes(scalar));
            } else {
                write(addQuotes(type.getName()) + NAME_SEPARATOR + " null");
            }
        }
    }

    /**
     * Write the Complex data object attribute set. Booleans and numbers are written bare, other values as
     * strings formatted by their type.
     *
     * @param cdo           The original cdo. / We get attributes from it.
     * @param tabulateCount Indent.
     * @throws IOException If exception occurs.
     */
    private void writeAttributes(ComplexDataObject cdo, int tabulateCount) throws IOException {
        assert cdo != null;
        assert (cdo.getAttrDeclCount() > 0);

        write('\n');
        write(tabulate(tabulateCount + 1, "\"@attributes\":{", true));

        for (int i = 0; i < cdo.getAttrDeclCount(); i++) {
            final Attribute attr = cdo.getAttrDecl(i);

            writeAttribute(attr, cdo.getAttr(attr.getName()));

            // separate from the next attribute if it is not the last attribute.
            if (i < cdo.getAttrDeclCount() - 1) write(",");
        }

        // attributes are written.
        write("}");

        // put extra comma if any element follows.
        if (cdo.getTotalElementCount() > 0) {
            write(",");
        }
    }

    /**
     * Writes single attribute.
     *
     * @param attr Attribute declaration.
     * @param val  Value of attribute.
     * @throws IOException in case of I/O error.
     */
    private void writeAttribute(Attribute attr, Object val) throws IOException {
        assert attr != null;

        // attribute name
        write(addQuotes(attr.getName()) + ":");

        // add value.
        if (val == null) {
            write("null");
        } else if (val.getClass().isAssignableFrom(String.class)) {
            write(addQuotes(val.toString()));
        } else if (val.getClass().isAssignableFrom(Boolean.class)) {
            write(val.toString());
        } else if (val.getClass().isAssignableFrom(Integer.class)) {
            write(val.toString());
        } else if (val.getClass().isAssignableFrom(Long.class)) {
            write(val.toString());
        } else {
            write(isNumeric(val) ? val.toString() : addQuotes(attr.formatObject(val)));
        }
    }

    /**
     * Tabulates the indentation.
     *
     * @param i Current tabulation level.
     * @return i tabulations.
     */
    private String tabulate(int i) {
        StringBuilder builder = new StringBuilder();
        for (int ii = 0; ii < i; ii++) {
            builder.append("\t");
        }
        return builder.toString();
    }

    /**
     * Tabulates the string given.
     *
     * @param i      Number of tabulations.
     * @param s      String to append tabulations to.
     * @param before whether the tabulations are placed before the string.
     * @return String s with tabulations.
     */
    private String tabulate(int i, String s, boolean before) {
        StringBuilder builder = new StringBuilder();
        // append before
        if (!before) builder.append(s);

        // tabulate
        for (int ii = 0; ii < i; ii++)
            builder.append("\t");

        // append after
        if (before) builder.append(s);
        return builder.toString();
    }

    /**
     * Tabulates character given.
     *
     * @param i      Number of tabulations.
     * @param c      character to append tabulations to.
     * @param before whether the tabulations are placed before the character.
     * @return character c with tabulations.
     */
    private String tabulate(int i, char c, boolean before) {
        return tabulate(i, String.valueOf(c), before);
    }

    /**
     * Flushes the output stream.
     *
     * @throws IOException in case of error.
     */
    private void flush() throws IOException {
        if (getWriter() != null) {
            getWriter().flush();
        } else {
            getOutputStream().flush();
        }
    }

    /**
     * Write character token.
     *
     * @param token character to write.
     * @throws IOException in case of I/O issues.
     */
    private void write(char token) throws IOException {
        write(String.valueOf(token));
    }

    /**
     * Writes token to output stream.
     *
     * @param token the token
     * @throws IOException if exception occurs (e.g., when writing to output stream)
     */
    private void write(String token) throws IOException {
        if (getWriter() != null) {
            getWriter().write(token);
        } else {
            getOutputStream().write(token.getBytes(getEncoding() == null ? "UTF-8" : getEncoding()));
        }
    }
}
