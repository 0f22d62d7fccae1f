package com.inet.remote.gui.modules.repositorybrowser.search;

import static com.inet.report.repository.RepositorySearchEngine.SearchField.*;
import static com.inet.report.repository.RepositoryServerPlugin.LOGGER;

import com.inet.report.repository.RepositorySearchEngine;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Hold search criteria.
 *
 */
public class SearchCriteria
{
    private List<SearchCriteria> children;

    private Map<String, String> terms;

    private String name;

    /**
     * 
     * Create a new object.
     */
    public SearchCriteria()
    {
        // Both collections are handed out directly by the getters below, so callers change this
        // object's state through them.
        children = new ArrayList<SearchCriteria>();
        terms = new HashMap<String, String>();
    }

    /**
     * Add child criteria.
     * 
     * @param child the child criteria
     */
    public void addChild( SearchCriteria child )
    {
        children.add( child );
    }

    /**
     * Get all children criteria.
     * 
     * @return list of {@link SearchCriteria}
     */
    public List<SearchCriteria> getChildren()
    {
        return children;
    }

    /**
     * Get all terms with TAG as key and value.
     * 
     * @return map of TAG to search term
     */
    public Map<String, String> getTerms()
    {
        return terms;
    }

    /**
     * Add term with TAG and value.
     *
     * @param name see {@link RepositorySearchEngine}
     * @param value search term
     */
    public void putTerm( String name, String value )
    {
        terms.put( name, value );
    }

    /**
     * Transform the n options search children and the terms in to a
     * {@link SearchCommand}.
     *
     * @return {@link SearchCommand}
     */
    public SearchCommand toSearchCommand()
    {
        AndSearchExpression command = new AndSearchExpression();
        AndSearchExpression searchTerms = new AndSearchExpression();

        // Children are combined with AND, and each child is converted recursively.
        for( SearchCriteria child : children )
        {
            command.add( child.toSearchCommand().getSearchExpression() );
        }

        OrSearchExpression alternatives;

        alternatives = new OrSearchExpression();

        // Within one criteria object, the terms are combined with OR, not AND.
        for( Entry<String, String> role : terms.entrySet() )
        {
            if( role.getKey() != null )
            {
                String value = role.getValue();
                SearchTermOperator oper;
                // Value prefixes choose the operator. "*abc" searches for "abc" with Contains.
                // "\"abc\"" or "'abc'" searches for abc with Equals. Anything else uses
                // StartsWith. A value that is only a quote has length 1, so it falls to
                // StartsWith.
                if( value.startsWith( "*" ) )
                {
                    oper = SearchTermOperator.Contains;
                    value = value.substring( 1 );
                }
                else if( value.length() >= 2 && (value.startsWith( "\"" ) && value.endsWith( "\"" ) || value.startsWith( "'" ) && value.endsWith( "'" )) )
                {
                    oper = SearchTermOperator.Equals;
                    value = value.substring( 1, value.length() - 1 );
                }
                else
                {
                    oper = SearchTermOperator.StartsWith;
                }
                if( AUTHOR.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( AUTHOR.name(), oper, value ) );
                }
                else if( COMMENTS.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( COMMENTS.name(), oper, value ) );
                }
                else if( CREATED.name().equals( role.getKey() ) )
                {
                    // Date tags ignore the chosen operator and the stripped value; createDateRange
                    // parses the raw value.
                    alternatives.add( createDateRange( CREATED.name(), role ) );
                }
                else if( ELEMENTS.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( ELEMENTS.name(), oper, value ) );
                }
                else if( KEYWORDS.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( KEYWORDS.name(), oper, value ) );
                }
                else if( LASTMODIFIED.name().equals( role.getKey() ) )
                {
                    alternatives.add( createDateRange( LASTMODIFIED.name(), role ) );
                }
                else if( LASTSAVED.name().equals( role.getKey() ) )
                {
                    alternatives.add( createDateRange( LASTSAVED.name(), role ) );
                }
                else if( NAME.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( NAME.name(), oper, value ) );
                }
                else if( PATH.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( PATH.name(), oper, value ) );
                }
                else if( SUBJECT.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( SUBJECT.name(), oper, value ) );
                }
                else if( TAGS.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( TAGS.name(), oper, value ) );
                }
                else if( TEXT.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( TEXT.name(), oper, value ) );
                }
                else if( TITLE.name().equals( role.getKey() ) )
                {
                    alternatives.add( new SearchCondition( TITLE.name(), oper, value ) );
                }
                else
                {
                    // Unknown tags are logged and skipped, so they do not narrow the search.
                    if( LOGGER.isInfo() )
                    {
                        LOGGER.info( "invalid search TAG: (" + role.getKey() + ") with value :" + role.getValue() );
                    }
                }
            }
        }

        if( !alternatives.isEmpty() )
        {
            searchTerms.add( alternatives );
        }

        // Without children, the command is just the AND wrapper of the alternatives, which may be
        // empty if no term was recognised.
        if( children.size() == 0 )
        {
            command = searchTerms;
        }
        else if( terms.size() > 0 )
        {
            command.add( searchTerms );
        }

        return new SearchCommand( command, new HashMap<>() );
    }

    /**
     * Set the name of this {@link SearchCriteria}.
     * 
     * @param name the name of this {@link SearchCriteria}
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Get the name of this {@link SearchCriteria}.
     * 
     * @return the name of this {@link SearchCriteria}
     */
    public String getName()
    {
        return name;
    }

    private SearchExpression createDateRange( String key, Map.Entry<String, String> role )
    {
        String value = role.getValue();
        // A range needs both "[" and " TO ". For example, "[2020 TO 2021]" gives 2020 for the GE
        // condition and 2021 for the LE condition. The last character is dropped as the closing
        // bracket, whatever it is.
        if( value.indexOf( '[' ) > -1 && value.indexOf( " TO " ) > -1 )
        {
            AndSearchExpression timeRange = new AndSearchExpression();

            String from = value.substring( value.indexOf( '[' ) + 1, value.indexOf( " TO " ) );
            String to = value.substring( value.indexOf( " TO " ) + 4, value.length() - 1 );

            timeRange.add( new SearchCondition( key, SearchTermOperator.GE, from ) );
            timeRange.add( new SearchCondition( key, SearchTermOperator.LE, to ) );
            return timeRange;
        }
        else
        {
            // Without range syntax, the date value must match exactly.
            return new SearchCondition( key, SearchTermOperator.Equals, role.getValue() );
        }
    }
}
