package com.inet.theme.server;

import com.inet.annotations.InternalApi;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A style sheet (LESS) that a plugin adds to the theme of an application. A plugin registers it as extension
 * {@link ThemeResource}; the theme plugin compiles the resources of an application key in the order of their priority.
 */
@InternalApi
public class ThemeResource
{
    private final int priority;

    private final String appKey;

    private final URL resource;

    /**
     * Creates a theme resource with the priority 0.
     *
     * @param appKey the application whose theme gets the style sheet, for example "remotegui"
     * @param resource the style sheet
     */
    public ThemeResource( @Nonnull String appKey, URL resource )
    {
        this( 0, appKey, resource );
    }

    /**
     * Creates a theme resource.
     *
     * @param priority the priority; a resource with a larger value is added after one with a smaller value
     * @param appKey the application whose theme gets the style sheet, for example "remotegui"
     * @param resource the style sheet
     */
    public ThemeResource( int priority, @Nonnull String appKey, URL resource )
    {
        this.priority = priority;
        this.appKey = appKey;
        this.resource = resource;
    }

    /**
     * The priority; a resource with a larger value is added after one with a smaller value.
     *
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * The application whose theme gets the style sheet.
     *
     * @return the application key
     */
    @Nonnull
    public String getAppKey()
    {
        return appKey;
    }

    /**
     * The style sheet.
     *
     * @return the URL of the style sheet
     */
    public URL getResource()
    {
        return resource;
    }
}
