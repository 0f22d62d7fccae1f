package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.index.SuggestedTag;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a search tag, provides tokenizer and features
 */
@InternalApi
public class SearchTag implements SuggestedTag
{
    /**
     * Identity of the tag: equals and hashCode use only this key.
     */
    @Nonnull
    private final String tag;

    private SearchTokenizer tokenizer;

    @Nonnull
    private SearchDataType dataType;

    private int priority;

    @Nonnull
    private final String displayName;

    private boolean includeInTextSearch;

    private boolean supportsNullValues;

    /**
     * Create a new search tag.
     * 
     * @param tag will be used as the key in the meta data of a cache entry.
     * @param priority the priority to compare this tag with others. Higher is better.
     * @see #SearchTag(String, SearchDataType, boolean, SearchTokenizer, int, String, boolean)
     */
    public SearchTag( @Nonnull String tag, int priority )
    {
        this( tag, TextSearchTokenizer.DEFAULT, priority, tag, true );
    }

    /**
     * Create a new search tag.
     * 
     * @param tag will be used as the key in the meta data of a cache entry.
     * @param tokenizer {@link TextSearchTokenizer} tokenizer
     * @param priority the priority to compare this tag with others. Higher is better.
     * @see #SearchTag(String, SearchDataType, boolean, SearchTokenizer, int, String, boolean)
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority )
    {
        this( tag, tokenizer, priority, tag, true );
    }

    /**
     * Create a new search tag.
     * 
     * @param tag will be used as the key in the meta data of a cache entry.
     * @param tokenizer {@link TextSearchTokenizer} tokenizer
     * @param priority the priority to compare this tag with others. Higher is better.
     * @param includeInTextSearch should this tag be include in a search result when a targeted tag is specified
     * @see #SearchTag(String, SearchDataType, boolean, int, String, boolean)
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority,
                      boolean includeInTextSearch )
    {
        this( tag, tokenizer, priority, tag, includeInTextSearch );

    }

    /**
     * Create a new search tag.
     * 
     * @param tag will be used as the key in the meta data of a cache entry.
     * @param tokenizer {@link TextSearchTokenizer} tokenizer
     * @param priority the priority to compare this tag with others. Higher is better.
     * @param displayName the displayName to be displayed in the UI.
     * @param includeInTextSearch should this tag be include in a search result when a targeted tag is specified
     * @see #SearchTag(String, SearchDataType, boolean, SearchTokenizer, int, String, boolean)
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority,
                      @Nonnull String displayName, boolean includeInTextSearch )
    {
        this( tag, SearchDataType.String, true, tokenizer, priority, displayName, includeInTextSearch );
    }

    /**
     * Create a new search tag with non string values.
     * 
     * @param tag will be used as the key in the meta data of a cache entry.
     * @param dataType the data type to control the search pattern
     * @param supportsNullValues true if null values are supported as a value
     * @param priority the priority to compare this tag with others. Higher is better.
     * @param displayName the displayName to be displayed in the UI.
     * @param includeInTextSearch should this tag be include in a search result when a targeted tag is specified
     * @see #SearchTag(String, SearchDataType, boolean, SearchTokenizer, int, String, boolean)
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues, int priority,
                      @Nonnull String displayName, boolean includeInTextSearch )
    {
        this( tag, dataType, supportsNullValues, null, priority, displayName, includeInTextSearch );
    }

    /**
     * Create a new search tag.
     * 
     * @param tag will be used as the key in the meta data of a cache entry.
     * @param dataType the data type to control the search pattern
     * @param supportsNullValues true if null values are supported as a value
     * @param tokenizer {@link TextSearchTokenizer} tokenizer
     * @param priority the priority to compare this tag with others. Higher is better.
     * @param displayName the displayName to be displayed in the UI.
     * @param includeInTextSearch should this tag be include in a search result when a targeted tag is specified
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues,
                      SearchTokenizer tokenizer, int priority, @Nonnull String displayName,
                      boolean includeInTextSearch )
    {
        this.tag = tag;
        this.displayName = displayName;
        this.priority = priority;
        this.includeInTextSearch = includeInTextSearch;
        this.tokenizer = tokenizer;
        this.dataType = dataType;
        this.supportsNullValues = supportsNullValues;
        // Text-like types are tokenized, so a tokenizer is mandatory for them. Other types may
        // pass null, and then getTokenizer returns null.
        switch( dataType )
        {
            case ID:
            case String:
            case StringMap:
                Objects.requireNonNull( tokenizer, "tokenizer can't be null" );
                break;
            default:
        }
    }

    @Override
    @Nonnull
    public final String getTag()
    {
        return tag;
    }

    public final SearchTokenizer getTokenizer()
    {
        return tokenizer;
    }

    @Override
    @Nonnull
    public final SearchDataType getDataType()
    {
        return dataType;
    }

    public final boolean supportsNullValues()
    {
        return supportsNullValues;
    }

    /**
     * Maps stored values to display text for the IntegerMap and StringMap types. Subclasses
     * override this; the default is empty.
     */
    @Nonnull
    public Map<? extends Comparable<?>, String> getMapData()
    {
        return Collections.emptyMap();
    }

