/*
 * Internal module at /error that shows the error object stored in the application's "errormessage"
 * context property. render picks a view from ErrorMessageFactory, puts its component into the
 * template layout and titles the page from the error language resources.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.permissions.PermissionDefinition;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;

/**
 * Module that displays the error stored in the context property "errormessage".
 */
public class ErrorModule implements GuiModule
{

    /**
     * Created once per module and reused for every render; the factory keeps no state between
     * calls.
     */
    private ErrorMessageFactory errorFactory;

    /**
     * Creates the module.
     */
    public ErrorModule()
    {
        this.errorFactory = new ErrorMessageFactory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return "Module for formatting and displaying error messages"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpTopic()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return "Error";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return "/error"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionDefinition getRequiredPermission()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane render( ModuleAccess access )
    {
        ApplicationInstance active = ApplicationInstance.getActive();

        // Without an active application the error is null and the default locale is used, although
        // the method then returns early.
        Object error = active == null ? null : active.getContextProperty( "errormessage" ); //$NON-NLS-1$
        Locale locale = active == null ? Locale.getDefault() : active.getLocale();
        MessageBundle bundle = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" ); //$NON-NLS-1$
        if( active == null )
        {
            // With no application there is no template layout to fill, so an empty pane is
            // returned.
            return new ContentPane();
        }
        // Assumes the active application is a RemoteApplication; the cast throws otherwise.
        TemplateLayout layout = ((RemoteApplication)active).getLayoutManager().getTemplateLayout(); 
        layout.setContent( errorFactory.createErrorMessage( error ).createComponent() );

        // The same localized gui.title text is used for both title arguments.
        layout.setModuleTitle( bundle.getMsg( "gui.title" ), //$NON-NLS-1$
                                               bundle.getMsg( "gui.title" ), //$NON-NLS-1$
                                               this );
        return layout;
    }

}
