package com.inet.report;

import java.util.ArrayList;

public class TablesourceList extends ArrayList<TableSource>
{
    /**
     * Adds the table source at the last position and fires a refresh event.
     * 
     * @param table the table
     */
    public void addWithRefreshEvent( TableSource table )
    {
        super.add(table);
        // The refresh event is fired only after the table has been added to the list.
        Fields.fireRefreshEvent(table.engine.fields, null, 3);
    }
    
    /**
     * This does nothing when the table is absent. References are reset on the stored element,
     * which may be a different object equal to the argument.
     */
    public void removeWithRefreshEvent( TableSource table )
    {
        int index = super.indexOf( table);
        if (index < 0) {
            return;
        }
        table = super.remove( index );
        table.resetReferences();
        Fields.fireRefreshEvent(table.engine.fields, null, 3);
    }
}
