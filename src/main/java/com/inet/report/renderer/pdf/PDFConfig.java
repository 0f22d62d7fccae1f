package com.inet.report.renderer.pdf;

/**
 * Contains some settings to configure the PDF rendering.
 */
public class PDFConfig
{

    /**
     * Default code page used when no other one is configured, also as fallback in subclasses.
     */
    protected static final int DEFAULT_CODEPAGE = 932;

    private boolean pdfa;

    private boolean linear;

    private boolean tagged;

    /**
     * Sets whether PDF/A output should be created.
     * 
     * @param pdfa true if PDF/A should be set
     */
    public void setPDFA( boolean pdfa )
    {
        this.pdfa = pdfa;
    }

    /**
     * @return true if PDF/A is set
     */
    public boolean isPDFA()
    {
        return pdfa;
    }

    /**
     * sets the linear property of the document
     * 
     * @param linear true if the document should be Linear.
     */
    public void setLinear( boolean linear )
    {
        this.linear = linear;
    }

    /**
     * @return true if linear is set
     */
    public boolean isLinear()
    {
        return linear;
    }

    /**
     * @return true if PDF Signature should be enabled
     */
    public boolean isSignatureEnabled()
    {
        // Signing is off in this base class; subclasses may override.
        return false;
    }

    /**
     * Returns if the PDF Canvas makes font mappings for Unicode fonts to PDF fonts.
     * <p>
     * Default to true.
     * 
     * @return true for replace missing chars
     */
    public boolean isReplaceMissingChars()
    {
        return true;
    }

    /**
     * Returns if the PDF generation should be compressed or not.
     * <p>
     * Default to false.
     * 
     * @return true if the generated PDF should be compressed.
     */
    public boolean isCompression()
    {
        // Output stays uncompressed unless a subclass overrides.
        return false;
    }

    /**
     * Returns if fonts should be mapped to Adobe fonts.
     * <p>
     * Default to true.
     * 
     * @return true to map adobe fonts
     */
    public boolean isMapAdobeFonts()
    {
        return true;
    }

    /**
     * Default encoding for asian output
     * <p>
     * Default to 932
     * 
     * @return the encoding for asian output
     */
    public int getAsianEncodingCodePage()
    {
        // Subclasses may read the code page from their own configuration.
        return DEFAULT_CODEPAGE;
    }

    /**
     * Sets whether the structure should be created.
     *
     * @param tagged true if the PDFPage should is to be tagged according to ISO 32000-1.
     */
    public void setCreateStructure( boolean tagged )
    {
        this.tagged = tagged;
    }

    /**
     * @return true if the PDFPage should is to be tagged according to ISO 32000-1.
     */
    public boolean isCreateStructure()
    {
        return tagged;
    }

}
