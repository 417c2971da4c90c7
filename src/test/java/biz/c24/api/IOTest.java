/*
 * Checks that IO.main prints the build properties, and that IO's product description reports its
 * product type, edition, component count and component descriptions. The first test captures
 * standard output by swapping System.out, so it must restore the stream itself.
 */
package biz.c24.api;

import static org.junit.Assert.*;

import biz.c24.EditionType;
import biz.c24.ProductInfo;
import biz.c24.ProductType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IOTest
{
    @Test
    public void printsBuildInformation()
    {
        // Keep the real stream so the finally block can put it back even if main throws; otherwise
        // later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try
        {
            IO.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String printed = bytes.toString();
        assertTrue(printed, printed.contains("build.version=" + IO.getBuildVersion()));
        assertTrue(printed.contains("build.time=" + IO.getBuildTime()));
        assertTrue(printed.contains("build.jdk=" + IO.getBuildJDK()));
        assertTrue(printed.contains("build.os=" + IO.getBuildOS()));
        assertEquals(System.getProperty("java.version"), IO.getBuildJDK());
        assertEquals(IO.getBuildVersion().toString(), IO.getInstance().getVersion());
    }

    @Test
    public void describesTheProduct()
    {
        ProductInfo info = IO.getInstance();
        assertSame(ProductType.getInstance("IO"), info.getProductType());
        assertEquals(EditionType.ENTERPRISE, info.getEditionTypes()[0]);
        assertEquals(19, info.getComponentTypes().length);
        // A component with a description of its own returns it, while the VCS_SVN case shows that
        // a component without one falls back to its key.
        assertEquals("S.W.I.F.T.", IO.getDescription(IO.PRODUCT_COMPONENT_SWIFT));
        assertEquals(IO.PRODUCT_COMPONENT_VCS_SVN.getKey(), IO.getDescription(IO.PRODUCT_COMPONENT_VCS_SVN));
    }
}
