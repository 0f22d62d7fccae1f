package com.inet.report.filechooser.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a search query and handles creation of the query string
 *
 */
public class SearchQuery
{

    private List<SearchQuery> children = new ArrayList<SearchQuery>();

    private Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * Add a child
     * 
     * @param query the child query
     */
    public void addChild( SearchQuery query )
    {
        children.add( query );
    }

    /**
     * Remove a child
     * 
     * @param query the child query
     */
    public void removeChild( SearchQuery query )
    {
        children.remove( query );
    }

    /**
     * @return the list of children
     */
    public List<SearchQuery> getChildren()
    {
        return children;
    }

    /**
     * @return the map of field names to values
     */
    public Map<String, String> getFields()
    {
        return fields;
    }

    /**
     * Add a field with its value to the map
     * 
     * @param key the key
     * @param value the value
     */
    public void addField( String key, String value )
    {
        fields.put( key, value );
    }

    /**
     * Get the query string as lucene compatible search string
     * 
     * @return the QueryString
     */
    public String getSearchString()
    {
        // Fields are ORed inside one parenthesised group; each non-empty child string is then
        // ANDed on. Example: fields name="a" and type="b" give "(name:(a) || type:(b))".
        StringBuffer buffer = new StringBuffer();
        if( fields.size() > 0 )
        {
            for( Map.Entry<String, String> entry : fields.entrySet() )
            {
                if( buffer.length() == 0 )
                    buffer.append( "(" );
                else
                    buffer.append( " || " );
                buffer.append( entry.getKey() ).append( ":" );
                String value = entry.getValue();
                // A value starting with "[" is passed through as a range and is not wrapped in
                // parentheses.
                if( !value.startsWith( "[" ) )
                {
                    buffer.append( "(" );
                    if( !"location".equals( entry.getKey() ) )
                    {
                        // Values other than location are lowercased and Lucene special characters
                        // are backslash-escaped; location values are passed as given, which keeps
                        // their "*" wildcard.
                        value = value.toLowerCase().replaceAll( "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]", "\\\\$0" );
                    }
                }
                buffer.append( value );
                if( !entry.getValue().startsWith( "[" ) )
                {
                    buffer.append( ")" );
                }
                // A bare "*" also matches documents that have no value for this field at all.
                if( value.equalsIgnoreCase( "*" ) )
                {
                    buffer.append( "OR (*:* AND -" );
                    buffer.append( entry.getKey() );
                    buffer.append( ":*)" );
                }
            }
            if( buffer.length() > 0 )
                buffer.append( ")" );
        }
        if( children.size() > 0 )
        {
            for( SearchQuery query : children )
            {
                String s = query.getSearchString();
                // Children that produce an empty string are skipped so no dangling " AND "
                // appears.
                if( s.length() > 0 )
                {
                    if( buffer.length() > 0 )
                        buffer.append( " AND " );
                    buffer.append( s );
                }
            }
        }

        return buffer.toString();
    }

}
