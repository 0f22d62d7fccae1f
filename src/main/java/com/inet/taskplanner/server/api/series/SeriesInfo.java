package com.inet.taskplanner.server.api.series;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a series factory for the user interface.
 */
public class SeriesInfo extends AbstractInfo
{
    /**
     * @param extensionName the name of the factory
     * @param displayName the localized name
     * @param description the localized description
     * @param icon the icon or null
     * @param helpKey the key of the help page
     * @param fields the fields of the settings
     */
    public SeriesInfo( @Nonnull String extensionName, String displayName, String description, @Nullable URL icon, String helpKey, @Nullable List<? extends Field> fields )
    {
        super( extensionName, displayName, description, icon, helpKey, fields );
    }
}
