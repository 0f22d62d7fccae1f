package com.inet.viewer;

import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.DefaultSettingsStore;
import com.inet.viewer.props.SettingsStore;

import java.applet.Applet;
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
import javax.swing.text.html.parser.ParserDelegator;

/**
 * ReportViewer for Swing.
 */
public class SwingReportViewer extends JPanel implements ReportViewer {

    private ChangeListener changeListener = new ChangeListener() {
        /**
         * invoke by the TabbedPane to activate the selected ReportView
         */
        public void stateChanged(ChangeEvent e) {
            JTabbedPane tabbedPane = (JTabbedPane)e.getSource();
            int index = tabbedPane.getSelectedIndex();
            if (index == -1) {
                return;
            }
            SwingReportView reportView = (SwingReportView)tabbedPane.getComponent(index);
            setCurrentReportView(reportView);
            repaint();
        }
    };

    /** how the default printer format is handled, see setPrinterDefaultFormatHandling */
    private int printerFormatHandling;

    /**
     * the major product version
     */
    public static final int VERSION_MAJOR = 13;

    /**
     * the minor product version
     */
    public static final int VERSION_MINOR = 1;

    /**
     * true for a technical build
     */
    public static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * The same settings store is handed to every report view created by createReportView, so
     * changes through setDefaultSetting reach all of them.
     */
    private SettingsStore defaultSettings = new DefaultSettingsStore();

    /**
     * default size of this component
     */
    final static Dimension defaultSize = new Dimension(640, 480);

    /**
     * all relevent data of all ReportView's known to this ReportViewer
     */
    private ArrayList reportEntries = new ArrayList();

    /**
     * will the tree with groups exists (if there are a report)
     */
    private boolean groupTreeEnabled = true;

    private boolean statusBarEnabled = true;

    /**
     * true, if all gorups are collapsed
     */
    private boolean collapsed = false;

    /**
     * the current active report view
     */
    private SwingReportView currentReportView;

    /**
     * contains a tab for each report view
     */
    private ReportTabbedPane tabbedPane;

    private ActionPool actionPool;

    private ArrayList reportViewChangeListeners = new ArrayList();

    private SwingToolBar toolBar;

    private Map customPromptEditors = new HashMap();

    private static class CustomPromptKey {

        private final String string;

        private final int number;

        private CustomPromptKey(String string, int number) {
            this.string = string;
            this.number = number;
        }

        /**
         * Equal when both numbers match and both strings are null or equal. When only this key's
         * string is null and the other's is not, the right-hand operand still calls equals on the
         * other key's string.
         */
        public boolean equals(Object object) {
            return object instanceof CustomPromptKey && ((CustomPromptKey)object).number == number
                    && (((CustomPromptKey)object).string == null && string == null || ((CustomPromptKey)object).string.equals(string));
        }

        /**
         * A null string throws here, so keys in customPromptEditors must have a non-null name.
         * setCustomPromptEditor and findCustomPromptEditor already fail earlier on a null name
         * through toLowerCase.
         */
        public int hashCode() {
            return string.hashCode() + number * 17;
        }
    }

    private ProgressPool progressPool = new ProgressPool();

    private PropertyChangeSupport propertySupporter = new PropertyChangeSupport(this);

    /**
     * default location for export dialogs
     */
    private String exportDirectory;

    /**
     * the environment for this viewer
     */
    private ViewerContext viewerContext;

    /**
     * the ReportView use the default printer format, if the printer name is identical
     */
    public final static int PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR = 0;

    /**
     * The ReportView ignore a default printer format and use the report print settings
     */
    public final static int PRINTER_USE_REPORT_FORMAT = 1;

    private Throwable lastError;

    private final HashMap promptDefaults = new HashMap();

    private Boolean groupTreeOverride = null;

    /**
     * creates a new SwingReportViewer
     */
    public SwingReportViewer() {
        this(null);
    }

