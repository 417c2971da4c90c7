/*
 * Tests reading SWIFT block-structured text into data objects against models assembled in code,
 * the errors reported for broken input, and a write-back through SwiftSink. Small helpers build
 * elements, complex types with optional initiator and terminator strings, and sized string types,
 * all tied to the one DataModel field, which JUnit creates afresh for each test method. One model,
 * mt103, marks blocks and fields by literal delimiters and sets a target namespace. The last test
 * marks them instead by Tag annotations and leaves the namespace unset. Reads go through read, and
 * nested values are fetched by slash paths with get.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * SWIFT jobs 1-3: a model in the IO namespace, broken messages, an annotation-driven model.
 */
public class SwiftSourceTest
{
    /**
     * Shared by every element the helpers make; mt103 sets its target namespace, so any test that
     * calls mt103 reads in that namespace.
     */
    private final DataModel model = new DataModel();

    /**
     * Every element made here has a maximum occurrence of 1; a min of 0 makes it optional, as
     * Block3 is.
     */
    private Element el(String name, int min, DataType type)
    {
        return new Element(name, min, 1, type, model);
    }

    private ComplexDataType cx(String name, String init, String term, Element... decls)
    {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        // A null initiator or terminator becomes a null array rather than an array holding null,
        // so the type then has no delimiter at that end.
        t.setInitiator(init == null ? null : new String[] {init});
        t.setTerminator(term == null ? null : new String[] {term});
        for (Element e : decls)
        {
            t.addElementDecl(e);
        }
        return t;
    }

    private StringDataType str(int min, int max)
    {
        StringDataType t = new StringDataType();
        // The bounds limit the value's length: str(6, 6) fixes Date at six characters and str(3,
        // 3) fixes Currency at three, which is how "240101EUR100,00" splits into 240101, EUR and
        // 100,00 with no separators.
        t.setMinSize(min);
        t.setMaxSize(max);
        return t;
    }

    /** MT103 in the IO namespace, as gaps/F.md model (a). */
    private Element mt103()
    {
        model.setTargetNamespace("http://www.c24.biz/IO/Test");
        return el("MT103", 1, cx("MT103", null, null,
            el("Block1", 1, cx("B1", "{1:", "}", el("Header", 1, str(1, 25)))),
            el("Block2", 1, cx("B2", "{2:", "}", el("Header", 1, str(1, 47)))),
            el("Block3", 0, cx("B3", "{3:", "}", el("F108", 1, cx("F108", "{108:", "}", el("MUR", 1, str(1, 16)))))),
            el("Block4", 1, cx("B4", "{4:\r\n", "-}",
                el("F20", 1, cx("F20", ":20:", "\r\n", el("Reference", 1, str(1, 16)))),
                el("F32A", 1, cx("F32A", ":32A:", "\r\n", el("Date", 1, str(6, 6)), el("Currency", 1, str(3, 3)),
                    el("Amount", 1, str(1, 15))))))));
    }

    private static ComplexDataObject read(SwiftSource s, Element e, String text) throws IOException
    {
        s.setReader(new StringReader(text));
        return s.readObject(e);
    }

    private static Object get(ComplexDataObject o, String path)
    {
        Object v = o;
        for (String n : path.split("/"))
        {
            // Each step but the last must give a ComplexDataObject, or the cast throws; the final
            // value is returned uncast, a String for the leaf fields here.
            v = ((ComplexDataObject) v).getElement(n);
        }
        return v;
    }

    @Test
    public void job1ReadsMT() throws IOException
    {
        SwiftSource s = new SwiftSource();
        ComplexDataObject o = read(s, mt103(),
            "{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n:20:REF123\r\n:32A:240101EUR100,00\r\n-}");
        assertEquals("F01BANKBEBBAXXX0000000000", get(o, "Block1/Header"));
        assertEquals("I103BANKDEFFXXXXN", get(o, "Block2/Header"));
        assertEquals("REF123", get(o, "Block4/F20/Reference"));
        assertEquals("240101|EUR|100,00", get(o, "Block4/F32A/Date") + "|" + get(o, "Block4/F32A/Currency") + "|"
            + get(o, "Block4/F32A/Amount"));
        // ready() being false shows the reader has consumed the whole message, including the
        // closing "-}".
        assertEquals(false, s.ready());
    }

    /** The first error reading the text: result, path, and offset line:column of the last good data. */
    private String error(String text) throws IOException
    {
        try
        {
            read(new SwiftSource(), mt103(), text);
            return "none";
        }
        catch (ParserException e)
        {
            // Only the first error is reported; offset, line and column place where it was found.
            ParserError pe = e.getErrors()[0];
            return pe.getResult() + " " + pe.getFieldName() + " " + pe.getOffset() + " " + pe.getLineNumber()
                + ":" + pe.getColumnNumber();
        }
    }

