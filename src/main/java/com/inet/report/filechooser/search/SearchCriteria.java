package com.inet.report.filechooser.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class represents a search query.
 * 
 */
public class SearchCriteria
{

    /**
     * getChildren returns this list itself, so callers that add or remove through it change this
     * query.
     */
    private List<SearchCriteria> childs;

    private Map<String, String> parameters;

    /**
     * Creates a new instance.
     */
    public SearchCriteria()
    {
        childs = new ArrayList<SearchCriteria>();
        // Insertion order is kept, so parameters always appear in the query in the order first
        // added. Replacing a value keeps its original position.
        parameters = new LinkedHashMap<String, String>();
    }

    /**
     * Adds a new child criteria to the search query.
     * 
     * @param sc
     *            Child criteria to add
     */
    public void addChild( SearchCriteria sc )
    {
        childs.add( sc );
    }

    /**
     * Removes a child criteria from this search query.
     * 
     * @param sc
     *            Search criteria to remove.
     */
    public void removeChild( SearchCriteria sc )
    {
        childs.remove( sc );
    }

    /**
     * Gets all child criterias.
     * 
     * @return Child criterias
     */
    public List<SearchCriteria> getChildren()
    {
        return childs;
    }

    /**
     * Returns all parameters.
     * 
     * @return All parameters
     */
    public Map<String, String> getParameters()
    {
        return parameters;
    }

    /**
     * Adds a parameter. If a parameter with the given name already exists, it
     * will be replaced.
     * 
     * @param name
     *            Name of the parameter
     * @param value
     *            Value of the parameter
     */
    public void addParameter( String name, String value )
    {
        parameters.put( name, value );
    }

    /**
     * Returns the search query. The query is escaped.
     * 
     * @return Search query
     */
    public String getSearchString()
    {
        // Parameters are ORed in one group and children are ANDed after it. For name="report" and
        // type="*" this gives "(name:(report) || type:(*)OR (*:* AND -type:*))". With no
        // parameters and no non-empty children the result is "".
        StringBuffer result = new StringBuffer();
        if( parameters.size() > 0 )
        {
            for( Entry<String, String> parameter : parameters.entrySet() )
            {
                if( result.length() == 0 )
                {
                    result.append( "(" );
                }
                else
                {
                    result.append( " || " );
                }

                result.append( parameter.getKey() ).append( ":" );

                String value = parameter.getValue();

                // Range values are appended verbatim without an opening parenthesis, e.g. "date:[a
                // TO b]".
                if( value.startsWith( "[" ) )
                {
                    // This is a Lucene range query
                }
                else
                {
                    result.append( "(" );
                    if (!"location".equals( parameter.getKey() ))
                    {
                        // Other values are lowercased and query syntax characters are
                        // backslash-escaped, e.g. "A+B" becomes "a\+b". Location values are not
                        // lowercased or escaped here because SearchPanel2 already escapes them.
                        value = value.toLowerCase().replaceAll( "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~]", "\\\\$0" );
                    }
                }

                result.append( value );
                // A range value gets no closing parenthesis, matching the range case above where
                // none was opened.
                if (!parameter.getValue().startsWith( "[" ))
                {
                    result.append( ")" );
                }
                if( value.equalsIgnoreCase( "*" ) ) // for field:* queries also match documents without this field
                {
                    result.append( "OR (*:* AND -" ).append( parameter.getKey() ).append( ":*)" );
                }
            }
            if( result.length() > 0 )
            {
                result.append( ")" );
            }
        }

        if( childs.size() > 0 )
        {
            for( SearchCriteria sc : childs )
            {
                String searchString = sc.getSearchString();

                // Children that produce an empty string add nothing, not even an "AND".
                if( searchString.length() > 0 )
                {
                    if( result.length() > 0 )
                    {
                        // connect them with the AND operator
                        result.append( " AND " );
                    }
                    result.append( searchString );
                }
            }
        }

        return result.toString();
    }

}
