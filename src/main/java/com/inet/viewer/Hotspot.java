package com.inet.viewer;

import java.net.URL;
import java.net.URLDecoder;

/**
 * Entry describing a hotspot on the page.
 */
class Hotspot
{

    /** * position and size */
    private int x;

    /** * position and size */
    private int y;

    /** * position and size */
    private int width;

    /** * position and size */
    private int height;

    /** * link */
    URL url;

    /** * linktype */
    int linkType;

    /** * tooltip */
    String toolTip;

    /** * subreportid */
    String subReport;
    
    /** * tabname */
    String tabName;

    /**
     * Constructor.
     * 
     * @param x position and size
     * @param y position and size
     * @param width position and size
     * @param height position and size
     */
    Hotspot( int x, int y, int width, int height )
    {
        // Coordinates are in the page units of the caller; scale() changes them in place.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Constructor.
     * 
     * @param x position and size
     * @param y position and size
     * @param width position and size
     * @param height position and size
     * @param linkType type of the link
     * @param url the url of the link
     */
    Hotspot( int x, int y, int width, int height, int linkType, URL url )
    {
        this( x, y, width, height );
        this.linkType = linkType;
        this.url = url;
        try
        {
            // The tooltip shows the decoded URL, so "%20" appears as a space. If decoding fails,
            // the raw external form is shown. A null url is not supported.
            toolTip = URLDecoder.decode( url.toExternalForm(), "UTF-8" );
        }
        catch( Exception e )
        {
            toolTip = url.toExternalForm();
        }
    }

    /**
     * Constructor.
     * 
     * @param x position and size
     * @param y position and size
     * @param width position and size
     * @param height position and size
     * @param linkType type of the link
     * @param subReportId url of the subreport
     * @param toolTip the tooltip text
     * @param tabName name of the tab
     */
    Hotspot( int x, int y, int width, int height, int linkType, String subReportId, String toolTip, String tabName )
    {
        // Used for subreport hotspots; url stays null here.
        this( x, y, width, height );
        this.linkType = linkType;
        this.subReport = subReportId;
        this.toolTip = toolTip;
        this.tabName = tabName;
    }

    /**
     * Constructor.
     * 
     * @param x position and size
     * @param y position and size
     * @param width position and size
     * @param height position and size
     * @param toolTip the tooltip text
     */
    Hotspot( int x, int y, int width, int height, String toolTip )
    {
        this( x, y, width, height );
        this.toolTip = toolTip;
    }

    /**
     * Checks if this {@link Hotspot} contains the given point.
     * 
     * @param x the x coordinate of the point
     * @param y the y coordinate of the point
     * @return true if x, y is contained
     */
    boolean contains( int x, int y )
    {
        // The area is half-open: the left and top edges are inside, the right and bottom edges are
        // not. With x=10 and width=5, points 10 to 14 match and 15 does not.
        return (x >= this.x) && (x - this.x < width) && (y >= this.y) && (y - this.y < height);
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "com.inet.viewer.PageClip [x=" );
        builder.append( x );
        builder.append( ", y=" );
        builder.append( y );
        builder.append( ", width=" );
        builder.append( width );
        builder.append( ", height=" );
        builder.append( height );
        builder.append( ", url=" );
        builder.append( url );
        builder.append( ", linkType=" );
        builder.append( linkType );
        builder.append( ", toolTip=" );
        builder.append( toolTip );
        builder.append( ", subReport=" );
        builder.append( subReport );
        builder.append( "]" );
        return builder.toString();
    }

    /**
     * Scales this hotspot by the given factor.
     * 
     * @param factor the scale factor
     * @return this hotspot instance
     */
    public Hotspot scale( float factor )
    {
        // Compound assignment truncates each product to int, so width 7 times 1.5f gives 10, not
        // 10.5. The change is not reversible, and scaling twice compounds.
        x *= factor;
        y *= factor;
        width *= factor;
        height *= factor;
        return this;
    }

}
