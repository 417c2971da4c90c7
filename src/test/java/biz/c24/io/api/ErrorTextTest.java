/*
 * Checks the text built by ParserError and ParserException, the codes, display names and
 * serialized identity of ValidationResultEnum values, and how EventMessage chains parts into one
 * string.
 */
package biz.c24.io.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.StringDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Job 7: parser error text, result codes and event messages.
 */
public class ErrorTextTest
{
    @Test
    public void job7ParserErrorText()
    {
        DataModel model = new DataModel();
        ComplexDataType type = new ComplexDataType();
        Element line = new Element("line", 0, -1, StringDataType.getInstance(), model);
        type.addElementDecl(line);
        // The path string passed below has no index, so the [2] in the expected text comes with
        // the order holding two line values.
        ComplexDataObject order = (ComplexDataObject) new Element("Order", 1, 1, type, model).createObject();
        order.addElement("line", "a");
        order.addElement("line", "b");
        ParserError error = new ParserError(ValidationResultEnum.FAILED_FORMAT_ERROR, order, line, "Bad value",
            "Order/line", 5, 2, 3);
        // The text runs: the result name, the message in lowercase in brackets, then offset, line
        // and column, then the path being parsed.
        assertEquals("Format error (bad value) at offset 5, line 2, column 3 whilst attempting to parse Order/line[2]",
            error.toString());
        // With offset -1, no object or element and an empty message, the bracket and location
        // parts are dropped, leaving "Failed at" directly before "whilst".
        ParserError noPlace = new ParserError(ValidationResultEnum.FAILED, null, null, "", "f", -1, 0, 0);
        assertEquals("Failed at whilst attempting to parse f", noPlace.toString());

        ParserException e = new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, "Order",
            new ParserError[] {error});
        assertSame(error, e.getErrors()[0]);
        // The exception message is the result's name, a newline, then the error's text.
        assertEquals("Format error\n" + error, e.getMessage());
    }

    @Test
    public void resultCodesAndMessages() throws Exception
    {
        assertEquals(0, ValidationResultEnum.VALID.getCode());
        assertEquals(22, ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH.getCode());
        assertEquals(28, ValidationResultEnum.SWIFT_MISSING_MANDATORY_ELEMENTS.getCode());
        assertEquals("Pattern Mismatch Error", ValidationResultEnum.FAILED_PATTERN_MISMATCH.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // In this round trip, assertSame shows that reading the value back yields the existing
        // constant rather than a new instance, so identity comparisons of results still hold after
        // serialization.
        new ObjectOutputStream(bytes).writeObject(ValidationResultEnum.FAILED_INVALID_LENGTH);
        assertSame(ValidationResultEnum.FAILED_INVALID_LENGTH,
            new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

        // A null String adds nothing, not the word null, and the int is added in decimal.
        assertEquals("found 3 instances", new EventMessage("found ").with(3).with((String) null).with(" instances")
            .toString());
        // getMessage returns the built text as well; the double, char and boolean are added in
        // their usual Java string forms.
        assertEquals("x=1.5,true", new EventMessage().with("x=").with(1.5).with(',').with(true).getMessage());
    }
}
