/*
 * Gathers the CSS classes for one HTML render process. Each cache maps a key, such as an
 * adornment, font context, paragraph format or position, to a class name on request and later
 * writes the rules it has collected. Callers ask for names while rendering and call the write
 * methods when the style sheet is emitted. resetStyles empties every cache. Group sections are
 * kept in a separate list and written as boxes with a top offset in pixels.
 */
package com.inet.report.renderer.html;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.cssstyles.AdornmentStyleCache;
import com.inet.report.renderer.html.cssstyles.CellAdornmentStyleCache;
import com.inet.report.renderer.html.cssstyles.ElemSizeStyleCache;
import com.inet.report.renderer.html.cssstyles.FontContextStyleCache;
import com.inet.report.renderer.html.cssstyles.GlyphPropStyleCache;
import com.inet.report.renderer.html.cssstyles.IntStyleCache;
import com.inet.report.renderer.html.cssstyles.ParagraphStyleCache;
import com.inet.report.renderer.html.cssstyles.PositionStyleCache;
import com.inet.report.renderer.html.cssstyles.SectionStyleCache;
import com.inet.report.renderer.html.cssstyles.StyleCacheBase;
import com.inet.report.renderer.html.tree.Section2;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Collecting all style sheet definitions of a HTML render process.
 */
public class HtmlStyleSheet
{
    /**
     * Created by the first addGroupStyle. resetStyles leaves it untouched.
     */
    private List<Section2> groupStyles;
    
    /**
     * The field names do not follow the cache types. For example, lineStyleName uses shapeStyles,
     * a PositionStyleCache, and elemSizeStyleName uses colorStyles, an ElemSizeStyleCache.
     */
    private AdornmentStyleCache fontStyles = new AdornmentStyleCache();
    private CellAdornmentStyleCache borderStyles = new CellAdornmentStyleCache();
    private ElemSizeStyleCache colorStyles = new ElemSizeStyleCache();
    private FontContextStyleCache textStyles = new FontContextStyleCache();
    private GlyphPropStyleCache sizeStyles = new GlyphPropStyleCache();
    private IntStyleCache paintStyles = new IntStyleCache();
    private SectionStyleCache imageStyles = new SectionStyleCache();
    private ParagraphStyleCache lineStyles = new ParagraphStyleCache();
    private PositionStyleCache shapeStyles = new PositionStyleCache();

    /**
     * resetStyles resets only the caches listed here, so a new cache must be added to this array
     * to be reset with the others.
     */
    private StyleCacheBase[] allStyles = new StyleCacheBase[] { fontStyles, borderStyles, colorStyles, textStyles,
            sizeStyles, paintStyles, imageStyles, lineStyles, shapeStyles };

    /**
     * Instances are only made through create.
     */
    private HtmlStyleSheet()
    {
    }

    /**
     * @return a new style sheet
     */
    @Nonnull
    static HtmlStyleSheet create()
    {
        return new HtmlStyleSheet();
    }

    /**
     * Same as {@link AdornmentStyleCache#getAdornmentStyleName(Adornment)}.
     */
    String fontStyleName( Adornment font )
    {
        return fontStyles.getAdornmentStyleName( font );
    }

    /**
     * Same as {@link CellAdornmentStyleCache#getCellAdornmentStyleName(CellAdornment)}.
     */
    String borderStyleName( CellAdornment adorment )
    {
        return borderStyles.getCellAdornmentStyleName( adorment );
    }

    /**
     * Same as {@link PositionStyleCache#getPositionStyleName(HtmlLocatable)}.
     */
    String lineStyleName( HtmlLocatable methods )
    {
        // The name comes from the PositionStyleCache held in shapeStyles, not from lineStyles.
        return shapeStyles.getPositionStyleName( methods );
    }

    /**
     * Same as {@link ElemSizeStyleCache#getElemSizeStyleName(HtmlSizedElement)}.
     */
    String elemSizeStyleName( HtmlSizedElement element )
    {
        return colorStyles.getElemSizeStyleName( element );
    }

    /**
     * Writes all font styles.
     */
    void writeFontStyles( MemoryStream out )
    {
        fontStyles.writeStyles( out );
    }

    String textStyleName( FontContext fontCtx )
    {
        return textStyles.getFontContextStyleName( fontCtx );
    }

    /**
     * Writes all border styles.
     */
    void writeBorderStyles( MemoryStream out )
    {
        borderStyles.writeStyles( out );
    }

    void writeShapeStyles( MemoryStream out )
    {
        shapeStyles.writeStyles( out );
    }

    void writeColorStyles( MemoryStream out )
    {
        colorStyles.writeStyles( out );
    }

    void writeLineStyles( MemoryStream out )
    {
        lineStyles.writeStyles( out );
    }

    void writeTextStyles( MemoryStream out )
    {
        textStyles.writeStyles( out );
    }

    void writeImageStyles( MemoryStream out )
    {
        imageStyles.writeStyles( out );
    }

    void writePaintStyles( MemoryStream out )
    {
        paintStyles.writeStyles( out );
    }

    String imageStyleName( HtmlSection key )
    {
        return imageStyles.getSectionStyleName( key );
    }

    /**
     * Paragraph formats are kept in the ParagraphStyleCache named lineStyles, which
     * writeLineStyles writes.
     */
    String paragraphStyleName( HtmlRenderer.ParagraphFormat key )
    {
        return lineStyles.getParagraphStyleName( key );
    }

    String sizeStyleName( int maxWidth, int width, int height )
    {
        return sizeStyles.getGlyphPropStyleName( maxWidth, width, height );
    }

    void writeSizeStyles( MemoryStream out )
    {
        sizeStyles.writeStyles( out );
    }

    void addGroupStyle( Section2 cr )
    {
        if( groupStyles == null )
        {
            // There is no duplicate check, so a section added twice is also written twice.
            groupStyles = new ArrayList<Section2>();
        }
        HtmlDocumentWriter.debugLog( "addGroupStyle: ", cr.getName() );
        groupStyles.add( cr );
    }

    void writeGroupStyles( MemoryStream out )
    {
        // Without any group styles nothing is written.
        int size = groupStyles != null ? groupStyles.size() : 0;
        for( int i = 0; i < size; i++ )
        {
            HtmlDocumentWriter.writeNewline( out );
            Section2 cr = groupStyles.get( i );
            // Each section becomes a class named by its key, with width and height from
            // writeHorizontalBox and its offset converted to pixels as the top value. A newline
            // precedes every class, and the closing brace ends it.
            out.writeASCII( "." + cr.getKey() + '{' );
            HtmlDocumentWriter.writeNewline( out );
            HtmlStyleWriter.writeHorizontalBox( 0, cr.getWidth(), cr.getHeight(), out, true );
            HtmlStyleWriter.writeIntProperty( "top", HtmlLength.toPixels( cr.getOffset() ), true, out, true );
            out.write( '}' );
        }
    }

    public void resetStyles()
    {
        // Clears all nine caches in allStyles. The group section list is not cleared.
        for( StyleCacheBase c : allStyles )
        {
            c.reset();
        }
    }

}
