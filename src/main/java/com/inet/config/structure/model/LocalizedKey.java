package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.lib.i18n.DisplayableKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class LocalizedKey implements DisplayableKey<String>
{

    @Nonnull
    private String key;

    private String label;

    /**
     * Needed only for deserialization; it leaves key null, which equals and hashCode would then
     * fail on.
     */
    protected LocalizedKey()
    {
    }

    /**
     * @param key    The unique key of the Configproperty
     * @param label represens the row header of the ConfigPRoperty
     */
    public LocalizedKey( @Nonnull String key, @Nullable String label )
    {
        this.key = key;
        this.label = label;
    }

    /**
     * Return the key of this item, see {@link DisplayableKey}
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
     * Set the key of this item
     *
     * @param key the key
     */
    public void setKey( String key )
    {
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return label;
    }

    /**
     * Get the label represents the row label of the ConfigProperty in the WebConfig
     *
     * @see DisplayableKey#getDisplayName()
     * @return the label
     */
    @Deprecated
    @Nullable
    public String getLabel()
    {
        return getDisplayName();
    }

    /**
     * set the Label of this LocalizedKey it represents the row label of the ConfigProperty in the WebConfig
     *
     * @param label to use
     */
    public void setLabel( @Nullable String label )
    {
        this.label = label;
    }

    @Override
    public boolean equals( Object obj )
    {
        // The class check, rather than instanceof, keeps subclass instances from equalling a plain
        // LocalizedKey with the same key.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }

        LocalizedKey localizedkey = (LocalizedKey)obj;
        // Equality and hash depend on the key alone, so two items with the same key but different
        // labels count as the same, for example in a set.
        return ( key.equals( localizedkey.key ) );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * @return String in the format key|label
     */
    @Override
    public String toString()
    {
        // A null label prints as "null", for example "en|null".
        return key + "|" + label;
    }

}
