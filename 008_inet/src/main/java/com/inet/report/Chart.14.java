package com.inet.report;
import com.inet.report.list.FieldList;
import com.inet.report.pool.FontPool;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Polygon;
import java.math.BigDecimal;

/**
 * This element contains all options to draw a chart.
 */
public class Chart extends Element implements HyperlinkProperties
{
    private static boolean sharedFlag;

    private boolean enabled2 = true;

    private boolean adaptedLineValid;
    private boolean autoHeight = false;
    private Font font;
    private int style;
    private String title = "";
    private String footnote = "";
    private String groupTitle = "";
    FieldList seriesList;
    SummaryField[] summaryFields;
    private int legendX;
    private int legendY;
    private int legendColumns;
    private int legendRows;
    int columnCount;
    int gap;
    private double[][] values;
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private int plotWidth;
    private int plotHeight;
    private int categoryCount;
    private double categoryWidth;
    private double scale;
    private int depthOffset;
    private int tickCount;
    private int rangeOffset;
    private int areaWidth;
    private int areaHeight;
    private Engine engine;
    private Canvas canvas;

    /**
     * These are added to the title positions in drawRotatedTitles.
     */
    int offsetX3 = 0;
    int offsetY = 0;

    /**
     * Rounds a value to a given scale.
     *
     * @param d double value to round
     * @param scale the new scale
     * @return double the rounded value
     */
    private static double roundToScale( double d, int scale )
    {
        // new BigDecimal(double) takes the exact binary value of d. A negative scale rounds to
        // tens, hundreds and so on. For example, 1234.5 with scale -2 becomes 12.345, then 12,
        // then 1200. With scale 2, 0.125 becomes 0.13 (half up).
        BigDecimal bigDecimal = new BigDecimal( d );
        BigDecimal tmp;
        if( scale < 0 )
            tmp = bigDecimal.movePointLeft( Math.abs( scale ) ).setScale( 0, BigDecimal.ROUND_HALF_UP ).movePointRight( Math.abs( scale ) );
        else
            tmp = bigDecimal.setScale( scale, BigDecimal.ROUND_HALF_UP );
        return tmp.doubleValue();
    }

    /**
     * The value units per axis tick, used to turn data values into tick counts.
     */
    private double axisStep2;

    /**
     * Together with a fixed range, this makes the gridline methods use the stored scale instead of
     * computing it from the plot size.
     */
    private boolean hasBaseline = false;

    /**
     * Draw the ticks in the plot area if we have "between" ticks
     */
    private void drawCenteredTicks()
    {
        // Don't draw anything.
        if( categoryCount <= 0 )
        {
            // This also keeps the width division below from running with zero categories.
            return;
        }

        // Calculate tick width depending on orientation and number of values
        if( getHorizontal() )
        {
            // categoryWidth is stored before the enable and space checks, so the field is updated
            // even when nothing is drawn.
            categoryWidth = (double)plotHeight / categoryCount;
        }
        else
        {
            categoryWidth = (double)plotWidth / categoryCount;
        }

        // Ticks are only drawn if enabled
        if( !autoHeight )
        {
            return;
        }

        // Not enough space for any tick
        // We have one more slot for categoryWidth since the ticks are "between" tick values.
        if( categoryWidth <= 3 )
        {
            // This threshold is 3, while drawTickMarks uses 45.
            return;
        }

        // Draw the ticks
        if( getHorizontal() )
        {
            // Draw tick at position i
            for( int i = 0; i < categoryCount; i++ )
            {
                // Ticks sit at the middle of each category. For example, plotHeight 3000 and 4
                // categories give a width of 750 and ticks at 375, 1125, 1875 and 2625 below
                // plotTop. Each line ends 15 short of plotRight.
                canvas.drawLine( plotLeft, (int)( plotTop + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ), plotRight - 15, (int)( plotTop + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ) );
            }
        }
        else
        {
            for( int i = 0; i < categoryCount; i++ )
            {
                canvas.drawLine( (int)( plotLeft + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ), plotTop, (int)( plotLeft + ( (double)categoryWidth / 2 ) + ( i * categoryWidth ) ), plotBottom - 15 );
            }
        }
    }

    /**
     * Draws ticks in the plot area.
     */
    private void drawTickMarks()
    {

        // Count the categories ticks
        if( categoryCount <= 0 )
        {
            return;
        }

        // Calculate tick width depending on orientation and number of values
        if( getHorizontal() )
        {
            categoryWidth = (double)plotHeight / categoryCount;
        }
        else
        {
            categoryWidth = (double)plotWidth / categoryCount;
        }

        // Ticks are only drawn if enabled
        if( !autoHeight )
        {
            return;
        }

        // No ticks or to less ticks
        if( categoryWidth <= 45 )
        {
            return;
        }

        // Draw the ticks
        if( getHorizontal() )
        {
            // Draw tick at position i
            for( int i = 1; i < categoryCount; i++ )
            {
                canvas.drawLine( plotLeft, (int)( plotTop + ( i * categoryWidth ) ), plotRight - 15, (int)( plotTop + ( i * categoryWidth ) ) );
            }
        }
        else
        {
            for( int i = 1; i < categoryCount; i++ )
            {
                canvas.drawLine( (int)( plotLeft + ( i * categoryWidth ) ), plotTop, (int)( plotLeft + ( i * categoryWidth ) ), plotBottom - 15 );
            }
        }
    }

