/*
 * Models one node of a shape tree used for layout. Each shape has coordinates relative to its
 * parent, optional children, and four ShapePosition references that bind its edges to shared grid
 * lines. The resize methods move an edge from one ShapePosition to another, shift the matching
 * coordinate by the difference between the two positions, and register the shape with the new
 * position. The coordinate setters throw by default, so a shape can only be resized if a subclass
 * overrides them and the resizable flag is set. Absolute coordinates are obtained by adding each
 * ancestor's X1 or Y1 up to the root.
 */
package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.layout.report.LineShape;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public abstract class LayouterShape {
    private final LayouterShape parent;
    private boolean resizable;
    private boolean mustBeAlone;

    /**
     * Stays null until the first addChild or setChildren call, so every reader must handle null.
     */
    private List<LayouterShape> children;

    private ShapePosition x1Position;
    private ShapePosition x2Position;
    private ShapePosition y1Position;
    private ShapePosition y2Position;

    public LayouterShape( LayouterShape parent, boolean resizable, boolean mustBeAlone ) {
        super();
        this.parent = parent;
        this.resizable = resizable;
        this.mustBeAlone = mustBeAlone;
    }

    public boolean isHorizontalLine() {
        return getY1() == getY2();
    }

    public boolean isVerticalLine() {
        return getX1() == getX2();
    }

    /**
     * @param oldPosition must be x1Position or x2Position
     * @param newPosition
     * @return true if resized
     */
    public boolean resizeShapeHorizontal( final ShapePosition oldPosition, ShapePosition newPosition ) {
        if ( !isResizable() ) {
            throw new IllegalArgumentException( "Shape is read only!" );
        }
        // Lines start with resized set to true and may collapse to zero width; any other shape
        // refuses a move that would make x1 equal x2.
        boolean isLine = this instanceof LineShape;
        boolean resized = isLine;
        if ( this.x1Position.equals( oldPosition ) ) {
            // Delta is the old position minus the new one. Moving x1Position from 100 to 90 gives
            // delta 10, so an x1 of 100 becomes 90.
            int delta = this.x1Position.getPosition() - newPosition.getPosition();
            // only lines may collapse to zero width
            if ( isLine || getX1() - delta != getX2() ) {
                this.x1Position = newPosition;
                setX1( getX1() - delta );
                newPosition.addShape( this );
                resized = true;
            } else {
                return false;
            }

        }
        // Checked independently of x1, so a shape whose two edges share oldPosition has both of
        // them moved.
        if ( this.x2Position.equals( oldPosition ) ) {
            int delta = this.x2Position.getPosition() - newPosition.getPosition();
            if ( isLine || getX2() - delta != getX1() ) {
                this.x2Position = newPosition;
                setX2( getX2() - delta );
                newPosition.addShape( this );
                resized = true;
            } else {
                return false;
            }

        }
        return resized;
    }

    /**
     * @param oldPosition must be y1Position or y2Position
     * @param newPosition
     * @return true if resized
     */
    public boolean resizeShapeVertical( final ShapePosition oldPosition, ShapePosition newPosition ) {
        if ( !isResizable() ) {
            throw new IllegalArgumentException( "Shape is read only!" );
        }
        // Unlike the horizontal case there is no zero-height check, so every matching edge is
        // moved.
        boolean resized = false;
        if ( this.y1Position.equals( oldPosition ) ) {
            int delta = this.y1Position.getPosition() - newPosition.getPosition();

            this.y1Position = newPosition;
            setY1( getY1() - delta );
            newPosition.addShape( this );
            resized = true;

        }
        if ( this.y2Position.equals( oldPosition ) ) {
            int delta = this.y2Position.getPosition() - newPosition.getPosition();

            this.y2Position = newPosition;
            setY2( getY2() - delta );
            newPosition.addShape( this );
            resized = true;

        }
        return resized;
    }

    /**
     * Coordinates are relative to the parent shape; only the root's coordinates are absolute.
     */
    public abstract int getX1();

    /**
     * The default throws, so resizing fails for any subclass that does not override the setter,
     * even when resizable is true.
     */
    public void setX1( int x1 ) {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    public abstract int getY1();

    public void setY1( int y1 ) {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    public abstract int getX2();

    public void setX2( int x2 ) {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    public abstract int getY2();

    public void setY2( int y2 ) {
        throw new IllegalArgumentException( "Shape is read only!" );
    }

    /**
     * some shapes have additional positions like TextBox column line positions
     * @return additional shape positions
     */
    public int[] getAdditionalShapePositions() {
        // The default null means the shape has no extra positions.
        return null;
    }

    /**
     * @return x position from root shape
     */
    public int getAbsoluteX1() {
        // The recursion sums the X1 of every ancestor. A child at x1 10 inside a parent at 30
        // inside a root at 5 gives 45.
        int offset = getX1();
        if ( this.parent != null ) {
            offset += this.parent.getAbsoluteX1();
        }
        return offset;
    }

    /**
     * @return y position from root shape
     */
    public int getAbsoluteY1() {
        int offset = getY1();

        if ( this.parent != null ) {
            offset += this.parent.getAbsoluteY1();
        }
        return offset;
    }

    /**
     * @return x position from root shape
     */
    public int getAbsoluteX2() {
        int offset = getX2();
        if ( this.parent != null ) {
            // X2 is offset by the parent's absolute X1, not its X2, because both edges of a child
            // are measured from the parent's origin.
            offset += this.parent.getAbsoluteX1();
        }
        return offset;
    }

    /**
     * @return y position from root shape
     */
    public int getAbsoluteY2() {
        int offset = getY2();
        if ( this.parent != null ) {
            offset += this.parent.getAbsoluteY1();
        }
        return offset;
    }

    public int getHorizontalWeight() {
        // The width is in coordinate units and is negative if x2 lies left of x1.
        return getX2() - getX1();
    }

    public int getVerticalWeight() {
        return getY2() - getY1();
    }

    public boolean hasHorizontalPosition( ShapePosition shapePosition ) {
        return isX1Position( shapePosition ) || isX2Position( shapePosition );
    }

    public boolean hasVerticalPosition( ShapePosition shapePosition ) {
        return isY1Position( shapePosition ) || isY2Position( shapePosition );
    }

    public boolean isX1Position( ShapePosition shapePosition ) {
        // A null edge position never matches, so an unbound edge always reports false.
        return this.x1Position != null && this.x1Position.equals( shapePosition );
    }

    public boolean isX2Position( ShapePosition shapePosition ) {
        return this.x2Position != null && this.x2Position.equals( shapePosition );
    }

    public boolean isY1Position( ShapePosition shapePosition ) {
        return this.y1Position != null && this.y1Position.equals( shapePosition );
    }

    public boolean isY2Position( ShapePosition shapePosition ) {
        return this.y2Position != null && this.y2Position.equals( shapePosition );
    }

    public double getHorizontalOverlapValue( LayouterShape layouterShape ) {

        // Returns the fraction of this shape's width that the other shape covers, or 0 when the
        // two rectangles share no area. For example, this 0..100 and other 50..200 with
        // overlapping y give 50 / 100 = 0.5. The result is not symmetric because the divisor is
        // this shape's width.
        double overlapX1 = Math.max( getX1(), layouterShape.getX1() );
        double overlapY1 = Math.max( getY1(), layouterShape.getY1() );
        double overlapX2 = Math.min( getX2(), layouterShape.getX2() );
        double overlapY2 = Math.min( getY2(), layouterShape.getY2() );

        double overlapWidth = overlapX2 - overlapX1;
        if ( overlapWidth <= 0 || overlapY2 - overlapY1 <= 0 ) {
            return 0;
        }
        // This width cannot be zero here, because a positive overlap width implies this shape is
        // at least that wide.
        double shapeWidth = getX2() - getX1();
        return overlapWidth / shapeWidth;
    }

    public void print( PrintStream out, int level ) {
        String shapeName = getClass().getSimpleName();
        final String HIERYRCHY = "                                           ";
        // The indent is capped at the length of the padding string, so deep trees stop indenting
        // rather than overrunning substring.
        int hierarchy = Math.min( HIERYRCHY.length(), level );
        int x1 = getX1();
        int y1 = getY1();
        int width = getX2() - x1;
        int height = getY2() - y1;
        int y1Absolut = getAbsoluteY1();
        int y2Absolut = getAbsoluteY2();

        out.println( HIERYRCHY.substring( 0, hierarchy ) + shapeName + "[x:" + x1 + "|y:" + y1 + "|width:" + width + "|height:" + height + "|y1Absolut:" + y1Absolut + "|y2Absolut:" + y2Absolut + "]" );
        if ( this.children != null ) {
            for ( LayouterShape layouterShape : this.children ) {
                // Children are indented two spaces more than the capped level of their parent.
                layouterShape.print( out, hierarchy + 2 );
            }
        }
    }

    /**
     * @return the resizable
     */
    public boolean isResizable() {
        return this.resizable;
    }

    /**
     * @return the parent
     */
    public LayouterShape getParent() {
        return this.parent;
    }

    /**
     * @return the mustBeAlone
     */
    public boolean getMustBeAlone() {
        return mustBeAlone;
    }

    public void addChild( LayouterShape child ) {
        // The list is created lazily on the first child.
        if ( this.children == null ) {
            this.children = new ArrayList<>();
        }
        this.children.add( child );
    }

    /**
     * @return the children
     */
    public List<LayouterShape> getChildren() {
        return this.children;
    }

    /**
     * @param children the children to set
     */
    public void setChildren( List<LayouterShape> children ) {
        // The list is stored by reference; passing null removes all children.
        this.children = children;
    }

    /**
     * @return the x1Position
     */
    ShapePosition getX1Position() {
        return this.x1Position;
    }

    /**
     * @param x1Position the x1Position to set
     */
    void setX1Position( ShapePosition x1Position ) {
        this.x1Position = x1Position;
    }

    /**
     * @return the x2Position
     */
    ShapePosition getX2Position() {
        return this.x2Position;
    }

    /**
     * @param x2Position the x2Position to set
     */
    void setX2Position( ShapePosition x2Position ) {
        this.x2Position = x2Position;
    }

    /**
     * @return the y1Position
     */
    ShapePosition getY1Position() {
        return this.y1Position;
    }

    /**
     * @param y1Position the y1Position to set
     */
    void setY1Position( ShapePosition y1Position ) {
        this.y1Position = y1Position;
    }

    /**
     * @return the y2Position
     */
    ShapePosition getY2Position() {
        return this.y2Position;
    }

    /**
     * @param y2Position the y2Position to set
     */
    void setY2Position( ShapePosition y2Position ) {
        this.y2Position = y2Position;
    }

    /**
     * @param resizable the resizable to set
     */
    public void setResizable( boolean resizable ) {
        this.resizable = resizable;
    }

    /**
     * @param mustBeAlone the mustBeAlone to set
     */
    public void setMustBeAlone( boolean mustBeAlone ) {
        this.mustBeAlone = mustBeAlone;
    }

}
