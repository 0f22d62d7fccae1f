/*
 * Turns a bar style, a label position code and a sign into a JFreeChart ItemLabelPosition: an
 * anchor on the bar, the point of the text tied to it and an optional rotation. The public methods
 * pick a helper by sign and by an instruction code. The helpers switch on the position codes 0 to
 * 3 named by the POSITION constants. barStyleIndex and barSubtypeIndex turn a style or a subtype
 * into those small ints. The class keeps no state, and each call builds a new position object. A
 * position code outside 0..3 yields null, except where the 3D case forces a centered label.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.StockStyle;

import org.jfree.ui.TextAnchor;

public final class LabelPositions
{
    /**
     * barStyleIndex returns these values: 2D styles take 0 to 2 and 3D styles take 3 to 5. The
     * instruction switches below test exactly these numbers.
     */
    public static final int STYLE2D = 0;
    public static final int STYLE3D = 3;
    public static final int STYLE2D_STACKED = 1;
    public static final int STYLE3D_STACKED = 4;
    public static final int STYLE2D_PERCENT = 2;
    public static final int STYLE3D_PERCENT = 5;
    public static final int POSITION_AT_TOP_OF_GREATEST_VALUE = 0;
    public static final int POSITION_AT_BOTTOM_OF_GREATEST_VALUE = 1;
    public static final int POSITION_MIDDLE = 2;
    public static final int POSITION_BOTTOM = 3;

    /**
     * reverseOrder picks the sideways layout, with anchors at 3 and 9 o'clock, instead of the 12
     * and 6 o'clock layout. Neither path is 3D, so the position code is honoured and only code 2
     * centers.
     */
    public static final ItemLabelPosition anchoredPosition(boolean reverseOrder, int position, boolean positive)
    {
        if (reverseOrder)
        {
            return horizontalPosition(position, positive);
        }
        return outsidePositionAt(position, positive);
    }

    /**
     * Dispatches on sign alone and passes position and instruction through. Across the four
     * *LabelPosition methods, the flag handed to the helpers is true in every bar* helper and
     * false in every stackedBar* helper, whatever the sign.
     */
    public static final ItemLabelPosition bar2DLabelPosition(boolean positive, int position, int instruction)
    {
        if (positive)
        {
            return bar2DPositivePosition(position, instruction);
        }
        return bar2DNegativePosition(position, instruction);
    }

    public static final ItemLabelPosition bar3DLabelPosition(boolean positive, int position, int instruction)
    {
        if (positive)
        {
            return bar3DPositivePosition(position, instruction);
        }
        return bar3DNegativePosition(position, instruction);
    }

    public static final ItemLabelPosition stackedBar2DLabelPosition(boolean positive, int position, int instruction)
    {
        if (positive)
        {
            return stackedBar2DPositivePosition(position, instruction);
        }
        return stackedBar2DNegativePosition(position, instruction);
    }

    public static final ItemLabelPosition stackedBar3DLabelPosition(boolean positive, int position, int instruction)
    {
        if (positive)
        {
            return stackedBar3DPositivePosition(position, instruction);
        }
        return stackedBar3DNegativePosition(position, instruction);
    }

    /**
     * Instructions 0 to 5 all get the sideways layout; only a value outside that range falls back
     * to outsidePosition. Example: instruction 4 with position 0 gives OUTSIDE3 with the text's
     * CENTER_LEFT at the anchor.
     */
    private static final ItemLabelPosition bar2DPositivePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return horizontalBarPosition(position, false, true);
            default:
                return outsidePosition(position, true);
        }
    }

    /**
     * The stacked and percent values 1, 2, 4 and 5 go to stackedPosition without rotation; 0, 3
     * and any other value use outsidePosition.
     */
    private static final ItemLabelPosition bar2DNegativePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 1:
            case 2:
            case 4:
            case 5:
                return stackedPosition(position, false, true);
            default:
                return outsidePosition(position, true);
        }
    }

    /**
     * For the plain values 0 and 3, horizontalBarPosition gets threeD set, which overrides the
     * position to centered. Stacked and percent values go to mixedPosition, which also centers but
     * rotates codes 2 and 3.
     */
    private static final ItemLabelPosition bar3DPositivePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 0:
            case 3:
                return horizontalBarPosition(position, true, true);
            case 1:
            case 2:
            case 4:
            case 5:
                return mixedPosition(position, true);
            default:
                return outsidePosition(position, true);
        }
    }

    /**
     * Plain values 0 and 3 use the rotated outside layout. Stacked and percent values use
     * stackedPosition with outside set, which keeps code 0 unrotated past the end and rotates the
     * other codes.
     */
    private static final ItemLabelPosition bar3DNegativePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 0:
            case 3:
                return rotatedOutsidePosition(position, true);
            case 1:
            case 2:
            case 4:
            case 5:
                return stackedPosition(position, true, true);
            default:
                return outsidePosition(position, true);
        }
    }

    /**
     * Same routing as bar2DPositivePosition but with a false flag, so horizontalBarPosition uses
     * the 9 o'clock side: position 0 gives OUTSIDE9 with CENTER_RIGHT text.
     */
    private static final ItemLabelPosition stackedBar2DPositivePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return horizontalBarPosition(position, false, false);
            default:
                return outsidePosition(position, false);
        }
    }

    /**
     * Mirrors bar2DNegativePosition with a false flag, so code 0 lands at OUTSIDE6 with the text's
     * TOP_CENTER tied there.
     */
    private static final ItemLabelPosition stackedBar2DNegativePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 1:
            case 2:
            case 4:
            case 5:
                return stackedPosition(position, false, false);
            default:
                return outsidePosition(position, false);
        }
    }

    /**
     * Mirrors bar3DPositivePosition with a false flag; the 3D override still centers codes for
     * instructions 0 and 3.
     */
    private static final ItemLabelPosition stackedBar3DPositivePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 0:
            case 3:
                return horizontalBarPosition(position, true, false);
            case 1:
            case 2:
            case 4:
            case 5:
                return mixedPosition(position, false);
            default:
                return outsidePosition(position, false);
        }
    }

    /**
     * Mirrors bar3DNegativePosition with a false flag; for instructions 0 and 3, code 3 anchors at
     * OUTSIDE12 with TOP_RIGHT text.
     */
    private static final ItemLabelPosition stackedBar3DNegativePosition(int position, int instruction)
    {
        switch (instruction)
        {
            case 0:
            case 3:
                return rotatedOutsidePosition(position, false);
            case 1:
            case 2:
            case 4:
            case 5:
                return stackedPosition(position, true, false);
            default:
                return outsidePosition(position, false);
        }
    }

    /**
     * Always uses the true-flag layout, so position 0 puts the text's bottom on the point above
     * the 12 o'clock end.
     */
    public static final ItemLabelPosition outsideEndPosition(int position)
    {
        return outsidePosition(position, true);
    }

    /**
     * With a true flag, code 0 ties the text's bottom to the point outside the 12 o'clock end, so
     * the text sits beyond it. Code 1 ties the text's top to that same point instead. Code 3 ties
     * it inside the 6 o'clock end. A false flag swaps 12 with 6 and top with bottom. Code 2
     * centers whatever the flag, and any other code returns null.
     */
    private static final ItemLabelPosition outsidePosition(int position, boolean positive)
    {
        ItemLabelPosition result = null;
        switch (position)
        {
            case 0:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER);
                }
                break;
            case 1:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_CENTER);
                }
                break;
            case 2:
                result = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER);
                break;
            case 3:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
                }
                break;
        }

        return result;
    }

    /**
     * Code 0 matches outsidePosition. Codes 1 to 3 add a rotation of -π/2 radians about the given
     * rotation anchor. Codes 1 and 2 ignore the flag, while code 3 switches both the end and the
     * text side when the flag is false.
     */
    private static final ItemLabelPosition rotatedOutsidePosition(int position, boolean positive)
    {
        ItemLabelPosition result = null;
        switch (position)
        {
            case 0:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER);
                }
                break;
            case 1:
                result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -1.5707963267948966D);
                break;
            case 2:
                result = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -1.5707963267948966D);
                break;
            case 3:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -1.5707963267948966D);
                }
                break;
        }

        return result;
    }

    /**
     * Sideways layout: a true flag anchors at the 3 o'clock side, a false flag at 9. Codes 0 and 1
     * place the label outside the end, code 3 places it inside the opposite end, and code 2
     * centers it.
     */
    private static final ItemLabelPosition horizontalBarPosition(int position, boolean threeD, boolean positive)
    {
        ItemLabelPosition result = null;
        if (threeD)
        {
            // Replacing the code before the switch means any 3D call is centered, even for a code
            // outside 0..3 that would otherwise give null.
            position = 2;
        }
        switch (position)
        {
            case 0:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT);
                }
                break;
            case 1:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_RIGHT);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_LEFT);
                }
                break;
            case 2:
                result = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER);
                break;
            case 3:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.INSIDE9, TextAnchor.CENTER_LEFT);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT);
                }
                break;
        }

        return result;
    }

    /**
     * Code 0 always goes unrotated beyond the end chosen by the flag. Other codes use the rotated
     * or the plain outside layout, chosen by outside. Example: position 1 with outside and
     * positive set gives OUTSIDE12 with TOP_CENTER text, rotated.
     */
    private static final ItemLabelPosition stackedPosition(int position, boolean outside, boolean positive)
    {
        ItemLabelPosition result = null;

        if (position == 0)
        {
            if (positive)
            {
                result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
            }
            else
            {
                result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER);
            }
        }
        else if (outside)
        {
            result = rotatedOutsidePosition(position, positive);
        }
        else
        {
            result = outsidePosition(position, positive);
        }

        return result;
    }

    /**
     * Codes 0 and 1 pass threeD, so both collapse to the unrotated centered label. Codes 2 and 3
     * both become the rotated centered label, because 2 is passed instead of the code. Any other
     * code gives null.
     */
    private static final ItemLabelPosition mixedPosition(int position, boolean positive)
    {
        ItemLabelPosition result = null;
        switch (position)
        {
            case 0:
            case 1:
                result = horizontalBarPosition(position, true, positive);
                break;
            case 2:
            case 3:
                result = rotatedOutsidePosition(2, positive);
                break;
        }

        return result;
    }

    /**
     * Maps 11, 12 and 13 to 1, 2 and 3; every other value, negatives included, gives 0.
     */
    public static final int barSubtypeIndex(int subtype)
    {
        switch (subtype)
        {
            case 11:
                return 1;
            case 12:
                return 2;
            case 13:
                return 3;
        }

        return 0;
    }

    /**
     * BAR2D is tested first, and stock and continuous-bar styles count as 2D. A style matching
     * none of the six BarStyle constants also gives 0, so it cannot be told apart from BAR2D. A
     * null style throws NullPointerException at the first equals call.
     */
    public static final int barStyleIndex(ChartStyle chartStyle)
    {
        if ((chartStyle.equals(BarStyle.BAR2D)) || ((chartStyle instanceof StockStyle)) || ((chartStyle instanceof ContinuousBarStyle)))
        {
            return 0;
        }
        if (chartStyle.equals(BarStyle.BAR3D))
        {
            return 3;
        }
        if (chartStyle.equals(BarStyle.BAR2D_STACKED))
        {
            return 1;
        }
        if (chartStyle.equals(BarStyle.BAR3D_STACKED))
        {
            return 4;
        }
        if (chartStyle.equals(BarStyle.BAR2D_PERCENT))
        {
            return 2;
        }
        if (chartStyle.equals(BarStyle.BAR3D_PERCENT))
        {
            return 5;
        }
        return 0;
    }

    /**
     * Public non-3D path into the sideways layout, so the position code is honoured.
     */
    public static final ItemLabelPosition horizontalPosition(int index, boolean positive)
    {
        return horizontalBarPosition(index, false, positive);
    }

    /**
     * Case 0 builds the same anchors outsidePosition would, and codes 1 to 3 delegate to it, so
     * the two agree for 0..3; any other index gives null.
     */
    public static final ItemLabelPosition outsidePositionAt(int index, boolean positive)
    {
        ItemLabelPosition result = null;
        switch (index)
        {
            case 0:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER);
                }
                break;
            case 1:
            case 2:
            case 3:
                result = outsidePosition(index, positive);
        }

        return result;
    }

    /**
     * reverseOrder picks the 3 and 9 o'clock anchors of verticalRotatedPosition, otherwise the 12
     * and 6 o'clock anchors of horizontalRotatedPosition; both rotate every result by -π/2.
     */
    public static final ItemLabelPosition rotatedPosition(boolean reverseOrder, int position, boolean positive)
    {
        if (reverseOrder)
        {
            return verticalRotatedPosition(position, positive);
        }
        return horizontalRotatedPosition(position, positive);
    }

    /**
     * Uses the same anchor points as horizontalBarPosition for each code and flag, but ties the
     * text at TOP_CENTER or BOTTOM_CENTER and rotates it; code 2 ignores the flag.
     */
    public static final ItemLabelPosition verticalRotatedPosition(int position, boolean positive)
    {
        ItemLabelPosition result = null;

        switch (position)
        {
            case 0:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -1.5707963267948966D);
                }
                break;
            case 1:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -1.5707963267948966D);
                }
                break;
            case 2:
                result = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -1.5707963267948966D);
                break;
            case 3:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.INSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.INSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -1.5707963267948966D);
                }
                break;
        }

        return result;
    }

    /**
     * Ties the text at its left or right side and rotates it. Code 3 anchors at the end opposite
     * code 0, and matches code 3 of rotatedOutsidePosition for both flag values.
     */
    public static final ItemLabelPosition horizontalRotatedPosition(int position, boolean positive)
    {
        ItemLabelPosition result = null;
        switch (position)
        {
            case 0:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, -1.5707963267948966D);
                }
                break;
            case 1:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -1.5707963267948966D);
                }
                break;
            case 2:
                result = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -1.5707963267948966D);
                break;
            case 3:
                if (positive)
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -1.5707963267948966D);
                }
                else
                {
                    result = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -1.5707963267948966D);
                }
                break;
        }

        return result;
    }
}
