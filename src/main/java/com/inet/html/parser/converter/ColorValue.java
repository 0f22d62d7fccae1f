/*
 * Converts HTML and CSS color text into AWT Color values wrapped in attribute objects. Both parse
 * entry points funnel into parseValue, which calls parseColorString. That method picks the form: a
 * leading '#' goes to hex parsing, an 'rgb' prefix to parseRgb, and anything else to the name
 * table and then to hex parsing without '#'. A successful parse yields a new ColorValue holding
 * the Color and the original text, and a failed one yields null. The name table and the PARSER
 * instance are built once at class load and shared by all callers.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.awt.Color;
import java.awt.SystemColor;
import java.util.Hashtable;

/**
 * represents an HTML color information
 *
 */
public class ColorValue extends HtmlAttribute {

    /**
     * Keys are lowercase because lookups happen after lowercasing, so a mixed-case key added here
     * would never match.
     */
    private static final Hashtable<String, Color> MAP;

    static {
        MAP = new Hashtable<String, Color>();
        MAP.put("black", Color.BLACK);
        MAP.put("blue", Color.BLUE);
        MAP.put("red", Color.RED);
        MAP.put("yellow", Color.YELLOW);
        MAP.put("green", new Color(0, 128, 0));
        MAP.put("gray", Color.GRAY);
        MAP.put("white", Color.WHITE);
        MAP.put("silver", Color.LIGHT_GRAY);
        MAP.put("aqua", Color.CYAN);
        MAP.put("fuchsia", Color.MAGENTA);
        MAP.put("lime", Color.GREEN);
        MAP.put("maroon", new Color(128, 0, 0));
        MAP.put("purple", new Color(128, 0, 128));
        MAP.put("olive", new Color(128, 128, 0));
        MAP.put("navy", new Color(0, 0, 128));
        MAP.put("teal", new Color(0, 128, 128));
        MAP.put("orange", new Color(255, 165, 0));
        MAP.put("cyan", Color.CYAN);
        MAP.put("magenta", Color.MAGENTA);
        MAP.put("transparent", new Color(0, true));

        // CSS system color keywords resolve to AWT SystemColor entries, whose actual values come
        // from the desktop at run time; some keywords share one entry, e.g. appworkspace and
        // window.
        MAP.put("activeborder", SystemColor.activeCaptionBorder);
        MAP.put("activecaption", SystemColor.activeCaption);
        MAP.put("appworkspace", SystemColor.window);
        MAP.put("background", SystemColor.desktop);
        MAP.put("buttonface", SystemColor.control);
        MAP.put("buttonhighlight", SystemColor.controlHighlight);
        MAP.put("buttonshadow", SystemColor.controlShadow);
        MAP.put("buttontext", SystemColor.controlText);
        MAP.put("captiontext", SystemColor.activeCaptionText);
        MAP.put("graytext", SystemColor.textInactiveText);
        MAP.put("highlight", SystemColor.textHighlight);
        MAP.put("highlighttext", SystemColor.textHighlightText);
        MAP.put("inactiveborder", SystemColor.inactiveCaptionBorder);
        MAP.put("inactivecaption", SystemColor.inactiveCaption);
        MAP.put("inactivecaptiontext", SystemColor.inactiveCaptionText);
        MAP.put("infobackground", SystemColor.info);
        MAP.put("infotext", SystemColor.infoText);
        MAP.put("menu", SystemColor.menu);
        MAP.put("menutext", SystemColor.menuText);
        MAP.put("scrollbar", SystemColor.scrollbar);
        MAP.put("threeddarkshadow", SystemColor.controlDkShadow);
        MAP.put("threeddarkface", SystemColor.control);
        MAP.put("threedhighlight", SystemColor.controlHighlight);
        MAP.put("threedlightshadow", SystemColor.controlLtHighlight);
        MAP.put("threedshadow", SystemColor.controlShadow);
        MAP.put("window", SystemColor.window);
        MAP.put("windowframe", SystemColor.windowBorder);
        MAP.put("windowtext", SystemColor.windowText);
    }

    /**
     * Singleton for parsing operations.
     */
    final static ColorValue PARSER = new ColorValue();

    private Color color;

    /**
     * Hidden standard constructor for parsing.
     */
    private ColorValue() {
    }

    /**
     * Create a attribute value.
     * 
     * @param color the color
     */
    public ColorValue(Color color) {
        this.color = color;
        // The string form drops alpha: new Color(255, 165, 0) gives "rgb(255, 165, 0)", and a
        // fully transparent color is written like its opaque RGB.
        setString("rgb(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")");
    }

