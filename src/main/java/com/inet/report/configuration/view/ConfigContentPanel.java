/*
 * Builds the configuration area of a Swing window: a bar with a combo box for picking a
 * configuration and an edit button, above a vertically scrolling stack of group panels.
 * setConfigurations fills the combo with scope heading strings interleaved with Configuration
 * items, and the combo's overrides keep selection off the headings. Each selection change reaches
 * the presenter through configChanged, so setPresenter must be called before setConfigurations or
 * any user selection. initConfigGroups rebuilds the group stack, and category clicks open a
 * CategoryDialogPresenter for the combo's selected configuration. When the modal edit panel fires
 * "reloadConfigTable", the combo is refilled from the manager.
 */
package com.inet.report.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.LaF;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.configuration.presenter.CategoryDialogPresenter;
import com.inet.report.configuration.renderer.CategoryButton;
import com.inet.report.configuration.renderer.GroupRenderer;
import com.inet.report.configuration.util.ConfigUtils;
import com.inet.report.configuration.util.GUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class ConfigContentPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setPresenter is called; configSelectListener and setConfigurations call it
     * without a null check.
     */
    private MainView.Presenter presenter;

    /**
     * The combo box of the manager
     */
    private JComboBox cmbboxConfigs = new JComboBox() {
        private static final long serialVersionUID = 1L;

        // Skips heading items in the direction of travel by recursing. Example with items [H1, A,
        // H2, B] and A (index 1) selected: moving to index 2 finds a heading, 1 < 2 so it tries 3
        // and selects B; moving from B to 2 tries 1 instead. Moving to 0 is ignored because there
        // is no earlier item, so A stays selected.
        @Override
        public void setSelectedIndex( int anIndex ) {
            // ensure that no category is selected
            if( getItemAt( anIndex ) instanceof Configuration ) {
                super.setSelectedIndex( anIndex );
            } else {
                // super.getSelectedIndex() still reports the old selection during recursion,
                // because nothing is selected until a Configuration is reached.
                if( super.getSelectedIndex() < anIndex ) {
                    if( anIndex < getItemCount() - 1 ) {
                        // try next element
                        setSelectedIndex( anIndex + 1 );
                    }
                } else {
                    if( anIndex > 0 ) {
                        // try prev element
                        setSelectedIndex( anIndex - 1 );
                    }
                }
            }
        }

        // Any non-Configuration argument, including null and heading strings, is silently ignored,
        // so this path cannot clear or move the selection onto a heading.
        @Override
        public void setSelectedItem( Object anObject ) {
            // ensure that no category is selected
            if( anObject instanceof Configuration ) {
                super.setSelectedItem( anObject );
            }
        }
    };

    /**
     * Listener for the config selection
     */
    private ActionListener configSelectListener = new ActionListener() {

        @Override
        public void actionPerformed( ActionEvent e ) {
            // Records the chosen configuration in current and forwards it to the presenter; a
            // heading or the "no configuration" placeholder sends null instead.
            Object selectedItem = ( (JComboBox)e.getSource() ).getSelectedItem();
            if( selectedItem instanceof Configuration ) {
                Configuration configuration = (Configuration)selectedItem;
                current = configuration;
                presenter.configChanged( configuration );
            } else {
                presenter.configChanged( null );
            }
        }
    };

    private JButton btnEdit;

    /**
     * The dialog for administration of the manager
     */
    private JDialog editDialog;

    private JLabel lblConfig;

    private Color pnlColor;

    private Color bgColor;

    /**
     * Panel containing the ConfigurationView of the current configuration
     */
    private JPanel pnlConfigGroups;

    /**
     * Passed on unchanged to ConfigEditPanel, GroupRenderer and CategoryDialogPresenter, so all
     * dialogs opened from here filter items the same way.
     */
    private final int visibility;

    /**
     * the current label width
     */
    private int labelWidth = 0;

    /**
     * @see #setConfigurations(List)
     */
    private Configuration current;

    private final Window parent;

    private final ConfigEditPanel configEditPanel;

    /**
     * Creates the content panel with the config selection and the config groups.
     *
     * @param parent the parent window to center this dialog
     * @param visibility The visibility which should be shown to the user.<br>
     *            This value enables/disables config items with the same visibility to been shown.
     */
    public ConfigContentPanel( Window parent, int visibility ) {
        this.parent = parent;
        this.visibility = visibility;

        this.pnlConfigGroups = new JPanel();
        this.btnEdit = new JButton( MsgAdmin.getInstance().getMsg( "config.edit.button" ) );
        this.lblConfig = new JLabel( MsgAdmin.getInstance().getMsg( "config.selectionLabel" ) );
        this.pnlColor = new JPanel().getBackground();
        // Copies only the RGB values into a new opaque Color, which initConfigGroups uses as the
        // base for each group panel's background.
        this.bgColor = new Color( pnlColor.getRed(), pnlColor.getGreen(), pnlColor.getBlue() );

        setName( "MainViewImpl_pnlContent" );

        // One filling column and two rows: the selection bar takes its preferred height and the
        // scroll area takes the rest, matching constraints "0,0" and "0,1".
        double[][] layoutdef = {
                                {
                                        TableLayout.FILL },
                                {
                                        TableLayout.PREFERRED, TableLayout.FILL } };
        setLayout( new TableLayout( layoutdef ) );

        // Prepare dialog
        this.editDialog = new JDialog( parent );
        this.editDialog.setTitle( MsgAdmin.getInstance().getMsg( "config.edit.title" ) );
        // Modal, so setVisible(true) in openConfigSelectionDialog blocks until the dialog is
        // closed.
        this.editDialog.setModal( true );

        this.configEditPanel = new ConfigEditPanel( editDialog, visibility );
        // After edits, collects the manager's configurations for scopes 1, 2 and 4 in that order.
        // setConfigurations depends on this grouping by scope to emit one heading per scope.
        this.configEditPanel.addPropertyChangeListener( "reloadConfigTable",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange( PropertyChangeEvent evt ) {
                        ConfigurationManager configurationManager =
                                ConfigurationManager.getInstance();
                        List<Configuration> configurations = new ArrayList<>();
                        Collections.addAll(
                                configurations,
                                configurationManager.getAll( 1 ) );
                        Collections.addAll(
                                configurations,
                                configurationManager.getAll( 2 ) );
                        Collections.addAll(
                                configurations,
                                configurationManager.getAll( 4 ) );
                        setConfigurations( configurations );
                    }
                } );

        this.editDialog.setSize( 600, 500 );
        this.editDialog.setContentPane( configEditPanel );

        // Config selection panel
        JPanel pnlSelection = new JPanel();
        pnlSelection.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        FlowLayout layout1 = new FlowLayout();
        layout1.setAlignment( FlowLayout.RIGHT );
        layout1.setHgap( 5 );
        layout1.setVgap( 5 );
        pnlSelection.setLayout( layout1 );

        cmbboxConfigs.setName( "MainViewImpl_cmbboxConfigs" );
        // The user name is handed to GUIUtils.scopeToString when the closed combo shows a
        // configuration's scope.
        cmbboxConfigs.setRenderer( new ConfigListCellRenderer( System.getProperty( "user.name" ) ) );
        btnEdit.setName( "MainViewImpl_btnEdit" );

        // FlowLayout ignores the BorderLayout constraints, so the label, combo and button appear
        // right-aligned in the order they are added.
        pnlSelection.add( lblConfig, BorderLayout.WEST );
        pnlSelection.add( cmbboxConfigs, BorderLayout.CENTER );
        pnlSelection.add( btnEdit, BorderLayout.EAST );

        add( pnlSelection, "0,0" );

        //
        // Einstellungsansicht
        //
        JScrollPane pnlSettings = GUIUtils.createScollPanel( pnlConfigGroups );
        pnlSettings.setBorder( null );
        pnlSettings.setName( "MainViewImpl_scrollConfigView" );
        // Only vertical scrolling; the group panels are limited to the viewport width.
        pnlSettings.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        add( pnlSettings, "0,1" );

        // Listeners are attached only after every component has been created.
        bind();

    }

    /**
     * @return Returns the label width.
     */
    private int getLabelWidth() {
        return labelWidth;
    }

    private void bind() {
        cmbboxConfigs.addActionListener( configSelectListener );
        // The edit button opens the modal edit dialog; reloads come back through the
        // "reloadConfigTable" listener, not from this call.
        btnEdit.addActionListener( new ActionListener() {
            /*
             * (non-Javadoc)
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed( ActionEvent e ) {

                openConfigSelectionDialog();
            }
        } );

    }

    /**
     * Sets the presenter.
     *
     * @param presenter The presenter
     */
    public void setPresenter( MainView.Presenter presenter ) {
        this.presenter = presenter;
    }

    /**
     * Initializes the ComboBox with all available configuration.
     * <p>
     * A heading for the scope is inserted before the configurations of each scope.
     *
     * @param configurations A list of all available configurations
     */
    public void setConfigurations( List<Configuration> configurations ) {
        // Detached while rebuilding, because removeAllItems and addItem can change the selection
        // and fire action events; the presenter gets exactly one configChanged at the end, and the
        // listener is attached again.
        cmbboxConfigs.removeActionListener( configSelectListener );
        cmbboxConfigs.removeAllItems();

        ConfigurationManager confManager = ConfigurationManager.getInstance();
        // Reset from the manager, and matched below by scope and name rather than by object
        // identity.
        current = confManager.getCurrent();

        int selectedIndex = -1;
        // Starting at 0 means the first configuration gets a heading unless its scope is 0.
        int prevScope = 0;
        if( configurations != null && configurations.size() > 0 ) {
            lblConfig.setEnabled( true );
            cmbboxConfigs.setEnabled( true );

            for( Configuration configuration : configurations ) {
                // Add a category heading if the current config is from a different category then the
                // previous one. The configurations are ordered by the scope, so there can be only
                // one change per category change.
                if( prevScope != configuration.getScope() ) {
                    prevScope = configuration.getScope();
                    cmbboxConfigs.addItem( GUIUtils.scopeToString( prevScope, System.getProperty( "user.name" ) ) );
                }

                // Check for the selected configuration
                if( configuration.getScope() == current.getScope()
                        && configuration.getName().equals( current.getName() ) ) {
                    // Remember the current selected config in the lists
                    selectedIndex = cmbboxConfigs.getItemCount();
                }

                cmbboxConfigs.addItem( configuration );
            }
            // Index 0 needs no call because the combo model selects the first item added on its
            // own. If current is not found, that first item, often a heading, stays selected and
            // the presenter receives null.
            if( selectedIndex > 0 ) {
                cmbboxConfigs.setSelectedIndex( selectedIndex );
            }
        } else {
            lblConfig.setEnabled( false );
            cmbboxConfigs.setEnabled( false );
            // The placeholder is a plain string, so getSelectedConfiguration returns null and the
            // presenter is told null.
            cmbboxConfigs.addItem( MsgAdmin.getInstance().getMsg( "config.noConfigAvailableShort" ) );
        }

        // Update the lists of the edit dialog
        ConfigEditPanel confEdit = (ConfigEditPanel)editDialog.getContentPane();
        // The edit dialog's lists receive the same list, which may be null or empty.
        confEdit.fillConfigLists( configurations );
        Object obj = cmbboxConfigs.getSelectedItem();
        if( obj instanceof Configuration ) {
            presenter.configChanged( (Configuration)obj );
        } else {
            presenter.configChanged( null );
        }

        cmbboxConfigs.addActionListener( configSelectListener );
    }

    /**
     * Initializes the table with configuration groups to display all params.
     *
     * @param configGroups the config categories
     */
    public void initConfigGroups( List<ConfigGroup> configGroups ) {
        // Old group panels are discarded on every call, so a call with a new list replaces the
        // whole view rather than adding to it.
        pnlConfigGroups.removeAll();
        pnlConfigGroups.setOpaque( true );

        if( configGroups != null && configGroups.size() > 0 ) {
            // Starts with one preferred row. Each group inserts a row at the current component
            // count and is placed in that row, so group n ends up in row n. Example: the first
            // group inserts row 0 at "0,0", the second row 1 at "0,1"; the initial row is pushed
            // to the end and stays empty.
            TableLayout layout = new TableLayout( new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } } );
            pnlConfigGroups.setLayout( layout );
            for( final ConfigGroup group : configGroups ) {
                final GroupRenderer groupPanel =
                        new GroupRenderer( group, new ActionListener() {
                            @Override
                            public void actionPerformed( ActionEvent evt ) {
                                // Only CategoryButton sources react. The category comes from the
                                // button's "CATEGORY_KEY" client property, and the configuration
                                // from the combo's current selection at click time.
                                Object obj = evt.getSource();
                                if( obj instanceof CategoryButton ) {
                                    Object key = ( (CategoryButton)obj ).getClientProperty( "CATEGORY_KEY" );
                                    CategoryDialogPresenter categoryDialogPresenter =
                                            new CategoryDialogPresenter( (Configuration)cmbboxConfigs.getSelectedItem(),
                                                    ( (ConfigCategory)key ).getKey(), parent, visibility );
                                    categoryDialogPresenter.show();
                                }

                            }
                        }, visibility, parent );
                // The background depends on the group's position, which is the component count
                // before it is added, and on the shared bgColor.
                groupPanel.setBackground( GUIUtils.getBackgroundColor(pnlConfigGroups.getComponentCount(), bgColor) );

                groupPanel.fillCategories();
                // Both borders add 10 pixels of vertical padding inside a LaF border; only the
                // outer LaF border differs between the first group and the rest.
                final Border zeroBorder = BorderFactory.createEmptyBorder( 10, 0, 10, 0 );
                final Border r1 = BorderFactory.createCompoundBorder(
                        LaF.getBorder( 15 ),
                        zeroBorder );

                final Border r2 = BorderFactory.createCompoundBorder(
                        LaF.getBorder( 14 ),
                        zeroBorder );

                // The first group gets a different border
                if (pnlConfigGroups.getComponentCount() == 0) {
                    groupPanel.setBorder( r1 );
                } else {
                    groupPanel.setBorder( r2 );
                }

                layout.insertRow( pnlConfigGroups.getComponentCount(), TableLayout.PREFERRED );
                pnlConfigGroups.add( groupPanel, "0," + pnlConfigGroups.getComponentCount() );
            }
            // Forces the layout immediately, so the newly inserted rows are sized before the panel
            // is validated.
            layout.layoutContainer( pnlConfigGroups );
        } else {
            // With no groups, a centered message naming the edit button's label points the user to
            // the edit dialog.
            pnlConfigGroups.setLayout( new java.awt.BorderLayout() );
            JLabel lblEmpty =
                    new JLabel( MsgAdmin.getInstance().getMsg( "config.noConfigAvailable",
                            MsgAdmin.getInstance().getMsg( "config.edit.button" ) ) );
            lblEmpty.setHorizontalAlignment( javax.swing.SwingConstants.CENTER );
            lblEmpty.setVerticalAlignment( javax.swing.SwingConstants.CENTER );
            pnlConfigGroups.add( lblEmpty, BorderLayout.CENTER );
        }

        // Re-lays out this panel after its children were replaced.
        validate();
    }

    /**
     * Show the configuration manager
     */
    private void openConfigSelectionDialog() {
        // Centred over the owner window each time, and onPreOpenDialog runs first so the panel can
        // prepare itself before the modal dialog blocks.
        editDialog.setLocationRelativeTo( editDialog.getOwner() );
        configEditPanel.onPreOpenDialog();
        editDialog.setVisible( true );
    }

    /**
     * @return Returns the {@link Configuration} that is currently selected in config selection combobox.
     */
    public Configuration getSelectedConfiguration() {
        // Returns null when the selected item is a heading or the placeholder text.
        Object obj = cmbboxConfigs.getSelectedItem();
        if( obj instanceof Configuration ) {
            return (Configuration)obj;
        }
        return null;
    }

    /**
     * {@link DefaultListCellRenderer} for config list.
     *
     */
    private class ConfigListCellRenderer extends DefaultListCellRenderer {
        /**
         * Used to render scope names in the closed combo's display field.
         */
        private final String currentUserName;

        /**
         * @param currentUserName The current user name
         */
        public ConfigListCellRenderer( String currentUserName ) {
            this.currentUserName = currentUserName;
        }

        /**
         * Configurations and headings share one list: configuration entries render enabled and
         * focusable, headings disabled and unfocusable.
         */
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus ) {

            Configuration configuration = null;

            if( value instanceof Configuration ) {
                JLabel label = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus  );
                configuration = (Configuration)value;

                ConfigurationManager configurationManager = ConfigurationManager.getInstance();
                // The manager's active configuration, compared with equals, is shaded with
                // COLOR_ACTIVE unless the row is selected, so the normal selection highlight wins.
                if( configurationManager.getCurrent().equals( configuration ) && !isSelected ) {
                    label.setBackground( ConfigUtils.COLOR_ACTIVE );
                }

                // Index -1 is the combo's closed display field; it shows the bold name followed by
                // the scope in small text, while dropdown rows show the name indented under its
                // heading.
                if( index == -1 ) {
                    // Field shown as the "selected" value.
                    //@formatter:off
                        label.setText( "<html>&nbsp;<b>" +
                                configuration.getName() +
                                "</b>&nbsp;&nbsp;&nbsp;<small>" +
                                GUIUtils.scopeToString(configuration.getScope(), this.currentUserName) +
                                "</small>"
                                );
                        //@formatter:on
                } else {
                    label.setText( "     " + configuration.getName() );
                }
                label.setEnabled( true );
                label.setFocusable( true );
                return label;
            } else {
                // Category heading
                JLabel label =
                        (JLabel)super.getListCellRendererComponent( list, value, index, false, false  );

                label.setEnabled( false );
                label.setFocusable( false );

                return label;
            }
        }
    }

    /**
     * Right aligned label with the shared label width that opens the category dialog on click.
     */
    private class ExtLabel extends JLabel implements MouseListener {
        /**
         * Without a category no mouse listener is registered, so the label neither opens a dialog
         * nor changes the cursor.
         */
        private final String category;

        private static final long serialVersionUID = 1L;

        public ExtLabel( String text, String category ) {
            super( text, javax.swing.SwingConstants.RIGHT );
            this.category = category;
            if( category != null ) {
                addMouseListener( this );
            }
        }

        /**
         * Every size query reports the shared labelWidth, so all these labels line up in one
         * column regardless of their text.
         */
        @Override
        public int getWidth() {
            return getLabelWidth();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JComponent#getMinimumSize()
         */
        @Override
        public Dimension getMinimumSize() {
            Dimension result = super.getMinimumSize();
            result.width = getLabelWidth();
            return result;
        }

        @Override
        public Dimension getMaximumSize() {
            Dimension result = super.getMaximumSize();
            result.width = getLabelWidth();
            return result;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JComponent#getPreferredSize()
         */
        public Dimension getRealPrefSize() {
            return super.getPreferredSize();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JComponent#getPreferredSize()
         */
        @Override
        public Dimension getPreferredSize() {
            Dimension result = super.getPreferredSize();
            result.width = getLabelWidth();
            return result;
        }

        /**
         * Opens the category dialog for the combo's current selection, using the same parent and
         * visibility as the group buttons.
         */
        @Override
        public void mouseClicked( MouseEvent e ) {
            new CategoryDialogPresenter( (Configuration)cmbboxConfigs.getSelectedItem(), category, parent, visibility ).show();
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            // not used
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            // not used
        }

        /**
         * A hand cursor on hover marks the label as clickable; mouseExited puts the default cursor
         * back.
         */
        @Override
        public void mouseEntered( MouseEvent e ) {
            setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        }

        @Override
        public void mouseExited( MouseEvent e ) {
            setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        }

    }
}
