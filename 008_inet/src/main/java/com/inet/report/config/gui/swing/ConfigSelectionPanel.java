/*
 * Shows the configurations of one type in a sorted table backed by ConfigurationManager,
 * optionally next to a column of command buttons. The buttons exist only when editing is allowed;
 * each carries a name as its action id and forwards clicks to the ActionListener passed in, while
 * this panel only decides which buttons are enabled. Construction and each completed selection
 * change recompute those states from the selection count, the active flag of the selected row and
 * whether ConfigurationManager can read and write the type. A private renderer draws both columns,
 * marking the active configuration in bold and showing a faded hint for empty descriptions.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel displaying the list of configurations of a given type - "ConfName" and "ConfDesc".
 * Optionally it offers buttons to create, edit, delete, duplicate, import, export
 * and activate configurations.
 */
public class ConfigSelectionPanel extends JPanel implements ListSelectionListener {


    // gui elements
    private ConfigurationTable configTable;
    /**
     * Stay null unless allowEdit is set; updateButtonStates returns early in that case, so these
     * buttons are never touched.
     */
    private JButton  editButton, deleteButton, duplicateButton, exportButton, activateButton;
    private JButton  newButton, importButton;

    /**
     * Passed to ConfigurationManager for the table model and for the readable and writeable
     * checks.
     */
    private int configType;
    private final ActionListener actionListener;
    private ConfigurationTableModel tableModel;
    private final boolean allowEdit;
    /**
     * When false, the activate button is not shown and no row is highlighted as active.
     */
    private boolean activatable;

    /**
     * Creates new instance of Configuration Panel for given config type.
     * @param actionListener {@link ActionListener}
     */
    ConfigSelectionPanel(ActionListener actionListener, int configType, boolean allowEdit, boolean activatable) {
        super(new BorderLayout());
        this.actionListener = actionListener;
        this.configType = configType;
        this.allowEdit = allowEdit;
        this.activatable = activatable;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        createMainPanel();
    }

    /**
     * Creates the GUI layout and building blocks.
     */
    private void createMainPanel() {
        // creating configuration table
        tableModel = new ConfigurationTableModel(ConfigurationManager.getInstance(), configType);
        configTable = new ConfigurationTable(tableModel);

        TableColumn columnConfig = configTable.getColumnModel().getColumn(0);
        columnConfig.setIdentifier("confname");
        // The column identifiers let the renderer find the name column through
        // getColumnIndex("confname").
        columnConfig.setCellRenderer(new ConfigurationTableCellRenderer(tableModel, configTable));
        TableColumn columnConfigDescr = configTable.getColumnModel().getColumn(1);
        columnConfigDescr.setIdentifier("confdescr");
        columnConfigDescr.setCellRenderer(new ConfigurationTableCellRenderer(tableModel, configTable));

        // Single selection applies when editing is off; with editing it is widened below, so
        // several rows can be deleted or exported together.
        configTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jSPServerTable = new JScrollPane(configTable);
        jSPServerTable.setPreferredSize(new Dimension( 600, 300));

        if (allowEdit) {
            // selection list and buttons
            configTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // The listener only drives button states, so it is registered only when buttons exist.
            configTable.getSelectionModel().addListSelectionListener(this);

            // Seven grid rows fit all seven buttons; when activate is hidden the last cell stays
            // empty and the buttons keep the same size.
            JPanel jPLeft = new JPanel(new GridLayout(7, 1, 5, 10));

            jPLeft.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            newButton = createButton(Localizer.translate("config_select.new"),  "new");
            jPLeft.add(newButton);


            editButton = createButton(Localizer.translate("config_select.edit"),  "edit");
            jPLeft.add(editButton);

            deleteButton = createButton(Localizer.translate("config_select.delete"), "delete");
            jPLeft.add(deleteButton);

            duplicateButton = createButton(Localizer.translate("config_select.duplicate"), "duplicate");
            jPLeft.add(duplicateButton);

            importButton = createButton( Localizer.translate("config_select.import"),  "import");
            jPLeft.add(importButton);

            exportButton = createButton( Localizer.translate("config_select.export"),  "export");
            jPLeft.add(exportButton);

            // Created even when it is hidden, so updateButtonStates can call setEnabled on it
            // without a null check.
            activateButton = createButton(Localizer.translate("config_select.activate"), "activate");
            if (activatable ) {
                jPLeft.add(activateButton);
            }

            JPanel floatingPanel = new JPanel(new BorderLayout(0,0));
            // NORTH keeps the buttons at their preferred height at the top, and the empty CENTER
            // panel takes the remaining space.
            floatingPanel.add(jPLeft, BorderLayout.NORTH);
            floatingPanel.add(new JPanel(), BorderLayout.CENTER);

            add(floatingPanel, BorderLayout.EAST);
        }
        add(jSPServerTable, BorderLayout.CENTER);
        // Sets the initial states while nothing is selected.
        updateButtonStates();
    }

