package com.inet.file;

import com.inet.file.FileCombiner.CombinedFile;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * Registers a single JavaScript file of a plugin as a module of the remote GUI. The module is served under its file
 * name; further combined file descriptions with the same name (e.g. the messages of the module) are merged into it by
 * the FileCombiner.
 */
public class JavaScriptModule {

    /**
     * The application key of the remote GUI.
     */
    private static final String APP_KEY = "remotegui";

    /**
     * Registers a JavaScript file as a module.
     * @param manager the plugin manager to register with
     * @param clazz the class whose resources hold the file
     * @param path the absolute resource path of the file
     */
    public static void registerJavaScriptModule( @Nonnull ServerPluginManager manager, @Nonnull Class<?> clazz, @Nonnull String path ) {
        CombinedFile file = new CombinedFile( "application/x-javascript; charset=utf-8" );
        file.add( clazz, path );
        String name = path.substring( path.lastIndexOf( '/' ) + 1 );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( APP_KEY, name, file ) );
    }
}
