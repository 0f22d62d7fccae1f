/*
 * A Swing action whose enabled state and behaviour follow the report view currently attached to
 * it. The constructors set the label, icon, tooltip and optional accelerator, and the package
 * constructors also start the action disabled. reportViewChanged stores the view and calls
 * onUpdate, which works out the wanted state for each actionId from the loading status, zoom,
 * current page and report info. applyEnabled combines that state with the flag set through
 * setEnabled. actionPerformed sends each actionId to the matching call on the view, and any
 * failure is shown through the viewer context.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An extended <code>{@link Action}</code> to indicate all relevant changes in the <code>ReportView</code>. It provides
 * support to be notified when a new <code>{@link ReportView}</code> is displayed and to notify the UI about changes in
 * the current <code>ReportView</code>.
 *
 */
@PublicApi
public class ViewerAction extends AbstractAction
{

    /**
     * This is the caller's flag from setEnabled. applyEnabled ANDs it with the state that onUpdate
     * works out, so a caller can keep the action off whatever the view says.
     */
    private boolean enabled = true;

    /**
     * Only stored by the package constructor and returned by getType; nothing in this class
     * branches on it.
     */
    private int type;

    /**
     * Selects the behaviour in actionPerformed and the enabling rule in onUpdate; the default of
     * -1 matches no case, so such actions do nothing there and onUpdate leaves their state
     * unchanged.
     */
    private int actionId = -1;

    /**
     * Null until reportViewChanged is called; while it is null, actionPerformed returns at once.
     */
    ReportView reportView;

    /**
     * the constructor for later use. Set the values by code without
     * using {@link ViewerAction#ViewerAction(String, Icon)} for example.
     */
    public ViewerAction()
    {
    }

    /**
     * The Reportviewer will use the {@link ActionPool} to create MenuItems and ToolBarItems with the text of the action
     * names and the icons of the {@link ViewerAction}.
     *
     * @param name the name of the action
     * @param icon the icon of the action
     * @see AbstractAction
     */
    public ViewerAction( String name, Icon icon )
    {
        super( name, icon );
    }

    /**
     * The Reportviewer will use the {@link ActionPool} to create MenuItems and ToolBarItems with the text of the action
     * names and the icons of the {@link ViewerAction}.
     *
     * @param name the name of the action
     */
    public ViewerAction( String name )
    {
        super( name );
    }

    ViewerAction( ReportViewer viewer, String name, String icon, int shortKey, int type, int action, ActionPool actionPool )
    {
        // A key code of 0 means no shortcut; any other code is combined with the toolkit's menu
        // shortcut modifier mask.
        this( viewer, name, icon, shortKey == 0 ? null : KeyStroke.getKeyStroke( shortKey, ViewerUtils.getMenuShortcutMask() ), type, action,
              actionPool );
    }

    ViewerAction( ReportViewer viewer, String name, String icon, KeyStroke ks, int type, int action, ActionPool actionPool )
    {
        // Sets the localized name first, so the tooltip built below can read NAME.
        this( name, icon );
        if( ks != null )
        {
            putValue( Action.ACCELERATOR_KEY, ks );
            String shortcut = ViewerUtils.keyStrokeToString( ks );
            // The tooltip becomes the name followed by the shortcut in parentheses, e.g. a name
            // Print with Ctrl+P gives "Print (Ctrl+P)".
            putValue( Action.SHORT_DESCRIPTION, getValue( NAME ) + " (" + shortcut + ")" );
        }
        // Starts disabled until onUpdate sees a suitable view; the enabled flag itself stays true.
        applyEnabled( false );
        this.type = type;
        this.actionId = action;
    }

