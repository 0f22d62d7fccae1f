/*
 * A content pane that keeps the height and width reported by the client as extents, starting at
 * 400 by 600 until the client sends other values.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;

public class InetContentPane extends ContentPane {

    /**
     * Replaced whenever processInput receives a height input, and read through getHeight.
     */
    private Extent heightExtent = new Extent(400);

    private Extent widthExtent = new Extent(600);

    @Override
    public void processInput(String inputName, Object inputValue) {
        // The value is reparsed from its string form. Every input, matched or not, is still passed
        // on to the superclass afterwards.
        if ("height".equals(inputName)) {
            heightExtent = ExtentRender.toExtent(inputValue.toString());
        } else if ("width".equals(inputName)) {
            widthExtent = ExtentRender.toExtent(inputValue.toString());
        }
        super.processInput(inputName, inputValue);
    }

    public Extent getHeight() {
        return heightExtent;
    }

    public Extent getWidth() {
        return widthExtent;
    }
}
