package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

/**
 * Keeps colorList parallel to the entries written to colorStream, so a color's list position is
 * the index written after \cbpat and similar tags.
 */
public class RtfColorTable {

    /**
     * The "cbpat" tag to set the background color
     */
    static final byte[] cbPatTag = BaseUtils.getBytes("\\cbpat");

    private static final byte[] colorTblTag = BaseUtils.getBytes("{\\colortbl");

    private static final byte[] redTag = BaseUtils.getBytes("\\red");

    private static final byte[] greenTag = BaseUtils.getBytes("\\green");

    private static final byte[] blueTag = BaseUtils.getBytes("\\blue");

    private MemoryStream colorStream;

    private ArrayList<Integer> colorList = null;

    /**
     * Creates a color table.
     * @param colorStream the stream where to add the colors
     * @param oldColorList list of color which are already in use
     */
    RtfColorTable( MemoryStream colorStream, ArrayList<Integer> oldColorList ) {
        this.colorStream = colorStream;
        colorStream.write(colorTblTag);
        colorStream.write(';');
        colorList = oldColorList;
        // add the auto color
        colorList.add(new Integer(-1));
    }

    /**
     * If the argb color is transparent, return -1, if it is opaque return the rgb part, otherwise 0.
     * Usage of this method only if transparency is not supported
     *
     * @param argb the color
     * @return the rgb values, -1 if transparent or 0 if partially transparent
     */
    public static int getOpaqueRgb( int argb ) {
        // handle alpha issue
        int alpha = ColorUtils.getAlpha(argb);
        int result;
        if (alpha == 0) {
            // transparent => no color
            result = -1;
        } else if (alpha == 255) {
            // opaque => rgb part
            result = argb & 0xFFFFFF;
        } else {
            // todo add mixed color -> but how we know the main color?
            result = 0;
        }
        return result;
    }

    /**
     * Add the color.
     * @param color the color for which the index is requested
     * @param allowAutoColor if false, the auto color -1 returns -1, otherwise it is replaced by 0
     * @return the index
     */
    int getColorIndex( int color, boolean allowAutoColor ) {
        if (color == -1) {
            if (allowAutoColor) {
                // With allowAutoColor, -1 maps to the auto color entry at index 0.
                return 0;
            } else {
                return -1;
            }
        }
        Integer colInteger = new Integer(color);
        // color was already added to the array list
        int index = colorList.indexOf(colInteger);
        if (index == -1) {
            // The low byte is read as red. 0x336699 is written as \red153\green102\blue51.
            int blue = color & 0x0FF0000;
            blue = blue >> 16;
            int green = color & 0x00FF00;
            green = green >> 8;
            int red = color & 0x0000FF;

            colorStream.write(redTag);
            colorStream.writeIntAsString(red);
            colorStream.write(greenTag);
            colorStream.writeIntAsString(green);
            colorStream.write(blueTag);
            colorStream.writeIntAsString(blue);

            colorStream.write(';');
            // The size is read before adding, so it equals the position of the new entry.
            index = colorList.size();
            colorList.add(colInteger);
        }

        return index;
    }

    /**
     * Searches a color in the table and adds it to the table if necessary. The auto color -1 is replaced by 0.
     *
     * @param argb the color
     * @return the index of the color
     */
    public int getColorIndexOrAdd( int argb ) {
        return getColorIndex(argb, true);
    }
}
