/*
 * A button that holds a reference to another component and stores a height the client reports for
 * it. The height is null until an input named "determinedHeight" arrives; every other input goes
 * to the normal button handling.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;

public class HeightDetermineButton extends Button {

    private Component heightComponent;

    private Extent determinedHeight;

    public static final String PROPERTY_DETERMINED_HEIGHT = "determinedHeight";

    public HeightDetermineButton( Component heightComponent ) {
        this.heightComponent = heightComponent;
    }

    public void setHeightComponent( Component heightComponent ) {
        this.heightComponent = heightComponent;
    }

    public Component getHeightComponent() {
        return heightComponent;
    }

    @Override
    public void processInput( String inputName, Object inputValue ) {
        if( PROPERTY_DETERMINED_HEIGHT.equals( inputName ) ) {
            // Overwrites any earlier height. The value is converted to a string and parsed by
            // ExtentRender.
            determinedHeight = ExtentRender.toExtent( inputValue.toString() );
        } else {
            super.processInput( inputName, inputValue );
        }
    }

    public Extent getDeterminedHeight() {
        return determinedHeight;
    }
}
