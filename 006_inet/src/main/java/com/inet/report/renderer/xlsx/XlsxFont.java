/*
 * XlsxFont turns a TextStyle into an xlsx font element. The constructor copies the name, point
 * size, color and style flags. The name is passed through a static mapping that the config
 * observer's changed callback fills from three configuration keys. StyleFactory.getOrAddFont uses
 * matches to reuse an existing entry for an equal TextStyle, otherwise it adds a new XlsxFont and
 * gives it a 1-based index via setIndex. StyleFactory.writeFonts then calls write on each font in
 * the order they were added.
 */
package com.inet.report.renderer.xlsx;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.rtf.RtfColorMap;

import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font description for an xlsx document
 */
class XlsxFont {

    /**
     * caches specific font name mappings
     */
    private static final Map<String, String> fontMapping = new ConcurrentHashMap<>();

    /**
     * Observes changes of the font-mapping configuration value.
     */
    private static final ConfigValues fontConfig = new ConfigValues(new ConfigKey[] { ConfigKey.FONTMAPPING_XLS_MONOSPACED,
                                                                    ConfigKey.FONTMAPPING_XLS_SERIF,
                                                                    ConfigKey.FONTMAPPING_XLS_SANSSERIF }) {

        @Override
        protected void changed() {
            // The keys are the logical Java family names, so a layout font named Monospaced, Serif
            // or SansSerif is written under the configured name instead.
            fontMapping.put("Monospaced", (String)get(ConfigKey.FONTMAPPING_XLS_MONOSPACED));
            fontMapping.put("Serif", (String)get(ConfigKey.FONTMAPPING_XLS_SERIF));
            fontMapping.put("SansSerif", (String)get(ConfigKey.FONTMAPPING_XLS_SANSSERIF));
        }
    };

    /**
     * Stays 0 until StyleFactory sets it to the list size after adding, so the first added font
     * gets 1; 0 is what getOrAddFont returns for a null style.
     */
    private int index = 0;
    private TextStyle layoutFont;
    // xlsx default value
    private String fontName = "Calibri";
    private int fontSize = 11;
    private int fontColor = -1;
    private boolean bold, italic, underline, strikethrough;

    XlsxFont(TextStyle textStyle) {
        layoutFont = textStyle;
        AbstractFontLayout textLayout = textStyle.getLayout();
        fontName = textLayout.getName();
        // The mapping is applied before the blank check, so a blank mapped name also falls back to
        // Calibri.
        fontName = mapFontName(fontName);
        if (fontName == null || fontName.trim().length() == 0) {
            fontName = "Calibri"; // default font
        }
        fontColor = RtfColorMap.toColorValue(textStyle.getColor());

        // AWT style bits combine, e.g. 3 is BOLD|ITALIC and sets both flags.
        int style = textStyle.getStyle(); // AWT font
        bold = (style & Font.BOLD) != 0;
        italic = (style & Font.ITALIC) != 0;
        fontSize = textLayout.getPointSize();

        underline = textStyle.isUnderline();
        strikethrough = textStyle.isStrikeout();
    }

    /**
     * Equality of the whole TextStyle decides reuse, so styles differing only in color or
     * underline become separate fonts.
     */
    public final boolean matches(TextStyle font) {
        if (layoutFont == null || font == null) {
            return false;
        }
        return layoutFont.equals(font);
    }

    public void setIndex(int index) {
        // A negative index is ignored and the previous value is kept.
        if (index < 0) {
            return;
        }
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * if font name is in property, return that name
     * 
     * @param fontName font name
     * @return mapped font name
     */
    static String mapFontName(String fontName) {
        // A name with no mapping entry passes through unchanged.
        String mappedName = fontMapping.get(fontName);
        if (mappedName == null) {
            mappedName = fontName;
        }
        return mappedName;
    }

    /**
     * writes an xml element to define a font
     * 
     * @param writer the target writer
     * @throws ReportException if writing fails
     */
    void write(XlsxWriter writer) throws ReportException {
        writer.startElement("font");

        writer.writeEmptyElement("sz");
        writer.writeAttribute("val", String.valueOf(fontSize));

        writer.writeEmptyElement("color");
        // Alpha is read before the mask strips it, and the rgb attribute is the alpha hex followed
        // by the 24-bit color hex.
        int a = ColorUtils.getAlpha(fontColor);
        fontColor = fontColor & 0xffffff;
        String aHex = XlsxShapeStyleWriter.toHexByte(a);
        String cHex = XlsxShapeStyleWriter.toHexColor(fontColor);
        writer.writeAttribute("rgb", aHex + cHex);

        writer.writeEmptyElement("name");
        writer.writeAttribute("val", fontName);

        // The u, strike, i and b flags are written only when set, after sz, color and name.
        if (underline) {
            writer.writeEmptyElement("u");
        }
        if (strikethrough) {
            writer.writeEmptyElement("strike");
        }
        if (italic) {
            writer.writeEmptyElement("i");
        }
        if (bold) {
            writer.writeEmptyElement("b");
        }
        writer.endElement(); // font
    }
}
