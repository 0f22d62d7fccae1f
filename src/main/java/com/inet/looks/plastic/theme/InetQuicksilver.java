/*
 * Defines a grey palette with blue secondaries, close to InetCrystalClear. It differs in a darker
 * PRIMARY_DARK, secondaries with blue 190 instead of 200, a white yellow-gradient start, and
 * InetTheme's default selection colors.
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetQuicksilver extends InetTheme {

	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 230, 235, 240 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 180, 185, 190 );
	/**
	 * Because this is darker than InetCrystalClear's PRIMARY_DARK, shadows and the default
	 * selection background come out darker.
	 */
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 80, 95, 100 );
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 146, 160, 190 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 158, 173, 222 );
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 125, 145, 190 );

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
		// Starts from white, where InetCrystalClear starts from a near-white tint.
		return getWhite();
	}

	@Override
	public ColorUIResource getYellowGradientEnd() {
		return SECONDARY_MEDIUM;
	}

	@Override
	public String getName() {
		return "InetQuicksilver";
	}

}
