package com.inet.viewer;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.inet.viewer.i18n.MessageLookup;

/**
 * This class manages instances of actions that are used within the Swing Viewer
 * and makes the actions accessible to the outside through a generic mechanism
 * and provides an index-access to viewer actions.
 */
public final class ActionPool
{
    /**
     * This is resolved once, when the class loads, with the default locale of that moment.
     */
    static final String searchLabel = MessageLookup.getMessage( "search" );

    /**
     * Index of hand tool.
     * @see #getViewerAction
     */
    public static final int HAND_TOOL = 0;

    /**
     * Index of text select.
     * @see #getViewerAction
     */
    public static final int TEXT_SELECT = HAND_TOOL + 1;

    /**
     * Index of image select.
     * @see #getViewerAction
     */
    public static final int IMAGE_SELECT = TEXT_SELECT + 1;

    /**
     * Index of first page.
     * @see #getViewerAction
     */
    public static final int FIRST_PAGE = IMAGE_SELECT + 1;

    /**
     * Index of prev page.
     * @see #getViewerAction
     */
    public static final int PREV_PAGE = FIRST_PAGE + 1;

    /**
     * Index of next page.
     * @see #getViewerAction
     */
    public static final int NEXT_PAGE = PREV_PAGE + 1;

    /**
     * Index of last page.
     * @see #getViewerAction
     */
    public static final int LAST_PAGE = NEXT_PAGE + 1;

    /**
     * Index of zoom in.
     * @see #getViewerAction
     */
    public static final int ZOOM_IN = LAST_PAGE + 1;

    /**
     * Index of zoom out.
     * @see #getViewerAction
     */
    public static final int ZOOM_OUT = ZOOM_IN + 1;

    /**
     * Index for view mode 'Single Page'.
     * @see #getViewerAction
     */
    public static final int VIEW_SINGLE_PAGE = ZOOM_OUT+1;

    /**
     * Index for view mode 'Single Continuous'.
     * @see #getViewerAction
     */
    public static final int VIEW_SINGLE_CONTINUOUS = VIEW_SINGLE_PAGE+1;

    /**
     * Index for view mode 'Double Page'.
     * @see #getViewerAction
     */
    public static final int VIEW_DOUBLE_PAGE = VIEW_SINGLE_CONTINUOUS+1;

    /**
     * Index for view mode 'Double Continuous'.
     * @see #getViewerAction
     */
    public static final int VIEW_DOUBLE_CONTINUOUS = VIEW_DOUBLE_PAGE+1;

    /**
     * Index of print.
     * @see #getViewerAction
     */
    public static final int PRINT = VIEW_DOUBLE_CONTINUOUS+1;

    /**
     * Index of export.
     * @see #getViewerAction
     */
    public static final int EXPORT = PRINT+1;

    /**
     * Index of search.
     * @see #getViewerAction
     */
    public static final int SEARCH = EXPORT+1;

    /**
     * Index of refresh
     * @see #getViewerAction
     */
    public static final int REFRESH = SEARCH+1;

    /**
     * Index of info
     * @see #getViewerAction
     */
    public static final int INFO = REFRESH+1;

    /**
     * Index of load archive
     * @see #getViewerAction
     */
    public static final int JRA_LOAD = INFO+1;

    /**
     * Index of save archive
     * @see #getViewerAction
     */
    public static final int JRA_SAVE = JRA_LOAD+1;

    private ReportView  currentView;

    /**
     * The instance of the ReportViewer that holds this ActionPool.
     * @see #ActionPool
     */
    ReportViewer reportViewer;

    private ArrayList userActions = new ArrayList();

    /**
     * The array is sized by the last id. An id added after JRA_SAVE must also change this size and
     * get an entry in the constructor, or the loops over the array meet a null slot.
     */
    private ViewerAction[] actions = new ViewerAction[JRA_SAVE + 1];

