package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Group of ConfigProperties. Only one property of the group could have a value.
 */
@JsonData
public class SelectConfigProperty extends ConfigProperty
{

    private List<LocalizedKey> options;

    /**
     * @param sortid  see ConfigProperty
     * @param key    see ConfigProperty
     * @param type    see ConfigProperty
     * @param label      see ConfigProperty
     * @param value      see ConfigProperty
     * @param tooltip    see ConfigProperty
     * @param options    possible option values
     */
    public SelectConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, Object value,
                                 String tooltip, @Nonnull List<LocalizedKey> options )
    {
        // The type name gets the "Select" prefix, so type "Box" becomes "SelectBox".
        super( sortid, key, "Select" + type, label, value, tooltip, null );
        // The options list is kept by reference, not copied.
        this.options = options;
    }

    public List<LocalizedKey> getOptions()
    {
        return options;
    }
}
