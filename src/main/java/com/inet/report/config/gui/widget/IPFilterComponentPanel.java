/*
 * Swing panel for building a list of IP filter entries (single addresses of two kinds, plus
 * address ranges), held in an IPFilterModel and shown in a table with a type column, an address
 * column and a delete-button column. A combo box picks the entry kind and swaps between a
 * single-address input row and a from/to range input row. Pressing Enter or an add button goes
 * through addFromSingleEntry or addFromRangeEntry, which check the text with IPFilterValidator,
 * reject duplicates, add to the model and fire EVENT_FILTER_CHANGED. Table cells can also be
 * edited in place, with the same checks in the text editor's stopCellEditing, and errors appear in
 * a red label below the table. One LocalBehavior instance receives the key, action, item,
 * selection and popup events and calls back into the panel.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.structure.MsgAdmin;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Panel for setting up a list of single IP Addresses or a range of IP Addresses
 */
public class IPFilterComponentPanel extends javax.swing.JPanel
{
    /** Gap size used between the blocks of items in the panel. */
    public final static int GAP_LINE = 4 * 5;

    /** Gap size used between the related items in the panel. */
    public final static int GAP = 5 * 2;

    /** Gap size used in between the elements in the panel. */
    public final static int GAP_HALF = 5;

    /** Name of the event fired when the IP Filter has changed. */
    public static final String EVENT_FILTER_CHANGED = "IpFIlterChanged";

    /**
     * The position of each label is the entry type code stored in the model's column 0: 0 and 1
     * are single entries and 2 is a range, which is why the code compares against 2 to detect
     * ranges.
     */
    private final String[] ipTypeItems = new String[] { MsgAdmin.getInstance().getMsg( "IPFilterPanel.allowSingle" ), MsgAdmin
        .getInstance().getMsg( "IPFilterPanel.blockSingle" ), MsgAdmin.getInstance().getMsg( "IPFilterPanel.allowRange" ) };

    /**
     * Indexed by the same type code for the table renderer; codes 0 and 2 share one short label,
     * so the address text is what shows a range.
     */
    private final String[] ipTypeShortItems = new String[] { MsgAdmin.getInstance().getMsg( "IPFilterPanel.allowShort" ), MsgAdmin
        .getInstance().getMsg( "IPFilterPanel.blockShort" ), MsgAdmin.getInstance().getMsg( "IPFilterPanel.allowShort" ) };

    /**
     * Only one of the two entry panels is a child of this panel at a time, always in cell "2, 0";
     * setEntryType swaps them.
     */
    private javax.swing.JPanel singleEntryPanel;

    private javax.swing.JPanel rangeEntryPanel;

    private javax.swing.JButton btnAddSingleAddress;

    /**
     * Created as a field initializer, so it already exists when the constructor's initPanelGUI
     * registers it as a listener.
     */
    private LocalBehavior localBehavior = new LocalBehavior( this );

    private javax.swing.JComboBox cmbIpType;

    private javax.swing.JTextField txtSingleEntryField;

    private javax.swing.JTextField txtRangeFromField;

    private javax.swing.JTextField txtRangeToField;

    private javax.swing.JButton btnAddRangeAddress;

    /**
     * Serves as the table model and as the only store of entries; getChosenFilter and setFilter go
     * through it.
     */
    private IPFilterModel entriesModel = new IPFilterModel();

    private IPFilterValidator ipFilterValidator = new IPFilterValidator();

    private javax.swing.JTable tableView;

    /**
     * The same object is both the renderer and the editor of column 2, and it also hands out the
     * row buttons.
     */
    private TableButton deleteCellEditor;

    private javax.swing.JLabel lblError;

    private javax.swing.JScrollPane scrollPane;

    /** Public constructor for this class. */
    public IPFilterComponentPanel()
    {
        super();
        // Must run before any other method, since scrollPane, tableView, lblError and the input
        // fields stay null until it has built them.
        initPanelGUI();
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // getComponents returns only direct children; the entry panels pass the flag on through
        // their own setEnabled overrides.
        Component[] components = getComponents();
        for( Component component : components )
        {
            component.setEnabled( enabled );
        }

        // all internal components - scroll and table "disabled explicit"
        scrollPane.setEnabled( enabled );
        tableView.setEnabled( enabled );
        deleteCellEditor.setEnabled( enabled );
    }

