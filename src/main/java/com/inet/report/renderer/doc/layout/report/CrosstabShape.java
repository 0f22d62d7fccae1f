/*
 * Builds a layout shape for a crosstab and fills it with the vertical column lines the layout
 * should align to. The constructor first calls prepareCrosstab, which strips borders and makes
 * summary fields of one column equally wide, then calls createChildOperations, which needs the
 * widths and height found by that step. The child lines start at the right edge of the row labels
 * and repeat the summary block as often as it fits into the parent's width. The crosstab's own
 * options and elements are changed in place, and this shape's extent comes from the cached
 * position and size fields, not from the crosstab.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.InternalAPI;
import com.inet.report.ReportException;
import com.inet.report.renderer.CrossTabUtils;
import com.inet.report.renderer.doc.layout.DefaultShape;
import com.inet.report.renderer.doc.layout.LayouterShape;
import com.inet.report.renderer.doc.layout.ReportLayoutHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CrosstabShape extends LayouterShape {

    private final CrossTab crosstab;

    /**
     * Widest summary field per slot: one slot per summary field when summaries run horizontally,
     * otherwise a single slot shared by all of them.
     */
    private int[] maxSummaryWidth;
    private int crosstabX;
    private int crosstabY;
    private int crosstabWidth;
    private int crosstabHeight;

    /**
     * Creates a new instance of type {@link CrosstabShape} using the given {@link LayouterShape} as parent.
     * 
     * @param parent the parent shape for the given crosstab object.
     * @param crosstab the crosstab object to create a shape for.
     */
    public CrosstabShape( LayouterShape parent, CrossTab crosstab ) {
        super( parent, false, true );
        this.crosstab = crosstab;

        // The position is taken before prepareCrosstab changes the crosstab; createChildOperations
        // may later reset crosstabX to 0.
        this.crosstabX = crosstab.getX();
        this.crosstabY = crosstab.getY();

        prepareCrosstab();
        createChildOperations();
    }

    /**
     * Removes the borders of the crosstab elements and sets the width of all summary elements to the maximum width
     * found for their summary column.
     */
    void prepareCrosstab() {
        // The grid is switched off only while widths are recalculated and is restored at the end,
        // whereas wrapping and repeated row labels stay switched on.
        CrossTabOptions options = crosstab.getOptions();
        boolean showGrid = options.getShowGrid();
        options.setShowGrid( false );
        options.setWrapEnabled( true );
        options.setRepeatRowLabels( true );
        removeBorder( crosstab.getColumns() );
        removeBorder( crosstab.getRows() );

        // Bounds checking is on while borders are removed and widths are changed, and is switched
        // off again once the widths are final.
        InternalAPI.enableAndRecalcBoundsChecker( crosstab );

        CrossTabBody body = crosstab.getBody();
        int summaryFieldsCount = body.getSummaryFieldsCount();
        boolean summaryHorizontal = options.getSummaryHorizontal();
        maxSummaryWidth = summaryHorizontal ? new int[summaryFieldsCount] : new int[1];
        // First pass removes the borders of every summary field and records the widest field per
        // slot; for example two cells with horizontal widths [100, 80] and [120, 60] give [120,
        // 80], while vertical summaries give [120].
        for( int i = 0, cellCount = body.getCellCount(); i < cellCount; i++ ) {
            CrossTabBodyCell cell = body.getCell( i );
            for( int j = 0; j < summaryFieldsCount; j++ ) {
                FieldElement el = cell.getFieldElement( j );
                removeBorder( el );
                int index = summaryHorizontal ? j : 0;
                maxSummaryWidth[index] = Math.max( maxSummaryWidth[index], el.getWidth() );
            }
        }

        // Second pass gives every field the maximum of its slot, so the same summary column has
        // one width in every cell.
        for( int i = 0, cellCount = body.getCellCount(); i < cellCount; i++ ) {
            CrossTabBodyCell cell = body.getCell( i );
            for( int j = 0; j < summaryFieldsCount; j++ ) {
                int index = summaryHorizontal ? j : 0;
                cell.getFieldElement( j ).setWidth( maxSummaryWidth[index] );
            }
        }

        InternalAPI.enableBoundsChecker( crosstab, false );
        options.setShowGrid( showGrid );

        // The size is read only after the widths were equalized, so the height used for the child
        // lines matches the changed crosstab.
        this.crosstabWidth = crosstab.getWidth();
        this.crosstabHeight = crosstab.getHeight();
    }

    private void createChildOperations() {
        // The summary block width is the sum of all slot widths, without cell margins.
        int summaryWidth = 0;
        for( int i = 0; i < maxSummaryWidth.length; ++i ) {
            summaryWidth += maxSummaryWidth[i];
        }

        // If there is no summary present no column line needs to be added.
        if( summaryWidth == 0 ) {
            return;
        }

        // The space available for repeating is the parent's inner width, measured from the
        // parent's left edge.
        int parentWidth = getParent().getX2() - getParent().getX1();

        // A set, so a position reached by both a row label and a summary edge yields only one
        // line.
        final Set positions = new HashSet();

        int left;
        final CrossTabHeaderList rowHeaders = crosstab.getRows();
        final int rowCount = rowHeaders.size();

        final int columnMarginX = crosstab.getOptions().getCellMarginsX();
        int suppressedWidth = 0;

        crosstabX = crosstab.getX();
        // collect the row labels and calculate the width of the label part
        {
            // find the real size of the label
            left = 0;
            int indentCount = 0;
            for( int i = 0; i < rowCount; i++ ) {
                CrossTabHeader head = rowHeaders.get( i );
                // remove the suppress formulas to ignore hiding of totals and group labels
                try {
                    FormulaField suppressField = head.getSuppressTotalFormula();
                    if( suppressField != null ) {
                        if( suppressField.getEvaluateTime() != 0 ) {
                            head.setSuppressTotalFormula( null );
                        }
                    }
                    suppressField = head.getSuppressGroupLabelFormula();
                    if( suppressField != null ) {
                        if( suppressField.getEvaluateTime() != 0 ) {
                            head.setSuppressGroupLabelFormula( null );
                        }
                    }
                } catch( ReportException e ) {
                    BaseUtils.printStackTrace( e );
                }
                // With indented labels the label part is as wide as the widest visible label plus
                // its indent and both cell margins; for example margin 10, width 300 and third
                // visible header with indent size 100 give 2*10 + 300 + 200 = 520.
                if( rowHeaders.getIndentLabel() ) {
                    if( !CrossTabUtils.evalSuppressTotal( head ) ) {
                        // The indent grows only for headers whose total is not suppressed.
                        int indent = indentCount++ * rowHeaders.getIndentLabelSize();
                        // indented label
                        Element element = head.getFieldElement();
                        // if null the text will be the value
                        if( element == null ) {
                            element = head.getText();
                        }
                        left = Math.max( left, 2 * columnMarginX + element.getWidth() + indent );
                    }
                } else {
                    // A header with both its total and its group label suppressed takes no space,
                    // so its width shifts all later label positions to the left.
                    if( CrossTabUtils.evalSuppressTotal( head ) && CrossTabUtils.evalSuppressGroupLabel( head ) ) {
                        suppressedWidth += head.getWidth();
                    } else {
                        // Positions are stored relative to the crosstab's left edge and corrected
                        // by the width suppressed so far.
                        positions.add( head.getX() - suppressedWidth - crosstabX );
                    }
                }
            }
            if( !rowHeaders.getIndentLabel() ) {
                CrossTabHeader head = rowHeaders.get( 0 );
                // Without indentation the label part ends at the right edge of the first row
                // header, shifted by the suppressed width.
                left = head.getX() + head.getWidth() - suppressedWidth - crosstabX;
            }

            // if the label and one summary part do not fit into the parent width, reset the crosstab position to 0.
            if( crosstabX + left + summaryWidth > parentWidth ) {
                crosstabX = 0;
            }
        }

        // Whole repetitions only; for example parent width 10000, x 500, label 2000 and summary
        // width 1500 give 7500 / 1500 = 5.
        int prerenderedRepetitions = (parentWidth - crosstabX - left) / summaryWidth;

        // add the label width
        positions.add( left );

        // create the repeated summary parts
        for( int i = 0; i < prerenderedRepetitions; i++ ) {
            for( int j = 0; j < maxSummaryWidth.length; j++ ) {
                if( maxSummaryWidth[j] > 0 ) {
                    left += maxSummaryWidth[j];
                    // add the column borders 
                    if( j == 0 ) {
                        left += columnMarginX;
                    }
                    if( j == maxSummaryWidth.length - 1 ) {
                        left += columnMarginX;
                    }
                    positions.add( left );
                }
            }
        }

        // The shape's width is the end of the last repetition, which replaces the width read from
        // the crosstab.
        crosstabWidth = left;

        final int[] posArray = ReportLayoutHelper.toIntArray( positions );

        // The sort for debug output reorders posArray in place before the child lines are created
        // from it.
        if( BaseUtils.isDebug() ) {
            Arrays.sort( posArray );
            int[] widthArray = new int[posArray.length - 1];
            for( int i = 0; i < widthArray.length; i++ ) {
                widthArray[i] = posArray[i + 1] - posArray[i];
            }
            BaseUtils.debug( "**************************************************************************" );
            BaseUtils.debug( "Crosstab [X:Y]: " + "[" + crosstabX + ":" + crosstabY + "]" );
            BaseUtils.debug( "Crosstab column positions from Prerenderer: " + Arrays.toString( posArray ) );
            BaseUtils.debug( "Crosstab column widths from Prerenderer: " + Arrays.toString( widthArray ) );
            BaseUtils.debug( "**************************************************************************" );
        }

        // Each position becomes a vertical line shape spanning the crosstab's height at that x,
        // relative to this shape.
        for( int i = 0; i < posArray.length; i++ ) {
            addChild( new DefaultShape( this, posArray[i], 0, posArray[i], crosstabHeight, false, false ) );
        }
    }

    /**
     * Strips the borders of the field element and of the text of each header; a null list is
     * ignored.
     */
    static void removeBorder( CrossTabHeaderList list ) {
        if( list != null ) {
            int count = list.size();
            for( int i = 0; i < count; i++ ) {
                CrossTabHeader header = list.get( i );
                removeBorder( header.getFieldElement() );
                removeBorder( header.getText() );
            }
        }
    }

    /**
     * Removes the drop shadow and all four border line styles together with their formulas, so no
     * formula can turn a border back on; null is ignored.
     */
    static void removeBorder( Element el ) {
        if( el != null ) {
            el.setDropShadow( false );
            el.setDropShadowFormula( null );

            el.setTopLineStyle( 0 );
            el.setTopLineStyleFormula( null );
            el.setLeftLineStyle( 0 );
            el.setLeftLineStyleFormula( null );
            el.setBottomLineStyle( 0 );
            el.setBottomLineStyleFormula( null );
            el.setRightLineStyle( 0 );
            el.setRightLineStyleFormula( null );
        }
    }

    @Override
    public int getX1() {
        return crosstabX;
    }

    @Override
    public int getY1() {
        return crosstabY;
    }

    @Override
    public int getX2() {
        // The right edge uses crosstabWidth, which after createChildOperations is the end of the
        // last summary repetition, not the crosstab's own width.
        return crosstabX + crosstabWidth;
    }

    @Override
    public int getY2() {
        return crosstabY + crosstabHeight;
    }
}
