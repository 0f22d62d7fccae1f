/*
 * Builds a Lucene-style query string from a tree of queries: each node holds field/value pairs
 * that are OR-ed inside one pair of parentheses, and its child queries follow, joined with AND.
 * The lists are mutable and returned directly by getChildren and getFields, so callers that remove
 * children while iterating copy the list first, as the search toolbar does.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search query made of fields and child queries.
 */
public class SearchQuery2
{

    /**
     * Child queries; each is rendered and appended with AND after this node's fields.
     */
    private List<SearchQuery2> children = new ArrayList<SearchQuery2>();
    /**
     * Maps field name to raw value; putField overwrites an existing key, so each field holds one
     * value.
     */
    private Map<String, String> fields = new HashMap<String, String>();

    public void addChild( SearchQuery2 child )
    {
        children.add( child );
    }

    public void removeChild( SearchQuery2 child )
    {
        children.remove( child );
    }

    public List<SearchQuery2> getChildren()
    {
        return children;
    }

    public Map<String, String> getFields()
    {
        return fields;
    }

    public void putField( String key, String value )
    {
        fields.put( key, value );
    }

    public String getSearchString()
    {
        StringBuffer sb = new StringBuffer();
        if( fields.size() > 0 )
        {
            for( Map.Entry<String, String> e : fields.entrySet() )
            {
                if( sb.length() == 0 )
                {
                    sb.append( "(" );
                }
                else
                {
                    sb.append( " || " );
                }
                sb.append( e.getKey() ).append( ":" );
                String value = e.getValue();
                // A value starting with "[" is taken as a range and is neither wrapped in
                // parentheses nor escaped, so it gets no closing parenthesis either.
                if( !value.startsWith( "[" ) )
                {
                    sb.append( "(" );
                    if( !"location".equals( e.getKey() ) )
                    {
                        // Escape special characters, except slash (/)
                        value = value.toLowerCase().replaceAll( "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]", "\\\\$0" );
                    }
                }
                sb.append( value );
                if( !e.getValue().startsWith( "[" ) )
                {
                    sb.append( ")" );
                }

                // A value of exactly * also matches documents that lack the field: for key type it
                // appends OR (*:* AND -type:*) right after the closing parenthesis.
                if( value.equalsIgnoreCase( "*" ) )
                {
                    sb.append( "OR (*:* AND -" );
                    sb.append( e.getKey() );
                    sb.append( ":*)" );
                }
            }
            if( sb.length() > 0 )
            {
                sb.append( ")" );
            }
        }
        if( children.size() > 0 )
        {
            for( SearchQuery2 child : children )
            {
                String cs = child.getSearchString();
                // Children that render empty are skipped, so no AND is left dangling; a query with
                // no fields starts directly with its first non-empty child.
                if( cs.length() > 0 )
                {
                    if( sb.length() > 0 )
                    {
                        sb.append( " AND " );
                    }
                    sb.append( cs );
                }
            }
        }
        return sb.toString();
    }

}