    /**
     * @param filter is the value for the list of addresses that the user has selected.
     */
    public void setFilter( String filter )
    {
        // Loads the model only; the input fields and the error label keep their current contents.
        entriesModel.initialize( filter );
    }

    /**
     * @return value of the current selected list of addresses
     */
    public String getChosenFilter()
    {
        // Text still typed in the input fields is not included; callers can run validateChoice
        // first to let the user add or discard it.
        return entriesModel.toPropertyString();
    }

    @Override
    public void setToolTipText( String text )
    {
        // The scroll pane and table cover most of the panel, and Swing shows the tooltip of the
        // component under the mouse, so the text is copied to them.
        super.setToolTipText( text );
        scrollPane.setToolTipText( text );
        tableView.setToolTipText( text );
    }

    /**
     * Validates the entered values to check whether it has been added or not.
     * 
     * @return true if the entered values have been added, if not gets a users choice.
     */
    public boolean validateChoice()
    {
        if( cmbIpType.getSelectedIndex() == 2 ) // range entry
        {
            String txtFrom = txtRangeFromField.getText();
            String txtTo = txtRangeToField.getText();
            if( ( txtFrom.length() > 0 || txtTo.length() > 0 ) && !entriesModel.containsRangeEntry( txtFrom, txtTo ) )
            {
                return displayOptionPane( false );
            }
        }
        else
            // single entry
        {
            String text = txtSingleEntryField.getText();
            // A single entry counts as pending only when its field is non-empty and the model does
            // not already contain that text.
            if( ( ( text.length() > 0 ) && !entriesModel.containsSingleEntry( text ) ) )
            {
                return displayOptionPane( true );
            }
        }

        // Nothing pending, or the pending value is already in the list, so the caller may proceed.
        return true;
    }

    /*
     *  Display option pane for choices
     */
    private boolean displayOptionPane( boolean isSingleEntry )
    {
        // showOptionDialog returns the index of the chosen button, so index 0 matches YES_OPTION,
        // 1 matches NO_OPTION, and 2 or closing the dialog (-1) land in the default branch.
        String[] options = new String[3];
        options[0] = MsgAdmin.getInstance().getMsg( "IPFilterPanel.ApplyNewValue" );
        options[1] = MsgAdmin.getInstance().getMsg( "IPFilterPanel.DiscardValue" );
        options[2] = MsgAdmin.getInstance().getMsg( "IPFilterPanel.CancelNext" );
        String msg = MsgAdmin.getInstance().getMsg( "IPFilterPanel.ApplyNewValue" );
        int n = JOptionPane.showOptionDialog( this, MsgAdmin.getInstance().getMsg( "IPFilterPanel.ValueNotAddedMessage" ),
            MsgAdmin.getInstance().getMsg( "IPFilterPanel.ValueNotAddedTitle" ), JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, msg );

        switch (n)
        {
            case JOptionPane.YES_OPTION : {
                if( isSingleEntry )
                {
                    addFromSingleEntry();
                }
                else
                {
                    addFromRangeEntry();
                }
                // The add methods show lblError whenever validation or the duplicate check fails,
                // so a hidden label means the value was accepted.
                return ( !lblError.isVisible() );
            }
            case JOptionPane.NO_OPTION : {
                // Discarding clears all three fields, whichever kind was pending.
                txtRangeFromField.setText( "" );
                txtRangeToField.setText( "" );
                txtSingleEntryField.setText( "" );
                return true;
            }
            default : {
                return false;
            }
        }
    }

