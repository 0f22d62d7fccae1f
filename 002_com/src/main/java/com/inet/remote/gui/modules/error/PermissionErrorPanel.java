/*
 * Shows a permission-denied error: the permission error image plus the localized
 * "gui.accessDenied" text, with the exception's message inserted into it.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.PermissionDeniedException;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Special ErrorPanel with a permission denied error image.
 */
public class PermissionErrorPanel extends ErrorPanel {

    /**
     * Kept only so that getMessage can read its message.
     */
    private final PermissionDeniedException exception;

    public PermissionErrorPanel( PermissionDeniedException e ) {
        this.exception = e;
    }

    @Override
    protected ResourceImageReference getImage() {
        return new StaticImageReference( "/com/inet/remote/gui/template/images/error/error-types-permission.png" );
    }

    @Override
    protected String getMessage() {
        ApplicationInstance ai = ApplicationInstance.getActive();
        // Falls back to the JVM default locale when no application is active; the bundle is built
        // afresh on each call.
        Locale locale = ai == null ? Locale.getDefault() : ai.getLocale();
        MessageBundle resources = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" );
        // The exception's message is passed as the argument of the "gui.accessDenied" text.
        return resources.getMsg( "gui.accessDenied", exception.getMessage() );
    }
}