    public void valueChanged(ListSelectionEvent lse) {
        // Skips intermediate events during a drag selection, so the states are recomputed once per
        // change.
        if (!lse.getValueIsAdjusting()) {
            updateButtonStates();
        }
    }

    public ConfigurationTable getConfigTable() {
        return configTable;
    }

    public ConfigurationTableModel getTableModel() {
        return tableModel;
    }

    public int getConfigType() {
        return configType;
    }

    /**
     * Updates the enabled state of the buttons.
     */
    protected void updateButtonStates() {
        // Without editing there are no buttons to update.
        if (!allowEdit) {
            return;
        }
        boolean isEditable = false;
        boolean isDeletable = false;
        boolean isDuplicatable = false;
        boolean isActivateable = false;
        int selRow = 0;

        // Example: one selected inactive row enables edit, delete, duplicate and activate; two
        // rows enable only delete and export, since edit, duplicate and activate need exactly one
        // row.
        if (configTable.getSelectedRowCount() > 0) {
            // selection is present
            isDeletable = true;
            isDuplicatable = false;
            if (configTable.getSelectedRowCount() <= 1) {// only one selected
                isEditable = true;
                isDuplicatable = true;
                // ConfigurationTable.getSelectedRow already returns the base model row.
                if (!((ConfigurationTableModel) ((SortedTableModel) configTable.getModel()).getBaseModel())
                        .isActive(configTable.getSelectedRow())) {
                    // Activate is offered only for a single row that is not already active.
                    isActivateable = true;
                }
            }
        }
        // Duplicate is also disabled when ConfigurationManager can write neither type 1 nor type 2
        // and the panel is not activatable.
        if (((!ConfigurationManager.isWriteable(1))
                && (!ConfigurationManager.isWriteable(2))) && !activatable) {
            isDuplicatable = false;
        }
        // New and import need the type to be both writable and readable; otherwise edit and delete
        // are switched off as well, whatever the selection.
        if (ConfigurationManager.isWriteable(configType)
            && ConfigurationManager.isReadable(configType)) {
            newButton.setEnabled(true);
            importButton.setEnabled(true);
        } else {
            isEditable = false;
            newButton.setEnabled(false);
            importButton.setEnabled(false);
            isDeletable = false;
        }
        // Export needs only read access and a non-empty selection, so it stays available for
        // read-only types.
        boolean isExportable = (ConfigurationManager.isReadable(configType)
                                && (configTable.getSelectedRowCount() > 0)) ? true : false;

        editButton.setEnabled(isEditable);
        deleteButton.setEnabled(isDeletable);
        duplicateButton.setEnabled(isDuplicatable);
        exportButton.setEnabled(isExportable);
        activateButton.setEnabled(isActivateable);
    }

    /***
     * Creates button
     * @param buttonText
     * @param buttonAction
     * @return the new button
     */
    protected JButton createButton(String buttonText, String buttonAction) {
        JButton button = new JButton(buttonText);
        button.setName(buttonAction);
        // Clicks go to the external listener, which identifies the button by the name set here.
        button.addActionListener(actionListener);
        return button;
    }

    /**
     * Selects configuration in the table
     * @param newConfName
     */
    public void selectConfiguration(String newConfName) {
        // Scans view rows and compares column 0 using equals; the first match replaces the current
        // selection and is scrolled into view. If nothing matches, the selection is left
        // unchanged.
        for (int row = 0; row < configTable.getRowCount(); row++) {
            if (configTable.getValueAt(row, 0).equals(newConfName)) {
                configTable.getSelectionModel().setSelectionInterval(row, row);
                Rectangle cellRect = configTable.getCellRect(row, 0, true);
                configTable.scrollRectToVisible(cellRect);
                break;
            }
        }
    }

    /**
     * Table cell renderer for configurations table.
     */
    private class ConfigurationTableCellRenderer extends JPanel implements TableCellRenderer {

