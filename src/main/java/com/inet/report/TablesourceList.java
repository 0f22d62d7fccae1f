package com.inet.report;

import java.util.ArrayList;

/**
 * A list of table sources which can fire a refresh event of the fields when a table source is added or removed.
 */
public class TablesourceList extends ArrayList<TableSource> {

    public void addWithRefreshEvent(TableSource ts) {
        super.add(ts);
        // Fires after adding, so listeners see the new source.
        Fields.initiateRefreshEvent(ts.eng.renderer, null, 3);
    }

    public void removeWithRefreshEvent(TableSource ts) {
        int idx = super.indexOf(ts);
        // A source not in the list is ignored, and no refresh event fires.
        if (idx < 0) {
            return ;
        }

        TableSource tsOut = super.remove(idx);
        tsOut.resetReferences();
        Fields.initiateRefreshEvent(tsOut.eng.renderer, null, 3);
    }
}
