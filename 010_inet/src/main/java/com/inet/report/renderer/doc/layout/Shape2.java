package com.inet.report.renderer.doc.layout;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.inet.report.renderer.doc.layout.report.ReportShape;

/**
 * A node in a shape tree whose four edges are bound to shared PositionPoint objects in absolute
 * coordinates, while x1..y2 stay relative to the parent.
 */
public abstract class Shape2 {
    
    private final Shape2 parent;
    private boolean resizable,printable;
    private List<Shape2> children;
    private PositionPoint leftEdge;
    /** The position of the right edge of the shape in absolute coordinates */
    private PositionPoint rightEdge;
    private PositionPoint topEdge;
    private PositionPoint bottomEdge;

    public Shape2( final Shape2 parent, boolean resizable, boolean printable )
    {
        this.parent = parent;
        this.resizable = resizable;
        this.printable = printable;
    }
    
    /**
     * Move the horizontal edge on the old position to the new position. A shape other than a report shape is not moved if
     * its width would become zero.
     * 
     * @param oldPos the current position of the edge
     * @param newPos the new position of the edge
     * @return true: an edge was moved (always true for report shapes), false: otherwise
     */
    public boolean replaceXEdge( PositionPoint oldPos, PositionPoint newPos )
    {
        // Both replace methods need the edges to be registered first, otherwise the equals calls
        // on a null edge throw NullPointerException.
        if( !isResizable() )
        {
            throw new IllegalArgumentException( "Shape is read only!" );
        }
        boolean isReportShape = this instanceof ReportShape;
        // Report shapes report success even when neither edge matches oldPos.
        boolean result = isReportShape;
        if( leftEdge.equals( oldPos ) )
        {
            // Example: left edge at 100 moved to 90 gives delta 10, so x1 drops by 10; the
            // relative coordinate shifts by the same amount as the absolute edge.
            int delta = leftEdge.getPosition() - newPos.getPosition();
            // Moving the edge onto the opposite edge would give width zero, so it is refused; the
            // left edge may already be changed when the right check returns false.
            if( !isReportShape && getX1() - delta == getX2() )
            {
                return false;
            }
            leftEdge = newPos;
            setX1( getX1() - delta );
            // The shape is added to the new position, but the old position is not touched here;
            // callers remove the shape from oldPos.
            newPos.addShape( this );
            result = true;
        }
        if( rightEdge.equals( oldPos ) )
        {
            int delta = rightEdge.getPosition() - newPos.getPosition();
            if( !isReportShape && getX2() - delta == getX1() )
            {
                return false;
            }
            rightEdge = newPos;
            setX2( getX2() - delta );
            newPos.addShape( this );
            result = true;
        }
        return result;
    }

    /**
     * Like replaceXEdge but without the zero-size guard, so a shape may collapse to height zero.
     */
    public boolean replaceYEdge( PositionPoint oldPos, PositionPoint newPos )
    {
        if( !isResizable() )
        {
            throw new IllegalArgumentException( "Shape is read only!" );
        }
        boolean result = false;
        if( topEdge.equals( oldPos ) )
        {
            int delta = topEdge.getPosition() - newPos.getPosition();
            topEdge = newPos;
            setY1( getY1() - delta );
            newPos.addShape( this );
            result = true;
        }
        if( bottomEdge.equals( oldPos ) )
        {
            int delta = bottomEdge.getPosition() - newPos.getPosition();
            bottomEdge = newPos;
            setY2( getY2() - delta );
            newPos.addShape( this );
            result = true;
        }
        return result;
    }

    public abstract int getX1();

