package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;

import echopointng.table.DefaultSortableTableModel;
import echopointng.table.DefaultTableCellRendererEx;
import echopointng.table.SortableTable;

import java.util.Comparator;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.TableColumnModel;
import nextapp.echo2.app.table.TableModel;
import nextapp.echo2.extras.app.TabPane;
import nextapp.echo2.extras.app.layout.TabPaneLayoutData;

/**
 * Pane used in the Config Manager where a tab is created for every readable scope, where each of the
 * tabs will contain all configurations for that scope.
 */
public class ConfigScopeTabPane extends TabPane {

    /**
     * Basic GUI element - container for all the elements which belong the one scope
     */
    private class ScopePane extends ContentPane {

        /**
         * the scope wich is processed by this pane
         */
        private final int scope;

        /**
         * grid containing the table with the loaded connfigurations and buttons for handling them
         */
        private Grid grid;

        /**
         * the table which contains all the confiurations which currently exist for the given scope
         */
        private SortableTable table;

        /**
         * contains all the buttons which allow the exection of actions on the listed configurations
         */
        private ButtonPane buttons;

        /**
         * @param scope the scope which is shown by this pane
         */
        public ScopePane(int scope) {
            setStyleName("tabpane");
            // Two columns: the table in the first, the button column in the second with a fixed
            // width of 100.
            this.grid = new Grid(2);
            this.grid.setWidth(new Extent(100, Extent.PERCENT));
            this.grid.setColumnWidth(1,new Extent(100));
            this.grid.setInsets(new Insets(5));
            add(this.grid);

            // The scope is assigned after the grid is set up but before buildComponents, which
            // reads it for the model and the button pane.
            this.scope = scope;
            buildComponents();
        }

        /**
         * Selects the table row of the given <tt>Configuration</tt> object.
         *
         * @param value the configuration to select
         */
        public void selectConfiguration( Configuration value )
        {
          // The cast chain assumes the table model is the DefaultSortableTableModel wrapping a
          // ScopeModel, as built in buildComponents; the index found is in model order, not the
          // sorted view order.
          Configuration[] configs = ((ScopeModel)((DefaultSortableTableModel)this.table.getModel()).getUnderlyingTableModel()).getConfigurations();

          for( int i = 0; i < configs.length; i++ )
          {
            if( configs[i].equals( value ) )
            {
              // The second argument requests selection of that row; the loop stops at the first
              // equal configuration, so at most one row is selected.
              this.table.getSelectionModel().setSelectedIndex( i, true );
              break;
            }
          }
        }

        /**
         * @return the scope for which the contents of this tab are handled
         */
        public int getScope() {
            return this.scope;
        }

        /**
         * @return the nextapp SortableTable instance containing the configuration which belong to the given scope
         */
        public SortableTable getTable() {
            return this.table;
        }

        /**
         * @return the "ButtonPane" instance wich handles all the button actions associated with the nextapp SortableTable
         * for the given scope
         */
        public ButtonPane getButtons() {
            return this.buttons;
        }

