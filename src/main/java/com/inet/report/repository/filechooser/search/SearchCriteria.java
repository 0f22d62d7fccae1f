package com.inet.report.repository.filechooser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The search criteria from which the query string for the search service is built.
 */
public class SearchCriteria {

    /**
     * Sub-queries are joined with AND; the conditions of one criteria are joined with ||.
     */
    private List subQueries = new ArrayList();

    private Map conditions = new HashMap();

    /**
     * The Constructor.
     */
    public SearchCriteria() {
        super();
    }

    /**
     * Add a sub search criteria to be linked by the AND operator with other query parts.
     * 
     * @param sc the sub search criteria.
     */
    public void addSubQuery( SearchCriteria sc ) {
        subQueries.add( sc );
    }

    /**
     * Remove a sub {@link SearchCriteria}.
     * 
     * @param sc the sub search criteria.
     */
    public void removeSubQuery( SearchCriteria sc ) {
        subQueries.remove( sc );
    }

    /**
     * Get the list of sub search criteria.
     * 
     * @return the list of sub search criteria.
     */
    public List getSubQueries() {
        return subQueries;
    }

    /**
     * Get the Map of all search conditions.
     * 
     * @return the Map of all search conditions.
     */
    public Map getConditions() {
        return conditions;
    }

    /**
     * Add a single search condition.
     * 
     * @param name the condition name, used as the field name in the query.
     * @param value the value to search.
     */
    public void addCondition( String name, String value ) {
        // Adding the same name again replaces the earlier value.
        conditions.put( name, value );
    }

    /**
     * Generate the query string for the search service.
     * 
     * @return the query string for the search service.
     */
    public String toQueryString() {
        StringBuffer buf = new StringBuffer();
        if( conditions.size() > 0 ) {
            for( Iterator iter = conditions.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry)iter.next();
                if( buf.length() == 0 ) {
                    buf.append( "(" );
                } else {
                    buf.append( " || " );
                }
                buf.append( (String)entry.getKey() );
                buf.append( ":" );
                String value = (String)entry.getValue();
                // A value starting with "[" is appended raw with neither an opening nor a closing
                // parenthesis.
                if( !value.startsWith( "[" ) ) {
                    buf.append( "(" );
                    // location values are passed through unchanged
                    if( !"location".equals( entry.getKey() ) ) {
                        // escape characters that have a special meaning in the query syntax
                        value = value.toLowerCase().replaceAll( "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]", "\\\\$0" );
                    }
                }
                buf.append( value );
                if( !( (String)entry.getValue() ).startsWith( "[" ) ) {
                    buf.append( ")" );
                }
                // A "*" value also matches entries that have no value at all for that field.
                if( value.equalsIgnoreCase( "*" ) ) {
                    buf.append( "OR (*:* AND -" );
                    buf.append( (String)entry.getKey() );
                    buf.append( ":*)" );
                }
            }
            if( buf.length() > 0 ) {
                buf.append( ")" );
            }
        }
        if( subQueries.size() > 0 ) {
            for( Iterator iter = subQueries.iterator(); iter.hasNext(); ) {
                SearchCriteria sq = (SearchCriteria)iter.next();
                String query = sq.toQueryString();
                // Sub-queries that produce an empty string are skipped, so no dangling AND
                // appears.
                if( query.length() > 0 ) {
                    if( buf.length() > 0 ) {
                        buf.append( " AND " );
                    }
                    buf.append( query );
                }
            }
        }
        return buf.toString();
    }
}
