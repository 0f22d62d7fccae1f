/*
 * Builds an absolutely positioned, bordered DIV inside a parent DivLayout and gathers the markup
 * elements and CSS styles of the child layouts placed in it. The constructor shifts the given x
 * and y by the left and top border widths, records one style and creates the DIV's own element.
 * That element names the parent layout's renderer id as its parent. Child DivLayouts are merged
 * through addChildLayout, and a DivLayout can then take in the whole group via getElement,
 * getElements and getStyles.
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

public class BorderedDivLayout
{
    @Nonnull
    private final String rendererID;

    /**
     * Supplies the renderer id that becomes the parent id of this DIV's element.
     */
    @Nonnull
    private final DivLayout parentLayout;

    @Nonnull
    private final RenderedElement element;

    /**
     * Holds child elements in the order they were merged; the DIV's own element is kept apart in
     * element.
     */
    @Nonnull
    private final List<RenderedElement> elements = new ArrayList<>();

    /**
     * Starts with this DIV's own style; child styles are appended after it.
     */
    @Nonnull
    private final List<RenderedElementStyle> styles = new ArrayList<>();

    private BorderedDivLayout( @Nonnull String rendererID, int x, int y, int width, int minHeight, @Nonnull Adornment adornment, @Nullable String link,
                               @Nonnull DivLayout parentLayout )
    {
        // left and top are relative to the parent DIV
        this.rendererID = rendererID;
        this.parentLayout = parentLayout;

        final Map<String, String> cssValues = new HashMap<>();
        // calc inner border
        final int lineWidth = HtmlUtils.round( adornment.getLineWidth() );
        final int borderLeft = HtmlUtils.getBorderWidth( lineWidth, adornment.getLeftStyle() );
        final int borderTop = HtmlUtils.getBorderWidth( lineWidth, adornment.getTopStyle() );

        // Moves the box left and up by the left and top border widths after twipsToPixel, so x 10
        // with a left border converting to 2 becomes left 8px; width and min-height pass through
        // unchanged.
        int outerX = x;
        int outerY = y;
        outerX -= HtmlUtils.twipsToPixel( borderLeft );
        outerY -= HtmlUtils.twipsToPixel( borderTop );
        cssValues.put( "position", "absolute" );
        cssValues.put( "left", outerX + "px" ); // left is relative to the parent DIV
        cssValues.put( "top", outerY + "px" );
        cssValues.put( "width", width + "px" );
        cssValues.put( "min-height", minHeight + "px" );
        cssValues.put( "background-color", ColorUtils.convertAbgrToHtmlColor( adornment.getBackColor() ) );
        final RenderedElementStyle style = RenderedElementStyle.forElement( this.rendererID, cssValues, adornment );
        styles.add( style );

        final String html = DivLayout.buildDivHtml( rendererID, style.getClassName() );
        element = RenderedElement.forElement( parentLayout.getRendererID(), rendererID, html );
    }

    public static BorderedDivLayout create( @Nonnull String rendererID, int x, int y, int width, int minHeight, @Nonnull Adornment adornment, @Nullable String link,
                                            @Nonnull DivLayout parentLayout )
    {
        return new BorderedDivLayout( rendererID, x, y, width, minHeight, adornment, link, parentLayout );
    }

    public void finish()
    {
    }

    @Nonnull
    public RenderedElement getElement()
    {
        return element;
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

    @Nonnull
    public DivLayout getParentLayout()
    {
        return parentLayout;
    }

    public void addChildLayout( @Nonnull DivLayout layout )
    {
        // Adds the child's DIV before its contents, so each container precedes the elements it
        // holds.
        elements.add( layout.toElement( rendererID ) );
        elements.addAll( layout.getElements() );
        styles.addAll( layout.getStyles() );
    }
}
