package com.inet.report;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.format.Abbreviation;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.jfree.ChartNumberFormat;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.XYPlot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.ui.RectangleEdge;
import org.jfree.util.PaintUtilities;

/**
 * Static helper methods are needed in the chart engine that uses JFreeChart as chart lib.
 *
 */
public final class ChartHelper {

    /**
     * Parallel to operationNames: the code at index i is labelled by the name at index i.
     */
    private static final int[] operationCodes = { 0, 1, 12, 4, 5, 6, 2, 3, 7, 8, 9, 13, 15, 16, 17, 18, 14, 11, 10, 20 };

    //same order as of operationCodes
    private static final String[] operationNames = { "Sum", "Avg", "W Avg", "Max", "Min", "Count", "Var", "StdDev",
        "PopVar", "PopStdVar", "Distinct count", "Median", "Nth[x] largest", "Nth[x] smallest", "Mode",
        "Nth[x] most freq", "Pth[x] percentile", "Cov", "Cor", "" };

    /**
     * Draws the symbol at the point (<tt>x</tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param symbol int is a code which should be used for the drawing of symbol. It is a static code, which is
     *            used also in ChartStyle classes.
     * @param xoffset int additional value for the offset of the start point at x axes
     * @param yoffset int additional value for the offset of the start point at y axes
     * @param size int size of the symbol
     * @param xmarginSMY int
     * @param zoffset int
     * @param stepx int
     * @param stepy int
     */
    static void drawSymbolAt( ReportGraphics g, int symbol, int xoffset, int yoffset, int size, int xmarginSMY,
            int zoffset, int stepx, int stepy ) {
        // Places a legend symbol in a grid: x moves by xmarginSMY for each (stepy + zoffset *
        // size), and y moves down one symbol height per stepx, offset by half a symbol plus 15.
        int xPos = xoffset + size + xmarginSMY * (stepy + zoffset * size);
        int yPos = yoffset + stepx * size + size / 2 + 15;

        // Half the size is passed, so the drawn symbol is half as wide as the grid cell.
        drawSymbol( g, symbol, xPos, yPos, size / 2 );
    }

    /**
     * Draws the symbol at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param symbol int is a code which should be used for the drawing of symbol.
     * @param xPos int x coordinate of the start point of drawing
     * @param yPos int y coordinate of the start point of drawing
     * @param size int - size of the symbol
     */
    static void drawSymbol( ReportGraphics g, int symbol, int xPos, int yPos, int size ) {
        // Codes other than 1, 4, 5 and 8 are drawn as a cross, like 0.
        switch( symbol ) {
            default:
            case 0:
                drawCross( g, xPos, yPos, size );
                break;
            case 1:
                drawBox( g, xPos, yPos, size );
                break;
            case 4:
                drawFilledBox( g, xPos, yPos, size );
                break;
            case 5:
                drawDiamond( g, xPos, yPos, size );
                break;
            case 8:
                drawTriangle( g, xPos, yPos, size );
                break;
        }
    }

    /**
     * Draws a filled symbol as box at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of box
     * @param y - int y coordinate of center of box
     * @param size - int size of the box
     */
    private static void drawFilledBox( ReportGraphics g, int x, int y, int size ) {
        // The fill uses the current colour, the border is drawn in black, and the caller's colour
        // is put back afterwards.
        g.fillBox( x - size / 2, y - size / 2, size, size );
        Color borderColor = g.getColor();
        g.setColor( Color.black );
        g.drawBoxBorder( x - size / 2, y - size / 2, size, size );
        g.setColor( borderColor );
    }

    /**
     * Draws a symbol as box at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of box
     * @param y - int y coordinate of center of box
     * @param size - int size of the box
     */
    private static void drawBox( ReportGraphics g, int x, int y, int size ) {
        g.fillRect( x - size / 2, y - size / 2, size, size );
        Color borderColor = g.getColor();
        g.setColor( Color.black );
        g.drawRect( x - size / 2, y - size / 2, size, size );
        g.setColor( borderColor );
    }

    /**
     * Draws a symbol as diamond at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of diamond
     * @param y - int y coordinate of center of diamond
     * @param size - int size of the diamond
     */
    private static void drawDiamond( ReportGraphics g, int x, int y, int size ) {
        g.fillPolygon( new int[] { x - size / 2, x, x + size / 2, x },
                new int[] { y, y - size / 2, y, y + size / 2 }, 4 );
        Color borderColor = g.getColor();
        g.setColor( Color.black );
        drawDiamondOutline( g, x, y, size );
        g.setColor( borderColor );
    }

    /**
     * Draws outline of a symbol as diamond at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of diamond
     * @param y - int y coordinate of center of diamond
     * @param size - int size of the diamond
     */
    private static void drawDiamondOutline( ReportGraphics g, int x, int y, int size ) {
        g.drawPolygon( new int[] { x - size / 2, x, x + size / 2, x }, new int[] { y, y - size / 2, y, y + size / 2 },
                4 );
    }

    /**
     * Draws a symbol as triangle at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of triangle
     * @param y - int y coordinate of center of triangle
     * @param size - int size of the triangle
     */
    private static void drawTriangle( ReportGraphics g, int x, int y, int size ) {
        g.fillPolygon( new int[] { x - size / 2, x, x + size / 2 }, new int[] { y + size / 2, y - size / 2,
            y + size / 2 }, 3 );
        Color borderColor = g.getColor();
        g.setColor( Color.black );
        drawTriangleOutline( g, x, y, size );
        g.setColor( borderColor );
    }

    /**
     * Draws outline of a symbol as triangle at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of triangle
     * @param y - int y coordinate of center of triangle
     * @param size - int size of the triangle
     */
    private static void drawTriangleOutline( ReportGraphics g, int x, int y, int size ) {
        g.drawPolygon( new int[] { x - size / 2, x, x + size / 2 }, new int[] { y + size / 2, y - size / 2,
            y + size / 2 }, 3 );
    }

    /**
     * Draws a symbol as cross at the point (<tt>x></tt>,<tt>y</tt>).
     *
     * @param g the graphics to draw on
     * @param x - int x coordinate of center of cross
     * @param y - int y coordinate of center of cross
     * @param size - int size of the cross
     */
    private static void drawCross( ReportGraphics g, int x, int y, int size ) {
        g.drawLine( x - size / 2, y - size / 2, x + size / 2, y + size / 2 );
        g.drawLine( x - size / 2, y + size / 2, x + size / 2, y - size / 2 );
    }

    /**
     * Describes the short names of specified {@link SummaryField[]} as string[]
     *
     * @param fields - SummaryField[]
     * @return String[]
     */
    static String[] describeFields( SummaryField[] fields ) {
        if( fields == null ) {
            return new String[0];
        }
        String[] shortNames = new String[fields.length];
        for( int i = 0; i < fields.length; i++ ) {
            StringBuffer buf = new StringBuffer();
            // Entries whose field is null give "", so the result always has the same length as the
            // input.
            if( fields[i].getField() != null ) { // list only assigned fields
                SummaryField sf = fields[i];
                // fieldKind 1 shows only the short name, with no operation prefix.
                if( sf.fieldKind == 1 ) {
                    buf.append( sf.getField().shortName );
                } else {
                    int type = fields[i].getField().type;
                    if( sf.getShowPercentVal() ) {
                        buf.append( "% of " );
                    }
                    buf.append( ChartHelper.getOperationPrefix( sf.operation ) );
                    // Type 13 adds '@' and type 17 adds '%' before the name; here '@' comes before
                    // '%', while describeField and describeFieldList put '%' first.
                    if( type == 13 ) {
                        buf.append( '@' );
                    }
                    if( type == 17 ) {
                        buf.append( '%' );
                    }
                    // Type 14 with operation 20 uses the short name; every other case uses the
                    // full name.
                    if( type == 14 && sf.operation == 20 ) {
                        buf.append( sf.getField().shortName );
                    } else {
                        buf.append( sf.getField().name );
                    }
                }
            }
            shortNames[i] = buf.toString();
        }
        return shortNames;
    }

    /**
     * Describes the short name of specified {@link SummaryField} as string
     *
     * @param sf - SummaryField
     * @param userType int: the type of user
     * @return String describing the field
     */
    static String describeField( SummaryField sf, int userType ) {
        StringBuffer buf = new StringBuffer();
        // userType 43 reads the field through its group, so getGroup() must not be null; the
        // prefix is added only when the group's field is of type 14.
        if( userType == 43 ) {
            if( sf.getGroup().field.type == 14 ) {
                buf.append( ChartHelper.getOperationPrefix( sf.operation ) );
            }
            buf.append( sf.getField().shortName );
        } else if( ( sf.getField() ) != null ) {
            if( sf.getField().type == 14 || sf.getField().type == 17 || sf.getField().type == 13 ) {
                if( sf.getShowPercentVal() ) {
                    buf.append( "% of " );
                }
                buf.append( ChartHelper.getOperationPrefix( sf.operation ) );
            }
            if( sf.getField().type == 17 ) {
                buf.append( '%' );
            }
            if( sf.getField().type == 13 ) {
                buf.append( '@' );
            }
            buf.append( sf.getField().shortName );
            // Append second field
            if( sf.operation == 12 || sf.operation == 11 || sf.operation == 10 ) {
                if( sf.secondField != null ) {
                    buf.append( " with " );
                    buf.append( sf.secondField.shortName );
                }
            }
        } else {
            buf.append( sf.shortName );
        }
        return ( buf.toString() );
    }

