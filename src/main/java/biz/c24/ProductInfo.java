package biz.c24;

/**
 * Describes a product: its type, editions, components and version.
 */
public interface ProductInfo
{
    /**
     * Returns the product type.
     * @return The product type.
     */
    public ProductType getProductType();

    /**
     * Returns the product's editions.
     * @return The editions.
     */
    public EditionType[] getEditionTypes();

    /**
     * Returns the product's components.
     * @return The components.
     */
    public ComponentType[] getComponentTypes();

    /**
     * Returns the product's version.
     * @return The version.
     */
    public String getVersion();

    /**
     * Returns true if free text is allowed.
     * @return <code>true</code> if free text is allowed.
     */
    public boolean isFreeTextAllowed();

    /**
     * Returns true if edition is allowed.
     * @return <code>true</code> if edition is allowed.
     */
    public boolean isEditionAllowed();

    /**
     * Returns true if OEM is allowed.
     * @return <code>true</code> if OEM is allowed.
     */
    public boolean isOEMAllowed();
}
