package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The tabs of the viewer's reports: the middle mouse button closes a closable tab.
 */
public class ReportTabbedPaneTest
{
    @Test
    public void middleClickClosesTab() throws Exception
    {
        // a report without pages: only its tab matters here
        RenderData data = (RenderData)Proxy.newProxyInstance( RenderData.class.getClassLoader(), new Class<?>[] { RenderData.class }, ( proxy, method, args ) -> {
            Class<?> type = method.getReturnType();
            return type == int.class ? Integer.valueOf( 0 ) : type == boolean.class ? Boolean.FALSE : null;
        } );
        SwingReportViewer viewer = new SwingReportViewer();
        viewer.addNewReportView( data, true );
        viewer.addNewReportView( data, true );
        ReportTabbedPane tabs = (ReportTabbedPane)viewer.getComponent( 0 );
        tabs.setSize( 600, 400 );
        tabs.doLayout();
        assertEquals( 2, tabs.getTabCount() );

        Rectangle tab = tabs.getBoundsAt( 0 );
        int x = tab.x + tab.width / 2;
        int y = tab.y + tab.height / 2;
        tabs.dispatchEvent( new MouseEvent( tabs, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON2_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON2 ) );
        tabs.dispatchEvent( new MouseEvent( tabs, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON2 ) );
        assertEquals( 1, tabs.getTabCount() );
    }
}
