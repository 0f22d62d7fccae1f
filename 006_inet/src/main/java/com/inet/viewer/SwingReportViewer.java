package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.props.DefaultSetting;

import java.applet.Applet;
import java.awt.AWTPermission;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class represents the entire Viewer functionality using the Java Swing
 * toolkit.
 * The class of interest for the Swing build of the Viewer, add this Viewer to
 * your java app using something like this:
 * 
 * <pre>
 * JFrame frame = new JFrame(&quot;MyReportViewer&quot;);
 * SwingReportViewer viewer = new SwingReportViewer();
 * frame.getContentPane().add(viewer);
 * frame.setBounds(0, 0, 640, 480);
 * viewer.setHasGroupTree(true);
 * frame.setVisible(true);
 * </pre>
 * 
 * <p>
 * You can add as many <code>SwingReportViewer</code> instances as you want to
 * an application.
 */
@PublicApi
public class SwingReportViewer extends JPanel implements ReportViewer
{
    /**
     * Keeps currentReportView in step with the tab the user selects.
     */
    private ChangeListener tabChangeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            JTabbedPane pane = (JTabbedPane) e.getSource();
            int sel = pane.getSelectedIndex();
            // -1 means no tab is selected, e.g. after the last tab is removed; getComponentAt(-1)
            // would throw.
            if (sel == -1) // no tabs
            {
                return;
            }
            // Every tab holds a SwingReportView, since tabs are only added in
            // addReportViewInternal.
            setCurrentReportView((SwingReportView) pane.getComponentAt(sel));
            
