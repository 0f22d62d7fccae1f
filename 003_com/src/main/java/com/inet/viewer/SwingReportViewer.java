/*
 * Hosts report views as tabs in a Swing panel: a toolbar sits on top and a tabbed pane, created
 * with the first view, fills the centre. A list of entries runs alongside the tabs and pairs each
 * view with its report location and properties. Adding a report first looks for an entry with
 * equal location and properties and selects that tab instead of opening a duplicate. Tab index and
 * list index stay in step, so closing a tab removes the entry at the same position. Selection
 * changes go from the tab pane's change listener into setCurrentReportView, which notifies the
 * registered view-change listeners. The panel also holds viewer-wide state that views receive or
 * read: group tree and status bar visibility, toggle mode, custom prompt editors, cached prompt
 * values, default settings and printer format handling.
 */
package com.inet.viewer;

import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.SettingStore;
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
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwingReportViewer extends JPanel implements ReportViewer {

    /**
     * Preferred size only until the first view arrives; addReportViewInternal then calls
     * setPreferredSize(null), so the layout follows the children's sizes from then on.
     */
    static final Dimension DEFAULT_SIZE = new Dimension(640, 480);

    /**
     * Holds ReportViewEntry objects in the same order as the tabs; closeReportView removes the tab
     * and the entry at one shared index.
     */
    private ArrayList reportViews = new ArrayList();
    private boolean groupTreeVisible = true;
    private boolean statusBarVisible = true;
    /**
     * Flipped by the toggle-mode shortcut, which also pushes the new value to every view's status
     * bar.
     */
    private boolean toggleState = false;
    private SwingReportView currentReportView;
    /**
     * Null until the first view is added or closeAllReportViews runs, and several methods return
     * early while it is null.
     */
    private ReportTabbedPane tabbedPane;
    private ActionPool actionPool;
    private ArrayList reportViewChangeListeners = new ArrayList();
    private SwingToolBar toolBar;
    /**
     * Keyed by CustomPromptKey; an entry with type -1 is the fallback for every type of the same
     * name.
     */
    private Map customPromptEditors = new HashMap();
    private ProgressPool progressPool = new ProgressPool();
    /**
     * Keeps the state listeners so addReportViewInternal can attach them to the status bars of
     * views added later.
     */
    private PropertyChangeSupport propertySupporter = new PropertyChangeSupport(this);

    private String defaultExportDirectory;

    /**
     * The two values accepted by setPrinterDefaultFormatHandling; the field starts at 0, this
     * first value.
     */
    public static final int PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR = 0;
    public static final int PRINTER_USE_REPORT_FORMAT = 1;
    private int printerFormatHandling;

    private Throwable lastError;

    /**
     * Prompt values keyed by lower-cased prompt name; loadPromptValues locks on this map while
     * filling it.
     */
    private final HashMap promptValues = new HashMap();

    private SettingsStore settings = new SettingStore();

    /**
     * Stays null until setHasGroupTree is called, then holds TRUE or FALSE.
     */
    private Boolean groupTreeOverride = null;

    private ViewerContext viewerContext;

    /**
     * Null is rejected, so after construction getViewerContext returns a context unless a subclass
     * replaces it.
     */
    public void setViewerContext(ViewerContext viewerContext) {
        if (viewerContext == null) {
            throw new IllegalArgumentException();
        }
        this.viewerContext = viewerContext;
    }

    public ViewerContext getViewerContext() {
        return viewerContext;
    }

    /**
     * The tab pane reports -1 when no tab is selected, for example after the last tab is removed,
     * and nothing changes then. setCurrentReportView detaches this listener while it selects a
     * tab, so the two do not call each other in a loop.
     */
    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
            int index = tabbedPane.getSelectedIndex();
            if (index == -1) {
                return;
            }
            // The cast expects every tab component to be a SwingReportView, which holds for tabs
            // added through addReportViewInternal.
            setCurrentReportView((SwingReportView) tabbedPane.getComponent(index));
            repaint();
        }
    };

	public static final int VERSION_MAJOR = 10;
	public static final int VERSION_MINOR = 2;
	public static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * Passing null makes the other constructor create a SwingViewerContext bound to this viewer.
     */
    public SwingReportViewer() {
        this(null);
    }

    public SwingReportViewer(ViewerContext viewerContext) {
        actionPool = new ActionPool(this);
        toolBar = new SwingToolBar(this);

        // A caller's SwingViewerContext gets bound to this viewer through setViewer; other context
        // types are used as given.
        if (viewerContext == null) {
            viewerContext = new SwingViewerContext(this);
        } else {
            if (viewerContext instanceof SwingViewerContext ) {
                ((SwingViewerContext) viewerContext).setViewer( this );
            }
        }
        setViewerContext(viewerContext);
        // load some icons already
        SwingUtilities.invokeLater(new Runnable() {
            // Preloads icons one per event-queue turn. Each run loads the icon at count and
            // reschedules itself while icons remain. With five names, runs one to four reschedule,
            // and the fifth leaves count at 5 and stops.
            private final String[] iconNames = new String[]{
            "notfound.gif",
            "rootnode.gif",
            "groupnode_magnifier.gif",
            "groupnodeexp.gif",
            "groupnode.gif",
            };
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

        // A JPanel starts with a FlowLayout; it is swapped for BorderLayout because the toolbar
        // and tab pane are added at NORTH and CENTER.
        if (getLayout() instanceof FlowLayout) {
            setLayout(new BorderLayout());
        }
        add(toolBar, BorderLayout.NORTH);

        setPreferredSize(DEFAULT_SIZE);

        //Add shortcut keys
        AbstractAction action_nextTab = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                nextTabAction(SwingReportViewer.this);
            }
        };
        action_nextTab.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ViewerUtils.getMenuShortcutKeyMask()));
        registerAction(action_nextTab);

        AbstractAction action_prevTab = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                previousTabAction(SwingReportViewer.this);
            }
        };
        action_prevTab.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ViewerUtils.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
        registerAction(action_prevTab);


        // Shift plus menu key plus M flips the toggle mode and applies the new state to the status
        // bar of every open view.
        AbstractAction action_toggleMode = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                setToggleState(SwingReportViewer.this, !getToggleState(SwingReportViewer.this));
                for (int i = 0; i < getReportViewList(SwingReportViewer.this).size(); i++) {
                    ((ReportViewEntry.getReportView2((ReportViewEntry) getReportViewList(SwingReportViewer.this).get(i))).getSwingStatusBar()).setToggleEnabled(getToggleState(SwingReportViewer.this));
                }
            }
        };
        action_toggleMode.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, ViewerUtils.getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
        registerAction(action_toggleMode);

        // Only closes when the current view's tab index is above 0. The first tab (index 0) and a
        // view not in the pane (index -1) are never closed by this shortcut.
        AbstractAction action_closeTab = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                //make sure it is no main tab!
                if (getTabbedPane(SwingReportViewer.this) != null &&
						!(getTabbedPane(SwingReportViewer.this).indexOfComponent(getCurrentReportView2(SwingReportViewer.this)) <= 0)) {
                    closeReportView(getCurrentReportView2(SwingReportViewer.this));
                }
            }
        };
        action_closeTab.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, ViewerUtils.getMenuShortcutKeyMask()));
        registerAction(action_closeTab);

        //add ActionPool Actions to local Action map
        ActionPool ap = getActionPool();

        // Each action from the pool is bound under its own accelerator key, so the shortcuts work
        // anywhere in the focused window.
        registerAction(ap.getViewerAction(17));
        registerAction(ap.getViewerAction(16));
        registerAction(ap.getViewerAction(15));

        registerAction(ap.getViewerAction(13));

        registerAction(ap.getViewerAction(14));
        registerAction(ap.getViewerAction(18));

        // If a security manager denies system clipboard access, pool actions 1 and 2 are disabled;
        // without a security manager they stay as they are.
        try {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkSystemClipboardAccess();
            }
        } catch (SecurityException ex) {
            ap.getViewerAction(1).setEnabled(false);
            ap.getViewerAction(2).setEnabled(false);
        }
    }

    /**
     * Binds the action's accelerator in the WHEN_IN_FOCUSED_WINDOW input map. The action object
     * itself is the action-map key, so each registered action needs its own accelerator.
     */
    private void registerAction(Action anAction) {
        KeyStroke ks = (KeyStroke) anAction.getValue(Action.ACCELERATOR_KEY);
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, anAction);
        getActionMap().put(anAction, anAction);
    }

    /**
     * Unregisters every view, clears the list and rebuilds the panel with the toolbar and a fresh
     * empty tab pane. tabbedPane is therefore non-null afterwards, unlike in a new viewer.
     */
    public void closeAllReportViews() {
        ViewerUtils.debug("closing and disposing of all ReportViews...");
        Iterator it = reportViews.iterator();
        while (it.hasNext()) {
            ReportViewEntry.getReportView2((ReportViewEntry) it.next()).unregister();
        }
        reportViews.clear();

        // Tells listeners that no view is current by passing null.
        setCurrentReportView(null);
        removeAll();
        add(toolBar, BorderLayout.NORTH);
        tabbedPane = new ReportTabbedPane(this);
        add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.addChangeListener(changeListener);
        repaint();
    }

    /**
     * Looks the view up by list index, which matches its tab index, and closes it through the view
     * overload.
     */
    public void closeReportView(int viewIndex) {
        SwingReportView view = (SwingReportView) ReportViewEntry.getReportView2((ReportViewEntry) reportViews.get(viewIndex)).getComponent();
        closeReportView(view);
    }

    /**
     * Removes the tab and the list entry at the same index, then makes the newly selected tab
     * current, or null if none remains. Unregistering the view comes last, after it has left the
     * pane. Does nothing before any tab pane exists.
     */
    public void closeReportView(ReportView view) {
        if (view == null) {
            throw new IllegalArgumentException();
        }
        if (tabbedPane == null) {
            return;
        }
        int index = tabbedPane.indexOfComponent((SwingReportView) view);
        tabbedPane.removeTabAt(index);
        reportViews.remove(index);
        setCurrentReportView((SwingReportView) tabbedPane.getSelectedComponent());

        ((SwingReportView) view).unregister();
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * If a view with the same location and properties is open, its tab is selected and that view
     * is returned. Otherwise a new view is created and added under the viewer's lock.
     */
    public ReportView addNewReportView(RenderData renderData, boolean makeCurrent) {
        if (renderData == null) {
            throw new IllegalArgumentException("RenderData is null");
        }
        ReportView view = findReportView(renderData);
        if (view != null) {
            return view;
        }
        synchronized (this) {
            view = createReportView(renderData);
            addReportView(view, makeCurrent);
        }
        return view;
    }


    public void addReportView(ReportView view, boolean makeCurrent) {
        if (view == null) {
            throw new IllegalArgumentException();
        }
        addReportViewInternal(view, view.getReportData(), makeCurrent);
    }

    /**
     * makeCurrent is true only when at least one view is already open.
     */
    public ReportView addNewReportView(RenderData renderData) {
        return addNewReportView(renderData, reportViews.size() > 0);
    }

    /**
     * The new view shares this viewer's settings store and context and is initialised with the
     * render data before it is returned; it is not added to any tab.
     */
    public ReportView createReportView(RenderData renderData) {
        SwingReportView view = new SwingReportView(this, settings, getViewerContext());
        view.init(renderData);
        return view;
    }

    public void addReportView(ReportView view) {
        addReportView(view, reportViews.size() > 0);
    }

    /**
     * Clears the startup preferred size and asks for focus. It repeats the duplicate check inside
     * the lock, so two callers adding the same report add it once. The entry is appended before
     * its tab, which keeps list and tab order equal. Current state listeners are copied onto the
     * new view's status bar.
     */
    private void addReportViewInternal(ReportView view, RenderData renderData, boolean makeCurrent) {
        synchronized (this) {
            setPreferredSize(null);
            requestFocusInWindow();

            ReportView existView = findReportView(renderData);
            if (existView != null) {
                return;
            }
            reportViews.add(new ReportViewEntry((SwingReportView) view, renderData.getReportLocation(), renderData.getProperties()));
            // The view has no tab yet, so this only stores it and notifies listeners; the tab is
            // selected further down.
            setCurrentReportView(view);
            // The tab pane is created lazily with the first view, and the change listener is
            // attached to it here.
            boolean addTab = tabbedPane == null;
            if (addTab) {
                tabbedPane = new ReportTabbedPane(this);
                add(tabbedPane, BorderLayout.CENTER);
                tabbedPane.addChangeListener(changeListener);
            }
            String title = truncateTitle(renderData.getReportTitle());
            tabbedPane.addReportTab(title, view.getComponent(), makeCurrent);

            // Selects the new tab whatever makeCurrent says, which fires the change listener and
            // sets the view as current once more.
            tabbedPane.setSelectedComponent(view.getComponent());
            PropertyChangeListener[] listener = propertySupporter.getPropertyChangeListeners();

            for (int i = 0; i < listener.length; i++) {
                view.getStatusBar().addStateChangeListener(listener[i]);
            }
        }
    }

    /**
     * Returns null while no tab pane exists. A match needs both location and properties to be
     * equal by equals(). On a match its tab is selected as a side effect. Example: same location
     * but different properties goes past the entry, so a new tab opens.
     */
    private ReportView findReportView(RenderData renderData) {
        Iterator it = reportViews.iterator();

        if (tabbedPane == null) {
            return null;
        }

        while (it.hasNext()) {
            ReportViewEntry view = (ReportViewEntry) it.next();
            if (!ReportViewEntry.getReportLocation(view).equals(renderData.getReportLocation()) ||
                    !ReportViewEntry.getProperties(view).equals(renderData.getProperties())) {
                continue;
            }
            tabbedPane.setSelectedComponent(ReportViewEntry.getReportView2(view).getComponent());
            return ReportViewEntry.getReportView2(view);
        }
        return null;
    }

    /**
     * Titles longer than 20 characters keep their first 17 characters plus "...", giving exactly
     * 20. Example: a 25-character title keeps characters 0 to 16. Null and short titles come back
     * unchanged.
     */
    private static String truncateTitle(String title) {
        if (title != null && title.length() > 20) {
            return new StringBuffer().append(title.substring(0, 17)).append("...").toString();
        }
        return title;
    }

    /**
     * On removal from the component tree, the change listener is detached and every view
     * unregistered; addNotify does the reverse when the viewer is shown again.
     */
    public void removeNotify() {
        if (tabbedPane != null) {
            tabbedPane.removeChangeListener(changeListener);
        }
        Iterator it = reportViews.iterator();
        while (it.hasNext()) {
            ReportViewEntry view = (ReportViewEntry) it.next();
            ReportViewEntry.getReportView2(view).unregister();
        }
        super.removeNotify();
    }

    /**
     * Throws ViewerException when there is no JRootPane ancestor. Otherwise it re-registers every
     * view. When findTopComponent finds an applet with a context, the current context is wrapped
     * in an AppletViewerContext.
     */
    public void addNotify() {
        if (tabbedPane != null) {
            tabbedPane.addChangeListener(changeListener);
        }
        JRootPane pane = getRootPane();
        if (pane == null) {
            throw new ViewerException("The top window must be a Swing component - you cannot add the Viewer to a Frame or Dialog, use a JFrame or JDialog instead.");
        }

        Iterator it = reportViews.iterator();
        while (it.hasNext()) {
            ReportViewEntry view = (ReportViewEntry) it.next();
            ReportViewEntry.getReportView2(view).register();
        }
        // set the viewer context according to new component
        Component top = findTopComponent(this);
        if (top instanceof Applet && ((Applet) top).getAppletContext() != null) {
            setViewerContext(new AppletViewerContext(getViewerContext(), (Applet) top));
        } else if (getViewerContext() == null) {
            setViewerContext(new SwingViewerContext(this));
        }
        super.addNotify();
    }

    /**
     * Climbs the parents until one is an Applet with a non-null context and returns it. If the
     * climb reaches the top without one, the result is null, because the top component's parent is
     * null.
     */
    private static Component findTopComponent(Component component) {
        Container parent = component.getParent();
        if (parent != null && !(parent instanceof Applet && ((Applet) parent).getAppletContext() != null)) {
            return findTopComponent(parent);
        }
        return parent;
    }

    /**
     * A null group is ignored; otherwise subreport data built from the group and current data
     * opens as a view, or its existing tab is selected.
     */
    void addReportFromSource(ReportGroup group, RenderData currentData) {
        if (group != null) {
            addNewReportView(GroupTreeLoader.createSubreportData(group, currentData));
        }
    }

    public ReportView getCurrentReportView() {
        synchronized (this) {
            return currentReportView;
        }
    }

    /**
     * If the view has a tab that is not selected yet, the tab is selected with the change listener
     * detached so stateChanged does not re-enter here. The field is stored and listeners notified
     * on every call, even for null or an unchanged view.
     */
    public void setCurrentReportView(ReportView view) {
        if (view != null && tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(view.getComponent());
            if (index != -1 && index != tabbedPane.getSelectedIndex()) {
                tabbedPane.removeChangeListener(changeListener);
                tabbedPane.setSelectedComponent(view.getComponent());
                tabbedPane.addChangeListener(changeListener);
                repaint();
            }
        }
        currentReportView = (SwingReportView) view;
        notifyReportViewChanged();
    }

    /**
     * Records the choice as an override flag before applying it to all open views.
     */
    public void setHasGroupTree(boolean groupTreeVisible) {
        setGroupTreeOverride(groupTreeVisible ? Boolean.TRUE : Boolean.FALSE);
        applyGroupTree(groupTreeVisible);
    }

    /**
     * The field is written before the lock is taken; only the loop over the views runs under the
     * viewer's lock.
     */
    private void applyGroupTree(boolean groupTreeVisible) {
        this.groupTreeVisible = groupTreeVisible;
        synchronized (this) {
            for (int i = 0; i < reportViews.size(); i++) {
                ReportViewEntry.getReportView2((ReportViewEntry) reportViews.get(i)).setHasGroupTree(groupTreeVisible);
            }
        }
    }

    public boolean hasGroupTree() {
        return groupTreeVisible;
    }

    public void setHasStatusBar(boolean statusBarVisible) {
        applyStatusBar(statusBarVisible);
    }

    private void applyStatusBar(boolean statusBarVisible) {
        this.statusBarVisible = statusBarVisible;
        synchronized (this) {
            for (int i = 0; i < reportViews.size(); i++) {
                ReportViewEntry.getReportView2((ReportViewEntry) reportViews.get(i)).setStatusBarVisible(statusBarVisible);
            }
        }
    }

    public boolean hasStatusBar() {
        return statusBarVisible;
    }

    /**
     * Reads the flag that the toggle-mode shortcut flips.
     */
    boolean isToggleEnabled() {
        return toggleState;
    }

    public static int getMajorVersion() {
        return VERSION_MAJOR;
    }

    public static int getMinorVersion() {
        return VERSION_MINOR;
    }

    public static String getVersionSuffix() {
        return "";
    }

    /**
     * Joins major, minor, a fixed build part and the suffix with dots, for example 10, 2, "41" and
     * "" give "10.2.41".
     */
    public static String getVersion() {
        StringBuffer sb = new StringBuffer();
        sb.append(VERSION_MAJOR);
        sb.append(".");
        sb.append(VERSION_MINOR);
        sb.append(".");
        sb.append("41");
        sb.append(getVersionSuffix());
        return sb.toString();
    }

    public ActionPool getActionPool() {
        return actionPool;
    }

    void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Calls listeners in the order they were added and passes the current view, which can be null.
     */
    private void notifyReportViewChanged() {
        for (int i = 0; i < reportViewChangeListeners.size(); i++) {
            ((ReportViewChangeListener) reportViewChangeListeners.get(i)).reportViewChanged(currentReportView);
        }
    }

    /**
     * Null is rejected; the same listener added twice is called twice, and each removal drops one
     * of its entries.
     */
    public void addReportViewChangeListener(ReportViewChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        reportViewChangeListeners.add(listener);
    }

    public void removeReportViewChangeListener(ReportViewChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        reportViewChangeListeners.remove(listener);
    }

    /**
     * Returns the logging stream used by the Viewer.
     *
     * @return the logging stream of the Viewer.
     */
    public static PrintStream getLoggingStream() {
        return ViewerUtils.getLogStream();
    }

    /**
     * Sets the logging stream used by the Viewer.
     *
     * @param logStream the new logging stream of the Viewer.
     */
    public static void setLoggingStream(PrintStream logStream) {
        ViewerUtils.setLogStream(logStream);
    }

    /**
     * Views without a tab are ignored. The tooltip is set only when the title was shortened, so
     * the full text still shows on hover.
     */
    void updateTabTitle(SwingReportView view, String newTitle) {
        if (tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(view);
            if (index != -1) {
                String title = truncateTitle(newTitle);
                tabbedPane.setTitleAt(index, title);
                if (!newTitle.equals(title)) {
                    tabbedPane.setToolTipTextAt(index, newTitle);
                }
                tabbedPane.revalidate();
            }
        }
    }

    /**
     * The index follows tab order, since entries are appended in the order tabs are added.
     */
    public ReportView getReportView(int viewIndex) {
        return ReportViewEntry.getReportView2((ReportViewEntry) reportViews.get(viewIndex));
    }

    public int getReportViewCount() {
        return reportViews.size();
    }

    /**
     * Registers the listener in three places: the support object, for views added later, the
     * status bar of each open view, and the progress pool. Removal undoes all three.
     */
    public void addStateChangeListener(PropertyChangeListener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        propertySupporter.addPropertyChangeListener(l);

        for (int i = 0; i < getReportViewCount(); i++) {
            getReportView(i).getStatusBar().addStateChangeListener(l);
        }
        getProgressPool().addStateChangeListener(l);
    }

    public void removeStateChangeListener(PropertyChangeListener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        propertySupporter.removePropertyChangeListener(l);

        for (int i = 0; i < getReportViewCount(); i++) {
            getReportView(i).getStatusBar().removeStateChangeListener(l);
        }
        getProgressPool().removeStateChangeListener(l);
    }

    public ProgressPool getProgressPool() {
        return progressPool;
    }

    /**
     * The directory is only held in a field on this viewer and is not saved anywhere.
     */
    public String getDefaultExportDirectory() {
        return readExportDirectory();
    }

    public void setDefaultExportDirectory(String defaultDir) {
        writeExportDirectory(defaultDir);
    }


    /**
     * Wraps around with modulo. Example with 3 tabs: current index 2 gives (2 + 1) % 3 = 0, the
     * first tab.
     */
    private void selectNextTab() {
        if (tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(currentReportView);
            int count = tabbedPane.getTabCount();
            SwingReportView newView = (SwingReportView) tabbedPane.getComponentAt((index + 1) % count);
            tabbedPane.setSelectedComponent(newView);
            setCurrentReportView(newView);
        }
    }

    /**
     * An index of 0 is replaced by the tab count so the step back lands on the last tab. Example
     * with 3 tabs: index 0 becomes 3, and (3 - 1) % 3 = 2.
     */
    private void selectPreviousTab() {
        if (tabbedPane != null) {
            int index = tabbedPane.indexOfComponent(currentReportView);
            int count = tabbedPane.getTabCount();
            if (index == 0) {
                index = count;
            }
            SwingReportView newView = (SwingReportView) tabbedPane.getComponentAt((index - 1) % count);
            tabbedPane.setSelectedComponent(newView);
            setCurrentReportView(newView);
        }
    }

    /**
     * Records the error first, so getLastError returns it even while the context is still showing
     * it.
     */
    void showError(Throwable exc, Object sourceObj) {
        setLastError(exc);
        getViewerContext().showError(exc, sourceObj);
    }

    /**
     * Registers under type -1, the fallback for every type of that name; a null editor removes the
     * entry. Names are lower-cased, so later lookups ignore case.
     */
    public void setCustomPromptEditor(String name, CustomPromptEditor customEditor) {
        name = name.toLowerCase();
        if (customEditor == null) {
            customPromptEditors.remove(new CustomPromptKey(name, -1));
        } else {
            customPromptEditors.put(new CustomPromptKey(name, -1), customEditor);
        }
    }

    public void setCustomPromptEditor(String name, int type, CustomPromptEditor customEditor) {
        name = name.toLowerCase();
        if (customEditor == null) {
            customPromptEditors.remove(new CustomPromptKey(name, type));
        } else {
            customPromptEditors.put(new CustomPromptKey(name, type), customEditor);
        }
    }

    /**
     * Tries the exact name and type first, then the type -1 entry. Example: with editors for
     * "region"/-1 and "region"/5, ("Region", 5) finds the type 5 editor and ("REGION", 3) finds
     * the fallback.
     */
    CustomPromptEditor findCustomPromptEditor(String name, int type) {
        CustomPromptEditor result = (CustomPromptEditor) customPromptEditors.get(new CustomPromptKey(name.toLowerCase(), type));
        if (result != null) {
            return result;
        }
        return (CustomPromptEditor) customPromptEditors.get(new CustomPromptKey(name.toLowerCase(), -1));
    }

    void writeExportDirectory(String directory) {
        defaultExportDirectory = directory;
    }

    String readExportDirectory() {
        return defaultExportDirectory;
    }

    /**
     * Returns the map itself, the one loadPromptValues locks on while writing.
     */
    HashMap getPromptValues() {
        return promptValues;
    }

    /**
     * Entries with a null name are skipped. A later entry whose name matches an earlier one after
     * lower-casing replaces its values.
     */
    void loadPromptValues(PromptData[] data) {
        synchronized (promptValues) {
            for (int i = 0; i < data.length; i++) {
                String key = data[i].getName();
                if (key != null) {
                    promptValues.put(key.toLowerCase(), data[i].getSetValues());
                }
            }
        }
    }

    /**
     * Any value other than the two constants throws IllegalArgumentException and leaves the
     * current handling as it is.
     */
    public void setPrinterDefaultFormatHandling(int printerFormatHandling) {
        if (printerFormatHandling != PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR &&
                printerFormatHandling != PRINTER_USE_REPORT_FORMAT) {
            throw new IllegalArgumentException("parameter must be either PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR or PRINTER_USE_REPORT_FORMAT!");
        }
        this.printerFormatHandling = printerFormatHandling;
    }

    public int getPrinterDefaultFormatHandling() {
        return printerFormatHandling;
    }

    void setGroupTreeOverride(Boolean groupTreeOverride) {
        this.groupTreeOverride = groupTreeOverride;
    }

    Boolean getGroupTreeOverride() {
        return groupTreeOverride;
    }

    /**
     * Reads the same settings store that createReportView passes to each new view.
     */
    public DefaultSetting getDefaultSetting(DefaultSetting.SettingKey key) {
        return settings.getSetting(key);
    }

    public void setDefaultSetting(DefaultSetting.SettingKey key, DefaultSetting setting) {
        settings.setSetting(key, setting);
    }

    /**
     * Static helpers through which the anonymous shortcut actions in the constructor reach this
     * viewer's private state.
     */
    private static void nextTabAction(SwingReportViewer viewer) {
        viewer.selectNextTab();
    }

    private static void previousTabAction(SwingReportViewer viewer) {
        viewer.selectPreviousTab();
    }

    /**
     * Returns the state it stored.
     */
    private static boolean setToggleState(SwingReportViewer viewer, boolean state) {
        viewer.toggleState = state;
        return state;
    }

    private static boolean getToggleState(SwingReportViewer viewer) {
        return viewer.toggleState;
    }

    private static ArrayList getReportViewList(SwingReportViewer viewer) {
        return viewer.reportViews;
    }

    private static ReportTabbedPane getTabbedPane(SwingReportViewer viewer) {
        return viewer.tabbedPane;
    }

    private static SwingReportView getCurrentReportView2(SwingReportViewer viewer) {
        return viewer.currentReportView;
    }
    
    /**
     * Lookup key for custom prompt editors, made of a lower-cased name and a type, where -1 means
     * any type. Keys are equal when their numbers match and their strings are equal; the hash adds
     * the string's hash to 17 times the number.
     */
    private static class CustomPromptKey {
        private final String string;
        private final int number;
        private CustomPromptKey(String str, int num) {
            this.string = str;
            this.number = num;
        }
        public boolean equals(Object cmp) {
            return cmp instanceof CustomPromptKey && ((CustomPromptKey)cmp).number == number  &&
                         (((CustomPromptKey)cmp).string == null && string == null ||
                            ((CustomPromptKey)cmp).string.equals(string)); 
        }
        public int hashCode() {
            return string.hashCode() + 17*number;
        }

    }
    
    /**
     * One entry per open tab, keeping the location and properties the view was opened with so
     * findReportView can detect duplicates.
     */
    private static class ReportViewEntry {
        private SwingReportView reportView;
        private String reportLocation;
        private Properties properties;
        private ReportViewEntry(SwingReportView reportView, String reportLocation, Properties properties) {
            this.reportView = reportView;
            this.reportLocation = reportLocation;
            this.properties = properties;
        }

        /**
         * An entry equals its own view object as well as itself.
         */
        public boolean equals( Object other ) {
            return reportView.equals( other ) || super.equals( other );
        }

        static SwingReportView getReportView2(ReportViewEntry entry) {
            return entry.reportView;
        }

        static String getReportLocation(ReportViewEntry entry) {
            return entry.reportLocation;
        }

        static Properties getProperties(ReportViewEntry entry) {
            return entry.properties;
        }
    }

}
