/*
 * Shows the fallback error for any object the factory does not map to a more specific panel, and
 * appends the stack trace when that object is a Throwable. buildComponent extends the common
 * layout with a spacer and one label per stack frame. getMessage fills the localized
 * "gui.exception" text from the throwable's class name and message, from the object's toString, or
 * from "gui.unknown" when the object is null.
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
 * Special ErrorPanel with a java exception with a stack trace.
 */
public class ExceptionErrorPanel extends ErrorPanel {

    /**
     * Any object or null, as handed over by the factory.
     */
    private final Object cause;

    public ExceptionErrorPanel( Object cause ) {
        this.cause = cause;
    }

    @Override
    public Component buildComponent() {
        // The cast relies on ErrorPanel.buildComponent returning a ContainerEx.
        ContainerEx cont = (ContainerEx)super.buildComponent();
        if( cause instanceof Throwable ) {
            Throwable t = (Throwable)cause;
            // A 150 pixel spacer with interpreted newlines pushes the frames below the 135 pixel
            // error box.
            LabelEx spacer = new LabelEx( "\n\n" );
            spacer.setHeight( new Extent( 150, Extent.PX ) );
            spacer.setIntepretNewlines( true );
            cont.add( spacer );
            // One code-styled label per frame, innermost first; an empty trace leaves only the
            // spacer.
            for( StackTraceElement ste : t.getStackTrace() ) {
                Label l = new Label( ste.toString() );
                l.setStyleName( "code" );
                cont.add( l );
            }
        }
        return cont;
    }

    @Override
    protected ResourceImageReference getImage() {
        return new StaticImageReference( "/com/inet/remote/gui/template/images/error/error-types-error.png" );
    }

    @Override
    protected String getMessage() {
        ApplicationInstance ai = ApplicationInstance.getActive();
        // Without an active application the JVM default locale is used; the bundle is rebuilt on
        // each call.
        Locale locale = ai == null ? Locale.getDefault() : ai.getLocale();
        MessageBundle resources = new MessageBundle( locale, "com.inet.remote.gui.modules.error.LanguageResources" );
        if( cause instanceof Throwable ) {
            Throwable t = (Throwable)cause;
            // For an IllegalStateException with message "bad" the inserted text is
            // "IllegalStateException: bad"; a null message gives "IllegalStateException: null".
            return resources.getMsg( "gui.exception", t.getClass().getSimpleName() + ": " + t.getMessage() );
        }
        return resources.getMsg( "gui.exception", cause != null ? cause.toString() : resources.getMsg( "gui.unknown" ) );
    }

}