        private Font                   boldFont                        = null;
        private ConfigurationTableModel tableModel;
        private JLabel                 activeLabel;
        /**
         * Holds the add-description prompt only when the type is writable; otherwise it stays an
         * empty label, so blank descriptions show nothing.
         */
        private JLabel                 hintLabel                       = new JLabel();
        /**
         * Replaced in the constructor by a faded version of the table's foreground color.
         */
        private Color                  hintColor                       = UIManager.getColor("Table.foreground"); //$NON-NLS-1$
        private Color                  foregroundColor                 = UIManager.getColor("Table.foreground"); //$NON-NLS-1$
        private ConfigurationTable table                           = null;

        public ConfigurationTableCellRenderer(ConfigurationTableModel tableModel, ConfigurationTable table) {
            super(new BorderLayout());
            this.tableModel = tableModel;
            this.table = table;
            // Bold variant of the panel's font, used for the active configuration and its marker
            // label.
            boldFont = new Font(getFont().getFamily(), Font.BOLD, getFont().getSize());
            activeLabel = new JLabel(Localizer.translate("config_select.activeConf")); //$NON-NLS-1$
            activeLabel.setFont(boldFont);
            if ( ConfigurationManager.isWriteable(configType) ) {
                hintLabel = new JLabel(Localizer.translate("config_select.addDescr")); //$NON-NLS-1$
            }
            hintLabel.setOpaque(false);
            activeLabel.setOpaque(false);
            setOpaque(true);
            // Colors come from the given table and replace the UIManager defaults set above.
            foregroundColor = table.getForeground();
            hintColor = fadeColor(foregroundColor);
        }

        /**
         * Computes a faded hint color from the foreground color.
         * @param color
         * @return the faded color, black if the given color is null
         */
        private Color fadeColor(Color color) {
            if (color == null) {
                return new Color(0, 0, 0);
            }
            float fade = 0.7f;
            // Each channel becomes the inverse of the foreground channel, scaled by 0.7, as a
            // float from 0 to 1. For example, black (0,0,0) gives 0.7 per channel, a gray of about
            // 179, while white gives black.
            float r = (255 - foregroundColor.getRed()) / 255.0f * fade;
            float g = (255 - foregroundColor.getGreen()) / 255.0f * fade;
            float b = (255 - foregroundColor.getBlue()) / 255.0f * fade;

            return new Color(r, g, b);
        }

        /**
         * Cell renderer to distinguish active configuration from not active.
         */
        public Component getTableCellRendererComponent(JTable tab, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // The same panel is returned for every cell, so the children added for the previous
            // cell must be removed first.
            this.removeAll();
            if (value == null) {
                value = ""; //$NON-NLS-1$
            }
            JLabel mainLabel = new JLabel(value.toString());
            mainLabel.setOpaque(false);
            if (tab.getValueAt(row, 0).toString() instanceof String) {

                // toModelRow maps the view row to a model row because the table may be sorted.
                // Both columns of the active row are bold, but only the name column gets the
                // marker on the right.
                if (activatable && tableModel.isActive(table.toModelRow(row))) {
                    mainLabel.setFont(boldFont);
                    if (column == tab.getColumnModel().getColumnIndex("confname")) {
                        // display active label
                        this.add(activeLabel, BorderLayout.EAST);
                    }
                }
                boolean displayAsHint = false;

                // Only non-name columns can show a hint: a blank or whitespace-only value is
                // replaced by hintLabel.
                if (column != tab.getColumnModel().getColumnIndex("confname")) {
                    if ((value == null) || (value.toString().trim().equals(""))) {
                        displayAsHint = true;
                        mainLabel = hintLabel;
                    }
                }
                if (displayAsHint) {
                    mainLabel.setForeground(hintColor);
                } else {
                    mainLabel.setForeground(foregroundColor);
                }
                this.add(mainLabel, BorderLayout.CENTER);
            }
            // Selected cells use the table's selection colors for the marker, the main label and
            // the panel.
            if (isSelected) {
                activeLabel.setForeground(table.getSelectionForeground());
                mainLabel.setForeground(table.getSelectionForeground());
                this.setForeground(table.getSelectionForeground());
                this.setBackground(table.getSelectionBackground());

            } else {
                activeLabel.setForeground(table.getForeground());
                // Unselected cells keep the foreground chosen above; the background is copied into
                // a new plain Color from its RGB value.
                this.setBackground(new Color(table.getBackground().getRGB()));
            }

            return this;
        }
    }
}
