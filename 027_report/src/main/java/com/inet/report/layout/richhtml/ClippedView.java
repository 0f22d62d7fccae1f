/*
 * Wraps a Swing text view so that a leaf view (one without children) that was painted inside the
 * clip is skipped on later paint passes, while the y of a leaf that is still waiting is
 * remembered. paint decides for each leaf from the Graphics clip bounds and from the paint-all and
 * deferred flags of the HtmlContainer. getPaintLimit reports that pending y for a leaf; for a view
 * with children it asks HtmlViewFactory.computeMinLimit for the smallest limit in the subtree.
 * Every other View method forwards to the wrapped view, including getContainer and getViewCount,
 * so the wrapper stays transparent to layout and to model/view mapping.
 */
package com.inet.report.layout.richhtml;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position.Bias;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * This View wraps another view. A view without children is painted only once: when it lies
 * completely inside the clip bounds it is painted and marked as done, otherwise its y position
 * is remembered as the limit up to which painting is still pending.
 * @see HtmlContainer
 */
public final class ClippedView extends View implements SpanProvider
{
    /**
     * The view doing the real work; it is fixed at construction and receives every delegated call.
     */
    private final View wrapped;
    /**
     * Set only after a leaf has been painted with its band fully inside the clip or in paint-all
     * mode; once true, paint returns at once and getPaintLimit reports Integer.MAX_VALUE.
     */
    private boolean painted;
    /**
     * y of a leaf whose painting was put off; Integer.MAX_VALUE means nothing is pending, so this
     * value can never lower the minimum taken by computeMinLimit.
     */
    private int pendingY = Integer.MAX_VALUE;

    public ClippedView( View wrapped )
    {
        // The element comes from the wrapped view, so the View base class reports the same element
        // as the wrapped one.
        super( wrapped.getElement() );
        this.wrapped = wrapped;
    }

    @Override
    public final int getPaintLimit()
    {
        if( getViewCount() == 0 )
        {
            if( painted )
            {
                return Integer.MAX_VALUE;
            }

            return pendingY;
        }
        return HtmlViewFactory.computeMinLimit( wrapped );
    }

    @Override
    public final void paint( final Graphics image, final Shape allocation )
    {
        // A leaf already marked painted is not drawn again, even when a later pass covers it.
        if( painted )
        {
            return;
        }
        // The allocation must be a Rectangle; any other Shape raises a ClassCastException here.
        Rectangle alloc = (Rectangle)allocation;
        // A zero-width or zero-height allocation draws nothing and leaves painted and pendingY
        // unchanged.
        if( alloc.width != 0 && alloc.height != 0 )
        {
            final Rectangle clipBounds = image.getClipBounds();
            if( getViewCount() == 0 ) // this check is important for Performance
            {
                // The test uses the clip's own x and width, so only the vertical band matters:
                // with a clip from y 100 to 400, an allocation at y 150 of height 200 is inside,
                // but one at y 350 of height 100 ends at 450 and is not. getContainer must return
                // an HtmlContainer, or the cast fails.
                if( ( clipBounds.contains( clipBounds.x, alloc.y, clipBounds.width, alloc.height ) )
                    || ( (HtmlContainer)getContainer() ).isPaintAll() )
                {
                    wrapped.paint( image, allocation );
                    painted = true;
                    pendingY = Integer.MAX_VALUE;
                }
                else
                {
                    // Not fully inside: in deferred mode, or when the leaf starts below the top of
                    // the clip, only its y is recorded and nothing is drawn, so getPaintLimit can
                    // report how far painting is still pending.
                    if( ( ( (HtmlContainer)getContainer() ).isDeferred() )
                        || ( clipBounds.y < alloc.y ) )
                    {
                        pendingY = alloc.y;
                    }
                    else
                    {
                        // Here the leaf starts at or above the clip top, so it is drawn now;
                        // painted stays false, so a later pass may draw it again.
                        wrapped.paint( image, allocation );
                        pendingY = Integer.MAX_VALUE;
                    }
                }
            }
            else
            {
                // Views with children are always passed on, because the children built through
                // HtmlViewFactory are wrapped as well and each leaf decides for itself.
                wrapped.paint( image, allocation );
            }
        }
    }

    @Override
    public float getPreferredSpan( int axis )
    {
        return wrapped.getPreferredSpan( axis );
    }

    @Override
    public Shape modelToView( int pos, Shape a, Bias b ) throws BadLocationException
    {
        return wrapped.modelToView( pos, a, b );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Bias[] biasReturn )
    {
        return wrapped.viewToModel( x, y, a, biasReturn );
    }

    @Override
    public void append( View view )
    {
        wrapped.append( view );
    }

