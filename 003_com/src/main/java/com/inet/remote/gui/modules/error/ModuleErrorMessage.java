/*
 * Error panel for a ConfirmDialog error, shown with the module icon; its heading puts the dialog's
 * message into the localized gui.moduleNotFound text.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.ConfirmDialog;
import com.inet.remote.gui.i18n.MessageBundle;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Error panel shown if a module was not found.
 */
public class ModuleErrorMessage extends ErrorMessagePanel
{

    /**
     * Non-null when created by ErrorMessageFactory, which passes only objects that matched an
     * instanceof check.
     */
    private final ConfirmDialog module;

    /**
     * @param module the module error
     */
    public ModuleErrorMessage( com.inet.remote.gui.ConfirmDialog module )
    {
        this.module = module;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResourceImageReference getIconReference()
    {
        return new StaticImageReference( IMAGE_PATH + "error-types-modul.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage()
    {
        ApplicationInstance active = ApplicationInstance.getActive();
        // The locale comes from the active application at the time the message is built, falling
        // back to the JVM default.
        Locale locale = active == null ? Locale.getDefault() : active.getLocale();
        MessageBundle bundle = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" ); //$NON-NLS-1$
        return bundle.getMsg( "gui.moduleNotFound", module.getMessage() ); //$NON-NLS-1$
    }

}
