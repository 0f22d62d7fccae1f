/*
 * Tracks which FileItemPanel items are selected, keeping each panel's own selected flag in step
 * with an internal list and notifying registered ListSelectionListeners after changes. select,
 * deselect and clearSelection always update the panel flag and the list together. In
 * single-selection mode, select first unselects the previous items. Events carry no useful row
 * indices, so listeners must call getSelectedItems to learn the new state.
 */
package com.inet.report.filechooser.view;

import com.inet.report.filechooser.view.FilePreviewPanel.FileItemPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This model capsulates selection property of a number of FileItemPanels.
 * 
 */
public class FileSelectionModel
{

    // the current selection mode
    private final int selectionMode;

    // list of selected items
    private List<FileItemPanel> selectedItems = new ArrayList<FileItemPanel>();

    // list of listeners
    private List<ListSelectionListener> listeners = new ArrayList<ListSelectionListener>();

    /**
     * Takes a ListSelectionModel mode constant; only SINGLE_SELECTION changes behaviour, and any
     * other value lets several items be selected at once.
     */
    public FileSelectionModel( int selctionMode )
    {
        this.selectionMode = selctionMode;
    }

    public int getSelectionMode()
    {
        return selectionMode;
    }

    public void select( FileItemPanel item )
    {
        // Selecting an item that is already in the list does nothing and fires no event.
        if( !selectedItems.contains( item ) )
        {
            if( selectionMode == ListSelectionModel.SINGLE_SELECTION )
            {
                // Iterates over a copy because the live list is changed inside the loop; the
                // previous items are unselected without an event of their own, so the single event
                // below covers the whole swap.
                List<FileItemPanel> oldSelection = new ArrayList<FileItemPanel>();
                oldSelection.addAll( selectedItems );
                for( FileItemPanel itemPanel : oldSelection )
                {
                    itemPanel.setSelected( false );
                    selectedItems.remove( itemPanel );
                }
            }
            item.setSelected( true );
            selectedItems.add( item );
            fireSelectionChanged();
        }
    }

    public void deselect( FileItemPanel item )
    {
        // Fires an event even when the item was not selected before.
        item.setSelected( false );
        selectedItems.remove( item );
        fireSelectionChanged();
    }

    public void clearSelection( boolean fireEvent )
    {
        boolean changed = false;
        List<FileItemPanel> oldSelection = new ArrayList<FileItemPanel>();
        oldSelection.addAll( selectedItems );
        for( FileItemPanel itemPanel : oldSelection )
        {
            changed = true;
            itemPanel.setSelected( false );
            selectedItems.remove( itemPanel );
        }
        // Fires no event when nothing was selected or when the caller asks for a silent clear.
        if( changed && fireEvent )
        {
            fireSelectionChanged();
        }
    }

    /**
     * @return the selectedItems
     */
    public List<FileItemPanel> getSelectedItems()
    {
        // Returns a new list, so callers can change it without touching the selection.
        List<FileItemPanel> copiedList = new ArrayList<FileItemPanel>();
        if( selectedItems != null )
        {
            copiedList.addAll( selectedItems );
        }
        return copiedList;
    }

    /**
     * @return the selectedItems.size()
     */
    public int getSelectionCount()
    {
        return selectedItems.size();
    }

    /**
     * Fires the selection changed event to all listeners.
     */
    private void fireSelectionChanged()
    {
        for( ListSelectionListener l : listeners )
        {
            l.valueChanged( new ListSelectionEvent( this, 0, 0, false ) );
        }
    }

    public void addListSelectionListener( ListSelectionListener l )
    {
        listeners.add( l );
    }

}
