/*
 * Shows the configurations of one scope in a sortable table over a ConfigTableModel, with an
 * optional button column on the right for new, edit, delete, duplicate, import, export and
 * activate. Each button carries a name and reports to the single listener given to the
 * constructor. When buttons are shown, the panel listens to the table selection and recomputes
 * which buttons are enabled from the number of selected rows, whether the selected row is the
 * active configuration, and the read and write rights ConfigurationManager reports for the scope.
 * A nested renderer draws both columns, showing the active configuration in bold and filling empty
 * descriptions with a dimmed placeholder.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.TableSorter;
import com.inet.report.config.ConfigurationManager;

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

public class ConfigSelectPanel extends JPanel implements ListSelectionListener
{
    private static final long serialVersionUID = 1;

    private JSortedTable table;
    private JButton editButton;
    private JButton deleteButton;
    private JButton duplicateButton;
    private JButton exportButton;
    private JButton activateButton;
    private JButton newButton;
    private JButton importButton;

    private int scope;
    private final ActionListener buttonListener;
    private ConfigTableModel tableModel;
    private final boolean showButtons;
    private boolean showActivate;

    /**
     * The listener receives every button action, and scope chooses both the configurations the
     * model loads and the rights that are checked. showButtons decides whether the button column
     * and the selection listener exist at all. showActivate decides whether the activate button is
     * added and whether the renderer marks the active configuration.
     */
    ConfigSelectPanel(ActionListener listener, int scope, boolean showButtons, boolean showActivate)
    {
        super(new BorderLayout());

        buttonListener = listener;
        this.scope = scope;
        this.showButtons = showButtons;
        this.showActivate = showActivate;

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tableModel = new ConfigTableModel(ConfigurationManager.getInstance(), scope);

        table = new JSortedTable(tableModel);

        // Identifiers are set so the renderer can find the name column through the column model by
        // identifier rather than by a fixed position.
        TableColumn column0 = table.getColumnModel().getColumn(0);
        column0.setIdentifier("confname");
        column0.setCellRenderer(new ConfigCellRenderer(tableModel, table));

        TableColumn column1 = table.getColumnModel().getColumn(1);
        column1.setIdentifier("confdescr");
        column1.setCellRenderer(new ConfigCellRenderer(tableModel, table));
        // Single selection holds only when there are no buttons; with buttons it is replaced below
        // by multiple interval selection, because delete and export accept several rows.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(600, 300));

        if (showButtons)
        {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);

            // There are seven cells, one per button; when the activate button is left out, the
            // last cell stays empty.
            JPanel panel = new JPanel(new GridLayout(7, 1, 5, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            newButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.new"), "new");
            panel.add(newButton);

            editButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.edit"), "edit");
            panel.add(editButton);

            deleteButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.delete"), "delete");
            panel.add(deleteButton);

            duplicateButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.duplicate"), "duplicate");
            panel.add(duplicateButton);

            importButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.import"), "import");
            panel.add(importButton);

            exportButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.export"), "export");
            panel.add(exportButton);

            // The activate button is created even when it is not added, because updateButtonStates
            // calls setEnabled on it in every case.
            activateButton = createButton(com.inet.report.config.i18n.Messages.getMsg("config_select.activate"), "activate");
            if (showActivate)
            {
                panel.add(activateButton);
            }

            // Placing the grid in NORTH of a BorderLayout keeps the buttons at their preferred
            // height at the top, instead of stretching them over the full height of the table.
            JPanel onTop = new JPanel(new BorderLayout(0, 0));
            onTop.add(panel, BorderLayout.NORTH);
            onTop.add(new JPanel(), BorderLayout.CENTER);

            add(onTop, BorderLayout.EAST);
        }
        add(scrollPane, BorderLayout.CENTER);

        // Nothing is selected yet, so this starts edit, delete, duplicate, export and activate
        // disabled.
        updateButtonStates();
    }

    public void valueChanged(ListSelectionEvent event)
    {
        // Intermediate events fired while the user is still dragging a selection are skipped, so
        // the states are computed once the selection has settled.
        if (!event.getValueIsAdjusting())
        {
            updateButtonStates();
        }
    }

    public JSortedTable getTable()
    {
        return table;
    }

    public ConfigTableModel getTableModel2()
    {
        return tableModel;
    }

    public int getScope()
    {
        return scope;
    }

    /**
     * Returns at once without buttons, since the button fields are then null. Example in a
     * readable, writeable scope: two selected rows enable delete and export only, while one
     * selected row that is not active also enables edit, duplicate and activate.
     */
    protected void updateButtonStates()
    {
        if (!showButtons)
        {
            return;
        }
        boolean editState = false;
        boolean activateState = false;
        boolean deleteState = false;
        boolean duplicateState = false;

        if (table.getSelectedRowCount() > 0)
        {
            deleteState = true;
            duplicateState = false;
            if (table.getSelectedRowCount() <= 1)
            {
                editState = true;
                duplicateState = true;
                // getSelectedRow of the sorted table already returns the model row.
                if (((ConfigTableModel)((TableSorter)table.getModel()).getTableModel()).isActiveConfiguration(table.getSelectedRow()) == false)
                {
                    activateState = true;
                }
            }
        }

        // Duplicate is also switched off when neither scope 1 nor scope 2 is writeable and the
        // activate button is hidden, even if exactly one row is selected.
        if (!ConfigurationManager.isWriteable(1) && !ConfigurationManager.isWriteable(2) && !showActivate)
        {
            // the user has no write options root and its configuration disabled
            // thus the user has no permission to duplicate
            duplicateState = false;
        }
        // Without both write and read access to this panel's scope, new, import, edit and delete
        // are all disabled, whatever is selected.
        if (!ConfigurationManager.isWriteable(scope) || !ConfigurationManager.isReadable(scope))
        {
            editState = false;
            newButton.setEnabled(false);
            importButton.setEnabled(false);
            deleteState = false;
        }
        else
        {
            newButton.setEnabled(true);
            importButton.setEnabled(true);
        }
        boolean exportState = false;
        // Export needs only read access and at least one selected row.
        if (ConfigurationManager.isReadable(scope) && table.getSelectedRowCount() > 0)
        {
            exportState = true;
        }

        editButton.setEnabled(editState);
        deleteButton.setEnabled(deleteState);
        duplicateButton.setEnabled(duplicateState);
        exportButton.setEnabled(exportState);
        activateButton.setEnabled(activateState);
    }

    /**
     * All buttons share one listener, so the name set here is what lets that listener tell them
     * apart.
     */
    protected JButton createButton(final String text, final String name)
    {
        JButton button = new JButton(text);
        button.setName(name);
        button.addActionListener(buttonListener);
        return button;
    }

    // Selects the first row whose name matches and scrolls it into view.
    public void selectByName(String configName)
    {
        // Row indices here are view rows, so the index selected matches the sorted order the user
        // sees; if no name matches, the selection is left unchanged.
        for (int i = 0; i < table.getRowCount(); i++)
        {
            if (table.getValueAt(i, 0).equals(configName))
            {
                table.getSelectionModel().setSelectionInterval(i, i);
                Rectangle rect = table.getCellRect(i, 0, true);
                table.scrollRectToVisible(rect);
                break;
            }
        }
    }

    /**
     * Each column gets its own instance. The renderer is itself a BorderLayout panel that is
     * refilled for every cell: the cell label goes in the center, and for the active row's name
     * cell the active label goes on the east.
     */
    private class ConfigCellRenderer extends JPanel implements TableCellRenderer
    {

        private static final long serialVersionUID = 1;

        private Font boldFont = null;
        private ConfigTableModel tableModel;
        private JLabel activeLabel;
        private JLabel descrLabel = new JLabel();
        private Color dimmedColor = UIManager.getColor("Table.foreground");
        private Color foreground = UIManager.getColor("Table.foreground");
        private JSortedTable table;

        public ConfigCellRenderer(ConfigTableModel tableModel, JSortedTable table)
        {
            super(new BorderLayout());
            this.tableModel = tableModel;
            this.table = table;

            boldFont = new Font(getFont().getFamily(), Font.BOLD, getFont().getSize());

            activeLabel = new JLabel(com.inet.report.config.i18n.Messages.getMsg("config_select.activeConf"));
            activeLabel.setFont(boldFont);

            // The placeholder text is set only when the scope is writeable; otherwise empty
            // descriptions show the empty label created with the field.
            if (ConfigurationManager.isWriteable(scope))
            {
                descrLabel = new JLabel(com.inet.report.config.i18n.Messages.getMsg("config_select.addDescr"));
            }
            descrLabel.setOpaque(false);
            activeLabel.setOpaque(false);
            setOpaque(true);

            // dim text.
            foreground = table.getForeground();
            // The dimmed color is derived from the table's own foreground, replacing the UIManager
            // value the fields start with.
            dimmedColor = dimColor(foreground);
        }

        /**
         * Each channel is taken from the foreground field, inverted, scaled to the range 0 to 1
         * and multiplied by 0.7; the parameter serves only the null check. Example: black (0,0,0)
         * gives 255/255*0.7 = 0.7 per channel, a light gray of about 179. White gives 0, which is
         * black.
         */
        private Color dimColor(Color color)
        {
            if (color == null)
            {
                // A null color falls back to black.
                return new Color(0, 0, 0);
            }
            float grayEffect = 0.7f;
            float r = foreground.getRed();
            float g = foreground.getGreen();
            float b = foreground.getBlue();
            r = (255 - r) / 255 * grayEffect;
            g = (255 - g) / 255 * grayEffect;
            b = (255 - b) / 255 * grayEffect;
            return new Color(r, g, b);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column)
        {
            // The same panel instance renders every cell, so the children added for the previous
            // cell must be removed first.
            removeAll();
            if (value == null)
            {
                value = "";
            }
            JLabel label = new JLabel(value.toString());
            label.setOpaque(false);

            Object o = (table.getValueAt(row, 0)).toString();
            if (o instanceof String)
            {
                // The row is a view index, mapped to the model row first.
                if (showActivate && tableModel.isActiveConfiguration(this.table.getModelRow(row)))
                {
                    label.setFont(boldFont);
                    // The active label appears only beside the name column; the description cell
                    // of the active row is only bolded.
                    if (column == table.getColumnModel().getColumnIndex("confname"))
                    {
                        add(activeLabel, BorderLayout.EAST);
                    }
                }
                boolean isDescription = false;
                // In any column other than the name column, a blank or whitespace-only value is
                // replaced by the shared placeholder label, which is then drawn dimmed.
                if (column != table.getColumnModel().getColumnIndex("confname"))
                {
                    if (value == null || value.toString().trim().equals(""))
                    {
                        isDescription = true;
                        label = descrLabel; // placeholder label for an empty description
                    }
                }

                if (isDescription)
                {
                    label.setForeground(dimmedColor);
                }
                else
                {
                    label.setForeground(foreground);
                }

                add(label, BorderLayout.CENTER);
            }

            // For selected rows, the selection foreground overrides the normal or dimmed color set
            // above; unselected rows keep that color.
            if (isSelected)
            {
                activeLabel.setForeground(this.table.getSelectionForeground());
                label.setForeground(this.table.getSelectionForeground());
                setForeground(this.table.getSelectionForeground());
                setBackground(this.table.getSelectionBackground());
            }
            else
            {
                activeLabel.setForeground(this.table.getForeground());
                // new Color(int) ignores alpha, so the background is always painted fully opaque.
                setBackground(new Color(this.table.getBackground().getRGB()));
            }

            return this;
        }
    }

}
