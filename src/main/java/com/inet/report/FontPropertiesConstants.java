package com.inet.report;

/**
 * This interface defines the default values for font properties.
 */
public interface FontPropertiesConstants
{
    /**
     * Font family to use. Use {@link FontProperties#FONT_SANS_SERIF}, {@link FontProperties#FONT_SERIF},
     * {@link FontProperties#FONT_MONOSPACED}, {@link FontProperties#FONT_DIALOG} or any other font like "Times New
     * Roman", "Arial" if the used JVM supports the font.
     */
    public static final String FONT_SANS_SERIF = "sansserif";
    /**
     * Font family to use. Use {@link FontPropertiesConstants#FONT_SANS_SERIF}, {@link FontPropertiesConstants#FONT_SERIF},
     * {@link FontPropertiesConstants#FONT_MONOSPACED}, {@link FontPropertiesConstants#FONT_DIALOG} or any other font like "Times New
     * Roman", "Arial" if the used JVM supports the font.
     */
    public static final String FONT_SERIF = "serif";
    /**
     * Font family to use. Use {@link FontPropertiesConstants#FONT_SANS_SERIF}, {@link FontPropertiesConstants#FONT_SERIF},
     * {@link FontPropertiesConstants#FONT_MONOSPACED}, {@link FontPropertiesConstants#FONT_DIALOG} or any other font like "Times New
     * Roman", "Arial" if the used JVM supports the font.
     */
    public static final String FONT_MONOSPACED = "monospaced";
    /**
     * Font family to use. Use {@link FontPropertiesConstants#FONT_SANS_SERIF}, {@link FontPropertiesConstants#FONT_SERIF},
     * {@link FontPropertiesConstants#FONT_MONOSPACED}, {@link FontPropertiesConstants#FONT_DIALOG} or any other font like "Times New
     * Roman", "Arial" if the used JVM supports the font.
     */
    public static final String FONT_DIALOG = "dialog";
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_BOLD = 1;
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_ITALIC = 2;
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_UNDERLINE = 4;
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_STRIKETHROUGH = 8;

}
