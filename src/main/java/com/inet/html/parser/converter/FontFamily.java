/*
 * Resolves a CSS font-family list to one font family name and records whether that font appears to
 * be symbolic. Each comma-separated entry is trimmed and unquoted. The first entry naming an
 * installed family wins; otherwise the first non-blank entry is used, with a generic keyword
 * swapped for an installed member of its group. The public constructor and parseCssValue follow
 * the same steps and both end in setFamily, which runs the symbolic probe.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashSet;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Parse a font family (Arimo, "Liberation sans", ...)
 *
 */
public class FontFamily extends HtmlAttribute {

    /**
     * Lowercased names from the local graphics environment, read once at class load, so fonts
     * installed later are not seen.
     */
    private static final HashSet<String> AVAILABLE_FONT_FAMILIY_NAMES;
    private static final HashSet<String> SERIF_FONTS;
    private static final HashSet<String> SANS_SERIF_FONTS;
    private static final HashSet<String> MONOSPACE_FONTS;
    static {
        AVAILABLE_FONT_FAMILIY_NAMES = new HashSet<String>();
        String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String family : fontFamilies) {
            AVAILABLE_FONT_FAMILIY_NAMES.add(family.toLowerCase());
        }
        // Generic groups consulted by getSymbolicFont; entries must be lowercase to match the
        // installed-name set. HashSet order is unspecified, so when several members are installed,
        // the pick does not follow the order of these add calls.
        SERIF_FONTS = new HashSet<String>();
        SERIF_FONTS.add("times");
        SERIF_FONTS.add("times new roman");
        SERIF_FONTS.add("ms serfi");// MS serif
        SERIF_FONTS.add("georgia");
        SERIF_FONTS.add("vera serif"); // Bitstream Vera Serif
        SANS_SERIF_FONTS = new HashSet<String>();
        SANS_SERIF_FONTS.add("arial");
        SANS_SERIF_FONTS.add("verdana");
        SANS_SERIF_FONTS.add("helvetica");
        SANS_SERIF_FONTS.add("calibri");
        SANS_SERIF_FONTS.add("gothic");
        SANS_SERIF_FONTS.add("urw gothic l");
        SANS_SERIF_FONTS.add("lucida sans");// Lucida Sans Unicode
        SANS_SERIF_FONTS.add("dejavu sans"); // DejaVu Sans
        MONOSPACE_FONTS = new HashSet<String>();
        MONOSPACE_FONTS.add("courier");
        MONOSPACE_FONTS.add("courier new");
        MONOSPACE_FONTS.add("fixed");
        MONOSPACE_FONTS.add("arial monospaced");
        MONOSPACE_FONTS.add("fixedsys"); // Windows standard font
        MONOSPACE_FONTS.add("lucide console"); // Windows standard font

    }

    private String family;

    /**
     * Indicates, if the font has declared symbolic.
     */
    private boolean isSymbolic;

    /**
     * In a symbolic font all characters are assumed to lie in the range 0xF000 to 0xF0FF.
     */
    private static final int START_OF_SYMBOLIC_CHAR_INTERVAL = 0xF000;

    /**
     * Leaves family null; parseCssValue sets it through setFamily before the instance is stored.
     */
    FontFamily() {
    }

    public FontFamily(String value) {
        // family starts as the raw list. If every entry is blank it keeps that text, setFamily
        // never runs, and isSymbolic stays false.
        this.family = value;
        setString(value);
        String firstFontMatch = null;
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
            String str = values[i].trim();
            if (str.length() == 0) {
                continue;
            }
            char firstChar = str.charAt(0);
            // Quotes are stripped only when the same quote opens and closes and the length exceeds
            // 2, so a double-quoted Liberation Sans loses its quotes while a bare pair of quotes
            // is kept.
            if (str.length() > 2 && (firstChar == '\'' || firstChar == '"') && firstChar == str.charAt(str.length() - 1)) {
                str = str.substring(1, str.length() - 1);
            }
            // The match ignores case, but setFamily gets the entry's own casing.
            if (AVAILABLE_FONT_FAMILIY_NAMES.contains(str.toLowerCase())) {
                setFamily(str);
                return;
            }
            // Only the first non-blank entry sets the fallback: a generic keyword becomes an
            // installed member of its group, and anything else is used as written. For "foo, bar"
            // with neither installed, the result is "foo".
            if (firstFontMatch == null) {
                firstFontMatch = getSymbolicFont(str);
            }
            if (firstFontMatch == null) {
                firstFontMatch = str;
            }
        }
        if (firstFontMatch != null) {
            setFamily(firstFontMatch);
        }
    }

    /**
     * For the keywords serif, sans-serif and monospace (case ignored), returns a lowercase
     * installed member of that group. Returns null when no member is installed or the name is none
     * of these keywords.
     */
    private String getSymbolicFont(String family) {
        if (family == null) {
            return null;
        }
        family = family.toLowerCase();
        if ("serif".equals(family)) {
            for (String serif : SERIF_FONTS) {
                if (AVAILABLE_FONT_FAMILIY_NAMES.contains(serif)) {
                    return serif;
                }
            }
            return null;
        } else if ("sans-serif".equals(family)) {
            for (String sanserif : SANS_SERIF_FONTS) {
                if (AVAILABLE_FONT_FAMILIY_NAMES.contains(sanserif)) {
                    return sanserif;
                }
            }
            return null;
        } else if ("monospace".equals(family)) {
            for (String monospace : MONOSPACE_FONTS) {
                if (AVAILABLE_FONT_FAMILIY_NAMES.contains(monospace)) {
                    return monospace;
                }
            }
            return null;
        }
        return null;
    }

    private void setFamily(String family) {
        this.family = family;
        char toCheck[] = { 'a', 'b', 'c', 'd', 'e', 'f', '1', '2', '3', '4', '5' };
        // Reset first so that calling setFamily again doesn't keep an earlier result.
        isSymbolic = false;
        // The probe uses a size-1 plain Font; canDisplayUpTo returns -1 only when every sample
        // char can be shown. If not, the samples are shifted into the 0xF000 block and tried
        // again, and success there marks the font symbolic.
        Font font = new Font(family, Font.PLAIN, 1);
        if (font.canDisplayUpTo(toCheck, 0, toCheck.length) != -1) {
            // it might possible that the font is symbolic and therefore the characters can't be displayed.
            // --> translate characters and try again.
            translateSymbolic(toCheck);
            if (font.canDisplayUpTo(toCheck, 0, toCheck.length) == -1) {
                isSymbolic = true;
            }
        }
    }

    /**
     * ORs 0xF000 into each char in place, so 'a' (0x61) becomes 0xF061. Chars at 0x0100 and above
     * land outside the 0xF000 to 0xF0FF block, e.g. 0x0100 becomes 0xF100. A null array is
     * ignored.
     */
    public static void translateSymbolic(char[] text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length; i++) {
            text[i] |= START_OF_SYMBOLIC_CHAR_INTERVAL;
        }
    }

    public String getFamily() {
        return family;
    }

    /**
     * Get the font family for the CSS String.
     * 
     * @param attributes current attributes
     * @param styleAttr style attribute to use
     * @param value CSS String
     * @param important value is important
     */
    protected void parseCssValue(MutableAttributeSet attributes, CSS.Attribute styleAttr, String value, boolean important) {
        // Adds at most one entry under styleAttr. 'inherit' (case ignored) stores the shared
        // INHERIT marker, and a list whose entries are all blank adds nothing. The stored string
        // is the whole original list, not the chosen family.
        if ("inherit".equalsIgnoreCase(value)) {
            attributes.addAttribute(styleAttr, AttributeValue.INHERIT);
        } else {
            String firstFontMatch = null;
            String[] values = value.split(",");
            for (int i = 0; i < values.length; i++) {
                String str = values[i].trim();
                if (str.length() == 0) {
                    continue;
                }
                char firstChar = str.charAt(0);
                if (str.length() > 2 && (firstChar == '\'' || firstChar == '"') && firstChar == str.charAt(str.length() - 1)) {
                    str = str.substring(1, str.length() - 1);
                }
                if (AVAILABLE_FONT_FAMILIY_NAMES.contains(str.toLowerCase())) {
                    FontFamily fontValue = new FontFamily();
                    fontValue.setFamily(str);
                    fontValue.setString(value);
                    fontValue.setImportant(important);
                    attributes.addAttribute(styleAttr, fontValue);
                    return;
                }
                if (firstFontMatch == null) {
                    firstFontMatch = getSymbolicFont(str);
                }
                if (firstFontMatch == null) {
                    firstFontMatch = str;
                }
            }
            if (firstFontMatch != null) {
                FontFamily fontValue = new FontFamily();
                fontValue.setFamily(firstFontMatch);
                fontValue.setString(value);
                fontValue.setImportant(important);
                attributes.addAttribute(styleAttr, fontValue);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the resolved family names and the important flag; the original list text is not
        // compared.
        if (obj instanceof FontFamily) {
            FontFamily fontValue = (FontFamily)obj;
            if (!fontValue.getFamily().equals(getFamily())) {
                return false;
            }
            if (fontValue.isImportant() != isImportant()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        return parseCssValue(value, false);
    }

    /**
     * Reuses the attribute-set form through a scratch SimpleAttributeSet and reads back its single
     * entry, so the result is null when nothing was added.
     */
    @Override
    protected AttributeValue parseCssValue(String value, boolean important) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        parseCssValue(attributes, CSS.Attribute.FONT_FAMILY, value, important);
        return (AttributeValue)attributes.getAttribute(CSS.Attribute.FONT_FAMILY);
    }

    /**
     * Indicates, if the font is symbolic. In a symbolic font all characters are assumed to lie in the range
     * 0xF000 to 0xF0FF.
     * 
     * @return true, if the font is symbolic
     */
    public boolean isSymbolic() {
        return isSymbolic;
    }
}
