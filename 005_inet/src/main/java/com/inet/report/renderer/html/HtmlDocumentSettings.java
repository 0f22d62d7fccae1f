package com.inet.report.renderer.html;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CachedFontLayout;
import com.inet.report.renderer.doc.FontProviderBase;
import com.inet.report.renderer.doc.RenderContext;

/**
 * Store settings which are valid for one document. 
 *
 */
public class HtmlDocumentSettings extends FontProviderBase
{

    private boolean singleLayout;

    /**
     * Create a new instance of this settings object.
     * 
     * @param singleLayout <code>true</code> to force a single page layout. Lines may be draw immediately before drawing
     *            a text.
     */
    public HtmlDocumentSettings( boolean singleLayout )
    {
        this.singleLayout = singleLayout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRightToLeft()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSpacing( int id, boolean withBorder )
    {
        // Spacing is in twips at 15 twips per pixel, and a border adds 75 twips (5 pixels). Ids 1,
        // 3 and 4 give 1 pixel, id 2 gives 3 pixels, and any other id gives only the border.
        int border = withBorder ? 75 : 0;

        switch( id )
        {
            case 1:
            case 3:
            case 4:
                return 15 + border; // 1pix
            case 2:
                return 45 + border; // 3pix
            default:
                return border;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnderlined()
    {
        // in single layout render the underline immediately
        return singleLayout;
    }

    /**
     * Change the fact, if the lines should be draw immediately before drawing the text. This may be used for the
     * renderer.
     * 
     * @param value the new state.
     */
    public void setSingleLayout( boolean value )
    {
        this.singleLayout = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderContext.RenderMode getRenderMode()
    {
        return RenderContext.RenderMode.Pixel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTransparent()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapping()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CachedFontLayout createFontSettings( String font, int size, int style, String stylesss )
        throws ReportException
    {
        // Generic names such as "serif" are replaced by the family resolved from the installed
        // fonts. Other names pass unchanged.
        String newFontFamily = HtmlFontMapper.resolveFontFamily( font );
        if( newFontFamily == null )
        {
            newFontFamily = font;
        }
        return super.createFontSettings( newFontFamily, size, style, stylesss );
    }

}
