/*
 * Hosts report views as tabs and lets a tab be closed through its TabIcon with the mouse. The
 * constructor installs a patched tab UI and registers the pane as its own mouse and motion
 * listener. Hover, press and drag handlers share hoveredTab and pressPoint, and they write 1, 2 or
 * 3 into that icon's status before repainting. mousePressed must record pressPoint on an icon
 * before a left-button release can close a tab. A middle-button release over a tab with a TabIcon
 * closes that tab directly.
 */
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
 * This panel contains all report views in tabs.
 */
public class ReportTabbedPane extends JTabbedPane implements MouseListener, MouseMotionListener {

    private SwingReportViewer viewer;

    /**
     * Icon whose status was last changed by these handlers, so resetHoverState can set it back to
     * 1 when the pointer leaves it or moves to another tab.
     */
    private TabIcon hoveredTab;

    /**
     * Set only when a press lands inside an icon's bounds, and compared with the release point to
     * tell a click from a drag.
     */
    private Point2D.Double pressPoint = null;

    public ReportTabbedPane( SwingReportViewer viewer ) {
        super( JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT );
        addMouseMotionListener( this );

        this.viewer = viewer;
        
        // The patched instance is cast to TabbedPaneUI and installed below, so tabForCoordinate in
        // the handlers is answered by that UI.
        TabbedPaneUI paneUI = (TabbedPaneUI)new RendererDecorator(getClass().getClassLoader())
                    .createPatchedInstance( new HtmlTabbedPaneUI(), getUI() );
        
        addMouseListener( this );
        setUI( paneUI );
    }

  
    public void addReportTab( String title, Component component, boolean closeButton ) {
        addReportTab( title, component, null, closeButton );
    }

    public void addReportTab( String title, Component component, Icon icon, boolean closeButton ) {
        if( title == null ) {
            title = ""; //$NON-NLS$
        }
        // A TabIcon is created only when closeButton is true, so a tab without a close button gets
        // no icon at all, and every handler then returns early for it. A non-empty title also
        // becomes the tooltip.
        super.addTab( title, closeButton ? new TabIcon( icon, closeButton ) : null, component, title.length() > 0 ? title : null );
    }

    /**
     * MouseListener
     */
    public void mouseClicked( MouseEvent e ) {
    }

    public void mouseMoved( MouseEvent e ) {
        int tabIndex = getUI().tabForCoordinate( this, e.getX(), e.getY() );
        if ( tabIndex < 0 ) {
            resetHoverState();
            return;
        }

        // A tab without a TabIcon clears any previous hover. Moving onto a different tab's icon
        // resets the old icon first, so at most one icon is left with a status other than 1.
        TabIcon tabIcon = (TabIcon)getIconAt( tabIndex );
        if (tabIcon == null ) {
            resetHoverState();
            return;
        } else if ( tabIcon != hoveredTab) {
            resetHoverState();
        }

        if( tabIcon.getBounds().contains( e.getX(), e.getY() ) ) {
            tabIcon.status = 3;
            hoveredTab = tabIcon;
            this.repaint();
        } else if( tabIcon.status != 1 ) {
            tabIcon.status = 1;
            this.repaint();
        }
    }

    public void mouseDragged( MouseEvent e ) {
        if( hoveredTab != null ) {
            Rectangle bounds = hoveredTab.getBounds();
            // While dragging, the icon touched last shows 2 when the pointer is inside its bounds
            // and 1 when it is outside.
            if( !bounds.contains( e.getX(), e.getY() ) && hoveredTab != null) {
                hoveredTab.status = 1;
                this.repaint();
            } else if( bounds.contains( e.getX(), e.getY() ) && hoveredTab != null ) {
                hoveredTab.status = 2;
                this.repaint();
            }
        }
    }

    public void mouseEntered( MouseEvent e ) {
    }

    public void mouseExited( MouseEvent e ) {
        resetHoverState();
    }

    public void mousePressed( MouseEvent e ) {
        if( !isEnabled() ) {
            return;
        }
        int tabIndex = getUI().tabForCoordinate( this, e.getX(), e.getY() );
        if ( tabIndex < 0 ) {
            return;
        }
        TabIcon tabIcon = (TabIcon)getIconAt( tabIndex );
        if( tabIcon != null && tabIcon.getBounds().contains( e.getX(), e.getY() ) ) {
            pressPoint = new Point2D.Double( e.getX(), e.getY() );
            hoveredTab = (TabIcon)getIconAt( tabIndex );
            hoveredTab.status = 2;
            repaint();
            return;
        }
    }

    public void mouseReleased( MouseEvent e ) {
        int tabIndex = getUI().tabForCoordinate( this, e.getX(), e.getY() );
        if ( tabIndex < 0 ) {
            return;
        }
        TabIcon tabIcon = (TabIcon)getIconAt( tabIndex );
        if (tabIcon == null ) {
            return;
        }

        // Only BUTTON2 reaches closeReportView without checking closable or the icon bounds.
        if (e.getButton() == MouseEvent.BUTTON2 ) {
            viewer.closeReportView( tabIndex );
        } else if( pressPoint != null ) {
            // The release counts as a click when it is within 6 pixels of the press. A press at
            // (10,10) and a release at (13,14) are 5 apart, so the tab is closed if its icon is
            // closable and still under the pointer.
            if( pressPoint.distance( e.getX(), e.getY() ) < 6 ) {
                if (!tabIcon.closable) {
                    return;
                }
                if( tabIcon.getBounds().contains( e.getX(), e.getY() ) ) {
                    viewer.closeReportView( tabIndex );
                    hoveredTab = null;
                }
            } else {
                // For a longer drag, the press is forgotten and the hover status is worked out
                // again from the release point.
                pressPoint = null;
                if( tabIcon.getBounds().contains( e.getX(), e.getY() ) ) {
                    tabIcon.status = 3;
                    hoveredTab = tabIcon;
                    repaint();
                } else if( tabIcon.status != 1 ) {
                    tabIcon.status = 1;
                    repaint();
                }
            }

        }
    }

    private void resetHoverState() {
        if( hoveredTab != null && hoveredTab.status != 1 ) {
            hoveredTab.status = 1;
            repaint();
        }
    }

}
