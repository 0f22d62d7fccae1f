package com.inet.taskplanner.server.api.common;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes an extension for the user interface: its name, texts, icon, help key and the fields of its settings.
 */
public abstract class AbstractInfo
{
    private final String      extensionName;

    private final String      displayName;

    private final String      description;

    private final URL         icon;

    private final String      helpKey;

    private final List<Field> fields;

    /**
     * Create the information.
     * @param extensionName the name of the extension
     * @param displayName the localized name
     * @param description the localized description
     * @param icon the icon or null
     * @param helpKey the key of the help page
     * @param fields the fields of the settings
     */
    protected AbstractInfo( @Nonnull String extensionName, String displayName, String description, @Nullable URL icon, String helpKey, @Nullable List<? extends Field> fields )
    {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>( fields );
    }

    /**
     * @return the name of the extension
     */
    @Nonnull
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @return the localized name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the localized description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the icon or null
     */
    @Nullable
    public URL getIcon()
    {
        return icon;
    }

    /**
     * @return the key of the help page
     */
    public String getHelpKey()
    {
        return helpKey;
    }

    /**
     * @return the fields of the settings
     */
    @Nonnull
    public List<Field> getFields()
    {
        return fields;
    }
}
