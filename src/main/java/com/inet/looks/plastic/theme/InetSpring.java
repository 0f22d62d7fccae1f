/*
 * Gives a green palette with yellow-green secondaries. Like InetCrystalClear, it shows selected
 * text as black on SECONDARY_MEDIUM instead of InetTheme's white on getPrimary3. Its tab
 * background and yellow gradient start use the same fixed tones as InetCrystalClear, built anew on
 * each call. Primaries reach control background, disabled text and shadows through InetTheme, and
 * secondaries reach menu selection, focus and primary control dark shadow.
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetSpring extends InetTheme {

	/**
	 * Through InetTheme this becomes both the control color and the internal frame background.
	 */
	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 142, 207, 3 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 101, 177, 3 );
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 35, 127, 3 );
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 227, 255, 137 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 236, 245, 21 );
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 199, 235, 0 );

	@Override
	public ColorUIResource getTabBackGround() {
		return new ColorUIResource(200, 200, 210);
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
		return new ColorUIResource(240, 240, 250);
	}

	@Override
	public ColorUIResource getYellowGradientEnd() {
		return SECONDARY_MEDIUM;
	}

	@Override
	public ColorUIResource getTextHighlightColor() {
		// SECONDARY_MEDIUM also ends the yellow gradient, so the selection background matches that
		// gradient's end color.
		return SECONDARY_MEDIUM;
	}

	@Override
	public ColorUIResource getHighlightedTextColor() {
		return getBlack();
	}

	@Override
	public String getName() {
		return "InetSpring";
	}

}
