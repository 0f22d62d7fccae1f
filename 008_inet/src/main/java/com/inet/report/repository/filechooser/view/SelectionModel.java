/*
 * Keeps the list of selected preview buttons, setting each button's selected flag as it joins or
 * leaves the list and notifying registered ListSelectionListeners after each change. In
 * SINGLE_SELECTION mode, selecting a new button first deselects every other one, so at most one
 * stays selected; other modes let the list grow. Events always carry the range 0 to 0, so
 * listeners must call getSelected to learn the new state.
 */
package com.inet.report.repository.filechooser.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionModel{
	private final int selectionMode;
	private List<ResourcePreviewView.ResourceButton> selected = new ArrayList<ResourcePreviewView.ResourceButton>();
	private List<ListSelectionListener> listeners = new ArrayList<ListSelectionListener>();

	/**
	 * Creates a selection model to contain a set of selected items. The selection
	 * mode is the same as in {@link ListSelectionModel}
	 * 
	 * @param selectionMode the selection mode
	 */
	public SelectionModel(int selectionMode){
		this.selectionMode = selectionMode;
	}
	
	public int getSelectionMode() {
		return selectionMode;
	}

	public void select(ResourcePreviewView.ResourceButton button){
		// Selecting a button that is already selected does nothing and fires no event.
		if(!selected.contains(button)){
			if(selectionMode==ListSelectionModel.SINGLE_SELECTION){
				// Iterates over a copy because removing from the list being iterated would break
				// the iteration.
				List<ResourcePreviewView.ResourceButton> l = new ArrayList();
				l.addAll(selected);
				for (Iterator iter = l.iterator(); iter.hasNext();) {
					ResourcePreviewView.ResourceButton dr = (ResourcePreviewView.ResourceButton) iter.next();
					dr.setSelected(false);
					selected.remove(dr);
				}
			}
			button.setSelected(true);
			selected.add(button);
			fireSelectionChanged();
		}
	}

	/**
	 * Fires an event even if the button was not selected.
	 */
	public void deselect(ResourcePreviewView.ResourceButton button){
		button.setSelected(false);
		selected.remove(button);	
		fireSelectionChanged();
	}
	
	public void clearSelection(){
		boolean selectionChanged=false;
		// Copies first for the same reason as in select; an empty selection fires no event.
		List<ResourcePreviewView.ResourceButton> l = new ArrayList();
		l.addAll(selected);
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			selectionChanged=true;
			ResourcePreviewView.ResourceButton dr = (ResourcePreviewView.ResourceButton) iter.next();
			dr.setSelected(false);		
			selected.remove(dr);
		}
		
		if(selectionChanged){
			fireSelectionChanged();
		}
		
	}
	
	/**
	 * Returns a fresh copy, so callers cannot change the internal list through it.
	 */
	public List getSelected(){
		List l = new ArrayList();
		if(selected!=null){
			l.addAll(selected);
		}
		return l;
	}
	
	public int getSelectionCount(){
		return selected.size();
	}
	
	/**
	 * Fire selection changed events for all registered listeners
	 */
	private void fireSelectionChanged(){
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			ListSelectionListener element = (ListSelectionListener) iter.next();
			// Builds a new event for each listener, with this model as its source.
			element.valueChanged(new ListSelectionEvent(this, 0,0,false));
		}
	}

	/**
	 * Add a new ListSelectionListener
	 * @param listener the listener to add
	 */
	public void addSelectionListener(ListSelectionListener listener) {
		listeners.add(listener);
	}

}
