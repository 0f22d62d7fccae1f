/*
 * Shows an error message exactly as given, without localization, next to the generic error image.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.StaticImageReference;

import echopointng.ContainerEx;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Special ErrorPanel with just an error message.
 */
public class MessageErrorPanel extends ErrorPanel {

    private final String message;

    public MessageErrorPanel( String message ) {
        this.message = message;
    }

    @Override
    public Component buildComponent() {
        // Adds nothing to the base layout.
        return (ContainerEx)super.buildComponent();
    }

    @Override
    protected ResourceImageReference getImage() {
        return new StaticImageReference( "/com/inet/remote/gui/template/images/error/error-types-error.png" );
    }

    @Override
    protected String getMessage() {
        // Returned unchanged, so a null message reaches the label as null.
        return message;
    }
}
