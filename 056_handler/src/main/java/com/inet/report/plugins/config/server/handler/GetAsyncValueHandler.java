/*
 * Pages through the select values of one config key for lazy loading. It fetches the values
 * matching the filter and cuts out a block that starts at the current size. When a filter is set,
 * the filter text itself can be added to the block, and the block can be sorted by key.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.plugins.config.server.data.GetAsyncValueRequestData;
import com.inet.report.plugins.config.server.data.GetAsyncValueResponseData;

import java.util.Collections;
import java.util.List;

/**
 * The ActionHandler for the config_asyncvalue action
 */
public class GetAsyncValueHandler extends AbstractConfigHandler<GetAsyncValueRequestData, GetAsyncValueResponseData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "config_asyncvalue";
    }

    @Override
    public GetAsyncValueResponseData buildResponse( ConfigStructure configStructure, GetAsyncValueRequestData requestData )
    {
        String filter = requestData.getFilter();
        String key = requestData.getKey();
        int blockSize = requestData.getBlocksize();
        int currentSize = requestData.getCurrentsize();

        List<LocalizedKey> selectValues = configStructure.getSelectValues( key, filter );

        // The end index is capped at the list size. For example, current 40, block 20 and 50
        // values give the range 40 to 50. A currentSize above the list size makes subList throw.
        int to = (currentSize + blockSize < selectValues.size()) ? currentSize + blockSize : selectValues.size();
        List<LocalizedKey> sublistValues = selectValues.subList( currentSize, to );

        // The filter must not be null here, since isEmpty is called on it.
        if( !filter.isEmpty() )
        {
            LocalizedKey filterValue = new LocalizedKey( filter, null );

            if( !requestData.isOnlyShowResultEntries() )
            {
                // Unless only result entries are wanted, the typed filter is offered as a value of
                // its own. It is added once, if not already in the block, and the check relies on
                // LocalizedKey equality.
                if( !sublistValues.contains( filterValue ) )
                {
                    sublistValues.add( filterValue );
                }
            }

            if( !requestData.isOriginalSorting() )
            {
                // The sort ignores case, so the keys "b", "A", "c" become "A", "b", "c".
                Collections.sort( sublistValues, ( o1, o2 ) -> String.CASE_INSENSITIVE_ORDER.compare( o1.getKey(), o2.getKey() ) );
            }
        }
        GetAsyncValueResponseData result = new GetAsyncValueResponseData( sublistValues );
        result.setTotalCount( selectValues.size() );
        return result;
    }
}
