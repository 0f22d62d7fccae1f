package com.inet.report.renderer.xlsx;

import com.inet.font.layout.TextStyle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Manages style formats for .xlsx documents.
 */
class StyleFactory {

    private Locale locale = Locale.US;
    private XlsxWriter writer;
    private CellDistribution renderDefault = CellDistribution.none;
    private ArrayList<CellStyle> formats;
    private ArrayList<Integer> fillColors;
    private HashMap<Integer, String> numFmtCodes;
    private HashMap<Object, Integer> keyIds;
    private ArrayList<XlsxFont> fonts;
    private ArrayList<StyleUtils> borders;

    /**
     * Ids below 164 belong to the built-in number formats of the spreadsheet format, so custom
     * codes are numbered from 164 upward. Each allocation hands out a fresh id: 164, 165, 166.
     */
    private int nextNumFmtId = 164; // numbering should start with 164
    private static final int[][] builtinFormatTable =
        new int[][] {
                     {1, 0, -1, 0, -1, -1, 1, 0, 1, 1},
                     {2, 0, -1, 2, 0, -1, 1, 0, 1, 1},
                     {3, 0, -1, 0, -1, 0, 1, 0, 1, 1},
                     {4, 0, -1, 2, 0, 0, 1, 0, 1, 1},
                     {9, 2, 1, 0, -1, -1, 1, 0, 1, 1},
                     {10, 2, 1, 2, 0, -1, 1, 0, 1, 1},
        };
    static final String[] timeSeparators = new String[] { ":", ":", ":", }; // id = 0,1,2
    static final String[] dateSeparators = new String[] { " ", "-", "-", " ", " " }; // id = 0,1,2,3,4
    static final String[] numFmtPrefixes = new String[] { "", "[$-2000000]" }; // id = 0,1

    StyleFactory(XlsxWriter writer) {
        this.writer = writer;
        locale = writer.getLocale();
        renderDefault = writer.getCellDistribution();
        formats = new ArrayList<>();
        fillColors = new ArrayList<>();
        fonts = new ArrayList<>();
        borders = new ArrayList<>();
        keyIds = new HashMap<>();
        numFmtCodes = new HashMap<>();
    }

