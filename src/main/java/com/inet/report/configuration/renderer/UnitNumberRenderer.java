package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.configuration.view.CategoryView;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Number renderer whose side component is a static unit label instead of a button.
 */
public class UnitNumberRenderer extends NumberRenderer {
	/**
	 * Creates a renderer for a number property that shows its unit label in a JLabel next to the value.
	 * 
	 * @param prop
	 *            property to render
	 * @param presenter 
	 * 			  the corresponding presenter
	 */
	public UnitNumberRenderer( UnitNumberProperty prop, CategoryView.Presenter presenter ) {
		super( prop, presenter );
	}

	/**
	 * {@link BaseRenderer#createButton()}.
	 */
	@Override
	public Component createButton() {
	    // The cast holds because the constructor accepts only a UnitNumberProperty.
	    return new JLabel( ((UnitNumberProperty)getProperty()).getUnitLabel() );
	}
}
