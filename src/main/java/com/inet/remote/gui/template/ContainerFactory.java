package com.inet.remote.gui.template;

import echopointng.ContainerEx;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;

/**
 * This class is used for centering the container of all elements on screen.
 */
public class ContainerFactory {
    
    /** 
     * Creates a new container, and sets its position
     *
     * @param width of the container
     * @param height of the container
     * @return {@link ContainerEx} with defined position
     */
    public static ContainerEx createCenteredContainer(int width, int height) {
        ContainerEx container = new ContainerEx();
        // The numeric position constant comes from ContainerEx. Left and top at 50% place the
        // top-left corner at the screen centre, and the negative outsets of half the size pull it
        // back, so a 620x420 box is shifted by -310 and -210.
        container.setPosition(2);
        container.setOutsets(new Insets(width/2*-1, height/2*-1, 0, 0));
        container.setWidth(new Extent(width));
        container.setHeight(new Extent(height));
        container.setLeft(new Extent(50, Extent.PERCENT));
        container.setTop(new Extent(50, Extent.PERCENT));
        return container;
    }
    
}
