package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.BoxLayout;

/**
 * BoxLayout that invalidates the layout of its container whenever a component is added or removed.
 */
public class AutoInvalidatingBoxLayout extends BoxLayout implements LayoutManager { 

	/**
	 * Kept because the layout callbacks do not pass the container that invalidateLayout needs.
	 */
	Container container;
	 
	public AutoInvalidatingBoxLayout( Container target, int axis ) {
		super( target, axis );
		container = target;
	}
	
	/** 
	 * @see javax.swing.BoxLayout#addLayoutComponent(java.lang.String, java.awt.Component)
	 */
	@Override 
	public void addLayoutComponent( String name, Component component ) {
		super.addLayoutComponent( name, component );
		// Discards BoxLayout's cached size requirements so the next layout uses the changed
		// children.
		invalidateLayout( container );
	}

	/**
	 * @see javax.swing.BoxLayout#addLayoutComponent(java.awt.Component, java.lang.Object)
	 */
	@Override
	public void addLayoutComponent( Component component, Object constraints ) {
		super.addLayoutComponent( component, constraints );
		invalidateLayout( container );
	}

	/**
	 * @see javax.swing.BoxLayout#removeLayoutComponent(java.awt.Component)
	 */
	@Override
	public void removeLayoutComponent( Component component ) {
		super.removeLayoutComponent( component );
		invalidateLayout( container );
	}

}
