package com.inet.viewer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

/**
 * This is a JTabbedPane with a crossed circle at the close-able tabs and closing of tabs
 * with the middle mouse button.
 */
public class ReportTabbedPane extends JTabbedPane implements MouseListener, MouseMotionListener {

    /**
     * Cross icon of the tab last hovered or pressed, or null. clearHover puts its borderStyle back
     * to 1.
     */
    private CrossIcon hoveredTab; // this is the icon that is clicked (the cross at the closable tabs)

    /**
     * Where a press on a cross icon landed. mouseReleased measures the release against it to tell
     * a click from a drag.
     */
    private Point2D.Double pressPoint = null; // this is the point that is pressed in this panel

    private SwingReportViewer viewer;

    /**
     * this is a tabbed pane with close able tabs and a middle click listener to close tabs
     *
     * @param viewer a swing report viewer
     */
    public ReportTabbedPane( SwingReportViewer viewer ) {
        // WRAP_TAB_LAYOUT puts tabs in several rows instead of scrolling them.
        super( JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT );
        this.addMouseMotionListener( this ); // add yourself as the mouseMotionListener
        this.viewer = viewer; // store the reference to the viewer

        // patch the current UI with HtmlTabbedPaneUI
        TabbedPaneUI tpui = (TabbedPaneUI)new RendererDecorator( getClass().getClassLoader() ).createPatchedInstance( new HtmlTabbedPaneUI(), getUI() );

        addMouseListener( this ); // add yourself as mouse listener
        // tabForCoordinate in the handlers goes through whichever UI is current, which is the
        // patched one from here on.
        setUI( tpui ); // apply the patched UI
    }

    /**
     * adds a tab for showing a specific reportView
     *
     * @param title      the title for the tab
     * @param ui         the viewport that shows the reportView
     * @param closeAble  use a cross icon when set to true
     */
    public void addReportTab( String title, Component ui, boolean closeAble ) {
        addReportTab( title, ui, null, closeAble );
    }

    /**
     * adds a tab for showing a specific reportView
     *
     * @param title      the title for the tab
     * @param ui         the viewport that shows the reportView
     * @param icon       adds this icon at the left side
     * @param closeAble  use a cross icon when set to true
     */
    public void addReportTab( String title, Component ui, Icon icon, boolean closeAble ) {
        if( title == null ) {
            title = "";
        }
        // A null title becomes empty and then gets no tooltip. Only closable tabs get a CrossIcon,
        // so the passed icon is dropped for tabs that cannot close. The mouse handlers cast tab
        // icons to CrossIcon and rely on this.
        super.addTab( title, closeAble ? ( new CrossIcon( icon, closeAble ) ) : null, ui, title.length() > 0 ? title : null );
    }

    /*
     * @see MouseListener#mouseClicked(MouseEvent)
     */
    public void mouseClicked( MouseEvent e ) {
        // handled in mousePressed and mouseReleased
    }

    /*
     * @see MouseMotionListener#mouseMoved(MouseEvent)
     */
    public void mouseMoved( MouseEvent e ) {
        int t = getUI().tabForCoordinate( ReportTabbedPane.this, e.getX(), e.getY() ); // get the selected tab
        Icon ico = null;

        // Outside any tab, or over a tab without an icon, the previous hover border is cleared.
        if( t < 0 ) {
            clearHover();
            return;
        } else {
            ico = getIconAt( t );
            if( ico == null ) {
                clearHover();
                return;
            }
        }

        CrossIcon ccico = (CrossIcon)ico;

        // check if hovered tab has changed
        if( ccico != hoveredTab ) {
            // Moving onto another tab's cross clears the old one first, so at most one cross shows
            // a border.
            clearHover();
        }

        // check if mouse is above the cross icon
        if( ccico.getBounds().contains( e.getX(), e.getY() ) ) {
            ccico.borderStyle = 3;
            hoveredTab = ccico;
            repaint();
        } else if( ccico.borderStyle != 1 ) {
            ccico.borderStyle = 1;
            repaint();
        }
    }

