/*
 * Checks that VersionNumber parses, prints, orders and compares dotted release, major and minor
 * versions with beta, branch and snapshot suffixes, and rejects malformed input.
 */
package biz.c24;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionNumberTest
{
    @Test
    public void parsesAndPrintsAVersion()
    {
        VersionNumber v = VersionNumber.parseVersionNumber("3.4.1b02_dev");
        assertEquals(3, v.getRelease());
        assertEquals(4, v.getMajorVersion());
        assertEquals(1, v.getMinorVersion());
        assertTrue(v.isBeta());
        assertEquals(2, v.getBetaVersion());
        assertEquals("dev", v.getBranch());
        assertEquals("3.4.1b02_dev", v.toString());
        StringBuilder components = new StringBuilder();
        for (int i = 0; i < v.getComponentCount(); i++)
        {
            components.append(v.getComponent(i));
        }
        // The component count is expected to be 3, giving the release, major and minor numbers in
        // that order.
        assertEquals("341", components.toString());
        assertTrue(VersionNumber.parseVersionNumber("1.0.0-SNAPSHOT").isSnapshot());
        // A minor version of 10000 is expected to carry into the major version, printing as 1.3.0.
        assertEquals("1.3.0", VersionNumber.parseVersionNumber("1.2.10000").toString());
        assertNull(VersionNumber.parseVersionNumber(null));
    }

    @Test
    public void ordersVersions()
    {
        VersionNumber a = VersionNumber.parseVersionNumber("3.4.1");
        VersionNumber b = VersionNumber.parseVersionNumber("3.4.2");
        VersionNumber c = VersionNumber.parseVersionNumber("3.5.0");
        assertTrue(a.compareTo(b) < 0);
        assertTrue(b.compareTo(c) < 0);
        assertTrue(c.compareTo(a) > 0);
        assertEquals(a, VersionNumber.parseVersionNumber("3.4.1"));
        // A branch suffix alone is expected to make two versions unequal.
        assertFalse(a.equals(VersionNumber.parseVersionNumber("3.4.1_dev")));
        assertEquals(a, a.clone());
    }

    @Test
    public void rejectsMalformedVersions()
    {
        // Each string is expected to throw VersionNumberFormatException with the input in its
        // message; fail is reached only if parsing succeeds.
        String[] bad = {"3.4", "3.4.x", "3.4.1_", "a.b.c"};
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                VersionNumber.parseVersionNumber(bad[i]);
                fail(bad[i]);
            }
            catch (VersionNumberFormatException e)
            {
                assertTrue(e.getMessage().contains(bad[i]));
            }
        }
        try
        {
            // A release of 100 is expected to be rejected with IllegalArgumentException.
            VersionNumber.parseVersionNumber("100.0.0");
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
    }
}
