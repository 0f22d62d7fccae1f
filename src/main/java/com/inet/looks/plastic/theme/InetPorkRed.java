/*
 * Supplies a red palette, returned by InetTheme.getTheme for "InetPorkRed". It overrides only the
 * six palette getters, the tab background, the two gradient pairs and the name. Every other color
 * comes from InetTheme's mapping of those six values.
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetPorkRed extends InetTheme {

	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 255, 245, 245 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 200, 140, 140 );
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 150, 70, 70 );
	/**
	 * Through getSecondary1 this becomes the selected menu item background.
	 */
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 237, 130, 145 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 230, 70, 70 );
	/**
	 * Through getSecondary3 this near-black red becomes InetTheme's primary control dark shadow.
	 */
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 100, 0, 0 );

	@Override
	public ColorUIResource getTabBackGround() {
		// A fixed red tab background, built anew on each call.
		return new ColorUIResource( 220, 110, 120 );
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
		return "InetPorkRed";
	}

}
