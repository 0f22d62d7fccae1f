/*
 * Supplies the internal "/error" Echo module, which renders the error object that the active
 * application stored under the "errormessage" context property. getContent passes that object to
 * ErrorPanelFactory to pick a view. It then puts the built component into the application's shared
 * content template and titles the page from the localized bundle. setLocale must run before
 * getContent, because the title lookup reads the resources field and only setLocale fills it.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.ContentTemplate;
import com.inet.report.permissions.Permission;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;

/**
 * This module is used to format and display all application-errors.
 */
public class ErrorModule implements IModule {

    /**
     * Stateless factory, so one instance serves every getContent call of this module.
     */
    private ErrorPanelFactory panelFactory = new ErrorPanelFactory();

    /**
     * Null until setLocale runs; getContent dereferences it when setting the title.
     */
    private MessageBundle resources;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Module for formatting and displaying error messages";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBigIconUrl() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Error";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return "/error";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane getContent( ModuleManager moduleManager ) {
        ApplicationInstance ai = ApplicationInstance.getActive();
        // The property is read only when an instance is active; a null property still reaches the
        // factory, which maps it to the generic exception panel.
        Object root = ai == null ? null : ai.getContextProperty( "errormessage" );
        // Without an active application there is no template to fill, so an empty pane is returned
        // instead.
        if( ai == null ) {
            return new ContentPane();
        }
        // The cast requires the active instance to be a RemoteApplication; the template is shared,
        // so its content is replaced rather than a new pane created.
        ContentTemplate template = ((RemoteApplication)ai).getTemplateState().getContentTemplate();
        ErrorView view = panelFactory.createPanel( root );
        template.setContent( view.buildComponent() );
        // The same "gui.title" text is passed for both title arguments.
        template.setModuleInfo( resources.getMsg( "gui.title" ), resources.getMsg( "gui.title" ), this );
        return template;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TYPE getType() {
        return TYPE.ECHO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale( Locale locale ) {
        // A null locale falls back to the JVM default locale.
        resources = new MessageBundle( locale == null ? Locale.getDefault() : locale, "com.inet.remote.gui.modules.error.LanguageResources" );
    }
}
