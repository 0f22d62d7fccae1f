package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.Section;
import com.inet.report.renderer.doc.controller.DrawBox;

import javax.annotation.Nullable;

/**
 * The State of a Element that is painted in the backround first and several times. This is only for internal abstract
 * Synchronization required.
 */
public class PaintLaterState
{

    /**
     * equals and hashCode are based only on this element, so each element has at most one state in
     * a hash collection.
     */
    private final AbstractLineElement el;

    private int lastY;

    private int lastY2;

    private boolean fromHighLevelToLow;

    private boolean toPageFooter;

    private boolean fromReportHeaderToReportFooter;

    private DrawBox startBox;

    /**
     * new State for the element
     * 
     * @param el the element
     */
    public PaintLaterState( AbstractLineElement el )
    {
        this.el = el;
        // -1 means that no y position has been recorded yet.
        lastY = -1;

        // calculate optimization in the rendering for redundant paints
        // should report header until report footer processed,
        // the painting will not be deferred until end of page, like for page footer
        int startSectionType = ((Section)el.getParent()).getType();
        int endSectionType = el.getEndSection().getType();
        // An element that starts and ends in the same section type keeps all flags false.
        if( startSectionType != endSectionType )
        {
            switch( startSectionType )
            {
                // if element start in report header and end in report footer, don't drawn it later
                case 0:
                    switch( endSectionType )
                    {
                        // End in section type 4 sets toPageFooter for every start type.
                        case 4:
                            toPageFooter = true;
                            break;
                        case 3:
                            fromReportHeaderToReportFooter = true;
                            break;
                        // Type 1 as the end sets no flag, so the element is not painted again on a
                        // page break.
                        case 1:
                            // don't draw on page break
                            break;
                        default:
                            // Any other end type marks a paint from a higher to a lower level.
                            fromHighLevelToLow = true;
                            break;
                    }
                    break;
                // if element start in page header and end in report footer, don't drawn it later
                case 1:
                    switch( endSectionType )
                    {
                        case 4:
                            toPageFooter = true;
                            break;
                        case 3:
                            // don't draw on page break
                            break;
                        default:
                            fromHighLevelToLow = true;
                            break;
                    }
                    break;
                // Start types other than 0 and 1 can only set toPageFooter.
                default:
                    switch( endSectionType )
                    {
                        case 4:
                            toPageFooter = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

    }

    /**
     * get the line element
     * 
     * @return AbstractLineElement
     */
    public AbstractLineElement getElement()
    {
        return el;
    }

    /**
     * set the last y
     * 
     * @param lastY y
     */
    public void setLastY( int lastY )
    {
        this.lastY = lastY;
    }

    /**
     * get last y
     * 
     * @return last y
     */
    public int getLastY()
    {
        return lastY;
    }

    /**
     * set lastY2
     * 
     * @param lastY2 y2
     */
    public void setLastY2( int lastY2 )
    {
        this.lastY2 = lastY2;
    }

    /**
     * get last y2
     * 
     * @return lastY2
     */
    public int getLastY2()
    {
        return lastY2;
    }

    /**
     * if the element should be written more than the last position. E.g. the element was in the GroupHeader but it
     * should be written again in the PageFooter
     * 
     * @return true if it should be written later the first time
     */
    public boolean fromHighLevelToLow()
    {
        return fromHighLevelToLow;
    }

    /**
     * if to the PageFooter was written
     * 
     * @return true if to the PageFooter was written
     */
    public boolean toPageFooter()
    {
        return toPageFooter;
    }

    /**
     * if to the report Footer was written
     * 
     * @return true if to the report Footer was written
     */
    public boolean fromReportHeaderToReportFooter()
    {
        return fromReportHeaderToReportFooter;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof PaintLaterState )
        {
            // Throws NullPointerException if the other state's element is null.
            return ((PaintLaterState)obj).getElement().equals( getElement() );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getElement().hashCode();
    }

    public void setFromHighLevelToLow( boolean fromHighLevelToLow )
    {
        this.fromHighLevelToLow = fromHighLevelToLow;
    }

    public void setToPageFooter( boolean toPageFooter )
    {
        this.toPageFooter = toPageFooter;
    }

    /**
     * Set the last startBox
     * 
     * @param box startBox
     */
    public void setLastStartBox( DrawBox box )
    {
        this.startBox = box;
    }

    /**
     * Returns the last StartBox.
     * 
     * @return StartBox or null if nt used
     */
    @Nullable
    public DrawBox getLastStartBox()
    {
        return startBox;
    }

}
