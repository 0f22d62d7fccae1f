/*
 * Acts as the root view for the HTML content of a report field: it wraps the view tree built for
 * that content, becomes its parent, and supplies its own HtmlContainer set up with the field's
 * back color, the report locale and the font source. Most View calls forward to the wrapped view.
 * The container, the view factory and a null parent come from this object instead, and preference
 * changes stop here. Because getParent returns null and getContainer returns this container, views
 * below that walk up the Swing parent chain to find their container reach this HtmlContainer.
 */
package com.inet.report.layout.richhtml;

import com.inet.report.FieldElement;
import com.inet.report.RDC;
import com.inet.report.ReportContext;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position.Bias;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public final class HtmlFieldView extends View
{
    /**
     * The view tree for the field's content; this object becomes its parent in the constructor.
     */
    private final View wrapped;
    /**
     * Returned by getViewFactory instead of being asked from the wrapped view.
     */
    private final ViewFactory viewFactory;
    /**
     * A new container is made for each field view, so each field has its own background, locale
     * and fonts.
     */
    private final HtmlContainer container;

    public HtmlFieldView( FieldElement field, ReportContext fontSource, View wrapped, ViewFactory viewFactory )
    {
        // No element of its own; getElement and getDocument are answered by the wrapped view.
        super( null );
        this.wrapped = wrapped;
        this.viewFactory = viewFactory;
        // The container is set up with the field's back color and the report locale before the
        // wrapped view is attached.
        container = new HtmlContainer( fontSource );
        container.setBackground( RDC.toJavaColor( field.getBackColor() ) );
        container.setLocale( fontSource.locale );
        // Done last, so the wrapped view sees this object as its parent and reaches the container
        // and factory through it.
        wrapped.setParent( this );
    }

    /**
     * Gives code in this package access to the wrapped root view.
     */
    final View getWrapped()
    {
        return wrapped;
    }

    @Override
    public float getPreferredSpan( int axis )
    {
        return wrapped.getPreferredSpan( axis );
    }

    @Override
    public Shape modelToView( int pos, Shape a, Bias b ) throws BadLocationException
    {
        // Returns null for this overload instead of asking the wrapped view; the two other
        // modelToView overloads do delegate.
        return null;
    }

    @Override
    public void paint( Graphics image, Shape allocation )
    {
        wrapped.paint( image, allocation );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Bias[] biasReturn )
    {
        return wrapped.viewToModel( x, y, a, biasReturn );
    }

    @Override
    public ViewFactory getViewFactory()
    {
        return viewFactory;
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
    public float getAlignment( int axis )
    {
        return wrapped.getAlignment( axis );
    }

    @Override
    public AttributeSet getAttributes()
    {
        // Unlike most methods here, attributes are not taken from the wrapped view.
        return null;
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
        return container;
    }

    @Override
    public Document getDocument()
    {
        return wrapped.getDocument();
    }

    @Override
    public Element getElement()
    {
        return wrapped.getElement();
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
    public int getNextVisualPositionFrom( int pos, Bias b, Shape a, int direction, Bias[] biasRet ) throws BadLocationException
    {
        return wrapped.getNextVisualPositionFrom( pos, b, a, direction, biasRet );
    }

    @Override
    public View getParent()
    {
        // Always null, which makes this object the top of the hierarchy as seen from the wrapped
        // views.
        return null;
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
        return wrapped.getViewCount();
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
        // changes are not passed on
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
        // Passing another parent replaces this object as the wrapped view's parent, which
        // separates the wrapped view from this container and factory.
        wrapped.setParent( parent );
    }

    @Override
    public void setSize( float width, float height )
    {
        wrapped.setSize( width, height );
    }

    @Override
    public String toString()
    {
        return wrapped.toString();
    }

    @Override
    public int viewToModel( float x, float y, Shape a )
    {
        return wrapped.viewToModel( x, y, a );
    }
}