    /**
     * Draw 3D grid lines for axis of category
     *
     * @param offsetX width for 3D
     * @param offsetY height for 3D
     */
    private void draw3DGridLines( int offsetX, int offsetY )
    {

        // Count the categories ticks
        if( categoryCount <= 0 )
        {
            return;
        }

        // Calculate tick width depending on orientation and number of values
        if( !getHorizontal() )
        {
            categoryWidth = (double)plotWidth / categoryCount;

            // No ticks or to less ticks
            if( categoryWidth <= 3 )
            {
                return;
            }
            // Using <= draws categoryCount + 1 boundaries, including both outer edges.
            for( int i = 0; i <= categoryCount; i++ )
            {
                //wall yz
                canvas.drawLine( (int)( plotLeft + ( i * categoryWidth ) + offsetX ), plotTop - offsetY, (int)( plotLeft + ( i * categoryWidth ) + offsetX ), plotBottom - offsetY );
                //wall xz
                canvas.drawLine( (int)( plotLeft + ( i * categoryWidth ) ), plotBottom, (int)( plotLeft + ( i * categoryWidth ) + offsetX ), plotBottom - offsetY );
                // When autoHeight is off, this jumps i from 0 to categoryCount - 1 so the loop's
                // increment lands on categoryCount; only the first and the last boundary get
                // drawn, and the second pass returns. With autoHeight on, all categoryCount + 1
                // boundaries are drawn.
                if( !autoHeight )
                    if( i != categoryCount )
                        i = categoryCount - 1;
                    else
                        return;
            }
        }
        else
        {
            categoryWidth = (double)plotHeight / categoryCount;

            // No ticks or to less ticks
            if( categoryWidth <= 45 )
            {
                return;
            }
            for( int i = 0; i <= categoryCount; i++ )
            {
                //wall xz
                int y;
                y = (int)( plotTop + ( i * categoryWidth ) );
                canvas.drawLine( plotLeft + offsetX, y - offsetY, plotRight + offsetX, y - offsetY );
                //wall xy
                canvas.drawLine( plotLeft, y, plotLeft + offsetX, y - offsetY );
                // Same skip as the vertical branch: without autoHeight only the lines at i = 0 and
                // i = categoryCount are drawn.
                if( !autoHeight )
                    if( i != categoryCount )
                        i = categoryCount - 1;
                    else
                        return;
            }
        }
    }

    /**
     * Draws tick marks for value axis and gridlines for value axis.
     */
    private void drawValueGridlines()
    {

        // Count value ticks
        if( tickCount <= 0 )
        {
            return;
        }

        // Calculate scale for grid
        if( !getAutoRange() && hasBaseline )
        {
            // In this branch, with a fixed range and a baseline, scale is used as already set and
            // is not recomputed from the plot size.
            if( !getShowDataGridlines() )
            {
                return;
            }

            // Not enough space between the grid lines
            if( scale <= 45 )
            {
                return;
            }

            // Draw the grid lines
            for( int i = 1; i < tickCount; i++ )
            {

                // Check if something to paint
                if( categoryCount != 0 )
                {
                    if( getHorizontal() )
                    {
                        // Draw the grid lines
                        int x = (int)( plotLeft + i * scale );
                        // A descending axis counts from the opposite plot edge.
                        if( getDescendingDataAxis() )
                        {
                            x = (int)( plotRight - i * scale );
                        }
                        canvas.drawLine( x, plotTop, x, plotBottom - 15 );
                    }
                    else
                    {
                        // Draw the grid lines
                        int y = (int)( plotBottom - i * scale );
                        if( getDescendingDataAxis() )
                        {
                            y = (int)( plotTop + i * scale );
                        }
                        canvas.drawLine( plotLeft, y, plotRight - 15, y );
                    }
                }
            }
        }
        else
        {
            // Auto range spreads tickCount steps evenly over the plot. For example, plotHeight
            // 3000 and 5 ticks give a scale of 600 and inner lines at 600 to 2400 below plotTop.
            if( !getHorizontal() )
            {
                scale = (double)plotHeight / tickCount;
            }
            else
            {
                scale = (double)plotWidth / tickCount;
            }

            // Not enough space between the grid lines
            if( scale <= 45 )
            {
                return;
            }

            if( !getShowDataGridlines() )
            {
                return;
            }

            // Not enough space between the grid lines
            if( scale <= 45 )
            {
                return;
            }

            // Draw the grid lines
            for( int i = 1; i < tickCount; i++ )
            {

                // Check if something to paint
                if( categoryCount != 0 )
                {
                    if( getHorizontal() )
                    {
                        // Draw the grid lines
                        int x = (int)( plotLeft + i * scale );
                        canvas.drawLine( x, plotTop, x, plotBottom - 15 );
                    }
                    else
                    {
                        // Draw the grid lines
                        int y = (int)( plotTop + i * scale );
                        canvas.drawLine( plotLeft, y, plotRight - 15, y );
                    }
                }
            }
        }
    }

