/*
 * Gathers the CSS classes used while rendering an HTML page. A renderer asks a getter for the
 * class name of a font, border, line, box, width, color, alignment or position setting. Each
 * getter hands the request to the one style part responsible for that kind, and the write methods
 * later emit each part's rules to a stream. Group tree items collected through addGroupStyle get
 * size and position rules of their own, and flushStyles clears usage data in every part.
 */
package com.inet.report.renderer.html;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.ElementSize;
import com.inet.report.renderer.doc.PlacedElement;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.html.cssstyles.ColorStyles;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class StyleSheetWriter {

    /**
     * Second stream that receives the font part's extra styles, and the line part's extra styles
     * while inlineStyles is set; getBuffer exposes it.
     */
    private final MemoryStream buffer;

    private com.inet.report.renderer.html.cssstyles.FontStyles fontStyles = new com.inet.report.renderer.html.cssstyles.FontStyles();
    private com.inet.report.renderer.html.cssstyles.BorderStyles borderStyles = new com.inet.report.renderer.html.cssstyles.BorderStyles();
    private com.inet.report.renderer.html.cssstyles.BoxStyles boxStyles = new com.inet.report.renderer.html.cssstyles.BoxStyles();
    private com.inet.report.renderer.html.cssstyles.WidthStyles widthStyles = new com.inet.report.renderer.html.cssstyles.WidthStyles();
    private com.inet.report.renderer.html.cssstyles.PositionStyles positionStyles = new com.inet.report.renderer.html.cssstyles.PositionStyles();
    private com.inet.report.renderer.html.cssstyles.ImageStyles imageStyles = new com.inet.report.renderer.html.cssstyles.ImageStyles();
    private ColorStyles colorStyles = new ColorStyles();
    private com.inet.report.renderer.html.cssstyles.AlignStyles alignStyles = new com.inet.report.renderer.html.cssstyles.AlignStyles();
    private com.inet.report.renderer.html.cssstyles.LineStyles lineStyles = new com.inet.report.renderer.html.cssstyles.LineStyles();
    /**
     * Holds every style part above, so flushStyles reaches each of them.
     */
    private com.inet.report.renderer.html.cssstyles.StyleSheetPart[] allStyles = { fontStyles, borderStyles, boxStyles,
            widthStyles, positionStyles, imageStyles, colorStyles, alignStyles, lineStyles };
    /**
     * Created on the first addGroupStyle; while it is null, no group rules are written.
     */
    private List<com.inet.report.renderer.html.tree.TreeItem> groupStyles;

    /**
     * Controls whether writeLineStyles also puts the line part's extra styles into buffer;
     * HtmlDocumentWriter sets it back to false after each page.
     */
    private boolean inlineStyles;

    /**
     * Private; instances come from create.
     */
    private StyleSheetWriter() {
        buffer = new MemoryStream();
    }

    /**
     * Creates a new {@link StyleSheetWriter}.
     * 
     * @return The {@link StyleSheetWriter}.
     */
    @Nonnull
    static StyleSheetWriter create() {
        return new StyleSheetWriter();
    }

    String getFontStyle( BorderStyle f ) {
        return fontStyles.getStyleClass( f );
    }

    String getBorderStyle( RenderTarget ft ) {
        return borderStyles.getStyleClass( ft );
    }

    String getLineStyle( PlacedElement n ) {
        return lineStyles.getStyleClass( n );
    }

    String getBoxStyle( ElementSize sp ) {
        return boxStyles.getStyleClass( sp );
    }

    void writeFontStyles( MemoryStream stream ) {
        // Extra font styles always go to the internal buffer, not to the given stream, before the
        // normal rules are written to the stream.
        fontStyles.writeExtraStyles( buffer );
        fontStyles.writeStyles( stream );
    }

    void writeBorderStyles( MemoryStream stream ) {
        borderStyles.writeStyles( stream );
    }

    void writeLineStyles( MemoryStream stream ) {
        if( inlineStyles ) {
            lineStyles.writeExtraStyles( buffer );
        }
        lineStyles.writeStyles( stream );
    }

    void writeBoxStyles( MemoryStream stream ) {
        boxStyles.writeStyles( stream );
    }

    void writeAlignStyles( MemoryStream stream ) {
        alignStyles.writeStyles( stream );
    }

    void writeWidthStyles( MemoryStream stream ) {
        widthStyles.writeStyles( stream );
    }

    void writeColorStyles( MemoryStream stream ) {
        colorStyles.writeStyles( stream );
    }

    void writeImageStyles( MemoryStream stream ) {
        imageStyles.writeStyles( stream );
    }

    String getColorStyle( ColorInfo c ) {
        return colorStyles.getStyleClass( c );
    }

    void setInlineStyles( boolean inline ) {
        inlineStyles = inline;
    }

    MemoryStream getBuffer() {
        return buffer;
    }

    /**
     * Paragraph alignment classes come from the align part.
     */
    String getLayoutStyle( HtmlRenderer.ParagraphState paragraph ) {
        return alignStyles.getStyleClass( paragraph );
    }

    /**
     * One class per top and left pair is requested from the position part.
     */
    String getPositionStyle( int top, int left ) {
        return positionStyles.getStyleClass( top, left );
    }

    void writePositionStyles( MemoryStream stream ) {
        positionStyles.writeStyles( stream );
    }

    void addGroupStyle( com.inet.report.renderer.html.tree.TreeItem item ) {
        if( groupStyles == null ) {
            groupStyles = new ArrayList<com.inet.report.renderer.html.tree.TreeItem>();
        }
        HtmlDocumentWriter.trace( "addGroupStyle: ", item.getName() );
        groupStyles.add( item );
    }

    void writeGroupStyles( MemoryStream stream ) {
        // Writes nothing when no group style was added.
        int size = groupStyles != null ? groupStyles.size() : 0;
        for( int i = 0; i < size; i++ ) {
            HtmlDocumentWriter.writeNewline( stream );
            com.inet.report.renderer.html.tree.TreeItem item = groupStyles.get( i );
            // Each item gets a class named by its unique key, holding its width and height and a
            // top value that HtmlUnits.twipsToPixel converts from its distance.
            stream.writeASCII( "." + item.getUniqueKey() + "{" );
            HtmlDocumentWriter.writeNewline( stream );
            CssHelper.writeSize( item.getWidth(), item.getHeight(), stream, true );
            CssHelper.writeProperty( "top", HtmlUnits.twipsToPixel( item.getDistance() ), true, stream, true );
            stream.write( '}' );
        }
    }

    String getWidthStyle( TextAttributes ta ) {
        return widthStyles.getStyleClass( ta );
    }

    /**
     * Clears information about which elements were actually used to save memory
     */
    public void flushStyles() {
        for( com.inet.report.renderer.html.cssstyles.StyleSheetPart s : allStyles ) {
            s.clearUsed();
        }
    }
}
