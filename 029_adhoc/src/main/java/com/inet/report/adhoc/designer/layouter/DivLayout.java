/*
 * Collects the HTML elements and CSS styles for one absolutely positioned DIV and for what is
 * placed inside it: tables, images, cells, bordered DIVs and plain or bordered child DIVs. The
 * constructor records only the DIV's own style. Its markup is produced later by toElement, so a
 * containing layout can emit the DIV under its own id. Each add method appends the child's element
 * or elements to elements and its styles to styles. The static helpers build the style maps and
 * the empty DIV markup that BorderedDivLayout and TableLayout also use.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.util.ColorUtils;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DivLayout
{
    @Nonnull
    private final String rendererID;

    /**
     * Class name of the DIV's own style, kept so toElement can rebuild the markup at any time.
     */
    @Nonnull
    private final String className;

    /**
     * Holds only child content; the DIV's own element is not stored here and comes from toElement.
     */
    @Nonnull
    private final List<RenderedElement> elements = new ArrayList<>();

    @Nonnull
    private final List<RenderedElementStyle> styles = new ArrayList<>();

    private DivLayout( @Nonnull String rendererID, int x, int y, int width, int minHeight, int backColor )
    {
        this.rendererID = rendererID;

        final Map<String, String> cssValues = new HashMap<>();
        // Uses min-height rather than height, so the DIV can grow taller than minHeight when its
        // content needs more room.
        cssValues.put( "position", "absolute" );
        cssValues.put( "left", x + "px" ); // left is relative to the parent DIV
        cssValues.put( "top", y + "px" );
        cssValues.put( "background-color", ColorUtils.convertAbgrToHtmlColor( backColor ) );
        cssValues.put( "width", width + "px" );
        cssValues.put( "min-height", minHeight + "px" );
        final RenderedElementStyle style = RenderedElementStyle.forElement( this.rendererID, cssValues );
        styles.add( style );

        className = style.getClassName();
    }

    @Nonnull
    public static DivLayout create( @Nonnull final String rendererID, int x, int y, int width, int minHeightPixel, int backColor )
    {
        return new DivLayout( rendererID, x, y, width, minHeightPixel, backColor );
    }

    public void finish()
    {
    }

    @Nonnull
    public String getRendererID()
    {
        return rendererID;
    }

    @Nonnull
    public RenderedElement toElement( @Nonnull String elementId )
    {
        final String html = buildDivHtml( rendererID, className );
        return RenderedElement.forElement( elementId, rendererID, html );
    }

    @Nonnull
    public List<RenderedElement> getElements()
    {
        return Collections.unmodifiableList( elements );
    }

    @Nonnull
    public List<RenderedElementStyle> getStyles()
    {
        return Collections.unmodifiableList( styles );
    }

    public void addTable( @Nonnull TableLayout table )
    {
        // Only the table's single element is added, because its cells and their content are
        // already part of its HTML.
        elements.add( table.toElement( rendererID ) );
        styles.addAll( table.getStyles() );
    }

    public void addPlainElement( @Nonnull ImageElement image )
    {
        elements.add( image.toElement( rendererID ) );
        // Uses the image's default style here, whereas TableLayout asks the image for a style
        // offset by the table's borders.
        styles.add( image.getDefaultStyle() );
    }

    public void addCell( @Nonnull HtmlElementWriter cell )
    {
        elements.add( cell.toElement( rendererID ) );
        elements.addAll( cell.getElements() );
        styles.addAll( cell.getStyles() );
    }

    public void addBorderedDiv( @Nonnull BorderedDivLayout borderedDiv )
    {
        // The bordered DIV's own element goes first, then its merged children, keeping containers
        // ahead of their content.
        elements.add( borderedDiv.getElement() );
        elements.addAll( borderedDiv.getElements() );
        styles.addAll( borderedDiv.getStyles() );
    }

    public void addDiv( @Nonnull final String divID, int x, int y, int width, int height, @Nonnull Adornment adornment )
    {
        // Unlike createBorderedStyle, the plain style uses the full width and height and sets no
        // background-color.
        RenderedElementStyle style = createPlainStyle( divID, x, y, width, height, adornment );
        styles.add( style );
        final String html = buildDivHtml( divID, style.getClassName() );
        RenderedElement divElement = RenderedElement.forElement( rendererID, divID, html );
        elements.add( divElement );
    }

    @Nonnull
    static RenderedElementStyle createPlainStyle( @Nonnull String divId, int x, int y, int width, int height, @Nonnull Adornment adornment )
    {
        final Map<String, String> cssValues = new HashMap<>();
        cssValues.put( "position", "absolute" );
        cssValues.put( "left", x + "px" ); // left is relative to the parent DIV
        cssValues.put( "top", y + "px" );
        cssValues.put( "width", width + "px" );
        cssValues.put( "height", height + "px" );
        return RenderedElementStyle.forElement( divId, cssValues, adornment );
    }

    public void addBorderedDivElement( @Nonnull String divId, int x, int y, int width, int height, @Nonnull Adornment adornment, @Nullable String url,
                                       @Nullable String tooltip )
    {
        RenderedElementStyle style = createBorderedStyle( divId, x, y, width, height, adornment );
        styles.add( style );
        final String html = buildDivHtml( divId, style.getClassName() );
        RenderedElement divElement = RenderedElement.forElement( rendererID, divId, html );
        elements.add( divElement );
    }

    @Nonnull
    static RenderedElementStyle createBorderedStyle( @Nonnull String divId, int x, int y, int width, int height, @Nonnull Adornment adornment )
    {
        // calc inner border
        final int lineWidth = HtmlUtils.round( adornment.getLineWidth() );
        final int borderLeft = HtmlUtils.getBorderWidth( lineWidth, adornment.getLeftStyle() );
        final int borderTop = HtmlUtils.getBorderWidth( lineWidth, adornment.getTopStyle() );
        final int borderRight = HtmlUtils.getBorderWidth( lineWidth, adornment.getRightStyle() );
        final int borderBottom = HtmlUtils.getBorderWidth( lineWidth, adornment.getBottomStyle() );
        // The left and right border widths are summed before a single conversion, so width 100
        // with borders converting to 2 pixels in total gives width 98px; height is reduced the
        // same way by the top and bottom borders.
        int outerWidth = width - HtmlUtils.twipsToPixel( borderLeft + borderRight );
        int outerHeight = height - HtmlUtils.twipsToPixel( borderTop + borderBottom );

        final Map<String, String> cssValues = new HashMap<>();
        cssValues.put( "position", "absolute" );
        // x and y are written unchanged; TableLayout adds its own border offsets before calling.
        cssValues.put( "left", x + "px" ); // left is relative to the parent DIV
        cssValues.put( "top", y + "px" );
        cssValues.put( "width", outerWidth + "px" );
        cssValues.put( "height", outerHeight + "px" );
        cssValues.put( "background-color", ColorUtils.convertAbgrToHtmlColor( adornment.getBackColor() ) );
        return RenderedElementStyle.forElement( divId, cssValues, adornment );
    }

    @Nonnull
    static String buildDivHtml( @Nonnull String divId, @Nonnull String divClass )
    {
        // Emits an empty DIV carrying only id and class, each placed between single quotes as
        // given; size and position come from the style, not the markup.
        final StringBuilder builder = new StringBuilder();
        builder.append( "<div" );
        builder.append( " id='" ).append( divId ).append( "'" );
        builder.append( " class='" ).append( divClass ).append( '\'' );
        builder.append( '>' );
        builder.append( "</div>" );
        return builder.toString();
    }
}