    public int getPriority()
    {
        return priority;
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return displayName;
    }

    @Nonnull
    public String getDisplayValue( Object value )
    {
        // A null value always shows as an empty string, whatever the data type.
        if( value == null )
        {
            return "";
        }
        switch( dataType )
        {
            case StringMap:
                Map<?, String> mapData = getMapData();
                StringBuilder sb = new StringBuilder();
                // Each token is looked up on its own and the results are joined with ", ".
                // Unmapped tokens are dropped unless showAlsoNonMapValues is true.
                for( String token : tokenizer.tokens( value, 1 ) )
                {

                    String mappedValue = mapData.get( token );
                    if( mappedValue == null )
                    {
                        if( showAlsoNonMapValues() )
                        {
                            mappedValue = token;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    if( sb.length() > 0 )
                    {
                        sb.append( ", " );
                    }
                    sb.append( mappedValue );
                }
                return sb.toString();
            case IntegerMap:
                // Looked up by the raw value object, so the key type must match the map keys.
                // Unknown values give an empty string.
                return getMapData().getOrDefault( value, "" );
            case Date:
                // Formatted with the locale and time zone of the current client thread; the value
                // must be something DateFormat can format, such as a Date or a Number.
                DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT,
                                                                ClientLocale.getThreadLocale() );
                df.setTimeZone( ClientTimezone.getTimeZone() );
                return df.format( value );
            default:
                return value.toString();
        }
    }

    @Override
    public boolean isSuggestedTag()
    {
        return includeInTextSearch;
    }

    /**
     * If the user should compare the values of the tag with the displayname.
     * 
     * @return boolean (default false).
     */
    public boolean useDispaynamesForComparisonSign()
    {
        return false;
    }

    /**
     * If {@link #getDisplayValue(Object)} should also show tokens that have no entry in the map data.
     * 
     * @return boolean (default false).
     * @see #getDataType()
     */
    public boolean showAlsoNonMapValues()
    {
        return false;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Subclasses with the same tag key compare equal.
        if( !(obj instanceof SearchTag) )
        {
            return false;
        }
        return tag.equals( ((SearchTag)obj).tag );
    }

    @Override
    public int hashCode()
    {
        return tag.hashCode();
    }

    /**
     * Subclasses may override this to choose the kind of index created for this tag.
     */
    protected TagIndex createTagIndex( SearchIndexPersistence foundation ) throws IOException
    {
        return foundation.createTag( this );
    }

    /**
     * Only String values are normalized and checked for the phrase; any other non-null value
     * counts as a match, and null never matches.
     */
    public boolean isPhraseContainsIn( @Nonnull String normalizePhrase, @Nullable Object val )
    {
        if( val instanceof String )
        {
            return PhraseSearchExpression.normalize( (String)val ).contains( normalizePhrase );
        }
        return val != null;
    }

    /**
     * Set if this tag should be a suggested tag for a search result.
     * 
     * @param includeInTextSearch the new value
     */
    public void setIncludeInTextSearch( boolean includeInTextSearch )
    {
        this.includeInTextSearch = includeInTextSearch;
    }
}
