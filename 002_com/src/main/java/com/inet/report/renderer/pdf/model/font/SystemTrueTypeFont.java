package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.FontSubsetEncoder;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.RendererFactory;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObjectFactory;
import com.inet.report.util.MemoryStream;

/**
 * A font matching some font image from the system
 */
public class SystemTrueTypeFont extends AbstractTrueTypeFont {
    /**
     * The size of the font
     */
    private final int fontSize;

    /**
     * @param pdf
     * @param charset
     * @param style
     * @param fontname
     */
    public SystemTrueTypeFont(PdfDocument pdf, long charset, int style, String fontname, int fontSize, PdfObjectFactory objects) {
        // fontSize is set before initialize because createCharWidths loads the system font at this
        // size.
        super(pdf, charset, style, 7, fontname);
        this.fontSize = fontSize;
        initialize(objects);
    }

    /**
     * 
     * @see com.inet.report.renderer.pdf.model.FontResource#loadFont(java.lang.String, int)
     */
    @Override
    public ReportFont loadFont(String name, int size) {
        return RendererFactory.getInstance().getEngine().findFont(name, getStyle(), size, true);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.font.AbstractTrueTypeFont#createFontDescriptor()
     */
    @Override
    protected FontDescriptor createFontDescriptor() {
        return new FontDescriptor(getDocument(), getEncodedName(), this);
    }

    /**
     * Get the font size.
     * 
     * @return The size of the font
     */
    public int getFontSize() {
        return fontSize;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.font.AbstractTrueTypeFont#createCharWidths()
     */
    @Override
    protected FontSubsetEncoder createCharWidths() {
        // The cast requires the engine to return an AwtReportFont for this name. Any other
        // ReportFont type throws ClassCastException.
        return new FontSubsetEncoder((AwtReportFont) loadFont(getFontName(), fontSize));
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.font.AbstractTrueTypeFont#getFontProgram()
     */
    @Override
    protected byte[] getFontProgram() {
        // The font is looked up again on every call, and the widths come from the matching system
        // font.
        MemoryStream ms = ((AwtReportFont) loadFont(getFontName(), fontSize)).createWidthArray();
        return ms.toByteArray();
    }

}
