package com.inet.report.renderer.pdf;

/**
 * Options used by the PDF-Renderer
 */
public class PdfRenderOptions {

    /**
     * All three flags default to false.
     */
    private boolean encrypted;

    private boolean useEmbeddedFonts;

    private boolean tagged;

    /**
     * @param encrypted Whether PdfRenderer should generate encrypted PDF.
     */
    public void setEncrypted( boolean encrypted ) {
        this.encrypted = encrypted;
    }

    /**
     * @return Whether PdfRenderer should generate encrypted PDF.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * @param useEmbeddedFonts Whether PdfRenderer should used TrueType embedding or not.
     */
    public void setUseEmbeddedFonts( boolean useEmbeddedFonts ) {
        this.useEmbeddedFonts = useEmbeddedFonts;
    }

    /**
     * @return Whether PdfRenderer should used TrueType embedding or not.
     */
    public boolean isUseEmbeddedFonts() {
        return useEmbeddedFonts;
    }

    /**
     * Whether the PDF should be digitally signed.
     * 
     * @return {@code true} to enable digital signature; {@code false} otherwise.
     */
    public boolean isSignPdfEnabled() {
        // The base class returns fixed values; ConfigPdfRenderOptions overrides them with
        // configured ones.
        return false;
    }

    /**
     * Whether missing characters may be replaced.
     * 
     * @return {@code true} if replacement is on; {@code false} otherwise.
     */
    public boolean isReplaceMissingChar() {
        return true;
    }

    /**
     * Whether the PDF should be compressed.
     * 
     * @return {@code true} if PDFs will be compressed; {@code false} otherwise.
     */
    public boolean isCompressed() {
        return false;
    }

    /**
     * Whether fonts are mapped to the Adobe fonts.
     * 
     * @return false, if fonts should be directly used, not mapped to Adobe fonts
     */
    public boolean isMapToAdobeFonts() {
        return true;
    }

    /**
     * Returns the Asian font encoding as a Windows code page.
     * 
     * @return the code page, 932 (Japanese Shift JIS) by default
     */
    public int getAsianFontEncoding() {
        // Used when no configuration is consulted.
        return 932;
    }

    /**
     * Whether the PDF should contain logical structure data.
     * 
     * @return {@code true} to write logical structure data.
     */
    public boolean isTagged() {
        // This class has no setter for tagged, so it stays false unless a subclass overrides it.
        return tagged;
    }
}