        /**
         * this method instaniates and initializes the table which contains the listed configurations for the current scope
         */
        private void buildComponents() {
            ScopeModel model = new ScopeModel(this.scope);
            DefaultSortableTableModel sortModel = new DefaultSortableTableModel(model);

            // Sorts the String columns case-insensitively; nulls order before any text and two
            // nulls compare equal, e.g. "b", null, "A" sorts as null, "A", "b".
            sortModel.setColumnComparator(String.class, new Comparator() {
                public int compareNames(String s1, String s2) {
                    if (s1 == null && s2 == null)
                        return 0;
                    if (s1 == null)
                        return -1;
                    if (s2 == null)
                        return 1;
                    s1 = s1.toLowerCase();
                    s2 = s2.toLowerCase();
                    return s1.compareTo(s2);
                }

                public int compare(Object o1, Object o2) {
                    return compareNames((String) o1, (String) o2);
                }
            });

            this.table = new SortableTable(sortModel);
            this.table.setStyleName("configmanager.scopetable");

            this.table.setDefaultRenderer(new DefaultTableCellRendererEx() {
                public Component getTableCellRendererComponent(Table table, Object value, int column, int row) {
                    Component c = super.getTableCellRendererComponent(table, value, column, row);

                    // Only the name column is decorated; the configuration is looked up by its raw
                    // name, not the displayed one, because the displayed text has angle brackets
                    // replaced.
                    if (value != null && column == 0) {
                      Configuration current = ConfigScopeTabPane.this.configurationManager.getCurrent();
                      DefaultSortableTableModel sortable = (DefaultSortableTableModel)table.getModel();
                      Object configname = (((ScopeModel)sortable.getUnderlyingTableModel()).getRawValueAt( column, sortable.toUnsortedModelRowIndex( row ) ));
                      Configuration config = ConfigScopeTabPane.this.configurationManager.get( ScopePane.this.scope, configname.toString());

                      // Identity comparison: the active marker appears only when the manager
                      // returns the very instance held as current, and never when the lookup
                      // yields null.
                      if((current == config) && (config != null))
                      {
                        Grid g = new Grid();
                        g.setWidth(new Extent(100, Extent.PERCENT));
                        Label l = new Label(value.toString());
                        l.setStyleName("configmanager.activeconfig");
                        g.add(l);
                        l = new Label(localizer.getText("config_select.activeConf"));
                        l.setStyleName("configmanager.activeconfig");
                        GridLayoutData layout = new GridLayoutData();
                        layout.setAlignment( Alignment.ALIGN_RIGHT );
                        l.setLayoutData(layout);
                        g.add(l);
                        return g;
                      }
                    }

                    return c;
                }
            });

            // The button pane must exist before it is registered as selection listener, and it
            // reads the table's selection model in its own constructor, so the table is built
            // first.
            this.buttons = new ButtonPane(this.scope, this.table);
            ListSelectionModel selectionModel = this.table.getSelectionModel();
            // Multiple selection lets delete act on a range of rows; the other actions use only
            // one row.
            selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_SELECTION);
            selectionModel.addChangeListener(this.buttons);

