package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserException;
import com.inet.report.parser.XmlTag;
import com.inet.report.util.AttributeIds;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A crosstab report element. It is built from rows, columns and the cells at their
 * intersections; row 0 and column 0 hold the grand totals.
 */
public class CrossTab extends Element implements ReferenceHolder, ObjectInputValidation, HyperlinkProperties  {

    /**
     * Being transient, this flag is not written by Java serialization, so a deserialized instance
     * holds false rather than the initial true, because field initializers do not run for
     * serializable classes.
     */
    transient boolean valid = true;

    /**
     * The three part arrays start as null and are replaced by a new, exactly sized array on every
     * append or removal, so their length is always the part count. Lower row indices lie below
     * higher ones (row i starts at the bottom edge of row i + 1), and lower column indices lie to
     * the right of higher ones, so the last row is the topmost and the last column the leftmost.
     */
    CrossTabRow rows[] = null;
    CrossTabColumn columns[] = null;
    CrossTabCell cells[] = null;

    /**
     * Created once in the constructor; every change to the row or column layout calls its
     * updateLayout, and setX and setY move it together with the grid.
     */
    private CrossTabDescriptionSection descriptionSection;

    /**
     * Defaults to true, which matches the typedDefaults entry for token 448, so the property is
     * only written to XML after it has been switched off.
     */
    private boolean showGrid = true;

    /**
     * Each of the following booleans is paired with a formula field; the isXxx methods pass both
     * to evaluateBooleanProperty, and the formula setters release the previous formula before
     * registering the new one.
     */
    private boolean suppressEmptyColumns;
    FormulaField suppressEmptyColumnsFormula;
    private boolean suppressEmptyRows;
    FormulaField suppressEmptyRowsFormula;
    private boolean suppressColumnGrandTotals;
    FormulaField suppressColumnGrandTotalsFormula;
    private boolean suppressRowGrandTotals;
    FormulaField suppressRowGrandTotalsFormula;
    private boolean rowTotalOnTop;
    FormulaField rowTotalOnTopFormula;
    private boolean columnTotalOnLeft;
    FormulaField columnTotalOnLeftFormula;
    private boolean repeatRowLabels;
    /**
     * When set, row labels are not placed side by side: each group row gets its own label inside
     * its own row band, offset to the right by its row index times indentRowLabelSize.
     */
    boolean indentRowLabel;
    int indentRowLabelSize;
    private boolean keepColumnsTogether;

    /**
     * These four listeners are created once per crosstab and registered on every row and column
     * label, total text and cell field element, both when parts are appended and when a parsed or
     * deserialized crosstab is rebuilt.
     */
    CrossTabResizeListener columnListener;
    CrossTabRowResizeListener rowListener;
    CrossTabCellResizeListener cellListener;
    CrossTabVetoListener vetoListener;

    /**
     * Filled by calculateLabelSizes; the row arrays have one entry per row, the column arrays one
     * entry fewer than there are columns.
     */
    int rowPadding[];
    int rowSpan[];

    int columnPadding[];
    int columnSpan[];

    HashMap rowIndexMap;

    ObjectList rowList;
    ObjectList columnList;
    ObjectList cellList;

    IntList rowIdList;

    ObjectList summaryList;
    ObjectList elementList;
    HashMap columnIndexMap;
    /**
     * Storage for the grid line formats: getCrossTabGridLineFormat counts one format per three
     * entries in gridLineFormats, and setCrossTabGridLineFormat and parseGridLine refill both
     * lists through CrossTabGridLineFormat.
     */
    IntList gridLineIds;
    ObjectList gridLineFormats;

    int searchIndex;
    int searchCount;

    int lastRowIndex;
    int lastColumnIndex;

    boolean dirty;

    boolean forceLayout = false;

    boolean wrapEnabled = true;

    /**
     * The default sizes include a margin on both sides and are recomputed by setMarginX and
     * setMarginY. With the initial margin of 100 a new column is 810 + 200 = 1010 wide, a new row
     * 230 + 200 = 430 high and a row label area 2036 + 200 = 2236 wide. The margin fields must
     * stay declared before these lines, because a field initializer reads the earlier fields in
     * declaration order and would otherwise see 0.
     */
    int defaultIndent = 28;
    private int defaultMarginX = 100;
    private int defaultMarginY = 100;
    int defaultColumnWidth = 810 + 2 * defaultMarginX;
    int defaultColumnHeight = 230 + 2 * defaultMarginY;
    int defaultRowHeight = 230 + 2 * defaultMarginY;
    int defaultRowWidth = 2036 + 2 * defaultMarginX;
    int minRowSpace = 30;
    int minColumnSpace = 30;

    /**
     * Collected while parsing: the SummaryFields tag resets it to null and each SummaryField tag
     * appends a newly created field.
     */
    protected SummaryField summaryFields[];

    /**
     * Reset to 0 by parseCell each time a parsed cell is created.
     */
    protected int summaryIndex;

    /**
     * Holds only the non-zero default values; the XML writers compare each property against its
     * token here and skip values that equal the default.
     */
    static TypedValueMap typedDefaults;

    static {
        typedDefaults = new TypedValueMap();
        typedDefaults.put(448, new Boolean( true ) ); //showGrid
        typedDefaults.put(474, new Boolean( true ) ); //wrapEnabled
    }

    /**
     * Creates the listeners bound to this crosstab, the empty lists and the description section.
     * The part arrays stay null until createRow, createColumn or createCell first runs, which is
     * why getMarginX and getMarginY fall back to the default margins while cells is still null.
     */
    CrossTab(ReportContext2 rc, Section s) {
        super(49, rc, s);
        columnListener = new CrossTabResizeListener(this);
        rowListener = new CrossTabRowResizeListener(this);
        cellListener = new CrossTabCellResizeListener(this);
        vetoListener = new CrossTabVetoListener(this);
        rowIndexMap = new HashMap();
        columnIndexMap = new HashMap();
        rowList = new ObjectList();
        columnList = new ObjectList();
        cellList = new ObjectList();
        rowIdList = new IntList();
        summaryList = new ObjectList();
        elementList = new ObjectList();
        gridLineIds = new IntList();
        gridLineFormats = new ObjectList();
        descriptionSection = new CrossTabDescriptionSection(this);
    }

    public CrossTabDescriptionSection getDescriptionSection() {
        return descriptionSection;
    }

