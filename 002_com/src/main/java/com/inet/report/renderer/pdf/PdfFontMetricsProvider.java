package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.ReportFontMetrics;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BaseCapabilities;
import com.inet.report.renderer.pdf.interactive.RadioButtons;
import com.inet.report.util.TwipsConverter;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * This is a simple wrapper to return the font metric correctly. It can be set
 * for a thread local instance of the report.
 */
public class PdfFontMetricsProvider extends BaseCapabilities {

    private FontRegistry fontRegistry;

    private PageNavigator navigator;

    private final boolean enabled;

    /**
     * Create a new instance of the font metric provider.
     * 
     * @param fontRegistry the font registry to serialize all access to font to
     *            one thread
     * @param navigator the navigator the valid informations in progressState
     */
    public PdfFontMetricsProvider( @Nonnull FontRegistry fontRegistry, PageNavigator navigator, boolean useFonts ) {
        this.navigator = navigator;
        this.fontRegistry = fontRegistry;
        this.enabled = useFonts;
    }

    @Override
    public boolean isWithoutProgressState() {
        return navigator.getProgressState() == null;
    }

    @Override
    public boolean isFontMetricsSupported() {
        return true;
    }

    @Override
    public int adjustSize( int certainWidth, int certainHeight, String[] lines, TextAttributes textAttributes ) {
        switch( certainHeight ) {
            case 3: {
                int lineHeight = RadioButtons.scaleByLineHeight(lines.length,  textAttributes );
                return Math.max( certainWidth, lineHeight );
            }
            default:
                // not supported
        }
        return certainWidth;
    }

    @Override
    public ReportFont getReportFont( String fontName, int fontStyle, int fontSize, String charset ) throws ReportException {
        return fontRegistry.getFontObject( fontName, fontStyle, fontSize, charset, navigator.getFontContext() );
    }

    @Override
    public boolean isUseFonts() {
        return enabled;
    }
    
    
    @Override
    public boolean isTextLayoutSupported() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.BaseCapabilities#getFontMetrics(java.awt.Font)
     */
    @Override
    public FontMetrics getFontMetrics( Font font ) {
            try {
                int fontstyle = font.getStyle();
                int fontsize = TwipsConverter.toTwipsFromPixels( font.getSize());
                ReportFont reportFont = getReportFont( font.getName(), fontstyle, fontsize, "" );
                return new ReportFontMetrics(reportFont);
            } catch( ReportException e ) {
                BaseUtils.error( "Cannot create FontMetrics for font "+font+". Using default." );
                BaseUtils.error( e );
            }
        return super.getFontMetrics( font );
    }

    
}
