package com.inet.remote.gui.modules.error;

import nextapp.echo2.app.Component;

/**
 * Creates views for showing errors.
 *
 */
public interface ErrorView {

    /**
     * @return returns a component for the view.
     */
    public Component buildComponent();
}
