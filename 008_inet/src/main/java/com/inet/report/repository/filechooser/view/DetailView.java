/*
 * Shows the resources of the chooser's current folder in a sortable table and reports the user's
 * selection back to the chooser. On a folder change the folder's cache is cleared if it differs
 * from the previous one, and while the panel is showing the inner ResourceModel is loaded through
 * a progress runner and set on the table again, with column widths and sort orders reapplied.
 * Selected view rows are mapped to source rows and published with setCurrentResources. Tag events
 * add or remove a path column, and setFilter narrows the loaded rows by name without fetching
 * again.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.ConfigurationTable;
import com.inet.report.config.gui.swing.SortedTableModel;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.TagListener;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.objects.FilePermissions;
import com.inet.report.repository.filechooser.objects.ResourceLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Shows the resources of a folder in a table.
 */
public class DetailView implements ChooserView, TagListener, FolderListener {

    /**
     * Built on the first getPanel call; until then folderChanged only records the folder.
     */
    private JPanel panel = null;
    private ConfigurationTable table;
    private ResourceModel model;
    private final ChooserState chooser;
    private ContextMenu popupMenu;
    /**
     * Folder from the last folderChanged call; compared with the next one to decide whether
     * clearCache runs.
     */
    private DavFolder currentFolder;

    /**
    *
    * @param chooser the corresponding chooser state
    * @param selectionMode 0 allows multiple selection and approving with a double click, else single selection
    */
    public DetailView(ChooserState chooser, final int selectionMode){

        this.chooser = chooser;

        this.model = new ResourceModel();
        // Widths are applied after every setModel call, including those in buildPanel,
        // reloadFolder and setFilter: name 200, size 50, modified 110, rights 30; the path column,
        // when present, keeps its default width.
        this.table = new ConfigurationTable(){

            /**
             * {@inheritDoc}
             */
            @Override
            public void setModel(TableModel dataModel) {
                super.setModel(dataModel);

                // The table field is still null while the table's constructor calls setModel().
                if(DetailView.this.table!=null){
                     TableColumnModel cm = DetailView.this.table.getColumnModel();

                    TableColumn column = cm.getColumn(0);
                    column.setWidth(200);
                    column.setPreferredWidth(200);

                    column = cm.getColumn(1);
                    column.setWidth(50);
                    column.setPreferredWidth(50);

                    column = cm.getColumn(2);
                    column.setWidth(110);
                    column.setPreferredWidth(110);

                    column = cm.getColumn(3);
                    column.setWidth(30);
                    column.setPreferredWidth(30);
                }
            }
        };
        this.popupMenu = new ContextMenu(chooser);

        // Mode 0 also enables approval by double click in mouseClicked.
        this.table.setSelectionMode(
                selectionMode==0 ?
                    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
                    ListSelectionModel.SINGLE_SELECTION);

        this.table.addMouseListener(new MouseAdapter(){

            /**
            * {@inheritDoc}
            */
            @Override
            public void mousePressed(MouseEvent e){
                Point pt = e.getPoint();

                // A right press selects the row under the pointer first, so the context menu opens
                // for that row.
                if(e.getButton()==MouseEvent.BUTTON3){
                    selectRowAt(pt);
                }

                // The popup trigger is checked on both press and release because platforms report
                // it on different events.
                if (e.isPopupTrigger()){
                    popupMenu.show(e.getComponent(), pt.x, pt.y);
                }
            }

            /**
            * {@inheritDoc}
            */
            @Override
            public void mouseClicked(MouseEvent e) {
                // Double click approves only in mode 0; in single selection mode it does nothing
                // here.
                if(selectionMode==0){
                    if(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2){
                        DetailView.this.chooser.fireApprove();
                    }
                }
                super.mouseClicked(e);
            }

            /**
            * {@inheritDoc}
            */
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()){
                    Point pt = e.getPoint();
                    popupMenu.show(e.getComponent(), pt.x, pt.y);
                }
            }

            private void selectRowAt(Point pt) {
                // With two or more rows selected in multiple mode, a right press leaves the
                // selection as it is, so the menu acts on the whole selection.
                if(DetailView.this.table.getSelectionModel().getSelectionMode()==ListSelectionModel.SINGLE_SELECTION ||
                        DetailView.this.table.getSelectedRowCount()<=1){
                    int row = DetailView.this.table.rowAtPoint(pt);
                    // rowAtPoint gives -1 below the last row, which leaves the selection
                    // untouched.
                    if (row >= 0) {
                        int cr = DetailView.this.table.toModelRow(row);
                        DetailView.this.table.setRowSelectionInterval(cr, cr);
                    }
                }
            }
        });

        // Registration happens in the constructor, before the panel exists, so chooser events can
        // arrive before getPanel has run.
        this.chooser.addFolderListener(this);
        this.chooser.addTagListener(this);
        this.chooser.addFolderSelectionListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public JPanel getPanel() {
        // The panel is created once; later calls return the same instance.
        if(this.panel==null){
            this.buildPanel();
        }

        return this.panel;
    }

    /**
     * Creates the panel with the table.
     */
    private void buildPanel(){

        this.panel = new JPanel(new BorderLayout());

        // With the table field now set, this call also applies the column widths; the casts that
        // follow rely on getModel returning a SortedTableModel.
        this.table.setModel(this.model);

        // Set comparators...
        SortedTableModel sortingModel = (SortedTableModel)this.table.getModel();

        // The first column holds dav resources, so they are sorted by the resource name.
        sortingModel.setComparator(DavResource.class, new Comparator<DavResource>() {

            // Names are compared ignoring case, so "a.rpt" sorts before "B.rpt" even though
            // uppercase comes first by code point.
            public int compareResources(DavResource res1, DavResource res2) {
                return res1.getName().compareToIgnoreCase(res2.getName());
            }

            public int compare(DavResource res1, DavResource res2) {
                return compareResources(res1, res2);
            }
        });

        sortingModel.setComparator(ResourceLocation.class, new Comparator<ResourceLocation>() {

            // Locations are compared by their string form, ignoring case.
            public int compareLocations(ResourceLocation loc1, ResourceLocation loc2) {
                return loc1.toString().compareToIgnoreCase(loc2.toString());
            }

            public int compare(ResourceLocation loc1, ResourceLocation loc2) {
                return compareLocations(loc1, loc2);
            }
        });

        // Action if the enter key is pressed.
        this.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER,0),
                "approve");

        // Renderer for visualizing table cells...
        this.table.setDefaultRenderer(DavResource.class, new DetailViewRenderer(SwingConstants.LEFT));
        // Sizes, dates and permissions align right; names and locations align left.
        this.table.setDefaultRenderer(com.inet.lib.objects.FileSizeObject.class, new DetailViewRenderer(SwingConstants.RIGHT));
        this.table.setDefaultRenderer(DateObject.class, new DetailViewRenderer(SwingConstants.RIGHT));
        this.table.setDefaultRenderer(FilePermissions.class, new DetailViewRenderer(SwingConstants.RIGHT));
        this.table.setDefaultRenderer(ResourceLocation.class, new DetailViewRenderer(SwingConstants.LEFT));

        this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

            @SuppressWarnings("synthetic-access")
            public void valueChanged(ListSelectionEvent e){
                // Intermediate events during a drag are skipped, so the chooser gets one update
                // per finished gesture.
                if(e.getValueIsAdjusting()){
                    return;
                }

                // These are view indices; the sorting model maps each to its source row before
                // column 0 is read.
                int[] rows = table.getSelectedRows();
                DavResource[] selResources = new DavResource[rows.length];

                int index = 0;

                SortedTableModel stm = (SortedTableModel)table.getModel();
                for(int row : rows){

                    int mc = stm.toSourceRow(row);

                    Object obj = stm.getValueAt(mc, 0);
                    // A row without a DavResource leaves a null slot; index still advances, so the
                    // array keeps one slot per selected row.
                    if(obj instanceof DavResource){
                        selResources[index] = (DavResource)obj;

                        // In path mode the parent of each selected resource, when it has one, is
                        // passed to notifyFolderAction as the folder.
                        if(model.showPath){
                            DavFolder tmp = selResources[index].getParent();
                            if(tmp!=null){
                                chooser.notifyFolderAction(null, tmp);
                            }
                        }
                    }

                    index++;
                }

                // Published even when nothing is selected, so clearing the selection also sets an
                // empty array as the chooser's current resources.
                chooser.setCurrentResources(selResources);
            }
        });

        // Handle ctrl + a...
        KeyStroke ctrla = KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

        // The menu shortcut mask makes this Ctrl+A or the platform's equivalent.
        this.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrla, "selectAll");
        this.table.getActionMap().put("selectAll", new AbstractAction(){

                    /**
                     * {@inheritDoc}
                     */
                    public void actionPerformed(ActionEvent e) {
                        // With no rows nothing happens; single selection mode selects just the
                        // first row, otherwise rows 0 to getRowCount()-1 are selected.
                        if(table.getRowCount()>0){
                            if(table.getSelectionModel().getSelectionMode()==ListSelectionModel.SINGLE_SELECTION){
                                table.getSelectionModel().setSelectionInterval(0, 0);
                            }else{
                                table.getSelectionModel().setSelectionInterval(0, table.getRowCount()-1);
                            }
                        }
                    }
                });

        this.panel.add(new JScrollPane(this.table), BorderLayout.CENTER);

        final KeyStroke panelCtrla = KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

        // When the panel itself has focus, the same keystroke runs the table's selectAll action,
        // found through the table's input map.
        this.panel.getInputMap(JComponent.WHEN_FOCUSED).put(panelCtrla, "selectAll");
        this.panel.getActionMap().put("selectAll", new AbstractAction(){

                    /**
                     * {@inheritDoc}
                     */
                    public void actionPerformed(ActionEvent e) {

                        Object actionKey = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(panelCtrla);
                        Action action = table.getActionMap().get(actionKey);

                        // Without a binding in the table the keystroke is ignored.
                        if(action!=null){
                            ((AbstractAction)action).actionPerformed(e);
                        }
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    public void folderChanged(DavFolder parentFolder) {
        // The cache is cleared only on a switch to a different folder; announcing folder A twice
        // in a row clears it once.
        if (parentFolder != null && !parentFolder.equals(this.currentFolder)) {
            parentFolder.clearCache();
        }

        this.currentFolder = parentFolder;
        // Off screen, only the folder is recorded and nothing is loaded.
        if (this.panel != null && this.panel.isShowing()) {
            this.reloadFolder(parentFolder);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void resourcesChanged(DavResource... selectedResources) {
        // Resource changes need no handling in this view.
        return;
    }

    /**
     * {@inheritDoc}
     */
    public void folderOpened(DavFolder selectedFolder) {
        return;
    }

    /**
     * {@inheritDoc}
     */
    public void folderAction(DavFolder folder, Object activeElement) {
        // Only a DavResource can match a row; other active elements are ignored.
        if(activeElement instanceof DavResource){
            DavResource fdr = (DavResource)activeElement;
            SortedTableModel stm = (SortedTableModel)this.table.getModel();
            int[] rows = this.table.getSelectedRows();

            for(int row : rows){
                Object obj = stm.getValueAt(stm.toSourceRow(row), 0);
                if(obj instanceof DavResource && ((DavResource)obj).equals(fdr)){
                    // Removing and re-adding the same row fires selection events, so the listener
                    // in buildPanel publishes the selection to the chooser again.
                    this.table.getSelectionModel().removeSelectionInterval(row, row);
                    this.table.getSelectionModel().addSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Reloads the table model with the content of the given folder and clears the selection.
     * @param parentFolder the folder to show
     */
    public void reloadFolder(DavFolder parentFolder){

        // The selection is cleared and the chooser told nothing is current before loading, so no
        // resources from the old folder stay current.
        this.table.getSelectionModel().clearSelection();

        this.chooser.notifyFolderAction(null, null);
        this.chooser.setCurrentResources((DavResource[])null);

        // load waits for the progress runner's result before returning.
        this.model.load(parentFolder);
        // Setting the model again refreshes the table and reapplies the column widths.
        this.table.setModel(this.model);

        SortedTableModel stm = (SortedTableModel)this.table.getModel();
        // Re-setting each column's current sort puts the fresh rows in the same order as before.
        for(int i=0;i<stm.getColumnCount();i++){
            stm.setColumnSort(i, stm.getColumnSort(i));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void tagsChanged(List newTags) {
        // Path mode adds column 4; the structure change makes the table rebuild its columns, since
        // ResourceModel ignores listeners.
        this.model.setShowPath(true);

        SortedTableModel stm = (SortedTableModel)this.table.getModel();

        stm.fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void onClose() {
        // Back to four columns, rebuilt the same way.
        this.model.setShowPath(false);

        SortedTableModel stm = (SortedTableModel)this.table.getModel();

        stm.fireTableStructureChanged();
    }

    public void setFilter(String filter){
        // Filtering works on the rows already loaded; nothing is fetched again.
        model.applyFilter(filter);

        SortedTableModel stm = (SortedTableModel)this.table.getModel();
        // The structure change and the new setModel call refresh the rows and restore the column
        // widths.
        stm.fireTableStructureChanged();

        this.table.setModel(this.model);
        // In multiple mode the first row is selected after filtering when any row remains; single
        // mode selects nothing here.
        if(table.getSelectionModel().getSelectionMode()!=ListSelectionModel.SINGLE_SELECTION){
            if(model.getRowCount() > 0){
                table.getSelectionModel().setSelectionInterval(0, 0);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        return Messages.getText("gui.label.detailview");
    }

    /**
     * Table model with the resources of the current folder.
     */
    private class ResourceModel implements TableModel{

        /**
         * Rows currently shown, the loaded resources that pass the filter; null until a load
         * returns a list.
         */
        private java.util.List rows = null;

        /** Whether the path column is shown */
        private boolean showPath = false;

        /**
         * All resources of the folder, before filtering
         */
        private List allRows;

        /**
         * Last filter, kept so the next load applies it again.
         */
        private String filter;

        /**
         * Loads the resources of the given folder and applies the current filter.
         *
         * @param parent the folder to load
         */
        public void load(DavFolder parent){
            FolderLoadTask flt = new FolderLoadTask(parent);
            // The progress display is attached to the table when it is visible, otherwise to the
            // owner of the chooser's dialog.
            ProgressRunner pr = new ProgressRunner(DetailView.this.table.isShowing() ? DetailView.this.table : DetailView.this.chooser.getDialog().getOwner(), flt);
            try{
                // If the task is interrupted or fails, rows keeps whatever it held before.
                this.rows = (List)pr.call();
            }catch(InterruptedException e){
                // Do nothing
            }catch(ExecutionException e){
                BaseUtils.error(e);
            }

            // A separate copy is needed because applyFilter clears rows in place and refills it
            // from allRows; sharing one list would lose the unfiltered resources.
            allRows = new ArrayList();

            if(this.rows!=null){
                allRows.addAll(rows);
            }

            applyFilter(filter);
        }

        /**
         * Keeps only the resources whose name contains the filter, ignoring case.
         *
         * @param filter the filter, null or empty keeps all resources
         */
        public void applyFilter(String filter){

            this.filter = filter;

            // With no list loaded there is nothing to filter, but the filter is still remembered.
            if(rows!=null){

                rows.clear();

                if(allRows!=null){
                    for(Iterator it=allRows.iterator();it.hasNext();){
                        DavResource res = (DavResource)it.next();
                        // Name and filter are both lowercased and the filter wrapped in '*', so
                        // filter "rep" keeps "MyReport.rpt".
                        if(filter != null && filter.length() != 0 && !StringFunctions.likeCaseSensitive(res.getName().toLowerCase(), "*"+filter.toLowerCase()+"*")){
                            continue;
                        }
                        rows.add(res);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void addTableModelListener(TableModelListener l){
            // Listeners are ignored
        }

        /**
         * {@inheritDoc}
         */
        public Class getColumnClass(int columnIndex){
            // These classes pick the renderers and comparators registered in buildPanel; column 4
            // is only shown in path mode.
            switch(columnIndex){
            case 0:
                return DavResource.class;
            case 1:
                return com.inet.lib.objects.FileSizeObject.class;
            case 2:
                return DateObject.class;
            case 3:
                return FilePermissions.class;
            case 4:
                return ResourceLocation.class;
            default:
                return Object.class;
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount(){
            return this.showPath ? 5 : 4;
        }

        /**
         * {@inheritDoc}
         */
        public String getColumnName(int columnIndex){
            switch(columnIndex){
            case 0:
                return Messages.getText("gui.label.name");
            case 1:
                return Messages.getText("gui.label.size");
            case 2:
                return Messages.getText("gui.label.modified");
            case 3:
                return Messages.getText("gui.label.rights");
            case 4:
                return Messages.getText("gui.label.path");
            default:
                return null;
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount(){
            return this.rows==null ? 0 : this.rows.size();
        }
        
        /**
         * {@inheritDoc}
         */
        public Object getValueAt(int rowIndex, int columnIndex){
            try{

                // Indices past the end give null instead of an exception.
                if(this.rows == null || rowIndex >= this.rows.size()){
                    return null;
                }

                Object obj;
                DavResource res = (DavResource)this.rows.get(rowIndex);
                switch(columnIndex){
                case 0:
                    obj = this.rows.get(rowIndex);
                    break;
                case 1:
                    obj = new FileSizeObject(((DavResource)this.rows.get(rowIndex)).getLength(), Locale.getDefault());
                    break;
                case 2:
                    Date modified = ((DavResource)this.rows.get(rowIndex)).getLastModifiedDate();
                    // A missing date stays null, so the cell renders empty.
                    if(modified == null){
                        obj = modified;
                    } else {
                        obj = new com.inet.lib.objects.DateObject(modified, Locale.getDefault());
                    }
                    break;
                case 3:
                    obj = new FilePermissions(res.getPermission());
                    break;
                case 4:
                    obj = new ResourceLocation(res);
                    break;
                default:
                    obj = null;
                    break;
                }

                return obj;
            } catch (IllegalStateException e) {
                return null;
            }
        }

        /**
         * {@inheritDoc}
         */
        public boolean isCellEditable(int arg0, int arg1){
            // Cells are read-only, which is why setValueAt does nothing.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public void removeTableModelListener(TableModelListener l){
            // Nothing to listen to
        }

        /**
         * {@inheritDoc}
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex){
            return;
        }

        /**
         * Shows or hides the path column.
         *
         * @param b true to show the path column
         */
        public void setShowPath(boolean b){
            this.showPath = b;
        }
    }

    /**
     * Cell renderer with a fixed horizontal alignment.
     */
    private static class DetailViewRenderer extends DefaultTableCellRenderer{

        /**
         * One of the SwingConstants alignments, such as LEFT or RIGHT.
         */
        private final int alignment;

        /**
         * Creates a new instance of DetailViewRenderer
         *
         * @param aligment the horizontal alignment
         */
        public DetailViewRenderer(int aligment){
            super();
            this.alignment = aligment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column){
            Component c = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            if(c instanceof JLabel){
                JLabel lbl = (JLabel)c;

                lbl.setHorizontalAlignment(this.alignment);
                // The padding wraps the border the superclass set during this call, so it does not
                // pile up across calls on this shared renderer.
                lbl.setBorder(
                new CompoundBorder(
                    new EmptyBorder(new Insets(1, 4, 1, 4)),
                    lbl.getBorder()));

                if(value instanceof FilePermissions){
                    Font font = lbl.getFont();
                    // A fixed-width font keeps the permission strings aligned within their column.
                    lbl.setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
                }

                // Locations are shown with a leading slash
                if(value instanceof ResourceLocation){
                    lbl.setText("/" + lbl.getText());
                }
            }

            return c;
        }
    }
}
