package com.inet.report.plugins.datasources.server.base;

import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListResponseData;
import com.inet.report.plugins.datasources.server.search.DatasourceSearchIndex;
import com.inet.search.SearchResultEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of the datasource plugins "get list" datasource action. It offers functions to request a list of
 * datasources.
 */
public class DatasourceListHandler extends JsonRequestHandler<GetDatasourceListRequestData, GetDatasourceListResponseData>
{

    /**
     * Default constructor.
     */
    public DatasourceListHandler()
    {
        // default
    }

    /**
     * Returns the data sources matching the filter of the request, sorted by title.
     *
     * @param request the request data
     * @return the matching data sources
     * @throws IOException thrown on reading errors.
     */
    public GetDatasourceListResponseData getDatasourceList( GetDatasourceListRequestData request ) throws IOException
    {
        String filterString = request.getFilterString() == null ? "" : request.getFilterString();
        // Matching works on the lowercase, trimmed filter.
        filterString = filterString.toLowerCase().trim();

        // handle queries without prefixes
        int lowerIndex = filterString.lastIndexOf( ':' );
        if( lowerIndex == -1 )
        {
            if( !filterString.isEmpty() )
            {
                // A plain term without a field prefix searches the content field, for example
                // "abc" becomes "content:abc".
                filterString = "content:" + filterString;
            }
        }
        else
        {
            // Only the text after the last colon is examined; the first token there belongs to
            // that prefix.
            String s = filterString.substring( lowerIndex + 1 );
            String regex = "(\"[^\"]*\"\\s+|[^ \"]*\\s+)";
            // If more words follow that token, the remainder gets a content prefix, for example
            // "name:foo bar" becomes "name:foo content:bar".
            if( s.matches( regex + ".*" ) )
            {
                s = s.replaceFirst( regex, "$0content:" );
            }
            filterString = filterString.substring( 0, lowerIndex + 1 ) + s;
        }

        DatasourceSearchIndex datasourceSearcher = createSearcher();

        // An empty filter lists every entry instead of running a search.
        if( filterString.isEmpty() )
        {
            // no search
            List<DatasourceListEntry> matches = new ArrayList<>();
            datasourceSearcher.getEntries().forEachRemaining( matches::add );
            matches.sort( titleComparator() );
            return new GetDatasourceListResponseData( matches );
        }

        // search
        ArrayList<DatasourceListEntry> searchEntries = datasourceSearcher.search( filterString ).getEntries().stream()
                .map( SearchResultEntry::getId )
                .sorted( titleComparator() )
                .collect( Collectors.toCollection( ArrayList::new ) );

        return new GetDatasourceListResponseData( searchEntries );
    }


    /**
     * Create the used {@link DatasourceSearchIndex}.
     *
     * @return the used {@link DatasourceSearchIndex}
     */
    protected DatasourceSearchIndex createSearcher()
    {
        return new DatasourceSearchIndex();
    }


    private Comparator<? super DatasourceListEntry> titleComparator()
    {
        return ( a, b ) -> {
            // Titles are compared without regard to case, and scope breaks ties, so entries with
            // equal titles have a stable order.
            if( !a.getTitle().equalsIgnoreCase( b.getTitle() ) )
            {
                return a.getTitle().toLowerCase().compareTo( b.getTitle().toLowerCase() );
            }
            return Integer.compare( a.getScope(), b.getScope() );
        };
    }

}
