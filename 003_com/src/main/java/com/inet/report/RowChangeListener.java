/*
 * Keeps a crosstab's row layout in step with edits to the elements of one of its rows.
 * propertyChange takes the source element's parent as the CrossTabRow and reacts by property name:
 * height and border changes refresh or resize rows, and width changes redistribute field widths
 * before calling layoutRowsHorizontal. Text elements and other elements follow separate rules, and
 * when row labels are not indented a size change can be spread over the changed row and the rows
 * after it in crossTab.rows.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

class RowChangeListener implements PropertyChangeListener, Serializable
{

    private static final long serialVersionUID = 5039512326293860079L;
    /**
     * The crosstab whose rows are refreshed and resized; set once in the constructor.
     */
    private CrossTab crossTab;

    public RowChangeListener( CrossTab cross )
    {
        this.crossTab = cross;
    }

    public void propertyChange( PropertyChangeEvent evt )
    {
        Element src = (Element) evt.getSource();
        // Every source element is expected to sit inside a CrossTabRow, since its parentElement is
        // cast without a check.
        CrossTabRow row = (CrossTabRow) src.parentElement;

        if( src instanceof Text )
        {
            if( evt.getPropertyName() == "height" || evt.getPropertyName() == "top border"
                || evt.getPropertyName() == "bottom border" )
            {
                // The row is resized to fit the text height plus the row's top and bottom insets
                // and the vertical margin on both sides.
                crossTab.refreshRow( row );
                crossTab.resizeRow( row, src.height + row.topInset + row.bottomInset + 2 * crossTab.getMarginY() );
            }
            int index = crossTab.indexOfRow( row );
            if( evt.getPropertyName() == "width" )
            {
                if( !crossTab.getIndentRowLabel() )
                {
                    int neededWidth = 0;
                    int minNeededWidth = 0;
                    int fieldWidth = 0;
                    // For each row after the changed one, sums the field width plus margins and
                    // insets (neededWidth), the same with minColumnWidth instead (minNeededWidth),
                    // and the bare field widths (fieldWidth).
                    for( int i = crossTab.rows.length - 1; i > index; i-- )
                    {
                        neededWidth = neededWidth + crossTab.rows[i].fieldElement.width + 2 * crossTab.getMarginX()
                            + crossTab.rows[i].leftInset + crossTab.rows[i].rightInset;
                        minNeededWidth = minNeededWidth + crossTab.minColumnWidth + 2 * crossTab.getMarginX()
                            + crossTab.rows[i].leftInset + crossTab.rows[i].rightInset;
                        fieldWidth += crossTab.rows[i].fieldElement.width;
                    }
                    // Target width for the later rows: the new label width plus the next row's
                    // left inset, the first row's right inset and both margins, or 0 when the
                    // changed row is the last; it is then raised to at least minNeededWidth.
                    int emptyWidth = crossTab.rows.length > 1 && index < crossTab.rows.length - 1 ? src.width
                        + crossTab.rows[index + 1].leftInset + crossTab.rows[0].rightInset + 2 * crossTab.getMarginX()
                        : 0;
                    if( emptyWidth < minNeededWidth )
                    {
                        emptyWidth = minNeededWidth;
                    }
                    // Spreads the difference in proportion to each width, since dividing by
                    // fieldWidth/width equals multiplying by width/fieldWidth; e.g. later widths
                    // 100 and 300 with a difference of 80 grow by 20 and 60, truncated to int.
                    for( int i = crossTab.rows.length - 1; i > index; i-- )
                    {
                        double scaleFactor = (double) fieldWidth / (double) crossTab.rows[i].fieldElement.width;
                        crossTab.rows[i].fieldElement.width += ( emptyWidth - neededWidth ) / scaleFactor;
                    }
                }
                crossTab.layoutRowsHorizontal();
            }
            if( crossTab.getIndentRowLabel() )
            {
                if( evt.getPropertyName() == "left border" )
                {
                    crossTab.refreshRow( row );
                }
                if( evt.getPropertyName() == "right border" )
                {
                    crossTab.refreshRow( row );
                }
            }
            else
            {
                // Without indentation, a left border change refreshes the next row, and a right
                // border change refreshes the last row, unless there is only one row (or, for a left
                // border, the changed row is the last one). In that case the changed row is refreshed.
                if( evt.getPropertyName() == "left border" )
                {
                    if( crossTab.rows.length == 1 || index == crossTab.rows.length - 1 )
                    {
                        crossTab.refreshRow( row );
                    }
                    else
                    {
                        crossTab.refreshRow( crossTab.rows[index + 1] );
                    }
                }
                if( evt.getPropertyName() == "right border" )
                {
                    if( crossTab.rows.length == 1 )
                    {
                        crossTab.refreshRow( row );
                    }
                    else
                    {
                        crossTab.refreshRow( crossTab.rows[crossTab.rows.length - 1] );
                    }
                }
            }
        }
        else
        {
            if( evt.getPropertyName() == "width" )
            {
                crossTab.layoutRowsHorizontal();

            }

            if( evt.getPropertyName() == "height" )
            {
                if( crossTab.getIndentRowLabel() )
                {
                    crossTab.resizeRow( row, src.height + row.topInset + row.bottomInset + 2 * crossTab.getMarginY() );
                }
                else
                {
                    int index = crossTab.indexOfRow( row );
                    // Sums current heights (normalHeight) and minimum heights with margins and
                    // insets (minNeededHeight) over the changed row and every row after it,
                    // starting from the last row.
                    int normalHeight = crossTab.rows[crossTab.getRowCount() - 1].height;
                    int minNeededHeight = crossTab.minRowHeight + 2 * crossTab.getMarginY()
                        + crossTab.rows[crossTab.getRowCount() - 1].topInset
                        + crossTab.rows[crossTab.getRowCount() - 1].bottomInset;
                    for( int i = crossTab.rows.length - 2; i >= index; i-- )
                    {
                        normalHeight = normalHeight + crossTab.rows[i].height;
                        minNeededHeight = minNeededHeight + crossTab.minRowHeight + 2 * crossTab.getMarginY()
                            + crossTab.rows[i].topInset + crossTab.rows[i].bottomInset;
                    }
                    // breakHeight is the extra height to add, raised when needed so the rows
                    // together end up no shorter than minNeededHeight.
                    int breakHeight = src.height - normalHeight + 2 * crossTab.getMarginY()
                        + crossTab.rows[crossTab.rows.length - 1].topInset + row.bottomInset;
                    if( minNeededHeight > breakHeight + normalHeight )
                    {
                        breakHeight = minNeededHeight - normalHeight;
                    }
                    // Each row gets a share of breakHeight in proportion to its height; e.g.
                    // heights 40 and 60 (normalHeight 100) with breakHeight 50 become 60 and 90.
                    for( int i = crossTab.rows.length - 1; i >= index; i-- )
                    {
                        double scaleFactor = (double) normalHeight / (double) crossTab.rows[i].height;
                        crossTab.resizeRow( crossTab.rows[i], (int) ( crossTab.rows[i].height + ( breakHeight )
                            / scaleFactor ) );
                    }

                }
            }
            // A top border change on a non-text element refreshes the last row, while the other
            // border changes refresh the element's own row.
            if( evt.getPropertyName() == "top border" )
            {
                crossTab.refreshRow( crossTab.rows[crossTab.rows.length - 1] );
            }
            if( evt.getPropertyName() == "left border" || evt.getPropertyName() == "right border"
                || evt.getPropertyName() == "bottom border" )
            {
                crossTab.refreshRow( row );
            }
        }
    }

}