    /**
     * Describes the name of the fields in {@link SummaryField[]} list. The name is the string of the operation and
     * the shortName of the field, for example "Sum of Customer.Name".
     *
     * @param fields - SummaryField[]
     * @return String[]
     */
    static String[] describeFieldList( SummaryField[] fields ) {
        if( fields == null ) {
            return new String[0];
        }
        String[] names = new String[fields.length];
        for( int i = 0; i < fields.length; i++ ) {
            StringBuffer buf = new StringBuffer();
            SummaryField sf = fields[i];
            if( ( sf.getField() ) != null ) {
                if( sf.fieldKind == 1 ) {
                    buf.append( sf.getField().shortName );
                } else {
                    if( sf.getShowPercentVal() ) {
                        buf.append( "% of " );
                    }
                    buf.append( ChartHelper.getOperationPrefix( sf.operation ) );
                    if( sf.getField().type == 17 ) {
                        buf.append( '%' );
                    }
                    if( sf.getField().type == 13 ) {
                        buf.append( '@' );
                    }
                    buf.append( sf.getField().shortName );
                    // Append second field
                    if( sf.operation == 12 || sf.operation == 11 || sf.operation == 10 ) {
                        if( sf.secondField != null ) {
                            buf.append( " with " );
                            buf.append( sf.secondField.shortName );
                        }
                    }
                }
            } else { // simple summary field with definition in db
                buf.append( sf.shortName );
            }
            names[i] = buf.toString();
        }
        return ( names );
    }

    /**
     * Returns the name prefix from the operation which depends of specified code. If specified code is not an operation
     * code, the empty string will be returned.
     *
     * @param code int summary operation code
     * @return String
     */
    static String getOperationPrefix( int code ) {
        // Linear search of operationCodes; the index found selects the name at the same place in
        // operationNames, so both arrays must stay the same length and in the same order.
        int index = 0;
        while( index < ChartHelper.operationCodes.length && ChartHelper.operationCodes[index] != code ) {
            index++;
        }
        // Both an unknown code and code 20 give "", code 20 because its name in the table is
        // empty. Example: code 12 is at index 2, giving "W Avg of ".
        if( index == ChartHelper.operationCodes.length || code == 20 ) {
            return "";
        }
        return ChartHelper.operationNames[index] + " of ";
    }

    /**
     * Converts a value to degree depending on the sum of all values and the total uses (360 degrees).
     *
     * @param value int value which should be converted in degrees
     * @param sum double sum of all values
     * @return double the degrees value
     */
    static Double toDegrees( int value, double sum ) {
        // Share of a full circle: e.g. value 25 with sum 100 gives 90.0. A sum of 0 gives Infinity
        // or NaN rather than an exception.
        return new Double( value * 360.0 / sum );
    }

    /**
     * Returns the text paint value for defined section.
     *
     * @param chart (Chart) the chart
     * @param section int is a low level section id
     * @return the text paint
     */
    public static Paint getTextPaint( Chart chart, int section ) {
        Paint textPaint = RDC.toJavaColor( chart.getTextFontColor( section ) );
        return textPaint;
    }

    /**
     * Returns true if specified value is 266 or 269.
     *
     * @param value int
     * @return boolean
     */
    public static boolean isKindOne( int value ) {
        return ( value == 266 || value == 269 );
    }

    /**
     * Returns true if specified value is 268 or 271.
     *
     * @param value int
     * @return boolean
     */
    public static boolean isKindTwo( int value ) {
        return ( value == 268 || value == 271 );
    }

    /**
     * Returns true if specified value is 267 or 270.
     *
     * @param value int
     * @return boolean
     */
    public static boolean isKindThree( int value ) {
        return ( value == 267 || value == 270 );
    }

    /**
     * Returns true if specified value is a simple kind of chart (like simple pie)
     *
     * @param value int
     * @return boolean
     */
    static boolean isSimpleKind( int value ) {
        // True for codes 0 to 5.
        return ( ChartHelper.isKindZero( value ) || ChartHelper.isKindFour( value ) || ChartHelper.isKindFive( value ) );
    }