    /**
     * creates a new SwingReportViewer
     * 
     * @param context context to use or null
     */
    public SwingReportViewer(ViewerContext context) {
        super();

        actionPool = new ActionPool(this);
        toolBar = new SwingToolBar(this);
        if (context == null) {
            context = new SwingViewerContext(this);
        }

        setViewerContext(context);

        // preload the icons one at a time on the event thread
        SwingUtilities.invokeLater(new Runnable() {
            // The icons are loaded one per event-thread turn, with the runnable queuing itself
            // again until count reaches iconNames.length, so no single turn blocks the event
            // thread for all five loads.
            private final String[] iconNames = new String[] {"notfound.gif", "rootnode.gif", "groupnode_magnifier.gif",
                "groupnodeexp.gif", "groupnode.gif"};

            private int count;

            public void run() {
                ViewerUtils.getImageIcon(iconNames[count++]);
                if (count < iconNames.length) {
                    SwingUtilities.invokeLater(this);
                }
            }
        });

        ViewerUtils.logClientData(getVersion());
        setRequestFocusEnabled(true);
        setFocusable(true);

        if (getLayout() instanceof FlowLayout) {
            setLayout(new BorderLayout());
        }

        add(toolBar, BorderLayout.NORTH);

        setPreferredSize(defaultSize);

        AbstractAction tabMoveNextAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectNextTab();
            }
        };
        tabMoveNextAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ViewerUtils
                .getMenuShortcutMask()));
        registerAction(tabMoveNextAction);

        AbstractAction tabMovePreviousAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectPreviousTab();
            }
        };
        tabMovePreviousAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ViewerUtils
                .getMenuShortcutMask()
                | InputEvent.SHIFT_DOWN_MASK));
        registerAction(tabMovePreviousAction);

        AbstractAction expandSelectedSubTreeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A single shared flag toggles between collapse and expand, and every open report
                // view gets the same new state, so all views stay in step.
                collapsed = !collapsed;
                for (int i = 0; i < reportEntries.size(); i++) {
                    ((ReportEntry)reportEntries.get(i)).reportView.getController().setCollapsed(collapsed);
                }
            }
        };
        expandSelectedSubTreeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, ViewerUtils
                .getMenuShortcutMask()
                | InputEvent.SHIFT_DOWN_MASK));
        registerAction(expandSelectedSubTreeAction);

        AbstractAction closeCurrentViewAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane != null) {
                    int idx = tabbedPane.indexOfComponent(currentReportView);
                    // The first tab (index 0) is never closed by this shortcut, and neither is a
                    // view missing from the tab pane (-1); only a later tab can be closed this
                    // way.
                    if (idx > 0) {
                        closeReportView(currentReportView);
                    }
                }
            }
        };
        closeCurrentViewAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, ViewerUtils
                .getMenuShortcutMask()));
        registerAction(closeCurrentViewAction);

        // register the keystrokes of these viewer actions
        ActionPool actions = getActionPool();
        registerAction(actions.getViewerAction(ActionPool.INFO));
        registerAction(actions.getViewerAction(ActionPool.REFRESH));
        registerAction(actions.getViewerAction(ActionPool.SEARCH));
        registerAction(actions.getViewerAction(ActionPool.PRINT));
        registerAction(actions.getViewerAction(ActionPool.EXPORT));
        registerAction(actions.getViewerAction(ActionPool.JRA_LOAD));

        // Without access to the system clipboard, viewer actions 1 and 2 are disabled. With no
        // SecurityManager installed the check is skipped and the actions stay enabled.
        try {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) sm.checkPermission(new java.awt.AWTPermission("accessClipboard"));
        } catch (SecurityException e) {
            actions.getViewerAction(ActionPool.TEXT_SELECT).setEnabled(false);
            actions.getViewerAction(ActionPool.IMAGE_SELECT).setEnabled(false);
        }

        /*
         * workaround for JVM 1.6.22 and above: instantiate ParserDelegator once here.
         */
        try {
            String version = System.getProperty("java.version");
            // Parses the leading "major.minor" of java.version, e.g. "1.6.0_22" gives 1.6; a
            // version shorter than 3 characters or not numeric there lands in the catch below.
            double d = Double.parseDouble(version.substring(0, 3));
            // Drops the first four characters and turns underscores into dots, e.g. "1.6.0_22"
            // becomes "0.22", which parses as the update number 0.22.
            version = version.substring(4).replace('_', '.');
            // Early-access, nightly and revision builds carry text in this part that cannot be
            // parsed as a number, so they are skipped rather than reported as errors.
            if (!(version.contains("ea") || version.contains("nb") || version.contains("rev"))) {
                double u = Double.parseDouble(version);
                // With d == 1.6 and u > 0.21 the ParserDelegator is created for update 22 and
                // above, e.g. "0.22" > 0.21. The comparison is between decimals, so "0.3" (update
                // 3) also counts as greater than 0.21.
                if (d == 1.6 && u > 0.21) {
                    ViewerUtils
                            .debug("JVM 1.6.22+ detected. initializing ParserDelegator as a workaround to Swing bug re: invisible HTML labels...");
                    new ParserDelegator();
                }
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
            ViewerUtils.printStackTrace(nfe);
        }

    }

    /**
     * defines the ViewerContext if you don't want the default ViewerContext.
     * 
     * @param context the new ViewerContext
     * @throws IllegalArgumentException if context is null
     */
    public void setViewerContext(ViewerContext context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (context instanceof SwingViewerContext) {
            ((SwingViewerContext)context).setViewer(this);
        }
        viewerContext = context;
    }

    /**
     * gets the context for this viewer. The Viewercontext defines some environment e.g. the input stream for Report data
     * 
     * @return the context
     */
    public ViewerContext getViewerContext() {
        return viewerContext;
    }

    /**
     * register a action as shortkey
     * 
     * @param action action
     */
    private void registerAction(Action action) {
        KeyStroke keyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, action);
        getActionMap().put(action, action);
    }

    private static class ReportEntry {

        private SwingReportView reportView;

        private String reportLocation;

        private Properties properties;

        private ReportEntry(SwingReportView reportView, String reportLocation, Properties properties) {
            this.reportView = reportView;
            this.reportLocation = reportLocation;
            this.properties = properties;
        }

        /**
         * An entry is equal to its own report view as well as to itself, so a list search with the
         * view as argument can find the entry.
         */
        public boolean equals(Object o) {
            return reportView.equals(o) || super.equals(o);
        }
    }

    /**
     * closes all report views.
     */
    public void closeAllReportViews() {
        ViewerUtils.debug("closing and disposing of all ReportViews...");

        for (Iterator i = reportEntries.iterator(); i.hasNext();) {
            ((ReportEntry)i.next()).reportView.unregister();
        }
        reportEntries.clear();
        setCurrentReportView(null);
        removeAll();
        add(toolBar, BorderLayout.NORTH);
        tabbedPane = new ReportTabbedPane(this);
        add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.addChangeListener(changeListener);
        repaint();
    }

    /**
     * Closes the given report view.
     * 
     * @param reportViewIdx the report index to close
     */
    public void closeReportView(int reportViewIdx) {
        // Looks up by list position. An index outside [0, size) throws IndexOutOfBoundsException
        // from the list.
        SwingReportView reportView = (SwingReportView)((ReportEntry)reportEntries.get(reportViewIdx)).reportView.getComponent();
        closeReportView(reportView);
    }

    /**
     * Closes the given report view.
     * 
     * @param reportView the report view to close
     */
    public void closeReportView(ReportView reportView) {
        if (reportView == null) {
            throw new IllegalArgumentException();
        }
        if (tabbedPane == null) {
            return;
        }

        int index = tabbedPane.indexOfComponent((SwingReportView)reportView);

        // The tab at index and the entry at index are removed together; this depends on tab order
        // and reportEntries order always staying identical. A view not found gives index -1 here.
        tabbedPane.removeTabAt(index);
        reportEntries.remove(index);
        // Removing a tab may already have fired changeListener. The selection is applied again
        // afterwards, so currentReportView ends up on whatever tab is now selected, or null when
        // no tab is left.
        setCurrentReportView((SwingReportView)tabbedPane.getSelectedComponent());

        // unregister it
        ((SwingReportView)reportView).unregister();
    }

    /**
     * @return toolbar with actions of this viewer
     */
    public ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * adds a new report view with given rendering instructions. If the report view is known to this SwingReportViewer, the
     * existing report view is returnt and it doesn't add a new report view to show it.
     * 
     * @param rd data to render
     * @param activate should the new report view activated?
     * @return created or existing report view
     */
    public ReportView addNewReportView(RenderData rd, boolean activate) {
        if (rd == null) {
            throw new IllegalArgumentException("RenderData is null");
        }
        ReportView view = findReportView(rd);
        if (view != null) {
            return view;
        }

        // Creating and inserting happen under the viewer lock, so two concurrent calls see a
        // consistent reportEntries. The duplicate lookup above runs outside the lock, and
        // insertReportView checks again inside it.
        synchronized (this) {
            view = createReportView(rd);
            addReportView(view, activate);
        }
        return view;
    }

    /**
     * add a report view activated into the ReportViewer
     * 
     * @param reportView report view to add
     */
    public void addReportView(ReportView reportView, boolean activate) {
        if (reportView == null) {
            throw new IllegalArgumentException();
        }
        insertReportView(reportView, reportView.getReportData(), activate);
    }

    /**
     * adds a new report view with given rendering instructions. If the report view is known to this SwingReportViewer, the
     * existing report view is returnt and it doesn't add a new report view to show it.
     * 
     * @param rd data to render
     * @return created or existing report view
     * @see #addNewReportView(RenderData,boolean)
     */
    public ReportView addNewReportView(RenderData rd) {
        // The first view added is passed activate=false. Every later view is passed true.
        return addNewReportView(rd, reportEntries.size() > 0);
    }

    /**
     * creates the report view but does not add it.
     * 
     * @param rd rendering instructions
     * @return the new report view
     */
    public ReportView createReportView(RenderData rd) {
        SwingReportView reportView = new SwingReportView(this, defaultSettings, getViewerContext());
        reportView.init(rd);
        return reportView;
    }

    /**
     * add a report view into the ReportViewer and activate this view.
     * 
     * @param reportView report view to add
     */
    public void addReportView(ReportView reportView) {
        addReportView(reportView, reportEntries.size() > 0);
    }

    /**
     * Insert the new report view into the reportlist
     * 
     * @param newView the new ReportView
     * @param rd RenderData to get data from
     * @param activate activate the ReportView
     */
    private void insertReportView(ReportView newView, RenderData rd, boolean activate) {
        synchronized (this) {
            // Clears the fixed preferred size given at construction; from the first report on, the
            // layout decides the size.
            setPreferredSize(null);
            // move the keyboard focus to this viewer
            requestFocusInWindow();

            // Check, if the report is already shown
            ReportView existingReportView = findReportView(rd);
            // A view whose RenderData matches an open one is not added. findReportView has already
            // selected the tab of the existing view, and newView is left unregistered in any list.
            if (existingReportView != null) {
                return;
            }

            // Add the new report view to the reportEntries
            reportEntries.add(new ReportEntry((SwingReportView)newView, rd.getReportLocation(), rd.getProperties()));
            // The current view is set before the tab pane exists for the very first report, so
            // setCurrentReportView then only stores the view and notifies the listeners.
            setCurrentReportView(newView);

            // Create a new ReportTabbedPane, when not exists already
            boolean isZeroTab = tabbedPane == null;
            // The tab pane is created lazily on the first insert. Only at that point is
            // changeListener attached to it.
            if (isZeroTab) {
                tabbedPane = new ReportTabbedPane(this);
                add(tabbedPane, BorderLayout.CENTER);
                tabbedPane.addChangeListener(changeListener);
            }

            // Add the new report view to the ReportTabbedPane
            String tabTitle = abbreviateTitle(rd.getReportTitle());
            tabbedPane.addReportTab(tabTitle, newView.getComponent(), activate);
            // The new tab is always selected, whatever activate says; activate is only passed
            // through to addReportTab.
            tabbedPane.setSelectedComponent(newView.getComponent());

            // register the state listeners at the status bar of the new report view
            PropertyChangeListener[] listeners = propertySupporter.getPropertyChangeListeners();
            // Listeners registered earlier through addStateChangeListener are copied onto the
            // status bar of the new view, so every view reports to the same listeners.
            for (int i = 0; i < listeners.length; i++) {
                newView.getStatusBar().addStateChangeListener(listeners[i]);
            }

        }
    }

    /**
     * find the existing ReportView due the RenderData or return null
     * 
     * @param data the RenderData to search for
     * @return the searching ReportView or null
     */
    private ReportView findReportView(RenderData data) {
        Iterator it = reportEntries.iterator();
        // Without a tab pane no view is open, so no match is possible.
        if (tabbedPane != null) {
            while (it.hasNext()) {
                ReportEntry entry = (ReportEntry)it.next();
                // A match needs an equal report location and equal Properties. A null location or
                // null Properties on an entry throws here. The matching tab is selected as a side
                // effect.
                if (entry.reportLocation.equals(data.getReportLocation())) {
                    // properties comparison
                    Properties props = entry.properties;
                    Properties otherProps = data.getProperties();
                    if (props.equals(otherProps)) {
                        tabbedPane.setSelectedComponent(entry.reportView.getComponent());
                        return entry.reportView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * abbreviates a title for tab view
     * 
     * @param title the full title
     * @return a string
     */
    private static String abbreviateTitle(String title) {
        // Titles of 20 characters or fewer are returned unchanged, and null stays null. Longer
        // ones become 17 characters plus "...", e.g. 25 characters become 20.
        if (title != null && title.length() > 20) {
            return title.substring(0, 17) + "...";
        }
        return title;
    }

    /**
     * removes this viewer from it's parent and unregisters all report views.
     */
    public void removeNotify() {
        // stop listening for tab changes while removed
        if (tabbedPane != null) {
            // While the viewer is detached, tab changes no longer reach it, and every view
            // unregisters. addNotify reverses both steps.
            tabbedPane.removeChangeListener(changeListener);
        }

        for (Iterator i = reportEntries.iterator(); i.hasNext();) {
            ((ReportEntry)i.next()).reportView.unregister();
        }

        super.removeNotify();
    }

    /*
     * registers the report views again and sets the context
     * 
     * @see javax.swing.JComponent#addNotify()
     */
    public void addNotify() {
        // Attaches the tab listener again before the root-pane check. When that check throws, the
        // listener stays attached.
        if (tabbedPane != null) tabbedPane.addChangeListener(changeListener);
        // Without a Swing root pane, such as inside a plain AWT Frame, adding the viewer fails
        // with a ViewerException.
        if (getRootPane() == null) {
            throw new ViewerException(
                    "The top window must be a Swing component - you cannot add the Viewer to a Frame or Dialog, use a JFrame or JDialog instead.");
        }
        for (Iterator i = reportEntries.iterator(); i.hasNext();) {
            ((ReportEntry)i.next()).reportView.register();
        }
        // set context if parent is an Applet with appletcontext
        Component parent = findTopComponent(this);
        // Inside an Applet that has an applet context, the current context is wrapped in an
        // AppletViewerContext. This happens on every addNotify, so repeated attaching wraps the
        // context again.
        if (parent instanceof Applet && ((Applet)parent).getAppletContext() != null) {
            setViewerContext(new AppletViewerContext(getViewerContext(), (Applet)parent));
        } else if (getViewerContext() == null) {
            setViewerContext(new SwingViewerContext(this));
        }
        super.addNotify();
    }

    /**
     * returns the enclosing Applet with an applet context, or null if there is none.
     */
    private static Component findTopComponent(Component component) {
        Container parent = component.getParent();
        // Walks up the parents and stops at the first Applet that has an applet context, or
        // returns null at the top of the hierarchy.
        if (parent == null || parent instanceof Applet && ((Applet)parent).getAppletContext() != null) {
            return parent;
        } else {
            return findTopComponent(parent);
        }
    }

    /**
     * Open a report in a new ReportView
     * 
     * @param parent the ElementInfo, which was the linkage of the new report
     * @param rd with values for creating the new RenderData for the new ReportView
     */
    void openReport(ElementInfo parent, RenderData rd) {
        // With a null parent, no report is opened.
        if (parent != null) {
            addNewReportView(RenderDataFactory.withSubreportInfo(parent, rd));
        }
    }

    /**
     * @return the current active report view or null if currently no view exist
     * @see #setCurrentReportView(ReportView)
     */
    public ReportView getCurrentReportView() {
        synchronized (this) {
            return currentReportView;
        }
    }

    /**
     * sets the current active report view
     * 
     * @param view current view or null
     * @see #getCurrentReportView()
     */
    public void setCurrentReportView(ReportView view) {
        // The selection change on the tab pane is made with changeListener detached, so
        // stateChanged does not call back into this method recursively.
        if (view != null && tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(view.getComponent());
            if (index != -1 && index != tabbedPane.getSelectedIndex()) {
                tabbedPane.removeChangeListener(changeListener);
                tabbedPane.setSelectedComponent(view.getComponent());
                tabbedPane.addChangeListener(changeListener);
                repaint();
            }
        }
        // The field and the listeners are updated even for a view that is not in the tab pane, and
        // also for null.
        currentReportView = (SwingReportView)view;
        notifyReportViewChanged();
    }

    /**
     * shows or hides the group tree for all current and coming report views
     * 
     * @param hasGroupTree if true, shows the group tree
     */
    public void setHasGroupTree(boolean hasGroupTree) {
        // Records the explicit choice as an override, then applies it to every open view.
        this.setGroupTreeOverride(hasGroupTree ? Boolean.TRUE : Boolean.FALSE);
        applyGroupTree(hasGroupTree);
    }

    /**
     * shows or hides a group tree for all current and coming report views
     * 
     * @param hasGroupTree if true, shows the group tree
     */
    private void applyGroupTree(boolean hasGroupTree) {
        // The flag is written outside the lock. Only the loop over the views is synchronized.
        groupTreeEnabled = hasGroupTree;
        synchronized (this) {
            for (int i = 0; i < reportEntries.size(); i++) {
                ((ReportEntry)reportEntries.get(i)).reportView.setHasGroupTree(hasGroupTree);
            }
        }
    }

    /**
     * @return true if group should shown
     */
    public boolean hasGroupTree() {
        return groupTreeEnabled;
    }

    /**
     * show or hide the status bar
     * 
     * @param statusBar true--> show the status bar
     */
    public void setHasStatusBar(boolean statusBar) {
        applyStatusBar(statusBar);
    }

    /**
     * show or hide the status bar
     * 
     * @param statusBar true--> show the status bar
     */
    private void applyStatusBar(boolean statusBar) {
        statusBarEnabled = statusBar;
        synchronized (this) {
            for (int i = 0; i < reportEntries.size(); i++) {
                ((ReportEntry)reportEntries.get(i)).reportView.setStatusBarVisible(statusBar);
            }
        }
    }

    /*
     * Returns true if the status bar should be shown.
     */
    public boolean hasStatusBar() {
        return statusBarEnabled;
    }

    /**
     * returns the state of the groups
     * 
     * @return true, the groups are collapsed
     */
    boolean isCollapsed() {
        return collapsed;
    }

    /*
     * Returns the major version of this component.
     */
    public static int getMajorVersion() {
        return VERSION_MAJOR;
    }

    /*
     * Returns the minor version of this component.
     */
    public static int getMinorVersion() {
        return VERSION_MINOR;
    }

    /*
     * Returns the version suffix of this component. The suffix is an addition to the version info of this product. Can be an
     * empty string.
     */
    public static String getVersionSuffix() {
        return "";
    }

    /**
     * Returns the complete version of this component
     */
    public static String getVersion() {
        // Builds major.minor.225 plus the suffix, e.g. "13.1.225" with the empty suffix.
        return new StringBuffer().append(VERSION_MAJOR).append(".").append(VERSION_MINOR).append(".").append("225")
                .append(getVersionSuffix()).toString();
    }

    /**
     * Returns a pool of actions which interactive with this ReportViewer
     * 
     * @return ActionPool
     */
    public ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * set the last error of this ReportViewer
     * 
     * @param error the last error
     */
    void setLastError(Throwable error) {
        this.lastError = error;
    }

    /**
     * gets the last error of this ReportViewer
     * 
     * @return Throwable
     */
    public Throwable getLastError() {
        return lastError;
    }

    /**
     * gets the component for this ReportViewer
     * 
     * @return itself
     */
    public Component getComponent() {
        return this;
    }

    /**
     * Show, that the current report view has changed
     */
    private void notifyReportViewChanged() {
        // reports it now to the listeners
        for (int i = 0; i < reportViewChangeListeners.size(); i++) {
            ((ReportViewChangeListener)reportViewChangeListeners.get(i)).reportViewChanged(currentReportView);
        }
    }

    /**
     * add a ReportViewChangeListener to inform if the active report view has changed.
     * 
     * @param listener the listener to add
     */
    public void addReportViewChangeListener(ReportViewChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        reportViewChangeListeners.add(listener);
    }

    /**
     * removes a ReportViewChangeListener.
     * 
     * @param listener the listener to remove
     */
    public void removeReportViewChangeListener(ReportViewChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        reportViewChangeListeners.remove(listener);
    }

    /**
     * returns the stream for debug and log outputs. e.g. System.out
     * 
     * @return PrintStream or null
     */
    public static PrintStream getLoggingStream() {
        return ViewerUtils.getLogStream();
    }

    /**
     * sets the stream for debug and logging. e.g. System.out
     * 
     * @param logStream PrintStream or null
     */
    public static void setLoggingStream(PrintStream logStream) {
        ViewerUtils.setLogStream(logStream);
    }

    /**
     * sets a new title for the tab
     * 
     * @param reportView the report view of the tab
     * @param title the new title
     */
    void updateTabTitle(SwingReportView reportView, String title) {
        if (tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(reportView);
            if (index != -1) {
                String shortTitle = abbreviateTitle(title);
                tabbedPane.setTitleAt(index, shortTitle);
                // A tooltip with the full title is set only when the title was shortened. A null
                // title throws here. An earlier tooltip is not cleared when a later title is
                // short.
                if (!title.equals(shortTitle)) {
                    tabbedPane.setToolTipTextAt(index, title);
                }
                tabbedPane.revalidate();
            }
        }
    }

    /**
     * @param viewIndex the [0...n[ based index of the report view
     * @return the ReportView at the specified index
     */
    public ReportView getReportView(int viewIndex) {
        return ((ReportEntry)reportEntries.get(viewIndex)).reportView;
    }

    /**
     * @return the number of report views open in this viewer.
     */
    public int getReportViewCount() {
        return reportEntries.size();
    }

    /**
     * Add a <code>PropertyChangeListener</code> to the Viewer.
     * <p>
     * For viewer without e.g. GUI it is only possible to notfy a state of progress tasks. So it is left open for expansion.
     * 
     * @see com.inet.viewer.ReportViewer#addStateChangeListener(java.beans.PropertyChangeListener)
     * @see com.inet.viewer.props.PropertyModel
     * @see com.inet.viewer.Progress
     */
    public void addStateChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        // Each listener is added to the viewer's list, to the status bar of every open view, and
        // to the progress pool. removeStateChangeListener undoes all three steps.
        propertySupporter.addPropertyChangeListener(listener);
        // problem: every state listener has also to be added to all new report
        // views
        for (int i = 0; i < getReportViewCount(); i++) {
            getReportView(i).getStatusBar().addStateChangeListener(listener);
        }
        getProgressPool().addStateChangeListener(listener);
    }

    /**
     * removes a <code>PropertyChangeListener</code> from the Viewer
     */
    public void removeStateChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        propertySupporter.removePropertyChangeListener(listener);
        for (int i = 0; i < getReportViewCount(); i++) {
            getReportView(i).getStatusBar().removeStateChangeListener(listener);
        }
        getProgressPool().removeStateChangeListener(listener);
    }

    public ProgressPool getProgressPool() {
        return progressPool;
    }

    /**
     * return the directory which is used for "Export" to open the file dialog.
     * 
     * @return String with the directory
     */
    public String getDefaultExportDirectory() {
        return getExportDirectory();
    }

    /**
     * sets the directory which is used for "Export" to open the file dialog.
     * 
     * @param dir the directory
     */
    public void setDefaultExportDirectory(String dir) {
        setExportDirectory(dir);
    }

    /**
     * select the next tab.
     */
    private void selectNextTab() {
        if (tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(currentReportView);
            // Wraps around: from the last tab, (index + 1) % count moves to tab 0. A current view
            // missing from the pane (-1) leads to tab 0. With no tabs, count is 0 and the modulo
            // throws ArithmeticException.
            SwingReportView selectedView = (SwingReportView)tabbedPane.getComponentAt((index + 1) % tabbedPane.getTabCount());
            tabbedPane.setSelectedComponent(selectedView);
            setCurrentReportView(selectedView);
        }
    }

    /**
     * select the previous tab.
     */
    private void selectPreviousTab() {
        if (tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(currentReportView);
            // From tab 0, index is set to count, so (count - 1) % count selects the last tab.
            if (index == 0) {
                index = tabbedPane.getTabCount();
            }
            SwingReportView selectedView = (SwingReportView)tabbedPane.getComponentAt((index - 1) % tabbedPane.getTabCount());
            tabbedPane.setSelectedComponent(selectedView);
            setCurrentReportView(selectedView);
        }
    }

    /**
     * pass an exception to viewerContext to handle.
     */
    void showError(Throwable t, Object parent) {
        setLastError(t);
        getViewerContext().showError(t, parent);
    }

    /*
     * @see com.inet.viewer.ReportViewer#setCustomPromptEditor()
     */
    public void setCustomPromptEditor(String name, int type, CustomPromptEditor editor) {
        // Names are lower-cased, so editor lookup ignores case. A null editor removes the entry.
        name = name.toLowerCase();
        if (editor == null) {
            customPromptEditors.remove(new CustomPromptKey(name, type));
        } else {
            customPromptEditors.put(new CustomPromptKey(name, type), editor);
        }
    }

    /**
     * get the CustomPromptEditor fpr the @param type
     */
    CustomPromptEditor findCustomPromptEditor(String name, int type) {
        name = name.toLowerCase();
        CustomPromptEditor editor = (CustomPromptEditor)customPromptEditors.get(new CustomPromptKey(name, type));
        if (editor != null) return editor;
        // A type of -1 serves as the fallback editor for a name when no editor is registered for
        // the exact type.
        return (CustomPromptEditor)customPromptEditors.get(new CustomPromptKey(name, -1));
    }

    /**
     * set the default export directory
     */
    void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    /**
     * return the last directory that was used for export
     * 
     * @return the dir, or null, if no dir has been selected so far
     */
    String getExportDirectory() {
        return exportDirectory;
    }

    /**
     * @return the stored prompt defaults, keyed by lower case prompt name
     */
    HashMap getPromptDefaults() {
        return promptDefaults;
    }

    /**
     * copy prompt data for future defaults
     */
    void storePromptData(PromptData[] prompts) {
        // Writes are synchronized on the map itself. Callers of getPromptDefaults that read the
        // map need the same lock to see a consistent state. Later prompts with the same
        // lower-cased name replace earlier ones, and prompts without a name are skipped.
        synchronized (promptDefaults) {
            for (int i = 0; i < prompts.length; i++) {
                String name = prompts[i].getName();
                if (name != null) promptDefaults.put(name.toLowerCase(), new PromptData(prompts[i]));
            }
        }
    }

    /**
     * Use this function to define the printer handling. The acceptable parameters are: PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR:
     * The reportviewer apply a default printer format if the default printer is identical PRINTER_USE_REPORT_FORMAT: The
     * report viewer always apply the report print settings as default format for the current printer
     * 
     * @param formatHandling (parameter must be either PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR: or PRINTER_USE_REPORT_FORMAT:)
     */
    public void setPrinterDefaultFormatHandling(int formatHandling) {
        // Only the two PRINTER_ constants are accepted. The field starts at 0, which is
        // PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR.
        if (formatHandling != PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR && formatHandling != PRINTER_USE_REPORT_FORMAT)
            throw new IllegalArgumentException("parameter must be either PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR or PRINTER_USE_REPORT_FORMAT!");

        printerFormatHandling = formatHandling;
    }

    /**
     * Get the current setting of the printer format handling
     * 
     * @return printerFormatHandling
     */
    public int getPrinterDefaultFormatHandling() {
        return printerFormatHandling;
    }

    /**
     * null means no explicit choice; setHasGroupTree sets TRUE or FALSE.
     */
    void setGroupTreeOverride(Boolean groupTreeOverride) {
        this.groupTreeOverride = groupTreeOverride;
    }

    Boolean getGroupTreeOverride() {
        return groupTreeOverride;
    }

    /**
     * gets a default setting of key
     * 
     * @param key dettign key
     * @return setting
     */
    public DefaultSetting getDefaultSetting(DefaultSetting.SettingKey key) {
        return defaultSettings.getSetting(key);
    }

    public void setDefaultSetting(DefaultSetting.SettingKey key, DefaultSetting value) {
        defaultSettings.setSetting(key, value);
    }
}
