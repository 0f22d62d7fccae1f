/*
 * Provides a grey-blue palette that InetTheme.getTheme returns for "InetGrayBlue". Its primaries
 * feed control background, disabled text and shadows through InetTheme. Its secondaries feed menu
 * selection, focus and the primary control dark shadow. Both gradients run from white to the
 * medium tone of each set.
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetGrayBlue extends InetTheme {

	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 230, 235, 240 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 180, 185, 200 );
	/**
	 * As getPrimary3, this one value serves as control shadow, control dark shadow, text selection
	 * background and inactive window title background.
	 */
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 50, 100, 105 );
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 146, 180, 210 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 158, 195, 210 );
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 125, 175, 190 );

	@Override
	public ColorUIResource getTabBackGround() {
		// A new but equal instance is created on each call.
		return new ColorUIResource( 185, 195, 200 );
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
		return "InetGrayBlue";
	}

}