    /**
     * Create a new instance of ActionPool and bind it to the ReportViewer sw.
     * The ActionPool will contain all instances of viewer actions for this
     * particular ReportViewer. This includes navigation, printing, zooming
     * actions etc.
     * @param sw the target ReportViewer
     * @see javax.swing.Action
     * @see com.inet.viewer.ReportViewer
     */
    public ActionPool( ReportViewer sw )
    {
        reportViewer = sw;
        reportViewer.addReportViewChangeListener( new ReportViewListener() );
        currentView = reportViewer.getCurrentReportView();

        // The fifth argument groups the actions: 0 for the three tools, 1 for page navigation, 2
        // for zoom, 3 for view modes and 4 for the remaining commands. A fourth argument of 0
        // passes no key code.
        actions[ HAND_TOOL ] = new ViewerAction( reportViewer, "actions.handtool", "hand.gif", 0, 0, HAND_TOOL, this );
        actions[ TEXT_SELECT ] = new ViewerAction( reportViewer, "actions.text_select", "textselect.gif", 0, 0, TEXT_SELECT, this );
        actions[ IMAGE_SELECT ] = new ViewerAction( reportViewer, "actions.image_select", "imageselect.gif", 0, 0, IMAGE_SELECT, this );
        actions[ FIRST_PAGE ] = new PageNavigationAction( reportViewer, "actions.first_page", "start.gif", 0, 1, FIRST_PAGE, this );
        actions[ PREV_PAGE ] = new PageNavigationAction( reportViewer, "actions.prev_page", "back.gif", 0, 1, PREV_PAGE, this );
        actions[ NEXT_PAGE ] = new PageNavigationAction( reportViewer, "actions.next_page", "next.gif", 0, 1, NEXT_PAGE, this );
        actions[ LAST_PAGE ] = new PageNavigationAction( reportViewer, "actions.last_page", "end.gif", 0, 1, LAST_PAGE, this );
        actions[ ZOOM_IN ] = new ViewerAction( reportViewer, "actions.zoom_in", "zoomin.gif", KeyEvent.VK_PLUS, 2, ZOOM_IN, this );
        actions[ ZOOM_OUT ] = new ViewerAction( reportViewer, "actions.zoom_out", "zoomout.gif", KeyEvent.VK_MINUS, 2, ZOOM_OUT, this );
        actions[ VIEW_SINGLE_PAGE ] = new ViewModeAction( reportViewer, "actions.single_page", "singlepage.gif", 0, 3, VIEW_SINGLE_PAGE, this );
        actions[ VIEW_SINGLE_CONTINUOUS ] = new ViewModeAction( reportViewer, "actions.single_continuous", "singlecontinous.gif", 0, 3, VIEW_SINGLE_CONTINUOUS, this );
        actions[ VIEW_DOUBLE_PAGE ] = new ViewModeAction( reportViewer, "actions.double_page", "doublepage.gif", 0, 3, VIEW_DOUBLE_PAGE, this );
        actions[ VIEW_DOUBLE_CONTINUOUS ] = new ViewModeAction( reportViewer, "actions.double_continuous", "doublecontinous.gif", 0, 3, VIEW_DOUBLE_CONTINUOUS, this );
        actions[ PRINT ] = new ViewerAction( reportViewer, "actions.print", "print.gif", KeyEvent.VK_P, 4, PRINT, this );
        actions[ EXPORT ] = new ViewerAction( reportViewer, "actions.export", "save.gif", KeyEvent.VK_S, 4, EXPORT, this );
        actions[ SEARCH ] = new ViewerAction( reportViewer, "actions.search", "search.gif", KeyEvent.VK_F, 4, SEARCH, this );
        // REFRESH alone passes a KeyStroke, F5 with no modifier, rather than a bare key code.
        actions[ REFRESH ] = new ViewerAction( reportViewer, "actions.refresh", "refresh.gif", KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ), 4, REFRESH, this );
        actions[ INFO ] = new ShowInfoAction( reportViewer, "actions.info", "info_16.png", KeyEvent.VK_F1, 4, INFO, this );
        actions[ JRA_LOAD ] = new OpenArchiveAction( reportViewer, "actions.jra_load", "jra_load.gif", 0, this );
        actions[ JRA_SAVE ] = new SaveArchiveAction( reportViewer, "actions.jra_save", "jra_save.gif", 0, this );
    }

    /**
     * Collects all ViewerActions of the given type and returns them in an
     * array list.
     * @param type the type of the ViewerActions
     * @return an ArrayList with all ViewerActions of the given type.
     * @see com.inet.viewer.ViewerAction
     */
    ArrayList getActionsOfType( int type )
    {
        ArrayList list = new ArrayList();

        // Every slot must be filled; an empty one throws NullPointerException here. User actions
        // are never included.
        for( int i = 0; i < actions.length; i++ )
        {
            if( actions[i].getType() == type )
            {
                list.add( actions[i] );
            }
        }

        return list;
    }

    /**
     * Returns the number of user-defined ViewerActions that were added to this
     * ActionPool.
     * @return the number of user-defined ViewerActions
     * @see #addUserAction
     * @see #removeUserAction
     * @see #getUserAction
     * @see com.inet.viewer.ViewerAction
     */
    public int getUserActionCount()
    {
        return userActions.size();
    }

    /**
     * Provides access to the ViewerActions that were added by a user at
     * runtime. Their number is returned by the {@link #getUserActionCount}
     * method. The position of the ViewerAction within the array is the same as
     * the index of this ViewerAction within the ActionPool. This position is
     * returned by the {@link #addUserAction}
     * method.
     * @param index the position of the UserAction within the array
     * @return the user-defined ViewerAction
     * @see #getUserActionCount
     * @see #addUserAction
     * @see com.inet.viewer.ViewerAction
     */
    public ViewerAction getUserAction( int index ) throws IndexOutOfBoundsException
    {
        return (ViewerAction)userActions.get( index );
    }

    /**
     * Adds a user-defined ViewerAction to this ActionPool. Internally it is
     * added to an ArrayList and can be retrieved by the
     * {@link #getUserActionCount} and
     * {@link #getUserAction} methods.
     * @param action the user-defined ViewerAction to add to this ActionPool
     * @return the index of the added ViewerAction.
     * @see #removeUserAction
     * @see #getUserAction
     * @see #getUserActionCount
     * @see com.inet.viewer.ViewerAction
     */
    public int addUserAction( ViewerAction action )
    {
        if( action == null )
        {
            throw new IllegalArgumentException();
        }

        userActions.add( action );
        // indexOf returns the first match, so adding an action that is already present returns the
        // index of the earlier copy, not of the new one.
        return userActions.indexOf( action );
    }

    /**
     * Removes the user-defined ViewerAction at the given position.
     * @param index the index of the ViewerAction in the array list to remove.
     * @see #getUserActionCount
     * @see #getUserAction
     * @see #addUserAction
     */
    public void removeUserAction( int index )
    {
        // Removing shifts every later user action down by one, so indexes returned earlier by
        // addUserAction no longer match.
        userActions.remove( index );
    }

    /**
     * Returns the ViewerAction with the given id. The standard ViewerAction cannot
     * be removed from the ActionPool (they are 'hard-coded'), but can enabled and
     * disabled via the
     * {@link javax.swing.Action#setEnabled} method.
     * @param id one of the viewer action ids which are public fields of this class
     * @return the viewer action with the given id
     * @see com.inet.viewer.ViewerAction
     */
    public ViewerAction getViewerAction( int id ) throws IndexOutOfBoundsException
    {
        // Valid ids run from 0 to JRA_SAVE inclusive. User actions cannot be reached through this
        // method.
        if( id < 0 || id > ( actions.length - 1 ) )
        {
            throw new IndexOutOfBoundsException( "Unknown viewer action with id " + id );
        }

        return actions[ id ];
    }

    void refreshActions()
    {
        // The update is queued onto the Swing event thread, so any thread may call this method.
        // Each call queues a separate full pass over all actions.
        SwingUtilities.invokeLater( new Runnable() {

            public void run()
            {
                // update the active state of all actions, from the last to the first
                for( int i = actions.length - 1; i >= 0; i-- )
                {
                    actions[ i ].updateActiveState();
                }

            }
        } );
    }

    private class ReportViewListener implements ReportViewChangeListener, PropertyChangeListener
    {

        public void propertyChange( PropertyChangeEvent event )
        {
            // Events are dropped while the viewer has no current view.
            if( reportViewer.getCurrentReportView() == null )
            {
                return;
            }

            // Only these four property names trigger a refresh; every other property change is
            // ignored.
            if( event.getPropertyName().equals( "LoadingStatus" ) )
            {
                refreshActions();
            }

            if( event.getPropertyName().equals( "CurrentPage" ) || event.getPropertyName().equals( "TotalPageCount" ) )
            {
                refreshActions();
            }

            if( event.getPropertyName().equals( "ZoomFactor" ) )
            {
                refreshActions();
            }

            if( event.getPropertyName().equals( "ViewIsAtEndOfReport" ) )
            {
                refreshActions();
            }
        }

        public void reportViewChanged( ReportView newReportView )
        {
            // The old view and its controller are detached before switching, so they stop
            // triggering refreshes for this pool. The casts require every view to be a
            // SwingReportView, otherwise a ClassCastException is thrown.
            if( currentView != null )
            {
                ((SwingReportView)currentView).getController().removePropertyChangeListener( this );
                ((SwingReportView)currentView).removePropertyChangeListener( this );
            }

            currentView = newReportView;

            if( currentView != null )
            {
                ((SwingReportView)currentView).getController().addPropertyChangeListener( this );
                ((SwingReportView)currentView).addPropertyChangeListener( this );
            }

            // Built-in actions are told about the new view first, then user actions in list order.
            for( int i = 0; i < actions.length; i++ )
            {
                actions[ i ].reportViewChanged( newReportView );
            }

            for( int i = 0; i < userActions.size(); i++ )
            {
                ((ViewerAction)userActions.get( i )).reportViewChanged( newReportView );
            }

        }
    }
}
