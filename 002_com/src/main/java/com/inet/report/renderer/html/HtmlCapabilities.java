/*
 * Describes what the HTML output supports: no hyperlinks, group tree or certificates, pixel
 * indentation, and clipping only in single layout. It also hands out the renderer it was given as
 * text output. It builds report fonts, mapping generic family names through FontFamilies before
 * creating the AWT font.
 */
package com.inet.report.renderer.html;

import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.doc.BaseCapabilities;
import com.inet.report.renderer.doc.TextOutput;
import com.inet.report.renderer.doc.FontMetricsSource;

import java.awt.Font;

public class HtmlCapabilities extends BaseCapabilities {

    /**
     * Set by the constructor and later by setSingleLayout when HtmlDocumentWriter reads the
     * "single" layout property; supportsClipping returns it.
     */
    private boolean singleLayout;
    private TextOutput fontResolver;

    public HtmlCapabilities( boolean singleLayout, TextOutput fontResolver ) {
        this.singleLayout = singleLayout;
        this.fontResolver = fontResolver;
    }

    @Override
    public boolean supportsHyperlinks() {
        return false;
    }

    @Override
    public int getLineSpacing( int lineSpacing, boolean addUpperHalf ) {
        // Codes 1, 3 and 4 give 15, code 2 gives 45, and any other code gives 0; addUpperHalf adds
        // 75 on top, so code 2 with the flag yields 120.
        int add = addUpperHalf ? 75 : 0;
        switch( lineSpacing ) {
            case 1:
            case 3:
            case 4:
                return 15 + add;

            case 2:
                return 45 + add;
        }
        return 0 + add;
    }

    @Override
    public boolean supportsClipping() {
        return singleLayout;
    }

    public void setSingleLayout( boolean singleLayout ) {
        this.singleLayout = singleLayout;
    }

    @Override
    public TextOutput getTextOutput() {
        return fontResolver;
    }

    @Override
    public FontMetricsSource.IndentationMode getIndentationMode() {
        return FontMetricsSource.IndentationMode.Pixel;
    }

    @Override
    public boolean supportsGroupTree() {
        return false; // group tree is saved in a separate way
    }

    @Override
    public boolean supportsCertificates() {
        return false;
    }

    /**
     * Creates a font from the given parameters on html rendering
     * 
     * @param fontName
     *            font name
     * @param fontStyle
     *            font style
     * @param fontSize
     *            font size
     * @param charset
     *            font charset
     * @return new ReportFont font
     */
    @Override
    public ReportFont createTextLayout( String fontName, int fontStyle, int fontSize, String charset ) {
        String fontFamily = FontFamilies.resolveFontFamily( fontName );
        if( fontFamily == null ) {
            fontFamily = fontName;
        }

        // The AWT font is sized by HtmlUnits.twipsToPixel(fontSize), while AwtReportFont receives
        // the unconverted fontSize alongside it.
        Font font = new Font( fontFamily, fontStyle, HtmlUnits.twipsToPixel( fontSize ) );
        return new AwtReportFont( font, fontFamily, fontSize );
    }
}
