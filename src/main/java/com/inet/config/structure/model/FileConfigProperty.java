package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config property for a file
 */
@JsonData
public class FileConfigProperty extends ConfigProperty
{

    private String defaultPath;

    private String basePath;

    private String[] filter;

    /**
     * @param sortid      see ConfigProperty
     * @param key        see ConfigProperty
     * @param directory   true for a directory
     * @param label       see ConfigProperty
     * @param value       see ConfigProperty
     * @param tooltip     see ConfigProperty
     * @param placeholder see ConfigProperty
     * @param filter      list of accepted filters
     * @param defaultPath default selected path
     * @param basePath    base path
     */
    public FileConfigProperty( int sortid, @Nonnull String key, boolean directory, String label, @Nullable Object value,
                               @Nullable String tooltip, @Nullable String placeholder, @Nullable String[] filter,
                               @Nullable String defaultPath, @Nullable String basePath )
    {
        // The single boolean picks the type name: true gives "Directory", false gives "File".
        super( sortid, key, directory ? "Directory" : "File", label, value, tooltip, placeholder );
        // The filter array is kept by reference, so later changes to the caller's array show
        // through getFilter().
        this.filter = filter;
        this.defaultPath = defaultPath;
        this.basePath = basePath;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public String getDefaultPath()
    {
        return defaultPath;
    }

    public String[] getFilter()
    {
        return filter;
    }

}
