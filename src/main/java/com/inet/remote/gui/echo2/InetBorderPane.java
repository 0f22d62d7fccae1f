/*
 * Subclasses the echo2-extras BorderPane with no changes except a fixed serialVersionUID.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.extras.app.BorderPane;

/**
 * BorderPane (extension from echo2-extras).
 */
public class InetBorderPane extends BorderPane {

    private static final long serialVersionUID = 1L;

}
