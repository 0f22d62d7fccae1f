package com.inet.report;

import java.util.ArrayList;

/**
 * TablesourceList for the highest level.
 */
public class TablesourceList extends ArrayList<TableSource> {

    /**
     * Adds the table source and fires a refresh event.
     * @param tableSource the table source to add
     */
    public void addWithRefreshEvent( TableSource tableSource ) {
        super.add( tableSource );
        // The event is fired after the add, so listeners already see the new source in the list.
        Fields.notifyRefresh( tableSource.owner.key, null, 3 );
    }

    /**
     * Removes the table source, resets its references and fires a refresh event.
     * @param tableSource the table source to remove
     */
    public void removeWithRefreshEvent( TableSource tableSource ) {
        // An unknown source returns quietly, without resetting references or firing an event.
        int oldIndex = super.indexOf( tableSource );
        if( oldIndex < 0 ) {
            return;
        }
        TableSource old = super.remove( oldIndex );
        // Only a source that was actually removed has its references reset.
        old.resetReferences();
        Fields.notifyRefresh( old.owner.key, null, 3 );
    }
}