    /**
     * Draws the value axis grid lines on the walls of a 3D chart.
     *
     * @param offsetX width for 3D
     * @param offsetY height for 3D
     */
    private void drawValueGridlines3D( int offsetX, int offsetY )
    {

        // Count value ticks
        if( tickCount <= 0 )
        {
            return;
        }

        // Calculate scale for grid
        if( !getAutoRange() && hasBaseline )
        {
            // Not enough space between the grid lines
            if( scale <= 45 )
            {
                return;
            }

            // Draw the grid lines
            for( int i = 0; i <= tickCount; i++ )
            {

                if( getHorizontal() )
                {
                    // Draw the grid lines
                    int x = (int)( plotLeft + i * scale );
                    if( getDescendingDataAxis() )
                    {
                        x = (int)( plotRight - i * scale );
                    }
                    // The final index is set to plotRight, so the closing line does not depend on
                    // the truncated i * scale.
                    if( i == tickCount )
                    {
                        x = plotRight;
                    }
                    //wall y-z
                    canvas.drawLine( x + offsetX, plotTop - offsetY, x + offsetX, plotBottom - offsetY );
                    //wall x-z
                    canvas.drawLine( x, plotBottom, x + offsetX, plotBottom - offsetY );
                    // Without data gridlines only the two outer lines (i = 0 and i = tickCount)
                    // are drawn; the jump to tickCount - 1 makes the next increment reach the last
                    // index, and that pass then returns.
                    if( !getShowDataGridlines() )
                        if( i != tickCount )
                            i = tickCount - 1;
                        else
                            return;
                }
                else
                {

                    // Draw the grid lines
                    int y = (int)( plotBottom - i * scale );
                    if( getDescendingDataAxis() )
                    {
                        y = (int)( plotTop + i * scale );
                    }
                    // The final index is set to plotTop, so the closing line does not depend on
                    // the truncated i * scale.
                    if( i == tickCount )
                    {
                        y = plotTop;
                    }
                    //wall x-z
                    canvas.drawLine( plotLeft + offsetX, y - offsetY, plotRight + offsetX, y - offsetY );
                    //wall x-y
                    canvas.drawLine( plotLeft, y, plotLeft + offsetX, y - offsetY );
                    // Same skip as above: only the first and last gridline when data gridlines are
                    // off.
                    if( !getShowDataGridlines() )
                        if( i != tickCount )
                            i = tickCount - 1;
                        else
                            return;
                }
            }
        }
        else
        {
            if( !getHorizontal() )
            {
                scale = (double)plotHeight / tickCount;
            }
            else
            {
                scale = (double)plotWidth / tickCount;
            }

            // Not enough space between the grid lines
            if( scale <= 45 )
            {
                return;
            }

            // Draw the grid lines
            for( int i = 0; i <= tickCount; i++ )
            {

                if( !getHorizontal() )
                {

                    // Draw the grid lines
                    int y = (int)( plotTop + i * scale );
                    //wall x-z
                    canvas.drawLine( plotLeft + offsetX, y - offsetY, plotRight + offsetX, y - offsetY );
                    //wall x-y
                    canvas.drawLine( plotLeft, y, plotLeft + offsetX, y - offsetY );
                    // Same skip: only the outer two lines are drawn when data gridlines are off.
                    if( !getShowDataGridlines() )
                        if( i != tickCount )
                            i = tickCount - 1;
                        else
                            return;
                }
                else
                {
                    //wall y-z
                    canvas.drawLine( (int)( plotLeft + ( i * scale ) + offsetX ), plotTop - offsetY, (int)( plotLeft + ( i * scale ) + offsetX ), plotBottom - offsetY );
                    //wall x-z
                    canvas.drawLine( (int)( plotLeft + ( i * scale ) ), plotBottom, (int)( plotLeft + ( i * scale ) + offsetX ), plotBottom - offsetY );
                    // Same skip: only the outer two lines are drawn when data gridlines are off.
                    if( !getShowDataGridlines() )
                        if( i != tickCount )
                            i = tickCount - 1;
                        else
                            return;
                }
            }
        }
    }

    /**
     * Paint the data point terrain into a scaled area.
     *
     * @param chartCanvas interface for GRE of chart
     * @param x values from x-axis
     * @param y values from y-axis
     * @param offsetX 3D width
     * @param offsetY 3D height
     */
    private void fillSeriesSurface( Canvas chartCanvas, int[] x, int[] y, int offsetX, int offsetY )
    {
        // Fill surface below line

        for( int i = 0; i <= values[0].length - 2; i++ )
        {

            // Do no fill baseline of vertical bars if baseline is below y-axis
            if( i == 0 && !getHorizontal() )
            {
                // The first segment of an ascending vertical chart is skipped when either end lies
                // on plotBottom.
                if( !getDescendingDataAxis() && ( y[i] == plotBottom || y[i + 1] == plotBottom ) )
                {
                    continue;
                }
            }

            // Next surface part
            canvas.setColor( getSeriesColor( values.length - 1 ).darker() );
            // This is the quad between a segment and its copy moved offsetX right and offsetY up,
            // which gives the depth face.
            Polygon p = new Polygon();
            p.addPoint( x[i], y[i] );
            p.addPoint( x[i + 1], y[i + 1] );
            p.addPoint( x[i + 1] + offsetX, y[i + 1] - offsetY );
            p.addPoint( x[i] + offsetX, y[i] - offsetY );
            canvas.drawPolygon( p );
            canvas.setColor( Color.black );
            canvas.fillPolygon( p );
        }

        // Left delimiter of bars.
        canvas.setColor( getSeriesColor( values.length - 1 ).darker() );
        Polygon p;
        p = new Polygon();
        if( !getHorizontal() )
        {
            // The vertical closing face joins the last point to the bottom right corner. The
            // horizontal one joins the top left corner to the first point.
            p.addPoint( x[values[0].length - 1], y[values[0].length - 1] );
            p.addPoint( x[values[0].length - 1] + offsetX, y[values[0].length - 1] - offsetY );
            p.addPoint( plotRight + offsetX, plotBottom - offsetY );
            p.addPoint( plotRight, plotBottom );
        }
        else
        {
            p.addPoint( plotLeft, plotTop );
            p.addPoint( plotLeft + offsetX, plotTop - offsetY );
            p.addPoint( x[0] + offsetX, y[0] - offsetY );
            p.addPoint( x[0], y[0] );
        }
        canvas.drawPolygon( p );
        canvas.setColor( Color.black );
        canvas.fillPolygon( p );

    }

