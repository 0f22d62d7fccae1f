/*
 * Error panel that shows a given text unchanged with the generic error icon; ErrorMessageFactory
 * uses it for a RemoteException's message.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.StaticImageReference;

import echopointng.ContainerEx;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.ResourceImageReference;

/**
 * Error panel showing a plain text message.
 */
public class TextErrorMessage extends ErrorMessagePanel
{
    /**
     * Shown as is, without localization; it can be null when the exception had no message.
     */
    private final String message;

    /**
     * @param message the text to display
     */
    public TextErrorMessage( String message )
    {
        this.message = message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component createComponent()
    {
        // Adds nothing to the base box; the result is returned as built.
        ContainerEx cont = (ContainerEx)super.createComponent();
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
        return message;
    }
}
