package biz.c24.api;

import biz.c24.ProductType;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A runtime licence, read from its serialized form by {@link #load(InputStream)}.
 */
public class License implements Serializable
{
    /**
     * The licence of each product, keyed by {@link ProductType}.
     */
    private Map productLicenses = new HashMap();

    private boolean referenceImplementation;

    private boolean c24Licensee;

    /**
     * Reads a licence from a stream.
     * @param in The stream holding the serialized licence.
     * @return The licence.
     * @throws LicenseException If there is no stream or it does not hold a licence.
     */
    public static License load(InputStream in) throws LicenseException
    {
        if (in == null)
        {
            throw new LicenseException("No license found");
        }
        try
        {
            return (License) new ObjectInputStream(in).readObject();
        }
        catch (Exception e)
        {
            throw new LicenseException("The license cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the licence of a product.
     * @param product The product.
     * @return The product's licence, or null if the licence does not cover it.
     */
    public ProductLicense getProductLicense(ProductType product)
    {
        return (ProductLicense) productLicenses.get(product);
    }

    /**
     * Returns true if this licence is for a reference implementation, which times out.
     * @return <code>true</code> for a reference implementation licence.
     */
    public boolean isReferenceImplementation()
    {
        return referenceImplementation;
    }

    /**
     * Returns true if the licensee may use every model.
     * @return <code>true</code> if every model is permitted.
     */
    public boolean isC24Licensee()
    {
        return c24Licensee;
    }

    /**
     * The licence of one product.
     */
    public static class ProductLicense implements Serializable
    {
        /**
         * Model unique IDs (or roll-up keys) mapped to the <code>String[]</code> of what they permit.
         */
        private Map permissions = new HashMap();

        private String textualLicense;

        /**
         * Returns a copy of the permissions, model unique IDs mapped to <code>String[]</code>.
         * @return The permissions.
         */
        public Map permissions()
        {
            return new HashMap(permissions);
        }

        /**
         * Returns the licence's text.
         * @return The text.
         */
        public String getTextualLicense()
        {
            return textualLicense;
        }
    }
}
