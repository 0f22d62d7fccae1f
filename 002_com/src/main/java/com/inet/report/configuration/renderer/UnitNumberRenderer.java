package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.configuration.view.CategoryView;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * {@link PropertyRenderer} for a {@link UnitNumberProperty} as text box with a unit label in the configuration category. The unit label
 * is taken from the property.
 */
public class UnitNumberRenderer extends NumberRenderer
{

    /**
     * @param property The unit number property for which we want to create a renderer.
     * @param context The DialogContext of the model to use by the renderer.
     */
    public UnitNumberRenderer( UnitNumberProperty property, CategoryView.DialogContext context )
    {
        super( property, context );
    }

    @Override
    public Component createAuxComponent()
    {
        // Runs during the superclass constructor, so only the property is available. The unit
        // label text is read once, when the renderer is built.
        return new JLabel(((UnitNumberProperty)getProperty()).getUnitLabel());
    }

}
