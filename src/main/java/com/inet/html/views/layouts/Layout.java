package com.inet.html.views.layouts;

import com.inet.html.views.BoxView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * The layout manager of a view: measures the content, places the children of the view relative to the content area
 * of the view and maps between positions in the document and points on the screen.
 */
public abstract class Layout {

    /**
     * The place of a child view, relative to the top left corner of the content area of the parent. The size is the
     * outer size of the child.
     */
    public static class PositionInfo extends Rectangle {

        private static final long serialVersionUID = 1L;

        /**
         * The placed view, null for an empty table slot.
         */
        public BoxView view;

        /**
         * Create a place for a view at 0,0.
         * @param view the view
         */
        public PositionInfo( BoxView view ) {
            this.view = view;
        }
    }

    /**
     * The view of this layout.
     */
    protected final BoxView view;

    /**
     * The smallest content width the children fit in, set by {@link #preLayout()}.
     */
    protected int minimumWidth;

    /**
     * The content width the children need without any line break, set by {@link #preLayout()}.
     */
    protected int preferredWidth;

    /**
     * The places of the children in paint order, filled by {@link #layout(boolean)}.
     */
    protected final List<PositionInfo> childPositions = new ArrayList<PositionInfo>();

    private int currentWidth;

    private int currentHeight;

    private final Rectangle span = new Rectangle();

    /**
     * Create the layout of a view.
     * @param view the view
     */
    public Layout( BoxView view ) {
        this.view = view;
    }

    /**
     * The view of this layout.
     * @return the view
     */
    public BoxView getView() {
        return view;
    }

    /**
     * The places of the laid out children.
     * @return the places, relative to the content area of the view
     */
    public List<PositionInfo> getChildren() {
        return childPositions;
    }

    /**
     * The width of the content area the children are placed in.
     * @return the width
     */
    public int getCurrentWidth() {
        return currentWidth;
    }

    /**
     * Set the width of the content area.
     * @param width the width
     */
    protected void setCurrentWidth( int width ) {
        currentWidth = width;
    }

    /**
     * The height of the laid out children.
     * @return the height
     */
    public int getCurrentHeight() {
        return currentHeight;
    }

    /**
     * Set the height of the laid out children.
     * @param height the height
     */
    protected void setCurrentHeight( int height ) {
        currentHeight = height;
    }

    /**
     * The smallest content width the children fit in.
     * @return the width
     */
    public int getMinimumWidth() {
        return minimumWidth;
    }

    /**
     * The content width the children need without any line break.
     * @return the width
     */
    public int getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * Measure the minimum and preferred width of the content.
     */
    public abstract void preLayout();

    /**
     * Take the width of the view from the parent and the width style and set it as content width of the view.
     */
    public void layoutWidth() {
        int width = adjustWidth();
        setCurrentWidth( width );
        view.setContentWidth( width );
    }

    /**
     * Compute the content width of the view: a width style resolved against the width of the parent, else the width
     * of the parent less the margins, borders and paddings of the view. Never less than the minimum width.
     * @return the content width
     */
    protected int adjustWidth() {
        int parentWidth = getParentWidth();
        int width;
        if( view.getWidthUnit() != null && !view.getWidthUnit().isAuto() ) {
            width = Math.round( view.getWidthUnit().calculateValue( parentWidth, view ) );
        } else {
            width = parentWidth - view.getBox().getTotalWidthGain();
        }
        return Math.max( width, minimumWidth );
    }

    /**
     * The width of the content area of the parent, or the outer width of the view if the parent has no layout.
     * @return the width
     */
    protected int getParentWidth() {
        if( view.getParent() instanceof ILayouted && ( (ILayouted)view.getParent() ).getLayout() != null ) {
            return ( (ILayouted)view.getParent() ).getLayout().getCurrentWidth();
        }
        return view.getOuterWidth();
    }

    /**
     * Place the children and compute the height of the content.
     * @param relayout true to lay out the children again even if they did not change
     * @return the bounds of the view's outer box relative to its allocation
     */
    public abstract Rectangle layout( boolean relayout );

    /**
     * Use a width before the layout of the parent ran.
     * @param width the width
     */
    public void predictWidth( int width ) {
        setCurrentWidth( width );
    }

    /**
     * The bounds of the last layout.
     * @return the bounds, shared by all calls
     */
    public Rectangle getSpan() {
        span.setBounds( 0, 0, view.getOuterWidth(), view.getOuterHeight() );
        return span;
    }

    /**
     * Move the content vertically inside a box that is higher than the content.
     * @param align the vertical alignment, 2 middle, 7 top, 8 bottom, else baseline
     * @param baseline the baseline to align to for baseline alignment
     */
    public void layoutVerticalAlign( int align, int baseline ) {
        int extra = view.getContentHeight() - currentHeight;
        if( extra <= 0 ) {
            view.setContentVerticalOffset( 0 );
            return;
        }
        switch( align ) {
            case 2:
                view.setContentVerticalOffset( extra / 2 );
                break;
            case 8:
                view.setContentVerticalOffset( extra );
                break;
            case 7:
                view.setContentVerticalOffset( 0 );
                break;
            default:
                int offset = baseline - view.getFirstLineBaseLine();
                view.setContentVerticalOffset( Math.max( 0, Math.min( offset, extra ) ) );
        }
    }