            repaint();
        }
    };
    /**
     * Starts at 0, which is PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR.
     */
    private int printerDefaultFormatHandling;
    
    /**
     * The default settings store, passed to the report views created by this viewer.
     */
    private com.inet.viewer.props.DefaultSettingStore defaultSettings = new com.inet.viewer.props.MapSettingStore();
    
    /**
     * The major version of this Viewer.
     */
    public static final int VERSION_MAJOR = 19;
    
    /**
     * The minor version of this Viewer.
     */
    public static final int VERSION_MINOR = 2;
    
    /**
     * The technical build version of this Viewer.
     */
    public static final boolean IS_TECHNICAL_BUILD = false;
    
    /**
     * Preferred size until the first report view is added; addReportViewInternal then resets it to
     * null.
     */
    static final Dimension      defaultSize   = new Dimension( 640, 480 );
    /**
     * One ReportEntry per open tab, in tab order, so a tab index is also an index into this list;
     * closeReportView removes both at the same index.
     */
    private ArrayList            reportEntries             = new ArrayList();
    
    
    private boolean             hasGroupTreeFlag          = true;
    private boolean             hasStatusBarFlag          = true;
    /**
     * Starts false and is flipped by the Shift+M shortcut.
     */
    private boolean             groupTreeVisible;
    
    private SwingReportView     currentReportView;
    private ReportTabbedPane    reportTabs;
    
    private ActionPool          actionPool;
    
    private ArrayList reportViewChangeListeners = new ArrayList();
    
    private SwingToolBar        toolBar;
    // Map: PromptKey -> CustomPromptEditor
    private Map customPromptEditors = new HashMap();
    
    /**
     * Key for customPromptEditors, made of the lower-cased prompt name and the value type; a value
     * type of -1 serves as the fallback entry.
     */
    private static class PromptKey {
        private final String promptName;
        private final int valueType;
        private PromptKey(String promptName, int valueType) {
            this.promptName = promptName;
            this.valueType = valueType;
        }
        public boolean equals(Object o) {
            return o instanceof PromptKey && ((PromptKey)o).valueType == this.valueType && ((((PromptKey)o).promptName == null && promptName == null) || ((PromptKey)o).promptName.equals(this.promptName));
        }
        public int hashCode() {
            return promptName.hashCode() + valueType*17;
        }
    }
    
    private ProgressPool progressPool = new ProgressPool();
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );
    private String defaultExportDirectory;
    
    private ViewerContext viewerContext;
    
    /**
     * Global printer preference: Use the default printer format (taken from the
     * preview) for any printer with similar specifications (number of trays
     * and specific tray dimensions). This is the default.
     */
    public static final int PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR = 0;
    
    /**
     * Global printer preference: Use the report format.
     */
    public static final int PRINTER_USE_REPORT_FORMAT = 1;

    private Throwable lastError;

    /**
     * Creates a new report viewer with a default viewer context.
     */
    public SwingReportViewer() {
        this(null);
    }
    
    /**
     * Creates a new report viewer.
     * @param viewerContext the viewer context, or null to use a new SwingViewerContext
     */
    public SwingReportViewer(ViewerContext viewerContext) {
        actionPool = new ActionPool( this );
        toolBar = new SwingToolBar( this );
        // A null argument is replaced here, so setViewerContext never throws from the constructor.
        if( viewerContext == null ) {
            viewerContext = new SwingViewerContext( this );
        }
        setViewerContext( viewerContext );
        // This local refers to the same pool as the field assigned above.
        ActionPool  actionPool = getActionPool();
        
        // preload some icons, one per event dispatch.
        SwingUtilities.invokeLater( new Runnable()
        {
            // One icon is loaded per event dispatch; the runnable re-posts itself until all 5
            // names are used, taking 5 dispatches in total.
            private final String[] iconNames =
                { "notfound.gif", "rootnode.gif", "groupnode_magnifier.gif",
                  "groupnodeexp.gif", "groupnode.gif" };
            private int index;
            public void run() {
                ViewerUtils.getImageIcon( iconNames[index++] );
                if( index < iconNames.length ) {
                    SwingUtilities.invokeLater( this );
                }
            }
        } );
        
        // log the viewer version.
        ViewerUtils.logClientData(getVersion());
        AbstractAction action;
        setRequestFocusEnabled(true);
        setFocusable(true);
        
        // convert the layout manager from FlowLayout to BorderLayout
        // but only if we are using the original layout manager.  If a
        // derived class substitutes another layout manager, then
        // we'll trust that they know what's best.
        if( getLayout() instanceof FlowLayout) {
            setLayout(new BorderLayout());
        }
        add( toolBar, BorderLayout.NORTH );
        setPreferredSize( defaultSize );
        
        // Key bindings
        //
        action = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                selectNextTab();
            }
        };
        action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_T, ViewerUtils.getMenuShortcutKeyMask() ) );
        registerAction( action );
        
        action = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                selectPreviousTab();
            }
        };
        action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_T, ViewerUtils.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK ) );
        registerAction( action );
        
        action = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                // A single viewer-wide flag is flipped and applied to every open view, so all
                // views end up in the same state after each toggle.
                groupTreeVisible = ! groupTreeVisible;
                for( int i = 0; i < reportEntries.size(); i++ ) {
                    ((ReportEntry)reportEntries.get( i )).reportView.getReportPanel().setGroupTreeVisible( groupTreeVisible );
                }
            }
        };
        action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_M, ViewerUtils.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK ) );
        registerAction( action );
        
        action = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                if ( reportTabs != null )
                {
                    // Index 0 is excluded, so the first tab is never closed by this shortcut; -1
                    // (current view not in a tab) is excluded as well.
                    if ( reportTabs.indexOfComponent( currentReportView ) > 0 )
                    {
                        closeReportView( currentReportView );
                    }
                }
            }
        };
        action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F4, ViewerUtils.getMenuShortcutKeyMask() ) );
        registerAction( action );
        
        // Pool actions carry their own accelerator keys, which registerAction reads.
        action = actionPool.getViewerAction( 17 );
        registerAction( action );
        
        action = actionPool.getViewerAction( 16 );
        registerAction( action );
        
        action = actionPool.getViewerAction( 15 );
        registerAction( action );
        
        action = actionPool.getViewerAction( 13 );
        registerAction( action );
        
        action = actionPool.getViewerAction( 14 );
        registerAction( action );
        
        action = actionPool.getViewerAction( 18 );
        registerAction( action );

        // disable copy support if clipboard access is unavailable
        try {
            // Without a security manager no check is made and copy support stays enabled.
            SecurityManager manager = System.getSecurityManager();
            if (manager != null) {
                manager.checkPermission( new AWTPermission("accessClipboard") );
            }
        }
        catch (SecurityException e) {
            action = actionPool.getViewerAction( 1 );
            action.setEnabled( false );
            action = actionPool.getViewerAction( 2 );
            action.setEnabled( false );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void setViewerContext(ViewerContext viewerContext) {
        if( viewerContext == null ) {
            throw new IllegalArgumentException();
        }
        // A SwingViewerContext gets a back reference to this viewer, also when supplied by the
        // caller.
        if( viewerContext instanceof SwingViewerContext ) {
            ((SwingViewerContext)viewerContext).setViewer( this );
        }
        this.viewerContext = viewerContext;
    }

    /**
     * {@inheritDoc}
     */
    public ViewerContext getViewerContext() {
        return viewerContext;
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the shortcut work whenever any component in the window has
     * focus. The action is its own key in the action map, and its ACCELERATOR_KEY must be set.
     */
    private void registerAction( Action action )
    {
        KeyStroke ks = (KeyStroke) action.getValue( Action.ACCELERATOR_KEY );
        getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( ks, action );
        getActionMap().put( action, action );
    }
    
    /**
     * Location and properties are kept so findExistingReportView can detect a report that is
     * already open.
     */
    private static class ReportEntry {
        private SwingReportView reportView;
        private String          reportLocation;
        private Properties reportProperties;
        private ReportEntry( SwingReportView rv, String loc, Properties props )
        {
            reportView = rv;
            reportLocation = loc;
            reportProperties = props;
        }
        
        public boolean equals( Object obj )
        {
            return reportView.equals(obj) || super.equals(obj);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void closeAllReportViews()
    {
        ViewerUtils.debug("closing and disposing of all ReportViews...");
        for( Iterator iter = reportEntries.iterator(); iter.hasNext(); ) {
            ReportEntry entry = (ReportEntry) iter.next();
            entry.reportView.unregister();
        }
        reportEntries.clear();
        setCurrentReportView( null );
        
        // clear our custom Viewer components
        removeAll();
        add( toolBar, BorderLayout.NORTH );
        reportTabs = new ReportTabbedPane(this);
        add( reportTabs, BorderLayout.CENTER );
        reportTabs.addChangeListener( tabChangeListener );
        
        repaint();
    }
    
    /**
     * {@inheritDoc}
     */
    public void closeReportView(int repViewId)
    {
        // repViewId is an index into reportEntries, which matches the tab index.
        closeReportView( (SwingReportView)((ReportEntry)reportEntries.get( repViewId )).reportView.getComponent() );
    }
    
    /**
     * {@inheritDoc}
     */
    public void closeReportView( ReportView repView )
    {
        if ( repView == null )
            throw new IllegalArgumentException();
        
        if( reportTabs == null ) {
            return;
        }
        // The tab index equals the entry index, so the same idx removes both.
        int idx = reportTabs.indexOfComponent( (SwingReportView) repView );
        reportTabs.removeTabAt( idx );
        reportEntries.remove( idx );
        // The tab pane selects a neighbour after removal; that becomes current, or null once no
        // tabs remain.
        setCurrentReportView( (SwingReportView) reportTabs.getSelectedComponent() );
        ((SwingReportView) repView).unregister();
    }
    
    /**
     * {@inheritDoc}
     */
    public ToolBar getToolBar()
    {
        return toolBar;
    }
    
    /**
     * Creates a new report view for the report represented by the
     * RenderData object. This report view automatically
     * opens in a new Viewer tab in this viewer. If a matching report view
     * is already open, its tab is selected and it is returned instead.
     *
     * @param data the RenderData to add.
     * @param isClosable if true, lets the user of this viewer close this report tab.
     * @return a reference to the report view.
     */
    public ReportView addNewReportView( RenderData data, boolean isClosable )
    {
        if ( data == null ) {
            throw new IllegalArgumentException("RenderData is null");
        }
        
        // A matching view is returned as is, with its tab selected; isClosable is not applied to
        // it.
        ReportView repView = findExistingReportView( data );
        if ( repView != null )
        {
            return repView;
        }
        else
        {
            // Creation and adding share the viewer lock used by addReportViewInternal and
            // getCurrentReportView.
            synchronized ( this )
            {
                repView = createReportView( data );
                addReportView( repView, isClosable );
            }
            return repView;
        }
        
    }
    
    /**
     * Adds an existing report view and opens it up in a tab in the Viewer.
     *
     * @param repView the SwingReportView to add.
     * @param isClosable if true, lets the user of this viewer close this report tab.
     */
    public void addReportView(ReportView repView, boolean isClosable) {
        if( repView == null ) {
            throw new IllegalArgumentException();
        }
        // The view's own render data is used for the duplicate check.
        addReportViewInternal( repView, repView.getReportData(), isClosable );
    }

    /**
     * Creates a new report view for the report represented by the
     * RenderData object and opens it in a tab. The tab is closable
     * if other report views are already open.
     *
     * @param data the RenderData for the new report view.
     * @return the new report view object.
     */
    public ReportView addNewReportView(RenderData data) {
        // The first view opened is not closable; later ones are, because the count is taken before
        // adding.
        return addNewReportView( data, reportEntries.size() > 0 );
    }
    
    /**
     * Creates a new report view from a RenderData object. This is a
     * convenience method to pass the report view on to this Viewer, but
     * it does not add the report view.
     * @param data a RenderData object.
     * @return A SwingReportView.
     */
    public ReportView createReportView( RenderData data )
    {
        // Every view created here shares this viewer's defaultSettings store and viewer context.
        SwingReportView repView = new SwingReportView( this, defaultSettings, getViewerContext() );
        repView.init(data);
        return repView;
    }
    
    /**
     * Adds the provided report view instance. The tab is closable if other
     * report views are already open.
     *
     * @param repView the report view to add.
     */
    public void addReportView(ReportView repView)
    {
        addReportView( repView, reportEntries.size() > 0 );
    }
    
    private void addReportViewInternal(ReportView repView, RenderData data, boolean isClosable) {
        synchronized( this )
        {
            // Null drops the 640x480 default so the layout sizes the viewer from its content.
            setPreferredSize( null ); // reset to natural
            requestFocusInWindow();
            // Repeats the duplicate check under the viewer lock; on a match the existing tab is
            // selected and repView is not added.
            ReportView tmp = findExistingReportView( data );
            if( tmp != null )
            {
                return;
            }
            // The entry is appended before the tab is added so list and tab indices stay aligned.
            reportEntries.add( new ReportEntry( (SwingReportView) repView, data.getReportLocation(), data.getProperties() ) );
            
            // On the first add the tab pane does not exist yet, so setCurrentReportView skips tab
            // selection and only records the view and notifies listeners.
            setCurrentReportView( repView );
            
            // The tab pane is created on the first add, and tabChangeListener is attached to it
            // here.
            boolean addReportTabs = reportTabs == null;
            if (addReportTabs) {
                reportTabs = new ReportTabbedPane(this);
                add(reportTabs, BorderLayout.CENTER);
                reportTabs.addChangeListener(tabChangeListener);
            }
            
            String title = abbreviateTitle(data.getReportTitle());
            reportTabs.addReportTab( title, repView.getComponent(), isClosable );
            reportTabs.setSelectedComponent(repView.getComponent());

            // Listeners registered earlier through addStateChangeListener are attached to the new
            // view's status bar too, so views added later report to them.
            PropertyChangeListener[] pcls = propertyChangeSupport.getPropertyChangeListeners();
            for( int i = 0; i < pcls.length; i++ ) {
                repView.getStatusBar().addStateChangeListener( pcls[i] );
            }
        }
    }
    
    /**
     * Searches existing entries for one that matches the RenderData.
     * This method also selects the tab for the matching ReportView.
     *
     * @param data the RenderData to find.
     * @return a ReportView that matches the ReportLocation and Properties, or
     *         null if not found.
     */
    private ReportView findExistingReportView(RenderData data)
    {
        Iterator i = reportEntries.iterator();
        ReportEntry entry;
        if ( reportTabs != null )
        {
            while ( i.hasNext() )
            {
                entry = (ReportEntry) i.next();
                // A match needs the same location and, unless the location is "adhoc", equal
                // properties; for "adhoc" the properties are ignored. The first match wins and its
                // tab is selected as a side effect.
                if ( entry.reportLocation.equals( data.getReportLocation() ) &&
                    ( "adhoc".equals( entry.reportLocation ) ||
                    entry.reportProperties.equals( data.getProperties() ) ) ) {
                    reportTabs.setSelectedComponent( entry.reportView.getComponent() );
                    return entry.reportView;
                }
            }
        }
        return null; // not found
    }
    
    
    /**
     * Titles over 20 characters become their first 17 plus "...", 20 in total; a 25-character
     * title is shown as 20 characters. Null and short titles pass unchanged.
     */
    private static String abbreviateTitle( String reportTitle )
    {
        if ( reportTitle != null && reportTitle.length() > 20 )
        {
            return reportTitle.substring( 0, 17 ) + "...";
        }
        return reportTitle;
    }
    
    /**
     * {@inheritDoc}
     *
     * More housekeeping in this overridden method.
     */
    public void removeNotify()
    {
        // removeNotify undoes what addNotify sets up: the tab listener is detached and every view
        // unregistered, and addNotify re-attaches and re-registers them.
        if ( reportTabs != null )
        {
            reportTabs.removeChangeListener( tabChangeListener );
        }
        for( Iterator iter = reportEntries.iterator(); iter.hasNext(); ) {
            ReportEntry entry = (ReportEntry) iter.next();
            entry.reportView.unregister();
        }
        super.removeNotify();
    }
    
    /**
     * {@inheritDoc}
     *
     * This overridden method has some housekeeping to do.
     */
    public void addNotify()
    {
        if ( reportTabs != null )
        {
            reportTabs.addChangeListener( tabChangeListener );
        }
        // getRootPane is null when the top window is not a Swing window; the check runs before
        // super.addNotify.
        if (getRootPane() == null) {
            throw new ViewerException("The top window must be a Swing component - " +
                "you cannot add the Viewer to a Frame or Dialog, use a JFrame or JDialog instead.");
        }
        for( Iterator iter = reportEntries.iterator(); iter.hasNext(); ) {
            ReportEntry entry = (ReportEntry) iter.next();
            entry.reportView.register();
        }
        Component ancestor;
        ancestor = findTopLevelAncestor( this );
        // Inside an applet with a context, the current viewer context is wrapped in an
        // AppletViewerContext; otherwise a missing context is replaced by a SwingViewerContext.
        if( ancestor instanceof Applet && ((Applet)ancestor).getAppletContext() != null ) {
            setViewerContext(new AppletViewerContext(getViewerContext(), (Applet) ancestor));
        }
        else if( getViewerContext() == null ) {
            setViewerContext( new SwingViewerContext( this ) );
        }
        super.addNotify();
    }
    
    /**
     * Walks up the parent chain until an applet with an applet context
     * is found.
     *
     * @param component the Swing component to search up the tree.
     * @return the enclosing applet with an applet context, or null if there is none.
     */
    private static Component findTopLevelAncestor( Component component )
    {
        // Recursion stops at the first applet with an applet context or at the top of the
        // hierarchy, so a non-null result is always such an applet.
        Container ancestor = component.getParent();
        if ( ancestor == null ||
            ( ancestor instanceof Applet && ((Applet) ancestor).getAppletContext() != null ) )
        {
            return ancestor;
        }
        return findTopLevelAncestor( ancestor );
    }
    
    /**
     * Opens a new report view for the given navigation event, if the event
     * leads to new render data.
     *
     * @param event the navigation event
     * @param data the data of the report the event comes from.
     */
    void addReportViewFrom(NavigationEvent event, RenderData data) {
        if( event == null ) {
            return;
        }
        // Null means the event leads to no new render data, so nothing is opened.
        RenderData prdata = GroupTreeLoader.createRenderData(event, data);
        if( prdata == null ) {
            return;
        }
        
        addNewReportView(prdata);
    }
    
    /**
     * {@inheritDoc}
     */
    public ReportView getCurrentReportView()
    {
        synchronized (this) {
            return currentReportView;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void setCurrentReportView(ReportView rv)
    {
        if ( rv != null && reportTabs != null )
        {
            int index = reportTabs.indexOfComponent( rv.getComponent() );
            if ( index != -1 && index != reportTabs.getSelectedIndex() )
            {
                // The listener is detached while selecting programmatically so stateChanged does
                // not call back into this method; it is re-attached right after.
                reportTabs.removeChangeListener( tabChangeListener );
                
                reportTabs.setSelectedComponent(rv.getComponent());
                reportTabs.addChangeListener( tabChangeListener );

                repaint();
            }
        }
        // The view is recorded and listeners notified even when rv is null or has no tab.
        currentReportView = (SwingReportView) rv;
        fireReportViewChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void setHasGroupTree(boolean hasGroupTree)
    {
        // The flag stays null until the first call.
        setPromptFlag( hasGroupTree ? Boolean.TRUE : Boolean.FALSE );
        setGroupTreeOnAll( hasGroupTree );
    }
    
    private void setGroupTreeOnAll( boolean hasGroupTree )
    {
        hasGroupTreeFlag = hasGroupTree;
        synchronized( this ) {
            for( int i = 0; i < reportEntries.size(); i++ ) {
                ((ReportEntry) reportEntries.get( i )).reportView.setHasGroupTree( hasGroupTreeFlag );
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasGroupTree()
    {
        return hasGroupTreeFlag;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setHasStatusBar(boolean hasStatusBar)
    {
        setStatusBarOnAll(hasStatusBar);
    }
    
    private void setStatusBarOnAll( boolean hasStatusBar )
    {
        hasStatusBarFlag = hasStatusBar;
        synchronized( this )
        {
            for ( int i = 0; i < reportEntries.size(); i++ )
            {
                ((ReportEntry) reportEntries.get( i )).reportView.setHasStatusBar(hasStatusBarFlag);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasStatusBar()
    {
        return hasStatusBarFlag;
    }
    
    boolean isGroupTreeVisible()
    {
        return groupTreeVisible;
    }
    
    /**
     * Get the current major version of the viewer.
     * @return an <i>int</i> representing the current major version.
     */
    public static int getMajorVersion()
    {
        return VERSION_MAJOR;
    }
    
    /**
     * Get the current minor version of the viewer.
     * @return an <i>int</i> representing the current minor version.
     */
    public static int getMinorVersion()
    {
        return VERSION_MINOR;
    }
    
    /**
     * Gets the version suffix that marks a special build.
     *
     * @return a version suffix, currently always empty.
     */
    public static String getVersionSuffix()
    {
        return "";
    }
    
    /**
     * Gets a version string for this viewer, built from the major and minor
     * version, the build number and the version suffix.
     *
     * @return A version string for the viewer.
     */
	public static String getVersion()
	{
        // With the constants above this gives "19.2.1485" followed by the suffix.
        StringBuffer version = new StringBuffer();
        version.append( VERSION_MAJOR );
        version.append( "." );
        version.append( VERSION_MINOR );
        version.append( "." );
        version.append( "1485" );
        version.append( getVersionSuffix() );
        return version.toString();
	}
    
    /**
     * Gets the action pool associated with this viewer. The action pool holds
     * the Swing actions that are used by the toolbar and the key bindings.
     *
     * @return the action pool for this viewer.
     */
    public ActionPool getActionPool()
    {
        return actionPool;
    }
    
    /**
     * Sets the last error thrown by this viewer from executing any command.
     *
     * @param lastError to set in this viewer
     */
    void setLastError( Throwable lastError )
    {
        this.lastError = lastError;
    }
    
    /**
     * Gets the last error thrown by this viewer from executing any command.
     * @return the last error, or null if none occurred.
     */
    public Throwable getLastError()
    {
        return lastError;
    }
    
    /**
     * Returns the standard Swing component for use with a Component tree.
     * This method simply returns this.
     * @return this.
     */
    public Component getComponent()
    {
        return this;
    }
    
    /**
     * Listeners receive currentReportView, which is null after all views are closed.
     */
    private void fireReportViewChanged()
    {
        for( int i = 0; i < reportViewChangeListeners.size(); i++ )
        {
            ((ReportViewChangeListener) reportViewChangeListeners.get( i )).reportViewChanged( currentReportView );
        }
    }
    
    /**
     * Adds a listener to receive notifications when the current report view
     * changes.
     * @param rvcl a ReportViewChangeListener.
     */
    public void addReportViewChangeListener( ReportViewChangeListener rvcl )
    {
        if( rvcl == null )
            throw new IllegalArgumentException();
        reportViewChangeListeners.add( rvcl );
    }
    
    /**
     * Removes the listener.
     * @param rvcl a ReportViewChangeListener.
     */
    public void removeReportViewChangeListener( ReportViewChangeListener rvcl )
    {
        if( rvcl == null )
            throw new IllegalArgumentException();
        reportViewChangeListeners.remove( rvcl );
    }
    
    
    /**
     * Gets the current PrintStream used to log data by this viewer.
     * @return a PrintStream the viewer logs to.
     */
    public static PrintStream getLoggingStream() {
        return ViewerUtils.getLogStream();
    }
    
    /**
     * Sets the PrintStream used to log data by this viewer.
     * @param out the PrintStream to log events to.
     */
    public static void setLoggingStream( PrintStream out ) {
        ViewerUtils.setLogStream( out );
    }
    
    /**
     * Update the title of a report tab.
     * @param repView is the report view to change the title for.
     * @param title is the title to change to.  Titles longer than 20
     *     characters are abbreviated; the full title is then shown as tool tip.
     */
    void updateReportTitle( SwingReportView repView, String title )
    {
        if ( reportTabs != null )
        {
            int index = reportTabs.indexOfComponent( repView );
            if ( index != -1 )
            {
                String achrev = abbreviateTitle( title );
                reportTabs.setTitleAt( index, achrev );
                // A tool tip is set only when the title was shortened. title must be non-null
                // here.
                if ( !title.equals( achrev ) )
                {
                    reportTabs.setToolTipTextAt( index, title );
                }
                reportTabs.revalidate();
            }
        }
    }
    
    /**
     * Gets a ReportView object for the specified ReportView ID.
     * @param id the ID for the ReportView to retrieve, which is a number
     * between 0 and (getReportViewCount() - 1).
     * @see #getReportViewCount
     * @return a ReportView object for the specified ID.
     */
    public ReportView getReportView(int id) {
        // ids are positions in opening order; closing a view shifts later ids down by one.
        return ((ReportEntry)reportEntries.get(id)).reportView;
    }
    
    /**
     * Gets the number of report views open in the report viewer.
     * @return The number of report views open in the report viewer.
     * @see #closeReportView
     */
    public int getReportViewCount() {
        return reportEntries.size();
    }
    
    /**
     * Adds a listener to receive notifications when the viewer state changes.
     * @param l a PropertyChangeListener.
     */
    public void addStateChangeListener( PropertyChangeListener l ) {
        if( l == null ) {
            throw new IllegalArgumentException();
        }
        // The listener goes to the viewer, every open status bar and the progress pool.
        propertyChangeSupport.addPropertyChangeListener( l );
        
        // also add to the status bars of all report views.
        for( int i = 0; i < getReportViewCount(); i++ ) {
            getReportView( i ).getStatusBar().addStateChangeListener( l );
        }
        
        // add to ProgressPool as well.
        getProgressPool().addStateChangeListener( l );
    }
    
    /**
     * Removes a PropertyChangeListener that was previously added.
     * @param l a PropertyChangeListener.
     */
    public void removeStateChangeListener( PropertyChangeListener l ) {
        if( l == null ) {
            throw new IllegalArgumentException();
        }
        propertyChangeSupport.removePropertyChangeListener( l );
        
        // also remove from the status bars of all report views.
        for( int i = 0; i < getReportViewCount(); i++ ) {
            getReportView( i ).getStatusBar().removeStateChangeListener( l );
        }
        
        getProgressPool().removeStateChangeListener( l );
    }
    
    /**
     * {@inheritDoc}
     */
    public ProgressPool getProgressPool() {
        return progressPool;
    }
    
    /**
     * Gets the default export directory to use when exporting a report to
     * files.
     * @return a string containing the default export directory path, or null if not set.
     * @see #setDefaultExportDirectory
     */
    public String getDefaultExportDirectory() {
        return getExportDirectory();
    }
    
    /**
     * Sets the default export directory to use when exporting a report to
     * files.
     * @param dir a string containing the default export directory path.
     * @see #getDefaultExportDirectory
     */
    public void setDefaultExportDirectory( String dir ) {
        setExportDirectory( dir );
    }
    
    private void selectNextTab() {
        if ( reportTabs != null )
        {
            int index = reportTabs.indexOfComponent( currentReportView );
            // Wraps from the last tab to the first: with 3 tabs, index 2 becomes 0. An index of -1
            // (current view not in a tab) gives 0.
            index = (index+1) % reportTabs.getTabCount();
            SwingReportView view = (SwingReportView) reportTabs.getComponentAt( index );
            reportTabs.setSelectedComponent(view);
            setCurrentReportView( view );
        }
    }
    
    private void selectPreviousTab() {
        if ( reportTabs != null )
        {
            int index = reportTabs.indexOfComponent( currentReportView );
            // From the first tab, jump to the tab count so the subtraction below lands on the last
            // tab: with 3 tabs, index 0 becomes 3, then (3-1)%3 = 2.
            if( index == 0 ) {
                index = reportTabs.getTabCount();
            }
            index = (index-1) % reportTabs.getTabCount();
            SwingReportView view = (SwingReportView) reportTabs.getComponentAt( index );
            reportTabs.setSelectedComponent( view );
            setCurrentReportView( view );
        }
    }

    void showError( Throwable t, Object source )
    {
        // Recorded before display so getLastError already returns it while the error is shown.
        setLastError( t );
        getViewerContext().showError( t, source );
    }
    
    public void setCustomPromptEditor( String promptId, int valueType, CustomPromptEditor editor )
    {
        // Names are lower-cased here and in findCustomPromptEditor, so lookups ignore case.
        // promptId must not be null.
        promptId = promptId.toLowerCase();
        // Passing a null editor removes the registration for this name and value type.
        if( editor == null ) {
            customPromptEditors.remove( new PromptKey( promptId, valueType ) );
        }
        else {
            customPromptEditors.put( new PromptKey( promptId, valueType ), editor );
        }
    }
    
    // looks up the editor for the value type first, then the one registered with -1
    CustomPromptEditor findCustomPromptEditor( String promptId, int valueType )
    {
        // The exact value type is tried first, then the editor registered with -1 as a catch-all
        // for that prompt.
        CustomPromptEditor editor = (CustomPromptEditor) customPromptEditors.get( new PromptKey( promptId.toLowerCase(), valueType ) );
        if( editor != null ) {
            return editor;
        }
        return (CustomPromptEditor) customPromptEditors.get( new PromptKey( promptId.toLowerCase(), -1 ) );
    }
    
    void setExportDirectory( String dir )
    {
        defaultExportDirectory = dir;
    }
    
    String getExportDirectory()
    {
        return defaultExportDirectory;
    }
    
    private final HashMap promptValues = new HashMap();

    HashMap getPromptValues()
    {
        return promptValues;
    }
    
    // stores the prompt values by lower-cased prompt name
    void storePromptValues( PromptData[] allPromptValues )
    {
        // The lock is on the map object that getPromptValues hands out. Entries with a null name
        // are skipped, and a later name that lower-cases the same replaces the earlier value.
        synchronized( promptValues ) {
            for( int i = 0; i < allPromptValues.length; i++ ) {
                String key = allPromptValues[i].getName();
                if( key != null ) {
                    promptValues.put( key.toLowerCase(), allPromptValues[i].getPromptValueObject() );
                }
            }
        }
    }
    
    /**
     * Sets the printer preference handling.
     * @param printerDefaultFormatHandling {@link #PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR}
     * or {@link #PRINTER_USE_REPORT_FORMAT}.
     */
    public void setPrinterDefaultFormatHandling(int printerDefaultFormatHandling) {
        // Only 0 and 1 are accepted.
        if (    printerDefaultFormatHandling != PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR
             && printerDefaultFormatHandling != PRINTER_USE_REPORT_FORMAT) {
            throw new IllegalArgumentException(
                    "parameter must be either "
                    + "PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR or "
                    +"PRINTER_USE_REPORT_FORMAT!");
        }
        this.printerDefaultFormatHandling = printerDefaultFormatHandling;
    }
    
    /**
     * Gets the printer preferences setting for this viewer.
     * @return {@link #PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR} or
     * {@link #PRINTER_USE_REPORT_FORMAT}.
     */
    public int getPrinterDefaultFormatHandling() {
        return printerDefaultFormatHandling;
    }
    
    /**
     * Null until setHasGroupTree is first called.
     */
    private Boolean promptFlag = null;
    
    /**
     * Stores the group tree flag last set with setHasGroupTree.
     * @param enabled the flag to store.
     */
    void setPromptFlag( Boolean enabled ) {
        promptFlag = enabled;
    }
    
    /**
     * Returns the flag stored with setPromptFlag.
     * @return the stored flag, or null if it was never set.
     */
    Boolean getPromptFlag() {
        return promptFlag;
    }
    
    /**
     * Gets the default setting for the requested key.
     * @param key the setting key to query the setting for.
     * @return the setting for the key or null, if there is none.
     */
    public DefaultSetting getDefaultSetting(DefaultSetting.SettingKey key) {
        // This is the same store that is passed to each SwingReportView created by this viewer.
        return defaultSettings.getSetting(key);
    }

    /**
     * Sets the default setting for the requested key.
     * @param key the setting key to set the setting for.
     * @param newSetting the setting to set.
     */
    public void setDefaultSetting(DefaultSetting.SettingKey key, DefaultSetting newSetting) {
        defaultSettings.setSetting(key, newSetting);
    }
    
}
