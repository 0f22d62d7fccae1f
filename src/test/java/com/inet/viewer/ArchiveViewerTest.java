package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Date;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.viewer.archive.ArchiveFactory;

/**
 * A report archive (.jra) stored from the viewer stream of a report run is opened as ArchiveMain opens it, and the
 * viewer paints its first page.
 */
public class ArchiveViewerTest
{
    @Test
    public void viewerShowsArchivedPage( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        Engine engine = ExportTestRun.render( ExportTestRun.create( "java" ), null );
        RenderData data = archive( engine, folder );
        assertEquals( engine.getPageCount(), data.getPageCount() );
        SwingReportViewer viewer = new SwingReportViewer();
        viewer.addNewReportView( data, true );
        viewer.setSize( 1000, 1200 );

        int dark = 0;
        SwingPageView page = null;
        for( int i = 0; i < 300 && dark == 0; i++ ) {
            Thread.sleep( 100 );
            layout( viewer );
            page = findPage( viewer );
            if( page != null && page.getWidth() > 0 ) {
                BufferedImage img = new BufferedImage( page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB );
                Graphics2D g = img.createGraphics();
                page.printAll( g );
                g.dispose();
                dark = countDark( img );
            }
        }
        // the values of the report are drawn in black on the white page
        assertTrue( dark > 50, "dark pixels: " + dark );
        // the page is laid out in its full paper width
        layout( viewer );
        assertEquals( page.getPreferredSize().width, page.getWidth() );
    }

    /**
     * Stores the rendered report as ArchiveFactory.store does for the cache's jra export and loads it back, as
     * ArchiveMain.start does.
     */
    private static RenderData archive( Engine engine, Path folder ) throws Exception
    {
        // the rendered report as the viewer's data source: pages, group tree and fonts come from the engine
        RenderData rendered = (RenderData)Proxy.newProxyInstance( RenderData.class.getClassLoader(), new Class<?>[] { RenderData.class }, ( proxy, method, args ) -> {
            switch( method.getName() ) {
                case "getPageCount": return engine.getPageCount();
                case "getPageData": return engine.getPageData( (Integer)args[0] );
                case "getGroupTree": return engine.getGroupTree();
                case "getFontData": return engine.getFontData( (Integer)args[0] );
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        } );
        Path archive = folder.resolve( "report.jra" );
        try( OutputStream out = new FileOutputStream( archive.toFile() ) ) {
            ArchiveFactory.store( out, rendered );
        }
        try( InputStream in = new FileInputStream( archive.toFile() ) ) {
            return ArchiveFactory.load( in );
        }
    }

    /**
     * A report of several pages: the viewer learns the page count of the archive and shows the page it is asked for.
     */
    @Test
    public void viewerPagesThroughArchive( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        Engine report = ExportTestRun.create( "java" );
        Object[][] rows = new Object[300][];
        for( int i = 0; i < rows.length; i++ ) {
            rows[i] = new Object[] { "Row " + i, Double.valueOf( i ), Date.valueOf( "2024-02-29" ) };
        }
        report.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, rows );
        Engine engine = ExportTestRun.render( report, null );
        int pages = engine.getPageCount();
        assertTrue( pages > 5, "pages: " + pages );

        SwingReportViewer viewer = new SwingReportViewer();
        ReportView view = viewer.addNewReportView( archive( engine, folder ), true );
        viewer.setSize( 1000, 1200 );
        for( int i = 0; i < 300 && view.getTotalPages() != pages; i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( pages, view.getTotalPages() );
        SwingUtilities.invokeAndWait( () -> view.goToPage( 5 ) );
        assertEquals( 5, view.getCurrentPage() );
        // a page number after the last page shows the last page
        SwingUtilities.invokeAndWait( () -> view.goToPage( pages + 3 ) );
        assertEquals( pages, view.getCurrentPage() );
    }

    private static void layout( Component c )
    {
        if( c instanceof Container ) {
            // without a window nothing validates, so the cached layouts are dropped by hand
            ((Container)c).invalidate();
            ((Container)c).doLayout();
            for( Component child : ((Container)c).getComponents() ) {
                layout( child );
            }
        }
    }

    private static SwingPageView findPage( Component c )
    {
        if( c instanceof SwingPageView ) {
            return (SwingPageView)c;
        }
        if( c instanceof Container ) {
            for( Component child : ((Container)c).getComponents() ) {
                SwingPageView page = findPage( child );
                if( page != null ) {
                    return page;
                }
            }
        }
        return null;
    }

    private static int countDark( BufferedImage img )
    {
        int count = 0;
        for( int y = 0; y < img.getHeight(); y++ ) {
            for( int x = 0; x < img.getWidth(); x++ ) {
                int rgb = img.getRGB( x, y );
                if( ((rgb >> 16) & 0xFF) < 100 && ((rgb >> 8) & 0xFF) < 100 && (rgb & 0xFF) < 100 ) {
                    count++;
                }
            }
        }
        return count;
    }
}
