/*
 * Shows the files of the current folder in a sortable Swing table with name, size, modified date
 * and permissions columns, plus a path column while search results are shown. Selection, structure
 * and search events lead to loadFolder, which reads the folder inside LockPane.call and then hands
 * it to FileTableModel.setFolder. That model keeps the unfiltered file list, narrows it through
 * the filter model in applyFilter, and builds cell values lazily, caching them per row and queuing
 * detail loads for files that are not initialized yet. Table selection changes flow back into the
 * shared SelectionModel, with this view as the source. buildPanel, which getPanel runs once on
 * first use, installs the model, renderers, drag and drop, key bindings and mouse handling, so
 * getPanel is expected to run before folders are loaded or refreshModel is called.
 */
package com.inet.report.filechooser.view;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.TableSorter;
import com.inet.lib.util.StringFunctions;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.approve.ApproveNotifier;
import com.inet.report.filechooser.context.ContextMenu;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.ElementChangeListener;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.objects.FilePath;
import com.inet.report.filechooser.objects.Permissions;
import com.inet.report.filechooser.search.SearchListener;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.structure.StructureListener;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.transferable.FileDropTargetListener;
import com.inet.report.filechooser.transferable.FileTransferable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Table view for the file browser
 */
public class FileListView implements ElementChangeListener, SearchListener, StructureListener, FileView,
        DragGestureListener, PropertyChangeListener {

    /** panel that holds the table */
    private JPanel panel = null;

    /** table to show file details */
    private JSortedTable table;

    /** model for the table view */
    private FileTableModel tableModel;

    /**
     * Loads details for files that are not initialized yet; FileTableModel submits requests to it
     * with itself as the listener.
     */
    private final ListLoader listLoader;

    /**
     * Shared with other views: this view listens to it and also writes the table selection back
     * into it, naming itself as the source so onSelectionChanged can skip its own events.
     */
    private final SelectionModel selectionModel;

    /**
     * Supplies the file filter and name pattern used by applyFilter, and the regex pattern that
     * the name renderer uses to bold matches.
     */
    private final FileFilterModel filterModel;

    /**
     * Feeds the context menu and is registered on and attached to both the panel and the table in
     * buildPanel.
     */
    private final ChooserActions actions;

    /**
     * Notifies this view of folder changes through onFolderChanged and is also passed to both drop
     * target listeners.
     */
    private final FileStructure structure;

    /**
     * Paste handler shared by the table's and the panel's drop target listeners.
     */
    private final FileClipboardPaste transferHandler;

    /**
     * Built in the constructor and shown by mouseHandler whenever a press or release is the
     * platform's popup trigger.
     */
    private ContextMenu contextMenu;

    /**
     * One handler is shared by the table, the panel and the scroll pane, so right-clicks and
     * double-clicks act the same in the empty area below the rows.
     */
    private MouseAdapter mouseHandler = new MouseAdapter() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // select the row under the popup before showing, so that actions
            // in the context menu apply to the selected file
            Point p = e.getPoint();
            // The right-button row selection runs before the popup check so that the menu actions
            // see the clicked row as selected.
            if (e.getButton() == MouseEvent.BUTTON3) {
                selectRowAt(p);
            }
            if (e.isPopupTrigger()) {
                contextMenu.show(e.getComponent(), p.x, p.y);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double left click fires approval for the current selection; approveHandler may be
            // null, in which case the double click does nothing extra.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && approveHandler != null) {
                approveHandler.fireApprove();
            }
            super.mouseClicked(e);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            // The popup trigger is checked on release as well as on press, since which of the two
            // events carries it depends on the platform.
            if (e.isPopupTrigger()) {
                Point p = e.getPoint();
                contextMenu.show(e.getComponent(), p.x, p.y);
            }
        }

        /**
         * Select the row under the mouse point, unless several rows are already selected in a multi selection table
         */
        private void selectRowAt(Point p) {
            // With more than one row already selected in a multi-selection table, a right click
            // leaves the selection as it is, so the menu acts on all selected rows.
            if (table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION
                    || table.getSelectedRowCount() <= 1) {
                int row = table.rowAtPoint(p);
                int mappedRowIndex = table.getModelRow(row);
                // The index is used only when it lies between 0 and the table's row count minus
                // one; any other value leaves the selection unchanged.
                if (mappedRowIndex >= 0 && mappedRowIndex < table.getRowCount()) {
                    table.setRowSelectionInterval(mappedRowIndex, mappedRowIndex);
                }
            }
        }

    };

    /**
     * Fired on a double left click; it may be null, which is why mouseClicked checks it first.
     */
    private final ApproveNotifier approveHandler;

    /**
     * Holds the four fixed columns and adds or removes the path column when search starts or ends.
     */
    private DetailColumnModel columnModel;

    /**
     * Create a new view for file details
     */
    public FileListView(SelectionModel selectionModel, FileStructure structure, ListLoader listLoader,
                        FileFilterModel filterModel, ChooserActions actions, SearchManager searchManager,
                        FileClipboardPaste transferHandler, ApproveNotifier approveHandler, int selectionMode) {
        // The constructor only stores collaborators and configures the table; the panel, table
        // model binding and renderers are set up later in buildPanel.
        this.selectionModel = selectionModel;
        this.structure = structure;
        this.listLoader = listLoader;
        this.filterModel = filterModel;
        this.actions = actions;
        this.transferHandler = transferHandler;
        this.approveHandler = approveHandler;

        tableModel = new FileTableModel();
        // The anonymous subclass makes tooltips appear only for cells whose content does not fit,
        // and places them over the cell itself.
        table = new JSortedTable() {

            @Override
            public Point getToolTipLocation(MouseEvent e) {
                // Returning null when there is no tooltip lets Swing fall back to its default
                // location.
                if (getToolTipText(e) == null) {
                    return null;
                }
                Point p = e.getPoint();
                int row = table.rowAtPoint(p);
                int columnIndex = table.columnAtPoint(p);
                // The tooltip is placed at the top-left corner of the cell rectangle including
                // spacing, so it covers the truncated text exactly.
                Rectangle r = table.getCellRect(row, columnIndex, true);
                Point ll = r.getLocation();
                return ll;
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                //get cell bounds and renderer
                Point p = e.getPoint();
                int rowIndex = table.rowAtPoint(p);
                int colIndex = table.columnAtPoint(p);
                Rectangle r = table.getCellRect(rowIndex, colIndex, true);
                // The renderer is fetched and configured for this cell so its preferred width can
                // be measured against the cell width.
                final TableCellRenderer renderer = table.getCellRenderer(rowIndex, colIndex);
                //find out if the cell is truncated
                final Component component =
                        renderer.getTableCellRendererComponent(this, table.getValueAt(rowIndex, colIndex), false, false, rowIndex,
                                                               colIndex);
                // The table's default lookup returns the tooltip that the renderer set, which
                // FileCellRenderer fills with the full value text or display name.
                String fullText = super.getToolTipText(e);
                //if truncated, then return fullText, otherwise null
                if (r.width < component.getPreferredSize().width) {
                    return fullText;
                }
                return null;
            }
        };
        table.setName("ufc_detailtable");
        table.setShowGrid(false);
        // Turning off column creation from the model keeps DetailColumnModel's columns and widths
        // when the model fires structure changes, as onSearchResults and refreshModel do.
        table.setAutoCreateColumnsFromModel(false);
        columnModel = new DetailColumnModel(tableModel);
        table.setColumnModel(columnModel);
        table.setRowHeight(20);
        contextMenu = new ContextMenu(actions, selectionModel, true);
        // A selectionMode of 0 takes the mode from the shared selection model; any other value
        // forces single selection, for example 1 gives SINGLE_SELECTION regardless of the shared
        // model.
        table.setSelectionMode(selectionMode == 0 ? selectionModel.getSelectionMode()
                : ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(mouseHandler);

        // Listeners are registered before the panel exists; onSelectionChanged returns early while
        // the panel is null or not showing.
        selectionModel.addListener(this);
        structure.addListener(this);
        searchManager.addListener(this);
    }

    /**
     * Create the panel for the view
     *
     * @return created panel
     */
    public JPanel getPanel() {
        // The panel is built only on the first call; every later call returns the same instance.
        if (panel == null) {
            buildPanel();
        }
        return panel;
    }

    /**
     * Build the panel with BorderLayout.
     */
    private void buildPanel() {
        // The panel subclass paints a centered message on top of its children whenever no rows are
        // visible.
        panel = new JPanel(new BorderLayout()) {
            // Both message texts are looked up once, when the panel is created.
            private String noFilesText = Messages.getMsg("view.nofiles");
            private String noMatchingFilesText = Messages.getMsg("view.nomatchingfiles");

            /**
             * {@inheritDoc}
             */
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                // A null model, a null visible list (no folder set) and an empty visible list all
                // count as zero rows and trigger the message.
                if ((tableModel == null ? 0 : tableModel.getResources() == null ? 0 : tableModel.getResources().size()) == 0) {
                    if (g instanceof Graphics2D) {
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                                         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    }
                    g.setColor(getForeground());
                    // The unfiltered count tells an empty folder apart from a filter that hides
                    // everything: a folder with 12 files that the pattern all rejects shows the
                    // no-matching text, while a folder with 0 files shows the no-files text.
                    int count = tableModel == null ? 0 : tableModel.getAllFiles() == null ? 0 : tableModel.getAllFiles().size();
                    String text = noMatchingFilesText;
                    if (count == 0) {
                        //if there are no files to show
                        text = noFilesText;
                    }
                    FontMetrics fontMetrics = getFontMetrics(getFont());
                    // The text is centered horizontally and drawn one line height above the
                    // vertical center.
                    g.drawString(text, getWidth() / 2 - SwingUtilities.computeStringWidth(fontMetrics, text) / 2,
                                 getHeight() / 2 - fontMetrics.getHeight());
                }
            };
        };

        table.setModel(tableModel);
        // After setModel the table exposes its sorter, which is cast here to install comparators
        // for the name and path columns.
        TableSorter model = (TableSorter)table.getModel();
        model.setColumnComparator(IFile.class, new Comparator<IFile>() {
            public int compare(IFile left, IFile right) {
                // Names compare case-insensitively, so "b.rpt" sorts between "A.rpt" and "C.rpt".
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        model.setColumnComparator(FilePath.class, new Comparator<FilePath>() {
            public int compare(FilePath left, FilePath right) {
                return left.toString().compareToIgnoreCase(right.toString());
            }
        });
        // The table starts sorted on the name column with sorting status 1.
        model.setSortingStatus(0, 1);

        // Enter anywhere within the table maps to the action key "approve".
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "approve");

        // Renderers are chosen by column class: name and path are left-aligned, while size, date
        // and permissions are right-aligned.
        table.setDefaultRenderer(IFile.class, new FileCellRenderer(SwingConstants.LEFT, filterModel));
        table.setDefaultRenderer(FileSizeObject.class, new FileCellRenderer(SwingConstants.RIGHT, filterModel));
        table.setDefaultRenderer(DateObject.class, new FileCellRenderer(SwingConstants.RIGHT, filterModel));
        table.setDefaultRenderer(Permissions.class, new FileCellRenderer(SwingConstants.RIGHT, filterModel));
        table.setDefaultRenderer(FilePath.class, new FileCellRenderer(SwingConstants.LEFT, filterModel));

        // Converts the table selection into IFile objects and publishes it to the shared selection
        // model.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events while the user is still dragging a selection are skipped, so
                // only the final selection is published.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // update selected objects on selection change
                int[] rowIndexes = table.getSelectedRows();
                // The array has one slot per selected row; a slot stays null when the row's value
                // is not an IFile, because the index advances either way.
                IFile[] files = new IFile[rowIndexes.length];
                int index = 0;
                TableSorter model = (TableSorter)table.getModel();
                for (int rowIndex : rowIndexes) {
                    // The value is read from column 0 through the sorter, after mapping the
                    // selected row with viewIndex.
                    Object value = model.getValueAt(model.viewIndex(rowIndex), 0);
                    if (value instanceof IFile) {
                        files[index] = (IFile)value;
                    }
                    index++;
                }
                // Passing this view as the source lets onSelectionChanged recognize and ignore the
                // echo of this update.
                selectionModel.setSelectedFiles(FileListView.this, files);
            }
        });

        // Swing's own drag support is switched off; drags start instead through the recognizer
        // below, which calls dragGestureRecognized.
        table.setDragEnabled(false);
        DragSource dgsListView = new DragSource(); //NO_UCD
        dgsListView.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY, this);
        // The table and the panel each get their own copy-only drop target, with a separate
        // FileDropTargetListener built over the same selection model, structure and paste handler.
        table.setDropTarget(new DropTarget(table, DnDConstants.ACTION_COPY,
                                           new FileDropTargetListener(selectionModel, structure, transferHandler)));
        panel.setDropTarget(new DropTarget(table, DnDConstants.ACTION_COPY,
                                           new FileDropTargetListener(selectionModel, structure, transferHandler)));

        // The platform menu shortcut plus A is bound to "selectAll"; the menu shortcut key is Ctrl
        // on most systems and Command on macOS.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit()
                                                                                                     .getMenuShortcutKeyMask()),
                                                       "selectAll");
        // Replaces the table's standard select-all: an empty table does nothing, a
        // single-selection table selects only the first row, and otherwise every row from 0 to
        // rowCount-1 is selected.
        table.getActionMap().put("selectAll", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (table.getRowCount() > 0) {
                    if (table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
                        table.getSelectionModel().setSelectionInterval(0, 0);
                    } else {
                        table.getSelectionModel().setSelectionInterval(0, table.getRowCount() - 1);
                    }
                }
            }
        });
        JScrollPane component = new JScrollPane(table);

        panel.add(component, BorderLayout.CENTER);
        // The panel binds the same keystroke in its focused input map and delegates to whatever
        // action the table has for it, so the shortcut also works while the panel holds focus.
        KeyStroke selectKey = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        panel.getInputMap().put(selectKey, "selectAll");
        panel.getActionMap().put("selectAll", new AbstractAction() {
            private static final long serialVersionUID = 1L; //NO_UCD
            @Override
            public void actionPerformed(ActionEvent e) {
                Object key = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(selectKey);
                Action action = table.getActionMap().get(key);
                if (action != null) {
                    ((AbstractAction)action).actionPerformed(e);
                }
            }
        });
        // A click on the scroll pane, including the empty area below the rows, moves focus into
        // the table so its key bindings apply.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.requestFocus();
            };
        });
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                table.requestFocus();
            };
        });
        // The table already has mouseHandler from the constructor; adding it to the panel and
        // scroll pane makes the context menu and double-click approval work outside the rows too.
        panel.addMouseListener(mouseHandler);
        component.addMouseListener(mouseHandler);
        // Actions are registered and attached on both the panel and the table so they are
        // reachable whichever of the two has focus.
        actions.register(panel, true);
        actions.register(table, true);
        actions.attach(panel);
        actions.attach(table);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onElementChanged(IElement element) {
        // Only file changes repaint the table, and only after it exists; folder content changes
        // arrive through onFolderChanged instead.
        if (element instanceof IFile && table != null) {
            table.repaint();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // collect the selected files
        int[] rowIndexes = table.getSelectedRows();
        // Collects the selected files the same way the selection listener does, through the sorter
        // and column 0.
        IFile[] files = new IFile[rowIndexes.length];
        int index = 0;
        TableSorter model = (TableSorter)table.getModel();
        for (int rowIndex : rowIndexes) {
            Object value = model.getValueAt(model.viewIndex(rowIndex), 0);
            if (value instanceof IFile) {
                files[index] = (IFile)value;
            }
            index++;
        }
        // A drag starts only when at least one row is selected; the null cursor lets the drag
        // source pick its default cursor.
        if (files.length > 0) {
            dge.startDrag(null, new FileTransferable(files, panel));
        }
    }

    /**
     * Handles the key navigation property: dispatches a down or up key press to the table.
     * @param evt A PropertyChangeEvent object describing the event source 
     *          and the property that has changed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if ("keynavigation".equals(property)) {
            // A synthetic key press goes to the table so its own bindings move the selection: a
            // new value of Boolean.TRUE sends VK_DOWN, while false or null sends VK_UP.
            table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, Boolean.TRUE.equals(evt.getNewValue()) ? KeyEvent.VK_DOWN
                    : KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSelectionChanged(SelectionEvent selectionEvent) {
        // Hidden views skip the reload; the folder is loaded again when other events arrive once
        // the view is shown.
        if (panel == null || !panel.isShowing() || panel.getParent() == null) {
            // do not refresh when view is not displayed
            return;
        }
        if (selectionEvent == null) {
            // no event
            return;
        }
        // The selection listener in buildPanel names this view as the source, so this check stops
        // the view from reloading in response to its own selection updates.
        if (equals(selectionEvent.getSource())) {
            // ignore events fired by us
            return;
        }
        if (selectionEvent.getType() == 2) {
            return;
        }
        // Any remaining event reloads the current folder with its cache cleared.
        loadFolder(selectionModel.getCurrentFolder(), true);
    }

    /**
     * Refresh the folder if needed
     */
    public void onFolderChanged(Object resource, final IFolder folder, final IFile... files) {
        // The folder is compared by identity with the one on display, and only a call with a
        // non-null files array refreshes it, without clearing the folder's cache.
        if (folder == selectionModel.getCurrentFolder() && files != null) {
            loadFolder(folder, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLocationChanged(Object resource, ILocation location) {
        // do not care 
    }

    /**
     * Select the given file
     *
     * @param file the file to select
     */
    public void selectFile(IFile file) {
        // This is a linear scan of column 0 using equals; the first match is added to the existing
        // selection and scrolled into view, so restoring n selected files costs n full scans.
        for (int i = 0; i < table.getModel().getRowCount(); i++) {
            if (table.getModel().getValueAt(i, 0).equals(file)) {
                table.getSelectionModel().addSelectionInterval(i, i);
                table.scrollRectToVisible(table.getCellRect(i, 0, true));
                break;
            }
        }
    }

    /**
     * Show the indicated folder
     *
     * @param folder the folder to show
     * @param clearCache should the folder be loaded, or refreshed
     */
    public void loadFolder(final IFolder folder, final boolean clearCache) {
        // call() performs the folder access, and onSuccess then swaps the rows into the model and
        // restores the sort order and the selection.
        LockPane.call(panel, new AsyncCallback<Object, Integer>() {

            @Override
            public Object call() throws Exception {
                // The cache is cleared only when a full reload was requested; getFiles is then
                // called with its result dropped, and setFolder calls it again in onSuccess.
                if (folder != null && clearCache) {
                    // reload
                    folder.clearCache();
                }
                if (folder != null) {
                    folder.getFiles();
                }
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                // The model raises no table events itself, because its listener methods are empty.
                tableModel.setFolder(folder);
                // remember selection
                IFile[] selectedFile = selectionModel.getSelectedFiles();
                TableSorter model = (TableSorter)table.getModel();
                // Every column with a nonzero sorting status gets that same status set again, so
                // the new rows are sorted the same way as before.
                for (int i = 0; i < model.getColumnCount(); i++) {
                    int sortStatus = model.getSortingStatus(i);
                    if (sortStatus != 0) {
                        model.setSortingStatus(i, sortStatus);
                    }
                }
                // Files from the previous selection are looked up in the new rows; files that are
                // no longer present are simply not found and stay unselected.
                if (selectedFile != null) {
                    for (IFile file : selectedFile) {
                        selectFile(file);
                    }
                }
            }

            public int getMinimumTime() {
                return 500;
            }

            public int getSleepTime() {
                return 1500;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchResults(List<IFile> results) {
        // The flag has to be set before updateColumns, which reads it to decide whether to add the
        // path column; the structure change then lets the table pick up the new column.
        tableModel.setExtendedColumns(true);
        columnModel.updateColumns();
        ((TableSorter)table.getModel()).fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchClosed() {
        // Same sequence as onSearchResults, but with the flag cleared so updateColumns removes the
        // path column.
        tableModel.setExtendedColumns(false);
        columnModel.updateColumns();
        ((TableSorter)table.getModel()).fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void refreshModel() {
        // Filters again from the unfiltered list, signals a structure change and installs the
        // model again; in multi-selection mode with at least one row, the first row is then
        // selected.
        tableModel.applyFilter();
        ((TableSorter)table.getModel()).fireTableStructureChanged();
        table.setModel(tableModel);
        if (table.getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION
                && tableModel.getRowCount() > 0) {
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
        panel.repaint();
    }

    @Override
    public String toString() {
        // The localized description is what this view shows when it is turned into text.
        return Messages.getMsg("view.detail.description");
    }

    /**
     * Table model for the table view
     */
    private class FileTableModel implements ListLoader.Listener, TableModel {

        private static final long serialVersionUID = -821469056685716036L;

        /** backing list of resources */
        private List<IFile> visibleFiles = null;

        /**
         * Switches between four and five columns; DetailColumnModel reads this field directly.
         */
        private boolean extendedColumns = false;

        /**
         * The unfiltered copy of the folder's files that applyFilter filters from; it is an empty
         * list, not null, when no folder is set.
         */
        private List<IFile> allFiles;

        /** cache for the rendered cells, index.0 = row, index.1 = column */
        private Object[][] cellCache;

        /**
         * Set the current folder
         *
         * @param folder the folder to show
         */
        public synchronized void setFolder(IFolder folder) {
            // The new lists and cache are built in locals and assigned together at the end.
            // Example: a folder with 3 files gives a 3 by 5 cache; a null folder gives a null
            // visible list, an empty cache and an empty all-files list.
            List<IFile> newFiles;
            Object[][] newCellCache;
            if (folder == null) {
                newFiles = null;
                newCellCache = new Object[0][];
            } else {
                newFiles = new ArrayList<IFile>();
                Collection<IFile> files = folder.getFiles();
                newFiles.addAll(files);
                newCellCache = new Object[newFiles.size()][5];
            }

            List<IFile> newAllFiles = new ArrayList<IFile>();
            if (newFiles != null) {
                newAllFiles.addAll(newFiles);
            }
            cellCache = newCellCache;
            visibleFiles = newFiles;
            allFiles = newAllFiles;
            // Filtering runs at once, so visibleFiles only briefly holds the unfiltered copy.
            applyFilter();
        }

        /**
         * @return all files of the current folder, unfiltered
         */
        public List<IFile> getAllFiles() {
            return allFiles;
        }

        /**
         * {@inheritDoc}
         */
        public List<IFile> getResources() {
            return visibleFiles;
        }

        /**
         * Update the visible files
         */
        public void applyFilter() {
            // The pattern and filter are read once, so every file in one pass is judged by the
            // same settings.
            String pattern = filterModel.getPattern();
            FileFilter filter = filterModel.getSelectedFilter();
            long startTime = System.currentTimeMillis();
            // A null visible list means no folder is set, and filtering leaves it null so the view
            // shows nothing.
            if (visibleFiles != null) {
                // The visible list is built as a new list and then swapped in. When no
                // folder is set it stays null and nothing is shown.
                List<IFile> filtered = new ArrayList<IFile>();
                if (allFiles != null) {
                    for (final IFile file : allFiles) {
                        // skip files rejected by the filter
                        if (filter != null) {
                            // Wrapping only the name in a File that claims to be a file lets the
                            // FileFilter judge by name without touching the disk, and without
                            // treating the entry as a directory.
                            File fl = new File(file.getName()) {
                                @Override
                                public boolean isFile() {
                                    return true;
                                }
                            };
                            if (!filter.accept(fl)) {
                                continue;
                            }
                        }
                        // Both sides are lower-cased and the pattern is wrapped in asterisks
                        // before the likeCaseSensitive call, so pattern "Rep" becomes "*rep*" and
                        // case does not affect the result.
                        if (pattern != null && pattern.length() != 0
                                && !StringFunctions.likeCaseSensitive(file.getName().toLowerCase(),
                                                                      "*" + pattern.toLowerCase() + "*")) {
                            continue;
                        }
                        // the file can be shown, load the icon 
                        if (System.currentTimeMillis() - 50 < startTime) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    file.getIcon(false, true);
                                }
                            }, "50ms Icon Preloader");
                            thread.start();
                            try {
                                // during the first 50ms preload the icons
                                thread.join(50);
                            } catch (InterruptedException e) {
                            }
                        }
                        filtered.add(file);
                    }
                }
                // The cache is rebuilt because row indices change with the new list; it keeps at
                // least its old length, so going from 10 rows to 4 still yields a 10 by 5 cache.
                cellCache = new Object[Math.max(filtered.size(), cellCache.length)][5];
                visibleFiles = filtered;
            }
        }

        /**
         * do nothing
         */
        public void addTableModelListener(TableModelListener l) {
        }

        /**
         * {@inheritDoc}
         */
        public Class<?> getColumnClass(int column) {
            switch (column) {
            case 0:
                return IFile.class;
            case 1:
                return FileSizeObject.class;
            case 2:
                return DateObject.class;
            case 3:
                return Permissions.class;
            case 4:
                return FilePath.class;
            }
            return Object.class;
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount() {
            // The count follows the same flag that DetailColumnModel uses, so the model and the
            // column model agree on whether the path column exists.
            return extendedColumns ? 5 : 4;
        }

        /**
         * {@inheritDoc}
         */
        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return Messages.getMsg("properties.name");
            case 1:
                return Messages.getMsg("properties.size");
            case 2:
                return Messages.getMsg("properties.modified");
            case 3:
                return Messages.getMsg("properties.rights");
            case 4:
                return Messages.getMsg("properties.path");
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount() {
            return visibleFiles == null ? 0 : visibleFiles.size();
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // An IllegalStateException raised while reading any cell turns that cell into null
            // instead of failing the paint.
            try {
                if (visibleFiles == null) {
                    return null;
                }
                // The row index can exceed the list when rows were removed before the table
                // learned about it; such cells return null.
                if (rowIndex >= visibleFiles.size()) {
                    // may happen when rows are removed from the model
                    return null;
                }
                final IFile row = visibleFiles.get(rowIndex);
                switch (columnIndex) {
                case 0:
                    return visibleFiles.get(rowIndex);
                case 1:
                    // A file whose details are not initialized shows an empty cell and queues a
                    // ListLoader request; the value is built and cached on a later call once the
                    // file is initialized.
                    if (!row.isInitialized()) {
                        return loadFileDetails(row);
                    } else {
                        FileSizeObject cached = null;
                        // Cached values are indexed by the current visible row. The cache is
                        // rebuilt whenever applyFilter builds a new visible list.
                        if (cellCache[rowIndex] != null && cellCache[rowIndex][columnIndex] != null) {
                            return (FileSizeObject)cellCache[rowIndex][columnIndex];
                        } else {
                            cached = new FileSizeObject(visibleFiles.get(rowIndex).getSize(), Locale.getDefault());
                            cellCache[rowIndex][columnIndex] = cached;
                            return cached;
                        }
                    }
                case 2:
                    if (!row.isInitialized()) {
                        return loadFileDetails(row);
                    } else {
                        DateObject cached = null;
                        if (cellCache[rowIndex] != null && cellCache[rowIndex][columnIndex] != null) {
                            return (DateObject)cellCache[rowIndex][columnIndex];
                        } else {
                            Date date = visibleFiles.get(rowIndex).getLastModified();
                            // A missing date is returned as null and not cached, so it is queried
                            // again on the next paint.
                            if (date == null) {
                                return date;
                            }
                            cached = new DateObject(date, Locale.getDefault());
                            cellCache[rowIndex][columnIndex] = cached;
                            return cached;
                        }
                    }
                case 3:
                    if (!row.isInitialized()) {
                        return loadFileDetails(row);
                    } else {
                        Permissions cached = null;
                        if (cellCache[rowIndex] != null && cellCache[rowIndex][columnIndex] != null) {
                            return (Permissions)cellCache[rowIndex][columnIndex];
                        } else {
                            cached = new Permissions(row.getRights());
                            cellCache[rowIndex][columnIndex] = cached;
                            return cached;
                        }
                    }
                case 4:
                    if (!row.isInitialized()) {
                        return loadFileDetails(row);
                    } else {
                        FilePath cached = null;
                        if (cellCache[rowIndex] != null && cellCache[rowIndex][columnIndex] != null) {
                            cached = (FilePath)cellCache[rowIndex][columnIndex];
                        } else {
                            // The FilePath is built from the file itself and cached like the other
                            // columns.
                            cached = new FilePath(row);
                            cellCache[rowIndex][columnIndex] = cached;
                        }
                        return cached;
                    }
                }
            } catch (IllegalStateException e) {
                return null;
            }
            return null;
        }

        /**
         * Queue loading of the file details and return "null"
         * 
         * @param file file to load
         * @return null, because details are not available yet
         */
        private Object loadFileDetails(IFile file) {
            // Submitting with this model as the listener ties the loaded details back to this
            // table.
            listLoader.submit(new ListLoader.Request(file, this));
            return null;
        }

        /**
         * do nothing
         */
        public void removeTableModelListener(TableModelListener l) {
        }

        /**
         * Set whether the extended columns (the full path) should be shown
         * @param extended - true to show the columns
         */
        public void setExtendedColumns(boolean extended) {
            // This only sets the flag; callers must also call updateColumns and fire a structure
            // change, as onSearchResults and onSearchClosed do.
            extendedColumns = extended;
        }

        /**
         * It returns false - value is never editable.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * This method does nothing.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // does nothing
        }

        /**
         * Repaint the table
         */
        public void repaintTable() {
            // Repainting the whole table makes getValueAt run again, so details that have finished
            // loading replace the empty cells.
            FileListView.this.table.repaint();
        }
    }

    /**
     * Cell renderer for the detail view
     */
    private static class FileCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        /** alignment to use */
        private final int alignment;

        private final FileFilterModel filterModel;

        /**
         * Creates a new renderer with the given aligment
         *
         * @param alignment1 the alignment to use, e.g.
         *            JLabel.LEFT/JLabel.CENTER/JLabel.RIGHT
         */
        public FileCellRenderer(int alignment1, FileFilterModel filterModel) {
            // Each column class gets its own instance, so the alignment stays fixed per instance.
            this.alignment = alignment1;
            this.filterModel = filterModel;
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
         * (javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        @Override
        public Component getTableCellRendererComponent(JTable table2, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // The default renderer returns itself as a label, which is then adjusted for this cell
            // on every call.
            Component renderer = super.getTableCellRendererComponent(table2, value, isSelected, hasFocus, row, column);
            if (renderer instanceof JLabel) {
                JLabel label = (JLabel)renderer;
                label.setHorizontalAlignment(alignment);
                // The default renderer resets its border on each call, so wrapping it here adds 4
                // pixels of padding on the left and right without piling up across calls.
                label.setBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 4, 1, 4)), label.getBorder()));
                // The tooltip defaults to the value's text; the path and name branches below
                // replace it.
                if (value != null) {
                    label.setToolTipText(value.toString());
                }
                if (value instanceof Permissions) {
                    Font font = label.getFont();
                    // Permissions use a monospaced font so their characters line up in a column
                    // across rows.
                    label.setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
                }
                if (value instanceof FilePath) {
                    String text = label.getText();
                    label.setText(text);
                    label.setToolTipText(text);
                }
                if (value instanceof IFile) {
                    String name = ((IFile)value).getDisplayName();
                    label.setToolTipText(name);
                    String pattern = filterModel.getRegexPattern();
                    if (pattern != null && pattern.length() > 0) {
                        // Every regex match in the display name is wrapped in bold tags, and nobr
                        // keeps the HTML label on one line. Example: pattern "rep" turns
                        // "report.rpt" into "<html><nobr><b>rep</b>ort.rpt</nobr></html>".
                        String replacedText = name.replaceAll(pattern, "<b>$0</b>");
                        name = "<html><nobr>" + replacedText + "</nobr></html>";
                    }
                    label.setText(name);
                    // The tooltip keeps the plain display name, while the label text may carry the
                    // HTML highlighting.
                    label.setIcon(((IFile)value).getIcon(false, false));
                }
            }
            return renderer;
        }
    }

    /**
     * Fixed column layout for the table, with preferred widths of 165, 55, 135 and 40 pixels for
     * name, size, date and permissions; the path column is kept aside and added only while
     * extended columns are on.
     */
    private static class DetailColumnModel extends DefaultTableColumnModel {
        private final FileTableModel tableModel;
        private TableColumn extraColumn;

        public DetailColumnModel(FileTableModel tableModel) {
            this.tableModel = tableModel;
            TableColumn column;
            column = new TableColumn(0, 165);
            column.setHeaderValue(tableModel.getColumnName(0));
            addColumn(column);
            column = new TableColumn(1, 55);
            column.setHeaderValue(tableModel.getColumnName(1));
            addColumn(column);
            column = new TableColumn(2, 135);
            column.setHeaderValue(tableModel.getColumnName(2));
            addColumn(column);
            column = new TableColumn(3, 40);
            column.setHeaderValue(tableModel.getColumnName(3));
            addColumn(column);
            // the full path column, added on demand by updateColumns
            extraColumn = new TableColumn(4);
            // The path column is created once with no preferred width, and the same instance is
            // added and removed each time.
            extraColumn.setHeaderValue(tableModel.getColumnName(4));

            // A column margin of 0, together with the hidden grid, leaves no gap between cells;
            // the renderer's padding supplies the spacing.
            setColumnMargin(0);
        }

        /**
         * This updates full path column visibility
         */
        public void updateColumns() {
            // The flag must be set in the table model first, since this method only reads it to
            // decide whether to add or remove the path column.
            if (tableModel.extendedColumns) {
                addColumn(extraColumn);
            } else {
                removeColumn(extraColumn);
            }
        }

        @Override
        public int getColumnCount() {
            // The count comes from the flag and not from the number of columns added, so it
            // matches the table model's column count.
            return tableModel.extendedColumns ? 5 : 4;
        }

    }

}
