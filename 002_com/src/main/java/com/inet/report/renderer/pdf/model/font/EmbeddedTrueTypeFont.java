package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.FontSubsetEncoder;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.RendererFactory;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObjectFactory;

import java.util.Hashtable;

import javax.annotation.Nonnull;

/**
 * Font instance with an embedded true type font program.
 */
public class EmbeddedTrueTypeFont extends AbstractTrueTypeFont {

    /**
     * Font data used for this font
     */
    private GlyphMetrics fontData;

    private FontCache fontOptions;

    private Hashtable fontProperties;

    public EmbeddedTrueTypeFont(PdfDocument pdf, long charset, int style, String fontname, @Nonnull GlyphMetrics fontData, FontCache fontOptions, Hashtable fontProperties,
            PdfObjectFactory objects) {
        // The fields are assigned before initialize because createFontDescriptor, createCharWidths
        // and appendStyleSuffix read them.
        super(pdf, charset, style, 6, fontname);
        this.fontData = fontData;
        this.fontOptions = fontOptions;
        this.fontProperties = fontProperties;
        initialize(objects);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.font.AbstractTrueTypeFont#getFontProgram()
     */
    @Override
    protected byte[] getFontProgram() {
        // The WinAnsi widths come from the embedded font data itself.
        return fontData.buildWidthArray().toByteArray();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.font.AbstractTrueTypeFont#createFontDescriptor()
     */
    @Override
    protected FontDescriptor createFontDescriptor() {
        return new FontDescriptor(getDocument(), getEncodedName(), fontData);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.pdf.model.font.AbstractTrueTypeFont#createCharWidths()
     */
    @Override
    protected FontSubsetEncoder createCharWidths() {
        return new FontSubsetEncoder(fontData.getFont());
    }

    /**
     * find a system font which matches the style and size of this embedded font.
     * 
     * @param name the font name
     * @param size the font size
     * @see com.inet.report.renderer.pdf.model.FontResource#loadFont(java.lang.String, int)
     */
    @Override
    public ReportFont loadFont(String name, int size) {
        return RendererFactory.getInstance().getEngine().findFontWithOptions(name, getStyle(), size, true, fontOptions, fontProperties);
    }

    /**
     * Use the PostScript name for the matching system font.
     */
    @Override
    protected String appendStyleSuffix(String baseNameStyle) {

        // The given name is ignored. The name and the italic flag come from the font data, bold from
        // the report style; bold is bit 1 and italic bit 2 of the index into STYLE_SUFFIXES.
        String name = fontData.getFontName();

        int style = 0;
        if (fontData.isItalic()) {
            style |= 2;
        }
        if ((getStyle() & 1) != 0) {
            style++;
        }
        if (style != 0) {
            name += ',' + STYLE_SUFFIXES[style];
        }
        return name;
    }
}