    @Override
    public View breakView( int axis, int p0, float pos, float len )
    {
        return wrapped.breakView( axis, p0, pos, len );
    }

    @Override
    public void changedUpdate( DocumentEvent e, Shape a, ViewFactory f )
    {
        wrapped.changedUpdate( e, a, f );
    }

    @Override
    public View createFragment( int p0, int p1 )
    {
        return wrapped.createFragment( p0, p1 );
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hash code are both taken from the wrapped view, which keeps the two
        // consistent with each other.
        return wrapped.equals( obj );
    }

    @Override
    public float getAlignment( int axis )
    {
        return wrapped.getAlignment( axis );
    }

    @Override
    public AttributeSet getAttributes()
    {
        return wrapped.getAttributes();
    }

    @Override
    public int getBreakWeight( int axis, float pos, float len )
    {
        return wrapped.getBreakWeight( axis, pos, len );
    }

    @Override
    public Shape getChildAllocation( int index, Shape a )
    {
        return wrapped.getChildAllocation( index, a );
    }

    @Override
    public Container getContainer()
    {
        // paint casts this result to HtmlContainer.
        return wrapped.getContainer();
    }

    @Override
    public int getEndOffset()
    {
        return wrapped.getEndOffset();
    }

    @Override
    public Graphics getGraphics()
    {
        return wrapped.getGraphics();
    }

    @Override
    public float getMaximumSpan( int axis )
    {
        return wrapped.getMaximumSpan( axis );
    }

    @Override
    public float getMinimumSpan( int axis )
    {
        return wrapped.getMinimumSpan( axis );
    }

    @Override
    public int getNextVisualPositionFrom( int pos, Bias b, Shape a, int direction, Bias[] biasRet )
        throws BadLocationException
    {
        return wrapped.getNextVisualPositionFrom( pos, b, a, direction, biasRet );
    }

    @Override
    public View getParent()
    {
        // Parent links belong to the wrapped view: setParent and getParent both delegate, so the
        // wrapper keeps no parent of its own.
        return wrapped.getParent();
    }

    @Override
    public int getResizeWeight( int axis )
    {
        return wrapped.getResizeWeight( axis );
    }

    @Override
    public int getStartOffset()
    {
        return wrapped.getStartOffset();
    }

    @Override
    public String getToolTipText( float x, float y, Shape allocation )
    {
        return wrapped.getToolTipText( x, y, allocation );
    }

    @Override
    public View getView( int n )
    {
        return wrapped.getView( n );
    }

    @Override
    public int getViewCount()
    {
        // This count drives the leaf test in paint and in getPaintLimit.
        return wrapped.getViewCount();
    }

    @Override
    public ViewFactory getViewFactory()
    {
        return wrapped.getViewFactory();
    }

    @Override
    public int getViewIndex( float x, float y, Shape allocation )
    {
        return wrapped.getViewIndex( x, y, allocation );
    }

    @Override
    public int getViewIndex( int pos, Bias b )
    {
        return wrapped.getViewIndex( pos, b );
    }

    @Override
    public int hashCode()
    {
        return wrapped.hashCode();
    }

    @Override
    public void insert( int offset, View view )
    {
        wrapped.insert( offset, view );
    }

    @Override
    public void insertUpdate( DocumentEvent e, Shape a, ViewFactory f )
    {
        wrapped.insertUpdate( e, a, f );
    }

    @Override
    public boolean isVisible()
    {
        return wrapped.isVisible();
    }

    @Override
    public Shape modelToView( int p0, Bias b0, int p1, Bias b1, Shape a ) throws BadLocationException
    {
        return wrapped.modelToView( p0, b0, p1, b1, a );
    }

    @Override
    public Shape modelToView( int pos, Shape a ) throws BadLocationException
    {
        return wrapped.modelToView( pos, a );
    }

    @Override
    public void preferenceChanged( View child, boolean width, boolean height )
    {
        wrapped.preferenceChanged( child, width, height );
    }

    @Override
    public void remove( int i )
    {
        wrapped.remove( i );
    }

    @Override
    public void removeAll()
    {
        wrapped.removeAll();
    }

    @Override
    public void removeUpdate( DocumentEvent e, Shape a, ViewFactory f )
    {
        wrapped.removeUpdate( e, a, f );
    }

    @Override
    public void replace( int offset, int length, View[] views )
    {
        wrapped.replace( offset, length, views );
    }

    @Override
    public void setParent( View parent )
    {
        wrapped.setParent( parent );
    }

    @Override
    public void setSize( float width, float height )
    {
        wrapped.setSize( width, height );
    }

    @Override
    public int viewToModel( float x, float y, Shape a )
    {
        return wrapped.viewToModel( x, y, a );
    }
}