    /***
    * Drops the column from the Crosstab
    *
    * \param index index of the column to drop. 1 = the first visible column. 0 = grand total column.
    *
    * \exception ReportException grand total columns cannot be dropped.
    */
    public void dropColumn( int index ) throws ReportException {
        if( index < 0 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "index", index);
        if( index == 0 )
            throw new ReportException("CantDropGrandTotal", 1055 );
        // shift is the vertical space freed in the header. When cell margins are shown it starts
        // at 2 * marginY; with more than two columns it becomes the dropped label's height plus
        // that margin. With only the grand total and one group column it is 0, mirroring
        // appendColumn, which adds no height for the first group column.
        int shift = getShowCellMargins() ? 2*getMarginY() : 0;
        shift = columns.length > 2 ? columns[ index ].fieldElement.height + shift : 0;
        int size = columns[ index ].width;
        // Columns with a lower index lie to the right, so they move left by the dropped width.
        // Each group column's label spans from the leftmost column to its own right edge and
        // therefore shrinks by the same width; column 0 (i - 1 == 0) is skipped because the grand
        // total has no group label.
        for( int i = index; i > 0; i-- ) {
            columns[ i - 1 ].x -= size;
            columns[ i - 1 ].totalText.x -= size;
            if( i > 1 )
                columns[ i - 1 ].fieldElement.width -= size;
            columns[ i - 1  ].totalText.height -= shift;
            columns[ i - 1 ].height -= shift;
        }
        // The whole body below the header moves up by the freed header height.
        shiftCells( 0, -shift );
        shiftRowContents( 0, -shift );
        // Columns with a higher index lie further left and keep their x, but their labels and
        // total texts move up and their heights shrink by the freed header height.
        for( int i = columns.length - 1; i > index; i-- ) {
            columns[ i ].fieldElement.y -= shift;
            columns[ i ].totalText.y -= shift;
            columns[ i ].height -= shift;
        }
        // Iterating backwards keeps the indices of unvisited cells valid while removeCell rebuilds
        // the array. This must run before removeColumn, because the match compares against
        // columns[index].
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].column == columns[ index ] ) {
                removeCell( i );
            }
        }
        // Cells right of the dropped column move left by its width, together with their field
        // elements.
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].x > columns[ index ].x ) {
                cells[ i ].x -= size;
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int j = 0; j < fe.length; j++ )
                    fe[ j ].x -= size;
            }
        }
        this.width -= columns[ index ].width;
        this.height -= shift;

        // The column's references and its group field usage are released before it leaves the
        // array.
        columns[ index ].resetReferences();
        Fields.updateFieldUsage(reportContext.getEngine(), columns[index].field, 2);
        removeColumn( index );

        // The outermost columns take their insets from their neighbours, so both are recomputed
        // after the removal.
        updateColumnInsets( columns[ 0 ] );
        updateColumnInsets( columns[ columns.length - 1 ] );
    }

    /***
    * Drops the row from the Crosstab.
    *
    * \param index index of the row to drop. 1 = the first visible row. 0 = grand total row.
    *
    * \exception ReportException grand total rows cannot be dropped.
    */
    public void dropRow( int index ) throws ReportException {
        if( index < 0 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "index", index);
        if( index == 0 )
            throw new ReportException("CantDropGrandTotal", 1055 );
        int size;
        // In indent mode the label area must still fit the widest remaining label plus its
        // indentation. idx is the index each row will have after the removal. Example: indent size
        // 200, marginX 100, a remaining row moving to index 1 with a 1000 wide label needs 1000 +
        // 200 + 200 = 1400; with rows[0].width 2600 the area shrinks by 1200. When no group row
        // would remain the area returns to defaultRowWidth.
        if( getIndentRowLabel() ) {
            int max = 0;
            for( int i = rows.length - 1; i > 0; i-- ) {
                int idx = i > index ? i - 1 : i;
                if( i != index && max < rows[ i ].fieldElement.width + idx * getIndentRowLabelSize() + 2 * getMarginX() )
                    max = rows[ i ].fieldElement.width + idx * getIndentRowLabelSize() + 2 * getMarginX();
            }
            if( rows[ 0 ].width > max && rows.length > 2 ) {
                size = rows[ 0 ].width - max;
            } else {
                size = rows[ 0 ].width - defaultRowWidth;
            }
        } else {
            // Side by side labels free exactly the dropped label plus its two margins; when it is
            // the only group row, the label area keeps its width.
            size = rows.length > 2 ? rows[ index ].fieldElement.width + 2 * getMarginX() : 0;
        }
        int shift = rows[ index ].height;
        // Rows with a lower index lie below and move up by the dropped height. In indent mode each
        // label moves up with its row and, once the grand total is reached, its total text is
        // widened to the full row width minus margins. Otherwise the labels, which run from the
        // top row down, lose the dropped height.
        for( int i = index; i > 0; i-- ) {
            rows[ i - 1 ].y -= shift;
            rows[ i - 1 ].totalText.y -= shift;
            rows[ i - 1 ].width -= size;
            if( indentRowLabel ) {
                rows[ i ].fieldElement.y -= shift;
                if( i == 1 ) rows[ i - 1 ].totalText.width = rows[ i - 1 ].width - 2 * getMarginX();
            } else {
                rows[ i ].fieldElement.height -= shift;
                rows[ i - 1 ].totalText.width -= size;
            }
        }
        // Rows above the dropped one keep their y; their labels move left by one indentation step
        // or by the freed label width, and their widths shrink.
        for( int i = rows.length - 1; i > index; i-- ) {
            rows[ i ].fieldElement.x -= getIndentRowLabel() ? getIndentRowLabelSize() : size;
            rows[ i ].totalText.x -= size;
            rows[ i ].width -= size;
        }
        // Backwards iteration keeps indices valid while removeCell rebuilds the array; cells below
        // the dropped row then move up by its height.
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].row == rows[ index ] ) {
                removeCell( i );
            }
        }
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].y > rows[ index ].y ) {
                cells[ i ].y -= shift;
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int j = 0; j < fe.length; j++ )
                    fe[ j ].y -= shift;
            }
        }
        // The freed label width moves every cell and column left.
        shiftCells( -size, 0 );
        shiftColumns( -size, 0 );
        this.width -= size;
        this.height -= shift;

        rows[ index ].resetReferences();
        Fields.updateFieldUsage(reportContext.getEngine(), rows[index].field, 2);
        removeRow( index );

        updateRowInsets( rows[ 0 ] );
        updateRowInsets( rows[ rows.length - 1 ] );
    }

    /**
     * Sets a row's height, never below the space its summary elements need, and restacks the rows
     * below it. The minimum is summaries * (minRowSpace + top inset + bottom inset) + 2 * marginY;
     * with 2 summaries, no insets and marginY 100 it is 2 * 30 + 200 = 260. Nothing happens while
     * no cell exists.
     */
    void setRowHeight(CrossTabRow row, int height) {
        if( cells == null || cells[ 0 ] == null )
            return;
        int index = indexOfRow( row );

        int margin1 = getMarginY() + row.topInset;
        int margin2 = getMarginY() + row.bottomInset;
        int minHeight = cells[ 0 ].getFieldElementArray().length * ( minRowSpace + rows[ index ].topInset + rows[ index ].bottomInset) + 2*getMarginY();
        if( height < minHeight ) height = minHeight;
        // Each cell of the row takes the new height and its elements are restacked from the cell
        // top. Every element grows by a share of the free space in proportion to its current
        // height: with two 115 high elements, height 660, marginY 100 and no insets, the free
        // space is 660 - 230 - 200 = 230 and the factor 230 / 115 = 2, so each grows by 115. The
        // compound assignment truncates the double result to int.
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].row == rows[ index ] ) {
                cells[ i ].height = height;
                Element sub[] = cells[ i ].getSubElements();
                int posY = getMarginY();
                int totHeight = 0;
                for( int k = 0; k < sub.length; k++ )
                    totHeight += sub[ k ].height;
                for( int k = 0; k < sub.length; k++ ) {
                    posY += rows[ index ].topInset;
                    sub[ k ].y = cells[ i ].y + posY;
                    double factor = (double) totHeight / sub[ k ].height;
                    sub[ k ].height += ( height - totHeight - 2 * getMarginY() - sub.length * (rows[ index ].topInset + rows[ index ].bottomInset) ) / factor;
                    posY += sub[ k ].height + rows[ index ].bottomInset;
                }
            }
        }
        int diff = height - rows[ index ].height;
        rows[ index ].height = height;
        // In indent mode only the grand total row shows its total text across the band, so group
        // rows keep their total text size.
        if( !getIndentRowLabel() || index == 0 ) {
            rows[ index ].totalText.height = height - margin1 - margin2;
            rows[ index ].totalText.y = rows[ index ].y + getMarginY() + rows[ index ].topInset;
        }
        // An indented label stays inside its own row; a side by side label runs from the top of
        // the topmost row down to the bottom of this row, so its height depends on this row's new
        // bottom edge.
        if( index > 0 ) {
            rows[ index ].fieldElement.y = getIndentRowLabel() ? rows[ index ].y + margin1 : rows[ rows.length - 1 ].y + rows[ rows.length - 1 ].topInset + getMarginY();
            rows[ index ].fieldElement.height = getIndentRowLabel() ? rows[ index ].height - margin1 - margin2 : rows[ index ].y + height - margin2 - rows[ rows.length - 1 ].y - getMarginY() - rows[ rows.length - 1 ].topInset;
        }
        // Rows with a lower index lie below, so each one is re-placed at the bottom edge of the
        // row above it, with its total text and label following.
        for( int i = index - 1; i >= 0; i-- ) {
            rows[ i ].y = rows[ i + 1 ].y + rows[ i + 1 ].height;
            rows[ i ].totalText.y = rows[ i + 1 ].y + rows[ i + 1 ].height + getMarginY() + rows[ i ].topInset;
            if( i > 0 ) {
                if( indentRowLabel ) {
                    rows[ i ].fieldElement.y = rows[ i + 1 ].y + rows[ i + 1 ].height + getMarginY() + rows[ i ].topInset;
                    rows[ i ].fieldElement.height = rows[ i ].height - rows[ i ].topInset - rows[ i ].bottomInset - 2 * getMarginY();
                } else {
                    rows[ i ].fieldElement.y = rows[ rows.length - 1 ].y + rows[ rows.length - 1 ].topInset  + getMarginY();
                    rows[ i ].fieldElement.height = rows[ i ].y + rows[ i ].height - rows[ i ].bottomInset - getMarginY() - ( rows[ rows.length - 1 ].y + getMarginY() + rows[ rows.length - 1 ].topInset );
                }
            }
        }
        // Cells below the resized row take their row's new y, and their field elements move by the
        // height change.
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].y > rows[ index ].y ) {
                cells[ i ].y = cells[ i ].row.y;
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int k = 0; k < fe.length; k++ )
                    fe[ k ].y += diff;
            }
        }
        this.height += diff;

    }
    /**
     * The crosstab's size follows from its rows and columns, so direct size changes through these
     * setters are ignored; only the layout methods change width and height.
     */
    @Override
    public void setWidth(int width) {}
    @Override
    public void setHeight(int height) {}

    /**
     * Recomputes the horizontal placement of row labels and total texts, sets every row to the
     * resulting width and shifts columns and cells by the change. Side by side example: rows[0].x
     * 0, marginX 100, no insets, labels 1000 and 800 wide: row 1's label starts at 100 and the
     * running edge reaches 1200, row 2's starts at 1300 and the edge reaches 2200, so all rows
     * become 2200 wide.
     */
    void updateRowLayout( ) {
        int max = rows[ 0 ].x ;
        // With only the grand total, the row width is derived from its total text width plus
        // insets and margins.
        if( rows.length == 1 ) {
            rows[ 0 ].totalText.x = rows[ 0 ].x + rows[ 0 ].leftInset + getMarginX();
            rows[ 0 ].totalText.y = rows[ 0 ].y + rows[ 0 ].topInset + getMarginY();
            rows[ 0 ].totalText.height = rows[ 0 ].height - rows[ 0 ].topInset - rows[ 0 ].bottomInset- 2 * getMarginY();
            int newWidth = rows[ 0 ].totalText.width + rows[ 0 ].rightInset + rows[ 0 ].leftInset + 2 * getMarginX();
            int diff = newWidth - rows[ 0 ].width;
            rows[ 0 ].width = newWidth;
            shiftColumns( diff, 0 );
            shiftCells( diff, 0 );
            this.width += diff;
            descriptionSection.updateLayout();
            return;
        }

        // In indent mode each label starts at the common left edge plus its index times the indent
        // size; the row width is the rightmost label or total text edge plus right inset and
        // margin.
        if( getIndentRowLabel() ) {
            max = 0;
            rows[ 0 ].totalText.x = rows[ 0 ].x + rows[ 0 ].leftInset + getMarginX();
            max = Math.max( max, rows[ 0 ].totalText.x + rows[ 0 ].totalText.width + rows[ 0 ].rightInset + getMarginX() );
            for( int i = rows.length - 1; i > 0; i-- ) {
                rows[ i ].fieldElement.x = rows[ 0 ].x + rows[ 0 ].leftInset + getMarginX() + i * getIndentRowLabelSize();
                max = Math.max( max, rows[ i ].fieldElement.x + rows[ i ].fieldElement.width + rows[ i ].rightInset + getMarginX() );
            }
        } else {
            // Side by side labels are placed left to right; the total text of row i - 1 starts
            // where row i's label starts, so a subtotal lines up with the label of the next finer
            // group.
            for( int i = 1; i < rows.length; i++ ) {
                max += rows[ i ].leftInset + getMarginX();
                rows[ i ].fieldElement.x = max;
                rows[ i - 1 ].totalText.x = max;
                rows[ i ].x = rows[ 0 ].x;
                rows[ i ].width = rows[ 0 ].width;
                max += rows[ i ].rightInset + getMarginX() + rows[ i ].fieldElement.width;
            }
        }

        // diff is how far the right edge of the label area moved, and therefore how far columns
        // and cells must shift.
        int diff = max - rows[ 0 ].x - rows[ 0 ].width;

        for( int r = rows.length - 1; r >= 0; r-- ) {
            rows[ r ].width = max - rows[ 0 ].x ;
            if( !getIndentRowLabel() )
                rows[ r ].totalText.width = rows[ r ].x + rows[ r ].width - getMarginX() - rows[ 0 ].rightInset - rows[ r ].totalText.x;
        }
        shiftColumns( diff, 0 );
        shiftCells( diff, 0 );
        this.width += diff;
        descriptionSection.updateLayout();
    }

    /**
     * Vertical counterpart of updateRowLayout: stacks the column labels top down from
     * columns[0].y, sets every column to the resulting height and moves rows and cells by the
     * change. A null column ends the method early, which happens while parts are still incomplete.
     */
    void updateColumnLayout( ) {
        int max = columns[ 0 ].y;
        // With only the grand total column, its height is derived from its total text height plus
        // insets and margins.
        if( columns.length == 1 ) {
            columns[ 0 ].totalText.x = columns[ 0 ].x + columns[ 0 ].leftInset + getMarginX();
            columns[ 0 ].totalText.y = columns[ 0 ].y + columns[ 0 ].topInset + getMarginX();
            columns[ 0 ].totalText.width = columns[ 0 ].width - columns[ 0 ].leftInset - columns[ 0 ].rightInset - 2 * getMarginX();
            int newHeight = columns[ 0 ].totalText.height + columns[ 0 ].topInset + columns[ 0 ].bottomInset + 2 * getMarginY();
            int diff = newHeight - columns[ 0 ].height;
            columns[ 0 ].height = newHeight;
            shiftRowContents( 0, diff );
            shiftCells( 0, diff );
            this.height += diff;

            descriptionSection.updateLayout();
            return;
        }
        // The total text of column i - 1 starts at the same y as the label of column i, so a
        // subtotal lines up with the label of the next finer group.
        for( int i = 1; i < columns.length; i++ ) {
            if( columns[ i ] == null ) return;
            max += columns[ i ].topInset + getMarginY();
            columns[ i ].fieldElement.y = max;
            columns[ i - 1 ].totalText.y = max;
            max += columns[ i ].bottomInset + getMarginY() + columns[ i ].fieldElement.height;
        }
        int diff = ( columns.length == 1 ) ? 0 : max - columns[ 0 ].y - columns[ 0 ].height;
        for( int c = columns.length - 1; c >= 0; c-- ) {
            columns[ c ].height = max - columns[ 0 ].y ;
            columns[ c ].totalText.height = columns[ c ].y + columns[ c ].height - getMarginY() - columns[ 0 ].bottomInset - columns[ c ].totalText.y;
        }
        shiftRowContents( 0, diff );
        shiftCells( 0, diff );
        this.height += diff;
        descriptionSection.updateLayout();
    }

    /**
     * Sets a column's width, never below minColumnSpace plus insets and margins; with no insets
     * and marginX 100 the minimum is 30 + 200 = 230. All cells of the column and their elements
     * take the width, and columns to the right are restacked.
     */
    void setColumnWidth(CrossTabColumn col, int width) {
        int index = indexOfColumn( col );
        int minWidth = minColumnSpace  + columns[ index ].leftInset + columns[ index ].rightInset + 2 * getMarginX();
        if( width < minWidth ) width = minWidth;
        int diff = width - columns[ index ].width;
        columns[ index ].width = width;

        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].column == columns[ index ] ) {
                cells[ i ].width = width;
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int j = 0; j < fe.length; j++ ) {
                    fe[ j ].width = width - 2 * getMarginX() - col.leftInset -col.rightInset;
                    fe[ j ].x  =  columns[ index ].x + getMarginX() + col.leftInset;
                }
            }
        }
        columns[ index ].totalText.x = columns[ index ].x + getMarginX() + columns[ index ].leftInset ;
        columns[ index ].totalText.width = width - 2 * getMarginX() - col.leftInset - col.rightInset;
        // A group label runs from the leftmost column's left edge plus inset and margin to this
        // column's right edge minus inset and margin, because coarser groups span all finer
        // columns to their left.
        if( index > 0 ) {
            columns[ index ].fieldElement.x = columns[ columns.length - 1 ].x + getMarginX() + columns[ columns.length - 1 ].leftInset;
            columns[ index ].fieldElement.width = columns[ index ].x + width - col.rightInset - getMarginX() - ( columns[ columns.length - 1 ].x + columns[ columns.length - 1 ].leftInset + getMarginX() );
        }
        // Columns with a lower index lie to the right; each is placed at the right edge of the
        // next higher column, with labels and total texts recomputed the same way.
        for( int i = index - 1; i >= 0; i-- ) {
            columns[ i ].x = columns[ i + 1 ].x + columns[ i + 1 ].width;
            columns[ i ].totalText.x = columns[ i + 1 ].x + columns[ i + 1 ].width + getMarginX() + columns[ i ].leftInset ;
            if( i > 0 ) {
                columns[ i ].fieldElement.width = columns[ i ].x + columns[ i ].width - columns[ i ].rightInset - getMarginX() - ( columns[ columns.length - 1 ].x + getMarginX() + columns[ columns.length - 1 ].leftInset );
                columns[ i ].fieldElement.x = columns[ columns.length - 1 ].x + columns[ columns.length - 1 ].leftInset + getMarginX();
            }
        }
        // Cells right of the resized column snap to their column's new x, and their elements are
        // placed at that x plus margin and left inset.
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ].x > columns[ index ].x ) {
                cells[ i ].x = cells[ i ].column.x;
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int k = 0; k < fe.length; k++ )
                    fe[ k ].x = cells[ i ].x + getMarginX() + cells[ i ].column.leftInset;
            }
        }
        this.width += diff;
    }

    public CrossTabRow getRow( int index ) {
        return rows[ index ];
    }
    public CrossTabColumn getColumn(int index) {
        return columns[ index ];
    }
    public CrossTabCell getCell(int index) {
        return cells[ index ];
    }
    public int getRowCount() {
        return rows != null ? rows.length : 0;
    }
    public int getColumnCount() {
        return columns != null ? columns.length : 0;
    }
    public int getCellCount() {
        return cells != null ? cells.length : 0;
    }
    /**
     * Every cell holds the same summary fields in the same order, since appendSummaryField adds
     * one element to each cell, so cells[0] serves as the list for the whole crosstab.
     */
    public SummaryField getSummaryField(int index) {
        return (SummaryField)cells[ 0 ].getFieldElementArray()[ index ].getField();
    }
    /**
     * Returns 0 instead of failing while no cell or field element array exists.
     */
    public int getSummaryFieldsCount() {
        if( cells == null ) return 0;
        if( cells[ 0 ] == null ) return 0;
        if( cells[ 0 ].getFieldElementArray() == null ) return 0;
        return cells[ 0 ].getFieldElementArray().length;
    }

    /**
     * Values below -1 are rejected; the color is kept on the grand total column, so without
     * columns the call does nothing and the getter reports -1.
     */
    public void setColumnGrandTotalColor( int color ) {
        if( color < -1 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "columnGrandTotalColor", color);
        if( columns == null || columns.length == 0 )
            return;
        columns[ 0 ].setBackColor( color );
    }

    public int getColumnGrandTotalColor() {
        if( columns != null && columns.length != 0 )
            return  columns[ 0 ].getBackColor();
        return -1;
    }

    public void setColumnGrandTotalColorFormula( FormulaField formula ) {
        if( columns == null || columns.length == 0 )
            return;
        columns[ 0 ].setBackColorFormula( formula );
    }

    public FormulaField getColumnGrandTotalColorFormula( ) {
        return columns[ 0 ].getBackColorFormula();
    }
    public void setShowGrid( boolean show ) {
        showGrid = show;
    }
    public boolean getShowGrid() {
        return showGrid;
    }
    public void setSuppressRowGrandTotals( boolean suppress ) {
        suppressRowGrandTotals = suppress;
    }
    public boolean getSuppressRowGrandTotals() {
        return suppressRowGrandTotals;
    }
    public void setSuppressRowGrandTotalsFormula( FormulaField formula ) {
        // The previous formula is released before the new one is registered under token 450, the
        // token registerTokens maps to "suppressRowGrandTotals".
        FormulaField.release(suppressRowGrandTotalsFormula);
        suppressRowGrandTotalsFormula = registerPropertyFormula( formula, 450, "suppressRowGrandTotals" );
    }
    public FormulaField getSuppressRowGrandTotalsFormula( ) {
        return suppressRowGrandTotalsFormula;
    }
    public void setSuppressColumnGrandTotals( boolean suppress ) {
        suppressColumnGrandTotals = suppress;
    }
    public boolean getSuppressColumnGrandTotals() {
        return suppressColumnGrandTotals;
    }
    public void setSuppressColumnGrandTotalsFormula( FormulaField formula ) {
        FormulaField.release(suppressColumnGrandTotalsFormula);
        suppressColumnGrandTotalsFormula = registerPropertyFormula( formula, 449, "suppressColumnGrandTotals" );
    }
    public FormulaField getSuppressColumnGrandTotalsFormula( ) {
        return suppressColumnGrandTotalsFormula;
    }

    public void setRowGrandTotalColor( int color ) {
        if( color < -1 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "rowGrandTotalColor", color);
        if( rows == null || rows.length == 0 )
            return;
        rows[ 0 ].setBackColor( color );
    }

    public int getRowGrandTotalColor( ) {
        if( rows != null && rows.length != 0 )
            return rows[ 0 ].getBackColor();
        return -1;
    }

    public void setRowGrandTotalColorFormula( FormulaField formula ) {
        if( rows == null || rows.length == 0 )
            return;
        rows[ 0 ].setBackColorFormula( formula );
    }

    public FormulaField getRowGrandTotalColorFormula( ) {
        return rows[ 0 ].getBackColorFormula();
    }

    public boolean getColumnTotalOnLeft() {
        return columnTotalOnLeft;
    }
    public void setColumnTotalOnLeft( boolean set ) {
        columnTotalOnLeft = set;
    }
    public void setColumnTotalOnLeftFormula( FormulaField formula ) {
        FormulaField.release(columnTotalOnLeftFormula);
        // The field is named for the left position, but the formula is registered under token 466,
        // which registerTokens maps to "columnTotalOnTop", the same name the XML writers use.
        columnTotalOnLeftFormula = registerPropertyFormula( formula, 466, "columnTotalOnTop" );
    }
    public FormulaField getColumnTotalOnLeftFormula( ) {
        return columnTotalOnLeftFormula;
    }
    public void setRowTotalOnTop( boolean set ) {
        rowTotalOnTop = set;
    }
    public boolean getRowTotalOnTop() {
           return rowTotalOnTop;
    }
    public void setRowTotalOnTopFormula( FormulaField formula ) {
        FormulaField.release(rowTotalOnTopFormula);
        // Likewise the row total position is registered under token 465, whose XML name is
        // "rowTotalOnLeft".
        rowTotalOnTopFormula = registerPropertyFormula( formula, 465, "rowTotalOnLeft" );
    }
    public FormulaField getRowTotalOnTopFormula( ) {
        return rowTotalOnTopFormula;
    }

    public void setRepeatRowLabels( boolean repeat ) {
        repeatRowLabels = repeat;
    }

    public boolean getRepeatRowLabels() {
        return repeatRowLabels;
    }

    /**
     * @return true if empty columns are removed.
     */
    public boolean getSuppressEmptyColumns() {
        return suppressEmptyColumns;
    }

    /**
     * @param set - If "true" empty columns are removed.
     */
    public void setSuppressEmptyColumns( boolean set ) {
        suppressEmptyColumns = set;
    }
    public void setSuppressEmptyColumnsFormula( FormulaField formula ) {
        FormulaField.release(suppressEmptyColumnsFormula);
        suppressEmptyColumnsFormula = registerPropertyFormula( formula, 454, "suppressEmptyColumns" );
    }
    public FormulaField getSuppressEmptyColumnsFormula( ) {
        return suppressEmptyColumnsFormula;
    }

    /**
     * @return true if empty rows are removed.
     */
    public boolean getSuppressEmptyRows( ) {
        return suppressEmptyRows;
    }

    /**
     * @param set - If "true" empty rows are removed.
     */
    public void setSuppressEmptyRows( boolean set ) {
        suppressEmptyRows = set;
    }
    public void setSuppressEmptyRowsFormula( FormulaField formula ) {
        FormulaField.release(suppressEmptyRowsFormula);
        suppressEmptyRowsFormula = registerPropertyFormula( formula, 455, "suppressEmptyRows" );
    }
    public FormulaField getSuppressEmptyRowsFormula( ) {
        return suppressEmptyRowsFormula;
    }

    /**
     * @return true if cell margins enabled.
     */
    public boolean getShowCellMargins() {
        // Margins are read from cells[0], so at least one cell must exist; margins count as shown
        // when either direction is non-zero.
        return cells[ 0 ].marginX > 0 || cells[ 0 ].marginY > 0;
    }

    /***
     * Shows or hides the cell margins. The layout of rows, columns and cells is adapted accordingly.
     *
     * @param show
     */
    public void setShowCellMargins( boolean show ) {
        // Switching on sets both margins to 100 and grows the layout by them; switching off
        // remembers the current margins, zeroes them and shrinks the layout by the same amounts. A
        // call that matches the current state changes nothing.
        if( show && ! getShowCellMargins() ) {
            cells[ 0 ].marginX = 100;
            setMarginX( 100 );
            cells[ 0 ].marginY = 100;
            setMarginY( 100 );
            applyMarginShift( getMarginX(), getMarginY() );
        } else if( ! show && getShowCellMargins() ) {
            int x = getMarginX(), y = getMarginY();
            cells[ 0 ].marginX = 0;
            setMarginX( 0 );
            cells[ 0 ].marginY = 0;
            setMarginY( 0 );
            applyMarginShift( -x, -y );
        }
    }

    /**
     * Grows or shrinks the layout by a margin change of x horizontally and y vertically. Side by
     * side labels each gain a margin on both sides, so with 3 rows and x = 100 the label area
     * widens by (3 - 1) * 2 * 100 = 400; in indent mode or with only the grand total it widens by
     * 2 * x. The new margins must already be set, since setRowHeight and setColumnWidth read them.
     */
    private void applyMarginShift( int x, int y ) {
        int width = getIndentRowLabel() ? 2 * x : rows.length == 1 ? 2 * x : ( rows.length - 1 ) * 2 * x;
        for( int i = rows.length - 1; i >= 0 ; i-- ) {
            // Each row grows by 2 * y through setRowHeight, which also restacks the rows and cells
            // below it.
            setRowHeight( rows[ i ], rows[ i ].getHeight() + 2 * y );
            rows[ i ].width += width;
            if( i > 0 )
                rows[ i ].fieldElement.x += getIndentRowLabel() ? x : i * 2 * x - x;
            if( i < rows.length - 1 && ! getIndentRowLabel() )
                rows[ i ].totalText.width += ( rows.length - i - 2 ) * 2 * x;
            rows[ i ].totalText.x += ( i + 1 ) * 2 * x - x;
        }
        shiftCells( width, 0 );
        shiftColumns( width, 0 );
        this.width += width;
        // The header height grows by 2 * y per group column, or by 2 * y when only the grand total
        // exists; column widths grow through setColumnWidth, which moves the cells.
        int height = columns.length == 1 ? 2 * y : ( columns.length - 1 ) * 2 * y;
        for( int i = columns.length - 1; i >= 0; i-- ) {
            columns[ i ].height += height;
            columns[ i ].totalText.y += ( i + 1 ) * 2 * y - y;
            if( i > 0 )
                columns[ i ].fieldElement.y += i * 2 * y - y;
            if( i < columns.length - 2)
                columns[ i ].totalText.height += ( columns.length - i - 2 ) * 2 * y;
            setColumnWidth( columns[ i ], columns[ i ].getWidth() + 2 * x );
        }
        shiftCells( 0, height );
        shiftRowContents( 0, height );
        this.height += height;
    }

    public void setKeepColumnsTogether( boolean set ) {
        keepColumnsTogether = set;
    }

    /**
     * @return true if keep columns together is enabled.
     */
    public boolean getKeepColumnsTogether() {
        return keepColumnsTogether;
    }

    public void setWrapEnabled( boolean enable ) {
        wrapEnabled = enable;
    }

    public boolean getWrapEnabled( ) {
        return wrapEnabled;
    }
    public boolean getIndentRowLabel() {
        return indentRowLabel;
    }
    public void setIndentRowLabel( boolean indent ) {
        // The rows are laid out again on every call, even when the value does not change.
        indentRowLabel = indent;
        relayoutIndentedRows();
    }

    public int getIndentRowLabelSize() {
        return indentRowLabelSize;
    }
    /**
     * Negative sizes are rejected; the layout only changes when indent mode is on, because the
     * size is otherwise ignored.
     */
    public void setIndentRowLabelSize( int size ) {
        if( size < 0 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "indentRowLabelSize", size);
        indentRowLabelSize = size;
        if( getIndentRowLabel() )
            relayoutIndentedRows();
    }

    /**
     * Each of these returns the formula result when a formula is set and the stored boolean
     * otherwise, as decided by evaluateBooleanProperty for the given context.
     */
    boolean isRowGrandTotalSuppressed( ReportContext2 dt ) {
        return evaluateBooleanProperty( dt, suppressRowGrandTotalsFormula, suppressRowGrandTotals, null );
    }
    boolean isColumnGrandTotalSuppressed( ReportContext2 dt ) {
        return evaluateBooleanProperty( dt, suppressColumnGrandTotalsFormula, suppressColumnGrandTotals, null );
    }
    boolean isEmptyRowsSuppressed( ReportContext2 dt ) {
        return evaluateBooleanProperty( dt, suppressEmptyRowsFormula, suppressEmptyRows, null );
    }
    boolean isEmptyColumnsSuppressed( ReportContext2 dt ) {
        return evaluateBooleanProperty( dt, suppressEmptyColumnsFormula, suppressEmptyColumns, null );
    }
    boolean isColumnTotalOnLeft( ReportContext2 dt ) {
        return evaluateBooleanProperty( dt, columnTotalOnLeftFormula, columnTotalOnLeft, null );
    }
    boolean isRowTotalOnTop( ReportContext2 dt ) {
        return evaluateBooleanProperty( dt, rowTotalOnTopFormula, rowTotalOnTop, null );
    }

    /**
     * Rebuilds the row label area for the current indent mode and shifts columns and cells by the
     * width change.
     */
    private void relayoutIndentedRows() {
        if( getIndentRowLabel() ) {
            int max = 0;
            // The label area must fit the widest label plus its indentation and margins. Example:
            // indent size 200, marginX 100, labels of 1000 (row 1) and 900 (row 2): 1000 + 200 +
            // 200 = 1400 and 900 + 400 + 200 = 1500, so the area becomes 1500. With only the grand
            // total the width stays.
            for (int i = rows.length - 1; i > 0; i--) {
                if (rows[i].fieldElement.width + getIndentRowLabelSize() * i + 2 * getMarginX() > max)
                    max = rows[i].fieldElement.width + getIndentRowLabelSize() * i + 2 * getMarginX();
            }
            int diff = ( rows.length == 1 ) ? 0 : max - rows[ 0 ].width;
            shiftColumns( diff, 0 );
            shiftCells( diff, 0 );
            this.width += diff;
            int margin1, margin2;
            for( int i = rows.length - 1; i  >= 0; i-- ) rows[ i ].width += diff;
            // Group rows' total texts collapse to zero height, and each label sits inside its own
            // row at its indentation step.
            for (int i = rows.length - 1; i > 0; i--) {
                margin1 = getMarginY() + rows[ i ].topInset;
                margin2 = getMarginY() + rows[ i ].bottomInset;
                rows[ i ].totalText.height = 0;
                rows[ i ].fieldElement.x = rows[ 0 ].x + i * getIndentRowLabelSize() + getMarginX();
                rows[ i ].fieldElement.y = rows[ i ].y + margin1;
                rows[ i ].fieldElement.height = rows[ i ].height - margin1 - margin2;
            }
            rows[ 0 ].totalText.width = rows[ 0 ].width - 2 * getMarginX();
        } else {
            // Side by side mode: the first label starts at the left edge plus margin and inset,
            // each further label after the previous one plus margins and insets; every label runs
            // from the top of the topmost row down to the bottom of its own row.
            for( int i = 1; i < rows.length; i++ ) {
                int max = i == 1 ? rows[ 0 ].x + getMarginX() + rows[ 0 ].leftInset :
                        rows[ i - 1 ].fieldElement.x + rows[ i - 1 ].fieldElement.width + 2 * getMarginX() + rows[ i - 1 ].rightInset + rows[ i ].leftInset;
                rows[ i ].fieldElement.x = max;
                rows[ i ].fieldElement.y = rows[ rows.length - 1 ].y + rows[ rows.length - 1 ].topInset + getMarginY();
                rows[ i ].fieldElement.height = rows[ i ].y + rows[ i ].height - getMarginY() - rows[ i ].bottomInset - rows[ i ].fieldElement.y;
            }

            // The width ends at the last label's right edge plus margin; with only the grand total
            // it returns to defaultRowWidth.
            int newWidth = rows.length == 1 ? defaultRowWidth : rows[ rows.length - 1 ].fieldElement.x + rows[ rows.length - 1 ].fieldElement.width + getMarginX() - rows[ 0 ].x;
            int diff = newWidth - rows[ 0 ].width;
            for( int i = rows.length - 1; i >= 0; i-- ) rows[ i ].width = newWidth;
            // The total text of row i starts at the label of row i + 1 and extends to the right
            // end of the last label.
            for( int i = 0; i < rows.length - 1; i++ ) {
                rows[ i ].totalText.x = rows[ i + 1 ].fieldElement.x;
                rows[ i ].totalText.y =  rows[ i ].y + rows[ i ].topInset + getMarginY();
                rows[ i ].totalText.height = rows[ i ].height - 2 * getMarginY() - rows[ i ].topInset - rows[ i ].bottomInset;
                rows[ i ].totalText.width = rows[ rows.length - 1 ].fieldElement.x + rows[ rows.length - 1 ].fieldElement.width - rows[ i ].totalText.x;
            }
            rows[ 0 ].totalText.width = rows[ 0 ].width - 2 * getMarginX();
            shiftColumns( diff, 0 );
            shiftCells( diff, 0 );
            this.width += diff;
        }
    }

    /**
     * Adds a group column at the left end of the header. The first group column adds only width;
     * later ones also add a header band of defaultColumnHeight. The previously leftmost column's
     * total text is re-placed, rows and cells move down and right, and all existing columns widen
     * and move right, so the new column takes the old leftmost x.
     */
    public CrossTabColumn appendColumn( Field field ) {
        this.height += columns.length == 1 ? 0 : defaultColumnHeight;
        this.width += defaultColumnWidth;

        // findMinX collects the cells of the leftmost column, which become the template for the
        // new column's cells.
        ObjectList l = new ObjectList();
        findMinX( l );

        int x = columns[ columns.length - 1 ].x;
        int y = columns.length == 1  ? columns[ columns.length - 1 ].y : columns[ columns.length - 1 ].y + columns[ columns.length - 1 ].height;
        columns[ columns.length - 1 ].totalText.x = x + getMarginX();
        columns[ columns.length - 1 ].totalText.y = y + getMarginY();
        columns[ columns.length - 1 ].totalText.width = columns[ columns.length - 1 ].width - 2 * getMarginX();
        columns[ columns.length - 1 ].totalText.height = 0 - 2 * getMarginY();
        shiftRowContents( 0, columns.length == 1 ? 0 : defaultColumnHeight );
        shiftCells( defaultColumnWidth, columns.length == 1 ? 0 : defaultColumnHeight );
        updateColumnSizes( defaultColumnWidth, defaultColumnHeight );

        // The new column spans the full header height of the grand total column; its cells copy
        // the template cells' rows and summaries.
        CrossTabColumn col = createColumn( x, columns[ 0 ].y, defaultColumnWidth, columns[ 0 ].height );
        addCellsToColumn( l, col );
        FieldElement fe = col.createFieldElement( x + getMarginX(), y + getMarginY(), defaultColumnWidth - 2 * getMarginX(),
                defaultColumnHeight - 2 * getMarginY(), field );
        // When the group field is a formula and the value type (of the original field when one
        // exists) is 9, 15 or 10, the group reverts to its original field and updates its printed
        // formula, with 10 passed for type 10 and 0 otherwise.
        Group group = fe.getField().getGroup();
        int valueType = group.groupField.valueType;
        if (group.originalField != null) {
            valueType = group.originalField.valueType;
        }
        if (group.groupField instanceof FormulaField) {
            if (valueType == 9
                    || valueType == 15
                    || valueType == 10) {
                group.groupField = group.originalField;
                if (valueType == 10) {
                    group.updateSectionWillBePrintedFormula(10, col);
                } else {
                    group.updateSectionWillBePrintedFormula(0, col);
                }
            }
        }
        fe.addPropertyChangeListener( columnListener );
        fe.addVetoableChangeListener( vetoListener );
        // The total text starts with a negative height of -2 * marginY; updateColumnLayout then
        // derives the real sizes from the stacked labels.
        Text text = col.createTotalText( x + getMarginX(), y + defaultColumnHeight + getMarginY(), defaultColumnWidth - 2 * getMarginX(), 0 - 2 * getMarginY() );
        text.addPropertyChangeListener( columnListener );
        col.addVetoableChangeListener( vetoListener );
        text.addVetoableChangeListener( vetoListener );
        text.addParagraph().addTextPart( reportContext.getEngine().messages.getString("CTTotalText") );

        // After the layout the field's usage is updated and the crosstab registers as a reference
        // holder of the field, so field changes reach it.
        updateColumnLayout( );
        Fields.updateFieldUsage(reportContext.getEngine(), field, 2 );
        field.addReferenceHolder( this );
        descriptionSection.updateLayout();
        return col;
    }

    /**
     * Adds a group row at the top, sized to hold one slot per summary field. Example:
     * defaultRowHeight 430, marginY 100, three summaries: 3 * (430 - 200) + 200 = 890.
     */
    public CrossTabRow appendRow( Field field ) {
        int height = defaultRowHeight;
        if( cells[ 0 ].getFieldElementArray().length > 0 )
            height = cells[ 0 ].getFieldElementArray().length * ( defaultRowHeight - 2 * getMarginY() ) + 2 * getMarginY();
        int w;

        // In indent mode the label area only grows when rows[0] is too narrow for the deeper
        // indentation; side by side it grows by defaultRowWidth, except for the first group row,
        // which uses the existing label area.
        if( getIndentRowLabel() ) {
            if (rows[0].width < (rows.length * getIndentRowLabelSize() + (2 * getMarginX()) + defaultRowWidth)) {
                w = rows.length * getIndentRowLabelSize() + defaultRowWidth - rows[0].width;
            } else {
                w = 0;
            }
        } else {
            w = rows.length == 1 ? 0 : defaultRowWidth;
        }
        this.height += height;
        this.width += w;

        // findMinY collects the topmost cells, the template for the new row's cells.
        ObjectList l = new ObjectList();
        findMinY( l );

        // The new label starts right of the last existing label, or at the left edge when only the
        // grand total exists; the new row takes the old topmost y and everything else moves down.
        int x = rows.length < 2 ? rows[ 0 ].x : rows[ rows.length - 1 ].fieldElement.x + rows[ rows.length - 1 ].fieldElement.width + getMarginX();
        int y = rows[ rows.length - 1 ].y;
        rows[ rows.length - 1 ].totalText.x = x + getMarginX();
        rows[ rows.length - 1 ].totalText.y = y + getMarginY();

        shiftColumns( w, 0 );
        shiftCells( w, height );
        shiftRows( height, w );
        rows[ rows.length - 1 ].totalText.width = defaultRowWidth - 2 * getMarginX();
        if( getIndentRowLabel() )
            rows[ 0 ].totalText.width = rows[ 0 ].width - 2 * getMarginX();

        CrossTabRow newRow = createRow( rows[ 0 ].x,  y, rows[ 0 ].width, height );
        addCellsToRow( l, y, newRow );

        FieldElement fe = newRow.createFieldElement( x + getMarginX(), y + getMarginY(), defaultRowWidth - 2 * getMarginX(), height - 2 * getMarginY(), field );
        Group group = fe.getField().getGroup();
        int valueType = group.groupField.valueType;
        if (group.originalField != null) {
            valueType = group.originalField.valueType;
        }
        if (group.groupField instanceof FormulaField) {
            if (valueType == 9
                    || valueType == 15
                    || valueType == 10) {
                group.groupField = group.originalField;
                if (valueType == 10) {
                    group.updateSectionWillBePrintedFormula(10, newRow);
                } else {
                    group.updateSectionWillBePrintedFormula(0, newRow);
                }
            }
        }
        fe.addPropertyChangeListener( rowListener );
        fe.addVetoableChangeListener( vetoListener );
        // In indent mode the label is moved to its indentation step instead of the side by side
        // position.
        if( getIndentRowLabel() )
            fe.x = rows[ 0 ].x + ( rows.length - 1 ) * getIndentRowLabelSize() + getMarginX();
        // The total text starts right of the label with a negative width; updateRowLayout then
        // derives the real sizes.
        Text text = newRow.createTotalText(x + defaultRowWidth + getMarginX(), y + getMarginY(), 0 - 2 * getMarginX(), height - 2 * getMarginY() );
        newRow.addVetoableChangeListener( vetoListener );
        text.addPropertyChangeListener( rowListener );
        text.addVetoableChangeListener( vetoListener );
        text.addParagraph().addTextPart( reportContext.getEngine().messages.getString("CTTotalText") );

        updateRowLayout( );
        Fields.updateFieldUsage(reportContext.getEngine(), field, 2);
        field.addReferenceHolder( this );
        descriptionSection.updateLayout();
        return newRow;
    }

    /**
     * Creates a new summary field for the given data field and returns it.
     * @param field data field to summarize
     * @param summaryType the type of summary, from 0 to 20
     * @return created summary field
     * @exception ReportException is thrown if the summary type is invalid.
     */
    public SummaryField addSummaryField( Field field, int summaryType ) throws ReportException{
        SummaryField sf = new SummaryField( reportContext );
        sf.setName( field.getName() );
        sf.setField( field );
        sf.summaryGroup = 0;
        if( summaryType < 0 || summaryType > 20 )
            throw EngineReportExceptionFactory.createReportException(reportContext.getEngine(), "wrongSummaryType");
        sf.summaryOperation = summaryType;
        sf.setSummaryFieldType( 1 );
        return sf;
    }

    public void appendSummaryField( Field field, int summaryType ) throws ReportException{
        appendSummaryField( addSummaryField( field, summaryType ) );
    }

    /**
     * Adds the summary field to every cell. The first summary fills the space cells already have;
     * each further one adds a slot below the existing elements and grows every row.
     */
    public void appendSummaryField( SummaryField field ) throws NullPointerException {
        if( field == null )
            throw new NullPointerException("null is not a field"); //$NON-NLS-1$
        FieldElement fe[];
        int margin1;
        int height = defaultRowHeight - 2 * getMarginY();
        // First summary: each element is placed inside its cell's margins and insets with the
        // default slot height, without changing row heights.
        if( cells[ 0 ].getFieldElementArray().length == 0 ) {
            for( int i = 0; i < cells.length; i++ ) {
                margin1 = getMarginY() + cells[ i ].row.topInset;
                int y = cells[ i ].getY() + margin1;
                int x = cells[ i ].getX() + getMarginX() + cells[ i ].column.leftInset;
                int width = cells[ i ].getWidth() - 2 * getMarginX() - cells[ i ].column.leftInset - cells[ i ].column.rightInset;
                cells[ i ].createFieldElement( x, y, width, height, field );
            }
            Fields.updateFieldUsage(reportContext.getEngine(), field, 2);
            field.getField().addReferenceHolder( this );
            return;
        }
        // Rows are processed from the top row down; adjust accumulates how far the rows above have
        // grown, so each row moves down by that amount. Example: slot 430 - 200 = 230, no insets,
        // three rows: the top row grows but stays, the middle row moves 230, the bottom row 460,
        // and the crosstab grows by 690.
        int adjust = 0;
        for( int j = rows.length - 1; j >= 0; j-- ) {
            margin1 = getMarginY() + rows[ j ].topInset;
            int rowHeight = defaultRowHeight - 2 * getMarginY() + rows[ j ].topInset + rows[ j ].bottomInset;
            rows[ j ].height += rowHeight;
            rows[ j ].y += adjust;
            if( rows[ j ].totalText != null ) {
                rows[ j ].totalText.y += adjust;
                if( !getIndentRowLabel() || j == 0 ) rows[ j ].totalText.height += rowHeight;
            }
            if( rows[ j ].fieldElement != null ) {
                // An indented label stays inside its row; a side by side label runs from the top,
                // so it grows by the growth of all rows above plus its own.
                if( getIndentRowLabel() ) {
                    rows[ j ].fieldElement.y = rows[ j ].y + margin1;
                    rows[ j ].fieldElement.height = rows[ j ].height - 2 * getMarginY() - rows[j].topInset - rows[j].bottomInset;
                } else {
                    rows[ j ].fieldElement.height += adjust + rowHeight;
                }
            }
            for( int i = 0; i < cells.length; i++ ) {
                if( rows[ j ] == cells[ i ].row ) {
                    cells[ i ].y = cells[ i ].row.y;
                    cells[ i ].height = cells[ i ].row.height;
                    fe = cells[ i ].getFieldElementArray();
                    for( int k = 0; k < fe.length; k++ )
                        fe[ k ].y += adjust;
                }
            }
            adjust += rowHeight;
        }
        // The new element is placed one slot below the last element of each cell, aligned with the
        // first element horizontally.
        for( int i = 0; i < cells.length; i++ ) {
            fe = cells[ i ].getFieldElementArray();
            int y = fe[ fe.length - 1 ].y + fe[ fe.length - 1 ].height +
                    cells[ i ].row.topInset + cells[ i ].row.bottomInset;
            int x = fe[ 0 ].x;
            int width = fe[ 0 ].width;
            int h = defaultRowHeight - 2 * getMarginY();
            cells[ i ].createFieldElement( x, y, width, h, field );
        }
        this.height += adjust;
        Fields.updateFieldUsage(reportContext.getEngine(), field, 2);
        if( field != null )
            field.getField().addReferenceHolder( this );
    }

    /**
     * Returns fresh format objects on each call, built from the stored lists, or 16 defaults when
     * nothing is stored; read returns the position of the next format's entries.
     */
    public CrossTabGridLineFormat[] getCrossTabGridLineFormat() {
        // without stored formats the default number of formats is returned
        int size = gridLineFormats.size() / 3;
        if( size == 0 ) {
            size = 16;
        }
        CrossTabGridLineFormat[] borders = new CrossTabGridLineFormat[size];
        CrossTabGridLineFormat.setDefaults(this);
        // read the stored entries and fill the return array
        int idx = 0;
        for( int i = 0; i < size; i++ ) {
            borders[i] = new CrossTabGridLineFormat();
            idx = borders[i].read(gridLineFormats, gridLineIds, idx);
        }
        return borders;
    }

    /**
     * Sets the crosstab element's grid line formatting.
     *
     * \param gridLineFormat the new grid line format array, at most 16 entries are used.
     * Can be null which restores the default grid line formats.
     */
    public void setCrossTabGridLineFormat( CrossTabGridLineFormat[] gridLineFormat ) {
        // The stored lists are cleared first, so the passed formats replace rather than extend the
        // previous ones.
        gridLineFormats.clear();
        gridLineIds.clear();
        if( gridLineFormat == null ) {
            CrossTabGridLineFormat.setDefaults(this);
            return;
        }
        int limit = 16;
        if( gridLineFormat.length < limit ) {
            limit = gridLineFormat.length;
        }
        for( int i = 0; i < limit; i++ ) {
            gridLineFormat[i].store(this);
        }
    }

    /**
     * Removes the summary field with the given index from all cells.
     *
     * \param index
     */
    public void dropSummaryField( int index ) throws ReportException{
        if( cells[ 0 ].getFieldElementCount() == 0 )
            throw new ReportException("elementNotFound", 1046 );
        if( index < 0 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "index", index);
        int adjust = 0;
        int height = 0;
        for( int j = rows.length - 1; j >= 0; j-- ) {
            for( int i = 0; i < cells.length; i++ ) {
                if( rows[ j ] == cells[ i ].row ) {
                    FieldElement fe[] = cells[ i ].getFieldElementArray();
                    // Space removed per cell: with several summaries, the element height plus the
                    // row's insets; when the last summary goes, element height + 2 * marginY -
                    // defaultRowHeight. Example: a 230 high element with marginY 100 and
                    // defaultRowHeight 430 removes 0, so the row keeps its default height.
                    height = fe.length == 1 ? ( fe[ index ].height + 2 * getMarginY() - defaultRowHeight ) :
                            ( fe[ index ].height + cells[ i ].row.bottomInset + cells[ i ].row.topInset );
                    // Rows are processed from the top down, so adjust moves each row up by the
                    // space removed above it, and elements after the removed one also move up by
                    // this row's reduction.
                    cells[ i ].y -= adjust;
                    cells[ i ].height -= height;
                    for( int k = 0; k < fe.length; k++ ) {
                        fe[ k ].y -= adjust;
                        if( k > index ) {
                            fe[ k ].y -= height;
                        }
                    }
                }
            }
            rows[ j ].y -= adjust;
            rows[ j ].height -= height;
            if( rows[ j ].totalText != null ) {
                rows[ j ].totalText.y = rows[ j ].y + getMarginY();
                if( !getIndentRowLabel() || j == 0 ) rows[ j ].totalText.height = rows[ j ].height - 2 * getMarginY();
            }
            // An indented label fills its row's band; a side by side label runs from the top and
            // shrinks by this row's reduction plus all reductions above.
            if( indentRowLabel ) {
                if( rows[ j ].fieldElement != null ) {
                    rows[ j ].fieldElement.y = rows[ j ].y + getMarginY();
                    rows[ j ].fieldElement.height = rows[ j ].height - 2 * getMarginY();
                }
            } else {
                if( rows[ j ].fieldElement != null ) {
                    rows[ j ].fieldElement.height -= height + adjust;
                }
            }
            this.height -= height;
            adjust += height;
        }
        // Each removed field stops referencing this crosstab and updates its usage before its
        // element is removed; a row with non-zero element insets has its insets recomputed.
        for( int i = 0; i < cells.length; i++ ) {
            int verticalInsets = cells[ i ].getFieldElementArray()[ index ].getTopInset() +
                cells[ i ].getFieldElementArray()[ index ].getBottomInset();
            int horizontalInsets = cells[ i ].getFieldElementArray()[ index ].getLeftInset() +
                cells[ i ].getFieldElementArray()[ index ].getRightInset();
            Field field = cells[ i ].getFieldElement( index ).field;
            field.removeReferenceHolder( this );
            ((SummaryField)field).resetReferences();
            Fields.updateFieldUsage(reportContext.getEngine(), field, 2 );
            cells[i].removeFieldElement( index );
            if( verticalInsets > 0 ) updateRowInsets(cells[i].row);
            if( horizontalInsets > 0 ) updateRowInsets(cells[i].row);
        }
    }

    /**
     * New parts get their bounds and the changed flag through appendElementWithBounds and are
     * appended at the highest index.
     */
    CrossTabRow createRow( int x, int y, int width, int height ) {
        CrossTabRow row;
        row = new CrossTabRow( reportContext, section );
        row.parent = this;
        row.engine = reportContext.getEngine();
        rows = (CrossTabRow[])appendElementWithBounds( x, y, width, height, row, rows );
        return row;
    }

    CrossTabColumn createColumn( int x, int y, int width, int height ) {
        CrossTabColumn col;
        col = new CrossTabColumn( reportContext, section );
        col.parent = this;
        col.engine = reportContext.getEngine();
        columns = (CrossTabColumn[])appendElementWithBounds( x, y, width, height, col, columns );
        return col;
    }

    CrossTabCell createCell( int x, int y, int width, int height ) {
        CrossTabCell cell;
        cell = new CrossTabCell( reportContext, section, this );
        cell.parent = this;
        // The cell copies the current margins, which getMarginX and getMarginY read back from
        // cells[0].
        cell.marginX = getMarginX();
        cell.marginY = getMarginY();
        cell.addVetoableChangeListener( vetoListener );
        cells = (CrossTabCell[])appendElementWithBounds( x, y, width, height, cell, cells );
        return cell;
    }

    void removeRow( int index ) {
        rows = (CrossTabRow[])removeElement( index, rows );
    }

    void removeColumn( int index ) {
        columns = (CrossTabColumn[])removeElement( index, columns );
    }

    /**
     * Rebuilds the array without the cell at index; an empty or null array is left unchanged.
     */
    void removeCell( int index ) {
        if( cells == null || cells.length <= 0 ) return;
        CrossTabCell newList[] = new CrossTabCell[ cells.length - 1 ];
        int k = 0;
        for( int i = 0; i < index; i++ ) {
            newList[ k ] = cells[ i ];
            k++;
        }
        for( int i = index; i < newList.length; i++ ) {
            newList[ k ] = cells[ i + 1 ];
            k++;
        }
        cells = newList;
    }

    /**
     * The new array is created with the element's runtime part type, so the casts to
     * CrossTabRow[], CrossTabColumn[] or CrossTabCell[] in the create methods succeed.
     */
    Element[] appendElement( Element e, Element list[] ) {
        int len = list == null ? 0 : list.length;
        int i;
        Element newList[] = null;
        if( e instanceof CrossTabRow )
            newList = new CrossTabRow[ len + 1 ];
        else if(  e instanceof CrossTabColumn )
            newList = new CrossTabColumn[ len + 1 ];
        else if( e instanceof CrossTabCell )
            newList = new CrossTabCell[ len + 1 ];
        for( i = 0; i < len; i++ ) {
            newList[ i ] = list[ i ];
        }
        newList[ i ] = e;
        return newList;
    }

    private Element[] appendElementWithBounds( int x, int y, int width, int height, Element val, Element list[] ) {
        val.x = x;
        val.y = y;
        val.width = width;
        val.height = height;
        val.changed = true;
        return appendElement( val, list );
    }

    /**
     * Only row and column arrays are built here, typed from their first element; a null or empty
     * array is returned unchanged.
     */
    private Element[] removeElement( int index, Element list[] ) {
        if( list == null || list.length <= 0 ) return list;
        int len = list.length;
        Element e = list[ 0 ];
        Element newList[] = null;
        if( e instanceof CrossTabRow )
            newList = new CrossTabRow[ len - 1 ];
        if( e instanceof CrossTabColumn )
            newList = new CrossTabColumn[ len - 1 ];
        // create the new array but without that element
        int k = 0;
        for( int i = 0; i < index; i++ ) {
            newList[ k ] = list[ i ];
            k++;
        }
        for( int i = index; i < newList.length; i++ ) {
            newList[ k ] = list[ i + 1 ];
            k++;
        }
        return newList;
    }

    /**
     * Moves every column together with its label and total text.
     */
    private void shiftColumns( int xpos, int ypos ) {
        for( int i = 0; i < columns.length; i++ ) {
            columns[ i ].x += xpos;
            columns[ i ].y += ypos;
            if( columns[ i ].fieldElement != null ) {
                columns[ i ].fieldElement.x += xpos;
                columns[ i ].fieldElement.y += ypos;
            }
            if( columns[ i ].totalText != null ) {
                columns[ i ].totalText.x += xpos;
                columns[ i ].totalText.y += ypos;
            }
        }
    }

    /**
     * Finds the smallest cell x, with -1 as the start value, and adds every cell at that x, the
     * leftmost column, to l. Without cells it returns -1 and adds nothing.
     */
    private int findMinX(ObjectList l) {
        int minX = -1;
        for( int i = 0; i < cells.length; i++ ) {
            if( minX == -1 )
                minX = cells[ i ].x;
            else if( cells[ i ].x < minX )
                minX = cells[ i ].x;
        }
        for( int i = 0; i < cells.length; i++ ) {
            if( cells[ i ].x == minX && l != null ) {
                l.addElement( cells[ i ] );
            }
        }
        return minX;
    }

    /**
     * Same as findMinX for y: the cells of the topmost row.
     */
    private int findMinY(ObjectList l) {
        int minY = -1;
        for( int i = 0; i < cells.length; i++ ) {
            if( minY == -1 )
                minY = cells[ i ].y;
            else if( cells[ i ].y < minY )
                minY = cells[ i ].y;
        }
        for( int i = 0; i < cells.length; i++ ) {
            if( cells[ i ].y == minY && l != null ) {
                l.addElement( cells[ i ] );
            }
        }
        return minY;
    }

    /**
     * Moves every cell and all of its field elements.
     */
    private void shiftCells( int xpos, int ypos ) {
        FieldElement fe[];
        for( int i = 0; i < cells.length; i++ ) {
            cells[ i ].x += xpos;
            cells[ i ].y += ypos;
            // shift the field elements too
            fe = cells[ i ].getFieldElementArray();
            for( int k = 0; k < fe.length; k++ ) {
                fe[ k ].x += xpos;
                fe[ k ].y += ypos;
            }
        }
    }

    /**
     * Moves rows down by ypos and widens them by xpos. An indented label follows its row's new y;
     * a side by side label runs from the top, so it grows in height instead.
     */
    private void shiftRows( int ypos, int xpos ) {
        for( int i = 0; i < rows.length; i++ ) {
            rows[ i ].y += ypos;
            rows[ i ].width += xpos;
            if( rows[ i ].fieldElement != null ) {
                if (getIndentRowLabel()) {
                    rows[ i ].fieldElement.y = rows[ i ].y + getMarginY();
                } else {
                    rows[ i ].fieldElement.height += ypos;
                }
            }
            if( rows[ i ].totalText != null ) {
                rows[ i ].totalText.y += ypos;
                rows[ i ].totalText.width += xpos;
            }
        }
    }

    /**
     * Translates every row with its label and total text without resizing.
     */
    private void shiftRowContents( int xpos, int ypos ) {
        for( int i = 0; i < rows.length; i++ ) {
            shiftRow( rows[ i ], xpos, ypos );
        }
    }

    private void shiftRow( CrossTabRow row, int xpos, int ypos ) {
        row.y += ypos;
        row.x += xpos;
        if( row.fieldElement != null ) {
            row.fieldElement.y += ypos;
            row.fieldElement.x += xpos;
        }
        if( row.totalText != null ) {
            row.totalText.y += ypos;
            row.totalText.x += xpos;
        }
    }

    /**
     * With more than one column, every column whose ypos + i is at least 1 grows by ypos; since +
     * binds tighter than >=, the positive defaultColumnHeight passed by appendColumn makes every
     * column grow. Columns move right by xpos, labels widen by it.
     */
    private void updateColumnSizes( int xpos, int ypos ) {
        for( int i = 0; i < columns.length; i++ ) {
            columns[ i ].height += columns.length == 1  ? 0 : ypos + i >= 1 ? ypos: 0;
            columns[ i ].x += xpos;
            if( columns[ i ].fieldElement != null )
                columns[ i ].fieldElement.width += xpos;
            if( columns[ i ].totalText != null ) {
                columns[ i ].totalText.x += xpos;
                columns[ i ].totalText.height += ypos;
            }
        }
    }

    /**
     * Creates one cell in the new row per template cell, in the template's column, with a slot for
     * each summary (at least one). The new elements reference the same SummaryField objects as the
     * template.
     */
    private void addCellsToRow(ObjectList l, int y, CrossTabRow row ) {
        CrossTabCell tmp;
        int h;
        CrossTabCell cell;
        FieldElement fe[];
        for( int i = 0; i < l.size(); i++ ) {
            tmp = (CrossTabCell)l.elementAt( i );
            fe = tmp.getFieldElementArray();
            h = fe.length;
            if( h == 0 ) h = 1;
            cell = createCell( tmp.x, y, tmp.width, (defaultRowHeight - 2 * getMarginY()) * h + 2 * getMarginY() );
            cell.column = tmp.column;
            cell.row = row;
            for( int j = 0; j < fe.length; j++ )
                cell.createFieldElement( fe[ j ].x, y + j * (defaultRowHeight - 2 * getMarginY()) + getMarginY(), fe[ j ].width,
                        defaultRowHeight - 2 * getMarginY(), (SummaryField)fe[ j ].field );
        }
    }

    /**
     * Creates one cell in the new column per template cell, in the template's row, with the
     * template's element heights and y.
     */
    private void addCellsToColumn(ObjectList l, CrossTabColumn col) {
        CrossTabCell tmp, cell;
        FieldElement[] fe;
        for( int i = 0; i < l.size(); i++ ) {
            tmp = (CrossTabCell)l.elementAt( i );
            cell = createCell( col.getX(), tmp.getY(), col.getWidth(), tmp.getHeight() );
            cell.column = col;
            cell.row = tmp.row;
            fe = tmp.getFieldElementArray();
            for( int k = 0; k < fe.length; k++ ) {
                cell.createFieldElement( col.getX() + getMarginX(), fe[ k ].y,
                    col.getWidth() - 2 * getMarginX(), fe[k].height, (SummaryField)fe[ k ].field );
            }
        }
    }

    /**
     * Links each cell without a row or column to the row or column whose bottom or right
     * edge lies near the cell's own edge.
     */
    void linkCellsToGrid() {
        CrossTabRow row;
        CrossTabCell cell;
        // The first row in array order whose bottom edge is near the cell's bottom edge wins,
        // because linked cells are skipped.
        for( int i = 0; i < rows.length; i++ ) {
            row = rows[ i ];
            for( int j = 0; j < cells.length; j++ ) {
                cell = cells[ j ];
                if( cell.row == null &&
                        isNear( cell.getY() + cell.getHeight(), row.getY() + row.getHeight(), row.getHeight() )  ) {
                    cell.row = row;
                }
            }
        }
        CrossTabColumn col;
        for( int i = 0; i < columns.length; i++ ) {
            col = columns[ i ];
            for( int j = 0; j < cells.length; j++ ) {
                cell = cells[ j ];
                if( cell.column == null &&
                        isNear( cell.getX() + cell.getWidth(), col.getX() + col.getWidth(), col.getWidth() )  ) {
                    cell.column = col;
                }
            }
        }
    }

    /**
     * Accepts positions strictly within a third of size. Example: size 430 gives a tolerance of
     * 143, so 2000 matches any position from 1858 to 2142.
     */
    private boolean isNear( int pos1, int pos2, int size ) {
        int t = size / 3;
        if( pos1 < pos2 + t && pos1 > pos2 - t )
            return true;
        return false;
    }

    /**
     * Writes this object as XML
     * @param out
     * @param marginLeft
     */
    @Override
    void writeXml(PrintWriter out, int marginLeft) throws ReportException {
        // The start tag carries the part counts, then come the properties, format attributes,
        // child elements and description section; the summary fields are written before the rows,
        // columns and cells.
        String margin = BaseUtils.indent(marginLeft);
        marginLeft++;
        // start the element with type and children counts
        StringBuffer xml = new StringBuffer();
        xml.append(XmlWriter.attribute("rows_count", XmlWriter.intValue(rows.length)));
        xml.append(XmlWriter.attribute("cols_count", XmlWriter.intValue(columns.length)));
        xml.append(XmlWriter.attribute("cells_count", XmlWriter.intValue(cells.length)));
        out.print(margin + "<"+ "Element" + XmlWriter.attribute("type", this.getTypeAsString()) + xml + getAttributesXml() + '>' + '\n');
        // write the properties
        writeProperties(out, marginLeft);
        parseAttributeTagsWrite( out, marginLeft, formatProperties );
        writeAttributesWrite( out, marginLeft, formatProperties );

        writeChildrenFor(out, marginLeft);
        descriptionSection.writeXml(out, marginLeft);
        FieldElement[] fe = cells[0].getFieldElementArray();
        if ((cells != null) && (cells.length > 0) && (fe != null) && (fe.length > 0)) {
            out.print(margin + "<" + "SummaryFields" + XmlWriter.attribute("count", XmlWriter.intValue(cells[0].getFieldElementCount())) + '>' + '\n');

            for( int j = 0; j < fe.length; j++ ) {
                fe[ j ].field.writeXml(out, marginLeft);
            }
            out.print(margin + "<" + "/" + "SummaryFields" + '>' + '\n');
        }
        // Each part is marked as changed before it writes itself.
        for( int j = 0; j < rows.length; j++ ) {
            rows[ j ].changed = true;
            rows[ j ].writeXml(out, marginLeft);
        }
        for( int j = 0; j < columns.length; j++ ) {
            columns[ j ].changed = true;
            columns[ j ].writeXml( out, marginLeft );
        }
        for( int j = 0; j < cells.length; j++ ) {
            cells[ j ].changed = true;
            cells[ j ].writeXml( out, marginLeft );
        }
        if (customData != null) out.print(margin + XmlWriter.toXml(customData) + '\n');
        out.print(margin + "<" + "/" + "Element" + '>' + '\n');
    }

    /**
     * Maps the XML property names to the tokens that typedDefaults, setAttribute, setFormulaField
     * and the formula registration use. The names "rowTotalOnLeft" and "columnTotalOnTop" belong
     * to the fields rowTotalOnTop and columnTotalOnLeft, and "allowVerticalSplit" to wrapEnabled.
     */
    static void registerTokens( StringIntMap tokens ) {
        tokens.put("ct type", 447);
        tokens.put("showGrid", 448);
        tokens.put("suppressColumnGrandTotals", 449);
        tokens.put("suppressRowGrandTotals", 450);
        tokens.put("suppressGroupLabel", 451);
        tokens.put("suppressGroupTotal", 452);
        tokens.put("repeatRowLabels", 453);
        tokens.put("suppressEmptyColumns", 454);
        tokens.put("suppressEmptyRows", 455);
        tokens.put("marginX", 460);
        tokens.put("marginY", 461);
        tokens.put("rowTotalOnLeft", 465);
        tokens.put("columnTotalOnTop", 466);
        tokens.put("indentRowLabel", 2001);
        tokens.put("indentRowLabelSize", 1002);
        tokens.put("leftInset", 470);
        tokens.put("rightInset", 471);
        tokens.put("topInset", 472);
        tokens.put("bottomInset", 473);
        tokens.put("allowVerticalSplit", 474);
    }

    /**
     * Writes only values that differ from typedDefaults; a formula is always written when set,
     * under the same property name, followed by the grid line formats and ids.
     */
    void writeProperties( PrintWriter out, int margin ) {
        String indentBase = BaseUtils.indent(margin);
        margin++;
        StringBuffer s = new StringBuffer();
        if( ! typedDefaults.equalsInt( 447, subType ) )
            XmlWriter.appendProperty( s, margin, "ct type", XmlWriter.intValue( subType ) );
        if( ! typedDefaults.equalsBoolean( 448, showGrid ) )
            XmlWriter.appendProperty( s, margin, "showGrid", XmlWriter.booleanValue( showGrid ) );

        if( ! typedDefaults.equalsBoolean( 449, suppressColumnGrandTotals ) )
            XmlWriter.appendProperty( s, margin, "suppressColumnGrandTotals", XmlWriter.booleanValue( suppressColumnGrandTotals ) );
        if( suppressColumnGrandTotalsFormula != null )
            suppressColumnGrandTotalsFormula.writePropertyXml( s, margin, "suppressColumnGrandTotals" );

        if( ! typedDefaults.equalsBoolean( 450, suppressRowGrandTotals ) )
            XmlWriter.appendProperty( s, margin, "suppressRowGrandTotals", XmlWriter.booleanValue( suppressRowGrandTotals ) );
        if( suppressRowGrandTotalsFormula != null )
            suppressRowGrandTotalsFormula.writePropertyXml( s, margin, "suppressRowGrandTotals" );

        if( ! typedDefaults.equalsBoolean( 453, repeatRowLabels ) )
            XmlWriter.appendProperty( s, margin, "repeatRowLabels", XmlWriter.booleanValue( repeatRowLabels ) );

        if( ! typedDefaults.equalsBoolean( 454, suppressEmptyColumns ) )
            XmlWriter.appendProperty( s, margin, "suppressEmptyColumns", XmlWriter.booleanValue( suppressEmptyColumns ) );
        if( suppressEmptyColumnsFormula != null )
            suppressEmptyColumnsFormula.writePropertyXml( s, margin, "suppressEmptyColumns" );

        if( ! typedDefaults.equalsBoolean( 455, suppressEmptyRows ) )
            XmlWriter.appendProperty( s, margin, "suppressEmptyRows", XmlWriter.booleanValue( suppressEmptyRows ) );
        if( suppressEmptyRowsFormula != null )
            suppressEmptyRowsFormula.writePropertyXml( s, margin, "suppressEmptyRows" );

        if( ! typedDefaults.equalsBoolean( 466, columnTotalOnLeft ) )
            XmlWriter.appendProperty( s, margin, "columnTotalOnTop", XmlWriter.booleanValue( columnTotalOnLeft ) );
        if( columnTotalOnLeftFormula != null )
            columnTotalOnLeftFormula.writePropertyXml( s, margin, "columnTotalOnTop" );

        if( ! typedDefaults.equalsBoolean( 465, rowTotalOnTop ) )
            XmlWriter.appendProperty( s, margin, "rowTotalOnLeft", XmlWriter.booleanValue( rowTotalOnTop ) );
        if( this.rowTotalOnTopFormula != null )
            this.rowTotalOnTopFormula.writePropertyXml( s, margin, "rowTotalOnLeft" );

        if( ! typedDefaults.equalsBoolean( 2001, indentRowLabel ) )
            XmlWriter.appendProperty( s, margin, "indentRowLabel", XmlWriter.booleanValue( indentRowLabel ) );
        if( ! typedDefaults.equalsInt( 1002, indentRowLabelSize ) )
            XmlWriter.appendProperty( s, margin, "indentRowLabelSize", XmlWriter.intValue( indentRowLabelSize ) );

        if( !  typedDefaults.equalsBoolean( 474, wrapEnabled ) )
            XmlWriter.appendProperty(s, margin, "allowVerticalSplit", XmlWriter.booleanValue(wrapEnabled));
        // write the grid line colors, styles and widths
        if( gridLineFormats != null )
            CrossTabGridLineFormat.writeFormatsXml(s, margin, gridLineFormats);
        if( gridLineIds != null )
            CrossTabGridLineFormat.writeIdsXml(s, margin, gridLineIds);

        out.print(indentBase + '<' + "CrossTabProperties" + '>' + '\n');
        if( s.length() > 0 ) out.print(s);
        out.print(indentBase + '<' + '/' + "CrossTabProperties" + '>' + '\n');
    }

    /**
     * Boolean.valueOf yields true only for "true", ignoring case, and false for anything else; an
     * invalid integer size throws NumberFormatException. Unknown tokens are ignored and no layout
     * is recomputed.
     */
    void setAttribute( int token, String value ) {
        switch( token ) {
            case 448:                       showGrid = Boolean.valueOf(value).booleanValue(); break;
            case 449:                       suppressColumnGrandTotals = Boolean.valueOf(value).booleanValue(); break;
            case 450:                       suppressRowGrandTotals = Boolean.valueOf(value).booleanValue(); break;
            case 453:                       repeatRowLabels = Boolean.valueOf(value).booleanValue(); break;
            case 454:                       suppressEmptyColumns = Boolean.valueOf(value).booleanValue(); break;
            case 455:                       suppressEmptyRows = Boolean.valueOf(value).booleanValue(); break;
            case 465:                       rowTotalOnTop = Boolean.valueOf(value).booleanValue(); break;
            case 466:                       columnTotalOnLeft = Boolean.valueOf(value).booleanValue(); break;
            case 474:                       wrapEnabled = Boolean.valueOf( value ).booleanValue(); break;
            case 1002:                      indentRowLabelSize = Integer.parseInt( value ); break;
            case 2001:                      indentRowLabel = Boolean.valueOf( value ).booleanValue(); break;
            default: break;
        }
    }

    @Override
    void setFormulaField( FormulaField f ) {
        // Parsed property formulas are assigned by their token; all other tokens go to the
        // superclass.
        switch( f.propertyToken ) {
            case 449:             suppressColumnGrandTotalsFormula = f; break;
            case 450:             suppressRowGrandTotalsFormula = f; break;
            case 454:             suppressEmptyColumnsFormula = f; break;
            case 455:             suppressEmptyRowsFormula = f; break;
            case 465:             rowTotalOnTopFormula = f; break;
            case 466:             columnTotalOnLeftFormula = f; break;
            default: super.setFormulaField(f); break;
        }
    }

    /**
     * Updates the default part sizes together with the margin; cells must already exist.
     */
    void setMarginX( int marginX ) {
        defaultColumnWidth = 810 + 2 * marginX;
        defaultRowWidth = 2036 + 2 * marginX;
        cells[ 0 ].marginX = marginX;
        defaultMarginX = marginX;
    }

    /**
     * Before the first cell exists the default margin applies, so parts created during
     * construction or parsing get sensible sizes.
     */
    int getMarginX() {
        if( cells != null && cells[ 0 ] != null )
            return cells[ 0 ].marginX;
        return defaultMarginX;
    }

    void setMarginY( int marginY ) {
        defaultColumnHeight = 230 + 2 * marginY;
        defaultRowHeight = 230 + 2 * marginY;
        cells[ 0 ].marginY = marginY;
        defaultMarginY = marginY;
    }

    int getMarginY() {
        if( cells != null && cells[ 0 ] != null )
            return cells[ 0 ].marginY;
        return defaultMarginY;
    }

    /**
     * Calculates the label sizes of the rows and columns from their total texts.
     */
    final void calculateLabelSizes() {
        // Column spans start at the grand total's total text height; each next entry subtracts the
        // next column's total text height and 2 * marginY, after which 2 * marginY is added back
        // to every entry. Column padding starts at the grand total's text width plus margins;
        // later entries are differences of neighbouring total text widths.
        columnSpan = new int[ columns.length - 1 ];
        columnPadding = new int[ columns.length - 1 ];
        if( columnSpan.length > 0 )
            columnSpan[ 0 ] = columns[ 0 ].totalText.height;
        for( int i = 0; i < columns.length - 2; i++ )
            columnSpan[ i + 1 ] = columnSpan[ i ] - columns[ i + 1 ].totalText.height - 2 * getMarginY();
        for( int i = 0; i < columns.length - 1; i++ )
            columnSpan[ i ] += 2 * getMarginY();
        if( columnPadding.length > 0 )
            columnPadding[ 0 ] = columns[ 0 ].totalText.width + 2 * getMarginX();
        for( int i = 1; i < columns.length - 1; i++ )
            columnPadding[ i ] = columns[ i ].totalText.width - columns[ i + 1 ].totalText.width;
        // Row padding mirrors the column spans across widths. Example with two rows, total text
        // widths 2000 and 1000 and marginX 100: rowPadding[1] = 2000 - 1000 - 200 = 800, then
        // rowPadding[0] becomes 2200 while the last entry keeps 800. rowSpan is set only for index
        // 0 and the middle rows; the last entry stays 0.
        rowSpan = new int[ rows.length ];
        rowPadding = new int[ rows.length ];
        rowPadding[ 0 ] = rows[ 0 ].totalText.width;
        for( int i = 0; i < rows.length - 1; i++ )
            rowPadding[ i + 1 ] = rowPadding[ i ] - rows[ i + 1 ].totalText.width - 2 * getMarginX();
        for( int i = 0; i < rows.length - 1; i++ )
            rowPadding[ i ] += 2 * getMarginX();
        rowSpan[ 0 ] = rows[ 0 ].totalText.height + 2 * getMarginY();
        for( int i = 1; i < rows.length - 1; i++ )
            rowSpan[ i ] = rows[ i ].totalText.height - rows[ i + 1 ].totalText.height;
    }

    @Override
    public void setX( int x ) {
        // Negative positions are rejected; every part and the description section move by the
        // difference before x is stored, so the difference is taken from the old position.
        if( x < 0 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "x", x);
        int diff = x - this.x;
        shiftColumns( diff, 0 );
        shiftCells( diff, 0 );
        shiftRowContents( diff, 0 );
        descriptionSection.moveBy( diff, 0 );
        this.x = x;
    }

    @Override
    public void setY( int y ) {
        if( y < 0 )
            throw ArgumentExceptions.negativeParamException(reportContext.getEngine(), "y", y);
        int diff = y - this.y;
        shiftColumns( 0, diff );
        shiftCells( 0, diff );
        shiftRowContents( 0, diff );
        descriptionSection.moveBy( 0, diff );
        this.y = y;
    }

    /**
     * Recomputes the row's insets and applies only what changed. A vertical change applies once
     * per summary slot: with 2 summaries and a top inset grown by 10 the row grows by 20. A
     * horizontal change relays out all rows.
     */
    void updateRowInsets( CrossTabRow row ) {
        if( row == null )
            return;
        int top = row.topInset;
        int bottom = row.bottomInset;
        int right = row.rightInset;
        int left = row.leftInset;
        calculateRowInsets( indexOfRow( row ) );
        if( row.topInset != top || row.bottomInset != bottom ) {
            int diff = cells[ 0 ].getFieldElementArray().length * ( row.topInset - top + ( row.bottomInset - bottom ) );
            setRowHeight( row, row.height + diff );
        }
        if( row.leftInset != left || row.rightInset != right )
            updateRowLayout();
    }

    /**
     * Horizontal inset changes resize the column; vertical changes relay out the header.
     */
    void updateColumnInsets( CrossTabColumn column ) {
        if( column == null )
            return;
        int left = column.leftInset;
        int right = column.rightInset;
        int top = column.topInset;
        int bottom = column.bottomInset;
        calculateColumnInsets( indexOfColumn( column ) );
        if( column.leftInset != left || column.rightInset != right ) {
            int diff = column.leftInset - left + ( column.rightInset - right );
            setColumnWidth( column, column.width + diff );
        }
        if( column.topInset != top || column.bottomInset != bottom )
            updateColumnLayout();
    }

    /**
     * Calculates the insets of the row with the given index from its labels and cell elements.
     */
    void calculateRowInsets( int index ) {
        if( rows == null )
            return;
        int left;
        if( getIndentRowLabel() ) {
            int maxLeft = rows[ 0 ].totalText.getLeftInset();
            for( int i = rows.length - 1; i > 0; i-- )
                maxLeft = Math.max( maxLeft, rows[ i ].fieldElement.getLeftInset() - i * getIndentRowLabelSize() );
            left = maxLeft;
        } else if( index == 0 ) {
            if( rows[ index ] == null )
                return;
            if( index + 1 <= rows.length - 1 && rows[ index + 1 ] == null )
                return;
            left = Math.max( rows[ index ].totalText.getLeftInset(), rows.length == 1 ? 0 : rows[ index + 1 ].fieldElement.getLeftInset() );
        } else {
            left = Math.max( rows[ index ].fieldElement.getLeftInset(), rows[ index - 1 ].totalText.getLeftInset() );
        }
        rows[ index ].leftInset = left;
        int right;
        // In indent mode the right inset is how far the furthest inset edge reaches beyond the
        // furthest label edge. Middle rows use their own label; the first and last rows share the
        // largest value among all total texts and the last label, stored on both.
        if( indentRowLabel ) {
            int labelEnd = rows[ 0 ].totalText.x + rows[ 0 ].totalText.width;
            int insetEnd = labelEnd + rows[ 0 ].totalText.getRightInset();
            for( int i = rows.length - 1; i > 0; i-- ) {
                labelEnd = Math.max( labelEnd, rows[ i ].fieldElement.x + rows[ i ].fieldElement.width );
                insetEnd = Math.max( insetEnd, rows[ i ].fieldElement.getRightInset() + rows[ i ].fieldElement.x + rows[ i ].fieldElement.width );
            }
            right = insetEnd - labelEnd;
        } else if( index > 0 && index < rows.length - 1 ) {
            right = rows[ index ].fieldElement.getRightInset();
        } else {
            int maxRight = rows[ 0 ].totalText.getRightInset();
            for( int i = 0; i < rows.length - 1; i++ )
                maxRight = Math.max( maxRight, rows[ i ].totalText.getRightInset() );
            if( rows.length > 1 )
                maxRight = Math.max( maxRight, rows[ rows.length - 1 ].fieldElement.getRightInset() );
            right = maxRight;
            rows[ rows.length - 1 ].rightInset = right;
            rows[ 0 ].rightInset = right;
        }
        rows[ index ].rightInset = right;
        int top = 0;
        int bottom = 0;
        // Top and bottom insets start from twice the largest inset of the row's cell elements; the
        // method ends before storing them if any cell is still unlinked, so linkCellsToGrid must
        // have run.
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ] == null || cells[ i ].row == null )
                return;
            if( cells[ i ].row == rows[ index ] ) {
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int k = 0; k < fe.length; k++ ) {
                    top = Math.max( top, 2 * fe[ k ].getTopInset() );
                    bottom = Math.max( bottom, 2 * fe[ k ].getBottomInset() );
                }
            }
        }
        rows[ index ].bottomInset = bottom;
        // The labels and total texts of the row can raise top and bottom; for the topmost group
        // row every label's top inset counts.
        if( getIndentRowLabel() ) {
            top = index == 0 ? Math.max( top, rows[ 0 ].totalText.getTopInset() ) : Math.max( top, rows[ index ].fieldElement.getTopInset() );
            bottom = index == 0 ? Math.max( bottom, rows[ 0 ].totalText.getBottomInset() ) : Math.max( bottom, rows[ index ].fieldElement.getBottomInset() );
        } else if( index == rows.length - 1 && index != 0 ) {
            for( int i = rows.length - 1; i > 0; i-- )
                top = Math.max( top, rows[ i ].fieldElement.getTopInset() );
            bottom = Math.max( bottom, rows[ rows.length - 1 ].fieldElement.getBottomInset() );
        } else {
            top = Math.max( top, rows[ index ].totalText.getTopInset() );
            bottom = Math.max( bottom, rows[ index ].totalText.getBottomInset() );
            if( index > 0 )
                bottom = Math.max( bottom, rows[ index ].fieldElement.getBottomInset() );
        }
        rows[ index ].topInset = top;
        rows[ index ].bottomInset = bottom;
    }

    /**
     * Calculates the insets of the column with the given index from its labels and cell elements.
     */
    void calculateColumnInsets( int index ) {
        if( columns == null )
            return;
        int top;
        if( index == 0 ) {
            int next = columns.length == 1 ? 0 : columns[ index + 1 ].fieldElement.getTopInset();
            top = Math.max( columns[ index ].totalText.getTopInset(), next );
        } else {
            top = Math.max( columns[ index ].fieldElement.getTopInset(), columns[ index - 1 ].totalText.getTopInset() );
        }
        columns[ index ].topInset = top;
        int bottom;
        if( index > 0 && index < columns.length - 1 ) {
            bottom = columns[ index ].fieldElement.getBottomInset();
        } else {
            int maxBottom = columns[ 0 ].totalText.getBottomInset();
            for( int i = 1; i < columns.length - 1; i++ )
                maxBottom = Math.max( maxBottom, columns[ i ].totalText.getBottomInset() );
            if( columns.length > 1 )
                maxBottom = Math.max( maxBottom, columns[ columns.length - 1 ].fieldElement.getBottomInset() );
            bottom = maxBottom;
            columns[ columns.length - 1 ].bottomInset = bottom;
            columns[ 0 ].bottomInset = bottom;
        }
        columns[ index ].bottomInset = bottom;
        int left = 0;
        int right = 0;
        for( int i = cells.length - 1; i >= 0; i-- ) {
            if( cells[ i ] == null || cells[ i ].column == null )
                return;
            if( cells[ i ].column == columns[ index ] ) {
                FieldElement fe[] = cells[ i ].getFieldElementArray();
                for( int k = 0; k < fe.length; k++ ) {
                    left = Math.max( left, fe[ k ].getLeftInset() );
                    right = Math.max( right, fe[ k ].getRightInset() );
                }
            }
        }
        if( index == columns.length - 1 && index != 0 ) {
            for( int i = columns.length - 1; i > 0; i-- )
                left = Math.max( left, columns[ i ].fieldElement.getLeftInset() );
            right = Math.max( right, columns[ columns.length - 1 ].fieldElement.getRightInset() );
        } else {
            left = Math.max( left, columns[ index ].totalText.getLeftInset() );
            right = Math.max( right, columns[ index ].totalText.getRightInset() );
            if( index > 0 )
                right = Math.max( right, columns[ index ].fieldElement.getRightInset() );
        }
        columns[ index ].leftInset = left;
        columns[ index ].rightInset = right;
    }

    /**
     * Links the parsed rows, columns and cells and registers the listeners.
     */
    void attachListeners() {
        linkCellsToGrid();
        for( int i = rows.length - 1; i >= 0; i-- ) {
            if( rows[ i ].fieldElement != null ) {
                rows[ i ].fieldElement.parent = rows[ i ];
                rows[ i ].fieldElement.addPropertyChangeListener( rowListener );
                rows[ i ].fieldElement.addVetoableChangeListener( vetoListener );
            }
            if( rows[ i ].totalText != null ) {
                rows[ i ].totalText.parent = rows[ i ];
                rows[ i ].totalText.addPropertyChangeListener( rowListener );
                rows[ i ].totalText.addVetoableChangeListener( vetoListener );
            }
            rows[ i ].parent = this;
            updateRowInsets( rows[ i ] );
        }
        for( int i = columns.length - 1; i >= 0; i-- ) {
            if( columns[ i ].fieldElement != null ) {
                columns[ i ].fieldElement.parent = columns[ i ];
                columns[ i ].fieldElement.addPropertyChangeListener( columnListener );
                columns[ i ].fieldElement.addVetoableChangeListener( vetoListener );
            }
            if( columns[ i ].totalText != null ) {
                columns[ i ].totalText.parent = columns[ i ];
                columns[ i ].totalText.addPropertyChangeListener( columnListener );
                columns[ i ].totalText.addVetoableChangeListener( vetoListener );
            }
            columns[ i ].parent = this;
            updateColumnInsets( columns[ i ] );
            descriptionSection.updateLayout();
        }
        for( int i = cells.length - 1; i >= 0; i-- ) {
            cells[ i ].crossTab = this;
            FieldElement fe[] = cells[ i ].getFieldElementArray();
            for( int j = 0; j < fe.length; j++ ) {
                fe[ j ].parent = cells[ i ];
                fe[ j ].addPropertyChangeListener( cellListener );
                fe[ j ].addVetoableChangeListener( vetoListener );
            }
        }
        descriptionSection.initListeners();
    }

    /**
     * Registers the same listeners as attachListeners, but does not link cells, set parents or
     * recompute insets.
     */
    private void attachListenersFromLayout() {
        for( int i = rows.length - 1; i >= 0; i-- ) {
            if( rows[ i ].fieldElement != null ) {
                rows[ i ].fieldElement.addPropertyChangeListener( rowListener );
                rows[ i ].fieldElement.addVetoableChangeListener( vetoListener );
            }
            if( rows[ i ].totalText != null ) {
                rows[ i ].totalText.addPropertyChangeListener( rowListener );
                rows[ i ].totalText.addVetoableChangeListener( vetoListener );
            }
        }
        for( int i = columns.length - 1; i >= 0; i-- ) {
            if( columns[ i ].fieldElement != null ) {
                columns[ i ].fieldElement.addPropertyChangeListener( columnListener );
                columns[ i ].fieldElement.addVetoableChangeListener( vetoListener );
            }
            if( columns[ i ].totalText != null ) {
                columns[ i ].totalText.addPropertyChangeListener( columnListener );
                columns[ i ].totalText.addVetoableChangeListener( vetoListener );
            }
        }
        for( int i = cells.length - 1; i >= 0; i-- ) {
            FieldElement fe[] = cells[ i ].getFieldElementArray();
            if( fe != null ) {
                for( int j = 0; j < fe.length; j++ ) {
                    fe[ j ].addPropertyChangeListener( cellListener );
                    fe[ j ].addVetoableChangeListener( vetoListener );
                }
            }
        }
    }

    /**
     * The validation must be registered during readObject; the stream calls validateObject once
     * the whole object graph is read, so the listeners are attached only after all parts exist.
     */
    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
        stream.registerValidation( this, 0 );
        stream.defaultReadObject();
    }

    /**
     * Adds the six crosstab formulas that are set to the superclass list.
     */
    @Override
    public List getPropertyFormulas() {
        List result = super.getPropertyFormulas();
        if (suppressColumnGrandTotalsFormula != null) {
            result.add(suppressColumnGrandTotalsFormula);
        }
        if (suppressEmptyColumnsFormula != null) {
            result.add(suppressEmptyColumnsFormula);
        }
        if (columnTotalOnLeftFormula != null) {
            result.add(columnTotalOnLeftFormula);
        }
        if (suppressRowGrandTotalsFormula != null) {
            result.add(suppressRowGrandTotalsFormula);
        }
        if (suppressEmptyRowsFormula != null) {
            result.add(suppressEmptyRowsFormula);
        }
        if (rowTotalOnTopFormula != null) {
            result.add(rowTotalOnTopFormula);
        }
        return result;
    }

    /**
     * A format with style 0 counts as width 0. The format array is built anew by each call.
     */
    int getGridLineWidth( int index ) {
        if( getCrossTabGridLineFormat()[ index ].style == 0 )
            return 0;
        return getCrossTabGridLineFormat()[ index ].width;
    }

    /**
     * Compares by identity and returns -1 when the row is not in the array.
     */
    int indexOfRow( CrossTabRow row ) {
        for( int i = rows.length - 1; i >= 0; i-- ) {
            if( row == rows[ i ] )
                return i;
        }
        return -1;
    }

    int indexOfColumn( CrossTabColumn column ) {
        for( int i = columns.length - 1; i >= 0; i-- ) {
            if( column == columns[ i ] )
                return i;
        }
        return -1;
    }

    @Override
    public NodeParser parseElement(final XmlTag section, final String name, final Attributes attributes, Map objectMap) throws ParserException {
        NodeParser result = null;
        if (section != null) {
            switch (section) {
                case Text:
                case Field:
                case Image:
                    return super.parseElement(section, name, attributes, objectMap);
                case PropertyFormula:
                    if (name.equals(XmlTag.PropertyFormula.name())) {
                        return super.parseElement(section, name, attributes, objectMap);
                    }
                    return null;
                default:
                    break;
            }
        }
        XmlTag tag = XmlTag.fromName(name);
        switch (tag) {
            case Element:
                break;
            case DescriptionSection:
                CrossTabDescriptionSection descriptionSectionParser = getDescriptionSection();
                if (descriptionSectionParser != null) {
                    AttributeIds.apply(descriptionSectionParser, XmlTag.fromName(name), attributes);
                    result = descriptionSectionParser;
                }
                break;
            // A SummaryFields tag starts a new list; each SummaryField tag appends a field with
            // the parsed value type, or -1 when the attribute is missing.
            case SummaryFields:
                summaryFields = null;
                break;
            case SummaryField:
                String type = attributes.getValue("type");
                if (type != null) {
                    String valueType = attributes.getValue("valueType");
                    int fieldValueType = -1;
                    if (valueType != null) {
                        fieldValueType = Integer.valueOf(valueType);
                    }
                    if (type.equals("SummaryField")) {
                        SummaryField sf = new SummaryField(reportContext);
                        sf.setValueType(fieldValueType);
                        summaryFields = (SummaryField[]) Fields.append(summaryFields, sf);
                        result = sf;
                    }
                }
                break;
            // The formula is created with a placeholder text for registration and then cleared;
            // its propertyToken from propertyType later lets setFormulaField assign it. Any
            // failure returns null, so the child is ignored.
            case FormulaField:
                try {
                    FormulaField field = new FormulaField(reportContext);
                    field.setFormulaType(3);
                    field.setFormula("0");
                    registerPropertyFormula(field, 3, "");
                    field.setFormula("");
                    String propertyType = attributes.getValue("propertyType");
                    if (propertyType != null) {
                        field.propertyToken = PropertyConstants.toToken(propertyType);
                    }
                    return field;
                } catch (Exception ex) {
                    return null;
                }
            case GridLine:
                parseGridLine(attributes);
                break;
            // The type attribute selects row, column or cell; unknown types fall back to
            // DefaultElementType and create nothing.
            case CrossTabElement:
                type = attributes.getValue("type");
                if (type != null) {
                    CTElementType ctType = CTElementType.DefaultElementType;
                    try {
                        ctType = CTElementType.valueOf(type);
                    } catch (IllegalArgumentException ignore) {
                    }
                    switch (ctType) {
                        case CrosstabRow:
                            result = parseRow(attributes);
                            break;
                        case CrosstabColumn:
                            result = parseColumn(attributes);
                            break;
                        case CrosstabCell:
                            result = parseCell(attributes);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Any other tag is treated as a property tag; exceptions from parsing its value are
            // swallowed and the property keeps its value.
            default:
                try {
                    parseAttribute(name, attributes);
                } catch (Exception ex) {
                }
        }

        return result;
    }

    /**
     * Links the parsed parts and registers the listeners at the end of the crosstab element.
     * @param section
     * @param name
     * @param objectMap
     * @throws ParserException
     */
    @Override
    public void parseEndElement(XmlTag section, String name, Map objectMap) throws ParserException {
        if (XmlTag.fromName(name) == XmlTag.Element) {
            attachListeners();
        }
    }

    public enum CTElementType {
        DefaultElementType,
        CrosstabRow,
        CrosstabColumn,
        CrosstabCell
    }

    /**
     * All four bounds must be non-negative; otherwise no cell is created and null is returned, so
     * the cell's children are not parsed.
     */
    private NodeParser parseCell(final Attributes attributes) {
        CrossTabCell cell = null;
        int fields[] = AttributeIds.readBounds(attributes);
        if (fields[0] >= 0 && fields[1] >= 0 && fields[2] >= 0 && fields[3] >= 0) {
            summaryIndex = 0;
            cell = createCell(fields[0], fields[1], fields[2], fields[3]);
        }
        return cell;
    }

    /**
     * With invalid bounds a detached row is returned, which parses its children but is never added
     * to rows; the same holds for parseColumn.
     */
    private NodeParser parseRow(final Attributes attributes) {
        CrossTabRow row = new CrossTabRow(reportContext, section);
        int fields[] = AttributeIds.readBounds(attributes);
        if (fields[0] >= 0 && fields[1] >= 0 && fields[2] >= 0 && fields[3] >= 0) {
            row = createRow(fields[0], fields[1], fields[2], fields[3]);
        }
        return row;
    }

    private NodeParser parseColumn(final Attributes attributes) {
        CrossTabColumn column = new CrossTabColumn(reportContext, section);
        int fields[] = AttributeIds.readBounds(attributes);
        if (fields[0] >= 0 && fields[1] >= 0 && fields[2] >= 0 && fields[3] >= 0) {
            column = createColumn(fields[0], fields[1], fields[2], fields[3]);
        }
        return column;
    }

    /**
     * The id attribute selects the grid line; without it nothing is stored. A missing or out of
     * range style (0 to 4) becomes 1, a missing width 20 and a missing color 0. A parse error
     * inside the try block is swallowed, and the format is stored with the values set up to that
     * point.
     */
    private void parseGridLine(final Attributes attributes) {
        String gridElement = attributes.getValue(AbstractLineElement.LineProperties.Id.name().toLowerCase());
        if (gridElement == null)
            return;
        int grid = Integer.parseInt(gridElement);
        CrossTabGridLineFormat gridFormat = new CrossTabGridLineFormat();
        // a missing style falls back to a single line
        try {
            String style = attributes.getValue(AbstractLineElement.LineProperties.Style.name().toLowerCase());
            if (style == null || style.trim().length() == 0) {
                gridFormat.style = 1;
            } else {
                gridFormat.style = Integer.parseInt(style);
                if (gridFormat.style < 0 || gridFormat.style > 4) {
                    gridFormat.style = 1;
                }
            }
            String width = attributes.getValue(AbstractLineElement.LineProperties.LineWidth.name().toLowerCase());
            if (width == null || width.trim().length() == 0) {
                gridFormat.width = 20;
            } else {
                gridFormat.width = Integer.parseInt(width);
            }
            String color = attributes.getValue(AbstractLineElement.LineProperties.Color.name().toLowerCase());
            if (color == null || color.trim().length() == 0) {
                gridFormat.color = 0;
            } else {
                gridFormat.color = Integer.parseInt(color);
            }
        } catch (Exception e) {
        }
        gridFormat.storeAt(grid, this);
    }

    /**
     * Constant names are the tag names: parseAttribute matches them with valueOf and
     * writeAttributes writes them.
     */
    public enum CTAttributeTag {
        DefaultAttribute,
        // the grid
        ShowGrid,
        IndentRowLabel,
        IndentRowLabelSize,
        AllowWrapHorizontalSplit,
        // suppress options
        SuppressColumnGrandTotals,
        SuppressRowGrandTotals,
        SuppressEmptyColumns,
        SuppressEmptyRows,
        // layout options
        RepeatRowLabels,
        RowTotalOnTop,
        ColumnTotalOnLeft,

        SuppressGroupLabel,
        SuppressSubTotal,
        LeftInset,
        RightInset,
        TopInset,
        BottomInset,

        PropertyFormula
    }

    /**
     * A tag without a value attribute is skipped, and unknown names fall back to DefaultAttribute
     * and change nothing. Boolean.valueOf(String) is unboxed; an invalid integer throws
     * NumberFormatException, which parseElement swallows.
     */
    private void parseAttribute(final String name, final Attributes attributes) throws ReportException {
        String value = attributes.getValue("value");
        if (value == null) {
            return;
        }
        CTAttributeTag anAttribute = CTAttributeTag.DefaultAttribute;
        try {
            anAttribute = CTAttributeTag.valueOf(name);
        } catch (IllegalArgumentException ignore) {
        }
        switch (anAttribute) {
            case ShowGrid:
                showGrid = Boolean.valueOf(value);
                break;
            case SuppressColumnGrandTotals:
                suppressColumnGrandTotals = Boolean.valueOf(value);
                break;
            case SuppressRowGrandTotals:
                suppressRowGrandTotals = Boolean.valueOf(value);
                break;
            case RepeatRowLabels:
                repeatRowLabels = Boolean.valueOf(value);
                break;
            case SuppressEmptyColumns:
                suppressEmptyColumns = Boolean.valueOf(value);
                break;
            case SuppressEmptyRows:
                suppressEmptyRows = Boolean.valueOf(value);
                break;
            case RowTotalOnTop:
                rowTotalOnTop = Boolean.valueOf(value);
                break;
            case ColumnTotalOnLeft:
                columnTotalOnLeft = Boolean.valueOf(value);
                break;

            case IndentRowLabel:
                indentRowLabel = Boolean.valueOf(value);
                break;
            case IndentRowLabelSize:
                indentRowLabelSize = Integer.parseInt(value);
                break;
            case AllowWrapHorizontalSplit:
                wrapEnabled = Boolean.valueOf(value);
                break;

            default: break;
        }
    }

    /**
     * Tag-based counterpart of writeProperties: only values that differ from typedDefaults are
     * written, and formulas under their property names.
     */
    void writeAttributes( PrintWriter out, int margin ) {
        String indentBase = BaseUtils.indent(margin);
        margin++;
        StringBuffer s = new StringBuffer();
        // only write the values which are not equal to the default values
        if ( ! typedDefaults.equalsBoolean( 448, showGrid) ) {
            XmlWriter.appendTag(s, margin, CTAttributeTag.ShowGrid.name(), XmlWriter.booleanValue(showGrid));
        }
        if (!typedDefaults.equalsBoolean(449, suppressColumnGrandTotals)) {
            XmlWriter.appendTag(s, margin, CTAttributeTag.SuppressColumnGrandTotals.name(), XmlWriter.booleanValue(suppressColumnGrandTotals));
        }
        if (suppressColumnGrandTotalsFormula != null) {
            suppressColumnGrandTotalsFormula.writePropertyTag( s, margin, "suppressColumnGrandTotals" );
        }

        if( ! typedDefaults.equalsBoolean( 450, suppressRowGrandTotals ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.SuppressRowGrandTotals.name(), XmlWriter.booleanValue( suppressRowGrandTotals ) );
        if( suppressRowGrandTotalsFormula != null )
            suppressRowGrandTotalsFormula.writePropertyTag( s, margin, "suppressRowGrandTotals" );

        if( ! typedDefaults.equalsBoolean( 453, repeatRowLabels ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.RepeatRowLabels.name(), XmlWriter.booleanValue( repeatRowLabels ) );

        if( ! typedDefaults.equalsBoolean( 454, suppressEmptyColumns ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.SuppressEmptyColumns.name(), XmlWriter.booleanValue( suppressEmptyColumns ) );
        if( suppressEmptyColumnsFormula != null )
            suppressEmptyColumnsFormula.writePropertyTag( s, margin, "suppressEmptyColumns" );

        if( ! typedDefaults.equalsBoolean( 455, suppressEmptyRows ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.SuppressEmptyRows.name(), XmlWriter.booleanValue( suppressEmptyRows ) );
        if( suppressEmptyRowsFormula != null )
            suppressEmptyRowsFormula.writePropertyTag( s, margin, "suppressEmptyRows" );

        if( ! typedDefaults.equalsBoolean( 466, columnTotalOnLeft ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.ColumnTotalOnLeft.name(), XmlWriter.booleanValue( columnTotalOnLeft ) );
        if( columnTotalOnLeftFormula != null )
            columnTotalOnLeftFormula.writePropertyTag( s, margin, "columnTotalOnTop" );

        if( ! typedDefaults.equalsBoolean( 465, rowTotalOnTop ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.RowTotalOnTop.name(), XmlWriter.booleanValue( rowTotalOnTop ) );
        if( this.rowTotalOnTopFormula != null )
            this.rowTotalOnTopFormula.writePropertyTag(s, margin, "rowTotalOnLeft");

        if( ! typedDefaults.equalsBoolean( 2001, indentRowLabel ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.IndentRowLabel.name(), XmlWriter.booleanValue( indentRowLabel ));
        if( ! typedDefaults.equalsInt( 1002, indentRowLabelSize ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.IndentRowLabelSize.name(), XmlWriter.intValue(indentRowLabelSize) );

        if( !  typedDefaults.equalsBoolean( 474, wrapEnabled ) )
            XmlWriter.appendTag( s, margin, CTAttributeTag.AllowWrapHorizontalSplit.name(), XmlWriter.booleanValue( wrapEnabled ));

        if( gridLineFormats != null && gridLineIds != null )
           CrossTabGridLineFormat.writeTagsXml(s, margin, gridLineFormats, gridLineIds);

        out.print(indentBase + '<' + "CrossTabProperties" + '>' + '\n');
        if( s.length() > 0 ) out.print(s);
        out.print(indentBase + '<' + '/' + "CrossTabProperties"  + '>' + '\n');
    }

    /**
     * Writes this object as XML with the attribute tags and the summary fields.
     * @param out
     * @param margin
     */
    @Override
    void writeXmlWithSummary(PrintWriter out, int margin) throws ReportException {
        String indentBase = BaseUtils.indent(margin);
        margin++;
        // start the element with type
        out.print(indentBase + '<'+ "Element" + XmlWriter.attribute("type", this.getTypeAsString()) + getAttributesXml() + '>' + '\n');
        // write the properties
        writeAttributes(out, margin);
        writeAttributeTags( out, margin, formatProperties );
        writeValueTags(out, margin, formatProperties);

        writeChildTags(out, margin);
        descriptionSection.writeXmlWithSummary(out, margin);

        ArrayList fieldElements = cells[0].getFieldElementList();
        if ((cells != null) && (cells.length > 0) && (fieldElements != null) && (fieldElements.isEmpty() != true)) {
            out.print(indentBase + '<' + "SummaryFields" + '>' + '\n');
            int size = fieldElements.size();
            for( int j = 0; j < size; j++ ) {
                ((FieldElement)fieldElements.get(j)).field.writeXmlWithSummary(out, margin);
            }
            out.print(indentBase + '<' + '/' + "SummaryFields" + '>' + '\n');
        }
        for( int j = 0; j < rows.length; j++ ) {
            rows[ j ].changed = true;
            rows[ j ].writeXmlWithSummary(out, margin);
        }
        for( int j = 0; j < columns.length; j++ ) {
            columns[ j ].changed = true;
            columns[ j ].writeXmlWithSummary( out, margin );
        }
        for( int j = 0; j < cells.length; j++ ) {
            cells[ j ].changed = true;
            cells[ j ].writeXmlWithSummary( out, margin );
        }
        out.print(indentBase + '<' + '/' + "Element" + '>' + '\n');
    }


    @Override
    public final void setReferences() {
        super.setReferences();
        for( int i = 0; i < rows.length; i++ )
            if( rows[ i ] != null )
                rows[ i ].setReferences();
        for( int i = 0; i < columns.length; i++ )
            if( columns[ i ] != null )
                columns[ i ].setReferences();
        for( int i = 0; i < cells.length; i++ )
            if( cells[ i ] != null )
                for( int j = 0; j < cells[ i ].getFieldElementCount(); j++ ) {
                    cells[ i ].getFieldElement( j ).setReferences();
                    cells[ i ].getFieldElement( j ).getField().addReferenceHolder( this );
                    ((SummaryField)cells[ i ].getFieldElement( j ).getField()).setReferences();
                }

        descriptionSection.setReferences();
    }

    @Override
    public final void resetReferences() {
        super.resetReferences();
        for( int i = 0; i < rows.length; i++ )
            if( rows[ i ] != null )
                rows[ i ].resetReferences();
        for( int i = 0; i < columns.length; i++ )
            if( columns[ i ] != null )
                columns[ i ].resetReferences();
        for( int i = 0; i < cells.length; i++ )
            if( cells[ i ] != null )
                for( int j = 0; j < cells[ i ].getFieldElementCount(); j++ ) {
                    ((SummaryField)cells[ i ].getFieldElement( j ).getField()).resetReferences();
                    cells[ i ].getFieldElement( j ).getField().removeReferenceHolder( this );
                    cells[ i ].getFieldElement( j ).resetReferences();
                }
        descriptionSection.resetReferences();
    }

    /**
     * Called by the stream after the object graph is read, as registered in readObject.
     */
    public void validateObject() throws InvalidObjectException {
        attachListenersFromLayout();
    }

    @Override
    void replaceFieldReference(String oldSource, String newSource, Datasource datasource) throws ReportException {
        for( int i = 0; i < rows.length; i++ )
            rows[ i ].replaceFieldReference(oldSource, newSource, datasource);
        for( int i = 0; i < columns.length; i++ )
            columns[ i ].replaceFieldReference(oldSource, newSource, datasource);
        for( int i = 0; i < cells.length; i++ )
            cells[ i ].replaceFieldReference( oldSource, newSource, datasource);
        super.replaceFieldReference( oldSource, newSource, datasource);
    }
}
