package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.Section;
import com.inet.report.renderer.doc.controller.StartBoxCommand;

import javax.annotation.Nullable;

/**
 * An object that stores the start and end of a line element, {@link AbstractLineElement}.
 */
public class LineElementBounds
{

    /**
     * Equality and hash depend only on this element. Bounds of the same line are equal whatever
     * their indices, so the mutable fields can change while the object sits in a hash set.
     */
    private final AbstractLineElement lineElement;

    private int startIndex;

    private int endIndex;

    private boolean startBreak;

    private boolean endBreak;

    private boolean spansSections;

    private StartBoxCommand boundController;

    /**
     * Create a new instance of the bounds for the line element.
     *
     * @param lineElement the line element
     */
    public LineElementBounds( AbstractLineElement lineElement )
    {
        this.lineElement = lineElement;
        // -1 marks a start index that is not yet set. endIndex has no such marker and starts at 0.
        this.startIndex = -1;

        // The line's parent must be a Section, otherwise the cast throws a ClassCastException.
        int startSection = ((Section)lineElement.getParent()).getType();
        int endSection = lineElement.getEndSection().getType();
        // A line within one section gets no flags. From type 0: an end in 1 adds nothing, 3 sets
        // spansSections, 4 sets endBreak, and any other type sets startBreak. From type 1: an end
        // in 3 adds nothing, 4 sets endBreak, and any other type sets startBreak. From any other
        // type, only an end in 4 sets endBreak.
        if( startSection != endSection )
        {
            switch( startSection )
            {
                case 0:
                    switch( endSection )
                    {
                        case 1:
                            break;
                        case 3:
                            spansSections = true;
                            break;
                        case 4:
                            endBreak = true;
                            break;
                        default:
                            startBreak = true;
                            break;
                    }
                    break;
                case 1:
                    switch( endSection )
                    {
                        case 3:
                            break;
                        case 4:
                            endBreak = true;
                            break;
                        default:
                            startBreak = true;
                            break;
                    }
                    break;
                default:
                    switch( endSection )
                    {
                        case 4:
                            endBreak = true;
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Get the line
     *
     * @return the line element
     */
    public AbstractLineElement getLineElement()
    {
        return lineElement;
    }

    /**
     * Set the start index of the line element.
     *
     * @param startIndex the start index
     */
    public void setStartIndex( int startIndex )
    {
        this.startIndex = startIndex;
    }

    /**
     * Get the start index.
     *
     * @return the start index
     */
    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * Set the end index of the line element.
     *
     * @param endIndex the end index of the line element.
     */
    public void setEndIndex( int endIndex )
    {
        this.endIndex = endIndex;
    }

    /**
     * Get the end index.
     *
     * @return the end index
     */
    public int getEndIndex()
    {
        return endIndex;
    }

    /**
     * Returns if the line has a break at its start.
     *
     * @return true if there is a break.
     */
    public boolean isStartBreak()
    {
        return startBreak;
    }

    /**
     * Returns if the line has a break at its end.
     *
     * @return true if there is a break.
     */
    public boolean isEndBreak()
    {
        return endBreak;
    }

    @Override
    public boolean equals( Object o )
    {
        if( o instanceof LineElementBounds )
        {
            // Compares the line elements with equals, matching hashCode below.
            return ((LineElementBounds)o).getLineElement().equals( getLineElement() );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getLineElement().hashCode();
    }

    public void setStartBreak( boolean b )
    {
        startBreak = b;
    }

    public void setEndBreak( boolean endBreak )
    {
        this.endBreak = endBreak;
    }

    /**
     * Set the controller to start the box of the line
     *
     * @param startBoxCommand The controller to start the box, that was created
     */
    public void setBoundController( StartBoxCommand startBoxCommand )
    {
        boundController = startBoxCommand;
    }

    /**
     * Get the a controller to start the box of the line, if any
     *
     * @return the controller
     */
    @Nullable
    public StartBoxCommand getBoundController()
    {
        return boundController;
    }
}
