/*
 * Tests the viewer's report tab pane in two ways. A middle-button press and release on a tab
 * removes that tab. After closeAllReportViews, selecting a tab makes that tab's component the
 * component of the viewer's current report view. Each test builds a SwingReportViewer, adds stub
 * reports made by emptyReport, and finds the pane with findTabs.
 */
package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The tabs of the viewer's reports: the middle mouse button closes a closable tab.
 */
public class ReportTabbedPaneTest
{
    @Test
    public void middleClickClosesTab() throws Exception
    {
        SwingReportViewer viewer = new SwingReportViewer();
        // two reports without pages: only their tabs matter here; the viewer tells reports apart by location
        viewer.addNewReportView( emptyReport( "first.rpt" ), true );
        viewer.addNewReportView( emptyReport( "second.rpt" ), true );
        ReportTabbedPane tabs = findTabs( viewer );
        // getBoundsAt depends on the pane having a size and a completed layout, so both are set
        // before the tab rectangle is read.
        tabs.setSize( 600, 400 );
        tabs.doLayout();
        assertEquals( 2, tabs.getTabCount() );

        Rectangle tab = tabs.getBoundsAt( 0 );
        // Uses the tab's centre point, so the event lands inside the tab: a tab at x=2 and width
        // 80 gives x=42.
        int x = tab.x + tab.width / 2;
        int y = tab.y + tab.height / 2;
        // The press event carries BUTTON2_DOWN_MASK because the button is held down, while the
        // release event carries no mask.
        tabs.dispatchEvent( new MouseEvent( tabs, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON2_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON2 ) );
        tabs.dispatchEvent( new MouseEvent( tabs, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON2 ) );
        // No MOUSE_CLICKED event is dispatched, so the tab must close on the press and release
        // alone.
        assertEquals( 1, tabs.getTabCount() );
    }

    @Test
    public void tabSelectsReportAfterCloseAll() throws Exception
    {
        SwingReportViewer viewer = new SwingReportViewer();
        viewer.addNewReportView( emptyReport( "old.rpt" ), true );
        // The earlier report is opened and then closed, so both later tabs are added after
        // closeAllReportViews has run.
        viewer.closeAllReportViews();
        viewer.addNewReportView( emptyReport( "first.rpt" ), true );
        viewer.addNewReportView( emptyReport( "second.rpt" ), true );
        ReportTabbedPane tabs = findTabs( viewer );
        tabs.setSelectedIndex( 0 );
        // assertSame compares by identity: the component at tab 0 must be the very object the
        // current view returns.
        assertSame( tabs.getComponentAt( 0 ), viewer.getCurrentReportView().getComponent() );
    }

    /**
     * Builds a RenderData proxy that answers getReportLocation with the given location and
     * getProperties with one Properties object. Every other method gets 0 for an int, false for a
     * boolean and null otherwise. Returning null for any other primitive return type would make
     * the proxy call throw.
     */
    private static RenderData emptyReport( String location )
    {
        // The Properties object is created once, outside the handler, so every getProperties call
        // returns the same object.
        Properties props = new Properties();
        return (RenderData)Proxy.newProxyInstance( RenderData.class.getClassLoader(), new Class<?>[] { RenderData.class }, ( proxy, method, args ) -> {
            switch( method.getName() ) {
                case "getReportLocation": return location;
                case "getProperties": return props;
                default:
                    Class<?> type = method.getReturnType();
                    return type == int.class ? Integer.valueOf( 0 ) : type == boolean.class ? Boolean.FALSE : null;
            }
        } );
    }

    /**
     * Searches the component tree depth first and returns the first ReportTabbedPane in child
     * order, or null if there is none.
     */
    private static ReportTabbedPane findTabs( Component c )
    {
        if( c instanceof ReportTabbedPane ) {
            return (ReportTabbedPane)c;
        }
        if( c instanceof Container ) {
            for( Component child : ((Container)c).getComponents() ) {
                ReportTabbedPane tabs = findTabs( child );
                if( tabs != null ) {
                    return tabs;
                }
            }
        }
        return null;
    }
}
