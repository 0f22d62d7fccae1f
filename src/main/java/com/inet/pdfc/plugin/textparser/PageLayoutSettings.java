package com.inet.pdfc.plugin.textparser;

import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;

/**
 * Diese Klasse speicher die Einstellungen für die Page-Größe und die Ränder für die Seiten eines TextDokuments.
 */
public class PageLayoutSettings {

    /**
     * Höhe einer Seite.
     */
    private final int pageHeight;
    /**
     * Breite einer Seite.
     */
    private final int pageWidth;
    /**
     * Oberer Rand.
     */
    private final int marginNorth;
    /**
     * Rechter Rand.
     */
    private final int marginEast;
    /**
     * Unterer Rand.
     */
    private final int marginSouth;
    /**
     * Linker Rand.
     */
    private final int marginWest;
    /**
     * Schriftart.
     */
    private final Font font;
    /**
     * Größe einer Tabspalte in Anzahl der Leerzeichen.
     */
    private final int tabSize;
    /**
     * Zeilenabstand in Pixel.
     */
    private final int lineDistance;

    /**
     * Der Konstruktor liest die Einstellungen (globale oder User) aus und konvertiert die Werte.
     */
    public PageLayoutSettings() {
        // Settings are resolved per call, so each new PageLayoutSettings reflects the user current
        // at that moment; with no user the defaults apply.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // DefaultSetting yields the string defaults given in TextParserPlugin, for example 600 by
        // 800 pixels with 10 pixel margins.
        Settings settings = currentUser == null ? new DefaultSetting() : new UserSettingsImpl(currentUser.getID());

        pageWidth = TextParserPlugin.PAGE_SIZE_WIDTH.getValue(settings);
        pageHeight = TextParserPlugin.PAGE_SIZE_HEIGHT.getValue(settings);

        marginNorth = TextParserPlugin.MARGIN_NORTH.getValue(settings);
        marginEast = TextParserPlugin.MARGIN_EAST.getValue(settings);
        marginSouth = TextParserPlugin.MARGIN_SOUTH.getValue(settings);
        marginWest = TextParserPlugin.MARGIN_WEST.getValue(settings);
        final String fontName = TextParserPlugin.FONT_NAME.getValue(settings);
        final int fontSize = TextParserPlugin.FONT_SIZE.getValue(settings);
        // The font is built once from name and size; an unknown font name still yields a Font
        // object, which Java maps to a fallback family.
        font = new Font(fontName, Font.PLAIN, fontSize);

        // Line distance and tab size are stored as read, with no range check, so zero or negative
        // values pass through to the renderer.
        lineDistance = TextParserPlugin.LINE_DISTANCE.getValue(settings);
        tabSize = TextParserPlugin.TAB_SIZE.getValue(settings);

    }

    /**
     * Returns the height of a page.
     *
     * @return the height of a page.
     */
    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * Returns the width of a page.
     *
     * @return the width of a page.
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Returns the margin in the north of a page.
     *
     * @return the margin in the north of a page.
     */
    public int getMarginNorth() {
        return marginNorth;
    }

    /**
     * Returns the margin in the east of a page.
     *
     * @return the margin in the east of a page.
     */
    public int getMarginEast() {
        return marginEast;
    }

    /**
     * Returns the margin in the south of a page.
     *
     * @return the margin in the south of a page.
     */
    public int getMarginSouth() {
        return marginSouth;
    }

    /**
     * Returns the margin in the west of a page.
     *
     * @return the margin in the west of a page.
     */
    public int getMarginWest() {
        return marginWest;
    }

    /**
     * Returns the font.
     *
     * @return the font.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Returns the size of a tab-column in Spaces.
     *
     * @return the size of a tab-column in Spaces.
     */
    public int getTabSize() {
        return tabSize;
    }

    /**
     * Returns the size of the line-distance.
     *
     * @return the size of the line-distance.
     */
    public int getLineDistance() {
        return lineDistance;
    }
}
