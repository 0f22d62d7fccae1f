package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.lib.i18n.DisplayableKey;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A suggested alternative value for interactive search.
 */
@InternalApi
public class SuggestedValue implements DisplayableKey<String>, Comparable<SuggestedValue>
{

    /**
     * The type of a suggested value
     */
    public enum SuggestedValueType
    {
        /**
         * The value is a combination of field and value
         */
        FIELDVALUE,

        /**
         * The value is a field
         */
        FIELD,

        /**
         * The value is a value
         */
        VALUE;
    }

    /**
     * Ordering, equality and hashing use only type and key; displayName and dataType are ignored.
     */
    private SuggestedValueType type;

    private String displayName;

    private String key;

    private SearchDataType dataType;

    /**
     * Create a new instance
     * 
     * @param displayName the name that should be displayed in the UI
     * @param type the type of the suggested value
     * @param dataType the data type of the value
     */
    public SuggestedValue( @Nonnull String displayName, @Nonnull SuggestedValueType type,
                           @Nonnull SearchDataType dataType )
    {
        this.type = Objects.requireNonNull( type );
        this.displayName = Objects.requireNonNull( displayName );
        // FIELD keys get a trailing colon, for example "field:Name:". All other types share the
        // "value:" prefix, so FIELDVALUE and VALUE with the same name have the same key but stay
        // unequal because their types differ.
        this.key = type == SuggestedValueType.FIELD ? "field:" + displayName + ":" : "value:" + displayName;
        this.dataType = Objects.requireNonNull( dataType );
    }

    /**
     * Get the type of the suggested value
     * 
     * @return the type
     */
    public SuggestedValueType getType()
    {
        return type;
    }

    /**
     * Get the data type of the string value.
     * 
     * @return the type
     */
    @Nonnull
    public SearchDataType getDataType()
    {
        return dataType;
    }

    /**
     * Return true if key is a field and not a value
     * 
     * @see SuggestedValueType#FIELD
     * @return key.startsWith( "field:" )
     * @deprecated use {@link #getType()} is {@link SuggestedValueType#FIELD}
     */
    @Deprecated
    public boolean isField()
    {
        return key.startsWith( "field:" );
    }

    /**
     * The key, that should be used for the search.
     * 
     * @return the key
     */
    @Override
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * the display name, that should be displayed in the UI
     * 
     * @return the display name
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int compareTo( SuggestedValue o )
    {
        // Sorts by type in declaration order (FIELDVALUE, FIELD, VALUE), then by key ignoring
        // case. This can return 0 for keys that equals treats as different, because equals is
        // case-sensitive.
        int c = type.compareTo( o.type );
        if( c == 0 )
        {
            c = key.compareToIgnoreCase( o.key );
        }
        return c;
    }

    @Override
    public int hashCode()
    {
        return type.hashCode() + key.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        SuggestedValue other = (SuggestedValue)obj;
        return Objects.equals( type, other.type ) && Objects.equals( key, other.key );
    }

}
