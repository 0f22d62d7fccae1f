/*
 * A Swing panel for editing a comma-separated IP filter property, kept in an IPFilterModel. The
 * user picks an entry type in a combo box and types a single address or a from/to pair. The add
 * buttons, or Enter in a text field, check the input with IPFilterValidator and reject duplicates
 * before adding it to the model. The table shows the model, and its type and address cells can be
 * edited in place, with the same checks. One shared PanelListener carries key, button, combo and
 * selection events back into the panel's package-private and private methods.
 */
package com.inet.report.config.gui.widget;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import com.inet.report.config.i18n.Messages;

/**
 * Component to manage a filter configuration.
 * It is backed with an IPFilterModel, which stores and manages ip filter entries.
 */
public class IPFilterComponentPanel extends JPanel {

    public static final int SIDE_GAP = 30;
    public static final int TITLED_SIDE_GAP = 28;
    public static final int TOP_GAP = 20;
    public static final int BUTTOM_GAP = 10;
    public static final int GAP_LINE = 20;
    public static final int GAP = 10;
    public static final int GAP_HALF = 5;

    /**
     * Combo labels indexed by entry type: position 0, 1 and 2 match IPFilterModel's ALLOW_SINGLE,
     * BLOCK_SINGLE and ALLOW_RANGE constants. The selected index of either combo is therefore used
     * directly as the entry type.
     */
    private final String[] typeLabels = new String[]{Messages.getMsg("IPFilterPanel.allowSingle"),
            Messages.getMsg("IPFilterPanel.blockSingle"),
            Messages.getMsg("IPFilterPanel.allowRange")};

    /**
     * Table labels indexed by the same type values; a range row shows the same short label as an
     * allowed single address.
     */
    private final String[] shortTypeLabels = new String[]{
                                                          Messages.getMsg("IPFilterPanel.allowShort"),
                                                          Messages.getMsg("IPFilterPanel.blockShort"),
                                                          Messages.getMsg("IPFilterPanel.allowShort")};
    private JPanel singlePanel;
    private JPanel rangePanel;
    private JButton addSingleButton;
    /**
     * Set up by a field initializer, so it already exists when the constructor calls buildLayout
     * and attaches it to the widgets.
     */
    private PanelListener handler = new PanelListener(this);
    private JComboBox typeCombo;
    private JTextField singleField;
    private JTextField rangeFromField;
    private JTextField rangeToField;
    private JButton addRangeButton;
    /**
     * Every table row reads from and writes to this model; validateChoice, the add methods and the
     * cell editors all check duplicates against it.
     */
    private IPFilterModel model = new IPFilterModel();
    private IPFilterValidator validator = new IPFilterValidator();
    private JTable table;
    private ButtonColumnEditor buttonColumn;
    private JLabel errorLabel;

    public IPFilterComponentPanel() {
        buildLayout();
    }

    /**
     * Set the filter.
     *
     * @param filter the filter property string
     */
    public void setFilter( String filter ) {
        // The model clears its entries before parsing, so the given string replaces every earlier
        // entry rather than adding to it.
        model.initialize( filter );
    }

    /**
     * Get the chosen filter
     *
     * @return the filter property string
     */
    public String getChosenFilter() {
        return model.toPropertyString();
    }

    /**
     * validate the actual choice. A valid choice is one, where all inforation of text fields did
     * correctly be added to the model
     * 
     * @return true if the choice is valid
     */
    public boolean validateChoice() {

        // Only the input panel matching the combo's current type is checked. Text left in the
        // hidden panel's fields is ignored.
        if ( typeCombo.getSelectedIndex() == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
            String text = rangeFromField.getText();
            String text2 = rangeToField.getText();
            // Range input counts as pending if either field has text. The typed values are
            // compared with existing range entries after the model's IPv6 normalisation, without
            // trimming.
            if ( ( text.length() > 0 || text2.length() > 0 ) && !model.containsRangeEntry( text, text2 ) ) {
                return confirmInvalidEntry( false );
            }
        } else {
            String text = singleField.getText();
            if ( text.length() > 0 && !model.containsSingleEntry( text ) ) {
                return confirmInvalidEntry( true );
            }

        }

        return true;
    }

