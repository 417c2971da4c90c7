/*
 * Tests the test framework in three parts: a user's C24Test subclass run under JUnit, the
 * TestRunner's printed summary, and the SourceSinkType registry that builds each format's Source
 * and Sink by name. OrderTest supplies a passing test, and its WrongMessage subclass supplies one
 * whose expected message cannot match.
 */
package biz.c24.io.api.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Jobs 1-3: a user's C24Test, the TestRunner summary and the format registry.
 */
public class TestFrameworkTest
{
    @Test
    public void userTestPassesAndFailsOnAnotherMessage()
    {
        assertTrue(JUnitCore.runClasses(OrderTest.class).wasSuccessful());
        Result result = JUnitCore.runClasses(OrderTest.WrongMessage.class);
        // WrongMessage adds another expected message for /Order/line[3]/code, so exactly one
        // failure results, and its message pairs that expectation with the message actually
        // recorded.
        assertEquals(1, result.getFailureCount());
        assertEquals("Incorrect failure message recorded for location: /Order/line[3]/code expected:<[wrong]> but was:"
            + "<[The data 'de' does not match the XML Schema pattern [A-Z]{3}]>", result.getFailures().get(0).getMessage());
    }

    @Test
    public void runnerSkipsMissingClassesAndSummarises()
    {
        // An unloadable class name is reported and skipped; the remaining class still runs as one
        // test, and the summary ends OK.
        assertEquals("Error loading test class: no.Such\n\n\nOK (1 test)\n", run(OrderTest.class.getName(), "no.Such"));
        assertTrue(run(OrderTest.WrongMessage.class.getName()).startsWith("\n\nFAILURES!!!\nTests run: 1,  Failures: 1\n"
            + " - test(biz.c24.io.api.test.OrderTest$WrongMessage): Incorrect failure message recorded"));
    }

    private static String run(final String... classNames)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured by swapping System.out; the finally block restores the original even
        // if the runner throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try
        {
            new TestRunner()
            {
                {
                    // The anonymous subclass's initializer block adds the names in order before
                    // run is called.
                    for (String name : classNames)
                    {
                        addClassName(name);
                    }
                }
            }.run();
        }
        finally
        {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void registryCreatesEachFormatsSourceAndSink()
    {
        StringBuilder made = new StringBuilder();
        for (SourceSinkType type : SourceSinkType.values())
        {
            Source source = SourceSinkType.createSource(type.getName(), getClass().getClassLoader());
            Sink sink = SourceSinkType.createSink(type.getName(), getClass().getClassLoader());
            // The registry returns null for a format with no source or sink, recorded here as
            // "null".
            made.append(type).append('=').append(source == null ? null : source.getClass().getSimpleName())
                .append('/').append(sink == null ? null : sink.getClass().getSimpleName()).append(';');
        }
        assertEquals("Textual=TextualSource/TextualSink;XML=XMLSource/XMLSink;Binary=BinarySource/BinarySink;"
            + "Spreadsheet=SSSource/SSSink;HTML=null/null;Database=null/null;"
            + "Java Class=JavaClassSource/JavaClassSink;Interchange=null/InterchangeSink;"
            + "Tag Value Pair=null/TagValuePairSink;JSON=JsonSource/JsonSink;SWIFT=SwiftSource/SwiftSink;"
            + "FIX=FIXSource/null;Marshalling Disabled=null/null;", made.toString());
        // The source list holds exactly the types that produced a source above; the sink list
        // leaves out Java Class and Interchange, though each produced a sink.
        assertEquals("[Textual, XML, Binary, Spreadsheet, JSON, SWIFT, FIX]", SourceSinkType.getEnumListSource(true).toString());
        assertEquals("[Textual, XML, Binary, Spreadsheet, Tag Value Pair, JSON, SWIFT]",
            SourceSinkType.getEnumListSink(true).toString());
    }
}
