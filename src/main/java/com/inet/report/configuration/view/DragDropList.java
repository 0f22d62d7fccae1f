/*
 * Shows the configurations of one scope as a single-column table next to a label naming that
 * scope, and lets the user move configurations into this scope by drag and drop or rename them by
 * editing a cell. If the scope is writable at construction, a drop target on the table reads the
 * dragged string "scopename::configname". It refuses malformed data or data from this same scope.
 * On a drop it moves the configuration from its source scope into this one and puts it at the top
 * of the model. Both drops and renames tell listeners by firing a "ConfigurationChanges" property
 * change. The inner renderer and editor read this list's scope and active-config flag.
 */
package com.inet.report.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.configuration.util.ConfigUtils;
import com.inet.report.configuration.util.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A table representing the configuration in a certain scope
 *
 */
public class DragDropList extends JPanel {

    private static final long serialVersionUID = 1L;

    private JLabel scopeLabel;

    private JTable dataTable;

    /**
     * Rows added by drops hold Configuration objects, not strings, so the renderer and editor both
     * check the value's type before treating it as a configuration.
     */
    private DefaultTableModel dataModel;

    /**
     * Normal table border, put back when a drag leaves the table or a drop ends; hoverBorder below
     * replaces it while a drag is over the table.
     */
    private Border tableBorder;

    private LineBorder hoverBorder = new LineBorder(new Color(44, 91, 247), 1);

    /**
     * Scope number of this list and the destination of every drop and rename; it is compared
     * against the numeric source scopes 1, 2 and 4 worked out from dragged data.
     */
    private final int desScope;

    /**
     * Read by ConfigTableCellRenderer to decide whether the current configuration is highlighted.
     */
    private final boolean showActiveConfig;

    /**
     * @param scope the scope of this list
     * @param showActiveConfig if true the active configuration will be shown
     */
    public DragDropList(final int scope, boolean showActiveConfig) {
        this.showActiveConfig = showActiveConfig;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Transparent holder that lets the table fill all the space to the east of the scope
        // label.
        final JPanel dragCell = new JPanel();
        dragCell.setOpaque(false);
        setLayout(new BorderLayout(10, 0));
        add(dragCell, BorderLayout.CENTER);

        // The label text comes from the scope and the operating-system user name, and the same
        // text is used as the column header below.
        scopeLabel = new JLabel(
                                GUIUtils.scopeToString(scope,
                                                       System.getProperty("user.name")));
        scopeLabel.setName("DragDropList_scopeLabel");
        scopeLabel.setOpaque(false);
        scopeLabel.setVerticalAlignment(SwingConstants.TOP);
        add(scopeLabel, BorderLayout.WEST);

        desScope = scope;
        dataModel = new DefaultTableModel(new String[] {GUIUtils.scopeToString(scope,
                                                                               System.getProperty("user.name"))},
                                          0) {
            // Writability is asked again on each edit attempt, so a scope that turns read-only
            // later cannot be edited.
            @Override
            public boolean isCellEditable(int row, int column) {
                if (ConfigurationManager.isWriteable(desScope)) {
                    return super.isCellEditable(row, column);
                }
                return false;
            }
        };
        dataTable = new JTable(dataModel) {

            private static final long serialVersionUID = 1L;

            // Placeholder text, loaded once, painted when the model has no rows.
            private String lbl = MsgAdmin.getInstance().getMsg("config.noConfigInCurrentScope");

            // Keeps an empty table at least one row high so the placeholder has room. With 0 rows
            // the height is raised to the 20 pixel row height set below.
            @Override
            public Dimension getPreferredSize() {
                final Dimension prefSize = super.getPreferredSize();
                prefSize.height = Math.max(prefSize.height, dataTable.getRowHeight());
                return prefSize;
            }

            // Paints the table normally, then draws the placeholder in italic grid color when
            // empty. The baseline is height/2 - fontHeight/2 + ascent, which centers the text box
            // vertically: height 20, font height 16, ascent 12 gives a baseline at 14.
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if (getModel().getRowCount() == 0) {
                    final Graphics2D g2 = (Graphics2D)g;
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(getGridColor());
                    g.setFont(g.getFont().deriveFont(Font.ITALIC));
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString(lbl, 5,
                                 getHeight() / 2 - (fm.getHeight()) / 2 + fm.getAscent());
                }
            }
        };
        dataTable.setName("DragDropList_dataTable");
        dataTable.setRowHeight(20);
        dataTable.setAutoscrolls(true);
        dataTable.setOpaque(false);

