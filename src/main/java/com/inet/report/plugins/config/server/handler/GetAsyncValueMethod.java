/*
 * Returns one page of the values of a select whose entries are loaded on demand. The values come
 * from ConfigStructure for the select key and the filter text; a window of them is cut out by
 * start position and block size, the filter text may be appended as an extra entry, and the window
 * may be sorted before it is returned along with a total count.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.plugins.config.server.data.GetAsyncValueRequestData;
import com.inet.report.plugins.config.server.data.GetAsyncValueResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gets the page for a select with asynchronous values.
 */
public class GetAsyncValueMethod extends ConfigServiceMethod<GetAsyncValueRequestData, GetAsyncValueResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_asyncvalue";
    }

    @Override
    public GetAsyncValueResponseData handle( ConfigStructure configStructure, GetAsyncValueRequestData input )
    {
        String filter = input.getFilter();
        String key = input.getKey();
        int blocksize = input.getBlocksize();
        int currentsize = input.getCurrentsize();
        // Copied into an ArrayList so the sublist below can be changed by add and sort.
        List<LocalizedKey> list = new ArrayList<>( configStructure.getSelectValues( key, filter ) );
        // For example, with 25 values, currentsize 20 and blocksize 10 the page is subList(20,
        // 25), which holds 5 entries. A currentsize below 0 or above the value count makes subList
        // throw IndexOutOfBoundsException.
        List<LocalizedKey> resultList = list.subList( currentsize, Math.min( currentsize + blocksize, list.size() ) );

        if( !filter.isEmpty() )
        {
            LocalizedKey filterKey = new LocalizedKey( filter, null );
            // only add the filter text (i.e. the createable key) if !onlyShowResultEntries
            if( !input.isOnlyShowResultEntries() && !resultList.contains( filterKey ) )
            {
                resultList.add( filterKey );
            }
            // sort values if client selected another option
            if( !input.isOriginalSorting() )
            {
                // The case-insensitive sort orders only the entries of the current page, and it is
                // skipped entirely when the filter is empty.
                Collections.sort( resultList, ( lk1, lk2 ) -> String.CASE_INSENSITIVE_ORDER.compare( lk1.getKey(),
                                                                                                     lk2.getKey() ) );
            }
        }

        GetAsyncValueResponseData responseData = new GetAsyncValueResponseData( resultList );
        responseData.setTotalCount( list.size() );
        return responseData;
    }

}
