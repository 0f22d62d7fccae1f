/*
 * Fallback error panel for objects that no other panel handles, including null. It reuses the base
 * box and, for a Throwable, appends a spacer and then one code-styled line per stack frame; the
 * heading names the exception class and message.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.ContainerEx;
import echopointng.LabelEx;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Error panel for any other error object; a throwable additionally shows its stack trace.
 */
public class ExceptionErrorMessage extends ErrorMessagePanel
{

    /**
     * Any object or null; only a Throwable gets stack output and class-name formatting.
     */
    private final Object cause;

    /**
     * @param cause the error to display, can be null
     */
    public ExceptionErrorMessage( Object cause )
    {
        this.cause = cause;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component createComponent()
    {
        ContainerEx cont = (ContainerEx)super.createComponent();
        if( cause instanceof Throwable )
        {
            Throwable throwable = (Throwable)cause;
            // A 150 pixel spacer separates the frames from the box; newlines are interpreted so
            // that the blank lines render.
            LabelEx stackTraceInfo = new LabelEx( "\n\n" ); //$NON-NLS-1$
            stackTraceInfo.setHeight( new Extent( 150, Extent.PX ) );
            stackTraceInfo.setIntepretNewlines( true );
            cont.add( stackTraceInfo );

            StackTraceElement[] stackTrace = throwable.getStackTrace();
            // Frames are added in the order Throwable reports them, innermost call first; an empty
            // trace adds nothing.
            for( StackTraceElement ste : stackTrace )
            {
                Label lab = new Label( ste.toString() );
                lab.setStyleName( "code" ); //$NON-NLS-1$
                cont.add( lab );
            }
        }
        return cont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResourceImageReference getIconReference()
    {
        return new StaticImageReference( IMAGE_PATH + "error-types-error.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage()
    {
        ApplicationInstance active = ApplicationInstance.getActive();
        Locale locale = active == null ? Locale.getDefault() : active.getLocale();
        MessageBundle bundle = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" ); //$NON-NLS-1$
        if( cause instanceof Throwable )
        {
            Throwable throwable = (Throwable)cause;
            // An IOException with message "disk full" yields "IOException: disk full"; a null
            // message gives "IOException: null" through string concatenation.
            return bundle.getMsg( "gui.exception", throwable.getClass().getSimpleName() + ": " + throwable.getMessage() ); //$NON-NLS-1$
        }
        // A non-throwable shows its toString, and null shows the gui.unknown text.
        return bundle.getMsg( "gui.exception", cause != null ? cause.toString() : bundle.getMsg( "gui.unknown" ) ); //$NON-NLS-1$
    }

}
