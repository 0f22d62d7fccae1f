package com.inet.remote.gui.modules.error;

import nextapp.echo2.app.Component;

/**
 * View to display an error.
 */
public interface ErrorView
{

    /**
     * @return the {@link Component} to display
     */
    public Component createComponent();

}
