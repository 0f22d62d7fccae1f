package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.plugins.config.server.data.GetAsyncValueRequestData;
import com.inet.report.plugins.config.server.data.GetAsyncValueResponseData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Get dynamic values for a specific configuration entry.
 */
public class GetAsyncValueHandler extends AbstractConfigHandler<GetAsyncValueRequestData, GetAsyncValueResponseData> {

    @Override
    public String getMethodName() {
        return "config_asyncvalue";
    }

    @Override
    public GetAsyncValueResponseData execute( ConfigStructure structure, GetAsyncValueRequestData requestData ) {
        String filter = requestData.getFilter();
        String key = requestData.getKey();
        int blocksize = requestData.getBlocksize();
        int currentsize = requestData.getCurrentsize();
        // all select values for the key.
        List<LocalizedKey> selectValues = structure.getSelectValues( key, filter );
        // A window of at most blocksize values starting at currentsize, e.g. 50 values, offset 40,
        // block 20 gives values 40 to 49. An offset past the end throws IndexOutOfBoundsException.
        List<LocalizedKey> subSelectValues = selectValues.subList( currentsize, Math.min( currentsize + blocksize, selectValues.size() ) );
        // if there is a filter which is not in the values, then add the filter itself as a value and sort the values by key.
        if( !filter.isEmpty() ) {
            LocalizedKey filteredKey = new LocalizedKey( filter, null );
            if( !subSelectValues.contains( filteredKey ) ) {
                // Adding and sorting write through the subList view into the full list returned by
                // getSelectValues, so that list must be modifiable and is changed by this call.
                subSelectValues.add( filteredKey );
            }
            Collections.sort( subSelectValues, new Comparator<LocalizedKey>() {

                @Override
                public int compare( LocalizedKey key1, LocalizedKey key2 ) {
                    return String.CASE_INSENSITIVE_ORDER.compare( key1.getKey(), key2.getKey() );
                }
            } );
        }
        // sublist of select values (possibly one more)
        GetAsyncValueResponseData asyncValueResponseData = new GetAsyncValueResponseData( subSelectValues );
        // Total count is taken from the full list, which grew by one if the filter value was
        // inserted.
        asyncValueResponseData.setTotalCount( selectValues.size() );
        return asyncValueResponseData;
    }

}
