package com.inet.report.repository.filechooser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representation of a search query for searching in folders or in whole Repository
 */
public class SearchQuery
{

    /**
     * The children are joined with AND after this query's own field group.
     */
    private List<SearchQuery> children;

    /**
     * All fields of one query are joined with || inside one pair of parentheses.
     */
    private Map<String, String> fields;

    /**
     * Default constructor for the searchQuery
     */
    public SearchQuery()
    {
        children = new ArrayList<SearchQuery>();
        fields = new HashMap<String, String>();
    }

    /**
     * Add an additional child
     *
     * @param child the search query to add as child
     */
    public void addChild( SearchQuery child )
    {
        children.add( child );
    }

    /**
     * Remove the given child
     *
     * @param child the query already added as a child, that is removed from this search query.
     */
    public void removeChild( SearchQuery child )
    {
        children.remove( child );
    }

    /**
     * @return list with all children
     */
    public List<SearchQuery> getChildren()
    {
        return children;
    }

    /**
     * @return all fields organized in key-value-pairs
     */
    public Map<String, String> getFields()
    {
        return fields;
    }

    /**
     * Add a new field
     *
     * @param key the key for the value, e.g. "path"
     * @param val the string value
     */
    public void putField( String key, String val )
    {
        fields.put( key, val );
    }

    /**
     * Return the Repository Server specific search String from this query object
     *
     * @return the search string, with all its children and fields
     */
    public String getSearchString()
    {
        StringBuffer searchString = new StringBuffer();

        if( fields.size() > 0 )
        {
            // HashMap iteration order is unspecified, so the order of fields in the output can
            // vary.
            for( Map.Entry<String, String> entry : fields.entrySet() )
            {
                if( searchString.length() == 0 )
                {
                    searchString.append( "(" );
                }
                else
                {
                    searchString.append( " || " );
                }

                searchString.append( entry.getKey() ).append( ":" );
                String value = entry.getValue();
                // A value starting with "[" is a range expression. It is appended without the
                // added parentheses and without escaping.
                if( !value.startsWith( "[" ) )
                {
                    searchString.append( "(" );
                    if( !"location".equals( entry.getKey() ) )
                    {
                        // The value is lowercased, and the listed query characters are
                        // backslash-escaped, for example "a+b" becomes "a\+b". "*" and "?" are not
                        // in the set, so wildcards pass through.
                        value = value.toLowerCase().replaceAll( ( "[\\\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]" ), "\\\\$0" );
                    }
                }

                searchString.append( value );

                if( !entry.getValue().startsWith( "[" ) )
                {
                    searchString.append( ")" );
                }
                // A bare "*" also matches documents that have no such field at all.
                if( value.equalsIgnoreCase( "*" ) )
                {
                    searchString.append( "OR (*:* AND -" ).append( entry.getKey() ).append( ":*" ).append( ")" );
                }
            }
            if( searchString.length() > 0 )
            {
                searchString.append( ")" );
            }
        }

        // append children fields
        if( children.size() > 0 )
        {
            for( SearchQuery child : children )
            {
                String childSearchString = child.getSearchString();
                // Children that produce an empty string are skipped, so no dangling AND is added.
                if( childSearchString.length() > 0 )
                {
                    if( searchString.length() > 0 )
                    {
                        searchString.append( " AND " );
                    }
                    searchString.append( childSearchString );
                }
            }
        }

        return searchString.toString();
    }
}
