package com.inet.docx.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * One laid out page of a document: what is painted where, in points (1/72 inch) from the top left corner of the
 * page.
 */
public class RenderPage
{
    /**
     * Something painted on the page, in page points.
     */
    private interface PageItem
    {
        /**
         * Paints the item.
         *
         * @param g graphics in page points
         */
        void paint( Graphics2D g );
    }

    private final PageProperties pageLayout;

    private final List<PageItem> items = new ArrayList<>();

    /**
     * Creates an empty page.
     *
     * @param pageLayout size and margins of the page
     */
    public RenderPage( PageProperties pageLayout )
    {
        this.pageLayout = pageLayout;
    }

    /**
     * The size and margins of this page.
     *
     * @return the page layout
     */
    public PageProperties getPageLayout()
    {
        return pageLayout;
    }

    /**
     * Adds a line of text.
     *
     * @param line the laid out line
     * @param x left side of the line in points
     * @param baseline the baseline of the line in points
     */
    public void addText( TextLayout line, float x, float baseline )
    {
        items.add( g -> line.draw( g, x, baseline ) );
    }

    /**
     * Adds a picture.
     *
     * @param image the picture
     * @param bounds where the picture is painted, in points
     */
    public void addImage( BufferedImage image, Rectangle2D bounds )
    {
        items.add( g -> g.drawImage( image, (int)Math.round( bounds.getX() ), (int)Math.round( bounds.getY() ),
                                     (int)Math.round( bounds.getWidth() ), (int)Math.round( bounds.getHeight() ), null ) );
    }

    /**
     * Adds a rectangle, e.g. a table cell with its shading and border.
     *
     * @param bounds the rectangle in points
     * @param fill the fill color or null to fill nothing
     * @param border the border color or null for no border
     */
    public void addRectangle( Rectangle2D bounds, Color fill, Color border )
    {
        items.add( g -> {
            if( fill != null )
            {
                g.setColor( fill );
                g.fill( bounds );
            }
            if( border != null )
            {
                g.setColor( border );
                g.draw( bounds );
            }
        } );
    }

    /**
     * Paints the page scaled into the given area. Nothing outside the area is painted.
     *
     * @param graphics the graphics to paint on
     * @param bounds the area the whole page is fit into, in the units of the graphics
     */
    public void renderPage( Graphics2D graphics, Rectangle2D bounds )
    {
        Graphics2D g = (Graphics2D)graphics.create();
        try
        {
            g.clip( bounds );
            g.translate( bounds.getX(), bounds.getY() );
            // the page is kept in points, its size in twips: 20 twips per point
            g.scale( bounds.getWidth() * 20 / pageLayout.getPageWidth(), bounds.getHeight() * 20 / pageLayout.getPageHeight() );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g.setColor( Color.WHITE );
            g.fill( new Rectangle2D.Double( 0, 0, pageLayout.getPageWidth() / 20.0, pageLayout.getPageHeight() / 20.0 ) );
            for( PageItem item : items )
            {
                item.paint( g );
            }
        }
        finally
        {
            g.dispose();
        }
    }
}
