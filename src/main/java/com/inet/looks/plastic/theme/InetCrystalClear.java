/*
 * Gives grey primaries with blue secondaries and replaces InetTheme's selection colors with black
 * text on SECONDARY_MEDIUM. InetTheme.getTheme also builds this class for a second name, so any
 * change here shows under both. The blue gradient fades from white to PRIMARY_MEDIUM, and the
 * yellow one fades from a fixed near-white tint to SECONDARY_MEDIUM.
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetCrystalClear extends InetTheme {

	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 230, 235, 240 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 180, 185, 190 );
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 120, 125, 130 );
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 146, 160, 200 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 158, 173, 222 );
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 125, 145, 200 );

	@Override
	public ColorUIResource getTabBackGround() {
		// Builds a new but equal instance on every call instead of holding a constant.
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
		// Pairs with black text below, replacing InetTheme's default of white text on getPrimary3.
		return SECONDARY_MEDIUM;
	}

	@Override
	public ColorUIResource getHighlightedTextColor() {
		return getBlack();
	}

	@Override
	public String getName() {
		return "InetCrystalClear";
	}

}