    /**
     * Default setters make shapes read-only; only subclasses that override them can take part in
     * edge moves.
     */
    public void setX1( int x1 )
    {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    public abstract int getY1();

    public void setY1( int y1 )
    {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    public abstract int getX2();

    public void setX2( int x2 )
    {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    public abstract int getY2();

    public void setY2( int y2 )
    {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    /**
     * The {@link Shape2} can have more positions, that are not the corner positions
     * 
     * @return the extra positions absolute or {@code null}
     */
    public int[] getExtraPositions()
    {
        return null;
    }

    /**
     * Get the absolute x1 position depending on the absolute position of all parent shapes
     * 
     * @return the internal x1 position plus the absolute x1 position of the parent shape
     */
    public int getAbsoluteX1()
    {
        int result = getX1();
        if( parent != null )
        {
            result += parent.getAbsoluteX1();
        }
        return result;
    }

    /**
     * Get the absolute y1 position depending on the absolute position of all parent shapes
     * 
     * @return the internal y1 position plus the absolute y1 position of the parent shape
     */
    public int getAbsoluteY1()
    {
        int result = getY1();
        if( parent != null )
        {
            result += parent.getAbsoluteY1();
        }
        return result;
    }

    /**
     * The parent's x1 is added, not its x2, because x2 is relative to the parent's origin.
     */
    public int getAbsoluteX2()
    {
        int result = getX2();
        if( parent != null )
        {
            result += parent.getAbsoluteX1();
        }
        return result;
    }

    public int getAbsoluteY2()
    {
        int result = getY2();
        if( parent != null )
        {
            result += parent.getAbsoluteY1();
        }
        return result;
    }

    public int getWidth()
    {
        return getX2() - getX1();
    }

    public int getHeight()
    {
        return getY2() - getY1();
    }

    public boolean touchesX( PositionPoint position )
    {
        if( !hasLeftEdge( position ) && !hasRightEdge( position ) )
        {
            return false;
        }
        return true;
    }

    public boolean touchesY( PositionPoint position )
    {
        if( !hasTopEdge( position ) && !hasBottomEdge( position ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Check if the left edge of this shape is the given position
     * 
     * @param position the horizontal position to check
     * @return true: the left edge of this shape is on the given position, false: otherwise
     */
    public boolean hasLeftEdge( PositionPoint position )
    {
        if( leftEdge != null )
        {
            return leftEdge.equals( position );
        }
        return false;
    }

    /**
     * Check if the right edge of this shape is the given position
     * 
     * @param position the horizontal position to check
     * @return true: the right edge of this shape is on the given position, false: otherwise
     */
    public boolean hasRightEdge( PositionPoint position )
    {
        if( rightEdge != null )
        {
            return rightEdge.equals( position );
        }
        return false;
    }

    /**
     * Check if the top edge of this shape is the given position
     * 
     * @param position the vertical position to check
     * @return true: the top edge of this shape is on the given position, false: otherwise
     */
    public boolean hasTopEdge( PositionPoint position )
    {
        if( topEdge != null )
        {
            return topEdge.equals( position );
        }
        return false;
    }

    /**
     * Check if the bottom edge of this shape is the given position
     * 
     * @param position the vertical position to check
     * @return true: the bottom edge of this shape is on the given position, false: otherwise
     */
    public boolean hasBottomEdge( PositionPoint position )
    {
        if( bottomEdge != null )
        {
            return bottomEdge.equals( position );
        }
        return false;
    }

    /**
     * Returns the share of this shape's width covered by the other, ignoring the vertical extent
     * beyond checking it is positive; a zero-width shape gives an infinite or NaN ratio.
     */
    public double overlapRatio( Shape2 other )
    {
        // Coordinates are relative, so the result is only meaningful for siblings with the same
        // parent.
        double intersectionX = Math.max( getX1(), other.getX1() );
        double intersectionY = Math.max( getY1(), other.getY1() );
        double intersectionX2 = Math.min( getX2(), other.getX2() );
        double intersectionY2 = Math.min( getY2(), other.getY2() );
        double deltaX = intersectionX2 - intersectionX;
        double deltaY = intersectionY2 - intersectionY;
        if( deltaX <= 0 || deltaY <= 0 )
        {
            return 0;
        }
        return deltaX / (double)( getX2() - getX1() );
    }

    public void dump( final PrintStream out, int indent )
    {
        String className = getClass().getSimpleName();
        String spaces = "                                           ";
        // Indentation is capped at the length of the space buffer so substring cannot go out of
        // range.
        indent = Math.min( spaces.length(), indent );
        int x1 = getX1();
        int y1 = getY1();
        int width = getX2() - x1;
        int height = getY2() - y1;
        int y1capital = getAbsoluteY1();
        int y2capital = getAbsoluteY2();
        out.println( spaces.substring( 0, indent ) + className + "[x:" + x1 + "|y:" + y1 + "|width:" + width + "|height:" + height + "|y1Absolut:" + y1capital + "|y2Absolut:" + y2capital + "]" );
        if( children != null )
        {
            for( Shape2 shape : children )
            {
                shape.dump( out, indent + 2 );
            }
        }
    }

    public boolean isResizable()
    {
        return resizable;
    }

    public Shape2 getParent()
    {
        return parent;
    }

    public boolean isPrintable()
    {
        return printable;
    }

    /**
     * The children list is created on first use; getChildren returns null until then.
     */
    public void addChild( Shape2 shape )
    {
        if( children == null )
        {
            children = new ArrayList<Shape2>();
        }
        children.add( shape );
    }

    public List<Shape2> getChildren()
    {
        return children;
    }

    public void setChildren( List<Shape2> children )
    {
        this.children = children;
    }

    /**
     * @return the leftEdge
     */
    PositionPoint getLeftEdge()
    {
        return leftEdge;
    }

    /**
     * @param leftEdge the leftEdge to set
     */
    void setLeftEdge( PositionPoint leftEdge )
    {
        this.leftEdge = leftEdge;
    }

    /**
     * @return the rightEdge
     */
    PositionPoint getRightEdge()
    {
        return rightEdge;
    }

    /**
     * @param rightEdge the rightEdge to set
     */
    void setRightEdge( PositionPoint rightEdge )
    {
        this.rightEdge = rightEdge;
    }

    /**
     * @param topEdge the topEdge to set
     */
    void setTopEdge( PositionPoint topEdge )
    {
        this.topEdge = topEdge;
    }

    /**
     * @param bottomEdge the bottomEdge to set
     */
    void setBottomEdge( PositionPoint bottomEdge )
    {
        this.bottomEdge = bottomEdge;
    }

}
