package com.inet.search.index;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the suggestions for the last word of a search phrase while the user types.
 * <li>If the last word is the value of a tag, like "name:jo", the values of the tag which start with the typed text
 * are suggested ({@link SuggestedValueType#FIELDVALUE}).
 * <li>Otherwise the tags whose display name starts with the last word ({@link SuggestedValueType#FIELD}) and the
 * values of the suggested tags which start with it ({@link SuggestedValueType#VALUE}) are suggested.
 *
 * @param <ID> the id type
 */
class SuggestedValuesBuilder<ID>
{

    private final IndexSearchEngine<ID> engine;

    /**
     * Create a builder.
     *
     * @param engine the engine with the indexes
     */
    SuggestedValuesBuilder( @Nonnull IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    /**
     * Build the suggestions.
     *
     * @param searchPhrase the phrase as typed
     * @param filter the limits for the suggestions
     * @return the suggestions, sorted, at most {@link SuggestedValuesFilter#getMaxValues()}
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    List<SuggestedValue> build( @Nullable String searchPhrase, @Nonnull SuggestedValuesFilter<?> filter )
    {
        int max = filter.getMaxValues();
        TreeSet<SuggestedValue> values = new TreeSet<>();
        if( searchPhrase == null || max <= 0 )
        {
            return new ArrayList<>();
        }
        Predicate<ID> condition = (Predicate<ID>)filter.getCondition();
        String phrase = searchPhrase.toLowerCase();

        int colon = phrase.lastIndexOf( ':' );
        if( colon >= 0 )
        {
            String value = phrase.substring( colon + 1 ).trim();
            boolean quoted = !value.isEmpty() && (value.charAt( 0 ) == '"' || value.charAt( 0 ) == '\'');
            boolean closed = false;
            if( quoted )
            {
                closed = value.indexOf( value.charAt( 0 ), 1 ) >= 0;
                value = value.substring( 1 );
            }
            if( !closed && (quoted || !containsWhitespace( value )) )
            {
                Object tag = findTag( phrase.substring( 0, colon ).trim(), filter );
                if( tag != null )
                {
                    addTagValues( values, tag, value, condition, max );
                    return limit( values, max );
                }
            }
        }

        int start = phrase.length();
        while( start > 0 && !Character.isWhitespace( phrase.charAt( start - 1 ) ) )
        {
            start--;
        }
        String word = phrase.substring( start );
        if( word.isEmpty() )
        {
            return new ArrayList<>();
        }
        addFields( values, word, filter, max );
        for( SearchTag tag : getSearchTags( filter ) )
        {
            switch( tag.getDataType() )
            {
                case String:
                case StringMap:
                case IntegerMap:
                    addValues( values, tag, word, condition, SuggestedValueType.VALUE, max );
                    break;
                default:
                    break;
            }
        }
        return limit( values, max );
    }

    /**
     * The tags for the suggestions: the tags of the filter or else the suggested tags of the engine. Tags unknown to
     * the engine are skipped.
     *
     * @param filter the filter
     * @return the tags
     */
    private List<SearchTag> getSearchTags( SuggestedValuesFilter<?> filter )
    {
        List<SearchTag> tags = new ArrayList<>();
        Collection<SearchTag> filterTags = filter.getSearchTags();
        if( filterTags != null )
        {
            for( SearchTag tag : filterTags )
            {
                if( engine.getTag( tag.getTag() ) != null )
                {
                    tags.add( tag );
                }
            }
        }
        else
        {
            for( SearchTag tag : engine.getTags() )
            {
                if( tag.isSuggestedTag() )
                {
                    tags.add( tag );
                }
            }
        }
        return tags;
    }

    /**
     * Add the tags and token matchers whose display name starts with the word.
     *
     * @param values the target
     * @param word the word
     * @param filter the filter
     * @param max the maximum count
     */
    private void addFields( TreeSet<SuggestedValue> values, String word, SuggestedValuesFilter<?> filter, int max )
    {
        for( SearchTag tag : getSearchTags( filter ) )
        {
            addField( values, tag.getDisplayName(), word, tag.getDataType(), max );
        }
        Collection<TokenMatcher> matchers = filter.getTokenMatchers();
        if( matchers != null )
        {
            for( TokenMatcher matcher : matchers )
            {
                if( matcher.isSuggestedTag() )
                {
                    addField( values, matcher.getDisplayName(), word, matcher.getDataType(), max );
                }
            }
        }
    }

    /**
     * Add a field suggestion if the display name starts with the word.
     *
     * @param values the target
     * @param displayName the display name of the field
     * @param word the word
     * @param dataType the data type of the field
     * @param max the maximum count
     */
    private static void addField( TreeSet<SuggestedValue> values, String displayName, String word,
                                  SearchDataType dataType, int max )
    {
        String name = displayName.toLowerCase();
        if( values.size() < 2 * max
            && (name.startsWith( word ) || TextSearchCommandBuilder.normalizedTagDisplayName( name ).startsWith( word )) )
        {
            values.add( new SuggestedValue( displayName, SuggestedValueType.FIELD, dataType ) );
        }
    }

    /**
     * Find the tag or token matcher named at the end of the text in front of a colon. As in the search command
     * builder the name can be the display name, the display name with dashes or the tag key.
     *
     * @param text the text in front of the colon
     * @param filter the filter with additional token matchers
     * @return a {@link SearchTag}, a {@link TokenMatcher} or null
     */
    @Nullable
    private Object findTag( String text, SuggestedValuesFilter<?> filter )
    {
        Map<String, Object> names = new LinkedHashMap<>();
        for( SearchTag tag : engine.getTags() )
        {
            addNames( names, tag.getDisplayName(), tag.getTag(), tag );
        }
        List<TokenMatcher> engineMatchers = engine.getTokenMatcher();
        if( engineMatchers != null )
        {
            for( TokenMatcher matcher : engineMatchers )
            {
                addNames( names, matcher.getDisplayName(), matcher.getTag(), matcher );
            }
        }
        Collection<TokenMatcher> matchers = filter.getTokenMatchers();
        if( matchers != null )
        {
            for( TokenMatcher matcher : matchers )
            {
                addNames( names, matcher.getDisplayName(), matcher.getTag(), matcher );
            }
        }
        Object found = null;
        int foundLength = -1;
        for( Map.Entry<String, Object> entry : names.entrySet() )
        {
            String name = entry.getKey();
            int pos = text.length() - name.length();
            if( text.endsWith( name ) && (pos == 0 || Character.isWhitespace( text.charAt( pos - 1 ) ))
                && name.length() > foundLength )
            {
                found = entry.getValue();
                foundLength = name.length();
            }
        }
        return found;
    }

    /**
     * Add the lower case names of a tag.
     *
     * @param names the target
     * @param displayName the display name
     * @param key the tag key
     * @param tag the tag
     */
    private static void addNames( Map<String, Object> names, String displayName, String key, Object tag )
    {
        String name = displayName.trim().toLowerCase();
        names.putIfAbsent( name, tag );
        names.putIfAbsent( TextSearchCommandBuilder.normalizedTagDisplayName( name ), tag );
        names.putIfAbsent( key.toLowerCase(), tag );
    }

    /**
     * Add the values of a tag or token matcher which start with the prefix.
     *
     * @param values the target
     * @param tag a {@link SearchTag} or a {@link TokenMatcher}
     * @param prefix the typed part of the value
     * @param condition the filter for the IDs
     * @param max the maximum count
     */
    private void addTagValues( TreeSet<SuggestedValue> values, Object tag, String prefix, Predicate<ID> condition,
                               int max )
    {
        if( tag instanceof SearchTag )
        {
            SearchTag searchTag = (SearchTag)tag;
            if( searchTag.getDataType() != SearchDataType.Api )
            {
                addValues( values, searchTag, prefix, condition, SuggestedValueType.FIELDVALUE, max );
            }
            return;
        }
        TokenMatcher matcher = (TokenMatcher)tag;
        Iterator<Object> iterator = matcher.createDisplayValuesIterator( prefix, condition );
        while( values.size() < max && iterator.hasNext() )
        {
            Object value = iterator.next();
            if( value != null )
            {
                values.add( new SuggestedValue( value.toString(), SuggestedValueType.FIELDVALUE, matcher.getDataType() ) );
            }
        }
    }

    /**
     * Add the display values of a tag which start with the prefix. Text and map tags are searched with the prefix in
     * the index, the values of other tags are compared by their display text.
     *
     * @param values the target
     * @param tag the tag
     * @param prefix the typed part of the value
     * @param condition the filter for the IDs
     * @param type the type of the suggestions
     * @param max the maximum count
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void addValues( TreeSet<SuggestedValue> values, SearchTag tag, String prefix, Predicate<ID> condition,
                            SuggestedValueType type, int max )
    {
        SearchDataType dataType = tag.getDataType();
        boolean textIndex;
        switch( dataType )
        {
            case String:
            case ID:
            case StringMap:
            case IntegerMap:
                textIndex = true;
                break;
            default:
                textIndex = false;
                break;
        }
        Iterator<Object> iterator = engine.createDisplayValuesIterator( tag, (Comparable)(textIndex ? prefix : ""),
                                                                        condition );
        int added = 0;
        while( added < max && iterator.hasNext() )
        {
            Object value = iterator.next();
            if( value == null )
            {
                continue;
            }
            String display = dataType == SearchDataType.Date ? tag.getDisplayValue( value ) : value.toString();
            if( display.isEmpty() || (!textIndex && !display.toLowerCase().startsWith( prefix )) )
            {
                continue;
            }
            if( values.add( new SuggestedValue( display, type, dataType ) ) )
            {
                added++;
            }
        }
    }

    /**
     * Return the first values.
     *
     * @param values the sorted values
     * @param max the maximum count
     * @return the list
     */
    private static List<SuggestedValue> limit( TreeSet<SuggestedValue> values, int max )
    {
        List<SuggestedValue> list = new ArrayList<>( max );
        for( SuggestedValue value : values )
        {
            if( list.size() >= max )
            {
                break;
            }
            list.add( value );
        }
        return list;
    }

    /**
     * Check for a white space character.
     *
     * @param text the text
     * @return true if the text contains white space
     */
    private static boolean containsWhitespace( String text )
    {
        for( int i = 0; i < text.length(); i++ )
        {
            if( Character.isWhitespace( text.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }
}
