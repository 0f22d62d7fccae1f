/*
 * Supplies a beige palette to InetTheme's shared color mapping. The six constants feed getPrimary1
 * to 3 and getSecondary1 to 3, and InetTheme turns those into control, shadow, focus and menu
 * colors. Both gradients start from white, and InetTheme.getTheme returns this class for the name
 * "InetBeige".
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetBeige extends InetTheme {

	/**
	 * Through InetTheme.getControl and getSimpleInternalFrameBackground this becomes the control
	 * and internal frame background.
	 */
	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 248, 239, 225 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 164, 140, 115 );
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 88, 83, 69 );
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 221, 203, 167 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 238, 229, 215 );
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 221, 203, 167 );

	@Override
	public ColorUIResource getTabBackGround() {
		// Tabs use the theme's white here, while the other themes that override this return a
		// fixed tinted tone.
		return WHITE;
	}

	@Override
	protected ColorUIResource getPrimary1() {
		return PRIMARY_BRIGHT;
	}

	@Override
	protected ColorUIResource getPrimary2() {
		return PRIMARY_MEDIUM;
	}

	@Override
	protected ColorUIResource getPrimary3() {
		return PRIMARY_DARK;
	}

	@Override
	protected ColorUIResource getSecondary1() {
		return SECONDARY_BRIGHT;
	}

	@Override
	protected ColorUIResource getSecondary2() {
		return SECONDARY_MEDIUM;
	}

	@Override
	protected ColorUIResource getSecondary3() {
		return SECONDARY_DARK;
	}

	@Override
	public ColorUIResource getBlueGradientStart() {
		return getWhite();
	}

	@Override
	public ColorUIResource getBlueGradientEnd() {
		// The blue gradient runs from white to PRIMARY_MEDIUM, and the yellow one below runs from
		// white to SECONDARY_MEDIUM.
		return PRIMARY_MEDIUM;
	}

	@Override
	public ColorUIResource getYellowGradientStart() {
		return getWhite();
	}

	@Override
	public ColorUIResource getYellowGradientEnd() {
		return SECONDARY_MEDIUM;
	}

	@Override
	public String getName() {
		return "InetBeige";
	}

}
