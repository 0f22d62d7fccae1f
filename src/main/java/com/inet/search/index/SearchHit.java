package com.inet.search.index;

import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One entry of a ranked search result. It knows in which fields the entry was found and with which search terms, so
 * the result lines can highlight them.
 * <p>
 * Hits are ordered by the boosting expressions they match (more first), then by the priority of their matched fields
 * (higher first), then by their display name and last in the order they were found.
 *
 * @param <ID> the id type
 */
class SearchHit<ID> implements SearchResultEntry<ID>
{

    private final ID id;

    private final SearchTagProvider tagProvider;

    private final int order;

    /**
     * Matched field to the search terms found in it.
     */
    private final Map<String, List<String>> matches = new LinkedHashMap<>();

    private int boost;

    private int priority = Integer.MIN_VALUE;

    private Comparable displayName;

    private List<String> fieldsInDisplayName;

    private String secondLineField;

    private ResultLineFactory resultLineFactory;

    private Map<String, Object> cacheEntry;

    /**
     * Create a hit.
     *
     * @param id the found ID
     * @param tagProvider the tags of the engine, used for the display values of the second line
     * @param order the position in which the hit was found
     */
    SearchHit( @Nonnull ID id, @Nullable SearchTagProvider tagProvider, int order )
    {
        this.id = id;
        this.tagProvider = tagProvider;
        this.order = order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ID getId()
    {
        return id;
    }

    /**
     * Record that the entry was found in a field.
     *
     * @param field the tag of the field, ignored if null
     * @param text the search term that was found, or null if the field matched as a whole
     */
    void addMatch( @Nullable String field, @Nullable String text )
    {
        if( field == null )
        {
            return;
        }
        List<String> texts = matches.computeIfAbsent( field, key -> new ArrayList<>() );
        if( text != null && !text.isEmpty() && !texts.contains( text ) )
        {
            texts.add( text );
        }
    }

    /**
     * Take over the matches of another hit for the same ID.
     *
     * @param other the other hit
     */
    void merge( @Nonnull SearchHit<ID> other )
    {
        for( Map.Entry<String, List<String>> entry : other.matches.entrySet() )
        {
            addMatch( entry.getKey(), null );
            for( String text : entry.getValue() )
            {
                addMatch( entry.getKey(), text );
            }
        }
        boost = Math.max( boost, other.boost );
    }

    /**
     * Raise the score because the entry matches a boosting expression.
     */
    void addBoost()
    {
        boost++;
    }

    /**
     * Set the priority of the most important matched field.
     *
     * @param priority the priority, higher is more important
     */
    void setPriority( int priority )
    {
        this.priority = priority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getMatchedFields()
    {
        return Collections.unmodifiableSet( matches.keySet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFirstResultLine()
    {
        String name = displayName == null ? String.valueOf( id ) : displayName.toString();
        if( resultLineFactory == null )
        {
            return name;
        }
        return resultLineFactory.createFirstResultLine( matches, name, fieldsInDisplayName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSecondResultLine()
    {
        if( resultLineFactory == null || cacheEntry == null )
        {
            return null;
        }
        return resultLineFactory.createSecondResultLine( matches, cacheEntry, secondLineField, tagProvider );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisplayName( Comparable custom )
    {
        displayName = custom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFieldsInculdeInDisplayName( List<String> includedFields )
    {
        fieldsInDisplayName = includedFields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFieldKeyForSecondResultLine( String key )
    {
        secondLineField = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResultLinesFactory( ResultLineFactory fc )
    {
        resultLineFactory = fc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCacheEntry( Map<String, Object> entry )
    {
        cacheEntry = entry;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public int compareTo( SearchResultEntry<ID> o )
    {
        if( !(o instanceof SearchHit) )
        {
            return 0;
        }
        SearchHit<ID> other = (SearchHit<ID>)o;
        int c = Integer.compare( other.boost, boost );
        if( c == 0 )
        {
            c = Integer.compare( other.priority, priority );
        }
        if( c == 0 && displayName != null && other.displayName != null )
        {
            if( displayName.getClass() == other.displayName.getClass() )
            {
                c = displayName.compareTo( other.displayName );
            }
            else
            {
                c = String.CASE_INSENSITIVE_ORDER.compare( displayName.toString(), other.displayName.toString() );
            }
        }
        if( c == 0 )
        {
            c = Integer.compare( order, other.order );
        }
        return c;
    }
}
