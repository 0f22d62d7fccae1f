package com.inet.remote.gui.modules.repositorybrowser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper to store the search query in a hierarchical structur. Beside that, this helper creates the search query
 * string which could be parsed.
 */
public class SearchQuery
{

    private List<SearchQuery> children = new ArrayList<SearchQuery>();

    private Map<String, String> fields = new HashMap<String, String>();

    /**
     * Add a new child search query.
     *
     * @param child new child query
     */
    public void addChild( SearchQuery child )
    {
        children.add( child );
    }

    /**
     * Remove the given query as child of this query.
     *
     * @param child query to remove
     */
    public void removeChild( SearchQuery child )
    {
        children.remove( child );
    }

    /**
     * Get all childs.
     *
     * @return list of all childs
     */
    public List<SearchQuery> getChildren()
    {
        return children;
    }

    /**
     * Get query fields.
     *
     * @return query fields
     */
    public Map<String, String> getFields()
    {
        return fields;
    }

    /**
     * Add a new field which should be searched.
     *
     * @param fieldName actual name of the field
     * @param searchString string to search within the field
     */
    public void addField( String fieldName, String searchString )
    {
        fields.put( fieldName, searchString );
    }

    /**
     * Generate a query string which could be parsed by lucene.
     *
     * @return query string
     */
    public String getSearchString()
    {
        // Fields are joined with " || " inside one outer parenthesis, for example "(name:(abc) ||
        // type:(x))", and child queries are appended with " AND ".
        StringBuffer searchTerms = new StringBuffer();
        int ils = 0;

        if( fields.size() > ils )
        {
            for( Map.Entry<String, String> field : fields.entrySet() )
            {
                if( searchTerms.length() == 0 )
                {
                    searchTerms.append( "(" );
                }
                else
                {
                    searchTerms.append( " || " );
                }

                searchTerms.append( field.getKey() ).append( ":" );
                String fieldValue = field.getValue();
                // A value starting with "[" is taken as a range and added without wrapping
                // parentheses or escaping.
                if( !fieldValue.startsWith( "[" ) )
                {
                    searchTerms.append( "(" );
                    if( !"location".equals( field.getKey() ) ) //$NON-NLS-1$
                    {
                        // Values other than location are lowercased and Lucene special characters
                        // get a backslash; location values are expected to be escaped already.
                        fieldValue = fieldValue.toLowerCase().replaceAll( "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]", "\\\\$0" );
                    }
                }
                searchTerms.append( fieldValue );
                // Ranges that began with "[" got no opening parenthesis, so they get no closing
                // parenthesis either.
                if( !field.getValue().startsWith( "[" ) )
                {
                    searchTerms.append( ")" );
                }

                // A bare "*" also matches documents that lack the field.
                if( fieldValue.equalsIgnoreCase( "*" ) )
                {
                    searchTerms.append( "OR (*:* AND -" );
                    searchTerms.append( field.getKey() );
                    searchTerms.append( ":*)" );
                }
            }
            if( searchTerms.length() > 0 )
            {
                searchTerms.append( ")" );
            }
        }

        if( children.size() > ils )
        {
            for( SearchQuery child : children )
            {
                String subTerm = child.getSearchString();
                // Children producing an empty string are skipped, so no dangling " AND " is
                // written.
                if( subTerm.length() > 0 )
                {
                    if( searchTerms.length() > 0 )
                    {
                        searchTerms.append( " AND " );
                    }
                    searchTerms.append( subTerm );
                }
            }
        }

        return searchTerms.toString();
    }

}