    /**
     * Returns true if specified code is 0 or 3.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    public static boolean isKindZero( int value ) {
        return value == 0 || value == 3;
    }

    /**
     * Returns true if specified code is 2 or 5.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    public static boolean isKindFour( int value ) {
        return value == 2 || value == 5;
    }

    /**
     * Returns true if specified code is 1 or 4.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    public static boolean isKindFive( int value ) {
        return value == 1 || value == 4;
    }

    /**
     * Returns true in case when specified code is one of 532, 533, 534 or 535.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    static boolean isChartKindGroup( int value ) {
        // True for 532, 533, 534 and 535.
        return ( ChartHelper.isKind533( value ) || ChartHelper.isKind532( value ) );
    }

    /**
     * Returns true if the value is one of the codes 40, 798 to 801 or 1063 to 1066.
     */
    static boolean isDateOnlyCode( int value ) {
        switch( value ) {
            case 40:
            case 798:
            case 799:
            case 800:
            case 801:
            case 1063:
            case 1064:
            case 1065:
            case 1066:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true if specified code is 800 or 801.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    public static boolean isKind800( int value ) {
        return value == 800 || value == 801;
    }

    /**
     * Returns true if specified code is 533 or 535.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    public static boolean isKind533( int value ) {
        return value == 533 || value == 535;
    }

    /**
     * Returns true if specified code is 532 or 534.
     *
     * @param value integer representation of low level code
     * @return boolean
     */
    public static boolean isKind532( int value ) {
        return value == 532 || value == 534;
    }

    /**
     * Searches in series for specified x value.
     *
     * @param series (XYSeries) the series of data
     * @param x ( Double ) the searched data
     * @return true if the data can be find, in other case false.
     */
    static boolean containsX( XYSeries series, Double x ) {
        boolean hit = false;

        for( int i = 0; i < series.getItemCount(); i++ ) {
            // Uses equals, so x must be a Double with the same value; the number of items checked
            // grows with the series size.
            if( series.getX( i ).equals( x ) ) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    /**
     * Sets the legend position.
     *
     * @param clegend current legend
     * @param position position of legend
     */
    public static void setLegendPosition( LegendTitle clegend, int position ) {
        // Legend codes 0 and 3 both put the legend on the right; other codes leave the position
        // unchanged.
        if( clegend == null )
            return;
        switch( position ) {
            case 0:
            case 3:
                clegend.setPosition( RectangleEdge.RIGHT );
                break;
            case 1:
                clegend.setPosition( RectangleEdge.BOTTOM );
                break;
            case 2:
                clegend.setPosition( RectangleEdge.TOP );
                break;
            case 4:
                clegend.setPosition( RectangleEdge.LEFT );
                break;
        }
    }
    
    /**
     * Creates a round stroke for the line style; the width is clamped to 10..90 and scaled down.
     */
    public static java.awt.Stroke createStroke( int lineStyle, int width )
    {
        java.awt.Stroke stroke = null;
        width = Math.max( width, 10 );
        width = Math.min( width, 90 );
        // width is first clamped to 10..90, then its last digit is dropped and the result divided
        // by 20. Example: 37 -> 30 / 20 = 1.5; 5 -> 10 -> 0.5; 200 -> 90 -> 4.5.
        float preDash = ( width - width % 10 ) / ( 20f );
        switch( lineStyle )
        {
            // Style 0 uses width 0, which Java2D draws as the thinnest line the device can show.
            case 0:
                stroke = new BasicStroke( 0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
                break;
            case 1:
                stroke = new BasicStroke( preDash, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
                break;
            case 4:
                {
                    // A single dash value gives dashes and gaps of equal length, both the line
                    // width.
                    float[] dashes = { preDash * 1 };
                    stroke = new BasicStroke( preDash, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, dashes, 0 );
                    break;
                }
            case 3:
                {
                    // Dashes and gaps are each five times the line width.
                    float[] dashes = { preDash * 5, preDash * 5 };
                    stroke = new BasicStroke( preDash, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, dashes, 0 );
                    break;
                }
            // Unknown styles get a solid 1-pixel stroke; checkLineStyle accepts only 0, 1, 3 and
            // 4.
            default:
                stroke = new BasicStroke( 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
                break;
        }
        return stroke;
    }

    /**
     * Returns true if this data source supports the code.
     *
     * @param kind int code which should be supported by this data source.
     * @return boolean
     */
    static boolean supportsCode( int kind ) {
        // Code 1064 is the only date code here that is unsupported, although isDateOnlyCode
        // includes it.
        switch( kind ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
            case 40:
            case 798:
            case 799:
            case 800:
            case 801:
            case 1063:
            case 1065:
            case 1066:
                return true;
            case 160:
            case 1330:
            case 1331:
            case 1332:
            case 1333:
                return true;
            case 1064:
                return false;
            default:
                return false;
        }
    }

    /**
     * Gets string pattern, which will be use to produce the label text for specified count of key with specified
     * parameters.
     *
     * @param count int count of all labels
     * @return String
     */
    public static String getSingleLabelPattern( int count ) {
        String pattern = null;
        // Counts other than 1 and 2 return null.
        switch( count ) {
            case 1:
                pattern = "{0}";
                break;
            case 2:
                pattern = "({1}, {2})";
                break;
            default:
                break;
        }
        return pattern;
    }

    /**
     * Gets string pattern, which will be use to produce the label text for specified count of key with specified
     * parameters.
     *
     * @param count int count of all labels
     * @return String
     */
    public static String getLabelPattern( int count ) {
        String pattern = null;
        // Counts other than 1, 2 and 3 return null.
        switch( count ) {
            case 1:
                pattern = "{0}";
                break;
            case 2:
                pattern = "({1}, {2})";
                break;
            case 3:
                pattern = "({1}, {2}, {3})";
                break;
            default:
                break;
        }
        return pattern;
    }

    /**
     * Converts three double values into an integer array.
     *
     * @param i1 double
     * @param i2 double
     * @param i3 double
     * @return the integer array
     */
    public static int[] toIntArray3( double i1, double i2, double i3 ) {
        // Each value is cut toward zero, e.g. 2.9 -> 2 and -2.9 -> -2; values out of int range are
        // clamped.
        return new int[]{ (int)i1, (int)i2, (int)i3 };
    }

    /**
     * Converts four double values into an integer array.
     *
     * @param i1 double
     * @param i2 double
     * @param i3 double
     * @param i4 double
     * @return the integer array
     */
    public static int[] toIntArray4( double i1, double i2, double i3, double i4 ) {
        return new int[]{ (int)i1, (int)i2, (int)i3, (int)i4 };
    }

    /**
     * Creates exception instance
     *
     * @param parameterName String is the name of parameter which is null
     * @return IllegalArgumentException
     */
    public static IllegalArgumentException nullParameterException( String parameterName ) {
        return new IllegalArgumentException( "Parameter '" + parameterName + "' is null." );
    }

    /**
     * Creates exception instance, that should be throwed if the value of parameter is equal to Color.no_color.
     *
     * @param parameterName String is the name of parameter which has the Color.no_color value
     * @return IllegalArgumentException
     */
    public static IllegalArgumentException noColorException( String parameterName ) {
        return new IllegalArgumentException( "No color is not permitted as " + "parameter '" + parameterName + "'." );
    }

    /**
     * Check the validity of alignment.
     */
    public static void checkAlignment( int alignment ) {
        if( alignment != 0 && alignment != 2 && alignment != 1 ) {
            throw new IllegalArgumentException( "Alignment is not supported: " + alignment );
        }
    }

    /**
     * Checks the validity of position code.
     *
     * @param position int code
     */
    public static void checkPosition( int position ) {
        if( position != 13 && position != 12 && position != 11 && position != 10 ) {
            throw new IllegalArgumentException( "Position not supported: " + position );
        }
    }

    /**
     * Creates and returns the instance of summary field, being compatibled with the chart engine.
     *
     * @param dataset - the source of data
     * @param summaryOperation - defines the operation code (as Sum, Avg,...)
     * @param first - the main field
     * @param second - the second field of this summary field (e.g. Correlation)
     * @param nth - nth value
     * @param isFormulaFieldAllowed - whether formula fields are allowed
     * @return Base chart summary field
     */
    public static SummaryField createSummaryField( BaseDataset dataset, int summaryOperation, Field first, Field second,
            int nth, boolean isFormulaFieldAllowed ) {
        // The main field is checked before the summary field is built, so an invalid field throws
        // IllegalArgumentException and nothing is created.
        String errorMessage = DChartUtilities.createErrorMessageForCheckSummaryField( first, summaryOperation,
                true, dataset.getChart(), isFormulaFieldAllowed );
        if( errorMessage.length() > 0 ) {
            throw new IllegalArgumentException( errorMessage );
        }

        SummaryField sf = new ReferencedSummaryField( dataset.getChart().getEngine().engineState, dataset.getChart() );

        sf.setField( first );
        sf.setSummaryFieldType( 3 );
        sf.setSummaryOperation( summaryOperation );
        // nth is checked and stored only when the operation needs it; otherwise it is ignored,
        // negative or not.
        if( DChartUtilities.isNthRequired( summaryOperation ) ) {
            if( nth < 0 ) {
                BaseUtils.warning( "This summary field needs nth." );
                throw new IllegalArgumentException( "The nth value is less than zero." );
            }
            sf.setSummaryNth( nth );
        }
        // The second field is checked and stored only for operations that need one; otherwise the
        // argument is ignored, even if it is null.
        if( DChartUtilities.isSecondFieldRequired( summaryOperation ) ) {
            errorMessage = DChartUtilities.createErrorMessageForCheckSummaryField(
                    second, summaryOperation, false, dataset.getChart(), isFormulaFieldAllowed );
            if( errorMessage.length() > 0 ) {
                throw new IllegalArgumentException( errorMessage );
            }
            sf.setField2nd( second );
        }
        return sf;
    }

    /**
     * Copies the summary field and renames it with prefix
     *
     * @param chart - the chart
     * @param sf (SummaryField) the summary field which will be taken as copy
     * @param namePrefix prefix with which the name of copied field should extend
     * @return SummaryField
     */
    public static SummaryField copySummaryFieldWithPrefix( Chart2 chart, SummaryField sf, String namePrefix ) {
        if( sf == null ) {
            throw new IllegalArgumentException( "Parameter 'sumField' is null" );
        }
        if( namePrefix == null || namePrefix.length() == 0 ) {
            throw new IllegalArgumentException( "Empty 'namePrefix' is not permitted" );
        }
        SummaryField cs = new ReferencedSummaryField( chart.getEngine().engineState, chart );
        // initialize chart summary field
        try {
            // A name that already exists makes setName throw IllegalArgumentException. The copy is
            // then tried again with the prefix doubled, e.g. "P_" becomes "P_P_", until the name
            // is free; the object made on this pass is dropped.
            cs.setName( namePrefix + sf.getName() );
        } catch( ReportException e ) {
        } catch( IllegalArgumentException iex ) {
            // name with such prefix exists
            return ChartHelper.copySummaryFieldWithPrefix( chart, sf, namePrefix + namePrefix );
        }
        cs.setRunningTotal( false );
        cs.setSummaryFieldType( 3 );
        cs.setField( sf.getField() );
        cs.setSummaryOperation( sf.getSummaryOperation() );
        cs.setSummaryNth( sf.getSummaryNth() );
        cs.setField2nd( sf.getField2nd() );
        cs.setGroup( sf.getGroup() );
        return cs;
    }

    /**
     * Validates the field for the specified summary operation code.
     *
     * @param field - the field to be tested
     * @param summaryCode - the operation code
     * @param firstField - true for the main field, false for the second field
     * @param chart - the chart which gives the localized messages
     * @return String the error message, or an empty string if the field is valid
     */
    static String validateSummaryField( Field field, int summaryCode, boolean firstField, Chart2 chart ) {
        StringBuffer buf = new StringBuffer();
        if( field == null ) {
            if( firstField ) {
                buf.append( getMessage( "FieldIsNull", chart.getLocalizationResources() ) );
            } else {
                buf.append( getMessage( "SecondFieldIsNull", chart.getLocalizationResources() ) );
            }
            return buf.toString();
        }
        // Only database, formula, SQL and summary fields are accepted.
        if( !(field instanceof DatabaseField) && !(field instanceof FormulaField) &&
                !(field instanceof SQLField) && !(field instanceof SummaryField) ) {
            buf.append( getMessage( "UnsupportedFieldType", chart.getLocalizationResources() ) );
            return buf.toString();
        }
        try {
            if( firstField ) {
                switch( summaryCode ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 19:
                        // Value types 6 and 7 are the only ones accepted for these operations.
                        if( field.getValueType() != 6 &&
                                field.getValueType() != 7 ) {
                            buf.append( getMessageWithArg( "OnlyNumberFieldSupported",
                                    SummaryField.getOperationName( summaryCode ), chart.getLocalizationResources() ) );
                        }
                        break;
                    case 4:
                    case 5:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                        if( field.getValueType() != 6 &&
                                field.getValueType() != 7 ) {
                            buf.append( getMessage( "ChartSupportsNumberOnly", chart.getLocalizationResources() ) );
                        }
                        break;
                }
            } else {
                // support only number and currency for second fields in operation
                if( field.getValueType() != 6 && field.getValueType() != 7 ) {
                    buf.append( getMessageWithArg( "OnlyNumberSecondFieldSupported",
                            (SummaryField.getOperationName( summaryCode )), chart.getLocalizationResources() ) );
                }
            }
        } catch( ReportException ex ) {
        }
        return buf.toString();
    }

    /**
     * Validates the field of a date/time chart depending on operation code.
     *
     * @param field - the field to be tested
     * @param summaryCode int the operation code
     * @param chart - the chart which gives the localized messages
     * @return - an empty string if everything works, or an error message.
     */
    static String validateDateField( Field field, int summaryCode, Chart2 chart ) {
        StringBuffer buf = new StringBuffer();
        if( field == null ) {
            buf.append( getMessage( "FieldIsNull", chart.getLocalizationResources() ) );
            return buf.toString();
        }
        if( !(field instanceof DatabaseField) && !(field instanceof FormulaField) &&
                !(field instanceof SQLField) && !(field instanceof SummaryField) ) {
            buf.append( getMessage( "UnsupportedFieldType", chart.getLocalizationResources() ) );
            return buf.toString();
        }
        try {
            switch( summaryCode ) {
                case 4:
                case 5:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                    // For these operations only value types 9, 15 and 10 are accepted.
                    if( field.getValueType() != 9 &&
                            field.getValueType() != 15 &&
                            field.getValueType() != 10 ) {
                        buf.append( getMessage( "ChartSupportsDateOnly", chart.getLocalizationResources() ) );
                    }
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 19:
                    // These operations are rejected for any date field.
                    buf.append( getMessage( "ChartSupportsDateOnly", chart.getLocalizationResources() ) );
                    break;
                // Other operation codes pass without a message.
                default:
                    // correct operation
            }
        } catch( ReportException ex ) {
        }
        return buf.toString();
    }

    /**
     * Creates the group with the field from <code>referencedField</code>.
     *
     * @param referencedField the field to be refereed
     * @param elementFrom the source of the group
     * @return the created group
     */
    public static Group createGroup( Field referencedField, Chart2 elementFrom ) {
        if( referencedField == null ) {
            throw new IllegalArgumentException( getMessage( "GroupFieldIsNull", elementFrom.getLocalizationResources() ) );
        }
        Group createdGr = null;
        // Summary, special and group fields cannot be used as a group field.
        if( !(referencedField instanceof SummaryField) && !(referencedField instanceof SpecialField) &&
                !(referencedField instanceof GroupField) ) {
            createdGr = new GroupImpl( elementFrom.getEngine(), elementFrom );
            try {
                // Value type 10 sets section code 10 and types 9 and 15 set code 0; other types
                // keep the default. A ReportException leaves the setting unchanged.
                if( referencedField.getValueType() == 10 ) {
                    createdGr.setSectionWillBePrinted( 10 );
                } else if( referencedField.getValueType() == 9 ||
                        referencedField.getValueType() == 15 ) {
                    createdGr.setSectionWillBePrinted( 0 );
                }
            } catch( ReportException e ) {
            }
            createdGr.setField( referencedField );
            createdGr.setGroupType( 1 );
        } else {
            throw new IllegalArgumentException( getMessage( "NotSupportedGroupFieldType",
                    elementFrom.getLocalizationResources() ) );
        }
        return createdGr;
    }

    /**
     * Assigns the unique name for specified summary field depending on the field and operation
     *
     * @param dataset - the dataset is the source of existing datafields
     * @param referencedCS the referenced summary field
     * @param chartFieldSelect channel which deliver the fields
     */
    public static void assignUniqueName( BaseDataset dataset, SummaryField referencedCS, int chartFieldSelect ) {
        String name;
        int seriesNumber = 0;
        // Numbers 0, 1, 2, ... are tried in turn until the generated name is not already a data
        // field of the dataset, so the loop ends only once a free name exists.
        do {
            name = DChartUtilities.generateLocalizedSummaryFieldName(
                    dataset.getChart(), referencedCS.getField(),
                    referencedCS.getSummaryOperation(), referencedCS.getSummaryNth(),
                    seriesNumber++, referencedCS.getShowPercentVal() );
        } while( dataset.getDataField( name ) != null );
        // The name field is assigned directly, not through a setter.
        referencedCS.name = name;
        referencedCS.setChartFieldSelect( chartFieldSelect );
    }

    /**
     * Replaces null value by empty string.
     *
     * @param nullOrString String
     * @return '' or string
     */
    public static String nullToEmpty( String nullOrString ) {
        if( nullOrString == null )
            return "";
        return nullOrString;
    }

    /**
     * Returns the integer interval (first and last page) where the chart element has to be rendered.
     */
    static int[] getPageRange( Element e ) {
        int page[] = new int[2];

        Section section = (Section)e.getParent();
        ReportContext2 context = e.getEngine().engineState;

        // Section kinds 31 and 32 limit the range to the pages of the enclosing group; any other
        // section spans every page from 0 to pageCount - 1.
        boolean rangeWhole = (section.sectionKind != 31 && section.sectionKind != 32);

        if( rangeWhole ) {
            page[0] = 0;
            page[1] = context.getPageCount() - 1;
        } else {
            int p = context.getCurrentPage();

            // we have to determine the pages, either in the group or in the range of the group-range before or after
            // the group

            int start = 0;
            int end = 0;
            Group ngr = ((Area)section.getParent()).getGroup();

            // For kind 31 the range runs forward from the current page to the page before the next
            // one that starts a group at the same level or an outer one (level != 0 and <= ngrId).
            // If no such page follows, it runs to the last page.
            if( section.sectionKind == 31 ) {
                start = context.getPageGroupLevels().getCurrentIndex();
                end = start;
                int ngrId = ChartDataBuilder.getGroupIndex( ngr, context.groups );

                // When the current page is already the last one the loop does not run and end
                // stays equal to start.
                for( int i = start + 1; i < context.getPageCount(); i++ ) {
                    if( context.getPageGroupLevels().getLevel( i ) != 0
                            && context.getPageGroupLevels().getLevel( i ) <= ngrId ) {
                        end = i - 1;
                        break;
                    }
                    if( i == context.getPageCount() - 1 ) {
                        end = context.getPageCount() - 1;
                    }
                }
            } else {
                end = context.getPageGroupLevels().getCurrentIndex();
                start = end;
                int ngrId = ChartDataBuilder.getGroupIndex( ngr, context.groups );
                byte gl = context.getPageGroupLevels().getLevel( context.getPageGroupLevels().getCurrentIndex() );
                // For the other kind, a current page with no group start (0) or only a deeper one
                // (> ngrId) means the group began earlier, so the search goes backwards to the
                // nearest page that starts a group at this level or an outer one. If none is found
                // it falls back to page 0.
                if( gl == 0 || gl > ngrId ) {
                    for( int i = end - 1; i >= 0; i-- ) {
                        byte elevel = context.getPageGroupLevels().getLevel( i );
                        if( elevel != 0 && elevel <= ngrId ) {
                            start = i;
                            break;
                        }
                        if( i == 0 ) {
                            start = 0;
                        }
                    }
                }
            }
            page[0] = start;
            page[1] = end;
            // The current page read at the start is written back; the calls above do not change it
            // themselves, so this only keeps the context where it was.
            context.setCurrentPage( p );
        }
        return page;
    }

    /**
     * Returns the plot orientation.
     *
     * @param chart the chart
     * @return PlotOrientation
     */
    public static PlotOrientation getPlotOrientation( Chart2 chart ) {
        PlotOrientation orientation = PlotOrientation.VERTICAL;
        // Any value other than that exact string gives VERTICAL.
        if( chart.getPlotOrientation().equals("PlotOrientation.HORIZONTAL") ) {// NON-NLS
            orientation = PlotOrientation.HORIZONTAL;
        }
        return orientation;
    }

    /**
     * Converts the placement of legend into RectangleEdge kind.
     *
     * @return the edge, or null for other placements
     */
    public static RectangleEdge toRectangleEdge( Legend legend ) {
        LegendPlacement placement = legend.getLegendPlacement();
        if( placement.equals( LegendPlacement.BOTTOM ) ) {
            return RectangleEdge.BOTTOM;
        }
        if( placement.equals( LegendPlacement.LEFT ) ) {
            return RectangleEdge.LEFT;
        }
        if( placement.equals( LegendPlacement.RIGHT ) ) {
            return RectangleEdge.RIGHT;
        }
        // TOP and any other placement give null.
        return null;
    }

    /**
     * Copies font, colour and text from the report title onto the chart title.
     */
    public static void applyTitle( ChartTitle title, TextTitle titleNew )
    {
        titleNew.setFont( title.getFont() );
        titleNew.setPaint( RDC.toJavaColor( title.getColor() ) );
        titleNew.setText( ChartBuilder.getTitleText( title ) );
    }

    /**
     * Returns the axis for global kind of plot: 0 - category axis, 1 - series axis and 2 - data axis.
     *
     * @param plot AbstractPlot
     * @param forKind int stands for the kind of axis
     * @return BaseAxis
     */
    public static BaseAxis getAxis( AbstractPlot plot, int forKind ) {
        if( plot == null ) {
            return null;
        }
        // GanttPlot is tested before StandardPlot; the order matters only if a plot class extends
        // both. A kind other than 0, 1 or 2 gives null.
        if( plot instanceof GanttPlot ) {
            switch( forKind ) {
                case 0:
                    return ((GanttPlot)plot).getCategoryAxis();
                case 2:
                    return ((GanttPlot)plot).getDataAxis();
                case 1:
                    return null;
            }
        } else if( plot instanceof StandardPlot ) {
            switch( forKind ) {
                case 0:
                    return ((StandardPlot)plot).getCategoryAxis();
                case 2:
                    return ((StandardPlot)plot).getDataAxis();
                case 1:
                    if( plot instanceof Chart3DPlot ) {
                        return ((Chart3DPlot)plot).getSeriesAxis();
                    }
                    return null;
            }
        } else if( plot instanceof PiePlot ) { // no axe for pie chart
            return null;
        } else if( plot instanceof StockPlot ) {
            switch( forKind ) {
                case 0:
                    return ((StockPlot)plot).getCategoryAxis();
                case 2:
                    return ((StockPlot)plot).getDataAxis();
                case 1:
                    return null;
            }
        } else if( plot instanceof XYPlot ) {
            switch( forKind ) {
                case 0:
                    return ((XYPlot)plot).getCategoryAxis();
                case 2:
                    return ((XYPlot)plot).getDataAxis();
                case 1:
                    return null;
            }
        }
        return null;
    }

    /**
     * Find for this Summary the Group which have to be reset for a "running total" object
     *
     * @param forSummary - the Summary
     * @return Element of Group level which equal for this Summary
     * @throws ReportException e
     */
    public static Group findPreviousGroup( Group forSummary, Engine engine )
            throws ReportException {
        Group toResetGroup = null;
        if( forSummary == null ) {
            throw EngineReportExceptionFactory.createReportException( engine, "The SummaryField has no group" );
        }
        // Returns the last group before forSummary that has a field, or null when forSummary is
        // the first such group. If forSummary is not found, the last group with a field is
        // returned.
        for( int i = 0; i < engine.engineState.groups.length; i++ ) {
            if( engine.engineState.groups[i].field != null ) {
                if( forSummary.equals( engine.engineState.groups[i] ) ) {
                    break;
                }
                toResetGroup = engine.engineState.groups[i];
            }
        }
        return toResetGroup;
    }

    /**
     * Gives the specified message
     *
     * @param msgID the message key
     * @param bundle the resources
     * @return String
     */
    public static String getMessage( String msgID, ResourceBundle bundle ) {
        return formatMessage( bundle, msgID, null );
    }
    /**
     * Gives the specified message
     *
     * @param msgID the message key
     * @param arg the message argument
     * @param bundle the resources
     * @return String
     */
    public static String getMessageWithArg( String msgID, Object arg, ResourceBundle bundle) {
        return formatMessage( bundle, msgID, new Object[]{arg} );
    }

    /**
     * Shared by getMessage and getMessageWithArg: never throws for a missing key or a bad pattern.
     * A missing key comes back marked with '$', e.g. "$FieldIsNull$", or
     * "$OnlyNumberFieldSupported(Sum)$" when one argument is given, so gaps show up in the output
     * instead of failing.
     */
    private static String formatMessage( ResourceBundle bundle, String msgID, Object[] args ) {
        if( msgID == null ) {
            // Only a null key is rejected; a null bundle is not checked here and fails inside
            // bundle.getString.
            throw ChartHelper.nullParameterException( "msgID" );
        }
        String value = null;
        try {
            value = bundle.getString( msgID );
        } catch( MissingResourceException e ) {
            if( args != null ) {
                StringBuffer sb = new StringBuffer();
                sb.append( msgID );
                sb.append( '(' );
                for( int i = 0; i < args.length; i++ ) {
                    if( i > 0 ) {
                        sb.append( ',' );
                    }
                    sb.append( '{' );
                    sb.append( i );
                    sb.append( '}' );
                }
                sb.append( ')' );
                // The fallback text is itself passed through MessageFormat, so the arguments are
                // filled into the placeholders built above.
                value = "$" + MessageFormat.format( sb.toString(), args ) + "$";
            } else {
                value = "$" + msgID + "$";
            }
        }

        // This runs even when the fallback path was taken, so a fallback holding text from the
        // arguments is formatted a second time.
        if( args != null ) {
            try {
                value = MessageFormat.format( value, args );
            } catch( RuntimeException e ) {
                StringBuffer sb = new StringBuffer();
                sb.append( '$' ).append( e.toString() ).append( '_' ).append( msgID ).append( '(' );
                for( int i = 0; i < args.length; i++ ) {
                    if( i > 0 ) {
                        sb.append( ',' );
                    }
                    sb.append( args[i] );
                }
                sb.append( ')' ).append( '$' );
                value = sb.toString();
            }
        }

        return value;
    }

    /**
     * Returns list of the axes for global kind. The axes depend on the plot type.
     *
     * @param plot AbstractPlot
     * @return List of BaseAxis
     */
    public static List getAxes( AbstractPlot plot ) {
        List result = new ArrayList();

        if( plot instanceof GanttPlot ) {
            result.add( ((GanttPlot)plot).getCategoryAxis() );
            result.add( ((GanttPlot)plot).getDataAxis() );
        } else if( plot instanceof StockPlot ) {
            result.add( ((StockPlot)plot).getCategoryAxis() );
            result.add( ((StockPlot)plot).getDataAxis() );
        } else if( plot instanceof XYPlot ) {
            result.add( ((XYPlot)plot).getCategoryAxis() );
            result.add( ((XYPlot)plot).getDataAxis() );
        } else if( plot instanceof StandardPlot ) {
            // A 3D plot returns its category, series and data axes.
            if( plot instanceof Chart3DPlot ) {
                result.add( ((StandardPlot)plot).getCategoryAxis() );
                result.add( ((Chart3DPlot)plot).getSeriesAxis() );
                result.add( ((StandardPlot)plot).getDataAxis() );
            } else {
                result.add( ((StandardPlot)plot).getCategoryAxis() );
                result.add( ((StandardPlot)plot).getDataAxis() );
            }
        }
        return result;
    }

    /**
     * Adjusts paint and opacity of specified markers to markers of new charts of jfreechart.
     *
     * @param markers the markers
     */
    public static void adjustMarkers( Collection markers ) {
        Iterator iter = markers.iterator();
        while( iter.hasNext() ) {
            Marker marker = (Marker)iter.next();
            // Transparent markers are made fully opaque.
            if( marker.getAlpha() < 1.0f ) {
                marker.setAlpha( 1.0f );
            }
            // The paint must be a Color, or this cast throws ClassCastException. Only the
            // translucent light grey (0.8, 0.8, 0.8, alpha 0.5) is made opaque; other colours keep
            // their alpha.
            Color markerColor = (Color)marker.getPaint();
            if( markerColor.getAlpha() < 255 &&
                    PaintUtilities.equal( markerColor, new Color( .8f, .8f, .8f, .5f ) ) ) {
                marker.setPaint( new Color( markerColor.getRed(), markerColor.getGreen(), markerColor.getBlue() ) );
            }

            // Any translucent outline colour is made opaque with the same RGB; a null outline is
            // left unchanged.
            Color outlinePaint = (Color)marker.getOutlinePaint();
            if( outlinePaint != null && outlinePaint.getAlpha() < 255 ) {
                marker.setOutlinePaint( new Color( outlinePaint.getRed(), outlinePaint.getGreen(), outlinePaint.getBlue() ) );
            }
        }
    }

    /**
     * Converts list of paints to list of colors.
     *
     * @param paints Paint[] not null type
     * @return Color[] not null type
     */
    public static Color[] toColors( Paint[] paints ) {
        Color[] colors = new Color[paints.length];
        for( int i = 0; i < colors.length; i++ ) {
            // Each paint must be a Color, or this throws ClassCastException.
            colors[i] = (Color)paints[i];
        }
        return colors;
    }

    /**
     * Examines that chart format is percent format.
     */
    public static boolean isPercentFormat( ChartFormat format ) {
        // True only for a FixedNumberFormat of type 1; other ChartFormat kinds are never reported
        // as percent.
        if( format instanceof NumberFormat ) {
            if( format instanceof FixedNumberFormat ) {
                int type = ((FixedNumberFormat)format).getType();
                return type == 1;
            }
        }
        return false;
    }

    /**
     * Creates the label generator depending on settings of the specified plot.
     *
     * @param plot the plot
     * @param locale the locale
     * @return CategoryItemLabelGenerator
     */
    public static CategoryItemLabelGenerator createLabelGenerator( AbstractPlot plot,
            Locale locale ) {
        StandardCategoryItemLabelGenerator generator = null;
        NumberFormat vnf = NumberFormat.getInstance( locale );
        // Only a NumberFormat item-label format is used, with its locale changed in place;
        // otherwise the locale's default number format applies.
        if( plot.getItemLabelFormat() instanceof NumberFormat ) {
            ChartFormat format = plot.getItemLabelFormat();
            format.setLocale( locale );
            vnf = (NumberFormat)format;
        }
        StringBuffer buf = new StringBuffer();
        // Percent formats use {3} and others use {2}, matching the argument order of
        // StandardCategoryItemLabelGenerator.
        if( ChartHelper.isPercentFormat( plot.getItemLabelFormat() ) ) {
            buf.append( "{3}" );
        } else {
            buf.append( "{2}" );
        }
        if( plot.isShowValue() ) {
            if( plot.isShowLabel() ) {
                // With value and label both shown, the label is placed first, followed by three
                // spaces.
                buf = new StringBuffer( "{0}   " ).append( buf );
            }
            generator = new StandardCategoryItemLabelGenerator( buf.toString(), vnf, vnf );
        } else if( plot.isShowLabel() ) {
            generator = new StandardCategoryItemLabelGenerator( "{0}", vnf, vnf );
        }
        // null when neither the value nor the label is shown.
        return generator;
    }
    
    /**
     * Creates the label generator.
     *
     * @param plot the plot
     * @param star
     * @param patternToo whether the label pattern is used
     * @param locale the locale
     * @return CategoryItemLabelGenerator
     */
     public static CategoryItemLabelGenerator createLabelGeneratorWithOptions( AbstractPlot plot, boolean star,
             boolean patternToo, Locale locale ) {
         CategoryItemLabelGenerator generator = null;
         NumberFormat vnf = NumberFormat.getInstance( locale );
         if( plot.getItemLabelFormat() instanceof NumberFormat ) {
             ChartFormat format = plot.getItemLabelFormat();
             format.setLocale( locale );
             vnf = (NumberFormat)format;
         } 
         boolean percent = ChartHelper.isPercentFormat( plot.getItemLabelFormat() );
         if( plot.isShowValue() ) {
             StringBuffer buf = new StringBuffer();
             if( plot.isShowLabel() ) {
                 buf.append( "{0}   " );
             }

             // patternToo and percent together choose one of four CategoryValueLabelGenerator
             // factories; all of them get the "{2}" value placeholder.
             if( patternToo ) {
                 if( percent ) {
                     generator = CategoryValueLabelGenerator.createPercentPatternGenerator( buf.append( "{2}" ).toString(),
                             vnf );
                 } else {
                     generator = CategoryValueLabelGenerator.createValuePatternGenerator( buf.append( "{2}" ).toString(),
                             vnf );
                 }
             } else {
                 if( percent ) {
                     generator = CategoryValueLabelGenerator.createPercentGenerator( buf.append( "{2}" ).toString(),
                             vnf );
                 } else {
                     generator = CategoryValueLabelGenerator.createValueGenerator( buf.append( "{2}" ).toString(),
                             vnf );
                 }
             }
         } else if( plot.isShowLabel() ) {
             generator = CategoryValueLabelGenerator.createValueGenerator( "{0}", vnf );
         }
         // null when neither the value nor the label is shown.
         return generator;
     }
     
     /**
     * Creates the tick units for the range axis. The tick units are predefined.
     *
     * @param locale the locale
     * @return TickUnitSource
     */
    public static TickUnitSource createNumberTickUnits( Locale locale ) {
        if( locale == null ) {
            throw new IllegalArgumentException( "Parameter 'locale' is null." );
        }
        TickUnits stdNT = new TickUnits();
        
        DecimalFormat dfW08fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW08fD.applyPattern( "0.00000000" ); // NON-NLS
        DecimalFormat dfW07fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW07fD.applyPattern( "0.0000000" ); // NON-NLS
        DecimalFormat dfW06fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW06fD.applyPattern( "0.000000" ); // NON-NLS
        DecimalFormat dfW05fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW05fD.applyPattern( "0.00000" ); // NON-NLS
        DecimalFormat dfW04fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW04fD.applyPattern( "0.0000" ); // NON-NLS
        DecimalFormat dfW03fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW03fD.applyPattern( "0.000" ); // NON-NLS
        DecimalFormat dfW02fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW02fD.applyPattern( "0.00" ); // NON-NLS
        DecimalFormat dfW01fD = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfW01fD.applyPattern( "0.0" ); // NON-NLS

        DecimalFormat dfThousands = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfThousands.applyPattern( "#,##0" ); // NON-NLS

        DecimalFormat dfMillions = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfMillions.applyPattern( "#,###,##0" ); // NON-NLS

        DecimalFormat dfBillions = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        dfBillions.applyPattern( "#,###,###,##0" ); // NON-NLS

        // Each size has a format with one more decimal place than its exponent needs, e.g. 1e-3
        // gives "0.000". Sizes 2.5eN need one digit more, e.g. 2.5e-3 gives "0.0000".
        stdNT.add( new NumberTickUnit( 1e-7, dfW07fD ) );
        stdNT.add( new NumberTickUnit( 1e-6, dfW06fD ) );
        stdNT.add( new NumberTickUnit( 1e-5, dfW05fD ) );
        stdNT.add( new NumberTickUnit( 1e-4, dfW04fD ) );
        stdNT.add( new NumberTickUnit( 1e-3, dfW03fD ) );
        stdNT.add( new NumberTickUnit( 1e-2, dfW02fD ) );
        stdNT.add( new NumberTickUnit( 1e-1, dfW01fD ) );
        stdNT.add( new NumberTickUnit( 1, dfThousands ) );
        stdNT.add( new NumberTickUnit( 1e1, dfThousands ) );
        stdNT.add( new NumberTickUnit( 1e2, dfThousands ) );
        stdNT.add( new NumberTickUnit( 1e3, dfThousands ) );
        stdNT.add( new NumberTickUnit( 1e4, dfThousands ) );
        stdNT.add( new NumberTickUnit( 1e5, dfThousands ) );
        stdNT.add( new NumberTickUnit( 1e6, dfMillions ) );
        stdNT.add( new NumberTickUnit( 1e7, dfMillions ) );
        stdNT.add( new NumberTickUnit( 1e8, dfMillions ) );
        stdNT.add( new NumberTickUnit( 1e9, dfBillions ) );
        stdNT.add( new NumberTickUnit( 1e10, dfBillions ) );
        stdNT.add( new NumberTickUnit( 1e11, dfBillions ) );

        stdNT.add( new NumberTickUnit( 2.5e-7, dfW08fD ) );
        stdNT.add( new NumberTickUnit( 2.5e-6, dfW07fD ) );
        stdNT.add( new NumberTickUnit( 2.5e-5, dfW06fD ) );
        stdNT.add( new NumberTickUnit( 2.5e-4, dfW05fD ) );
        stdNT.add( new NumberTickUnit( 2.5e-3, dfW04fD ) );
        stdNT.add( new NumberTickUnit( 2.5e-2, dfW03fD ) );
        stdNT.add( new NumberTickUnit( 2.5e-1, dfW02fD ) );
        stdNT.add( new NumberTickUnit( 2.5, dfW01fD ) );
        stdNT.add( new NumberTickUnit( 2.5e1, dfThousands ) );
        stdNT.add( new NumberTickUnit( 2.5e2, dfThousands ) );
        stdNT.add( new NumberTickUnit( 2.5e3, dfThousands ) );
        stdNT.add( new NumberTickUnit( 2.5e4, dfThousands ) );
        stdNT.add( new NumberTickUnit( 2.5e5, dfThousands ) );
        stdNT.add( new NumberTickUnit( 2.5e6, dfMillions ) );
        stdNT.add( new NumberTickUnit( 2.5e7, dfMillions ) );
        stdNT.add( new NumberTickUnit( 2.5e8, dfMillions ) );
        stdNT.add( new NumberTickUnit( 2.5e9, dfBillions ) );
        stdNT.add( new NumberTickUnit( 2.5e10, dfBillions ) );
        stdNT.add( new NumberTickUnit( 2.5e11, dfBillions ) );

        stdNT.add( new NumberTickUnit( 5e-7, dfW07fD ) );
        stdNT.add( new NumberTickUnit( 5e-6, dfW06fD ) );
        stdNT.add( new NumberTickUnit( 5e-5, dfW05fD ) );
        stdNT.add( new NumberTickUnit( 5e-4, dfW04fD ) );
        stdNT.add( new NumberTickUnit( 5e-3, dfW03fD ) );
        stdNT.add( new NumberTickUnit( 5e-2, dfW02fD ) );
        stdNT.add( new NumberTickUnit( 5e-1, dfW01fD ) );
        stdNT.add( new NumberTickUnit( 5, dfThousands ) );
        stdNT.add( new NumberTickUnit( 5e1, dfThousands ) );
        stdNT.add( new NumberTickUnit( 5e2, dfThousands ) );
        stdNT.add( new NumberTickUnit( 5e3, dfThousands ) );
        stdNT.add( new NumberTickUnit( 5e4, dfThousands ) );
        stdNT.add( new NumberTickUnit( 5e5, dfThousands ) );
        stdNT.add( new NumberTickUnit( 5e6, dfMillions ) );
        stdNT.add( new NumberTickUnit( 5e7, dfMillions ) );
        stdNT.add( new NumberTickUnit( 5e8, dfMillions ) );
        stdNT.add( new NumberTickUnit( 5e9, dfBillions ) );
        stdNT.add( new NumberTickUnit( 5e10, dfBillions ) );
        stdNT.add( new NumberTickUnit( 5e11, dfBillions ) );
        return stdNT;
    }
    
    /**
     * Creates the predefined number tick units whose size is at least the specified value.
     */
    public static TickUnitSource createFilteredTickUnits( Locale locale, double dataRange ){
        if( locale == null ) {
            throw new IllegalArgumentException( "Parameter 'locale' is null." );
        }
        TickUnits stdFNT = new TickUnits();
        TickUnits stdNT = (TickUnits)createNumberTickUnits( locale );
        for( int i = 0; i < stdNT.size(); i++ ) {
            // Only units at least as large as dataRange are kept; if dataRange is above 5e11 the
            // returned collection is empty.
            if( stdNT.get( i ).getSize() >= dataRange ) {
                stdFNT.add( stdNT.get( i ) );
            }
        }
        return stdFNT;
    }
    
    /**
     * Returns scale for format of numbers.
     * @param format the chart format
     * @return the scale, or 0 for formats other than FixedNumberFormat
     */
    public static double getFormatScale( ChartFormat format ){
        // The scale is the value of one unit in the last shown digit. Percent (type 1) divides by
        // 100, the abbreviation multiplies by 1e3, 1e6 or 1e9, and each decimal place divides by
        // 10. Example: millions with 2 decimals gives 1e6 / 100 = 10000.
        if (format instanceof FixedNumberFormat) {
            FixedNumberFormat fnf = (FixedNumberFormat) format;
            Abbreviation abb = fnf.getAbbreviation();
            double scale = 1;
            if( fnf.getType() == 1 ) {
                scale = 1. / 100.;
            }
            if( abb.equals( Abbreviation.ABBREVIATION_BILLIONS ) ) {
                scale *= 1000000000;
            } else if( abb.equals( Abbreviation.ABBREVIATION_MILLIONS ) ) {
                scale *= 1000000;
            } else if( abb.equals( Abbreviation.ABBREVIATION_THOUSANDS ) ) {
                scale *= 1000;
            }
            
            int decimals = fnf.getNumberOfDecimalPlaces();
            for( int d = 0; d < decimals; d++ ) {
                scale /= 10.;
            }
            return scale;
        }
        // 0 means no scale is known for this format.
        return 0.;
    }

    /**
     * Returns scale for the chart number format.
     */
    public static double getScaleFactor(ChartNumberFormat chartFormat) {
        int type = chartFormat.getFormatType();
        // Type 13 has no scale and gives 0.
        if (type == 13) {
            return 0;
        }
        double scale = 1;
        switch (type) {
            // Types 9 and 11 are in thousands and 10 and 12 in millions. Decimal places come from
            // the type, or for type 8 from the format properties (0 when there are none).
            case 9:
            case 11:
                scale *= 1000;
                break;
            case 10:
            case 12:
                scale *= 1000000;
                break;
            default:
                break;
        }
        int decimals = 0;
        switch (type) {
            case 0:
            case 3:
                decimals = 0;
                break;
            case 1:
                decimals = 1;
                break;
            case 2:
            case 4:
                decimals = 2;
                break;
            case 8:
                ChartFormatProperties prop = chartFormat.getFormatProperties();
                if (prop != null) {
                    decimals = prop.getNDecimalPlaces();
                }
                break;
            default:
                break;
        }

        for (int d = 0; d < decimals; d++) {
            scale /= 10.0;
        }

        return scale;
    }

    /**
     * Creates the tick units for the domain axis. This units displays only dates.
     *
     * @param locale the locale
     * @return TickUnitSource
     */
    public static TickUnitSource createDateTickUnits( Locale locale ) {
        // Every tick format uses the JVM default time zone, so labels follow the server's zone,
        // not the locale.
        TimeZone tz = TimeZone.getDefault();
        TickUnits stdDT = new TickUnits();
        DateFormat hhmmssSSSws = new SimpleDateFormat( "HH:mm:ss.SSS", locale ); // NON-NLS
        DateFormat hhmmss = new SimpleDateFormat( "HH:mm:ss", locale ); // NON-NLS
        DateFormat hhmm = new SimpleDateFormat( "HH:mm", locale ); // NON-NLS
        DateFormat dMMMhhmm = new SimpleDateFormat( "d-MMM, HH:mm", // NON-NLS
                locale );
        DateFormat dMMM = new SimpleDateFormat( "d-MMM", locale ); // NON-NLS
        // Ticks of a month or longer show month and year only; ticks of a day up to two weeks show
        // day and month.
        DateFormat MMMyyyy = new SimpleDateFormat( "MMM-yyyy", locale ); // NON-NLS
        DateFormat yyyy = new SimpleDateFormat( "yyyy", locale ); // NON-NLS
        hhmmssSSSws.setTimeZone( tz );
        hhmmss.setTimeZone( tz );
        hhmm.setTimeZone( tz );
        dMMMhhmm.setTimeZone( tz );
        dMMM.setTimeZone( tz );
        MMMyyyy.setTimeZone( tz );
        yyyy.setTimeZone( tz );

        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 1, hhmmssSSSws ) );
        // Each unit gives a size and a smaller rollover step, both in the calendar fields of
        // DateTickUnit; e.g. 25 ms ticks roll over in 5 ms steps.
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 5, DateTickUnit.MILLISECOND, 1, hhmmssSSSws ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 10, DateTickUnit.MILLISECOND, 1, hhmmssSSSws ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 25, DateTickUnit.MILLISECOND, 5, hhmmssSSSws ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 50, DateTickUnit.MILLISECOND, 10, hhmmssSSSws ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 100, DateTickUnit.MILLISECOND, 10, hhmmssSSSws ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 250, DateTickUnit.MILLISECOND, 10, hhmmssSSSws ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MILLISECOND, 500, DateTickUnit.MILLISECOND, 50, hhmmssSSSws ) );

        stdDT.add( new DateTickUnit( DateTickUnit.SECOND, 1, DateTickUnit.MILLISECOND, 50, hhmmss ) );
        stdDT.add( new DateTickUnit( DateTickUnit.SECOND, 5, DateTickUnit.SECOND, 1, hhmmss ) );
        stdDT.add( new DateTickUnit( DateTickUnit.SECOND, 10, DateTickUnit.SECOND, 1, hhmmss ) );
        stdDT.add( new DateTickUnit( DateTickUnit.SECOND, 30, DateTickUnit.SECOND, 5, hhmmss ) );

        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 1, DateTickUnit.SECOND, 5, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 2, DateTickUnit.SECOND, 10, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 5, DateTickUnit.MINUTE, 1, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 10, DateTickUnit.MINUTE, 1, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 15, DateTickUnit.MINUTE, 5, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 20, DateTickUnit.MINUTE, 5, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MINUTE, 30, DateTickUnit.MINUTE, 5, hhmm ) );

        stdDT.add( new DateTickUnit( DateTickUnit.HOUR, 1, DateTickUnit.MINUTE, 5, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.HOUR, 2, DateTickUnit.MINUTE, 10, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.HOUR, 4, DateTickUnit.MINUTE, 30, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.HOUR, 6, DateTickUnit.HOUR, 1, hhmm ) );
        stdDT.add( new DateTickUnit( DateTickUnit.HOUR, 12, DateTickUnit.HOUR, 1, dMMMhhmm ) );

        stdDT.add( new DateTickUnit( DateTickUnit.DAY, 1, DateTickUnit.HOUR, 1, dMMM ) );
        stdDT.add( new DateTickUnit( DateTickUnit.DAY, 2, DateTickUnit.HOUR, 1, dMMM ) );
        stdDT.add( new DateTickUnit( DateTickUnit.DAY, 7, DateTickUnit.DAY, 1, dMMM ) );
        stdDT.add( new DateTickUnit( DateTickUnit.DAY, 15, DateTickUnit.DAY, 1, dMMM ) );

        stdDT.add( new DateTickUnit( DateTickUnit.MONTH, 1, DateTickUnit.DAY, 1, MMMyyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MONTH, 2, DateTickUnit.DAY, 1, MMMyyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MONTH, 3, DateTickUnit.MONTH, 1, MMMyyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MONTH, 4, DateTickUnit.MONTH, 1, MMMyyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.MONTH, 6, DateTickUnit.MONTH, 1, MMMyyyy ) );

        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 1, DateTickUnit.MONTH, 1, yyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 2, DateTickUnit.MONTH, 3, yyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 5, DateTickUnit.YEAR, 1, yyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 10, DateTickUnit.YEAR, 1, yyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 25, DateTickUnit.YEAR, 5, yyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 50, DateTickUnit.YEAR, 10, yyyy ) );
        stdDT.add( new DateTickUnit( DateTickUnit.YEAR, 100, DateTickUnit.YEAR, 20, yyyy ) );

