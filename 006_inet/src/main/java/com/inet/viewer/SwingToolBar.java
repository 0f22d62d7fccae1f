/*
 * A non-floating toolbar that lays out six sub-toolbars and keeps them in step with whichever
 * report view the viewer currently shows. The constructor registers it as a report-view change
 * listener. On each change, reportViewChanged moves this toolbar and the zoom box from the old
 * view and its fetch task to the new ones, then refreshes page navigation, zoom and the view-mode
 * toggles. Property events are re-posted with invokeLater, so widget updates run on the Swing
 * event thread. setButtonsVisible and isButtonsVisible map integer ids to groups or single
 * buttons, and updateLayout rebuilds the children from the current visibility flags.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import com.inet.viewer.widgets.ActionListWidget;
import com.inet.viewer.widgets.PageNavigator;
import com.inet.viewer.widgets.ZoomBox;

@PublicApi
public class SwingToolBar extends JToolBar implements ToolBar, PropertyChangeListener {
    /**
     * The action pool is reached by casting this to SwingReportViewer, so the toolbar only works
     * with that implementation.
     */
    private ReportViewer viewer;
    /**
     * The view whose fetch task and property events this toolbar and the zoom box are subscribed
     * to. It is null when there is no view, and the update paths check for that before touching
     * it.
     */
    private ReportView currentReportView;

    /**
     * The page navigator widget
     */
    private PageNavigator pageNavigator;

    /**
     * The zoom box widget
     */
    private ZoomBox zoomBox;

    /**
     * updateLayout adds a sub-toolbar to this toolbar only while its own visibility flag, set
     * through setButtonsVisible, is true.
     */
    private JToolBar zoomToolBar;
    private JToolBar viewToolBar;
    private JToolBar navigationToolBar;
    private JToolBar generalToolBar;
    private JToolBar reportToolBar;
    /**
     * Holds the search widget and the print button, and shares visibility with reportToolBar
     * through id 4.
     */
    private JToolBar report2ToolBar;

    /**
     * updateLayout checks the visibility of these buttons one by one to decide whether they go
     * into their sub-toolbar.
     */
    private JButton printButton;
    private JButton exportButton;
    private JButton firstActionButton;

    /**
     * All four toggles share one ButtonGroup, so selecting one deselects the others.
     * updateViewMode selects the one matching the view's mode.
     */
    private JToggleButton fitPageToggle;
    private JToggleButton fitWidthToggle;
    private JToggleButton continuousToggle;
    private JToggleButton thumbnailToggle;

    private JButton lastActionButton;
    /**
     * Drop-down widgets built from a list of actions with one main action. The mouse-mode widget's
     * main action follows the view's mouse mode.
     */
    private ActionListWidget mouseModeButton;
    private ActionListWidget searchModeButton;

    private SwingToolBar() {
    }

    /**
     * Constructor
     *
     * @param viewer the viewer this toolbar belongs to
     */
    public SwingToolBar( final ReportViewer viewer )
    {
        this.setFloatable( false );
        this.viewer = viewer;
        currentReportView = this.viewer.getCurrentReportView();
        // From here on, the viewer calls reportViewChanged whenever the shown view changes.
        viewer.addReportViewChangeListener( this );

        pageNavigator = new PageNavigator( viewer );
        // Both widgets start disabled. updateNavigation and updateZoom enable them once they find
        // a suitable view.
        pageNavigator.setEnabled( false );
        zoomBox = new ZoomBox();
        zoomBox.setName( "Vcobo_Zoombox" );
        zoomBox.setEnabled( false );

        initComponents();
    }

    /**
     * Builds the visible gui components
     */
    private void initComponents()
    {
        // The cast requires SwingReportViewer. Every button built here wraps an action looked up
        // by integer id in its pool.
        ActionPool actionPool = ( (SwingReportViewer)viewer ).getActionPool();
        setLayout( new WrapFlowLayout() );

        generalToolBar = DialogUtils.createToolBar();
        generalToolBar.setName( "Vtoba_general" );
        navigationToolBar = DialogUtils.createToolBar();
        navigationToolBar.setName( "Vtoba_navigation" );
        viewToolBar = DialogUtils.createToolBar();
        viewToolBar.setName( "Vtoba_view" );
        zoomToolBar = DialogUtils.createToolBar();
        zoomToolBar.setName( "Vtoba_zoom" );
        reportToolBar = DialogUtils.createToolBar();
        reportToolBar.setName( "Vtoba_report" );
        report2ToolBar = DialogUtils.createToolBar();
        report2ToolBar.setName( "Vtoba_report2" );

        // //////////// general buttons ////////////
        mouseModeButton = DialogUtils.createWidget( actionPool.getActionsByType( 0 ),
                actionPool.getViewerAction( 0 ) );
        // The mouse-mode widget lists the pool's actions of type 0, with action 0 as the first
        // main entry. reportViewChanged later swaps the main entry to action 0, 1 or 2 depending
        // on the view's mouse mode.
        mouseModeButton.setSmallIcons( true );
        // The search widget offers actions 14, 18 and 19, with 14 as main. Ids 10 and 11 in
        // setButtonsVisible remove 18 and 19 from its menu by putting a HIDE value on the action.
        ArrayList<ViewerAction> searchActions = new ArrayList<ViewerAction>();
        searchActions.add( actionPool.getViewerAction( 14 ) );
        searchActions.add( actionPool.getViewerAction( 18 ) );
        searchActions.add( actionPool.getViewerAction( 19 ) );
        searchModeButton = DialogUtils.createWidget( searchActions, actionPool.getViewerAction( 14 ) );
        searchModeButton.setSmallIcons( true );

        //////////// navigation buttons ////////////
        ArrayList navigationActions = actionPool.getActionsByType( 1 );
        // Adds one button per type-1 action, in pool order, followed by the page navigator.
        for( int i = 0; i < navigationActions.size(); i++ )
        {
            navigationToolBar.add( DialogUtils.createButton( (ViewerAction)navigationActions.get( i ) ) );
        }
        navigationToolBar.add( pageNavigator );

        // ////////////// view buttons ////////////////
        ButtonGroup viewButtonGroup = new ButtonGroup();

        fitPageToggle = DialogUtils.createToggleButton( actionPool.getViewerAction( 9 ) );
        viewButtonGroup.add( fitPageToggle );
        viewToolBar.add( fitPageToggle );
        // Fit-page starts selected; updateViewMode changes the choice once a view is present.
        fitPageToggle.setSelected( true );

        fitWidthToggle = DialogUtils.createToggleButton( actionPool.getViewerAction( 10 ) );
        viewButtonGroup.add( fitWidthToggle );
        viewToolBar.add( fitWidthToggle );

        continuousToggle = DialogUtils.createToggleButton( actionPool.getViewerAction( 11 ) );
        viewButtonGroup.add( continuousToggle );
        viewToolBar.add( continuousToggle );

        thumbnailToggle = DialogUtils.createToggleButton( actionPool.getViewerAction( 12 ) );
        viewButtonGroup.add( thumbnailToggle );
        viewToolBar.add( thumbnailToggle );

        // The zoom box sits between the buttons for actions 8 and 7.
        zoomToolBar.add( DialogUtils.createButton( actionPool.getViewerAction( 8 ) ) );
        zoomToolBar.add( zoomBox );
        zoomToolBar.add( DialogUtils.createButton( actionPool.getViewerAction( 7 ) ) );

        // //////////////report buttons ///////////////
        firstActionButton = DialogUtils.createButton( actionPool.getViewerAction( 16 ) );
        printButton = DialogUtils.createButton( actionPool.getViewerAction( 13 ) );
        printButton.setName( "Vbtn_print" );
        exportButton = DialogUtils.createButton( actionPool.getViewerAction( 15 ) );
        lastActionButton = DialogUtils.createButton( actionPool.getViewerAction( 17 ) );

        // Builds the first set of children from the visibility flags as they stand now.
        updateLayout();
    }

    /**
     * Updates the toolbar layout according to the current visible buttons
     */
    void updateLayout()
    {
        // Empties this toolbar and the report2, general and report sub-toolbars, then refills
        // them. Navigation, view and zoom keep their fixed contents and are only re-added. Left to
        // right: report2 (search, print), general (mouse mode), navigation, view, zoom, report
        // (first action, export, last action).
        removeAll();
        report2ToolBar.removeAll();

        if( searchModeButton.isVisible() )
            report2ToolBar.add( searchModeButton );
        if( printButton.isVisible() )
            report2ToolBar.add( printButton );

        generalToolBar.removeAll();
        // The mouse-mode widget is added without a visibility check; it can only be hidden through
        // the whole general sub-toolbar with id 0.
        generalToolBar.add( mouseModeButton );

        reportToolBar.removeAll();
        if( firstActionButton.isVisible() )
            reportToolBar.add( firstActionButton );
        if( exportButton.isVisible() )
            reportToolBar.add( exportButton );
        if( lastActionButton.isVisible() )
            reportToolBar.add( lastActionButton );

        if( report2ToolBar.isVisible() )
            add( report2ToolBar );
        if( generalToolBar.isVisible() )
            add( generalToolBar );

        if( navigationToolBar.isVisible() )
            add( navigationToolBar );

        if( viewToolBar.isVisible() )
            add( viewToolBar );

        if( zoomToolBar.isVisible() )
            add( zoomToolBar );

        if( reportToolBar.isVisible() )
            add( reportToolBar );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ToolBar#getComponent()
     */
    @Override
    public Component getComponent()
    {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ToolBar#setButtonsVisible(int, boolean)
     */
    @Override
    public void setButtonsVisible( int buttons, boolean visible )
    {
        ActionPool actionPool = ( (SwingReportViewer)viewer ).getActionPool();

        // Only flags or menu entries change here; the layout is not rebuilt. A component hidden
        // through ids 0 to 9 stays a child but invisible. One shown again after updateLayout
        // skipped it appears only once updateLayout runs. Ids outside 0 to 11 do nothing.
        switch( buttons )
        {
            case 0 :
                generalToolBar.setVisible( visible );
                break;
            case 1 :
                navigationToolBar.setVisible( visible );
                break;
            case 2 :
                viewToolBar.setVisible( visible );
                break;
            case 3 :
                zoomToolBar.setVisible( visible );
                break;
            case 4 :
                reportToolBar.setVisible( visible );
                // Id 4 switches both report sub-toolbars together.
                report2ToolBar.setVisible( visible );
                break;
            case 5 :
                printButton.setVisible( visible );
                break;
            case 6 :
                firstActionButton.setVisible( visible );
                break;
            case 7 :
                searchModeButton.setVisible( visible );
                break;
            case 8 :
                exportButton.setVisible( visible );
                break;
            case 9 :
                lastActionButton.setVisible( visible );
                break;
            case 10 :
                // Ids 10 and 11 hide no component. They store HIDE on action 18 or 19 and rebuild
                // the search widget's menu, so the entry disappears or returns.
                actionPool.getViewerAction( 18 ).putValue( "HIDE", !visible );
                searchModeButton.rebuildMenu();
                break;
            case 11 :
                actionPool.getViewerAction( 19 ).putValue( "HIDE", !visible );
                searchModeButton.rebuildMenu();
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ToolBar#isButtonsVisible(int)
     */
    @Override
    public boolean isButtonsVisible( int button )
    {
        ActionPool actionPool = ( (SwingReportViewer)viewer ).getActionPool();
        // Id 4 reports only reportToolBar, which setButtonsVisible keeps in step with
        // report2ToolBar. Ids outside 0 to 11 return false.
        switch( button )
        {
            case 0 :
                return generalToolBar.isVisible();
            case 1 :
                return navigationToolBar.isVisible();
            case 2 :
                return viewToolBar.isVisible();
            case 3 :
                return zoomToolBar.isVisible();
            case 4 :
                return reportToolBar.isVisible();
            case 5 :
                return printButton.isVisible();
            case 6 :
                return firstActionButton.isVisible();
            case 7 :
                return searchModeButton.isVisible();
            case 8 :
                return exportButton.isVisible();
            case 9 :
                return lastActionButton.isVisible();
            case 10 : {
                // A missing HIDE value counts as visible, so ids 10 and 11 report true until
                // setButtonsVisible has been called for them with false.
                Boolean hide = (Boolean)actionPool.getViewerAction( 18 ).getValue( "HIDE" );
                if( hide == null )
                    return true;
                else
                    return !hide.booleanValue();
            }
            case 11 : {
                Boolean hide = (Boolean)actionPool.getViewerAction( 19 ).getValue( "HIDE" );
                if( hide == null )
                    return true;
                else
                    return !hide.booleanValue();
            }
        }
        return false;
    }

    /**
     * Update the entire toolbar
     */
    @Override
    public void reportViewChanged( final ReportView newReportView )
    {
        // Detaching first means the old view and its fetch task no longer hold this toolbar or the
        // zoom box as listeners once the view is replaced.
        ActionPool actionPool = ( (SwingReportViewer)viewer ).getActionPool();

        // remove this as propertychangelistener and re register on new view
        if( currentReportView != null )
        {
            ( (SwingReportView)currentReportView ).getFetchTask().removePropertyChangeListener( this );
            ( (SwingReportView)currentReportView ).getFetchTask().removePropertyChangeListener( zoomBox );

            ( (SwingReportView)currentReportView ).removePropertyChangeListener( this );
            ( (SwingReportView)currentReportView ).removePropertyChangeListener( zoomBox );
        }
        currentReportView = newReportView;
        if( currentReportView != null )
        {
            // The same two listeners go on both the new fetch task and the view itself, matching
            // what was removed from the old view.
            ReportFetchTask fetchTask = (ReportFetchTask)( (SwingReportView)currentReportView ).getFetchTask();
            fetchTask.addPropertyChangeListener( this );
            fetchTask.addPropertyChangeListener( zoomBox );

            ( (SwingReportView)currentReportView ).addPropertyChangeListener( this );
            ( (SwingReportView)currentReportView ).addPropertyChangeListener( zoomBox );
            updateViewMode();

            int mouseMode = currentReportView.getMouseActionMode();
            ViewerAction mainAction = null;
            // Mouse mode 2 picks action 1, mode 3 picks action 2, and any other mode picks action
            // 0. For example, a view in mode 3 makes action 2 the widget's main entry.
            switch( mouseMode )
            {
                case 2 :
                    mainAction = actionPool.getViewerAction( 1 );
                    break;
                case 3 :
                    mainAction = actionPool.getViewerAction( 2 );
                    break;
                default :
                    mainAction = actionPool.getViewerAction( 0 );
            }
            mouseModeButton.setMainAction( mainAction );
        }
        // Runs even when the new view is null, so the navigator and zoom box get disabled.
        // updateState skips only the view-mode step, which needs a view.
        updateState();
    }

    /**
     * Calls updateNavigation(), updateZoom() and updateViewMode()
     */
    void updateState()
    {
        updateNavigation();
        updateZoom();
        if( currentReportView != null )
            updateViewMode();
    }

    /**
     * Updates the page navigator with the number of total pages and the current page
     */
    private void updateNavigation()
    {
        ReportView view = currentReportView;

        // Enabled only when the current page is above 0. For example, page 0 disables the
        // navigator, but the totals and page are still passed to it.
        boolean enable = view != null && view.getCurrentPage() > 0;
        pageNavigator.setEnabled( enable );
        if( view != null )
        {
            int pageCount = view.getTotalPages();
            boolean pageCountLimit = false;
            // A page count of Integer.MAX_VALUE skips the limit query, so the navigator gets
            // false. Otherwise a ViewerException from isPageLimitExceeded is printed and the flag
            // stays false.
            if( pageCount != Integer.MAX_VALUE )
            {
                try
                {
                    pageCountLimit = view.isPageLimitExceeded();
                }
                catch( ViewerException e )
                {
                    ViewerUtils.printStackTrace( e );
                }
            }
            pageNavigator.setTotalPages( pageCount, pageCountLimit );
            pageNavigator.setCurrentPage( view.getCurrentPage() );
        }
    }

    /**
     * Updates the zoom box with the current report view and its enabled state
     */
    private void updateZoom()
    {
        // Disabled with no view or while getLoadingStatus returns 1. The zoom box is given the
        // view even when it is null.
        boolean enable = currentReportView != null && currentReportView.getLoadingStatus() != 1;
        zoomBox.setReportView( currentReportView );
        zoomBox.setEnabled( enable );
    }

    /**
     * Updates the selected view mode button
     */
    private void updateViewMode()
    {
        // Selects the toggle for modes 1, 2, 4 and 8; any other mode leaves the selection as it
        // is. Callers must make sure currentReportView is not null.
        switch( currentReportView.getViewMode() )
        {
            case 1 :
                if( !fitPageToggle.isSelected() )
                    fitPageToggle.setSelected( true );
                break;
            case 2 :
                if( !continuousToggle.isSelected() )
                    continuousToggle.setSelected( true );
                break;
            case 4 :
                if( !fitWidthToggle.isSelected() )
                    fitWidthToggle.setSelected( true );
                break;
            case 8 :
                if( !thumbnailToggle.isSelected() )
                    thumbnailToggle.setSelected( true );
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
     * )
     */
    @Override
    public void propertyChange( final PropertyChangeEvent evt )
    {
        // The view is read again inside run, so an event queued before a switch to no view is
        // dropped. The refresh also uses whatever view is current at that moment, not the event's
        // source.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run()
            {
                if( currentReportView == null )
                    return;

                // Property names are checked independently. Page names refresh navigation,
                // ViewMode refreshes the toggles, LoadingStatus refreshes the zoom box, and any
                // other name does nothing.
                if( evt.getPropertyName().equals( "CurrentPage" ) || evt.getPropertyName().equals( "TotalPageCount" ) )
                {
                    updateNavigation();
                }
                if( evt.getPropertyName().equals( "ViewMode" ) )
                {
                    updateViewMode();
                }
                if( evt.getPropertyName().equals( "LoadingStatus" ) )
                {
                    updateZoom();
                }
            }
        } );
    }
}
