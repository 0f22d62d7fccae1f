package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Description of a plugin: its {@link ServerPlugin} instance, the values of its {@link PluginInfo} annotation and the
 * class loader of its classes.
 */
@InternalApi
public class ServerPluginDescription
{

    private final ServerPlugin plugin;

    private final PluginInfo info;

    private final ClassLoader classLoader;

    /**
     * Create a description.
     * 
     * @param plugin the plugin instance
     * @param info the annotation of the plugin class
     * @param classLoader the class loader of the plugin
     */
    private ServerPluginDescription( ServerPlugin plugin, PluginInfo info, ClassLoader classLoader )
    {
        this.plugin = plugin;
        this.info = info;
        this.classLoader = classLoader;
    }

    /**
     * Create the description of a plugin instance.
     * 
     * @param plugin the plugin instance, its class must be annotated with {@link PluginInfo}
     * @param classLoader the class loader of the plugin, null to use the class loader of the plugin class
     * @return the description
     * @throws IllegalArgumentException if the class of the plugin has no {@link PluginInfo}
     */
    @Nonnull
    public static ServerPluginDescription create( @Nonnull ServerPlugin plugin, @Nullable ClassLoader classLoader ) throws IllegalArgumentException
    {
        PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
        if( info == null )
        {
            throw new IllegalArgumentException( "Missing @PluginInfo on " + plugin.getClass().getName() );
        }
        if( classLoader == null )
        {
            classLoader = plugin.getClass().getClassLoader();
        }
        return new ServerPluginDescription( plugin, info, classLoader );
    }

    /**
     * @return the unique id of the plugin
     */
    @Nonnull
    public String getId()
    {
        return info.id();
    }

    /**
     * @return the version of the plugin
     */
    @Nonnull
    public String getVersion()
    {
        return info.version();
    }

    /**
     * @return the ids of the plugins that must be loaded for this plugin
     */
    @Nonnull
    public List<String> getDependencies()
    {
        return split( info.dependencies() );
    }

    /**
     * @return the ids of the plugins that this plugin uses if they are loaded
     */
    @Nonnull
    public List<String> getOptionalDependencies()
    {
        return split( info.optionalDependencies() );
    }

    /**
     * @return the ids of the plugins that must be initialized before this plugin if they are loaded
     */
    @Nonnull
    public List<String> getInitAfter()
    {
        return split( info.initAfter() );
    }

    /**
     * Test if the plugin is marked with a flag.
     * 
     * @param flag the flag, e.g. "core" or "optional"
     * @return true if the flags of the plugin contain the flag
     */
    public boolean hasFlag( @Nonnull String flag )
    {
        return split( info.flags() ).contains( flag );
    }

    /**
     * @return the plugin instance
     */
    @Nonnull
    public ServerPlugin getServerPlugin()
    {
        return plugin;
    }

    /**
     * @return the class loader of the plugin
     */
    @Nonnull
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * @return the icon of the plugin or null if the plugin has none
     */
    @Nullable
    public URL getIcon()
    {
        String icon = info.icon();
        return icon.isEmpty() ? null : classLoader.getResource( icon );
    }

    /**
     * Get the name of the plugin for display.
     * 
     * @param fallback what to show if the plugin has no display name; "id" shows the plugin id
     * @param locale the locale of the client
     * @return the display name
     */
    @Nonnull
    public String getDisplayName( @Nonnull String fallback, @Nullable Locale locale )
    {
        // the plugins of the build have no translated names, so the id is shown
        return "id".equals( fallback ) ? getId() : fallback;
    }

    /**
     * Get the description of the plugin.
     * 
     * @param locale the locale of the client, German selects the German text if there is one
     * @return the description, empty if the plugin has none
     */
    @Nonnull
    public String getDescription( @Nullable Locale locale )
    {
        if( locale != null && "de".equals( locale.getLanguage() ) && !info.description_de().isEmpty() )
        {
            return info.description_de();
        }
        return info.description();
    }

    /**
     * Split a list of plugin ids. The plugins use spaces, semicolons and commas as separator.
     * 
     * @param value the list
     * @return the ids
     */
    @Nonnull
    private static List<String> split( @Nonnull String value )
    {
        List<String> result = new ArrayList<>();
        for( String id : value.split( "[\\s;,]+" ) )
        {
            if( !id.isEmpty() )
            {
                result.add( id );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getId() + " " + getVersion();
    }
}