    /**
     * Initializes the GUI and wiring associated with the panel.
     */
    private void initPanelGUI()
    {
        //---- begin compose panel ----
        setBorder( BorderFactory.createEmptyBorder() );
        // Columns hold the combo, a gap and the stretching entry panel; rows hold the input row, a
        // gap, the table in the stretching row, a gap and the error label.
        double[][] sizes = { { TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL }, // Columns
            { TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, // Rows
                TableLayout.PREFERRED } };
        setLayout( new TableLayout( sizes ) );

        // Combobox used for "IP filter type".
        cmbIpType = new javax.swing.JComboBox( ipTypeItems );
        cmbIpType.setName( "iptype" );
        // The item listener and the popup listener together decide when the entry panel is
        // swapped; see LocalBehavior.
        cmbIpType.addItemListener( localBehavior );
        cmbIpType.addPopupMenuListener( localBehavior );
        add( cmbIpType, "0, 0" );

        // Both panels must exist before setEntryType runs, because it removes both and reads the
        // text fields of each.
        singleEntryPanel = createSingleEntryPanel();
        rangeEntryPanel = createRangeEntryPanel();

        // Setting the panel as single entry panel
        setEntryType( 0 );

        // Overriding removeEditor hides any error left by a rejected edit, however the editing
        // session ends.
        tableView = new javax.swing.JTable( entriesModel )
        {
            @Override
            public void removeEditor()
            {
                super.removeEditor();
                lblError.setVisible( false );
            }
        };

        // setupColumns reads the combo's preferred size, so the combo must be created first;
        // lblError is only used inside callbacks that run later.
        setupColumns();

        // Row height matches the combo so the combo editor in column 0 fits in a row.
        tableView.setRowHeight( cmbIpType.getPreferredSize().height );
        tableView.getSelectionModel().addListSelectionListener( localBehavior );
        tableView.setSelectionMode( javax.swing.ListSelectionModel.SINGLE_SELECTION );
        tableView.getTableHeader().setReorderingAllowed( false );
        // Starts without focus; updateTableView enables focus once rows exist.
        tableView.setFocusable( false );
        scrollPane = new javax.swing.JScrollPane( tableView );
        add( scrollPane, "0, 2, 2, 1" );

        //---- lblError ----
        lblError = new javax.swing.JLabel();
        lblError.setName( "lblError" );
        lblError.setForeground( java.awt.Color.red );
        lblError.setVisible( false );
        add( lblError, "0, 4, 2, 1" );

    }

