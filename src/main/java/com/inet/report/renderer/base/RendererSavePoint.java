package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.formula.VariablesSavePoint;
import com.inet.report.renderer.doc.controller.DrawBox;

import java.io.Serializable;

/**
 * This class stores all renderer variables that are need to do a recover after a page break caused by force new page.
 * It is used to have a clean page without any overlapping elements in the case of changed page layouts.<br>
 * All public values variables represents the state during rendering
 */
public class RendererSavePoint implements Serializable
{

    /** true if this save point is valid */
    public boolean isValid;

    /** the Number of the Page when the group change occur */
    public int savedCurrentPage;

    /** the last processed group number **/
    public int savedGroupNo;

    /** the number of details that form the group, processed in the groups **/
    public int savedDetailsWritten;

    /** the currently processed group **/
    public int savedCurrentGroupNumber;

    /** position in the group tree where the group change was detected **/
    public int savedGroupTreeWritePosition;

    /** position in the group where to begin writing groups **/
    public int savedGroupTreeValidSize;

    /** the current row */
    public int savedCurrentRow;

    /** true, if page number shall be reset at next page */
    public boolean savedResetPageNumber;

    /** size elements in the list {@link #savedPaintLater} */
    public int paintLaterSize;

    /** elements that where currently paint later */
    public AbstractLineElement[] savedPaintLater = new AbstractLineElement[20];

    /** lastY for the paintLater elements */
    public int[] paintLaterLastY = new int[20];

    /** lastY2 for the paintLater elements */
    public int[] paintLaterLastY2 = new int[20];

    /** the start box for the paintLater elements, for some big lines draw from start to end */
    public DrawBox[] paintLaterDrawBox = new DrawBox[20];

    /** if the header of the current page is already written */
    public boolean headerWritten;

    /** if the current y position is at the top of the page */
    public boolean savedIsOnTopOfPage;

    /** the start position on the current page */
    public int savedY_Offset;

    /** the current variables state of the engine */
    public final VariablesSavePoint formulaVariables = new VariablesSavePoint();

    /**
     * convert this object to a string
     * 
     * @return String
     */
    public String paramString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( getClass().getName() );
        sb.append( '[' );
        sb.append( "groupNo=" ).append( savedGroupNo );
        sb.append( " detailsWritten=" ).append( savedDetailsWritten );
        sb.append( " currentGroupNumber=" ).append( savedCurrentGroupNumber );
        sb.append( ']' );
        return sb.toString();
    }
}