    /**
     * Draw the left and right wall face of the 3D chart
     *
     * @param chartCanvas interface for GRE of chart
     * @param grpIdx the index of the group
     * @param x values from x-axis
     * @param y values from y-axis
     * @param offsetX 3D width
     * @param offsetY 3D height
     */
    private void drawWallFace( Canvas chartCanvas, int grpIdx, int[] x, int[] y, int offsetX, int offsetY )
    {
        // Left delimiter of bars.
        canvas.setColor( getSeriesColor( grpIdx - 1 ).darker() );
        Polygon p = null;
        p = new Polygon();
        if( !getHorizontal() )
        {
            p.addPoint( x[values[0].length - 1], y[values[0].length - 1] );
            p.addPoint( x[values[0].length - 1] + offsetX, y[values[0].length - 1] - offsetY );
            p.addPoint( plotRight + offsetX, plotBottom - offsetY );
            p.addPoint( plotRight, plotBottom );
        }
        else
        {
            p.addPoint( plotLeft, plotTop );
            p.addPoint( plotLeft + offsetX, plotTop - offsetY );
            p.addPoint( x[0] + offsetX, y[0] - offsetY );
            p.addPoint( x[0], y[0] );
        }
        canvas.drawPolygon( p );
        canvas.setColor( Color.black );
        canvas.fillPolygon( p );
        p = null;
    }

    /**
     * Draw titles for value axis and groups, then the chart titles.
     */
    private void drawYAxisTitles()
    {

        // Draw the titles
        canvas.setColor( Color.black );

        // Set basic font, if there are no custom settings
        String fontType = "SansSerif";
        int fontStyle = Font.BOLD;
        int fontSize = areaHeight / 25;
        if( fontSize < 150 )
        {
            fontSize = 150;
        }
        if( fontSize > areaHeight / 25 )
        {
            fontSize = areaHeight / 25;
        }

        // y-axis title shows only if set
        if( getYAxisTitle().trim().length() != 0 )
        {

            // Set font
            if( getFontYAxis2() != null && getFontYAxis2().trim().length() != 0 )
            {
                fontType = getFontYAxis2().trim();
            }
            // The font for key 444 is checked after getFontYAxis2, so its name, style and size
            // take precedence.
            if( fontForKey( 444 ) != null )
            {
                fontType = fontForKey( 444 ).getName();
                fontStyle = fontForKey( 444 ).getStyle();
                // Font sizes here are kept at 15 times the Font point size, and the Font objects
                // below are built with fontSize / 15. For example, a 10 point font becomes 150.
                fontSize = fontForKey( 444 ).getSize() * 15;
            }

            // Executable font
            setFontDataTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
            FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );
            int textWidth = fontMetrics.stringWidth( getYAxisTitle() );

            // Draw horizontal bar chart title
            int y;
            y = ( top + height - plotBottom - fontSize ) / 2;
            if( !getHorizontal() )
            {
                // For vertical charts y holds the x position of the rotated title. When
                // getLegendPosition() is 4, the font height plus 75 offset is dropped.
                y = plotLeft - areaWidth / 10 + fontMetrics.getHeight() + 75;
                // Test if legend is set to west
                if( getShowLegend() && getLegendPosition() == 4 )
                {
                    y = plotLeft - areaWidth / 10;
                }
                // The start point lies half the text width below the middle of the area. For
                // example, areaHeight 6000 and textWidth 1200 start it at top + 3600.
                canvas.drawAlignedText( 90, getYAxisTitle(), y, top + ( areaHeight + textWidth ) / 2 );
            }
            else
            {
                canvas.drawText( getYAxisTitle(), plotLeft + ( plotWidth - textWidth ) / 2, top + height - y );
            }
        } // end of 'if (getYAxisTitle()...'

