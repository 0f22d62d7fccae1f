package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.structure.model.LocalizedKey;

/**
 * A field to choose one of a list of values; the value of the property is the key of the chosen entry.
 */
public class SelectField extends Field
{
    private final List<LocalizedKey> options;

    /**
     * @param key the key of the property
     * @param label the localized label
     * @param options the values to choose from
     */
    public SelectField( String key, String label, @Nullable List<LocalizedKey> options )
    {
        super( "SELECT", key, label, false );
        this.options = options == null ? new ArrayList<>() : new ArrayList<>( options );
    }

    /**
     * @return the values to choose from
     */
    @Nonnull
    public List<LocalizedKey> getOptions()
    {
        return options;
    }
}