    /*
     * @see MouseMotionListener#mouseDragged(MouseEvent)
     */
    public void mouseDragged( MouseEvent e ) {

        if( hoveredTab != null ) { // if the hovered over tab has been detected

            Rectangle iconBounds = hoveredTab.getBounds(); // get hovered cross-icon's bounds

            // While dragging, the cross shows pressed only while the pointer is inside its bounds.
            if( !iconBounds.contains( e.getX(), e.getY() ) && hoveredTab != null ) { // if the boundaries do not
                // contain the current point
                hoveredTab.borderStyle = 1; // set the hovered tab's border to no border
                repaint(); // repaint the icons
            } else if( iconBounds.contains( e.getX(), e.getY() ) && hoveredTab != null ) {

                hoveredTab.borderStyle = 2; // set the hovered tab's border to pressed
                repaint(); // repaint the tabs
            }
        }
    }

    /*
     * @see MouseListener#mouseEntered(MouseEvent)
     */
    public void mouseEntered( MouseEvent e ) {
    }

    /*
     * @see MouseListener#mouseExited(MouseEvent)
     */
    public void mouseExited( MouseEvent e ) {
        clearHover();
    }

    /*
     * @see MouseListener#mousePressed(MouseEvent)
     */
    public void mousePressed( MouseEvent e ) {

        // Presses on a disabled pane do not start a close.
        if( !this.isEnabled() ) {
            return;
        }
        Icon ico = null;
        // get the current tab
        int t = getUI().tabForCoordinate( ReportTabbedPane.this, e.getX(), e.getY() );
        if( t < 0 ) {
            return;
        } else {
            ico = getIconAt( t );
        }

        // check if mouse is over the cross icon
        if( ico != null ) {
            CrossIcon ccico = (CrossIcon)ico;
            if( ccico.getBounds().contains( e.getX(), e.getY() ) ) { // if the pressed tab was the hovered cross-icon

                pressPoint = new Point2D.Double( e.getX(), e.getY() ); // set the pressed point to the point where the
                // mouse has been registered as pressing a button
                hoveredTab = (CrossIcon)getIconAt( t ); // set the hovered tab
                hoveredTab.borderStyle = 2; // set the tab's border style to pressed
                repaint(); // repaint the tabbed pane
            }
        }
    }

    /*
     * @see MouseListener#mouseReleased(MouseEvent)
     */
    public void mouseReleased( MouseEvent e ) {

        Icon ico = null;
        // get the current tab
        int t = getUI().tabForCoordinate( ReportTabbedPane.this, e.getX(), e.getY() );
        if( t < 0 ) {
            return;
        } else {
            ico = getIconAt( t );
            if( ico == null ) {
                return;
            }
        }

        CrossIcon ccico = (CrossIcon)ico;

        // The middle button closes the tab wherever on the tab it is released, not only over the
        // cross. Tabs without an icon returned above and cannot be closed this way.
        if( e.getButton() == MouseEvent.BUTTON2 ) { // if the middle mouse button has been used
            viewer.closeReportView( t ); // close the current tab
        } else if( pressPoint != null ) { // if this point differs from the null value then the button has been pressed
            // Press and release within 6 pixels count as a click. Pressed at (10,10) and released
            // at (13,14) is 5 away and closes the tab; released at (16,10) is 6 away and counts as
            // a drag.
            if( pressPoint.distance( e.getX(), e.getY() ) < 6 ) { // no dragging operation -> this is a click
                // operation
                if( !ccico.visible ) { // if the cross-icon is invisible, don't bother and return directly
                    // A hidden cross never closes its tab, even when clicked inside its bounds.
                    return;
                }

                if( ccico.getBounds().contains( e.getX(), e.getY() ) ) { // if the mouse position and the cross icon
                    // are in the same region
                    viewer.closeReportView( t ); // close the selected tab
                    // The icon belonged to the closed tab, so it must not stay the hovered one.
                    hoveredTab = null; // the hovered tab is not valid (anymore)
                }
            } else { // if a dragging operation can be assumed
                pressPoint = null; // reset the pressPoint
                if( ccico.getBounds().contains( e.getX(), e.getY() ) ) { // if the point is above the cross-icon
                    ccico.borderStyle = 3; // draw (a border for) the cross-icon
                    hoveredTab = ccico; // set the cross-icon as the hovered tab
                    repaint(); // repaint the tabbed pane
                } else if( ccico.borderStyle != 1 ) { // don't draw a border
                    ccico.borderStyle = 1; // set the clicked tab's border property to none
                    repaint(); // repaint the tabbed pane
                }
            }
        }
    }

    /**
     * Removes the border of the hovered cross icon.
     */
    private void clearHover() {
        if( hoveredTab != null ) {
            if( hoveredTab.borderStyle != 1 ) {
                hoveredTab.borderStyle = 1;
                repaint();
            }
        }
    }
}