    public int allocateNumFmtId() {
        return nextNumFmtId++;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @param code a style format
     * @return index in styleFormats
     */
    private int indexOfFormat(CellStyle code) {
        // Index 0 stands for no explicit format. A found format returns its list position plus
        // one, so the first stored format is 1.
        if (code == null) {
            return 0;
        }
        for (int i = 0; i < formats.size(); i++) {
            if (formats.get(i).isSameStyle(code)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * adds a new cell format and returns the new index
     * 
     * @param code the cell format
     * @return index in styleFormats
     */
    int addCellFormat(CellStyle code) {
        int styleIndex = indexOfFormat(code);
        if (styleIndex == -1) {
            // format not in list of styleFormats
            formats.add(code);
            // The new index equals the list size, which keeps the one-based numbering of
            // indexOfFormat.
            styleIndex = formats.size();
        }
        return styleIndex;
    }

    public int cellFormatCount() {
        return formats.size();
    }

    /**
     * writes a .xml-block that defines all cell formats
     * 
     * @throws ReportException if writing fails
     */
    void writeCellFormats() throws ReportException {
        for (int i = 0; i < formats.size(); i++) {
            CellStyle format = formats.get(i);
            writer.startElement("xf");

            // the element representing a single cell format
            writer.writeAttribute("xfId", String.valueOf(i + 1));
            writer.writeAttribute("borderId", String.valueOf(format.getBorderId()));
            writer.writeAttribute("fillId", String.valueOf(format.getIndent()));
            writer.writeAttribute("fontId", String.valueOf(format.getLineHeight()));
            writer.writeAttribute("numFmtId", String.valueOf(format.getFormatIndex()));
            if (format.getIndent() > 0) {
                writer.writeAttribute("applyFill", "1");
            }
            if (format.getLineHeight() > 0) {
                writer.writeAttribute("applyFont", "1");
            }
            if (format.getBorderId() > 0) {
                writer.writeAttribute("applyBorder", "1");
            }
            if (format.getFormatIndex() > 0) {
                writer.writeAttribute("applyNumberFormat", "1");
            }

            // Alignment is always written, even when it only says left and top.
            writer.writeAttribute("applyAlignment", "1");
            writer.writeEmptyElement("alignment"); // The horizontal alignment

            String halign = "left";
            int hMode = format.getAlignment();
            // Mode 3 is right, 2 center and 4 justify. Every other value, including 0, means left.
            if (hMode == 3) {
                halign = "right";
            } else if (hMode == 2) {
                halign = "center";
            } else if (hMode == 4) {
                halign = "justify";
            } else {
                format.getValueType();
            }

            int textDir = format.getRowIndex();

            String valign = "top"; // The vertical alignment

            // Justify is kept only for unrotated text.
            if (halign.equals("justify") && textDir != 0) {
                halign = "left";
            }
            // With text rotated 90 degrees, the horizontal choice moves to the vertical axis. Left
            // becomes bottom, center becomes vertical center and right stays top, and horizontal
            // is then left.
            if (textDir == 90) {
                if (halign.equals("center")) {
                    valign = "center";
                    halign = "left";
                } else if (halign.equals("right")) {
                    halign = "left";
                } else if (halign.equals("left")) {
                    valign = "bottom";
                }
            } else if (textDir == 270) {
                textDir = 180;
                if (halign.equals("left")) {
                    halign = "right";
                } else if (halign.equals("right")) {
                    valign = "bottom";
                } else if (halign.equals("center")) {
                    valign = "center";
                    halign = "right";
                }
            } else if (textDir == 180) {
                textDir = 0;
            }
            // support indents
            if (halign.equals("left") && textDir == 0) {
                Insets insets = format.getInsets();
                if (insets != null && insets.left > 0) {
                    writer.writeAttribute("indent", String.valueOf(insets.left));
                }
            }
            writer.writeAttribute("horizontal", halign);
            writer.writeAttribute("vertical", valign);

            // The test uses the unmapped value, so an input of 180 writes textRotation 0 and an
            // input of 0 writes nothing.
            if (format.getRowIndex() > 0) {
                writer.writeAttribute("textRotation", String.valueOf(textDir));
            }
            if (format.hasInlineText()) {
                writer.writeAttribute("wrapText", "1");
            }

            writer.endElement(); // xf
        }
    }

    /**
     * @param color a java.awt.color as int
     * @return index in fillColors
     */
    int addFillColor(int color) {
        // Any negative int counts as unset and maps to fill 0. This includes every color whose top
        // alpha bit is set.
        if (color < 0) { // color not set
            return 0;
        }
        Integer c = new Integer(color);
        int styleIndex = fillColors.indexOf(c);
        if (styleIndex == -1) { // color not in list of fillColors
            fillColors.add(c);
            styleIndex = fillColors.size() - 1;
        }
        // Fill ids 0 and 1 are reserved, so the first distinct color returns 2 and the next
        // returns 3. A repeated color returns its existing id.
        return styleIndex + 2; // 0 and 1 are reserved
    }

    /**
     * returns an ARGB int to fill a cell with
     * 
     * @param index the fill index
     * @return ARGB int
     */
    int getFillColor(int index) {
        // This is the inverse of addFillColor: id 3 reads list position 1. Ids 0 and 1 and unknown
        // ids yield -1.
        index -= 2; // 0 and 1 are reserved
        if (index >= 0 && fillColors != null && this.fillColorCount() >= index + 1) {
            return fillColors.get(index);
        }
        return -1;
    }

    public int fillColorCount() {
        return fillColors.size();
    }

    /**
     * writes a .xml-block that defines the fill properties
     * @throws ReportException if writing fails
     */
    void writeFills() throws ReportException {
        for (Integer rgb : fillColors) {
            // addFillColor never stores negative values, so no entry is skipped here and each list
            // position stays equal to its fill id minus 2.
            if (rgb.intValue() != -1) {
                int a = ColorUtils.getAlpha(rgb.intValue());
                int c = rgb.intValue() & 0xffffff;

                writer.startElement("fill");
                writer.startElement("patternFill"); // all fills will be solid
                writer.writeAttribute("patternType", "solid");

                writer.writeEmptyElement("fgColor");
                String aHex = XlsxShapeStyleWriter.toHexByte(a);
                String cHex = XlsxShapeStyleWriter.toHexColor(c);
                writer.writeAttribute("rgb", aHex + cHex);
                writer.endElement(); // patternFill
                writer.endElement(); // fill
            }
        }
    }

    /**
     * adds font to fonts list and returns index
     * 
     * @return index in fonts
     */
    int getOrAddFont(TextStyle font) {
        // Font id 0 is the default font. Stored fonts are numbered from 1 in insertion order, the
        // same order writeFonts emits them in.
        if (font == null) { // default font
            return 0;
        }
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).matches(font)) {
                return fonts.get(i).getIndex();
            }
        }
        // add font
        XlsxFont xlsxFont = new XlsxFont(font);
        fonts.add(xlsxFont);
        // The id is set after adding, so it equals the new list size, e.g. the third distinct font
        // gets 3.
        xlsxFont.setIndex(fonts.size());
        return fonts.size();
    }

    public int fontCount() {
        return fonts.size();
    }

    /**
     * writes all fonts
     * 
     * @throws ReportException if writing fails
     */
    void writeFonts() throws ReportException {
        for (XlsxFont font : fonts) {
            font.write(writer);
        }
    }

    /**
     * @param adornment the border definition
     * @return index in border
     */
    int getOrAddBorder(ExtendedAdornment adornment) {
        if (adornment == null) {
            return 0;
        }
        // An adornment without any border maps to 0, the reserved no-border id, just like null.
        if (!StyleUtils.isBorderSet(adornment)) {
            return 0;
        }

        for (int i = 0; i < borders.size(); i++) {
            if (borders.get(i).matches(adornment)) {
                return borders.get(i).getStyleIndex();
            }
        }

        // add border
        StyleUtils border = new StyleUtils(adornment);
        borders.add(border);
        border.setStyleIndex(borders.size()); // 1. border -> 1 (0 is reserved for no border)
        return borders.size();
    }

    public int borderCount() {
        return borders.size();
    }

    /**
     * writes all borders
     * 
     * @throws ReportException if writing fails
     */
    void writeBorders() throws ReportException {
        for (StyleUtils border : borders) {
            border.writeBorder(writer);
        }
    }

    /**
     * checks for a key and returns its style ID if found
     * 
     * @param key key the check for
     * @return key id
     */
    int getKeyId(Object key) {
        // Returns -1 for a null or unknown key. putKeyId stores only positive ids, so a hit is
        // always at least 1.
        if (keyIds.isEmpty() || key == null) {
            return -1;
        }
        Iterator<Object> iter = keyIds.keySet().iterator();
        for (; iter.hasNext();) {
            Object k = iter.next();
            if (k.equals(key)) {
                return keyIds.get(k);
            }
        }
        return -1;
    }

    /**
     * adds a key to the key/ID register
     * 
     * @param key key
     * @param id ID
     */
    void putKeyId(Object key, int id) {
        if (key == null || id <= 0) {
            return;
        }
        keyIds.put(key, id);
    }

    /**
     * saves the format-code of an up-to-now unknown number format
     */
    void addNumFmt(int numFmtId, String numFmtCode) {
        // Built-in ids and null or blank codes are dropped. A repeated id replaces the earlier
        // code.
        if (numFmtId < 164) {
            return;
        } else if (numFmtCode == null || numFmtCode.trim().length() == 0) {
            return;
        }
        numFmtCodes.put(numFmtId, numFmtCode);
    }

    public int numFmtCount() {
        return numFmtCodes.size();
    }

    /**
     * writes a .xml-block that defines all user defined number formats
     * 
     * @throws ReportException if writing fails
     */
    void writeNumFmts() throws ReportException {
        int userFmts = numFmtCount();
        // The numFmts block is omitted when no custom codes exist. Entries follow hash order, not
        // id order.
        if (userFmts > 0) {
            writer.startElement("numFmts");
            writer.writeAttribute("count", String.valueOf(userFmts));
            Set<Entry<Integer, String>> set = numFmtCodes.entrySet();
            for (Iterator<Entry<Integer, String>> iter = set.iterator(); iter.hasNext();) {
                Entry<Integer, String> entry = iter.next();

                String key = entry.getKey().toString();
                String value = entry.getValue();
                writer.writeEmptyElement("numFmt");
                writer.writeAttribute("numFmtId", key);
                writer.writeAttribute("formatCode", value);
            }
            writer.endElement(); // numFmts
        }
    }
}