    /**
     * Asks the user what to do with text that was typed but never added. Returns true when it is
     * fine to go on and false when the caller should stop. The single flag picks which add method
     * applies the value.
     */
    private boolean confirmInvalidEntry( boolean single ) {
        // 0 to apply
        // 1 to discard 
        // 2 to cancel the action.
        String[] options = new String[]{Messages.getMsg( "IPFilterPanel.ApplyNewValue" ),
                Messages.getMsg( "IPFilterPanel.DiscardValue" ),
                Messages.getMsg( "IPFilterPanel.CancelNext" )};

        String initialValue = Messages.getMsg( "IPFilterPanel.ApplyNewValue" );

        int answer = JOptionPane.showOptionDialog(
            this,
            Messages.getMsg( "IPFilterPanel.ValueNotAddedMessage" ),
            Messages.getMsg( "IPFilterPanel.ValueNotAddedTitle" ),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            initialValue );

        // The answer is the index into options: 0 applies, 1 discards, and anything else,
        // including the -1 returned when the dialog is closed, cancels.
        switch ( answer ) {
            case 0:
                if ( single ) {
                    addSingleEntry();
                } else {
                    addRangeEntry();
                }
                // The add methods report failure only by showing errorLabel, so a visible label
                // after the attempt means the value was rejected and the user stays on the panel.
                return !errorLabel.isVisible();
            // Discard clears both input panels, not just the one that was checked.
            case 1:
                rangeFromField.setText( "" );
                rangeToField.setText( "" );
                singleField.setText( "" );
                return true;
            default:
                return false;
        }
    }

    private void buildLayout() {
        setBorder( BorderFactory.createEmptyBorder() );
        // Pixel sizes for TableLayout. Columns are side gap, combo width, half gap, stretching
        // input area, side gap. Rows are top gap, input row, half gap, stretching table, half gap,
        // error row, bottom gap. Constraints such as "1,3,3,3" give column,row or a span from
        // column 1 to column 3.
        double size[][] = {{ SIDE_GAP, TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, SIDE_GAP },
                { TOP_GAP, TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED, BUTTOM_GAP }};
        setLayout( new TableLayout( size ) );

        // 1. column: type selection
        typeCombo = new JComboBox<>( typeLabels );
        typeCombo.setName( "iptype" );
        typeCombo.addItemListener( handler );
        typeCombo.addPopupMenuListener( handler );
        add( typeCombo, "1,1" );

        // 3. column: input panel for single or range ips.
        singlePanel = createSinglePanel();
        rangePanel = createRangePanel();
        // The combo must exist first, because both input panels size their add buttons from its
        // preferred height. The single panel is shown at start to match the combo's initial index
        // 0.
        updateInputPanel( IPFilterModel.ENTRY_TYPE_ALLOW_SINGLE );

        // 1. - 3. columns: table of ip filters (with delete button)
        table = new JTable( model ) {
            @Override
            public void removeEditor() {
                super.removeEditor();
                errorLabel.setVisible( false );
            }
        };
        // setupTable reads the combo's preferred width and references errorLabel lazily, so it
        // must run after the combo is built.
        setupTable();

        // set some more defaults, and put the table together with a scroll pane
        table.setRowHeight( typeCombo.getPreferredSize().height );
        table.getSelectionModel().addListSelectionListener( handler );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        table.getTableHeader().setReorderingAllowed( false );
        // Stays non-focusable until refreshTable finds rows. Cell editing and row selection by
        // mouse still work.
        table.setFocusable( false );
        // The table spans columns 1 to 3 of the stretching row, below both the type combo and the
        // input panel.
        add( new JScrollPane( table ), "1,3,3,3" );

        // 5. row: error message
        errorLabel = new JLabel();
        errorLabel.setName( "lblError" );
        errorLabel.setForeground( Color.RED );
        errorLabel.setVisible( false );
        add( errorLabel, "1,5,3,5" );
    }

