package com.inet.report.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.inet.chart3d.Utils3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.jfree.data.xy.ScatterXYDataset;
import com.inet.report.Chart2;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.Field;
import com.inet.report.SummaryField;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.format.PatternDateTimeFormat;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.StandardPlot;

/**
 * A chart over the report's data (the sum of Amount per Name: Apple 12, Banana 345.5) renders to PNG and PDF with the series
 * colours where the data puts them.
 */
public class ChartExportTest
{
    /** The first colour (the one series, or Apple) and the second (Banana) of the charts. */
    private static final Color FIRST = new Color( 0, 160, 0 ), SECOND = new Color( 0, 0, 200 );

    @TempDir
    static Path folder;

    @BeforeAll
    static void config() throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
    }

    /** The first image row below the watermark (2100 twips from the page top) where the chart stands. */
    private static final double TOP = 0.2;

    /** The report with the chart (no legend) in its header below the watermark, run to the format. */
    static byte[] export( String format, ChartStyle style, NumberRange dataRange ) throws Exception
    {
        Engine engine = ExportTestRun.create( format );
        Chart2 chart = engine.getArea( "RH" ).getSection( 0 ).addChart2( style, 0, 3000, 6000, 4000 );
        Field[] fields = engine.getDatabaseTables().getDatasource( 0 ).getTableSource( 0 ).getDatabaseFields();
        OneGroupDataset data = new OneGroupDataset( chart );
        data.setCategoryGroup( fields[0] );
        data.addDataField( 0, fields[1], null, 0 ); // sum
        chart.getLegend().setLegendPlacement( LegendPlacement.NONE );
        AbstractPlot plot = (AbstractPlot)chart.getPlot();
        plot.setColorSequence( new Color[] { FIRST, SECOND } );
        if( plot instanceof PiePlot ) {
            ((PiePlot)plot).setDataset( data );
        } else {
            ((StandardPlot)plot).setDataset( data );
            if( dataRange != null ) {
                ((StandardPlot)plot).getDataAxis().setRange( dataRange );
            }
        }
        return ExportTestRun.export( engine, null );
    }

    /** The first page as PNG and the PDF page rendered at the same 96 dpi. */
    static BufferedImage[] render( ChartStyle style, NumberRange dataRange ) throws Exception
    {
        BufferedImage png = ImageIO.read( new ByteArrayInputStream( export( "png", style, dataRange ) ) );
        try( PDDocument doc = Loader.loadPDF( export( "pdf", style, dataRange ) ) ) {
            return new BufferedImage[] { png, new PDFRenderer( doc ).renderImage( 0, 96 / 72f ) };
        }
    }

    /** A pixel of the colour, also shaded: its zero channels stay low, the others not (the watermark's pale tints don't match). */
    static boolean is( int rgb, Color color )
    {
        int[] pixel = { rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255 }, want = { color.getRed(), color.getGreen(), color.getBlue() };
        for( int i = 0; i < 3; i++ ) {
            if( want[i] == 0 ? pixel[i] > 60 : pixel[i] < 80 ) {
                return false;
            }
        }
        return true;
    }

    /** The count of the colour's pixels per column of the image. */
    static int[] columns( BufferedImage image, Color color )
    {
        int[] count = new int[image.getWidth()];
        for( int x = 0; x < count.length; x++ ) {
            for( int y = (int)(image.getHeight() * TOP); y < image.getHeight(); y++ ) {
                count[x] += is( image.getRGB( x, y ), color ) ? 1 : 0;
            }
        }
        return count;
    }

    /** The first column with the colour. */
    static int first( int[] columns )
    {
        int x = 0;
        while( x < columns.length - 1 && columns[x] == 0 ) {
            x++;
        }
        return x;
    }

    /** The last column with the colour. */
    static int last( int[] columns )
    {
        int x = columns.length - 1;
        while( x > 0 && columns[x] == 0 ) {
            x--;
        }
        return x;
    }

    /** The mean row of the colour's pixels in the column. */
    static double meanRow( BufferedImage image, int x, Color color )
    {
        double sum = 0;
        int n = 0;
        for( int y = (int)(image.getHeight() * TOP); y < image.getHeight(); y++ ) {
            if( is( image.getRGB( x, y ), color ) ) {
                sum += y;
                n++;
            }
        }
        return sum / n;
    }

    /** The left bar (Apple, 12) is low, the right one (Banana, 345.5) about 29 times as high; returns the high one. */
    static int assertBars( BufferedImage image, int factor )
    {
        int[] columns = columns( image, FIRST );
        int apple = columns[first( columns ) + 10], banana = Arrays.stream( columns ).max().getAsInt();
        assertTrue( apple > 0 && banana > factor * apple, apple + " " + banana );
        return banana;
    }

    @Test
    public void bar() throws Exception
    {
        for( BufferedImage image : render( BarStyle.BAR2D, null ) ) {
            assertBars( image, 10 );
        }
    }

    @Test
    public void pie() throws Exception
    {
        for( BufferedImage image : render( PieStyle.PIE2D, null ) ) {
            int[] apple = columns( image, FIRST ), banana = columns( image, SECOND );
            int appleSum = Arrays.stream( apple ).sum(), bananaSum = Arrays.stream( banana ).sum();
            assertTrue( appleSum > 0 && bananaSum > 10 * appleSum, appleSum + " " + bananaSum );
            // the Apple slice starts at 12 o'clock and runs clockwise: right of the pie's centre
            int centre = ( first( banana ) + last( banana ) ) / 2;
            assertTrue( first( apple ) >= centre - 2 && last( apple ) < last( banana ), first( apple ) + " " + centre );
        }
    }

    @Test
    public void line() throws Exception
    {
        for( BufferedImage image : render( LineStyle.LINE, null ) ) {
            int[] columns = columns( image, FIRST );
            int left = first( columns ), right = last( columns );
            // the line rises steeply from Apple to Banana
            double rise = meanRow( image, left, FIRST ) - meanRow( image, right, FIRST );
            assertTrue( right - left > 50 && rise > ( right - left ) / 2, left + " " + right + " " + rise );
        }
    }

    @Test
    public void chart3D() throws Exception
    {
        for( BufferedImage image : render( Chart3DStyle.BAR, null ) ) {
            assertBars( image, 4 );
        }
    }

    @Test
    public void chart3DRangeOfNegativeValues() throws Exception
    {
        // the value axis of a 3D chart with negative values only runs from below the lowest value up to 0
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        dataset.addValue( -8, "Sum", "Apple" );
        dataset.addValue( -4, "Sum", "Banana" );
        assertEquals( new Range( -10, 0 ), Utils3D.computeDefaultRange( dataset ) );
    }

    @Test
    public void chart3DEmptyPolygonDrawsNothing() throws Exception
    {
        // a polygon without points gives an empty shape to draw
        assertTrue( new Graphics3D().convertToShape( new Polygon3D() ).getBounds2D().isEmpty() );
    }

    @Test
    public void fixedDataAxisRangeScalesTheBars() throws Exception
    {
        // a data axis of 0..1000 instead of the data's 0..~350 shows the Banana bar at about a third of its height
        BufferedImage[] auto = render( BarStyle.BAR2D, null ), fixed = render( BarStyle.BAR2D, new NumberRange( 0, 1000 ) );
        for( int i = 0; i < 2; i++ ) {
            double ratio = (double)assertBars( fixed[i], 10 ) / assertBars( auto[i], 10 );
            assertTrue( ratio > 0.3 && ratio < 0.42, String.valueOf( ratio ) );
        }
    }

    @Test
    public void pieSectionIndexesAreReadBack() throws Exception
    {
        // the pie plot saves one indented element per expanded section
        String xml = "<Plot>\n  <SectionIndexes>\n    <SectionIndex value=\"1\"/>\n    <SectionIndex value=\"3\"/>\n  </SectionIndexes>\n</Plot>";
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();
        PiePlot plot = new PiePlot();
        plot.readProperties( element, null );
        assertArrayEquals( new int[] { 1, 3 }, plot.getSectionIndexes() );
    }

    @Test
    public void ganttFieldSetAfterTheGroupsTakesTheSeriesGroup() throws Exception
    {
        Engine engine = ExportTestRun.create( "pdf" );
        Chart2 chart = engine.getArea( "RH" ).getSection( 0 ).addChart2( GanttStyle.GANTT, 0, 3000, 6000, 4000 );
        Field[] fields = engine.getDatabaseTables().getDatasource( 0 ).getTableSource( 0 ).getDatabaseFields();
        GanttTwoGroupsDataset data = new GanttTwoGroupsDataset( chart );
        data.setCategoryGroup( fields[0] );
        data.setSeriesGroup( fields[1] );
        data.setStartField( SummaryField.MINIMUM, fields[2], null, 0 );
        assertSame( data.getSeriesGroup(), data.getStartField().getGroup() );
    }

    @Test
    public void emptyScatterChart() throws Exception
    {
        // a scatter chart without any point has no data range for its axis
        assertNull( DatasetUtilities.findRangeBounds( new ScatterXYDataset() ) );
    }

    @Test
    public void dateFormatShowsTheReportTimeZone()
    {
        // midnight UTC is 05:00 in the report's time zone GMT+5, whatever the machine's zone is
        PatternDateTimeFormat format = new PatternDateTimeFormat();
        format.setPattern( "HH:mm" );
        format.setFormatingProperties( new FormatingProperties( TimeZone.getTimeZone( "GMT+05:00" ), Locale.ENGLISH, -1 ) );
        assertEquals( "05:00", format.format( new Date( 0 ) ) );
    }
}
