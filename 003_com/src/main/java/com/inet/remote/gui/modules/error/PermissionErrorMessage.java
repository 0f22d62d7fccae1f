/*
 * Error panel for an AccessDeniedException, shown with the permission icon; the heading puts the
 * exception message into the localized gui.accessDenied text.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.AccessDeniedException;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Error panel shown if the user has no permission.
 */
public class PermissionErrorMessage extends ErrorMessagePanel
{

    /**
     * Non-null when created by ErrorMessageFactory, since only an instanceof match reaches this
     * constructor; getMessage dereferences it.
     */
    private final AccessDeniedException permissionException;

    /**
     * @param permissionException the cause of the denied access
     */
    public PermissionErrorMessage( AccessDeniedException permissionException )
    {
        this.permissionException = permissionException;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResourceImageReference getIconReference()
    {
        return new StaticImageReference( IMAGE_PATH + "error-types-permission.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage()
    {
        ApplicationInstance active = ApplicationInstance.getActive();
        // Falls back to the JVM default locale when no application is active.
        Locale locale = active == null ? Locale.getDefault() : active.getLocale();
        MessageBundle bundle = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" ); //$NON-NLS-1$
        // The exception's message, which may be null, becomes the argument of gui.accessDenied.
        return bundle.getMsg( "gui.accessDenied", permissionException.getMessage() ); //$NON-NLS-1$
    }

}
