package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class to Hold grid line information
 *
 *
 */
public class CrossTabGridLineFormat implements Serializable, Cloneable {

    private static final long serialVersionUID = -4858857143100859556L;

    /**
     * Field defaults (width 1) differ from DEFAULT_WIDTH (20); only initDefaultGridLineStyle
     * applies the latter.
     */
    public int width = 1;

    public int style = 1;

    public int color = 0;

    // Symbol Names
    final static String GRIDLINESTYLEBOOL_SYMBOL = "gridLineStyleBool";

    final static String GRIDLINESTYLEINT_SYMBOL = "gridLineStyleInt";

    final static String GRIDLINEFORMAT_SYMBOL = "gridLineFormat";

    // Symbol IDs
    final static int GRIDLINESTYLEBOOL = 462;

    final static int GRIDLINESTYLEINT = 463;

    final static int GRIDLINEFORMAT = 464;

    // Actual defaults

    final static int DEFAULT_STYLE = 1;

    final static int DEFAULT_WIDTH = 20;

    final static int DEFAULT_COLOR = 0;

    /**
 * The vertical line between the row labels and the cells
 */
    public final static int ROW_LABELS_VERTICAL_LINE = 0;

    /**
 * The horizontal line between the row labels and the cells
 */
    public final static int ROW_LABELS_HORIZONTAL_LINE = 1;

    /**
 * The top border of the row labels
 */
    public final static int ROW_LABELS_TOP_BORDER = 2;

    /**
 * The bottom border of the row labels and cells
 */
    public final static int ROW_LABELS_BOTTOM_BORDER = 3;

    /**
 * The left border of the row labels
 */
    public final static int ROW_LABELS_LEFT_BORDER = 4;

    /**
 * The right border of the row labels
 */
    public final static int ROW_LABELS_RIGHT_BORDER = 5;

    /**
 * The vertical line between the column labels and the cells
 */
    public final static int COL_LABELS_VERTICAL_LINE = 6;

    /**
 * The horizontal line between the column labels and cells
 */
    public final static int COL_LABELS_HORIZONTAL_LINE = 7;

    /**
 * The top border of the column labels
 */
    public final static int COL_LABELS_TOP_BORDER = 8;

    /**
 * The bottom border of the column labels
 */
    public final static int COL_LABELS_BOTTOM_BORDER = 9;

    /**
 * The left border of the column labels
 */
    public final static int COL_LABELS_LEFT_BORDER = 10;

    /**
 * The right border of the column labels
 */
    public final static int COL_LABELS_RIGHT_BORDER = 11;

    /**
 * The vertical line between the cells
 */
    public final static int CELLS_VERTICAL_LINE = 12;

    /**
 * The horizontal line between the cells
 */
    public final static int CELLS_HORIZONTAL_LINE = 13;

    /**
 * The bottom border of the cells
 */
    public final static int CELLS_BOTTOM_BORDER = 14;

    /**
 * The right border of the cells
 */
    public final static int CELLS_RIGHT_BORDER = 15;

    /**
     * Fills exactly 16 entries, one per line position constant 0..15, and only when the list is
     * empty; a partially filled list is left untouched.
     */
    static void initDefaultGridLineStyle(final ArrayList<CrossTabGridLineFormat> gridLineStyle) {
        if (gridLineStyle.size() == 0) {
            for (int i = 0; i < 16; ++i) {
                CrossTabGridLineFormat gridLineFormat = new CrossTabGridLineFormat();
                gridLineFormat.style = DEFAULT_STYLE;
                gridLineFormat.color = DEFAULT_COLOR;
                gridLineFormat.width = DEFAULT_WIDTH;
                gridLineStyle.add(gridLineFormat);
            }
        }
    }

    /**
 * {@inheritDoc}
 */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Must agree with the values used by initDefaultGridLineStyle, because printStyleXML2 omits
     * entries that match them.
     */
    static boolean isDefaultGridLineStyle(int style, int width, int color) {
        if (style != DEFAULT_STYLE) {
            return false;
        }
        if (width != DEFAULT_WIDTH) {
            return false;
        }
        if (color != DEFAULT_COLOR) {
            return false;
        }
        return true;
    }

    /**
 * {@inheritDoc}
 */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal formats hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + color;
        result = prime * result + style;
        result = prime * result + width;
        return result;
    }

    /**
 * {@inheritDoc}
 */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CrossTabGridLineFormat other = (CrossTabGridLineFormat)obj;
        if (color != other.color)
            return false;
        if (style != other.style)
            return false;
        if (width != other.width)
            return false;
        return true;
    }

    /**
 * {@inheritDoc}
 */
    @Override
    public String toString() {
        return "GridLineFormat: width " + width + ", style " + style + ", color " + color;
    }

    /**
 * Read individual CrossTabGridLineFormat property values as separate entries.
 */
    @SuppressWarnings({"unchecked"})
    static void readStyle(final int blockID, final String value, final ObjectList entryList) {
        // Values for the boolean symbol become Boolean and for the int symbol become Integer; any
        // other block ID is ignored. A non-numeric int value throws NumberFormatException.
        switch (blockID) {
        case GRIDLINESTYLEBOOL:
            entryList.addElement(Boolean.valueOf(value));
            break;

        case GRIDLINESTYLEINT:
            entryList.addElement(new Integer(value));
            break;

        default:
            // Ignore.
            break;
        }
    }

    static void readFormat(final int blockID, final String value, final IntList entryList) {
        switch (blockID) {
        case GRIDLINEFORMAT:
            // Non-numeric text throws NumberFormatException from parseInt.
            entryList.addElement(Integer.parseInt(value));
            break;

        default:
            // Ignore.
            break;
        }
    }

    /**
     * Registers the symbol names with their numeric IDs so readers can map names to the block IDs
     * handled above.
     */
    static void symbols(final StringIntMap table) {
        table.put(GRIDLINESTYLEBOOL_SYMBOL, GRIDLINESTYLEBOOL);
        table.put(GRIDLINESTYLEINT_SYMBOL, GRIDLINESTYLEINT);
        table.put(GRIDLINEFORMAT_SYMBOL, GRIDLINEFORMAT);
    }

    static void printStyleXML2(final StringBuilder sb, final int level, ArrayList<CrossTabGridLineFormat> gridLineStyles) {
        String indent = com.inet.report.BaseUtils.getIndent(level);
        // The list index is written as the id, so a reader maps each entry back to its line
        // position; default entries are skipped and must be restored from defaults when loading.
        for (int i = 0; i < gridLineStyles.size(); i++) {
            CrossTabGridLineFormat gridLineFormat = gridLineStyles.get(i);
            if (isDefaultGridLineStyle(gridLineFormat.style, gridLineFormat.width, gridLineFormat.color)) {
                continue;
            }
            sb.append(indent + "<" + "GridLineStyle" + " ");
            sb.append(AbstractLineElement.LineProperties.Id.name().toLowerCase() + "=" + "\""
                    + CoderXML.printInteger(i) + "\"" + " ");
            sb.append(AbstractLineElement.LineProperties.Style.name().toLowerCase() + "=" + "\""
                    + CoderXML.printInteger(gridLineFormat.style) + "\"" + " ");
            sb.append(AbstractLineElement.LineProperties.LineWidth.name().toLowerCase() + "=" + "\""
                    + CoderXML.printInteger(gridLineFormat.width) + "\"" + " ");
            sb.append(AbstractLineElement.LineProperties.Color.name().toLowerCase() + "=" + "\""
                    + CoderXML.printInteger(gridLineFormat.color) + "\"");
            sb.append("/>\n");
        }
    }
}