    @Test
    public void job2ReportsBrokenMessages() throws IOException
    {
        String head = "{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}";
        // Offsets count characters from 0: the two headers are 29 and 21 characters long, so 50 is
        // where Block4 should start, and column 51 is its 1-based position on the first line. With
        // nothing there, the required Block4 fails its cardinality.
        assertEquals(ValidationResultEnum.FAILED_CARDINALITY_TEST + " MT103/Block4 50 1:51", error(head));
        // The unknown tag ":2X:" is charged to the expected F20, at the offset where Block4 starts
        // rather than inside the block.
        assertEquals(ValidationResultEnum.SWIFT_INVALID_TAG_FOUND + " MT103/Block4/F20 50 1:51",
            error(head + "{4:\r\n:2X:REF123\r\n:32A:240101EUR100,00\r\n-}"));
        assertEquals(ValidationResultEnum.SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT + " MT103 91 4:3",
            error(head + "{4:\r\n:20:REF123\r\n:32A:240101EUR100,00\r\n-}XYZ"));
        // before any success (was a NullPointerException)
        assertEquals(ValidationResultEnum.SWIFT_BLOCK_NOT_FOUND + " MT103/Block1 0 1:1", error("X" + head));
    }

    /** Mended: block 3's limit stood on the end of its field 108, which could then not be read. */
    @Test
    public void readsBlock3WithNestedField() throws IOException
    {
        // Block3 is optional and here holds the nested "{108:MUR1}", whose "}" must be taken as
        // the end of field 108 before the next "}" closes block 3.
        ComplexDataObject o = read(new SwiftSource(), mt103(), "{1:F01ABCDFRPPAXXX0000012345}{2:I103DEUTDEFFXXXXN}"
            + "{3:{108:MUR1}}{4:\r\n:20:REF123\r\n:32A:240101EUR100,00\r\n-}");
        assertEquals("MUR1|REF123", get(o, "Block3/F108/MUR") + "|" + get(o, "Block4/F20/Reference"));
    }

    /** Mended: the tag was taken as five characters, whatever its length. */
    @Test
    public void takesTagUpToItsSecondColon() throws IOException
    {
        String head = "{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n";
        // A well-formed tag other than the expected ":20:" gives a field format error on F20. The
        // next case, ":2" with no second colon, gives an invalid-tag result; both are reported at
        // Block4's start.
        assertEquals(ValidationResultEnum.SWIFT_FIELD_FORMAT_ERROR + " MT103/Block4/F20 50 1:51",
            error(head + ":59:/FR76\r\n-}"));
        assertEquals(ValidationResultEnum.SWIFT_INVALID_TAG_FOUND + " MT103/Block4/F20 50 1:51", error(head + ":2"));
    }

    /** An element whose annotation gives its SWIFT tag. */
    private Element tag(String name, int min, String tag, DataType type)
    {
        Element e = el(name, min, type);
        Annotation a = new Annotation();
        // The tag travels as an AppInfo fragment in the element's annotation; this model sets no
        // initiators or terminators, so block and field markers come from these tags.
        a.addAppInfo(new AppInfo("<Tag value=\"" + tag + "\"></Tag>"));
        e.setAnnotation(a);
        return e;
    }

    /** The model has no namespace (was a NullPointerException). */
    @Test
    public void job3ReadsWhatSwiftSinkWrites() throws IOException
    {
        Element f32a = tag("F32A", 1, "32A", cx("F32A", null, null, el("Date", 1, str(6, 6)), el("Currency", 1,
            str(3, 3)), el("Amount", 1, str(1, 15))));
        // Block1 and Block2 are plain strings. F72 and Block5 are optional and absent from the
        // text, so the read must skip them and the write must leave them out.
        Element mt = el("MT103", 1, cx("MT103", null, null, tag("Block1", 1, "1", str(1, 25)), tag("Block2", 1, "2",
            str(1, 47)), tag("Block3", 0, "3", cx("B3", null, null, tag("F108", 0, "108", str(1, 16)))),
            tag("Block4", 1, "4", cx("B4", null, null, tag("F20", 1, "20", str(1, 16)), tag("F72", 0, "72", str(1, 16)),
            f32a)), tag("Block5", 0, "5", str(1, 9))));
        String text = "{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{3:{108:MUR}}{4:\r\n:20:REF123\r\n"
            + ":32A:240101EUR100,00\r\n-}";
        ComplexDataObject o = read(new SwiftSource(), mt, text);
        // The absent optional Block5 reads as null.
        assertEquals("MUR|REF123|EUR|100,00|null", get(o, "Block3/F108") + "|" + get(o, "Block4/F20") + "|"
            + get(o, "Block4/F32A/Currency") + "|" + get(o, "Block4/F32A/Amount") + "|" + o.getElement("Block5"));
        StringWriter w = new StringWriter();
        new SwiftSink(w).writeObject(o);
        // Equality with the input shows the sink writes back the same delimiters, CR LF pairs and
        // closing "-}" that the source consumed.
        assertEquals(text, w.toString());
    }
}
