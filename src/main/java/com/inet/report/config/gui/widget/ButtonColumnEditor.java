package com.inet.report.config.gui.widget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One cached button per row serves as both the renderer and the editor of that row. Each button's
 * listener is bound to the row and column it was created for.
 */
public class ButtonColumnEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{

    private static final long serialVersionUID = 5647725208335645741L;

    private List<RowButtonListener> rowListeners = new ArrayList<RowButtonListener>();

    private List<JButton> buttons = new ArrayList<JButton>();

    private ButtonConfigurer configurer;

    /**
     * Default constructor.
     */
    public ButtonColumnEditor()
    {

    }

    /**
     * Constructor with button configurator. {@link ButtonConfigurer}
     * 
     * @param configurer the button configurator
     */
    public ButtonColumnEditor( ButtonConfigurer configurer )
    {
        this();
        this.configurer = configurer;
    }

    /**
     * Add a button listener.
     *
     * @param l the listener
     */
    public void addRowListener( RowButtonListener l )
    {
        if( rowListeners != null )
        {
            rowListeners.add( l );
        }
    }

    /**
     * Remove a button listener.
     *
     * @param l the listener
     */
    public void removeRowListener( RowButtonListener l )
    {
        if( rowListeners != null )
        {
            rowListeners.remove( l );
        }
    }

    @Override
    public Component getTableCellRendererComponent( final JTable table, Object value, boolean isSelected,
                                                    boolean hasFocus, final int row, final int column )
    {
        final JButton button;
        Icon icon = null;
        // Buttons are created lazily and stored at the index of their row; rows that have not
        // been requested yet are left empty.
        if( buttons.size() > row && buttons.get( row ) != null )
        {
            button = buttons.get( row );
        }
        else
        {
            button = new JButton();
            if( configurer != null )
            {
                configurer.configure( button, row, column );
            }
            // If loading the icon throws, the button falls back to the text "-"; a missing
            // resource only leaves the icon null.
            try
            {
                URL url = getClass().getResource( "/com/inet/report/config/icons/delete_16.png" ); //$NON-NLS-1$
                icon = url != null ? new ImageIcon( url ) : null;
                button.setIcon( icon );
            }
            catch( Exception e )
            {
                button.setText( "-" ); //$NON-NLS-1$
            }
            button.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Editing is stopped before the listeners run, so a listener may change the
                    // table model safely.
                    stopCellEditing();
                    if( rowListeners != null )
                    {
                        for( Iterator<RowButtonListener> iterator = rowListeners.iterator(); iterator.hasNext(); )
                        {
                            RowButtonListener rl = iterator.next();
                            rl.onButtonClicked( row, column );
                        }
                    }
                }
            } );
            storeButton( row, button );
        }
        button.setFocusPainted( hasFocus );
        button.setBorderPainted( hasFocus );
        return button;
    }

    @Override
    public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
    {
        final JButton button;
        Icon icon = null;
        if( buttons.size() > row && buttons.get( row ) != null )
        {
            button = buttons.get( row );
        }
        else
        {
            button = new JButton();
            if( configurer != null )
            {
                configurer.configure( button, row, column );
            }
            // Only a new button gets the cell text; cached buttons keep their text, which
            // setButtonText changes.
            if( value != null && value instanceof String )
            {
                button.setText( (String)value );
            }
            storeButton( row, button );
        }
        return button;
    }

    /**
     * Store the button at the index of its row.
     *
     * @param row the button row
     * @param button the button
     */
    private void storeButton( int row, JButton button )
    {
        while( buttons.size() <= row )
        {
            buttons.add( null );
        }
        buttons.set( row, button );
    }

    @Override
    public Object getCellEditorValue()
    {
        return null;
    }

    /**
     * Release references.
     */
    public void dispose()
    {
        if( rowListeners != null )
        {
            rowListeners.clear();
        }
    }

    /**
     * Set the new text of the button.
     * 
     * @param row the button row
     * @param text the new text of the button
     */
    public void setButtonText( int row, String text )
    {
        JButton button = null;
        if( buttons.size() > row )
        {
            button = buttons.get( row );
            if( button != null )
            {
                button.setText( text );
            }
        }
    }

    /**
     * Remove the last button from this editor if a button exists for the given row.
     * 
     * @param row the button row
     * @return the removed button or null
     */
    public JButton removeButton( int row )
    {
        // Always removes the last button, whatever the row, so it matches removing the last table
        // row.
        if( buttons.size() > row )
        {
            return buttons.remove( buttons.size() - 1 );
        }
        return null;
    }

    /**
     * Interface to set the text or UI configuration.
     */
    public static interface ButtonConfigurer
    {

        /**
         * Configure the button.
         * 
         * @param button the button
         * @param row the row
         * @param col the column
         */
        public void configure( JButton button, int row, int col );
    }

    /**
     * Listener for the click events of the buttons.
     */
    public static interface RowButtonListener
    {
        /**
         * Fired when the button is clicked.
         *
         * @param row the row of the clicked button
         * @param col the col of the clicked button
         */
        public void onButtonClicked( int row, int col );
    }

}