    ViewerAction( String name, String icon )
    {
        // name is a message key: the localized text becomes the label and the tooltip, while the
        // raw key is kept as the action command.
        super( MessageBundle.getMsg( name ), ViewerUtils.getImageIcon( icon ) );
        putValue( Action.SHORT_DESCRIPTION, MessageBundle.getMsg( name ) );
        putValue( Action.ACTION_COMMAND_KEY, name );
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( reportView == null )
        {
            return;
        }
        try
        {
            // Ids 0 to 2 map to mouse action modes 1 to 3; ids 7, 8 and 13 to 16 run the commands
            // named in the case comments; any other id does nothing.
            switch( actionId )
            {
                case 0:
                    reportView.setMouseActionMode( 1 );
                    break;
                case 1:
                    reportView.setMouseActionMode( 2 );
                    break;
                case 2:
                    reportView.setMouseActionMode( 3 );
                    break;

                case 7: // zoom in
                    ( (SwingReportView)reportView ).zoomStep( true );
                    break;
                case 8: // zoom out
                    ( (SwingReportView)reportView ).zoomStep( false );
                    break;
                case 13: // print
                    // Printing runs on its own thread so the calling thread is not blocked. A wait
                    // cursor is shown meanwhile, and the finally block restores the previous
                    // cursor even when print fails. Errors are reported inside that thread because
                    // the outer catch cannot see them.
                    new Thread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ReportViewer viewer = reportView.getReportViewer();
                            Cursor cursor = viewer.getComponent().getCursor();
                            viewer.getComponent().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                            try
                            {
                                viewer.getViewerContext().print( reportView );
                            }
                            catch( Throwable t )
                            {
                                viewer.getViewerContext().showError( t, reportView );
                            }
                            finally
                            {
                                viewer.getComponent().setCursor( cursor );
                            }
                        }
                    } ).start();
                    break;
                case 14: // export
                    reportView.getReportViewer().getViewerContext().export( reportView );
                    break;
                case 15: // search
                {
                    NavigationView navView = reportView.getNavigationView();
                    int index = navView.getNavigationTabIndex( ActionPool.searchLabel );
                    // The search tab is created only on first use. -1 means no tab has the search
                    // label yet, so the panel is added, its index looked up again, the panel fed
                    // the report data and the navigation view made visible. Later calls just
                    // switch to the existing tab.
                    if( index == -1 )
                    {
                        SearchPanel searchPanel = new SearchPanel( (SwingNavigationView)reportView.getNavigationView() );
                        navView.addNavigationTab( ActionPool.searchLabel, searchPanel );
                        index = navView.getNavigationTabIndex( ActionPool.searchLabel );
                        searchPanel.init( ( (SwingReportView)reportView ).getReportLoader().getReportData() );
                        navView.setVisible( true );
                    }
                    navView.showNavigationTab( index );
                    break;
                }
                case 16: // refresh
                    reportView.refresh();
                    break;
            }
        }
        catch( Throwable t )
        {
            // Failures, including failed casts, are shown through the viewer context instead of
            // being thrown to the Swing caller.
            reportView.getReportViewer().getViewerContext().showError( t, reportView );
        }
    }

    /**
     * @see Action#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean newValue )
    {
        // Sets the action to exactly newValue now; after that, onUpdate can enable it only while
        // this flag is still true.
        this.enabled = newValue;
        applyEnabled( newValue );
    }

    void applyEnabled( boolean value )
    {
        // Enabled only when both the wanted state and the caller's flag are true.
        super.setEnabled( value && enabled );
    }

    /**
     * Set the current <code>{@link ReportView}</code>.
     *
     * @param view to update the {@link ViewerAction}
     */
    public void reportViewChanged( ReportView view )
    {
        this.reportView = view;
        // Recomputes the enabled state at once for the new view, including a null view.
        onUpdate();
    }

    void onUpdate()
    {
        // With no view, every action with a known id is disabled.
        if( reportView == null )
        {
            switch( actionId )
            {
                case 1:
                case 2:
                case 0:
                case 7:
                case 8:
                case 13:
                case 14:
                case 15:
                case 16:
                    applyEnabled( false );
                    break;
            }
        }
        else
        {
            int loadingStatus = ( (SwingReportView)reportView ).getLoadingStatus();
            float zoom = reportView.getZoomFactor();
            ReportInfo info = ( (SwingReportView)reportView ).getReportLoader().getReportInfo();
            // A loading status of 0 disables every known id, just as a missing view does.
            if( loadingStatus == 0 )
            {
                switch( actionId )
                {
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 1:
                    case 2:
                    case 0:
                    case 7:
                    case 8:
                        applyEnabled( false );
                        break;
                }
            }
            else
            {
                switch( actionId )
                {
                    case 0:
                    case 1:
                    case 2:
                        applyEnabled( true );
                        break;
                    case 7:
                        // Zoom in stays available below a factor of 128, and zoom out above 0.01,
                        // and both only while the current page is positive; e.g. zoom 128.0
                        // disables zoom in but not zoom out.
                        applyEnabled( !( zoom >= 128.0F ) && reportView.getCurrentPage() > 0 );
                        break;
                    case 8:
                        applyEnabled( !( zoom <= 0.01F ) && reportView.getCurrentPage() > 0 );
                        break;
                    case 13:
                        // Print needs report info to be present, printing to be allowed and output
                        // not to be blocked.
                        applyEnabled( info != null && info.printAllowed && !info.outputBlocked );
                        break;
                    case 14:
                        // Report data from an archive never allows export, and the same check
                        // below blocks refresh.
                        if( reportView.getReportData() instanceof ArchiveRenderData )
                        {
                            applyEnabled( false );
                        }
                        else
                        {
                            applyEnabled( reportView.isExportEnabled() && info != null && !info.outputBlocked );
                        }
                        break;
                    case 15:
                        // Search is enabled for any non-zero status except -1.
                        applyEnabled( loadingStatus != -1 );
                        break;
                    case 16:
                        if( reportView.getReportData() instanceof ArchiveRenderData )
                        {
                            applyEnabled( false );
                        }
                        else
                        {
                            // Refresh is disabled only while the status is 1.
                            applyEnabled( loadingStatus != 1 );
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns -1 for actions built through the public constructors.
     */
    int getActionId()
    {
        return actionId;
    }

    int getType()
    {
        return type;
    }
}
