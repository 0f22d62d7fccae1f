/*
 * Shows a missing-module error: the module error image plus the localized "gui.moduleNotFound"
 * text, with the exception's message inserted into it.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.MissingModuleException;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.i18n.MessageBundle;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Special ErrorPanel which is bound to missing modules, instead of general exceptions.
 */
public class ModuleErrorPanel extends ErrorPanel {

    /**
     * The exception describing the missing module, not a module object.
     */
    private final MissingModuleException module;

    public ModuleErrorPanel( MissingModuleException module ) {
        this.module = module;
    }

    @Override
    protected ResourceImageReference getImage() {
        return new StaticImageReference( "/com/inet/remote/gui/template/images/error/error-types-modul.png" );
    }

    @Override
    protected String getMessage() {
        ApplicationInstance ai = ApplicationInstance.getActive();
        // Falls back to the JVM default locale when no application is active; the bundle is built
        // afresh on each call.
        Locale locale = ai == null ? Locale.getDefault() : ai.getLocale();
        MessageBundle resources = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" );
        // The exception's message is passed as the argument of the "gui.moduleNotFound" text.
        return resources.getMsg( "gui.moduleNotFound", module.getMessage() );
    }

}
