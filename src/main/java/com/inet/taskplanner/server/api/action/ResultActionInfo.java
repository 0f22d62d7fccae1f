package com.inet.taskplanner.server.api.action;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a result action factory for the user interface.
 */
public class ResultActionInfo extends AbstractInfo
{
    private final List<String> placeholders;

    /**
     * @param extensionName the name of the factory
     * @param displayName the localized name
     * @param description the localized description
     * @param icon the icon or null
     * @param helpKey the key of the help page
     * @param fields the fields of the settings
     * @param placeholders the names of the placeholders the settings may contain, e.g. "filename"
     */
    public ResultActionInfo( @Nonnull String extensionName, String displayName, String description, @Nullable URL icon, String helpKey, @Nullable List<? extends Field> fields, @Nullable List<String> placeholders )
    {
        super( extensionName, displayName, description, icon, helpKey, fields );
        this.placeholders = placeholders == null ? new ArrayList<>() : new ArrayList<>( placeholders );
    }

    /**
     * Create the information of an action whose settings have no placeholders.
     * @param extensionName the name of the factory
     * @param displayName the localized name
     * @param description the localized description
     * @param icon the icon or null
     * @param helpKey the key of the help page
     * @param fields the fields of the settings
     */
    public ResultActionInfo( @Nonnull String extensionName, String displayName, String description, @Nullable URL icon, String helpKey, @Nullable List<? extends Field> fields )
    {
        this( extensionName, displayName, description, icon, helpKey, fields, null );
    }

    /**
     * @return the names of the placeholders
     */
    @Nonnull
    public List<String> getPlaceholders()
    {
        return placeholders;
    }
}
