package biz.c24.io.example;

import biz.c24.io.api.data.*;
import biz.c24.io.api.presentation.JsonSink;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.SwiftSource;
import biz.c24.io.api.presentation.XMLSink;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example of the library: builds a small SWIFT MT103-like model in code, reads a message from the
 * file named by the first argument (standard input if none), validates it and writes it to
 * standard output as XML and as JSON. The README's "Example" section shows how to run it.
 */
public class SwiftExample
{
    private static final DataModel MODEL = new DataModel();

    /** An element of the model with a given type, occurring min..1 times. */
    private static Element el(String name, int min, DataType type)
    {
        return new Element(name, min, 1, type, MODEL);
    }

    /** A sequence of elements between an initiator and a terminator. */
    private static ComplexDataType seq(String name, String initiator, String terminator, Element... decls)
    {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setInitiator(initiator == null ? null : new String[] {initiator});
        t.setTerminator(terminator == null ? null : new String[] {terminator});
        for (Element e : decls)
        {
            t.addElementDecl(e);
        }
        return t;
    }

    /** A string of min to max characters, matching a pattern if one is given. */
    private static StringDataType str(int min, int max, String pattern)
    {
        StringDataType t = new StringDataType();
        t.setMinSize(min);
        t.setMaxSize(max);
        t.setPatternMatch(pattern);
        return t;
    }

    /**
     * Reads, validates and writes one message.
     * @param args the message file, or none for standard input
     * @throws Exception if the message cannot be read, is invalid or cannot be written
     */
    public static void main(String[] args) throws Exception
    {
        // Models in this namespace are read by the runtime's own SWIFT parser.
        MODEL.setTargetNamespace("http://www.c24.biz/IO/Example");
        Element mt103 = el("MT103", 1, seq("MT103", null, null,
            el("Block1", 1, seq("Block1", "{1:", "}", el("Header", 1, str(1, 25, null)))),
            el("Block2", 1, seq("Block2", "{2:", "}", el("Header", 1, str(1, 47, null)))),
            el("Block4", 1, seq("Block4", "{4:\r\n", "-}",
                el("F20", 1, seq("F20", ":20:", "\r\n", el("Reference", 1, str(1, 16, null)))),
                el("F32A", 1, seq("F32A", ":32A:", "\r\n", el("Date", 1, str(6, 6, "[0-9]{6}")),
                    el("Currency", 1, str(3, 3, "[A-Z]{3}")), el("Amount", 1, str(1, 15, "[0-9]+,[0-9]*"))))))));

        Logger.getRootLogger().setLevel(Level.WARN); // leave out the parser's debug messages
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        SwiftSource source = new SwiftSource(in);
        source.setEndOfDataRequired(false); // allow a line end after the message
        ComplexDataObject message = source.readObject(mt103);
        in.close();

        Writer out = new OutputStreamWriter(System.out, "UTF-8");
        out.write("Valid: " + message.validate() + "\n\nXML:\n");
        write(new XMLSink(), out, message);
        out.write("\n\nJSON:\n");
        write(new JsonSink(), out, message);
        out.write("\n");
        out.flush();
    }

    private static void write(Sink sink, Writer out, ComplexDataObject message) throws Exception
    {
        sink.setWriter(out);
        sink.writeObject(message);
    }
}
