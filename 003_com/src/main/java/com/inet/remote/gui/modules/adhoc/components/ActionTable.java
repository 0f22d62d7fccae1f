/*
 * Renders the model's remove and action columns as cached image buttons, one per row. Each
 * button's action command carries its row index, so a click parses that index and calls removeRow
 * or actionRow on the model. All other cells render as plain labels. For a SortableTableModel,
 * single-row selection is enabled, and createSortButtons returns up and down buttons that move the
 * selected row through sort and then reselect it. setModel accepts only ActionTableModel
 * instances, which keeps the cast in getAdhocModel valid.
 */
package com.inet.remote.gui.modules.adhoc.components;

import echopointng.TableEx;

import java.util.HashMap;
import java.util.Map;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.style.AdHocStyle;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

/**
 * Table with a remove column.<br>
 * <br>
 * To use this table, use a {@link ActionTableModel} as tableModel.
 */
public class ActionTable extends TableEx {

    /**
     * Remove buttons cached by row index, so a row reuses its Button across renders; entries are
     * only added, never removed.
     */
    private Map<Integer, Button> removeButtons = new HashMap<>();

    /**
     * Action buttons cached by row index like removeButtons, but their enabled state is not
     * refreshed on render.
     */
    private Map<Integer, Button> actionButtons = new HashMap<>();

    private static final ImageReference trashIcon = AdhocModule.getImageReference( "Trash.png" );

    private static final ImageReference trashDisabledIcon = AdhocModule.getImageReference( "Trash_disabled.png" );

    private final MessageBundle messages;

    /**
     * Create a table with additional remove column.
     * 
     * @param model the model with an action and a remove column.
     * @param messages the message bundle for tooltips etc.
     */
    public ActionTable( ActionTableModel model, MessageBundle messages ) {
        super( model );
        this.messages = messages;
        // Runs once; the renderers and listeners keep the column indices, icon, tooltip and the
        // model passed here.
        setup( model );
    }

    @SuppressWarnings("hiding")
    private void setup( ActionTableModel model ) {
        setStyleName( AdHocStyle.tableRollover.getName() );
        setHeaderVisible( false );

        // A value of -1 means the model has no such column, so the width steps below skip it.
        final int removeColumn = model.getRemoveColumn();
        final int actionColumn = model.getActionColumn();
        final String toolTip = model.getActionTooltip();
        final ImageReference icon = model.getActionIcon();
        if( actionColumn != -1 ) {
            getColumnModel().getColumn( actionColumn ).setWidth( new Extent( 20 ) );
        }
        if( removeColumn != -1 ) {
            getColumnModel().getColumn( removeColumn ).setWidth( new Extent( 20 ) );
        }
        // Calls removeRow on the model captured by setup, not on a model set later.
        final ActionListener removeListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The command is the row as text, set when the button is built, e.g. "3" leads to
                // removeRow(3).
                int row = Integer.parseInt( e.getActionCommand() );
                model.removeRow( row );
            }
        };
        final ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                int row = Integer.parseInt( e.getActionCommand() );
                model.actionRow( row );
            }
        };

        setDefaultRenderer( Button.class, new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
                // A null value in the remove column shows no button; it falls through to the empty
                // Label.
                if( column == removeColumn && value != null ) {
                    Integer key = Integer.valueOf( row );
                    Button b = removeButtons.get( key );
                    if( b == null ) {
                        b = new Button( trashIcon );
                        b.setStyleName( AdHocStyle.buttonInTable.getName() );
                        b.setDisabledIcon( trashDisabledIcon );
                        b.setActionCommand( String.valueOf( row ) );
                        b.setToolTipText( messages.getMsg( "Delete" ) );
                        b.addActionListener( removeListener );
                        // Unique per cell, e.g. column 2, row 5 gives "remove2x5".
                        b.setRenderId( "remove" + column + "x" + row );
                        removeButtons.put( key, b );
                    }
                    // The enabled state follows the table on each render, also for cached buttons.
                    b.setEnabled( table.isEnabled() );
                    return b;
                }
                if( column == actionColumn ) {
                    Integer key = Integer.valueOf( row );
                    Button b = actionButtons.get( key );
                    if( b == null ) {
                        b = new Button( icon );
                        b.setStyleName( AdHocStyle.buttonInTable.getName() );
                        b.setActionCommand( String.valueOf( row ) );
                        b.addActionListener( actionListener );
                        b.setRenderId( "action" + column + "x" + row );
                        b.setToolTipText( toolTip );
                        actionButtons.put( key, b );
                    }
                    return b;
                }
                // Reached for Button-class cells that are not handled above, such as a null remove
                // cell.
                return new Label();
            }
        } );
        // Every non-Button column uses this renderer; a null value shows as empty text.
        setDefaultRenderer( Object.class, new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
                Label label = new Label( value == null ? "" : value.toString() );
                label.setStyleName( "plain" );
                return label;
            }
        } );
        // Single selection makes getMinSelectedIndex the one selected row, which the sort buttons
        // move.
        if( model instanceof SortableTableModel ) {
            setSelectionEnabled( true );
            getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }
    }

    /**
     * Set the {@link ActionTableModel} as model.
     * 
     * @param model the model, ignore if it not an instance of {@link ActionTableModel}.
     */
    @Override
    public final void setModel( TableModel model ) {
        // Other model types are silently ignored, so the model stays an ActionTableModel.
        if( model instanceof ActionTableModel ) {
            super.setModel( model );
        }
    }

    /**
     * Return the model with the additional remove action behavior.
     * 
     * @return the model, not null
     */
    public ActionTableModel getAdhocModel() {
        return (ActionTableModel)super.getModel();
    }

    /**
     * Convenience method for getting the current selection.
     *
     * @return the selected row, or -1 if no row is selected
     */
    private int getSelectedRow() {
        // A negative result is treated by SortListener as no selection.
        return getSelectionModel() != null ? getSelectionModel().getMinSelectedIndex() : -1;
    }

    private class SortListener implements ActionListener {

        private final boolean ascending;

        public SortListener( boolean ascending ) {
            this.ascending = ascending;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            int selectedRow = getSelectedRow();
            if( selectedRow >= 0 ) {
                // sort returns the element's new index; reselecting it keeps the moved element
                // selected, e.g. a return of 1 selects row 1.
                int sort = ( (SortableTableModel)getAdhocModel() ).sort( selectedRow, ascending );
                if( getSelectionModel() != null ) {
                    getSelectionModel().setSelectedIndex( sort, true );
                }
            }
        }
    }

    /**
     * Create buttons that will allow to increase or descrease the sort position of the selected element.
     *
     * @return an array with the sort buttons or null if the model not a sortable model.
     */
    public Button[] createSortButtons() {
        // Returns null for non-sortable models, so callers must check before adding the buttons.
        if( getAdhocModel() instanceof SortableTableModel ) {
            Button[] buttons = new Button[2];

            Button btnUp = new Button();
            btnUp.setStyleName( AdHocStyle.buttonSortUp.getName() );
            btnUp.addActionListener( new SortListener( true ) );

            Button btnDown = new Button();
            btnDown.addActionListener( new SortListener( false ) );
            btnDown.setStyleName( AdHocStyle.buttonSortDown.getName() );

            buttons[0] = btnUp;
            buttons[1] = btnDown;
            return buttons;
        }
        return null;
    }

    @Override
    public TableModel getModel() {
        // Delegates to getAdhocModel, so callers of getModel get the same ActionTableModel.
        return getAdhocModel();
    }
}
