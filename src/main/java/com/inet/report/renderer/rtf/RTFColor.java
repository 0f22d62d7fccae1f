package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

/**
 * color definition/mapping of document renderers (RTF)
 */
public class RTFColor {

    final static byte[] CBPAT = BaseUtils.getBytes("\\cbpat");

    // special handling of color definition as it requires a prefixed color table (which is not aligned with the text to be rendered) doc writers will use this instance to annotate
    // needed color tables as long as they need to use colors to avoid multiple duplicate definitions of same color in RTF result;

    private static final byte[] COLTABBEG = BaseUtils.getBytes("{\\colortbl");

    private static final byte[] RED = BaseUtils.getBytes("\\red");

    private static final byte[] GREEN = BaseUtils.getBytes("\\green");

    private static final byte[] BLUE = BaseUtils.getBytes("\\blue");

    /**
     * No color defined.
     */
    public static final int COLOR_NOT_DEFINED = -1;

    /** Blue FILL_LAYER_COLOR value (Has the same value as vbBlue) */
    final static int VB_BLUE = 0xFF0000;

    /** Green FILL_LAYER_COLOR value (Has the same value as vbGreen) */
    final static int VB_GREEN = 0xFF00;

    /** Red FILL_LAYER_COLOR value (Has the same value as vbRed) */
    final static int VB_RED = 0xFF;

    /** Default color value */
    final static int DEFAULT_COLOR_VALUE = 0;

    private MemoryStream colorTable;

    private ArrayList<Integer> colorsUsed = null;

    /**
     * Index 0 of the color table is the empty entry written by the leading ';'; COLOR_NOT_DEFINED
     * takes list slot 0 so that list indexes line up with RTF color indexes.
     */
    RTFColor(MemoryStream colorTable, ArrayList<Integer> arrayList) {
        this.colorTable = colorTable;
        this.colorTable.write(COLTABBEG);
        this.colorTable.write(';');
        this.colorsUsed = arrayList;
        this.colorsUsed.add(new Integer(COLOR_NOT_DEFINED));
    }

    /**
     * Converts an ARGB color into an opaque RGB value.
     * 
     * @param color
     *            ARGB color
     * @return the RGB value, or {@link #COLOR_NOT_DEFINED} if the color is fully transparent
     */
    public static int getRGBColor(int color) {
        int alpha = ColorUtils.getAlpha(color);
        int rgb = 0;
        // Alpha 0 means fully transparent; partial alpha is flattened to an opaque color, full
        // alpha just drops the alpha byte.
        if (alpha == 0) {
            rgb = COLOR_NOT_DEFINED;
        } else if (alpha != 255) {
            rgb = ColorUtils.getOpaqueColor(COLOR_NOT_DEFINED, color);
        } else {
            rgb = color & 0xFFFFFF;
        }

        return rgb;
    }

    /**
     * This method returns the RTF color index for a AWT color. <br>
     * If the color isn't available, the color will added to the color table.
     *
     * @param color color
     * @param forceColor forceColor
     * @return the color index
     */
    int getColorID(int color, boolean forceColor) {
        // Without forceColor an undefined color returns -1 and adds no entry; with it the color
        // becomes 0 and is registered.
        if (color == COLOR_NOT_DEFINED) {
            if (forceColor) {
                color = DEFAULT_COLOR_VALUE;
            } else {
                return COLOR_NOT_DEFINED;
            }
        }
        Integer aMapColor = new Integer(color);
        // Each color is written once; repeats reuse the index of the first entry.
        int index = colorsUsed.indexOf(aMapColor);
        if (index == -1) {
            // Components are taken from bits 16–23 as blue and 0–7 as red, so 0x0000FF gives red
            // 255, green 0, blue 0.
            int blue = (color & VB_BLUE) >> 16;
            int green = (color & VB_GREEN) >> 8;
            int red = (color & VB_RED);
            colorTable.write(RED);
            colorTable.writeIntAsString(red);
            colorTable.write(GREEN);
            colorTable.writeIntAsString(green);
            colorTable.write(BLUE);
            colorTable.writeIntAsString(blue);
            colorTable.write(';');

            // The new index equals the list size before adding, matching the entry's position in
            // the written table.
            index = colorsUsed.size();
            colorsUsed.add(aMapColor);
        }
        return index;
    }

    /**
     * This method returns the RTF color index for a AWT color. <br>
     * If the color isn't available, the color will added to the color table.
     *
     * @param color color
     * @return the color index
     */
    public int getColorID(int color) {
        return getColorID(color, true);
    }
}