        // Draw y-axis groups title
        if( groupTitle.trim().length() != 0 )
        {
            String groupFontType;
            int groupFontStyle;
            int groupFontSize;
            // Set basic font, if there are no custom settings
            if( fontForKey( 443 ) == null )
            {
                groupFontType = "SansSerif";
                if( getFontGroupsTitle2() != null && getFontGroupsTitle2().trim().length() != 0 )
                {
                    groupFontType = getFontGroupsTitle2().trim();
                }
                groupFontStyle = Font.BOLD;
                groupFontSize = areaHeight / 25;
                if( groupFontSize < 150 )
                {
                    groupFontSize = 150;
                }
                if( groupFontSize > areaHeight / 25 )
                {
                    groupFontSize = areaHeight / 25;
                }
            }
            else
            {
                // Set font
                groupFontType = fontForKey( 443 ).getName();
                groupFontStyle = fontForKey( 443 ).getStyle();
                groupFontSize = fontForKey( 443 ).getSize() * 15;
            }

            // Set font
            setFontGroupsTitle( new Font( groupFontType, groupFontStyle, groupFontSize / 15 ) );

            // Executable font
            Font rwFont = engine.engineState.loadFont( groupFontType, groupFontStyle, groupFontSize );

            canvas.setFont( rwFont );
            // The descent is taken from the engine font before getFontMetrics3 replaces the canvas
            // font. Swapping these two steps would measure a different font.
            int descent = canvas.getFontMetrics().getDescent();
            //Now re-set our font-metrics
            FontMetrics fontMetrics = getFontMetrics3( groupFontType, groupFontStyle, groupFontSize );
            int y;
            y = ( top + height - plotBottom - groupFontSize ) / 2;
            if( !getHorizontal() )
            {
                canvas.drawText( groupTitle, plotLeft + ( plotWidth - fontMetrics.stringWidth( groupTitle ) ) / 2, top + height - y );
            }
            else
            {
                // In horizontal charts the group title sits 150 plus the font descent above
                // plotTop.
                canvas.drawText( groupTitle, left + getPointSize() + ( plotLeft - left ) / 2, plotTop - 150 - descent );
            }
        }

