/*
 * Shows a combo box of configurations grouped under scope headings, an edit button that opens a
 * modal dialog holding a ConfigurationManagePanel, and a scrolling column of group panels below.
 * setConfigurations refills the combo box, passes the same list to the dialog's panel and reports
 * the resulting selection to the presenter. initConfigGroups rebuilds the group column. When the
 * edit panel fires "reloadConfigTable", the configurations of scopes 1, 2 and 4 are fetched again
 * and fed back through setConfigurations. setPresenter must be called before setConfigurations or
 * any selection change, because both call the presenter without a null check.
 */
package com.inet.report.configuration.view;

import com.inet.lib.swing.LaF;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.configuration.presenter.CategoryEditPresenter;
import com.inet.report.configuration.renderer.CategoryPanel;
import com.inet.report.configuration.renderer.GroupPanel;
import com.inet.report.configuration.util.ColorConstants;
import com.inet.report.configuration.util.SwingUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Panel showing the configuration selector and the config groups of the selected configuration. This is a View in
 * the MVP paradigm.
 */
public class ConfigContentPanel extends JPanel {

    //all the GUI components that are used
    private JComboBox configSelector;
    private JButton editButton;
    private JLabel selectionLabel;
    private Color panelBackground;
    /**
     * Built from the red, green and blue of panelBackground only, so it is an opaque Color; it is
     * the base that alternateShade varies for each group panel.
     */
    private Color derivedBackground;
    private JPanel groupsPanel;
    /**
     * Its content pane is editPanel, and setConfigurations casts the content pane back to
     * ConfigurationManagePanel, so it must stay that type.
     */
    private JDialog editDialog;
    //reference to the panel that gives users a finer level of control over configurations
    private final ConfigurationManagePanel editPanel;
    /**
     * Passed on unchanged to the edit panel, every GroupPanel and every CategoryEditPresenter.
     */
    private final int visibility;
    //the Presenter in the MVP relationship
    private MainView.Presenter presenter;
	private final Window owner;
    
    /**
     * Reset from ConfigurationManager.getCurrent in setConfigurations and replaced whenever a
     * Configuration is picked in the combo box.
     */
    private Configuration currentConfiguration;
    
    private int pendingCount = 0;