    /**
     * Sets up the column settings, renderers and editors of the table.
     */
    private void setupColumns()
    {
        // Column indexes: 0 is the type code, 1 the address text, 2 the delete button.
        TableColumnModel columnModel = tableView.getColumnModel();

        // delete row button column
        columnModel.getColumn( 2 ).setPreferredWidth( 25 );
        columnModel.getColumn( 2 ).setMaxWidth( 25 );

        // Internal combobox column settings.
        // Settings for the single entry type column
        columnModel.getColumn( 0 ).setPreferredWidth( cmbIpType.getPreferredSize().width );
        // Fixing the type column to the combo's width keeps the in-cell combo editor wide enough
        // for the full labels.
        columnModel.getColumn( 0 ).setMaxWidth( cmbIpType.getPreferredSize().width );
        columnModel.getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            public Component
                getTableCellRendererComponent( JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column )
            {
                JLabel lb = (JLabel)super.getTableCellRendererComponent( table, object, isSelected, hasFocus, row, column );
                // The column 0 value must be an Integer type code; it is used directly as an
                // index, e.g. code 2 shows ipTypeShortItems[2].
                int type = (Integer)object;
                lb.setText( ipTypeShortItems[type] );
                // Adds 5 pixels of padding left and right inside the default cell border.
                lb.setBorder( BorderFactory.createCompoundBorder( lb.getBorder(), BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) ) );
                return lb;
            }
        } );

        // Settings for the single entry name column
        columnModel.getColumn( 1 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            public Component
                getTableCellRendererComponent( JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column )
            {
                final IPFilterModel.IPFilterEntry entry = entriesModel.getEntry( row );
                final String ip = entry.getIpFilter();
                final String ipTo = entry.getIpFilterTo();
                String text = null;
                if( ipTo == null )
                {
                    text = ip;
                }
                else
                {
                    text = ip + " - " + ipTo;
                }
                JLabel lb = (JLabel)super.getTableCellRendererComponent( table, object, isSelected, hasFocus, row, column );
                lb.setText( text );
                lb.setBorder( BorderFactory.createCompoundBorder( lb.getBorder(), BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) ) );
                return lb;
            }
        } );

        deleteCellEditor = new TableButton();
        deleteCellEditor.addHandler( new TableButton.TableButtonPressedHandler()
        {
            @Override
            public void onButtonPress( int row, int col )
            {
                // The button bookkeeping is updated before the model entry is removed, and the
                // returned button is used below.
                JButton btnLastRow = deleteCellEditor.removeRow( row );

                entriesModel.removeEntry( row );

                // After removal, row == size means the deleted row was the last one, e.g. deleting
                // row 2 of 3 leaves size 2; the last row's button is then taken off the table.
                if( row == entriesModel.size() && btnLastRow != null )
                {
                    tableView.remove( btnLastRow );
                }

                // reset the editing column
                tableView.setEditingColumn( -1 );

                if( entriesModel.size() == 0 ) // move focus if no entries in the table
                {
                    cmbIpType.requestFocusInWindow();
                }

                updateTableView();
                // Old false and new true always differ, so PropertyChangeSupport always delivers
                // the event.
                firePropertyChange( EVENT_FILTER_CHANGED, false, true );
            }
        } );

        columnModel.getColumn( 2 ).setCellRenderer( deleteCellEditor );
        columnModel.getColumn( 2 ).setCellEditor( deleteCellEditor );

        // DefaultCellEditor passes the cell's Integer code to setSelectedItem; the override turns
        // it into the matching label, e.g. 1 selects ipTypeItems[1].
        final javax.swing.JComboBox cmbEditBox = new javax.swing.JComboBox( ipTypeItems )
        {
            @Override
            public void setSelectedItem( Object value )
            {
                if( value instanceof Integer )
                {
                    value = ipTypeItems[ ((Integer)value).intValue() ];
                }
                super.setSelectedItem( value );
            }
        };
        columnModel.getColumn( 0 ).setCellEditor( new DefaultCellEditor( cmbEditBox )
        {
            @Override
            public Object getCellEditorValue()
            {
                // Inside the anonymous editor this call resolves to the enclosing panel's
                // firePropertyChange, so listeners are told on every read of the editor value.
                firePropertyChange( EVENT_FILTER_CHANGED, false, true );
                // Returns the index, not the label, so column 0 keeps holding an Integer code that
                // the renderer can index with.
                return cmbEditBox.getSelectedIndex();
            }
        } );

        final JTextField txtEditBox = new JTextField();
        columnModel.getColumn( 1 ).setCellEditor( new DefaultCellEditor( txtEditBox )
        {
            @Override
            public Object getCellEditorValue()
            {
                return txtEditBox.getText();
            }

            @Override
            public void cancelCellEditing()
            {
                super.cancelCellEditing();
                // Hides the error when editing is cancelled, so a rejected value leaves no message
                // behind.
                lblError.setVisible( false );
            }

            @Override
            public boolean stopCellEditing()
            {
                String text = txtEditBox.getText();
                int editingRow = tableView.getEditingRow();

                // No editing row means there is nothing to check against, so the normal stop runs.
                if( editingRow == -1 )
                {
                    return super.stopCellEditing();
                }

                IPFilterModel.IPFilterEntry entry = entriesModel.getEntry( editingRow );
                String entryText = entry.toPropertyString();
                // Drops one leading '-' from the stored property string before comparing it with
                // the edited text.
                if( entryText.startsWith( "-" ) )
                {
                    entryText = entryText.substring( 1 ); // strip the leading - of the property string
                }
                if( entryText.equals( text.replace( " ", "" ) ) )
                {
                    return super.stopCellEditing(); // nothing has changed
                }

                int type = entry.getEntryType();
                // A range is exactly one hyphen with non-hyphen text on both sides: "a-b" and "a -
                // b" match, while "a-b-c" or "-a" go to checkSingle.
                boolean isRange = text.matches( "[^-]+-[^-]+" );
                String errorMsg;
                if( isRange )
                {
                    errorMsg = ipFilterValidator.checkRange( text );
                }
                else
                {
                    errorMsg = ipFilterValidator.checkSingle( text );
                }

                // check whether the new string was added before
                if( errorMsg == null )
                {
                    int pos = 0;
                    boolean contains;
                    if( isRange )
                    {
                        // Splitting on a hyphen with any surrounding whitespace gives the two
                        // ends; pos 0 is the start and pos + 1 the end.
                        String txtFrom = text.split( "\\s*-\\s*" )[pos]; //$NON-NLS-1$
                        String txtTo = text.split( "\\s*-\\s*" )[pos + 1]; //$NON-NLS-1$
                        contains = entriesModel.containsRangeEntry( txtFrom, txtTo );
                    }
                    else
                    {
                        contains = entriesModel.containsSingleEntry( text );
                    }
                    if( contains )
                    {
                        String err = MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ); //$NON-NLS-1$
                        lblError.setText( err );
                        lblError.setVisible( true );
                        // Returning false keeps the editor open with the error shown until the
                        // text is fixed or editing is cancelled.
                        return false;
                    }
                }

                // change the type of the entry if necessary
                if( errorMsg == null && isRange && type == 0 )
                {
                    entry.setEntryType( 2 );
                    firePropertyChange( EVENT_FILTER_CHANGED, false, true );
                }
                else if( errorMsg == null && !isRange && type == 2 )
                {
                    entry.setEntryType( 0 );
                    firePropertyChange( EVENT_FILTER_CHANGED, false, true );
                }

                if( errorMsg == null )
                {
                    lblError.setVisible( false );
                    // When the kind also changed, listeners get two events for one edit.
                    firePropertyChange( EVENT_FILTER_CHANGED, false, true );
                    return super.stopCellEditing();
                }
                lblError.setText( errorMsg );
                lblError.setVisible( true );
                return false;
            }
        } );
    }

    /**
     * Changes the view between the single entry panel and range panel based on the selected entry type
     * 
     * @param entryType - the value of the selected entry type
     */
    private void setEntryType( int entryType )
    {
        // Container.remove ignores a component that is not a child, so both removes are harmless
        // whichever panel is showing.
        remove( singleEntryPanel );
        remove( rangeEntryPanel );

        if( entryType == 2 ) // show range panel
        {
            add( rangeEntryPanel, "2, 0" );
            txtRangeFromField.requestFocusInWindow();

            // copy from single entry
            if( txtSingleEntryField.getText().length() > 0 )
            {
                txtRangeFromField.setText( txtSingleEntryField.getText() );
                txtRangeToField.setText( "" );
            }
        }
        else
        {
            add( singleEntryPanel, "2, 0" );
            txtSingleEntryField.requestFocusInWindow();

            // copy from range entry
            if( txtRangeFromField.getText().length() > 0 )
            {
                // Switching back copies only From into the single field; the range fields keep
                // their text.
                txtSingleEntryField.setText( txtRangeFromField.getText() );
            }
        }

        // The set of children changed, so the layout must be redone and the panel redrawn.
        validate();
        repaint();
    }

    /**
     * creates a panel used as a range panel when the entry type is a range filter
     * 
     * @return the panel for the range entry
     */
    private javax.swing.JPanel createRangeEntryPanel()
    {
        // The panel's setEnabled passes the flag on to its fields and button, which the outer
        // setEnabled does not reach.
        javax.swing.JPanel panel = new javax.swing.JPanel()
        {
            @Override
            public void setEnabled( boolean enabled )
            {
                super.setEnabled( enabled );
                Component[] components = getComponents();
                for( Component component : components )
                {
                    component.setEnabled( enabled );
                }
            }
        };
        panel.setOpaque( false );
        // Label, From field, label, To field and add button, with 5 pixel gaps; the two fields
        // share the spare width.
        double[][] sizes = { { TableLayout.PREFERRED, 5, // lbl from
            TableLayout.FILL, 5, // from input
            TableLayout.PREFERRED, 5, // label to
            TableLayout.FILL, 5, TableLayout.PREFERRED }, //to input  space for add button
        { TableLayout.PREFERRED } };
        panel.setLayout( new TableLayout( sizes ) );

        javax.swing.JLabel lblRangeFrom = new javax.swing.JLabel();
        lblRangeFrom.setText( MsgAdmin.getInstance().getMsg( "IPFilterPanel.rangeEntryLabel" ) );
        panel.add( lblRangeFrom, "0, 0" );

        javax.swing.JLabel lblRangeTo;
        txtRangeFromField = new javax.swing.JTextField();
        txtRangeFromField.setName( "txtRangeFromField" );
        txtRangeFromField.addKeyListener( localBehavior );
        panel.add( txtRangeFromField, "2, 0" );
        lblRangeTo = new javax.swing.JLabel();
        lblRangeTo.setText( MsgAdmin.getInstance().getMsg( "IPFilterPanel.rangeEntryLabelTo" ) );
        panel.add( lblRangeTo, "4, 0" );
        txtRangeToField = new javax.swing.JTextField();
        txtRangeToField.setName( "txtRangeToField" );
        txtRangeToField.addKeyListener( localBehavior );
        panel.add( txtRangeToField, "6, 0" );
        btnAddRangeAddress = new javax.swing.JButton();
        try
        {
            ImageIcon icon = null;
            // A missing resource gives a null URL and leaves the button without an icon; the "+"
            // text is set only if loading throws.
            URL url = getClass().getResource( "/com/inet/report/config/icons/add_16.png" );
            if( url != null )
            {
                icon = new ImageIcon( url );
            }
            btnAddRangeAddress.setIcon( icon );
        }
        catch( Exception e )
        {
            btnAddRangeAddress.setText( "+" );
        }
        // Square button with sides equal to the combo's height, so the input row lines up with the
        // combo.
        btnAddRangeAddress.setPreferredSize( new Dimension( cmbIpType.getPreferredSize().height, cmbIpType.getPreferredSize().height ) );
        btnAddRangeAddress.setName( "btnAddRange" );
        btnAddRangeAddress.addActionListener( localBehavior );
        panel.add( btnAddRangeAddress, "8, 0" );
        return panel;
    }

    /**
     * creates a panel used as single entry when the entry type is a single filter
     * 
     * @return the panel for the single entry
     */
    private javax.swing.JPanel createSingleEntryPanel()
    {
        javax.swing.JPanel panel = new javax.swing.JPanel()
        {
            @Override
            public void setEnabled( boolean enabled )
            {
                super.setEnabled( enabled );
                Component[] components = getComponents();
                for( Component component : components )
                {
                    component.setEnabled( enabled );
                }
            }
        };
        panel.setOpaque( false );
        // Label, text field that takes the spare width, and add button, with 5 pixel gaps.
        double[][] sizes = { { TableLayout.PREFERRED, 5, // label single entry
            TableLayout.FILL, 5, // single entry
            TableLayout.PREFERRED }, //add button space
        { TableLayout.FILL } };
        panel.setLayout( new TableLayout( sizes ) );

        //---- lblSingleEntry ----
        javax.swing.JLabel lblSingleEntry = new javax.swing.JLabel();
        lblSingleEntry.setText( MsgAdmin.getInstance().getMsg( "IPFilterPanel.singleEntryLabel" ) );
        panel.add( lblSingleEntry, "0, 0" );

        //---- txtSingleEntryField ----
        txtSingleEntryField = new javax.swing.JTextField();
        txtSingleEntryField.setName( "txtSingleEntryField" );
        txtSingleEntryField.addKeyListener( localBehavior );
        panel.add( txtSingleEntryField, "2, 0" );

        //---- btnAddSingleAddress ----
        btnAddSingleAddress = new javax.swing.JButton();
        btnAddSingleAddress.setName( "btnAddSingle" );
        btnAddSingleAddress.setPreferredSize( new Dimension( cmbIpType.getPreferredSize().height, cmbIpType.getPreferredSize().height ) );
        try
        {
            ImageIcon icon = null;
            URL url = getClass().getResource( "/com/inet/report/config/icons/add_16.png" );
            if( url != null )
            {
                icon = new ImageIcon( url );
            }
            btnAddSingleAddress.setIcon( icon );
        }
        catch( Exception e )
        {
            btnAddSingleAddress.setText( "+" );
        }
        btnAddSingleAddress.addActionListener( localBehavior );
        panel.add( btnAddSingleAddress, "4, 0" );
        return panel;
    }

    /**
     * Updates the table view after the value has been added or removed.
     */
    private void updateTableView()
    {
        // An empty table takes no focus, so focus traversal skips it; a table with rows can be
        // reached again.
        tableView.setFocusable( tableView.getRowCount() > 0 );
        tableView.invalidate();
        tableView.validate();
        tableView.repaint();
    }

    /**
     * Defines the start range and end range based on the entered values.
     */
    void addFromRangeEntry()
    {
        // Validates the two fields joined as "from - to", the same text format the in-place editor
        // checks.
        String errorMsg = ipFilterValidator.checkRange( txtRangeFromField.getText() + " - " + txtRangeToField.getText() );
        if( errorMsg == null )
        {
            if( entriesModel.containsRangeEntry( txtRangeFromField.getText(), txtRangeToField.getText() ) )
            {
                displayErrorForRange( MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                return; // duplicate error
            }

            // Stores the combo's current index as the type code.
            entriesModel.addNewRangeEntry( cmbIpType.getSelectedIndex(), txtRangeFromField.getText(), txtRangeToField.getText() );
            finishOffAddingRangeValue();
            firePropertyChange( EVENT_FILTER_CHANGED, false, true );
            return;
        }

        else
        {
            if( ipFilterValidator.checkRange( txtRangeToField.getText() + " - " + txtRangeFromField.getText() ) == null )
            {
                // valid the other way round
                if( entriesModel.containsRangeEntry( txtRangeToField.getText(), txtRangeFromField.getText() ) )
                {
                    displayErrorForRange( MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                    return; // duplicate error
                }

                entriesModel.addNewRangeEntry( cmbIpType.getSelectedIndex(), txtRangeToField.getText(), txtRangeFromField.getText() );
                finishOffAddingRangeValue();
                firePropertyChange( EVENT_FILTER_CHANGED, false, true );
                return;
            }

            // Neither order passed, so the message from the original from - to check is shown.
            displayErrorForRange( errorMsg );
        }
    }

    /**
     * Clear the range text fields, hide the error and request focus
     */
    protected void finishOffAddingRangeValue()
    {
        // Clears both fields, hides the error and puts focus back on From so the next range can be
        // typed at once.
        txtRangeFromField.setText( "" );
        txtRangeToField.setText( "" );
        lblError.setVisible( false );
        txtRangeFromField.requestFocusInWindow();
    }

    /**
     * Adds an entry to the filter list in case if a entry is not added.
     */
    void addFromSingleEntry()
    {
        String text = txtSingleEntryField.getText();
        String errorMsg = null;
        // Any hyphen sends the text to the range check, so ranges can be typed into the single
        // field too.
        if( text.contains( "-" ) )
        { // allow the user to enter a range by typing in the single entry text field
            errorMsg = ipFilterValidator.checkRange( text );
        }
        else
        {
            errorMsg = ipFilterValidator.checkSingle( text );
        }

        if( errorMsg == null )
        {
            if( text.contains( "-" ) )
            { // allow the user to enter a range by typing in the single entry text field
                String[] fromTo = text.split( "\\s*-\\s*" ); //$NON-NLS-1$
                if( entriesModel.containsRangeEntry( fromTo[0].trim(), fromTo[1].trim() ) )
                {
                    displayErrorForRange( MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                    return; // duplicate error
                }
                // A range typed here is always stored with type code 2, whatever the combo shows.
                entriesModel.addNewRangeEntry( 2, fromTo[0].trim(), fromTo[1].trim() );
                firePropertyChange( EVENT_FILTER_CHANGED, false, true );
            }
            else
            {
                if( entriesModel.containsSingleEntry( text ) )
                {
                    String err = MsgAdmin.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ); //$NON-NLS-1$
                    lblError.setText( err );
                    lblError.setVisible( true );
                    return;
                }
                // Single entries take their type code from the combo, so the allow and block kinds
                // both come through here.
                entriesModel.addNewSingleEntry( cmbIpType.getSelectedIndex(), text );
                firePropertyChange( EVENT_FILTER_CHANGED, false, true );
            }

            // Clearing the field, hiding the error and refocusing runs only after a successful
            // add; every failure returns earlier or shows the error below.
            txtSingleEntryField.setText( "" );
            lblError.setVisible( false );
            txtSingleEntryField.requestFocusInWindow();
            return;
        }

        lblError.setText( errorMsg );
        lblError.setVisible( true );
    }

    /**
     * Displays error message for a range entry based on the value in the start or end position text field
     * 
     * @param errorMsg is the value of the text for the error label.
     */
    protected void displayErrorForRange( String errorMsg )
    {
        lblError.setText( errorMsg );
        lblError.setVisible( true );
        // Focuses the field whose text appears in the message. An empty To field always matches,
        // because every string contains "", so To is chosen.
        if( errorMsg.contains( txtRangeToField.getText() ) )
        {
            txtRangeToField.requestFocusInWindow();
            txtRangeToField.selectAll();
        }
        else
        {
            txtRangeFromField.requestFocusInWindow();
            txtRangeFromField.selectAll();
        }
    }

    /**
     * Handles the key, action, item, list selection and popup events of the panel.
     */
    private static class LocalBehavior extends java.awt.event.KeyAdapter implements
        java.awt.event.ActionListener,
        java.awt.event.ItemListener,
        javax.swing.event.ListSelectionListener,
        javax.swing.event.PopupMenuListener
    {
        /**
         * Back-reference to the panel; a static nested class can still read the panel's private
         * fields through it.
         */
        private final IPFilterComponentPanel self;

        private LocalBehavior( IPFilterComponentPanel self )
        {
            this.self = self;
        }

        @Override
        public void keyPressed( java.awt.event.KeyEvent e )
        {
            // Enter in the single field clicks the single add button; Enter in either range field
            // clicks the range add button. doClick runs actionPerformed, the same path as a mouse
            // click.
            if( e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER )
            {
                // Check to see which text field has focus and do the selection
                if( e.getSource() == self.txtSingleEntryField )
                {
                    self.btnAddSingleAddress.doClick();
                }
                else
                {
                    self.btnAddRangeAddress.doClick();
                }

                // Consuming the event stops other key handlers from acting on this Enter.
                e.consume();
            }
        }

        @Override
        public void itemStateChanged( java.awt.event.ItemEvent e )
        {
            // Deferred so the popup's visibility is checked after the current event finishes;
            // selections made while the popup is open are left to popupMenuWillBecomeInvisible.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // switch the entry panel only while the popup is closed
                    if( !self.cmbIpType.isPopupVisible() )
                    {
                        self.setEntryType( self.cmbIpType.getSelectedIndex() );
                    }
                }
            } );
        }

        @Override
        public void actionPerformed( java.awt.event.ActionEvent e )
        {
            if( e.getSource() == self.btnAddRangeAddress )
            {
                self.addFromRangeEntry();
            }
            else if( e.getSource() == self.btnAddSingleAddress )
            {
                self.addFromSingleEntry();
            }
            // Runs after every add attempt, successful or not, so the table's focusability follows
            // the current row count.
            self.updateTableView();
        }

        @Override
        public void valueChanged( javax.swing.event.ListSelectionEvent e )
        {
            // A selection with no row, e.g. after the selected row is deleted, reports -1 and is
            // ignored.
            int selRow = self.tableView.getSelectedRow();

            if( selRow == -1 )
            {
                return;
            }

            String ipString = (String)self.tableView.getValueAt( selRow, 1 );
            int entryType = (Integer)self.tableView.getValueAt( selRow, 0 );

            // A value with a hyphen is split into the range fields and clears the single field;
            // otherwise it goes into the single field and clears both range fields.
            if( ipString.contains( "-" ) )
            {
                String[] fromTo = ipString.split( "\\s*-\\s*" ); //$NON-NLS-1$
                self.txtRangeFromField.setText( fromTo[0].trim() );
                self.txtRangeToField.setText( fromTo[1].trim() );
                self.txtSingleEntryField.setText( "" );
            }
            else
            {
                self.txtSingleEntryField.setText( ipString );
                self.txtRangeFromField.setText( "" );
                self.txtRangeToField.setText( "" );
            }
            // When this changes the index, itemStateChanged later swaps the entry panel to match.
            self.cmbIpType.setSelectedIndex( entryType );
        }

        @Override
        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
        {
        }

        @Override
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
        {
            // Both branches call setEntryType with the selected index when the range panel's
            // visible flag is set; isVisible reads that flag, not whether the panel is currently
            // added.
            int selectedIndex = self.cmbIpType.getSelectedIndex();
            if( selectedIndex == 2 )
            {
                if( self.rangeEntryPanel.isVisible() )
                {
                    self.setEntryType( selectedIndex );
                }
            }
            else
            {
                if( self.rangeEntryPanel.isVisible() )
                {
                    self.setEntryType( selectedIndex );
                }
            }
        }

        @Override
        public void popupMenuCanceled( PopupMenuEvent e )
        {
        }
    }

    /**
     * Reset error message to nothing, hide label
     */
    public void resetError()
    {
        // Clears the text as well as hiding the label, so no old message shows when the label is
        // made visible again.
        lblError.setText( "" );
        lblError.setVisible( false );
    }

}
