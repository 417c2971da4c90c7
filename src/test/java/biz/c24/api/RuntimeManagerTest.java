/*
 * Checks that the shared RuntimeManager refuses a status check while no license is loaded, rejects
 * unreadable license data with a "cannot be read" message, and still refuses afterwards.
 */
package biz.c24.api;

import static org.junit.Assert.*;

import biz.c24.io.api.data.ComplexDataType;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RuntimeManagerTest
{
    @Test
    public void refusesWithoutALicense() throws Exception
    {
        ComplexDataType type = new ComplexDataType();
        try
        {
            RuntimeManager.getInstance().checkStatus(type);
            fail("checked without a license");
        }
        catch (LicenseException e)
        {
            assertEquals("No license found", e.getMessage());
        }
        try
        {
            RuntimeManager.getInstance().setRuntimeLicense(new ByteArrayInputStream("not a license".getBytes()));
            fail("loaded bad license data");
        }
        catch (LicenseException e)
        {
            assertTrue(e.getMessage().startsWith("The license cannot be read"));
        }
        // The check is repeated because the manager is a single shared instance; this proves the
        // rejected data did not become the current license.
        try
        {
            RuntimeManager.getInstance().checkStatus(type);
            fail("checked after bad license data");
        }
        catch (LicenseException e)
        {
        }
    }
}
