package com.inet.report;

import java.util.ArrayList;

/**
* A list of <code>TableSource</code> objects.
*/
public class TablesourceList extends ArrayList<TableSource> {
	
	public TablesourceList() {
		super();
	}
	
	/**
	 * Adds a <code>TableSource</code> to the end of this list and triggers a
	 * refresh event to inform any listeners about the new TableSource.
	 * 
	 * @param ts The <code>TableSource</code> to be added.
	 */
	public void addWithRefreshEvent(TableSource ts ){
		// The list changes first, so listeners already see the new entry when the event fires.
		super.add(ts);
		// ts must not be null and must have an engine, because its fields are read for the event.
		Fields.fireRefreshEvent( ts.engine.fields, null , 3 );
	}
	/**
	 * Removes a <code>TableSource</code> from the list and triggers a
	 * refresh event to inform any listeners about the removed TableSource.
	 * 
	 * @param ts The <code>TableSource</code> to be removed.
	 */
	public void removeWithRefreshEvent(TableSource ts){
		int index = super.indexOf(ts);
		// An unknown source is ignored and no event is fired.
		if (index < 0) return;
		
		ts = super.remove(index);
		// References of the removed source are reset before listeners are told about the change.
		ts.resetReferences();
		
		Fields.fireRefreshEvent( ts.engine.fields, null , 3 );
	}

}