    /**
     * Mirror the places of a range of children between two x positions, for right to left text.
     * @param first the index of the first child
     * @param last the index of the last child
     * @param startX the left edge of the range
     * @param endX the right edge of the range
     */
    protected void reverseOrder( int first, int last, int startX, int endX ) {
        for( int i = first; i <= last; i++ ) {
            PositionInfo info = childPositions.get( i );
            int width = info.view != null ? info.view.getOuterWidth() : info.width;
            info.x = startX + endX - info.x - width;
        }
    }

    /**
     * The allocation of a child inside the allocation of the view.
     * @param child the place of the child
     * @param alloc the allocation of the view
     * @return a new rectangle with the outer box of the child
     */
    public Rectangle getChildAllocation( PositionInfo child, Rectangle alloc ) {
        int x = alloc.x + view.getLeftInset() + child.x;
        int y = alloc.y + view.getTopInset() + view.getContentVerticalOffset() + child.y;
        if( child.view == null ) {
            return new Rectangle( x, y, child.width, child.height );
        }
        return new Rectangle( x, y, child.view.getOuterWidth(), child.view.getOuterHeight() );
    }

    /**
     * Paint the children that meet the clip.
     * @param g the graphics
     * @param alloc the allocation of the view
     */
    public void paint( Graphics g, Rectangle alloc ) {
        Rectangle clip = g.getClipBounds();
        for( int i = 0; i < childPositions.size(); i++ ) {
            PositionInfo child = childPositions.get( i );
            if( child.view == null ) {
                continue;
            }
            Rectangle r = getChildAllocation( child, alloc );
            if( clip == null || clip.intersects( r.x, r.y, Math.max( 1, r.width ), Math.max( 1, r.height ) ) ) {
                child.view.paint( g, r );
            }
        }
    }

    /**
     * Map a position in the document to its bounds on the screen.
     * @param pos the position
     * @param a the allocation of the view
     * @param b the bias of the position
     * @return the bounds or null if no child shows the position
     * @throws BadLocationException if the position is inside an invisible element
     */
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        if( view.getVisibility() != 0 ) {
            throw new BadLocationException( "Location is within a unvisible Element", pos );
        }
        Rectangle alloc = a.getBounds();
        PositionInfo found = null;
        for( PositionInfo child : childPositions ) {
            if( child.view == null ) {
                continue;
            }
            int start = child.view.getStartOffset();
            int end = child.view.getEndOffset();
            if( pos >= start && pos < end ) {
                if( found == null || b != Position.Bias.Backward || pos != start ) {
                    found = child;
                }
                break;
            }
            if( pos == end && b == Position.Bias.Backward ) {
                found = child;
            } else if( pos == end && found == null ) {
                // the end of the last view of a line or document
                found = child;
            }
        }
        if( found == null ) {
            return null;
        }
        return found.view.modelToView( pos, getChildAllocation( found, alloc ), b );
    }

    /**
     * Map a point on the screen to the nearest position in the document.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param a the allocation of the view
     * @param bias receives the bias of the position
     * @return the position or -1 if there are no children
     */
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ) {
        Rectangle alloc = a.getBounds();
        PositionInfo best = null;
        Rectangle bestRect = null;
        double bestDistance = Double.MAX_VALUE;
        for( PositionInfo child : childPositions ) {
            if( child.view == null ) {
                continue;
            }
            Rectangle r = getChildAllocation( child, alloc );
            if( r.contains( x, y ) ) {
                best = child;
                bestRect = r;
                break;
            }
            // rows first: a point beside a line belongs to that line
            double dy = y < r.y ? r.y - y : y >= r.y + r.height ? y - r.y - r.height + 1 : 0;
            double dx = x < r.x ? r.x - x : x >= r.x + r.width ? x - r.x - r.width + 1 : 0;
            double distance = dy * 100000 + dx;
            if( distance < bestDistance ) {
                bestDistance = distance;
                best = child;
                bestRect = r;
            }
        }
        if( best == null ) {
            return -1;
        }
        float cx = Math.max( bestRect.x, Math.min( x, bestRect.x + bestRect.width ) );
        float cy = Math.max( bestRect.y, Math.min( y, bestRect.y + Math.max( 0, bestRect.height - 1 ) ) );
        return best.view.viewToModel( cx, cy, bestRect, bias );
    }

    /**
     * Find the innermost view at a point.
     * @param pos the point
     * @param alloc the allocation of the view
     * @return the view with its bounds or null if no child is at the point
     */
    public ViewPositionInfo getViewForPosition( Point pos, Rectangle alloc ) {
        for( PositionInfo child : childPositions ) {
            if( child.view == null ) {
                continue;
            }
            Rectangle r = getChildAllocation( child, alloc );
            if( r.contains( pos ) ) {
                ViewPositionInfo info = child.view.getViewForPosition( pos, r );
                return info != null ? info : new ViewPositionInfo( r, child.view );
            }
        }
        return null;
    }
}