        // The outline uses the grid color so it matches the cell lines, and drop handling restores
        // this same border object.
        tableBorder = new LineBorder(dataTable.getGridColor(), 1);
        dataTable.setBorder(tableBorder);
        // DefaultTableModel reports Object as each column's class, so this renderer draws every
        // cell.
        dataTable.setDefaultRenderer(Object.class, new ConfigTableCellRenderer());
        dataTable.getColumnModel().getColumn(0).setCellEditor(new ConfigTableCellEditor());
        dragCell.setLayout(new BorderLayout());
        dragCell.add(dataTable, BorderLayout.CENTER);
        dataTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        dataTable.getTableHeader().setResizingAllowed(false);
        dataTable.getTableHeader().setReorderingAllowed(false);

        // Dragging, dropping and the move cursor are only set up if the scope is writable now;
        // otherwise the list stays display-only with no drop target.
        if (ConfigurationManager.isWriteable(scope)) {
            // Shows a move cursor only while there are rows to drag.
            dataModel.addTableModelListener(new TableModelListener() {

                @Override
                public void tableChanged(TableModelEvent e) {
                    if (dataModel.getRowCount() == 0) {
                        dataTable.setCursor(Cursor.getDefaultCursor());
                    }
                    else
                        dataTable.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            });

            dataTable.setDragEnabled(true);
            // Drops may land on a row or between rows, but handleDTDE always inserts at the top
            // regardless of position.
            dataTable.setDropMode(DropMode.ON_OR_INSERT_ROWS);

            DropTargetListener dtl = new DropTargetListener() {
                @Override
                public void dropActionChanged(DropTargetDragEvent event) {
                    // Repaints the table by telling listeners all data changed; the model content
                    // is untouched.
                    dataModel.fireTableDataChanged();
                }

                @Override
                public void drop(DropTargetDropEvent event) {
                    // The hover border is cleared first so it goes away whether the drop is
                    // accepted or refused.
                    dataTable.setBorder(tableBorder);
                    try {
                        String msg = (String)event.getTransferable().getTransferData(DataFlavor.stringFlavor);
                        if (!checkDropAllowed(msg)) {
                            event.rejectDrop();
                        }
                        else {
                            // The drop must be accepted before handleDTDE reads the data and
                            // reports completion.
                            event.acceptDrop(event.getDropAction());
                            handleDTDE(event);
                        }
                    } catch (UnsupportedFlavorException e) {
                        e.printStackTrace();
                        event.rejectDrop();
                    } catch (IOException e) {
                        e.printStackTrace();
                        event.rejectDrop();
                    }
                }

                /**
                 * @param msg the dragged data in the form "scopename::configname"
                 * @return true if the data is well formed and comes from another scope
                 */
                private boolean checkDropAllowed(String msg) {
                    // Splitting "a::cfg" gives two parts and is checked further. Anything with no
                    // separator or more than one, such as "a::b::c", is refused. Only the names of
                    // scopes 1 and 2 are recognized. So if this list is scope 4, data naming any
                    // other scope maps to 4 and is refused as coming from the same scope.
                    final String[] data = msg.split("::");
                    if (data.length == 2) {
                        final String scopename = data[0];
                        // unknown scope names are treated as scope 4
                        int scopeSrc = 4;
                        if (scopename.equals(ConfigurationManager.getScopeName(1))) {
                            scopeSrc = 1;
                        }
                        else if (scopename.equals(ConfigurationManager.getScopeName(2))) {
                            scopeSrc = 2;
                        }

                        if (scopeSrc != desScope) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void dragOver(DropTargetDragEvent event) {
                    String msg;
                    try {
                        msg = (String)event.getTransferable().getTransferData(DataFlavor.stringFlavor);
                        if (!checkDropAllowed(msg)) {
                            event.rejectDrag();
                        }
                    } catch (UnsupportedFlavorException e) {
                        e.printStackTrace();
                        event.rejectDrag();
                    } catch (IOException e) {
                        e.printStackTrace();
                        event.rejectDrag();
                    }
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    dataTable.setBorder(tableBorder);
                }

                @Override
                public void dragEnter(DropTargetDragEvent event) {
                    // The hover border is set before the check, so it shows even for data that is
                    // then refused.
                    dataTable.setBorder(hoverBorder);
                    String msg;
                    try {
                        msg = (String)event.getTransferable().getTransferData(DataFlavor.stringFlavor);
                        if (!checkDropAllowed(msg)) {
                            event.rejectDrag();
                        }
                    } catch (UnsupportedFlavorException e) {
                        e.printStackTrace();
                        event.rejectDrag();
                    } catch (IOException e) {
                        e.printStackTrace();
                        event.rejectDrag();
                    }
                }
            };
            // The listener is attached to the table by the DropTarget created for it; all drop
            // handling goes through dtl.
            setDropTarget(new DropTarget(dataTable, dtl));
        }
    }

    /**
     * @return the scopeLabel
     */
    public JLabel getScopeLabel() {
        return scopeLabel;
    }

    /**
     * @return the dataTable
     */
    public JTable getTable() {
        return dataTable;
    }

    /**
     * @return the model
     */
    public DefaultTableModel getModel() {
        // Cast from the table's model, which is dataModel unless someone replaces it through
        // getTable.
        return (DefaultTableModel)dataTable.getModel();
    }

    private void fireEvent() {
        // Old value false and new value true always differ, so the event is always delivered to
        // listeners.
        firePropertyChange("ConfigurationChanges", false, true);
    }

    /**
     * removes all content of the table
     */
    public void removeTableContent() {
        // Rows are removed from the last index down, so removing one never shifts the indices
        // still to be visited.
        if (getModel().getRowCount() > 0) {
            for (int i = getModel().getRowCount() - 1; i >= 0; i--) {
                getModel().removeRow(i);
                getModel().fireTableRowsDeleted(i, i);
            }
        }
        getModel().fireTableDataChanged();
    }

    /**
     * Called only after the drop was accepted and checkDropAllowed passed. It parses the string
     * again to get the source scope and name, then moves the configuration with rename across
     * scopes.
     */
    private void handleDTDE(DropTargetDropEvent event) throws SecurityException,
                                                      HeadlessException {
        final Transferable tr = event.getTransferable();
        try {

            final String msg = (String)tr.getTransferData(DataFlavor.stringFlavor);
            final String[] data = msg.split("::");
            if (data.length == 2) {
                final String scopename = data[0];
                // unknown scope names are treated as scope 4
                int scopeSrc = 4;
                if (scopename.equals(ConfigurationManager.getScopeName(1))) {
                    scopeSrc = 1;
                }
                else if (scopename.equals(ConfigurationManager.getScopeName(2))) {
                    scopeSrc = 2;
                }
                String confName = data[1];

                try {
                    // If the destination has no configuration of that name it keeps its name.
                    // Otherwise ConfigUtils supplies a free name in this scope and the move uses
                    // that.
                    if (ConfigurationManager.getInstance().get(desScope,
                                                               confName) == null) {
                        ConfigurationManager.getInstance().rename(scopeSrc,
                                                                  confName,
                                                                  desScope,
                                                                  confName);
                        // The moved configuration is fetched again from the destination scope,
                        // flushed to persist it, and inserted at row 0 so new entries appear at
                        // the top.
                        Configuration config = ConfigurationManager.getInstance().get(desScope,
                                                                                      confName);
                        config.flush();
                        dataModel.insertRow(0, new Object[] {config});
                    }
                    else {
                        String nextName = ConfigUtils.getAvailableConfigName(desScope,
                                                                             confName);
                        ConfigurationManager.getInstance().rename(scopeSrc,
                                confName,
                                desScope,
                                nextName);
                        Configuration config = ConfigurationManager.getInstance().get(desScope,
                                                                                      nextName);
                        config.flush();
                        dataModel.insertRow(0, new Object[] {config});
                    }
                    // Moving into scope 4 also shows an information dialog.
                    if (desScope == 4) {
                        JOptionPane.showMessageDialog(DragDropList.this,
                                                      MsgAdmin.getInstance()
                                                              .getMsg("config.edit.create.temp.designer"));
                    }
                    event.dropComplete(true);

                } catch (SecurityException e) {
                    e.printStackTrace();
                    // A failed rename or flush ends the drop as unsuccessful and inserts no row.
                    event.dropComplete(false);
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                    event.dropComplete(false);
                }
            }
            else {
                event.dropComplete(false);
            }
            // Runs after every path of the inner try, success or failure, but not after a flavor
            // or I/O error reading the data.
            dataModel.fireTableDataChanged();
            fireEvent();
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
            event.dropComplete(false);
        } catch (IOException e) {
            e.printStackTrace();
            event.dropComplete(false);
        }
    }

    /**
     * Renders the cell, marking the active configuration
     *
     * @see DragDropList#showActiveConfig
     */
    public class ConfigTableCellRenderer extends JPanel implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * Used only to get the look-and-feel colors, font and selection state for the cell; those
         * are then copied onto a fresh label.
         */
        private DefaultTableCellRenderer defaultRenderer;

        public ConfigTableCellRenderer() {
            defaultRenderer = new DefaultTableCellRenderer();
            setOpaque(true);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                                          boolean isSelected,
                                                                          boolean hasFocus, int row,
                                                                          int column) {
            // One panel instance renders every cell, so the labels left from the previous cell
            // must be removed first.
            this.removeAll();
            final JLabel lbl = (JLabel)defaultRenderer.getTableCellRendererComponent(table,
                                                                                                  value,
                                                                                                  isSelected,
                                                                                                  hasFocus,
                                                                                                  row,
                                                                                                  column);
            lbl.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));

            // Any value shows its toString, or an empty text for null. A Configuration shows its
            // name below instead.
            final JLabel main = new JLabel(value == null ? "" : value.toString());
            GUIUtils.copyLabelAttributes(lbl, main);
            add(main, BorderLayout.CENTER);
            if (value instanceof Configuration) {
                Configuration config = (Configuration)value;
                main.setText(config.getName());

                if (showActiveConfig) {
                    // Only when showActiveConfig is set is the current configuration marked: bold
                    // text, an added label at the east, and the active color unless the row is
                    // selected, which keeps the selection background.
                    if (ConfigurationManager.getInstance().getCurrent().equals(config)) {
                        main.setFont(main.getFont().deriveFont(Font.BOLD));
                        if (!isSelected) {
                            main.setBackground(ConfigUtils.COLOR_ACTIVE);
                        }
                        final JLabel info = new JLabel(MsgAdmin.getInstance().getMsg("config_select.activeConf"));
                        GUIUtils.copyLabelAttributes(main, info);
                        add(info, BorderLayout.EAST);
                    }
                }
            }
            return this;
        }
    }

    /**
     * A {@link DefaultCellEditor} for the {@link DragDropList}
     */
    public class ConfigTableCellEditor extends DefaultCellEditor implements FocusListener {

        private static final long serialVersionUID = 1L;

        public ConfigTableCellEditor() {
            super(new JTextField());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            // The edited Configuration is kept as the field's "config" client property so
            // getCellEditorValue knows which configuration to rename.
            if (value instanceof Configuration) {
                ((JTextField)editorComponent).setText(((Configuration)value).getName());
                ((JTextField)editorComponent).putClientProperty("config", value);
            }
            else {
                ((JTextField)editorComponent).setText("");
            }

            // The focus listener is added at each edit start and removed in stopCellEditing, so
            // leaving the field commits the edit and listeners do not pile up.
            editorComponent.addFocusListener(this);
            return editorComponent;
        }

        @Override
        public void focusLost(FocusEvent e) {
            stopCellEditing();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public boolean stopCellEditing() {
            // Detach before committing so this editor's listener count stays at zero between
            // edits.
            editorComponent.removeFocusListener(this);
            return super.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue() {
            Configuration currentConf = (Configuration)((JTextField)editorComponent).getClientProperty("config");
            ConfigurationManager manager = ConfigurationManager.getInstance();
            try {
                String oldName = currentConf.getName();
                String newName = ((JTextField)editorComponent).getText();

                if (ConfigurationManager.getInstance().get(desScope, oldName) == null) {
                    return currentConf;
                }
                else if (!oldName.equals(newName)) {
                    if (ConfigurationManager.getInstance().get(desScope, newName) == null) {
                        manager.rename(desScope, oldName, desScope, newName);
                        currentConf = manager.get(desScope, newName);
                        currentConf.flush();
                        // The property change is fired later on the event thread, after the
                        // current edit has finished.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                firePropertyChange("ConfigurationChanges", false, true);
                            }
                        });
                    }
                    else {
                        currentConf = manager.get(desScope, oldName);
                        JOptionPane.showMessageDialog(null,
                                                      currentConf
                                                              + " "
                                                              + MsgAdmin.getInstance()
                                                                        .getMsg("reverted"),
                                                      MsgAdmin.getInstance().getMsg("error"),
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }

            } catch (BackingStoreException ex) {
                JOptionPane.showMessageDialog(null,
                                              currentConf + " "
                                                      + MsgAdmin.getInstance().getMsg("reverted"),
                                              MsgAdmin.getInstance().getMsg("error"),
                                              JOptionPane.ERROR_MESSAGE);
            }

            return currentConf;
        }
    }
}
