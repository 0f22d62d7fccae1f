package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.ExportTestRun;

/**
 * The viewer stream (format "java") of a report run is read back by the viewer's page reader.
 */
public class ViewerStreamExportTest
{
    @Test
    public void viewerReadsThePage( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        byte[] page = ExportTestRun.render( ExportTestRun.create( "java" ), null ).getPageData( 1 );
        List<String> texts = new ArrayList<>();
        // canvas and page view record what the reader draws and accept every option of the page
        InvocationHandler handler = ( proxy, method, args ) -> {
            if( method.getName().equals( "drawText" ) )
            {
                texts.add( (String)args[0] );
            }
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.TRUE : type == Font.class ? new Font( Font.DIALOG, Font.PLAIN, 12 ) : null;
        };
        ClassLoader loader = PageCanvas.class.getClassLoader();
        PageCanvas canvas = (PageCanvas)Proxy.newProxyInstance( loader, new Class<?>[] { PageCanvas.class }, handler );
        PageView view = (PageView)Proxy.newProxyInstance( loader, new Class<?>[] { PageView.class }, handler );
        new PageRenderer( canvas, view, false, true ).renderPage( page );
        assertEquals( List.of( "Apple", "12.00", "2/29/24", "Banana \"B\" & <C>", "345.50", "12/31/25" ), texts.subList( 0, 6 ) );
    }
}