            this.table.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                }
            });

            TableColumnModel cm = this.table.getColumnModel();
            // Column widths split 30 to 70 between name and description; the model always reports
            // exactly two columns.
            cm.getColumn(0).setWidth( new Extent(30, Extent.PERCENT) );
            cm.getColumn(1).setWidth( new Extent(70, Extent.PERCENT) );

            GridLayoutData layoutData = new GridLayoutData();
            layoutData.setAlignment(Alignment.ALIGN_TOP);
            this.table.setLayoutData( layoutData );
            this.buttons.setLayoutData(layoutData);
            this.grid.add( this.table );
            this.grid.add( this.buttons );
        }

    }

    /**
     * buttonpane containing all the available global and context sensitive buttons for the configuration management
     *
     */
    class ButtonPane extends Column implements ChangeListener {

        /**
         * handles the actions of all buttons of this pane
         */
        private ActionListener actionListener;

        /*
        *  The buttons of which the "ButtonPane" consists
        */
        private Button newButton;
        private Button editButton;
        private Button deleteButton;
        private Button duplicateButton;
        private Button importButton;
        private Button exportButton;
        private Button activateButton;

        /**
        * the scope whose configurations are handled by the buttons.
        */
        int scope;

        /**
        * the table which lists the configurations of the scope.
        */
        Table table;



        /**
         * Class constructor.
         *
         * @param scope <tt>int</tt>, the scope for which the buttons should be initialized.
         * @param table <tt>Table</tt>, the table which will house all the values included in the scopes.
         */
        public ButtonPane(int scope, Table table) {
            this.scope = scope;
            this.table = table;
            this.setCellSpacing(new Extent(2));
            this.actionListener = new ConfigButtonActionHandler(this, ConfigScopeTabPane.this);

            this.newButton = createButton(localizer.getText("config_select.new"), "new");
            this.add(this.newButton);
            this.editButton = createButton(localizer.getText("config_select.edit"), "edit");
            this.add(this.editButton);
            this.deleteButton = createButton(localizer.getText("config_select.delete"), "delete");
            this.add(this.deleteButton);
            this.duplicateButton = createButton(localizer.getText("config_select.duplicate"), "duplicate");
            this.add(this.duplicateButton);
            this.importButton = createButton(localizer.getText("config_select.import"), "import");
            this.add(this.importButton);
            this.exportButton = createButton(localizer.getText("config_select.export"), "export");
            this.add(this.exportButton);
            this.activateButton = createButton(localizer.getText("config_select.activate"), "activate");
            this.add(this.activateButton);
            stateChanged(null);

        }

        /**
         * Recomputes which buttons are enabled from the current selection; also called with null
         * on construction and after every table refresh.
         */
        public void stateChanged(ChangeEvent arg) {
            int minIndex = this.table.getSelectionModel().getMinSelectedIndex();
            int maxIndex = this.table.getSelectionModel().getMaxSelectedIndex();

            int selCount = 0;
            // The count is derived from the selection bounds, e.g. rows 2 and 5 give 4, even if
            // rows in between are not selected, since only min and max are read.
            if (minIndex > -1 && maxIndex > -1) {
                selCount = maxIndex - minIndex + 1;
            }

            this.newButton.setEnabled(ConfigurationManager.isWriteable(this.scope));
            this.editButton.setEnabled(ConfigurationManager.isReadable(this.scope) && ConfigurationManager.isWriteable(this.scope)
                    && selCount == 1);
            this.deleteButton.setEnabled(ConfigurationManager.isWriteable(this.scope) && selCount >= 1);
            // duplicating needs any writeable target scope: system (1), user (2) or temporary (4)
            this.duplicateButton.setEnabled(ConfigurationManager.isReadable(this.scope)
                    && (ConfigurationManager.isWriteable(1)
                            || ConfigurationManager.isWriteable(2) || ConfigurationManager
                            .isWriteable(4)) && selCount == 1);
            this.importButton.setEnabled(ConfigurationManager.isWriteable(this.scope));
            this.exportButton.setEnabled(ConfigurationManager.isReadable(this.scope) && selCount == 1);

            Object configname = null;

            // The name is read from the lowest selected row; -1 means no selection.
            if (minIndex > -1) {
              DefaultSortableTableModel sortable = (DefaultSortableTableModel) this.table.getModel();
              configname = (((ScopeModel) sortable.getUnderlyingTableModel()).getRawValueAt( 0, sortable.toUnsortedModelRowIndex( minIndex ) ));
            }

            if(configname != null) {
              Configuration current = ConfigScopeTabPane.this.configurationManager.getCurrent();
              Configuration config = ConfigScopeTabPane.this.configurationManager.get( this.scope, configname.toString());
              // Activation is offered only for a single selected configuration that is not already
              // the current one, compared by identity.
              this.activateButton.setEnabled(ConfigurationManager.isReadable(this.scope) &&
                                             (selCount == 1) && (current != config));
            } else {
              this.activateButton.setEnabled(false);
            }
        }

        private Button createButton(String name, String command) {
            Button b = new Button(name);
            b.setActionCommand(command);
            b.addActionListener(this.actionListener);
            b.setAlignment(Alignment.ALIGN_CENTER);
            return b;
        }

    }

    /**
     * Table model listing the name and description of all configurations of one scope.
     */
    class ScopeModel implements TableModel {

        private Configuration[] configurations;

        private final int scope;

        /**
         * Class constructor.
         *
         * @param scope
         *            the configuration scope for which the model should be created
         */
        public ScopeModel(int scope) {
            this.scope = scope;
            loadConfigurations();
        }

        /**
         * does nothing, listeners are not registered
         */
        public void addTableModelListener(TableModelListener arg0) {
        }

        /**
         * Every column reports String, so the case-insensitive comparator applies to both name and
         * description.
         */
        public Class getColumnClass(int columnIndex) {
            return String.class;
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return localizer.getText("global.name");
            case 1:
                return localizer.getText("global.description");
            default:
                return "";
            }
        }

        public int getRowCount() {
            return this.configurations.length;
        }

        public Object getValueAt(int columnIndex, int rowIndex) {
            switch (columnIndex) {
            case 0: {
                String name = this.configurations[rowIndex].getName();
                if (name == null) {
                    name = "";
                }
                // Display values have angle brackets turned into square brackets, e.g. "<a>" shows
                // as "[a]"; lookups by name must use getRawValueAt instead.
                return name.replaceAll("<", "[").replaceAll(">", "]");
            }
            case 1: {
                String name = this.configurations[rowIndex].getDescription();
                if (name == null) {
                    name = "";
                }
                return name.replaceAll("<", "[").replaceAll(">", "]");
            }
            default:
                return "";
            }
        }

        /**
         * Unescaped counterpart of getValueAt, used wherever the name must match the manager's
         * stored name; null becomes an empty string.
         */
        public Object getRawValueAt(int columnIndex, int rowIndex) {
            switch (columnIndex) {
            case 0: {
                String name = this.configurations[rowIndex].getName();
                if (name == null) {
                    name = "";
                }
                return name;
            }
            case 1: {
                String name = this.configurations[rowIndex].getDescription();
                if (name == null) {
                    name = "";
                }
                return name;
            }
            default:
                return "";
            }
        }

        public Configuration[] getConfigurations()
        {
          return this.configurations;
        }

        /**
         * does nothing, listeners are not registered
         */
        public void removeTableModelListener(TableModelListener arg0) {
        }

        /**
         * Reloads all configuration objects for a given scope stored in the corresponding <tt>ConfigurationManager</tt>
         * instance.
         */
        public void loadConfigurations() {
            // Replaces the whole array; listeners are not notified here, so callers must fire a
            // data change themselves.
            this.configurations = ConfigScopeTabPane.this.configurationManager.getAll( this.scope );
        }

    }

    /**
     * the configuration manager whose configurations are listed
     */
    ConfigurationManager configurationManager;

    /**
     * provides the localized texts
     */
    final MessageBundle localizer;

    /**
     * the view which edits configurations
     */
    final ConfigManagerView owner;

    /**
     * Class constructor.
     *
     */
    public ConfigScopeTabPane(ConfigManagerView owner, MessageBundle localizer, Configuration c) {
        this.owner = owner;
        // Tabs are added in the fixed order system (1), user (2), temporary (4), each only if that
        // scope is readable, so tab indexes do not equal scope numbers.
        this.configurationManager = ConfigurationManager.getInstance();
        this.localizer = localizer;

        // system scope
        if (ConfigurationManager.isReadable(1)) {
            ScopePane systemPane = new ScopePane(1);
            TabPaneLayoutData layout = new TabPaneLayoutData();
            layout.setTitle(localizer.getText("config_select.system"));
            systemPane.setLayoutData(layout);
            add(systemPane);
        }

        // user scope
        if (ConfigurationManager.isReadable(2)) {
            ScopePane userPane = new ScopePane(2);
            TabPaneLayoutData layout = new TabPaneLayoutData();
            layout.setTitle(localizer.getText("config_select.user") + " (" + System.getProperty("user.name") + ")");
            userPane.setLayoutData(layout);
            add(userPane);
        }

        // temporary scope
        if (ConfigurationManager.isReadable(4)) {
            ScopePane tempPane = new ScopePane(4);
            TabPaneLayoutData layout = new TabPaneLayoutData();
            layout.setTitle(localizer.getText("config_select.temp"));
            tempPane.setLayoutData(layout);
            add(tempPane);
        }

        // Finds the tab whose scope matches the given configuration and selects its row; every
        // child is a ScopePane at this point, so the cast holds.
        if (c != null) {
            for (int i = 0; i < this.getComponentCount(); i++) {
                ScopePane pane = (ScopePane) this.getComponent(i);
                if (pane.getScope() == c.getScope()) {
                    this.setActiveTabIndex(i);
                    pane.selectConfiguration(c);
                }
            }
        }
    }

    /**
     * refreshes all tables included in this tab pane
     */
    final void refreshTables() {

        Component[] components = this.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof ScopePane) {
                ScopePane pane = (ScopePane) components[i];

                SortableTable table = pane.getTable();
                if (table != null) {
                    DefaultSortableTableModel taM = (DefaultSortableTableModel) table.getModel();

                    ((ScopeModel) taM.getUnderlyingTableModel()).loadConfigurations();

                    taM.fireTableDataChanged();
                    // Re-applying the current sort directive re-sorts the fresh rows in the same
                    // column and direction.
                    taM.setSortDirective(taM.getCurrentSortColumn(), taM.getSortDirective(taM.getCurrentSortColumn()));

                    // The selection may now point to different or missing rows, so the button
                    // states are recalculated.
                    pane.getButtons().stateChanged(null);
                }

            }
        }
    }

}
