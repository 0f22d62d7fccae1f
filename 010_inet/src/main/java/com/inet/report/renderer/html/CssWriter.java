package com.inet.report.renderer.html;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.html.cssstyles.AdornmentStyles;
import com.inet.report.renderer.html.cssstyles.CellAdornmentStyles;
import com.inet.report.renderer.html.cssstyles.CssStyleBase;
import com.inet.report.renderer.html.cssstyles.ElementSizeStyles;
import com.inet.report.renderer.html.cssstyles.FontContextStyles;
import com.inet.report.renderer.html.cssstyles.GlyphPropertyStyles;
import com.inet.report.renderer.html.cssstyles.HeightStyles;
import com.inet.report.renderer.html.cssstyles.MainSectionStyles;
import com.inet.report.renderer.html.cssstyles.ParagraphStyles;
import com.inet.report.renderer.html.cssstyles.PositionStyles;
import com.inet.report.renderer.html.tree.TreeSection;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builder for a CSS definition.
 */
public class CssWriter
{
    /**
     * This own buffer is handed to the container styles, and to the table styles while grouping is
     * on.
     */
    private final MemoryStream buffer;

    private List<TreeSection> groupStyles;

    /**
     * CSS styles related to a block container.
     */
    private AdornmentStyles containerStyles = new AdornmentStyles();

    /**
     * CSS styles related to a cell.
     */
    private CellAdornmentStyles cellStyles = new CellAdornmentStyles();

    /**
     * CSS styles for a single line.
     */
    private ElementSizeStyles lineStyles = new ElementSizeStyles();

    /**
     * CSS styles for a font.
     */
    private FontContextStyles fontStyles = new FontContextStyles();

    /**
     * CSS styles related to line spacing.
     */
    private GlyphPropertyStyles spacingStyles = new GlyphPropertyStyles();

    /**
     * CSS styles for an image with a given height.
     */
    private HeightStyles imageStyles = new HeightStyles();

    /**
     * CSS styles for a page.
     */
    private MainSectionStyles pageStyles = new MainSectionStyles();

    /**
     * CSS styles for a paragraph.
     */
    private ParagraphStyles paragraphStyles = new ParagraphStyles();

    /**
     * CSS styles related to table positions.
     */
    private PositionStyles tableStyles = new PositionStyles();

    /**
     * CSS styles generated for this CSS.
     */
    private CssStyleBase[] allStyles = new CssStyleBase[] { containerStyles, cellStyles, lineStyles, fontStyles,
            spacingStyles, imageStyles, pageStyles, paragraphStyles, tableStyles };

    private boolean groupingEnabled;

    private CssWriter()
    {
        buffer = new MemoryStream();
    }

    /**
     * Creates a new instance of this class.
     *
     * @return The result instance, never null.
     */
    @Nonnull
    static CssWriter create()
    {
        return new CssWriter();
    }

    /**
     * @param ds
     * @return the style entry for the container, null if not present
     */
    String getContainerCss( DocStyle ds )
    {
        return containerStyles.styleFor( ds );
    }

    /**
     * @param style
     * @return cell style
     */
    String getCellCss( CellFormat style )
    {
        return cellStyles.styleFor( style );
    }

    /**
     * @param key the identification source
     * @return the style entry for the paragraph
     */
    String getParagraphCss( PositionSource key )
    {
        return tableStyles.styleFor( key );
    }

    /**
     * @param key
     * @return the style entry for the line
     */
    String getElementSizeCss( ImageSizeSource key )
    {
        return lineStyles.styleFor( key );
    }

    /**
     * write the attribute entries for the containers
     *
     * @param buffer
     */
    void writeContainerCss( MemoryStream buffer )
    {
        // The container styles get this writer's buffer before they are written.
        containerStyles.setAdornmentStream( this.buffer );
        containerStyles.writeStyles( buffer );
    }

    /**
     * get the CSS style for the given style
     *
     * @param fontKey the font setting
     * @return the CSS style id
     */
    String getFontCss( StyledFontKey fontKey )
    {
        return fontStyles.styleFor( fontKey );
    }

    void writeCellCss( MemoryStream buffer )
    {
        cellStyles.writeStyles( buffer );
    }

    void writeTableCss( MemoryStream buffer )
    {
        // The location stream is only set while grouping is enabled; HtmlDocumentWriter.writePage
        // switches grouping off after each page.
        if( groupingEnabled )
        {
            tableStyles.setLocationStream( this.buffer );
        }

        tableStyles.writeStyles( buffer );
    }

    void writeLineCss( MemoryStream buffer )
    {
        lineStyles.writeStyles( buffer );
    }

    void writeParagraphCss( MemoryStream buffer )
    {
        paragraphStyles.writeStyles( buffer );
    }

    /**
     * write the font defs
     *
     * @param buffer
     */
    void writeFontCss( MemoryStream buffer )
    {
        fontStyles.writeStyles( buffer );
    }

    /**
     * write out the page styles
     *
     * @param buffer
     */
    void writePageCss( MemoryStream buffer )
    {
        pageStyles.writeStyles( buffer );
    }

    /**
     * write out image styles
     *
     * @param buffer
     */
    void writeImageCss( MemoryStream buffer )
    {
        imageStyles.writeStyles( buffer );
    }

    /**
     * get the styling for the page (CSS)
     *
     * @param sct
     * @return the style defs for the text
     */
    String getPageCss( SizeKey sct )
    {
        return pageStyles.styleFor( sct );
    }

    /**
     * write out spacing information (derived styles)
     *
     * @param buffer
     */
    void writeSpacingCss( MemoryStream buffer )
    {
        spacingStyles.writeStyles( buffer );
    }

    void setGroupingEnabled( boolean b )
    {
        groupingEnabled = b;
    }

    /**
     * @return the buffer
     */
    MemoryStream getBuffer()
    {
        return buffer;
    }

    /**
     * @param ts
     * @return CSS entry
     */
    String getParagraphStateCss( CssStyleWriter.ParagraphState ts )
    {
        return paragraphStyles.styleFor( ts );
    }

    /**
     * @param line
     * @param leading
     * @return ident
     */
    String getSpacingCss( int line, int leading )
    {
        return spacingStyles.styleForSize( line, leading );
    }

    /**
     * Each section becomes a class rule with its width, height and a top value converted from
     * twips to pixels. Nothing is written if no group style was added.
     */
    void writeGroupStyles( MemoryStream buffer )
    {
        int len = groupStyles != null ? groupStyles.size() : 0;

        for( int i = 0; i < len; i++ )
        {
            HtmlDocumentWriter.writeNewline( buffer );
            TreeSection section = groupStyles.get( i );
            buffer.writeASCII( "." + section.getId() + "{" );
            HtmlDocumentWriter.writeNewline( buffer );
            HtmlStyleWriter.writeWidthProperty( section.getWidth(), section.getHeight(), buffer, true );
            HtmlStyleWriter.writeIntProperty( "top", UnitConversion.twipsToPixels( section.getDistance() ),
                                              true, buffer, true );
            buffer.write( '}' );
        }
    }

    /**
     * apply all current values to their styles
     */
    public void applyAll()
    {
        // Every registered style set is reset.
        for( CssStyleBase style : allStyles )
        {
            style.reset();
        }
    }

    void addGroupStyle( TreeSection section )
    {
        // The list is created on first use, so it stays null when a page has no groups.
        if( groupStyles == null )
        {
            groupStyles = new ArrayList<TreeSection>();
        }
        HtmlDocumentWriter.trace( "addGroupStyle: ", section.getName() );
        groupStyles.add( section );
    }
}
