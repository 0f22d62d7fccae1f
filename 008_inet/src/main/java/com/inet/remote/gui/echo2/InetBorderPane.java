/*
 * Empty subclass of the extras BorderPane, adding nothing of its own.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.extras.app.BorderPane;

public class InetBorderPane extends BorderPane {
}