    private void setupTable() {
        TableColumnModel tcm = table.getColumnModel();

        // set width of delete button column
        tcm.getColumn( 2 ).setPreferredWidth( 25 );
        tcm.getColumn( 2 ).setMaxWidth( 25 );

        // set width of type column
        tcm.getColumn( 0 ).setPreferredWidth( typeCombo.getPreferredSize().width );
        tcm.getColumn( 0 ).setMaxWidth( typeCombo.getPreferredSize().width );

        // setup renderer for type column to only print short type names
        tcm.getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column ) {
                JLabel label = (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
                    column );
                // The cell value is the Integer type from the model's column 0, used as an index,
                // so a range row (2) renders the short allow label.
                label.setText( shortTypeLabels[( (Integer)value ).intValue()] );
                label.setBorder( BorderFactory.createCompoundBorder( label.getBorder(),
                    BorderFactory.createEmptyBorder( 0, GAP_HALF, 0, GAP_HALF ) ) );
                return label;
            }

        } );

        // setup renderer for ip filter column to print ranges as "from - to"
        tcm.getColumn( 1 ).setCellRenderer( new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column ) {
                // Reads the Entry directly instead of the cell value, so a range displays as "from
                // - to" whenever a second part is set.
                IPFilterModel.Entry entry = model.getEntry( row );
                String first = entry.getFirst();
                String second = entry.getSecond();
                String text = null;
                if ( second == null ) {
                    text = first;
                } else {
                    text = first + " - " + second;
                }

                JLabel label = (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
                    column );
                label.setText( text );
                label.setBorder( BorderFactory.createCompoundBorder( label.getBorder(),
                    BorderFactory.createEmptyBorder( 0, GAP_HALF, 0, GAP_HALF ) ) );
                return label;
            }
        } );
        // ButtonColumnEditor serves as both renderer and editor for column 2 and reports clicks
        // through this listener.
        buttonColumn = new ButtonColumnEditor();
        buttonColumn.addRowListener( new ButtonColumnEditor.RowButtonListener() {

            public void onButtonClicked( int row, int column ) {
                JButton removed = buttonColumn.removeButton( row );
                model.removeEntry( row );
                // remove the button of the former last row from the table
                if ( row == model.size() && removed != null ) {
                    table.remove( removed );
                }
                // Resets the editing column after the row is gone.
                table.setEditingColumn( -1 );
                // if we remove the last entry: focus input
                if ( model.size() == 0 ) {
                    typeCombo.requestFocusInWindow();
                }
                refreshTable();
            }
        } );

        tcm.getColumn( 2 ).setCellRenderer( buttonColumn );
        tcm.getColumn( 2 ).setCellEditor( buttonColumn );
        // edit the type through a combo box
        final JComboBox typeEditor = new JComboBox( typeLabels ) {

            @Override
            public void setSelectedItem( Object obj ) {
                if ( obj instanceof Integer ) {
                    obj = typeLabels[( (Integer)obj ).intValue()];
                }
                super.setSelectedItem( obj );
            }

        };
        // Returning the selected index rather than the label keeps the model's type column
        // numeric.
        tcm.getColumn( 0 ).setCellEditor( new DefaultCellEditor( typeEditor ) {
            @Override
            public Object getCellEditorValue() {
                return Integer.valueOf( ( (JComboBox)typeEditor ).getSelectedIndex() );
            }
        } );
        // edit the address through a simple text box
        final JTextField addressEditor = new JTextField();
        // The address editor validates before committing. Returning false from stopCellEditing
        // keeps the editor open with the message shown in errorLabel.
        tcm.getColumn( 1 ).setCellEditor( new DefaultCellEditor( addressEditor ) {
            @Override
            public Object getCellEditorValue() {
                return addressEditor.getText();
            }

            @Override
            public void cancelCellEditing() {
                super.cancelCellEditing();
                errorLabel.setVisible( false );
            }

            @Override
            public boolean stopCellEditing() {
                String valueText = addressEditor.getText();

                // Without an editing row there is no entry to compare or validate, so the default
                // commit runs.
                int row = table.getEditingRow();
                if ( row == -1 ) {
                    return super.stopCellEditing();
                }
                // skip verification if nothing changed
                IPFilterModel.Entry entry = model.getEntry( row );
                String original = entry.toPropertyString();
                if ( original.startsWith( "-" ) ) {
                    original = original.substring( 1 );
                }
                if ( original.equals( valueText.replace( " ", "" ) ) ) {
                    return super.stopCellEditing();
                }

                // else adjust type and validate
                int type = entry.getType();
                // determine if this is a range or not
                boolean isrange = valueText.matches( "[^-]+-[^-]+" );
                // The validator returns null for acceptable input and an error message otherwise.
                String message = isrange ? validator.checkRange( valueText ) : validator.checkSingle( valueText );

                if ( message == null ) {
                    boolean contains = false;
                    if ( isrange ) {
                        // Splitting on the hyphen with any surrounding whitespace yields the two
                        // trimmed-looking parts compared against existing ranges.
                        String s1 = valueText.split( "\\s*-\\s*" )[0];
                        String s2 = valueText.split( "\\s*-\\s*" )[1];
                        contains = model.containsRangeEntry( s1, s2 );
                    } else {
                        contains = model.containsSingleEntry( valueText );
                    }
                    // Because unchanged text already committed above, a match here is a different
                    // row holding the same value.
                    if ( contains ) {
                        message = Messages.getMsg( "IPFilterPanel.errorDuplicate" );
                        errorLabel.setText( message );
                        errorLabel.setVisible( true );
                        return false;
                    }
                }

                // The type is switched before super.stopCellEditing, which calls the model's
                // setValueAt. Range text is split into two parts only when the entry already has
                // the range type, and switching to single clears the second part. A blocked entry
                // keeps its type whatever the text.
                if ( message == null && isrange && type == IPFilterModel.ENTRY_TYPE_ALLOW_SINGLE ) {
                    entry.setType( IPFilterModel.ENTRY_TYPE_ALLOW_RANGE );
                } else if ( message == null && !isrange && type == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                    entry.setType( IPFilterModel.ENTRY_TYPE_ALLOW_SINGLE );
                }

                if ( message == null ) {
                    errorLabel.setVisible( false );
                    // Hides any earlier error, then lets DefaultCellEditor push getCellEditorValue
                    // into the model.
                    return super.stopCellEditing();
                } else {
                    errorLabel.setText( message );
                    errorLabel.setVisible( true );
                    return false;
                }
            }
        } );
    }

    /**
     * Both panels are removed first so only one ever occupies cell 3,1. Text is carried across: a
     * single address becomes the range start with an empty end, and a range start becomes the
     * single address.
     */
    private void updateInputPanel( int selectedIndex ) {
        remove( singlePanel );
        remove( rangePanel );
        // Selected indexes 0 and 1 both use the single-address panel; only 2 shows the range
        // fields.
        if ( selectedIndex == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
            add( rangePanel, "3,1" );
            rangeFromField.requestFocusInWindow();
            if ( singleField.getText().length() > 0 ) {
                rangeFromField.setText( singleField.getText() );
                rangeToField.setText( "" );
            }
        } else {
            add( singlePanel, "3,1" );
            singleField.requestFocusInWindow();
            if ( rangeFromField.getText().length() > 0 ) {
                singleField.setText( rangeFromField.getText() );
            }
        }
        // The component tree changed, so layout and painting must be redone for the new panel to
        // appear.
        validate();
        repaint();
    }

    private JPanel createRangePanel() {
        JPanel panel = new JPanel();
        double[][] size2 = new double[][]{ { TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF,
                TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED },
                { TableLayout.PREFERRED }};
        panel.setLayout( new TableLayout( size2 ) );
        panel.add( new JLabel( Messages.getMsg( "IPFilterPanel.rangeEntryLabel" ) ), "0,0" );
        rangeFromField = new JTextField();
        rangeFromField.setName( "txtRangeFromField" );
        rangeFromField.addKeyListener( handler );
        panel.add( rangeFromField, "2,0" );

        // .. "to"
        panel.add( new JLabel( Messages.getMsg( "IPFilterPanel.rangeEntryLabelTo" ) ), "4,0" );
        rangeToField = new JTextField();
        rangeToField.setName( "txtRangeToField" );
        rangeToField.addKeyListener( handler );
        panel.add( rangeToField, "6,0" );

        // the button
        addRangeButton = new JButton();
        try {
            // A missing resource leaves the icon null. Only an exception while loading falls back
            // to a "+" text label.
            URL urlImgF = getClass().getResource( "/com/inet/report/config/icons/add_16.png" );
            ImageIcon imgF = urlImgF != null ? new ImageIcon( urlImgF ) : null;
            addRangeButton.setIcon( imgF );
        } catch ( Exception e ) {
            addRangeButton.setText( "+" );
        }
        // A square button whose side equals the combo height, keeping the input row as tall as the
        // combo.
        addRangeButton.setPreferredSize( new Dimension( typeCombo.getPreferredSize().height, typeCombo
            .getPreferredSize().height ) );
        addRangeButton.setName( "btnAddRange" );
        addRangeButton.addActionListener( handler );
        panel.add( addRangeButton, "8,0" );

        return panel;
    }

    private JPanel createSinglePanel() {
        final JPanel panel = new JPanel();
        double[][] layoutSize = new double[][]{
                { TableLayout.PREFERRED, GAP_HALF, TableLayout.FILL, GAP_HALF, TableLayout.PREFERRED },
                { TableLayout.FILL } };
        panel.setLayout( new TableLayout( layoutSize ) );

        panel.add( new JLabel( Messages.getMsg( "IPFilterPanel.singleEntryLabel" ) ), "0,0" );
        singleField = new JTextField();
        singleField.setName( "txtSingleEntryField" );
        singleField.addKeyListener( handler );
        panel.add( singleField, "2,0" );
        // add button with add icon
        addSingleButton = new JButton();
        addSingleButton.setName( "btnAddSingle" );
        addSingleButton.setPreferredSize( new Dimension( typeCombo.getPreferredSize().height, typeCombo
            .getPreferredSize().height ) );
        try {
            URL urlImgT = getClass().getResource( "/com/inet/report/config/icons/add_16.png" );
            ImageIcon imgT = urlImgT != null ? new ImageIcon( urlImgT ) : null;
            addSingleButton.setIcon( imgT );
        } catch ( Exception e ) {
            addSingleButton.setText( "+" );
        }
        addSingleButton.addActionListener( handler );
        panel.add( addSingleButton, "4,0" );
        return panel;
    }

    /**
     * Refresh the table after changes to the model.
     */
    private void refreshTable() {
        // Focus is allowed only while rows exist. Invalidating and validating makes the table lay
        // out its rows again after the model changed.
        table.setFocusable( table.getRowCount() > 0 );
        // update row layout
        table.invalidate();
        table.validate();
        table.repaint();
    }

    void addRangeEntry() {
        // Validates the two fields joined as "from - to", the same format the validator gets from
        // cell edits.
        final String message = validator.checkRange( rangeFromField.getText() + " - " + rangeToField.getText() );
        if ( message == null ) {
            if ( model.containsRangeEntry( rangeFromField.getText(), rangeToField.getText() ) ) {
                showError( Messages.getMsg( "IPFilterPanel.errorDuplicate" ) );
                return;
            }
            model.addRangeEntry( typeCombo.getSelectedIndex(), rangeFromField.getText(), rangeToField.getText() );
            clearRangeFields();
        } else {
            // check if range is valid if entries are swapped    
            final String message2 = validator.checkRange( rangeToField.getText() + " - " + rangeFromField.getText() );
            // If the validator rejects the order as typed, the reversed order is tried. When that
            // passes, the range is stored with the to-field value as its start, and the duplicate
            // check uses the same swapped order.
            if ( message2 == null ) {
                if ( model.containsRangeEntry( rangeToField.getText(), rangeFromField.getText() ) ) {
                    showError( Messages.getMsg( "IPFilterPanel.errorDuplicate" ) );
                    return;
                }
                model.addRangeEntry( typeCombo.getSelectedIndex(), rangeToField.getText(), rangeFromField.getText() );
                clearRangeFields();
            } else {
                showError( message );
            }
        }
    }

    protected void clearRangeFields() {
        rangeFromField.setText( "" );
        rangeToField.setText( "" );
        errorLabel.setVisible( false );
        rangeFromField.requestFocusInWindow();
    }

    /**
     * A hyphen in the single field makes it a range. It is then stored as ALLOW_RANGE whatever
     * type the combo shows. Text without a hyphen is stored with the combo's index, which is 0 or
     * 1 while this panel is shown.
     */
    void addSingleEntry() {
        String value = singleField.getText();

        String message = null;
        if ( value.contains( "-" ) ) {
            message = validator.checkRange( value );
        } else {
            message = validator.checkSingle( value );
        }
        if ( message == null ) {
            if ( value.contains( "-" ) ) {
                // The validator accepted the text as a range, so the split is expected to yield
                // two parts. They are trimmed before the duplicate check and the add, matching
                // what the model stores.
                String[] split = value.split( "\\s*-\\s*" );
                if ( model.containsRangeEntry( split[0].trim(), split[1].trim() ) ) {
                    showError( Messages.getMsg( "IPFilterPanel.errorDuplicate" ) );
                    return;
                }
                model.addRangeEntry( IPFilterModel.ENTRY_TYPE_ALLOW_RANGE, split[0].trim(), split[1].trim() );
            } else {
                if ( model.containsSingleEntry( value ) ) {
                    errorLabel.setText( Messages.getMsg( "IPFilterPanel.errorDuplicate" ) );
                    errorLabel.setVisible( true );
                    return;
                }
                // On success the field is emptied and focused so the next address can be typed at
                // once.
                model.addEntry( typeCombo.getSelectedIndex(), value );
            }
            singleField.setText( "" );
            errorLabel.setVisible( false );
            singleField.requestFocusInWindow();
        } else {
            errorLabel.setText( message );
            errorLabel.setVisible( true );
        }
    }

    /**
     * Shows the message, then focuses and selects the range field the message seems to refer to:
     * the to-field if the message contains its text, otherwise the from-field. An empty to-field
     * is contained in every message, so focus then goes to the to-field.
     */
    protected void showError( String message ) {
        errorLabel.setText( message );
        errorLabel.setVisible( true );
        /**
         * if the error is at the second field, select and focus it.
         */
        if ( message.contains( rangeToField.getText() ) ) {
            rangeToField.requestFocusInWindow();
            rangeToField.selectAll();
        }else{
            rangeFromField.requestFocusInWindow();
            rangeFromField.selectAll();
        }

    }

    /**
     * One instance serves every widget in the panel. It reaches back into the enclosing panel's
     * private fields through the reference passed at construction.
     */
    private static class PanelListener extends KeyAdapter implements ActionListener, ItemListener,
                    ListSelectionListener, PopupMenuListener {

        private final IPFilterComponentPanel panel;

        private PanelListener( IPFilterComponentPanel panel ) {
            this.panel = panel;
        }

        @Override
        public void keyPressed( KeyEvent e ) {
            //if enter is pressed: press by default the add button!
            if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                // Enter in the single field clicks its add button. Any other source, meaning one
                // of the two range fields, clicks the range add button. doClick fires
                // actionPerformed just like a mouse click.
                if ( e.getSource() == panel.singleField ) {
                    panel.addSingleButton.doClick();
                } else {
                    panel.addRangeButton.doClick();
                }
                // Consuming the event keeps Enter from also reaching other key handlers, such as a
                // dialog's default button.
                e.consume();
            }
        }

        public void itemStateChanged( ItemEvent e ) {
            // defer the layout change until the popup has closed
            SwingUtilities.invokeLater( new Runnable() {

                // Runs later on the event thread, after the combo has finished handling the
                // selection. While the popup is still open, popupMenuWillBecomeInvisible handles
                // the switch instead.
                public void run() {
                    if ( !panel.typeCombo.isPopupVisible() ) { // otherwise the popup close handler updates the input panel
                        panel.updateInputPanel( panel.typeCombo.getSelectedIndex() );
                    }
                }
            } );
        }

        public void actionPerformed( ActionEvent e ) {
            // add new entry

            if ( e.getSource() == panel.addRangeButton ) {
                // The add methods report problems through errorLabel and never throw for bad
                // input, so the refresh below always runs.
                panel.addRangeEntry();
            } else if ( e.getSource() == panel.addSingleButton ) {
                panel.addSingleEntry();
            }
            // Refreshes after every add attempt, successful or not, so the table focusability
            // follows the row count.
            panel.refreshTable();
        }

        public void valueChanged( ListSelectionEvent e ) {
            // A value of -1 means the selection was cleared, for example after a row was deleted.
            int row = panel.table.getSelectedRow();
            if ( row == -1 ) {
                return;
            }

            String value = (String)panel.table.getValueAt( row, 1 );
            int type = ( (Integer)panel.table.getValueAt( row, 0 ) ).intValue();
            // Range cells read as "from - to", so a hyphen marks a range whose two parts fill the
            // range fields. Otherwise the address fills the single field. The other panel's fields
            // are emptied either way.
            if ( value.contains( "-" ) ) {
                String[] split = value.split( "\\s*-\\s*" );
                panel.rangeFromField.setText( split[0].trim() );
                panel.rangeToField.setText( split[1].trim() );
                panel.singleField.setText( "" );
            } else {
                panel.singleField.setText( value );
                panel.rangeFromField.setText( "" );
                panel.rangeToField.setText( "" );
            }
            // Selecting the row's type fires itemStateChanged, which swaps in the matching input
            // panel. Because the unused fields were just emptied, no text is carried over.
            panel.typeCombo.setSelectedIndex( type );
        }

        public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
            return;
        }

        public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
            // update input panel to match selection on close
            int selectedIndex = panel.typeCombo.getSelectedIndex();
            // Both branches call updateInputPanel only while rangePanel reports itself visible.
            if ( selectedIndex == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                if ( panel.rangePanel.isVisible() ) {
                    panel.updateInputPanel( selectedIndex );
                }
            } else {
                if ( panel.rangePanel.isVisible() ) {
                    panel.updateInputPanel( selectedIndex );
                }
            }
        }

        public void popupMenuCanceled( PopupMenuEvent e ) {
            return;
        }

    }
}
