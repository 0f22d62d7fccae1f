/*
 * Defines the blue and yellow palette that InetTheme.getTheme returns for any name it does not
 * match, including null. Primary constants are blues from light to dark, and secondary constants
 * are yellows and tans. InetTheme maps them onto controls, shadows, menus and focus. Both gradient
 * getters fade from white to the medium tone of their set.
 */
package com.inet.looks.plastic.theme;

import javax.swing.plaf.ColorUIResource;

public class InetBlueYellow extends InetTheme {

	static final ColorUIResource PRIMARY_BRIGHT = new ColorUIResource( 219, 237, 255 );
	static final ColorUIResource PRIMARY_MEDIUM = new ColorUIResource( 144, 179, 231 );
	static final ColorUIResource PRIMARY_DARK = new ColorUIResource( 24, 64, 102 );
	static final ColorUIResource SECONDARY_BRIGHT = new ColorUIResource( 255, 228, 135 );
	static final ColorUIResource SECONDARY_MEDIUM = new ColorUIResource( 243, 184, 24 );
	/**
	 * Through getSecondary3 this becomes InetTheme's primary control dark shadow.
	 */
	static final ColorUIResource SECONDARY_DARK = new ColorUIResource( 194, 175, 122 );
	/**
	 * Among these themes only this one replaces the tab foreground; the rest inherit it unchanged.
	 */
	static final ColorUIResource TAB_FOREGROUND = new ColorUIResource( 82, 121, 173 );

	@Override
	public ColorUIResource getTabForeground() {
		return TAB_FOREGROUND;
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
		return "InetBlueYellow";
	}

}
