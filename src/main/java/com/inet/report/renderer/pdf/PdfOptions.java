package com.inet.report.renderer.pdf;

/**
 * Options for the creation of PDF documents
 *
 */
public class PdfOptions
{
    /**
     * PDF/A option
     */
    private boolean pdfA;

    /**
     * PDF/UA option
     */
    private boolean pdfU;

    /**
     * @param pdfA new value
     */
    public void setPdfA( boolean pdfA )
    {
        this.pdfA = pdfA;
    }

    /**
     * @return PDF/A option
     */
    public boolean isPdfA()
    {
        return pdfA;
    }

    /**
     * @param pdfU new value
     */
    public void setPdfU( boolean pdfU )
    {
        this.pdfU = pdfU;
    }

    /**
     * @return PDF/UA option
     */
    public boolean isPdfU()
    {
        return pdfU;
    }
    /**
     * @return sign PDF option
     */
    public boolean isSignPdf()
    {
        // The base class returns fixed values for signing, glyph replacement, compression, font
        // mapping and Asian encoding; only pdfA, pdfU and tagged hold state. PdfConfigOptions
        // reads these values from configuration instead.
        return false;
    }

    /**
     * @return replace missing glyph option
     */
    public boolean isReplaceMissingChar()
    {
        return true;
    }

    /**
     * @return compress PDF option
     */
    public boolean isCompressed()
    {
        return false;
    }

    /**
     * @return map PDF font option
     */
    public boolean isMapToAdobeFonts()
    {
        return true;
    }

    /**
     * @return PDF asian font encoding option
     */
    public int getAsianFontEncoding()
    {
        return 932;
    }

    /**
     * @return true if to write tagged pdf and to translate report elements to struct tree.
     */
    public boolean isTagged()
    {
        // There is no setter, so this is false unless a subclass overrides isTagged.
        return tagged;
    }

    /**
     * If true, write a tagged PDF and translate report elements to struct tree.
     */
    private boolean tagged;
}