        return stdDT;
    }

    /**
     * Examines that specified chart style Percent type.
     */
    public static boolean isPercentStyle( ChartStyle style ) {
        if( style instanceof BarStyle ) {
            return ((BarStyle)style).isPercentBar();
        }
        if( style instanceof LineStyle ) {
            return ((LineStyle)style).isPercentLine();
        }
        if( style instanceof AreaStyle ) {
            return ((AreaStyle)style).isPercentArea();
        }
        return false;
    }

    /**
     * Converts the precession level to chart precession level. If level doesn't exists, then default (1) is used
     */
    public static int getPrecisionLevel( int kind ) {
        // Codes 1 to 5 map to levels 6 down to 2, 7 to 1 and 9 to 0; any other code gives 1.
        int chartLevel = 1;
        switch( kind ) {
            case 1:
                chartLevel = 6;
                break;
            case 2:
                chartLevel = 5;
                break;
            case 3:
                chartLevel = 4;
                break;
            case 4:
                chartLevel = 3;
                break;
            case 5:
                chartLevel = 2;
                break;
            case 7:
                chartLevel = 1;
                break;
            case 9:
                chartLevel = 0;
                break;
        }
        return chartLevel;
    }

    /**
     * Converts the date/time style to DateFormat
     */
    public static DateFormat getDateFormat( int dateticksStyle, Locale loc ) {
        // Styles 0 to 2 show the date only; others show short date and time.
        switch( dateticksStyle ) {
            case 0:
            case 1:
            case 2:
                return DateFormat.getDateInstance( DateFormat.SHORT, loc );
            default:
                return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, loc );
        }
    }

    /**
     * Checks whether the groups and summary fields of the chart's dataset still match the groups and summary fields
     * of the report context.
     * <br>
     * Postcondition: <tt>true</tt> if the charts are compatible, otherwise <tt>false</tt>
     */
    static boolean isLayoutCompatible( Chart2 chart, ReportContext2 context ) {
        // A combined plot is never reported as compatible.
        if( chart.getPlot() instanceof CombinedPlot ) {
            return false;
        }

        BaseDataset dataset = chart.getPlot().getDataset();
        Group[] oldGroupHierarchy = DatasetReader.getGroups( dataset );
        SummaryField[] oldUsedSummaries = DatasetReader.getSummaryFields( dataset );

        int currentGroupLevel = context.getGroupCount(); // Group, Summary & SpecialField
        // The chart's dataset may not use more groups than the report context currently has.
        if( oldGroupHierarchy.length > currentGroupLevel ) {
            return false;
        }

        int ngrLevel = 0; // the level of new chart
        Area parent = (Area)((Section)chart.getParent()).getParent();
        // Area types 5 and 6 carry their own group, so the chart's groups are matched starting one
        // level below that group in the context hierarchy.
        boolean ngrNeeds = (parent.getType() == 5 || parent.getType() == 6);
        if( ngrNeeds ) { // number of groups depend from a new group in this dimension
            // our new group have to match to a corresponding group in our new level
            Group new3rdGroup = parent.getGroup();
            for( int i = 0; i < context.getGroupCount(); i++ ) {

                Group current = context.getGroup( i );
                if( isSameGroup( new3rdGroup, current ) ) {
                    // ngrLevel is the index just after the area's group; it stays 0 when no
                    // matching group is found, so matching then starts at the top.
                    ngrLevel = i + 1;
                    break;
                }
            }
        }
        // are the groups the same?
        if( oldGroupHierarchy.length > 0 ) {
            if( ngrLevel >= currentGroupLevel ) {
                return false;
            }
            // the first group have to match to group at index 'ngrLevel' of current hierarchy
            if( !isSameGroup( oldGroupHierarchy[0], context.getGroup( ngrLevel ) ) ) {
                return false;
            }

            if( oldGroupHierarchy.length > 1 ) {
                ngrLevel += 1;
                if( ngrLevel >= currentGroupLevel ) {
                    return false;
                }
                if( !isSameGroup( oldGroupHierarchy[1], context.getGroup( ngrLevel ) ) ) {
                    return false;
                }
            }
        }

        // Are the summary fields the same?
        // only the used summary fields of the report context are compared
        SummaryField[] currentSummaryFields = context.summaryFields;
        if( currentSummaryFields == null ) {
            return false;
        }

        if( oldUsedSummaries.length > currentSummaryFields.length ) {
            return false;
        }
        SummaryField oldSummary;
        for( int i = 0; i < oldUsedSummaries.length; i++ ) {
            oldSummary = oldUsedSummaries[i];
            boolean found = false;
            for( int j = 0; j < currentSummaryFields.length; j++ ) {
                // Only summary fields marked as used in the context count; each old summary must
                // match at least one of them, and several old summaries may match the same one.
                if( currentSummaryFields[j].isUsed() && isSameSummaryField( oldSummary, currentSummaryFields[j] ) ) {
                    found = true;
                    break;
                }
            }
            if( found == false ) { // we haven't found the summary field in currentSummaryFields
                return false;
            }
        }
        return true;
    }
    
    /**
     * Method to check if two Group elements are same
     * @param ch1 as Group
     * @param ch2 as Group
     * @return <code>true</code> if the two Group elements are same
     */
    static boolean isSameGroup( Group ch1, Group ch2 ) {
        if( ch1 == null || ch2 == null ) {
            return false;
        }
        // When either field is null the result is false.
        if( ch1.getField() == null || ch2.getField() == null ) {
            return false; // specialfield
        }

        if( ch1.getField().getName() == null && ch2.getField().getName() == null ) {
            return false; // group is summary or specialfield
        }
        // now we assume we have a chart with simple-like groups
        if( ch1.getHierarchicalGrouping() || ch2.getHierarchicalGrouping() ) {
            return false;
        }
        if( ch1.getGroupDirectionFormula() != null || ch2.getGroupDirectionFormula() != null ) {
            return false;
        }

        if( ch1.getField().getName().equals( ch2.getField().getName() ) == false ) { // field-name
            return false;
        }
        if( ch1.getSort() != ch2.getSort() ) { // order
            return false;
        }

        // the group have to be at the same sending time
        if( ch1.getSectionWillBePrinted() != ch2.getSectionWillBePrinted() ) {
            return false;
        }
        // Sort code 3 needs a specified order and code 4 a by-summary order; both groups must have
        // one and they must be equal, otherwise the groups are treated as different.
        if( ch1.getSort() == 3 ) {
            if( ch1.getSpecifiedOrder() == null || ch2.getSpecifiedOrder() == null ) {
                return false;
            }
            if( ch1.getSpecifiedOrder().equals( ch2.getSpecifiedOrder() ) == false ) {
                return false;
            }
        }
        if( ch1.getSort() == 4 ) {
            if( ch1.getBySummaryOrder() == null || ch2.getBySummaryOrder() == null ) {
                return false;
            }
            if( ch1.getBySummaryOrder().equals( ch2.getBySummaryOrder() ) == false ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Method to check if two summary fields are same.
     * @param ch1 as SummaryField
     * @param ch2 SummaryField
     * @return <code>true</code> if the two SummaryField elements are same
     */
    static boolean isSameSummaryField( SummaryField ch1, SummaryField ch2 ) {
        if( !isSameSummaryFieldBase( ch1, ch2 ) ) {
            return false;
        }
        // now check the group of summary field
        if( ch2.getGroup() == null && ch1.getGroup() == null ) {
            // Two summaries over the whole report, both without a group, count as equal.
            return true; // all are: Summary per Report
        }
        if( !isSameGroup( ch1.getGroup(), ch2.getGroup() ) ) {
            return false;
        }
        return true;
    }
    
    /**
     * Static method to compare 2 SummaryField elements, independent from the group.
     * @param s1 as SummaryField
     * @param s2 as SummaryField
     * @return <code>true</code> if the two SummaryField elements are same
     */
    static boolean isSameSummaryFieldBase( SummaryField s1, SummaryField s2 ) {
        if( s1 == null || s2 == null ) {
            return false;
        }
        // If only one field is null the check passes and the later getField().getName() call
        // throws NullPointerException.
        if( s1.getField() == null && s2.getField() == null ) {
            return false; // do never save a SummaryField without field
        }
        // now follows a special mechanism: get the field which is summarized

        // in the case: 'Sum of Sum of Sales' we differ the difference
        // between summary created by user and created by chart.

        SummaryField ch1 = s1;
        // Operation 20 on a field that is itself a summary field is unwrapped, so a summary over a
        // user summary compares equal to the summary it wraps, as in "Sum of Sum of Sales".
        if( s1.getSummaryOperation() == 20 && s1.getField() instanceof SummaryField ) {
            ch1 = (SummaryField)s1.getField();
        }
        SummaryField ch2 = s2;
        if( s2.getSummaryOperation() == 20 && s2.getField() instanceof SummaryField ) {
            ch2 = (SummaryField)s2.getField();
        }

        // If only one of the two names is null, the equals call below throws NullPointerException
        // on that side; only both null is caught here.
        if( ch1.getField().getName() == null && ch2.getField().getName() == null ) {
            return false; // group is summary or specialfield
        }

        if( ch1.getField().getName().equals( ch2.getField().getName() ) == false ) { // field-name
            return false;
        }
        if( ch1.getSummaryOperation() != ch2.getSummaryOperation() ) { // \sum, \count, ...
            return false;
        }
        // The second field and nth count only for operations that use them.
        if( DChartUtilities.isSecondFieldRequired( ch1.getSummaryOperation() ) ) {
            if( ch1.getField2nd() == null || ch2.getField2nd() == null ) {
                return false;
            }
            if( ch1.getField2nd().getName().equals( ch2.getField2nd().getName() ) == false ) {
                return false;
            }
        }
        if( DChartUtilities.isNthRequired( ch1.getSummaryOperation() ) ) {
            if( ch1.getSummaryNth() != ch2.getSummaryNth() ) {
                return false;
            }
        }
        if( ch1.getShowPercentVal() != ch2.getShowPercentVal() ) { //show% of
            return false;
        }
        return true;
    }

    /**
     * Checks validity of <code>lineStyle</code>
     *
     * @param lineStyle int the pattern of line. The value should be 0, 1, 3 or 4.
     */
    public static void checkLineStyle( int lineStyle ) {
        // These are the styles createStroke handles specially; any other style would be drawn as a
        // plain 1-pixel line.
        if( lineStyle != 0 && lineStyle != 3 &&
                lineStyle != 4 && lineStyle != 1 ) {
            throw new IllegalArgumentException( "This line style " + lineStyle + " is not supported." );
        }
    }
}
