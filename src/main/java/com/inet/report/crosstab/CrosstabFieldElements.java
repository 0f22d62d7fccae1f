/*
 * Gives access to the elements of one header list of a crosstab (rows or columns) and to the
 * summary elements of the body cells. The constructor works out a total display mode for every
 * header once. A suppressed total becomes SuppressGroupLabel or Suppress, depending on the
 * group-label setting. Otherwise the total is AsFirst or AsLast, taken from the list-wide
 * total-on-start setting. Group field elements skip the first header. Total texts, headers and
 * showTotals use raw header positions.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.FieldElement;
import com.inet.report.Text;
import com.inet.report.renderer.CrossTabUtils;

import javax.annotation.Nonnull;

/**
 * {@link ICrosstabFieldElements} for {@link CrossTabHeaderList}.
 *
 */
public class CrosstabFieldElements implements ICrosstabFieldElements
{

    private final CrossTab crosstab;

    private final CrossTabHeaderList ctHeaders;

    private final ICrosstabDataProperties.ShowTotal[] showTotals;

    /**
     * @param crosstab the crosstab element
     * @param type whether the row or the column headers are used
     */
    public CrosstabFieldElements( CrossTab crosstab, final GroupValuesTree.Type type )
    {
        this.crosstab = crosstab;
        this.ctHeaders = type == GroupValuesTree.Type.Row ? crosstab.getRows() : crosstab.getColumns();
        // There is one entry per header, the first included, so the array is indexed by header
        // position rather than by group number.
        showTotals = new ICrosstabDataProperties.ShowTotal[ctHeaders.size()];
        for( int i = 0; i < showTotals.length; i++ )
        {
            CrossTabHeader header = ctHeaders.get( i );
            if( CrossTabUtils.evalSuppressTotal( header ) )
            {
                if( CrossTabUtils.evalSuppressGroupLabel( header ) )
                {
                    showTotals[i] = ICrosstabDataProperties.ShowTotal.SuppressGroupLabel;
                }
                else
                {
                    showTotals[i] = ICrosstabDataProperties.ShowTotal.Suppress;
                }
            }
            else if( CrossTabUtils.evalTotalOnStart( ctHeaders ) )
            {
                // Total-on-start is evaluated for the whole list, so every header whose total is
                // not suppressed gets the same placement.
                showTotals[i] = ICrosstabDataProperties.ShowTotal.AsFirst;
            }
            else
            {
                showTotals[i] = ICrosstabDataProperties.ShowTotal.AsLast;
            }
        }
    }

    @Override
    public FieldElement getSummaryFieldElement( int rowIdx, int colIdx, int summaryIdx )
    {
        // This reads the same body cell and element as getTotalFieldElement, so both return the
        // same element for the same indexes.
        return crosstab.getBody().getCell( rowIdx, colIdx ).getFieldElement( summaryIdx );
    }

    @Override
    @Nonnull
    public FieldElement getGroupFieldElement( int index )
    {
        // skip the first header
        return ctHeaders.get( index + 1 ).getFieldElement();
    }

    @Override
    @Nonnull
    public FieldElement getTotalFieldElement( int rowIdx, int colIdx, int summaryIdx )
    {
        return crosstab.getBody().getCell( rowIdx, colIdx ).getFieldElement( summaryIdx );
    }

    @Override
    public Text getTotalTextElement( int index )
    {
        // Unlike getGroupFieldElement, the index is not shifted, so 0 reads the first header.
        return ctHeaders.get( index ).getText();
    }

    @Override
    public CrossTabHeader getHeader( int index )
    {
        return ctHeaders.get( index );
    }

    @Override
    public ICrosstabDataProperties.ShowTotal showTotals( int index )
    {
        // The index is a header position; a value outside 0 to size minus one throws
        // ArrayIndexOutOfBoundsException.
        return showTotals[index];
    }

}
