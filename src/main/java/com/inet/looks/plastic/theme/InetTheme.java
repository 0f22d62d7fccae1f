/*
 * Maps a subclass's six palette colors, getPrimary1 to 3 and getSecondary1 to 3, onto the
 * PlasticTheme roles for controls, shadows, menus, focus and selection. A concrete theme therefore
 * needs only those six, four gradient endpoints and a name. Subclasses may still override any
 * role, as InetCrystalClear and InetSpring do for selection. The static getTheme turns a name into
 * a new theme object on every call.
 */
package com.inet.looks.plastic.theme;

import com.inet.looks.plastic.PlasticTheme;

import javax.swing.plaf.ColorUIResource;

abstract public class InetTheme extends PlasticTheme {

	/**
	 * In every subclass shown, the blue pair ends on getPrimary2's value and the yellow pair ends
	 * on getSecondary2's value.
	 */
	abstract public ColorUIResource getBlueGradientStart();

	abstract public ColorUIResource getBlueGradientEnd();

	abstract public ColorUIResource getYellowGradientStart();

	abstract public ColorUIResource getYellowGradientEnd();

	@Override
	public ColorUIResource getControl() {
		return getPrimary1();
	}

	@Override
	public ColorUIResource getInactiveSystemTextColor() {
		return getPrimary2();
	}

	@Override
	public ColorUIResource getMenuDisabledForeground() {
		return getPrimary2();
	}

	@Override
	public ColorUIResource getControlDisabled() {
		return getPrimary2();
	}

	@Override
	public ColorUIResource getMenuBackground() {
		return getWhite();
	}

	@Override
	public ColorUIResource getMenuSelectedBackground() {
		return getSecondary1();
	}

	@Override
	public ColorUIResource getControlDarkShadow() {
		return getPrimary3();
	}

	@Override
	public ColorUIResource getPrimaryControlDarkShadow() {
		return getSecondary3();
	}

	/**
	 * By default selection is white text on the darkest primary. A subclass that lightens this
	 * background also changes getHighlightedTextColor, as InetCrystalClear and InetSpring do.
	 */
	@Override
	public ColorUIResource getTextHighlightColor() {
		return getPrimary3();
	}

	@Override
	public ColorUIResource getHighlightedTextColor() {
		return getWhite();
	}

	@Override
	public ColorUIResource getFocusColor() {
		return getSecondary2();
	}

	@Override
	public ColorUIResource getControlShadow() {
		return getPrimary3();
	}

	@Override
	public ColorUIResource getSimpleInternalFrameBackground() {
		return getPrimary1();
	}

	@Override
	public ColorUIResource getSimpleInternalFrameForeground() {
		return super.getSimpleInternalFrameForeground();
	}

	@Override
	public ColorUIResource getSystemTextColor() {
		return super.getSystemTextColor();
	}

	@Override
	public ColorUIResource getTitleTextColor() {
		return super.getTitleTextColor();
	}

	@Override
	public ColorUIResource getToggleButtonCheckColor() {
		return super.getToggleButtonCheckColor();
	}

	@Override
	public ColorUIResource getWindowTitleInactiveBackground() {
		return getPrimary3();
	}

	/**
	 * Returns the theme for the given name. "InetQuicksilver" is served by the crystal clear theme;
	 * unknown names fall back to the blue/yellow theme.
	 */
	public static InetTheme getTheme( String name ) {
		// Each test calls equals on a literal, so a null name fails every test and falls through
		// to InetBlueYellow instead of throwing.
		if( "InetPorkRed".equals( name ) )
			return new InetPorkRed();
		if( "InetQuicksilver".equals( name ) || "InetCrystalClear".equals( name ) )
			return new InetCrystalClear();
		if( "InetGrayBlue".equals( name ) )
			return new InetGrayBlue();
		if( "InetBeige".equals( name ) )
			return new InetBeige();
		// Also the result for differently cased names: "inetbeige" gets blue/yellow because equals
		// is case-sensitive.
		return new InetBlueYellow();
	}

}
