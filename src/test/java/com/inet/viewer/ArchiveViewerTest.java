package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Date;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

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
        Path archive = folder.resolve( "report.jra" );
        try( OutputStream out = new FileOutputStream( archive.toFile() ) ) {
            ArchiveFactory.store( out, rendered( engine ) );
        }
        try( InputStream in = new FileInputStream( archive.toFile() ) ) {
            return ArchiveFactory.load( in );
        }
    }

    /**
     * The rendered report as the viewer's data source: pages, group tree and fonts come from the engine.
     */
    private static RenderData rendered( Engine engine )
    {
        return (RenderData)Proxy.newProxyInstance( RenderData.class.getClassLoader(), new Class<?>[] { RenderData.class }, ( proxy, method, args ) -> {
            switch( method.getName() ) {
                case "getPageCount": return engine.getPageCount();
                case "getPageData": return engine.getPageData( (Integer)args[0] );
                case "getGroupTree": return engine.getGroupTree();
                case "getFontData": return engine.getFontData( (Integer)args[0] );
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        } );
    }

    /**
     * A grouped report of the engine: the viewer shows its group tree, a click on a group shows the group's page, and
     * the report may be exported.
     */
    @Test
    public void engineReportShowsGroupTreeAndExport( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        Engine report = ExportTestRun.create( "java" );
        Object[][] rows = new Object[300][];
        for( int i = 0; i < rows.length; i++ ) {
            rows[i] = new Object[] { i < 150 ? "Alpha" : "Beta", Double.valueOf( i ), Date.valueOf( "2024-02-29" ) };
        }
        report.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, rows );
        report.addGroup( report.getFields().getDatabaseField( 0 ) );
        Engine engine = ExportTestRun.render( report, null );

        SwingReportViewer viewer = new SwingReportViewer();
        ReportView view = viewer.addNewReportView( rendered( engine ), true );
        viewer.setSize( 1000, 1200 );
        JTree tree = null;
        for( int i = 0; i < 300 && (tree == null || tree.getRowCount() < 3 || view.getTotalPages() != engine.getPageCount()); i++ ) {
            Thread.sleep( 100 );
            tree = (JTree)find( viewer, JTree.class );
        }
        // the navigation view with the tree of the report and its two groups stands beside the pages
        assertTrue( tree != null && tree.getRowCount() == 3 && view.getNavigationView().isVisible(), "group tree: " + tree );
        // the export button of the tool bar
        assertTrue( viewer.getActionPool().getViewerAction( ActionPool.EXPORT ).isEnabled() );

        // a click on the second group
        ElementInfo beta = (ElementInfo)((DefaultMutableTreeNode)tree.getPathForRow( 2 ).getLastPathComponent()).getUserObject();
        assertEquals( "Beta", beta.getLabel() );
        assertTrue( beta.getWidth() > 1, "page of the group: " + beta.getWidth() );
        JTree clicked = tree;
        Rectangle row = tree.getRowBounds( 2 );
        SwingUtilities.invokeAndWait( () -> clicked.dispatchEvent( new MouseEvent( clicked, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                                                              row.x + 5, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1 ) ) );
        for( int i = 0; i < 100 && view.getCurrentPage() != beta.getWidth(); i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( beta.getWidth(), view.getCurrentPage() );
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

    /**
     * A phrase search in an archive: the first word of the phrase may end anywhere in a word, also in a word that has
     * that last letter earlier too.
     */
    @Test
    public void archiveSearchFindsPhrase( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        Engine report = ExportTestRun.create( "java" );
        report.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" },
                        new Object[][] { { "Alpha Beta", Double.valueOf( 1 ), Date.valueOf( "2024-02-29" ) } } );
        RenderData data = archive( ExportTestRun.render( report, null ), folder );
        assertTrue( found( data.search( "alpha beta", 1, 0 ), "Alpha Beta" ) );
        // "a beta" is searched as "*A" and "BETA*"; the star takes the "Alph" of "Alpha"
        assertTrue( found( data.search( "a beta", 1, 0 ), "Alpha Beta" ) );
    }

    /**
     * Whether the search result holds a hit with this text; the result writes its strings as UTF-16BE.
     */
    private static boolean found( byte[] result, String text )
    {
        String chars = new String( result, StandardCharsets.ISO_8859_1 );
        return chars.contains( new String( text.getBytes( StandardCharsets.UTF_16BE ), StandardCharsets.ISO_8859_1 ) );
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
        return (SwingPageView)find( c, SwingPageView.class );
    }

    private static Component find( Component c, Class<?> type )
    {
        if( type.isInstance( c ) ) {
            return c;
        }
        if( c instanceof Container ) {
            for( Component child : ((Container)c).getComponents() ) {
                Component page = find( child, type );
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