        // Draw the chart titles
        drawTitles();
    }

    /**
     * Draw the titles of value axis, groups and z-axis at their projected positions.
     */
    private void drawRotatedTitles()
    {

        // Draw the titles
        canvas.setColor( Color.black );

        // Set basic font, if there are no custom settings
        String fontType = "SansSerif";
        int fontStyle = Font.BOLD;
        // Unlike drawYAxisTitles, this size has only a lower bound of 150 and no upper cap.
        int fontSize = areaHeight / 25;
        if( fontSize < 150 )
        {
            fontSize = 150;
        }

        int offsetZero = 0;
        int y = areaHeight / 3; //alignedText needs an y point in the middle of a string
        int x = areaWidth / 2;

        // y-axis title shows only if set
        if( getYAxisTitle().trim().length() != 0 )
        {

            // Set font
            if( fontForKey( 444 ) != null )
            {
                fontType = fontForKey( 444 ).getName();
                fontStyle = fontForKey( 444 ).getStyle();
                fontSize = fontForKey( 444 ).getSize() * 15;
            }
            else if( getFontYAxis2() != null && getFontYAxis2().trim().length() != 0 )
            {
                fontType = getFontYAxis2().trim();
            }
            // Executable font
            setFontDataTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
            FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );
            // This is half the width, so the title is centered on p.x.
            int textWidth = fontMetrics.stringWidth( getYAxisTitle() ) / 2;

            Point p = getPointLocation( x, y, offsetZero );
            canvas.drawText( getYAxisTitle(), p.x + offsetX3 - textWidth, p.y + offsetY - 45 );
        } // end of 'if (getYAxisTitle()...'

        // Draw y-axis groups title
        if( groupTitle.trim().length() != 0 )
        {
            // Set basic font, if there are no custom settings
            String groupFontType;
            int groupFontStyle;
            int groupFontSize;
            if( fontForKey( 443 ) == null )
            {
                groupFontType = "SansSerif";
                if( getFontGroupsTitle2() != null && getFontGroupsTitle2().trim().length() != 0 )
                {
                    groupFontType = getFontGroupsTitle2().trim();
                }
                groupFontStyle = Font.BOLD;
                groupFontSize = areaHeight / 25;
                if( groupFontSize < 150 )
                {
                    groupFontSize = 150;
                }
            }
            else
            {
                // Set font
                groupFontType = fontForKey( 443 ).getName();
                groupFontStyle = fontForKey( 443 ).getStyle();
                groupFontSize = fontForKey( 443 ).getSize() * 15;
            }

            // Set font
            setFontGroupsTitle( new Font( groupFontType, groupFontStyle, groupFontSize / 15 ) );

            // Executable font
            Font rwFont = engine.engineState.loadFont( groupFontType, groupFontStyle, groupFontSize );

            canvas.setFont( rwFont );
            FontMetrics fontMetrics;
            fontMetrics = canvas.getFontMetrics();
            // This is half the width, so the title is centered between p.x and areaWidth.
            int textWidth = fontMetrics.stringWidth( groupTitle ) / 2;

            Point p = getPointLocation( 0, 0, depthOffset );
            x = ( areaWidth + p.x ) / 2 - textWidth;
            canvas.drawText( groupTitle, x + offsetX3, ( areaHeight + p.y ) / 2 + offsetY );
        }

        // Draw x-axis zTitle
        if( getZAxisTitle().trim().length() != 0 )
        {
            // Determine the size of the superscript
            String zFontType = "SansSerif";
            if( getFontSerienTitle() != null && getFontSerienTitle().trim().length() != 0 )
            {
                zFontType = getFontSerienTitle().trim();
            }
            int zFontStyle = Font.BOLD;
            int zFontSize = areaHeight / 25;
            if( zFontSize < 150 )
            {
                zFontSize = 150;
            }

            // Executable font
            Font zFont = engine.engineState.loadFont( zFontType, zFontStyle, zFontSize );

            canvas.setFont( zFont );
            FontMetrics zFontMetrics = canvas.getFontMetrics();

            int zTextWidth = zFontMetrics.stringWidth( getZAxisTitle() );
            Point p = getPointLocation( 0, 0, depthOffset );
            canvas.drawText( getZAxisTitle(), ( p.x - zTextWidth ) / 2 + offsetX3, ( areaHeight + p.y ) / 2 + offsetY );
        }
    }

    /**
     * Draws the trend line and the title, subtitle and footnote of the chart.
     */
    void drawTitles() {
        // Set trend line invalid if not one of the supported styles
        if( getDrawAdaptedLine() )
        {
            boolean value = false;
            if( getStyle() == 0 || getStyle() == 1 || getStyle() == 3 || getStyle() == 4 || getStyle() == 266 || getStyle() == 267 || getStyle() == 269 || getStyle() == 270 || getStyle() == 532 || getStyle() == 534 )
            {
                value = true;
            }
            // This can only clear adaptedLineValid, never set it. A style outside the listed ones
            // invalidates the line even if it was valid before.
            adaptedLineValid = adaptedLineValid & value;
        }

        // Draw the trend line
        if( getDrawAdaptedLine() )
        {
            int to;
            canvas.setColor( Color.red );
            if( getHorizontal() )
            {
                if( getDescendingDataAxis() )
                {
                    // Combined descending data axis with auto range compute from:
                    // plotRight-(xpos/axisStep2-rangeOffset)*scale
                    if( getAutoRange() )
                    {
                        // Auto range maps a value to ticks and then to canvas units. For example,
                        // with adaptedLineAt 250, axisStep2 50, rangeOffset 2 and scale 600, this
                        // gives (5 - 2) * 600 = 1800 in from plotRight.
                        to = plotRight - (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
                    }
                    else
                    {
                        // Fixed range measures from the data minimum instead. For example, with
                        // value 250, min 100, scale 600 and axisStep2 50, this gives 150 * 600 /
                        // 50 = 1800.
                        to = plotRight - (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
                    }
                }
                else if( getAutoRange() )
                {
                    to = plotLeft + (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
                }
                else
                {
                    to = plotLeft + (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
                }

                // The line is drawn only if the value falls inside the plot. A value outside the
                // axis range draws nothing.
                if( to >= plotLeft && to <= plotRight )
                {
                    canvas.drawLine( to, plotTop, to, plotBottom );
                }
            }
            else
            {
                if( getDescendingDataAxis() )
                {
                    // Consider auto range
                    // plotTop+(xpos/axisStep2-rangeOffset)*scale
                    if( getAutoRange() )
                    {
                        to = plotTop + (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
                    }
                    else
                    {
                        to = plotTop + (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
                    }
                }
                else
                {
                    // Consider auto range
                    // plotBottom-(xpos/axisStep2-rangeOffset)*scale
                    if( getAutoRange() )
                    {
                        to = plotBottom - (int)( ( ( getAdaptedLineAt() / axisStep2 ) - rangeOffset ) * scale );
                    }
                    else
                    {
                        to = plotBottom - (int)( ( ( getAdaptedLineAt() - getDataValuesMin() ) * scale / axisStep2 ) );
                    }
                }

                if( to >= plotTop && to <= plotBottom )
                {
                    canvas.drawLine( plotLeft, to, plotRight, to );
                }
            }
        }

        // Set basic font, if there are no custom settings
        int titleHeight = 0; // Height of the title area.
        String fontType = "SansSerif";
        int fontStyle = Font.BOLD;
        // Dividing by 15 twice and multiplying back rounds the size down to a multiple of 15, so
        // fontSize / 15 is a whole Font size. For example, areaHeight 5000 gives 333, then 22,
        // then 330. The minimum of 210 is also a multiple of 15.
        int fontSize = areaHeight / 15 / 15 * 15;
        if( fontSize < 210 )
        {
            fontSize = 210;
        }

        // Test if there is a title
        Font font;
        engine.engineState.loadFont( fontType, fontStyle, fontSize );

        if( title != null && title.length() > 0 )
        {
            // Set font
            if( ( font = fontForKey( 440 ) ) != null )
            {
                fontType = font.getName();
                fontStyle = font.getStyle();
                fontSize = font.getSize() * 15;
                // Rounds down to a multiple of 15 so that fontSize / 15 is exact.
                fontSize = fontSize / 15 * 15;
            }
            else if( getFontTitle2().length() != 0 )
            {
                fontType = getFontTitle2();
            }

            // Set font
            setFontTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
            // Executable font
            engine.engineState.loadFont( fontType, fontStyle, fontSize );

            FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );

            int descent = fontMetrics.getDescent();
            canvas.setColor( Color.black );
            // titleHeight is the title baseline offset from top. It stays 0 when there is no
            // title, so the subtitle then starts from the top.
            titleHeight = fontSize + ( 2 * descent );
            // Adjust title to size of chart area
            if( areaWidth - 30 < fontMetrics.stringWidth( title ) )
            {
                // Titles wider than areaWidth - 30 are shortened before they are centered.
                title = ReportConfig.truncateToWidth( title, fontMetrics, areaWidth );
            }
            // Centers the title in the area, then shifts it right by the width of one "A".
            int xStart = ( areaWidth - fontMetrics.stringWidth( title ) ) / 2 + fontMetrics.stringWidth( "A" );
            // The title is drawn twice. First it is drawn in black, shifted 30 right and 15 down,
            // then in its own color on top, so the black copy shows as an offset shadow. The order
            // matters.
            canvas.drawText( title, xStart + 30 + left, top + titleHeight + 15 );
            canvas.setColor( RDC.toJavaColor( getTextFontColor( 10440 ) ) );
            canvas.drawText( title, xStart + left, top + titleHeight );
        }

        // Test if there is a subtitle
        if( getSubTitle() != null && getSubTitle().length() > 0 )
        {
            // Set basic font, if there are no custom settings
            if( ( font = fontForKey( 441 ) ) != null )
            {
                // Set font
                fontType = font.getName();
                fontStyle = font.getStyle();
                fontSize = font.getSize() * 15;
            }
            else
            {
                fontStyle = Font.BOLD;
                fontSize = areaHeight / 25;
                if( fontSize < 150 )
                {
                    fontSize = 150;
                }
                fontType = getFontSubTitle2();
                if( fontType.length() == 0 )
                {
                    fontType = "SansSerif";
                }
            }

            fontSize = fontSize / 15 * 15;
            // Set font
            setFontSubTitle( new Font( fontType, fontStyle, fontSize / 15 ) );
            // Executable font
            engine.engineState.loadFont( fontType, fontStyle, fontSize );

            FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );

            // The subtitle baseline sits one font size plus descent below the title baseline.
            int y = titleHeight + ( fontSize + fontMetrics.getDescent() );
            canvas.setColor( RDC.toJavaColor( getTextFontColor( 10441 ) ) );
            String text = getSubTitleText();
            canvas.drawText( text, left + ( areaWidth - fontMetrics.stringWidth( text ) ) / 2, top + y );
        }

        if( getFootnoteTitle() != null && getFootnoteTitle().trim().length() > 0 )
        {
            // Set basic font, if there are no custom settings
            if( ( font = fontForKey( 442 ) ) != null )
            {
                // Set font
                fontType = font.getName();
                fontStyle = font.getStyle();
                fontSize = font.getSize() * 15;
            }
            else
            {
                fontStyle = Font.ITALIC;
                fontSize = areaHeight / 25;
                if( fontSize < 120 )
                {
                    fontSize = 120;
                }
                fontType = getFontFootNote2();
                if( fontType.length() == 0 )
                {
                    fontType = "SansSerif";
                }
            }

            // Set font
            setFontFootnoteTitle( new Font( fontType, fontStyle, fontSize / 15 ) );

            FontMetrics fontMetrics = getFontMetrics3( fontType, fontStyle, fontSize );

            canvas.setColor( RDC.toJavaColor( getTextFontColor( 10442 ) ) );
            // The footnote is right-aligned, with one "A" width of margin, and placed 30 above the
            // bottom of the area.
            canvas.drawText( footnote, left + areaWidth - fontMetrics.stringWidth( footnote + "A" ), top + areaHeight - 30 );
        }
    }

    /**
     * @return the text for the subtitle of this chart
     */
    String getSubTitleText()
    {
        String res = getSubTitle();
        // The subtitle is replaced only when style is not 0, auto text is on and the text starts
        // with "For @". The parent must be a Section inside an Area, or the casts throw.
        if( style != 0 && getSubTitleAutoText() && res.startsWith( "For @" ) )
        {
            Group parentGroup = ( (Area)( (Section)getParent() ).getParent() ).getGroup();
            Object groupValue = null;
            try
            {
                groupValue = FieldEvaluator.getFieldValue( false, parentGroup.getGroupNameField() );
            }
            catch( ReportException e )
            {
                // On a ReportException the error is recorded, groupValue stays null, and the raw
                // subtitle is returned.
                engine.setErrorMsg( e.getMessage() );
                BaseUtils.printStackTrace( e );
            }
            if( groupValue != null )
            {
                res = groupValue.toString();
            }
        } // end of 'if (getSubTitleAutoText() ...'
        return res;
    }

    /**
     * Returns a FontMetrics object. Check if we are printing to a PDF with unsubsetted
     * fonts.If so, then being sure that the requested font is unsubsetted by loading it as
     * a Font object from the engine, and then setting that font into the current graphics
     * context prior to calling getFontMetrics.
     *
     * @param fontType aFontType the name of the font.
     * @param fontStyle a font style integer val.
     * @param fontSize a font size val.
     * @return the metrics for an unsubsetted font.
     */
    private FontMetrics getFontMetrics3( String fontType, int fontStyle, int fontSize )
    {
        boolean useEngineFont = false;

        if( canvas instanceof FontContext )
        {
            useEngineFont = true;
            // For outputType 3 and above, a font that the pool reports as subset is built as a
            // plain Font instead of the engine font. Canvases that are not a FontContext always
            // get a plain Font.
            if( ( (FontContext)canvas ).outputType >= 3 )
            {
                com.inet.report.pool.FontMetrics3 tmp_fontMetrics = FontPool.createLayoutFontWithContext( fontType, fontStyle, null, true );
                if( tmp_fontMetrics != null && tmp_fontMetrics.isSubset() )
                    useEngineFont = false;
            }
        }

        Font rwFont;
        if( useEngineFont )
        {
            rwFont = engine.engineState.loadFont( fontType, fontStyle, fontSize );
        }
        else
        {
            rwFont = new Font( fontType, fontStyle, fontSize );
        }

        // The chosen font stays set on the canvas after this returns. Callers draw text right
        // after measuring and rely on this, so the measuring call must come before the drawText it
        // belongs to.
        canvas.setFont( rwFont );
        FontMetrics fontMetrics = canvas.getFontMetrics();

        return fontMetrics;
    }

    private FontMetrics getLegendFontMetrics( int fontSize )
    {
        Font font = null;
        String fontName = "SansSerif";
        if( ( font = fontForKey( 445 ) ) != null )
        {
            // Only the name comes from this font. The style is always PLAIN and the size is the
            // one passed in.
            fontName = font.getName(); //we discard our local fontSize
        }
        else if( getFontXAxis2().trim().length() != 0 )
        {
            fontName = getFontXAxis2().trim();
        }
        int fontStyle = Font.PLAIN;

        boolean useEngineFont = false;

        if( canvas instanceof FontContext )
        {
            useEngineFont = true;
            if( ( (FontContext)canvas ).outputType >= 3 )
            {
                com.inet.report.pool.FontMetrics3 tmp_fontMetrics = FontPool.createLayoutFontWithContext( fontName, fontStyle, null, true );
                if( tmp_fontMetrics != null && tmp_fontMetrics.isSubset() )
                {
                    useEngineFont = false;
                }
            }
        }

        Font rwFont;
        if( useEngineFont )
        {
            rwFont = engine.engineState.loadFont( fontName, fontStyle, fontSize );
        }
        else
        {
            rwFont = new Font( fontName, fontStyle, fontSize ); //use the passed-in fontSize
        }

        canvas.setFont( rwFont );
        FontMetrics fontMetrics = canvas.getFontMetrics();

        return fontMetrics;
    }

    /**
     *
     * @param measureOnly if <code>true</code> nothing will be drawn
     */
    private void drawLegend( boolean measureOnly )
    {

        if( !getShowLegend() )
        {
            return;
        }

        // Initialize font size of legend
        int fontSize = areaHeight / 28;

        if( fontSize > 210 )
        {
            fontSize = 210;
        }

        if( fontSize < 120 )
        {
            fontSize = 120;
        }

        // The font size must be set before getLegendFontMetrics is called
        FontMetrics fontMetrics = getLegendFontMetrics( fontSize );

        canvas.setColor( Color.black ); // reset color

        String[] legendValues = collectGroupLabels();

        int legendMaxWidth = 0; // Longest string in legend
        int legendMaxHeight = fontMetrics.getHeight();
        int legendSize = legendValues.length;
        // The baseline offset is the ascent plus 15. Another 15 is added per row below.
        int legendAscent = fontMetrics.getAscent() + 15;

        // Evaluate the longest string in the legend
        for( int i = 0; i < legendValues.length; i++ )
        {
            int tmpWidth = fontMetrics.stringWidth( legendValues[i] );
            if( legendMaxWidth < tmpWidth )
            {
                legendMaxWidth = tmpWidth;
            }
        }

        // Write legend or set legend area
        layoutLegendBox( legendMaxHeight, legendMaxWidth, legendValues.length, false, measureOnly );

        // In measuring mode this returns before legendX and legendY are moved, so they stay
        // relative to the area.
        if( measureOnly )
        {
            return;
        }

        // Correct real legend X and Y
        legendX += left;
        legendY += top;

        int k = 0; // Index for legend colors

        for( int row = 0; row < legendRows; row++ )
        {

            for( int col = 0; col < legendColumns; col++ )
            {
                canvas.setColor( getSeriesColor( k ) );

                ChartHelper.drawSymbolAt( canvas, getMarkerShape(), legendX, legendY, legendMaxHeight, col, 3, row, legendMaxWidth );

                canvas.setColor( Color.black );
                int dy = row * legendMaxHeight + legendAscent + 15;
                // Each column is the widest label plus three marker heights. The text starts two
                // marker heights into its column. For example, height 200 and width 1000 give a
                // pitch of 1600 and text at +400.
                int dx = col * ( legendMaxWidth + 3 * legendMaxHeight );
                String legendString = legendValues[k];
                canvas.drawText( legendString, legendX + 2 * legendMaxHeight + dx, legendY + dy );

                // k counts labels across rows. The inner loop stops right after the last label is
                // drawn.
                if( k++ == legendSize - 1 )
                {
                    break;
                }
            } // end of 'for (col ...'
        } // end of 'for (row ...'
    }

}
