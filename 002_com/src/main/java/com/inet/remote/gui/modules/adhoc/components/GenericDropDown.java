package com.inet.remote.gui.modules.adhoc.components;

import com.inet.remote.gui.style.AdHocStyle;

import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.list.DefaultListModel;

/**
 * A dropDown with translations for combo box options
 *
 * @param <T> the type of the items
 */
public class GenericDropDown<T> extends SelectField implements ActionListener
{

    private T[] items;

    private ActionListener actionListener;

    private String actionCommand;

    private SelectionListener<T> selectionListener;

    /**
     * Creates a new <code>GenericDropdown</code>.
     *
     * @param items the items to display in the box.
     */
    public GenericDropDown( T[] items )
    {
        super( items );
        this.items = items;
        configure();
    }

    /**
     * @param items the items to set in the model
     * @param translatedLabels the translated items
     */
    public GenericDropDown( T[] items, String[] translatedLabels )
    {
        super( translatedLabels );
        this.items = items;
        configure();
    }

    private void configure()
    {
        setStyleName( AdHocStyle.defaultSelect.getName() );
        setRenderId( "dropDown" );
        addActionListener( this );
        setSelectedIndex( 0 );
    }

    /**
     * Get the items of this dropdown
     *
     * @return all items
     */
    public Object[] getItems()
    {
        return items.clone();
    }

    /**
     * @param items the new items to set
     */
    public void setItems( T[] items )
    {
        this.items = items;
        refreshModel();
    }

    @SuppressWarnings("unchecked")
    private void refreshModel()
    {
        DefaultListModel model = (DefaultListModel)getModel();
        int index = Math.max( 0, getSelectedIndex() );
        model.removeAll();
        for( Object item : items )
        {
            model.add( item );
        }
        if( index >= 0 && index < items.length )
        {
            setSelectedIndex( index );
        }
    }

    /**
     * Sets the index of the selected item.
     *
     * @param i the index. Either use -1 to clear the selection or a valid index from 0 to getItems().length.
     */
    @Override
    public void setSelectedIndex( int i )
    {
        if( i == -1 )
        {
            getSelectionModel().clearSelection();
        }
        else if( i >= 0 && i <= getItems().length )
        {
            getSelectionModel().setSelectedIndex( i, true );
        }
    }

    /**
     * Set the selected item (take first if not found)
     *
     * @param item the item to set as selected
     */
    @Override
    public void setSelectedItem( Object item )
    {
        if( items == null || items.length == 0 )
        {
            return; // seems to be impossible to do anything usefull in this case
        }
        for( int i = 0; i < items.length; i++ )
        {
            if( item == items[i] )
            {
                setSelectedIndex( i );
                return;
            }
        }
        setSelectedIndex( 0 );
    }

    /**
     * Returns the value of the currently selected item.
     *
     * @return the selected item
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem()
    {
        if( items == null || getSelectedIndex() >= items.length || getSelectedIndex() < 0 )
        {
            return null;
        }
        return items[getSelectedIndex()];
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( selectionListener != null )
        {
            selectionListener.onSelected( getSelectedItem() );
        }
        if( actionListener != null )
        {
            actionListener.actionPerformed( new ActionEvent( this, actionCommand ) );
        }
    }

    /**
     * Sets the <code>ActionListener</code>. <br>
     * The actionCommand of the event will be the String <code>actionCommand</code>
     *
     * @param l the listener
     * @param actionCommand the actioncommand
     */
    public void setActionListener( ActionListener l, String actionCommand )
    {
        this.actionListener = l;
        this.actionCommand = actionCommand;
    }

    /**
     * Sets the selectionlistener of this dropdown.
     *
     * @param l the listener
     */
    public void setSelectionListener( SelectionListener<T> l )
    {
        this.selectionListener = l;
    }

    /**
     * Simple listener for clicking a dropdown item, providing the object
     *
     * @param <V> the type of the items
     */
    public interface SelectionListener<V>
    {

        /**
         * Called if an object from the dropdown is selected.
         *
         * @param item the selected object
         */
        public void onSelected( V item );
    }

}
