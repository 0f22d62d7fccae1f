package com.inet.report;

/**
 * Hyperlink properties of a report object.
 */
public interface HyperlinkProperties {
    /**
     * Values for getHyperlinkType and setHyperlinkType. NO_HYPERLINK (0) means the object has no
     * link.
     */
    public final static int NO_HYPERLINK = 0;
    public final static int FILE_HYPERLINK = 1;
    public final static int WEBSITE_HYPERLINK = 2;
    public final static int EMAIL_HYPERLINK = 3;
    /**
     * The link target is taken from the value of a field rather than from a fixed address.
     */
    public final static int FIELD_VALUE_HYPERLINK = 4;

    /**
     * Returns the Hyperlink-Type
     * @return the Hyperlink-Type
     */
    public int getHyperlinkType();

    /**
     * Sets the Hyperlink-Type
     * @param hyperlinkType
     */
    public void setHyperlinkType( int hyperlinkType );

    /**
     * Sets the Formula for the dynamic Hyperlink-Webaddress.
     * @param webSiteAddressFormula
     */
    public void setWebSiteAddressFormula( FormulaField webSiteAddressFormula );

    /**
     * Returns the Formula for the Hyperlink-Url
     * @return the Formula for the Hyperlink-Url
     */
    public FormulaField getHyperlinkUrlFormula();

    /**
     * Sets the Formula for the Hyperlink-Url
     * @param newFormel
     */
    public void setHyperlinkUrlFormula( FormulaField newFormel );

    /**
     * Sets the Url for this Hyperlink.
     * @param client
     */
    public void setHyperlinkUrl( String client );

    /**
     * Returns the Url for this Hyperlink
     * @return the Url for this Hyperlink
     */
    public String getHyperlinkUrl();

    /**
     * Returns the Formula for the dynamic Address.
     * @return the Formula for the dynamic Address
     */
    public FormulaField getWebSiteAddressFormel();
}
