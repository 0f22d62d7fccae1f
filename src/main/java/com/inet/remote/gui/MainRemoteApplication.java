package com.inet.remote.gui;

import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.remote.gui.template.TemplateProvider;

import javax.annotation.Nonnull;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Window;

/**
 * The Echo2 application of one module of the web interface: its window shows the content of the module that is
 * registered with the path of the application.
 */
public class MainRemoteApplication extends ApplicationInstance
{

    private static final long serialVersionUID = 1L;

    private final String path;

    private final ModuleManager moduleManager = new ModuleManager();

    private final TemplateProvider templateProvider = new TemplateProvider();

    private Window window;

    /**
     * Creates the application of a module.
     *
     * @param path the path of the module
     */
    public MainRemoteApplication( @Nonnull String path )
    {
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Window init()
    {
        setStyleSheet( new ApplicationStyleSheet() );
        window = new Window();
        IModule module = moduleManager.getModule( path );
        window.setTitle( module != null ? module.getName() : path );
        if( module == null )
        {
            showMessage( "The module " + path + " is not available." );
        }
        else if( !moduleManager.isModuleAllowed( module ) )
        {
            showAccessDenied( module );
        }
        else
        {
            Object content = ownInstance( module ).getContent( moduleManager );
            if( content instanceof ContentPane )
            {
                window.setContent( (ContentPane)content );
            }
            else if( window.getContent() == null || window.getContent().getComponentCount() == 0 )
            {
                showMessage( "The module " + module.getName() + " has no content." );
            }
        }
        return window;
    }

    /**
     * Returns an instance of the module for this application alone: the Echo2 modules keep the components of their
     * page in fields, so the registered instance is used only if the module has no public constructor without
     * parameters.
     *
     * @param module the registered module
     * @return a new instance of the module's class, or the module itself
     */
    @Nonnull
    private static IModule ownInstance( @Nonnull IModule module )
    {
        try
        {
            return module.getClass().getConstructor().newInstance();
        }
        catch( ReflectiveOperationException | RuntimeException e )
        {
            return module;
        }
    }

    /**
     * Shows the page that the current user may not open the module.
     *
     * @param module the module
     */
    public void showAccessDenied( @Nonnull IModule module )
    {
        showMessage( "Access denied: you have no permission for the module " + module.getName() + "." );
    }

    /**
     * Replaces the content of the window with a message.
     *
     * @param message the message
     */
    private void showMessage( String message )
    {
        ContentPane pane = new ContentPane();
        Column column = new Column();
        column.setInsets( new Insets( 20 ) );
        column.add( new Label( message ) );
        pane.add( column );
        window.setContent( pane );
    }

    /**
     * Returns the provider of the page template that the module inserts its content into.
     *
     * @return the template provider
     */
    @Nonnull
    public TemplateProvider getTemplateProvider()
    {
        return templateProvider;
    }

    /**
     * Returns the manager that finds the modules and checks the access to them.
     *
     * @return the module manager
     */
    @Nonnull
    public ModuleManager getModuleManager()
    {
        return moduleManager;
    }

    /**
     * Returns the path of the module of this application.
     *
     * @return the path
     */
    @Nonnull
    public String getPath()
    {
        return path;
    }
}