    public ConfigContentPanel(final Window owner, final int visibility) {
		this.owner = owner;
		this.visibility = visibility;
        setName("MainViewImpl_pnlContent");
        //initialize instance variables
        configSelector = new JComboBox() {
            //Overridden so configSelector can disregard non-Configuration objects as selections
            public void setSelectedIndex(int index) {
                // When the target is a scope heading, selection steps one further in the direction
                // of travel. With items [heading, A, heading, B] and A (index 1) selected, a
                // request for 2 recurses to 3 and selects B; from B, a request for 2 recurses to
                // 1. At either end nothing changes, and index -1 is ignored.
                if ((getItemAt(index) instanceof Configuration)) {
                    super.setSelectedIndex(index);
                } else if (super.getSelectedIndex() < index) {
                    if (index < (getItemCount() - 1)) {
                        setSelectedIndex(index + 1);
                    }
                } else {
                    if (index > 0) {
                        setSelectedIndex(index - 1);
                    }
                }
            }
            
            //Overridden so configSelector can disregard non-Configuration objects as selections
            public void setSelectedItem(Object item) {
                // Headings, the no-configuration message and null are ignored here, so only a
                // Configuration can become the selection this way.
                if (item instanceof Configuration) {
                    super.setSelectedItem(item);
                }
            }
        };
        editButton = new JButton(MsgAdmin.getInstance().getMsg("config.edit.button"));
        selectionLabel = new JLabel(MsgAdmin.getInstance().getMsg("config.selectionLabel"));
        panelBackground = new JPanel().getBackground();

        derivedBackground =
            new Color(panelBackground.getRed(), panelBackground.getGreen(), panelBackground.getBlue());
        groupsPanel = new JPanel();

        // One column and two rows: the selector bar at its preferred height, then the scroll pane
        // taking the rest.
        double[][] ds = { { TableLayout.FILL }, { TableLayout.PREFERRED, TableLayout.FILL } };
        TableLayout tableLayout = new TableLayout(ds);
        setLayout(tableLayout);

        editDialog = new JDialog(owner);
        editDialog.setTitle(MsgAdmin.getInstance().getMsg("config.edit.title"));
        // Being modal, setVisible(true) in showEditDialog blocks until the dialog is closed.
        editDialog.setModal(true);

        //an editPanel is constructed and set as the content for the dialog
        editPanel = new ConfigurationManagePanel(editDialog, visibility);
        editPanel.addPropertyChangeListener("reloadConfigTable", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                ConfigurationManager cm = ConfigurationManager.getInstance();
                // system, user and temporary scopes
                Configuration[] systemConfigs = cm.getAll(1);
                final Configuration[] userConfigs = cm.getAll(2);
                final Configuration[] temporaryConfigs = cm.getAll(4);
                final ArrayList allConfigs = new ArrayList();
                Collections.addAll(allConfigs, systemConfigs);
                Collections.addAll(allConfigs, userConfigs);
                Collections.addAll(allConfigs, temporaryConfigs);
                setConfigurations(allConfigs);
            }
        });
        editDialog.setSize(600, 500);
        editDialog.setContentPane(editPanel);
        JPanel comboPanel = new JPanel();
        comboPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // FlowLayout ignores the BorderLayout constraints below; the label, combo box and button
        // are placed left to right in the order added, aligned right.
        comboPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        configSelector.setName("MainViewImpl_cmbboxConfigs");
		configSelector.setRenderer(new ConfigListCellRenderer(System.getProperty("user.name")));
        editButton.setName("MainViewImpl_btnEdit");
        comboPanel.add(selectionLabel, BorderLayout.WEST);
        comboPanel.add(configSelector, BorderLayout.CENTER);
        comboPanel.add(editButton, BorderLayout.EAST);
        //North part of the config panel is a panel containing the combo box
        add(comboPanel, "0,0");
        JScrollPane scrollPane = SwingUtils.wrapInScrollPane(groupsPanel);
        scrollPane.setBorder(null);
        scrollPane.setName("MainViewImpl_scrollConfigView");
        // The group column is never scrolled sideways, only vertically.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        //center part of the config panel is a scroll pane containing a panel
        add(scrollPane, "0,1");
        // configSelectionListener is a field initializer, which runs before this constructor body,
        // so it is already set when bind attaches it.
        bind();
    }

    private void bind() {
        configSelector.addActionListener(configSelectionListener);
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                showEditDialog();
            }
        });
    }
    
    /**
     * Sets the Presenter for this View of the MVP GUI
     * 
     * @param presenter is the MVP Presenter
     */
    public void setPresenter(final MainView.Presenter presenter) {
        this.presenter = presenter;
    }
    
    /**
     * Sets the Configurations this Panel will display in its JCombobox
     * 
     * @param configList a List of the Configurations to display
     */
    public void setConfigurations(final List<Configuration> configList) {
        // Detached while rebuilding so that removing, adding and selecting items do not each reach
        // the presenter; the presenter is told once below and the listener is reattached at the
        // end.
        configSelector.removeActionListener(configSelectionListener);
        configSelector.removeAllItems();
        
        // Dereferenced inside the loop, so getCurrent must return a configuration whenever the
        // list is non-empty.
        currentConfiguration = ConfigurationManager.getInstance().getCurrent();
        
        if ((configList != null) && (configList.size() > 0)) {
			// A heading is inserted whenever a configuration's scope differs from the previous
			// one; starting from 0, the first configuration gets a heading unless its scope is 0.
			int scope = 0;
            int selectionIndex = 0;
            selectionLabel.setEnabled(true);
            configSelector.setEnabled(true);
            for (Configuration config : configList) {
				if (scope != config.getScope()) {
					scope = config.getScope();
					configSelector.addItem(SwingUtils.getScopeLabel(scope, System.getProperty("user.name")));
				}
                if ((config.getScope() == currentConfiguration.getScope()) &&
                        (config.getName().equals(currentConfiguration.getName()))) {
                    // The item count before addItem is the index this configuration is about to
                    // take; with one heading already added, the first configuration matches at
                    // index 1.
                    selectionIndex = configSelector.getItemCount();
                }

                configSelector.addItem(config);
                
            }
            
            // Zero means no match, because index 0 always holds a heading; the selection is then
            // left as the model set it while items were added.
            if (selectionIndex > 0) {
                configSelector.setSelectedIndex(selectionIndex);
            }
        } else {
            // With nothing to choose, the label and combo box are disabled and show one message
            // item.
            selectionLabel.setEnabled(false);
            configSelector.setEnabled(false);
            configSelector.addItem(MsgAdmin.getInstance().getMsg("config.noConfigAvailableShort"));
        }

        ((ConfigurationManagePanel)editDialog.getContentPane()).loadConfigurations(configList);
        
        //notify the presenter of the current selection
        final Object selObject = configSelector.getSelectedItem();
        if (selObject instanceof Configuration) {
            presenter.configChanged((Configuration)selObject);
        } else {
            presenter.configChanged(null);
        }

        configSelector.addActionListener(configSelectionListener);
    }
    
    /**
     * Sets the ConfigGroups this Panel will render
     * 
     * @param configGroups a List of the ConfigGroups to render
     */
    public void initConfigGroups(final List<ConfigGroup> configGroups) {
        ActionListener listener;
        groupsPanel.removeAll();
        groupsPanel.setOpaque(true);
        
        //if we have ConfigGroups, render them.  Otherwise show a message that no configurations are available.
        if ((configGroups != null) && (configGroups.size() > 0)) {
            // Starts with one row; each group inserts a row at the current component count and is
            // added to that row, so group n lands in row n and the initial row stays last and
            // empty. For two groups the rows become [g0, g1, initial].
            TableLayout layout = new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } });
            groupsPanel.setLayout(layout);

            GroupPanel groupPanel = null;
            for (ConfigGroup group : configGroups) {
                // Reacts only to CategoryPanel sources, reading the ConfigCategory stored under
                // "CATEGORY_KEY", and opens the category editor for the configuration selected in
                // the combo box at click time.
                listener = new ActionListener() {
                    public void actionPerformed(final ActionEvent evt) {
                        final Object source = evt.getSource();
                        if (source instanceof CategoryPanel) {
                            String categoryKey =
                                    ((ConfigCategory)((CategoryPanel)source).getClientProperty("CATEGORY_KEY"))
                                            .getKey();
                            new CategoryEditPresenter(((Configuration)configSelector.getSelectedItem()), categoryKey, owner, visibility).show();
                        }
                    }
                };
                groupPanel = new GroupPanel(group, listener, visibility, owner);
                // The component count alternates between even and odd. For a base brightness of
                // 0.93 (above 0.9), even-numbered groups get 0.88 and odd-numbered ones 0.83; for
                // 0.5 they get 0.55 and 0.6.
                groupPanel.setBackground(SwingUtils.alternateShade(groupsPanel.getComponentCount(), derivedBackground));
                groupPanel.initComponents();

                CompoundBorder selBorder = null;
                CompoundBorder unselBorder = null;
                Border emptyBorder = BorderFactory.createEmptyBorder(10, 0, 10, 0);
                selBorder = BorderFactory.createCompoundBorder(LaF.getBorder(15), emptyBorder);
                unselBorder = BorderFactory.createCompoundBorder(LaF.getBorder(14), emptyBorder);

                // Only the first group gets the first border; the rest get the second. Both add 10
                // pixels of padding above and below inside the outer border.
                groupPanel.setBorder(groupsPanel.getComponentCount() == 0 ? selBorder : unselBorder);

                layout.insertRow(groupsPanel.getComponentCount(), TableLayout.PREFERRED);
                groupsPanel.add(groupPanel, "0," + groupsPanel.getComponentCount());
            }
            // Lays out the rebuilt column at once instead of waiting for the next validation pass.
            layout.layoutContainer(groupsPanel);
        } else {
            groupsPanel.setLayout(new BorderLayout());
			// The message is formatted with the edit button's caption as its argument.
			final JLabel label = new JLabel(MsgAdmin.getInstance().getMsg("config.noConfigAvailable", MsgAdmin.getInstance().getMsg("config.edit.button")));
            //fill the groups panel with the label
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setVerticalAlignment(SwingConstants.CENTER);
            groupsPanel.add(label, BorderLayout.CENTER);
        }
        // Revalidates after the removeAll and add calls above so the new children are laid out.
        validate();
    }
    
    /**
     * Displays the JDialog that allows a more fine-grained control over Configurations.
     */
    private void showEditDialog() {
        // Centred on its owner every time it is opened, and the OK button is focused before the
        // blocking setVisible call.
        editDialog.setLocationRelativeTo(editDialog.getOwner());
        editPanel.focusOkButton();
        editDialog.setVisible(true);
    }

    /**
     * Updates the current configuration and notifies the presenter when the combobox selection changes; a selection
     * that is not a Configuration is passed on as {@code null}.
     */
    private ActionListener configSelectionListener = new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
            final Object selectedItem = ((JComboBox)e.getSource()).getSelectedItem();
            if (selectedItem instanceof Configuration) {
                Configuration selConfig = (Configuration)selectedItem;
                // Only a Configuration updates currentConfiguration; any other selection leaves it
                // unchanged.
                currentConfiguration = selConfig;
                presenter.configChanged(selConfig);
            } else {
                presenter.configChanged(null);
            }
        }
    };

    /**
     * This ListCellRenderer is used to control presentation of the JCombobox.
     */
    private class ConfigListCellRenderer extends DefaultListCellRenderer {
        
        private final String userName;
        
        public ConfigListCellRenderer(String userName) {
            this.userName = userName;
        }
        
        public Component getListCellRendererComponent(final JList list, Object val, final int i, final boolean s,
                                                      final boolean h) {
            JLabel listCellComp = null;
            if (val instanceof Configuration) {
                listCellComp = (JLabel)super.getListCellRendererComponent(list, val, i, s, h);
                
                Configuration config = (Configuration)val;

                String indent = "     ";

                //highlight the current configuration
                if (ConfigurationManager.getInstance().getCurrent().equals(config) && !s) {
                    listCellComp.setBackground(ColorConstants.CURRENT_CONFIG_BACKGROUND);
                }

                //if it is the selected configuration, display it differently than the list
                if (i == -1) {
                    listCellComp.setText("<html>&nbsp;<b>" + config.getName() + "</b>&nbsp;&nbsp;&nbsp;<small>" +
                            SwingUtils.getScopeLabel(config.getScope(), userName) + "</small>");
                } else {
                    //indent the combo box list
                    listCellComp.setText(indent + config.getName());
                }
                listCellComp.setEnabled(true);
                listCellComp.setFocusable(true);
            } else {
                // Headings and the message are drawn as never selected or focused, disabled and
                // unfocusable, so they look inert in the list.
                listCellComp = (JLabel)super.getListCellRendererComponent(list, val, i, false, false);
                listCellComp.setEnabled(false);
                listCellComp.setFocusable(false);
            }
            return listCellComp;
        }
    }

    /**
     * Gets the selected Configuration.
     * @return the selected configuration
     */
    public Configuration getSelectedConfiguration() {
        // Returns null while a heading, the message or nothing is selected.
        final Object selectedItem = configSelector.getSelectedItem();
        if (selectedItem instanceof Configuration) {
            return (Configuration)selectedItem;
        }
        return null;
    }
}
