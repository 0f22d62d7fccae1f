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

        // what ArchiveMain.start does, without its window
        RenderData data;
        try( InputStream in = new FileInputStream( archive.toFile() ) ) {
            data = ArchiveFactory.load( in );
        }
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