    @Override
    public AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        return parseValue(value, false);
    }

    @Override
    protected AttributeValue parseCssValue(String value, boolean important) {
        // 'inherit' is checked case-insensitively before any color parsing, so it becomes the
        // shared INHERIT marker instead of reaching the name or hex lookup.
        if ("inherit".equalsIgnoreCase(value)) {
            return AttributeValue.INHERIT;
        }
        return parseValue(value, true);
    }

    private AttributeValue parseValue(String value, boolean important) {
        Color color = parseColorString(value, important);
        if (color == null) {
            return null;
        }
        ColorValue colorValue = new ColorValue();
        colorValue.color = color;
        // The stored text is the caller's original string, not a lowercased or normalized form, so
        // "#FFF" stays "#FFF".
        colorValue.setString(value);
        return colorValue;
    }

    /**
     * Get the current color
     * 
     * @return color
     */
    public Color getValue() {
        return color;
    }

    /**
     * Return the Color from an HTML css String
     * 
     * @param value String
     * @param important value is important
     * @return Color or null, if color can't be parsed.
     */
    private Color parseColorString(String value, boolean important) {
        // Precondition: value must be non-empty. The '#' test runs before lowercasing, and hex
        // digits parse in either case, so that branch needs no lowercasing.
        if (value.charAt(0) == '#') {
            return parseHexColor(value);
        } else {
            value = value.toLowerCase();
            // is there a rgb(n, n, n) value ?
            if (value.startsWith("rgb")) {
                return parseRgb(value);
            } else {
                // look in hashtable with colors
                Color color = MAP.get(value);
                if (color != null) {
                    return color;
                }
                // Names not in the table are retried as bare hex, so "ff0000" yields red, while a
                // word such as "navyblue" fails parseInt and yields null.
                return parseHexColor(value); //without # could be hex value too
            }
        }
    }

    /**
     * Returns a color from a hexadecimal RGB string.
     * 
     * @param s String with hex color code
     * @return HTML color or null
     */
    private final Color parseHexColor(String s) {
        if (s.startsWith("#")) {
            // Only the first six characters after '#' are kept, so "#1234567" is read as "123456".
            s = s.substring(1, Math.min(s.length(), 7)); // skip #
        }
        try {
            int value = Integer.parseInt(s, 16);
            Color color;
            // Three digits expand each nibble to a byte: "#a3c" gives r 0xa to 0xaa, g 0x3 to
            // 0x33, b 0xc to 0xcc. Any other length reads the low 24 bits, so "#12" gives r 0, g
            // 0, b 0x12.
            if (s.length() == 3) {
                int r = (value >> 8) & 0x0f;
                int g = (value >> 4) & 0x0f;
                int b = value & 0x0f;
                color = new Color(r + (r << 4), g + (g << 4), b + (b << 4));
            } else {
                int r = (value >> 16) & 0xff;
                int g = (value >> 8) & 0xff;
                int b = value & 0xff;
                color = new Color(r, g, b);
            }
            return color;
        } catch (final NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Returns a color from a rgb(r,g,b) string.
     * 
     * @param s String with rgb Color code
     * @return HTML color or null
     */
    private static Color parseRgb(final String s) {
        final int OpeningBracketIndex = s.indexOf('(');
        final int ClosingBracketIndex = s.indexOf(')');
        // Only the first '(' and the first ')' are used; if either is missing, or ')' comes first,
        // the value is rejected.
        if (OpeningBracketIndex < 0 || ClosingBracketIndex < 0 || OpeningBracketIndex > ClosingBracketIndex) {
            return null;
        }
        String values[] = s.substring(OpeningBracketIndex + 1, ClosingBracketIndex).split(",");
        // Exactly three components are required, so "rgba(1,2,3,0.5)" yields null.
        if (values.length != 3) {
            return null;
        }
        // Components are parsed independently: "rgb(50%, 10, 300)" gives 127, 10 and 300, and the
        // clamp turns the 300 into 255.
        int r = parseRgbDigit(values[0]);
        int g = parseRgbDigit(values[1]);
        int b = parseRgbDigit(values[2]);
        // Components are clamped to the range 0 to 255, as CSS expects.
        return new Color(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
    }

    /**
     * Returns a raw, unclamped value. Blank or unparsable text gives 0. A trailing '%' scales by
     * 2.55 and truncates (50% gives 127.5, then 127), and plain fractions are cut toward zero
     * (12.9 gives 12).
     */
    private static int parseRgbDigit(String s) {
        s = s.trim();
        int len = s.length();
        if (len == 0) {
            return 0;
        }
        try {
            if (s.charAt(len - 1) == '%') {
                s = s.substring(0, len - 1);
                return (int)(Double.parseDouble(s) * 2.55);
            } else {
                return (int)Double.parseDouble(s);
            }
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the Color and the important flag, not the stored text, so "red" and
        // "#ff0000" compare equal when their flags match.
        if (obj == null || !(obj instanceof ColorValue)) {
            return false;
        }
        ColorValue other = (ColorValue)obj;
        if (!other.getValue().equals(getValue())) {
            return false;
        }
        if (other.isImportant() != isImportant()) {
            return false;
        }
        return true;
    }

    /**
     * Return if the color is transparent.
     * 
     * @return true, if transparent
     */
    public boolean isTransparent() {
        // The "transparent" keyword maps to a color with alpha 0, so it reports true, as does the
        // PARSER instance, which holds no color.
        return color == null || color.getAlpha() == 0;
    }
}
