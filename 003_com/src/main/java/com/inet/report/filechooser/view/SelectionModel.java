package com.inet.report.filechooser.view;

import com.inet.report.filechooser.view.PreviewView.ThumbnailItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the current selection.
 */
public class SelectionModel {

  private List<ThumbnailItem> selected;
  private List<ListSelectionListener> listeners;

  private final int selectionMode;

  /**
   * Crates a new instance
   * 
   * @param selectionMode the selection mode: one of 0 (single element is selected) 1 (more than 1 element can be selected).
   */
  public SelectionModel( int selectionMode ) {
    selected = new ArrayList<ThumbnailItem>();
    listeners = new ArrayList<ListSelectionListener>();
    this.selectionMode = selectionMode;
  }

  /**
   * @return the selection mode: one of 0 (single element is selected) 1 (more than 1 element can be selected).
   */
  public int getSelectionMode() {
    return selectionMode;
  }

  /**
   * Marks a item as selected
   * 
   * @param item the item to select
   */
  public void select( ThumbnailItem item ) {
    // Selecting an item that is already selected changes nothing and fires no event.
    if( !selected.contains( item ) ) {
      // Mode 0 drops the previous selection first; any other value allows several items.
      if( selectionMode == 0 ) {
        // Removal works on a copy so that the list being iterated is not modified.
        List<ThumbnailItem> toRemove = new ArrayList<ThumbnailItem>();
        toRemove.addAll( selected );
        for( ThumbnailItem it : toRemove ) {
          it.setSelected( false );
          selected.remove( it );
        }
      }
      item.setSelected( true );
      selected.add( item );
      // One event is fired, even when earlier items were dropped in single mode.
      fireSelectionChanged();
    }
  }

  /**
   * Marks the given item as unselected
   * 
   * @param item the item
   */
  public void deselect( ThumbnailItem item ) {
    // Fires an event even when the item was not selected.
    item.setSelected( false );
    selected.remove( item );
    fireSelectionChanged();
  }

  /**
   * Clear the selection
   * 
   * @param notify if the listeners will be notified
   */
  public void clearSelection( boolean notify ) {
    boolean hadSelection = false;
    // to avoid concurrent changes of the selected list, we put this into a
    // temp list
    List<ThumbnailItem> toRemove = new ArrayList<ThumbnailItem>();
    toRemove.addAll( selected );

    for( ThumbnailItem it : toRemove ) {
      hadSelection = true;
      it.setSelected( false );
      selected.remove( it );
    }

    // Listeners are told only when something was actually removed and notify is true.
    if( hadSelection ) {
      if( notify ) {
        fireSelectionChanged();
      }
    }
  }

  /**
   * @return a list with the current selected items
   */
  public List<ThumbnailItem> getSelectedItems() {
    // A copy is returned, so callers cannot change the selection through it.
    List<ThumbnailItem> result = new ArrayList<ThumbnailItem>();
    if( selected != null ) {
      result.addAll( selected );
    }
    return result;
  }

  /**
   * @return the count of selectec items
   */
  public int getSelectionCount() {
    return selected.size();
  }

  /**
   * Notifies all listeners
   */
  private void fireSelectionChanged() {
    for( ListSelectionListener l : listeners ) {
      // The indices 0,0 carry no range, so listeners must read the selection from
      // getSelectedItems.
      l.valueChanged( new ListSelectionEvent( this, 0, 0, false ) );
    }
  }

  /**
   * Adds a ListSelectionListener
   * 
   * @param l the listener
   */
  public void addListSelectionListener( ListSelectionListener l ) {
    listeners.add( l );
  }

  /**
   * Removes a ListSelectionListener
   * 
   * @param l the listener
   */
  public void removeListSelectionListener( ListSelectionListener l ) {
    listeners.remove( l );
  }

}
