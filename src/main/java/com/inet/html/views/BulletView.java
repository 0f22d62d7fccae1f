package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.ListPositionValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * BulletView renders the bullet of a list element.
 * <br>
 * The font size, the list-style-position and the text color are resolved from the element of this view.
 */
public class BulletView extends ContentView {

    private int height = 16;

    private int width = 8;

    private int offset = 0;

    private final int listType;

    private Color textColor;

    /**
     * Stroke for drawing a circle with anti-aliasing.
     */
    private final static Stroke CIRCLE_STROKE = new BasicStroke( 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );

    /**
     * Creates a <code>BulletView</code> object.
     *
     * @param elem The <code>Element</code> the views bullet represents.
     * @param listStyle the list style type, e.g. 1 for a circle or 2 for a square; other values paint a disc.
     */
    public BulletView( Element elem, int listStyle ) {
        super( elem );
        listType = listStyle;
    }

    /**
     * Creates a <code>BulletView</code> object.
     *
     * @param elem The <code>Element</code> the views bullet represents.
     * @param listStyle the list style type, e.g. 1 for a circle or 2 for a square; other values paint a disc.
     * @param painter the painter for this view
     */
    public BulletView( Element elem, int listStyle, ViewPainter painter ) {
        super( elem, painter );
        listType = listStyle;
    }

    /**
     * The height is only resolved if the parent is set.
     */
    @Override
    public void setParent( View parent ) {
        super.setParent( parent );
        if( parent == null ) {
            return;
        }
        // The superclass pre-layout runs here because this class overrides performPreLayout with
        // an empty body.
        super.performPreLayout();

        height = (int)new LengthUnit( "11pt" ).getValue();
        float spanY = getFontSize();
        // The 11pt height is kept unless the inherited preferred Y span exceeds it; then the font
        // size is used instead.
        if( height < super.getPreferredSpan( Y_AXIS ) ) {
            height = (int)spanY;
        }
        switch( listType ) {
        case 1: // circle
            width = (int)new LengthUnit( "6pt" ).getValue();
            break;
        default:
            width = (int)new LengthUnit( "5.5pt" ).getValue();
        }

        // shift the bullet sign depending on the list-style-position
        ListPositionValue listPos = StyleResolver.getAttributeValue( getElement(), AttributeFinder.LIST_STYLE_POSITION );
        // Only a list-position type of 1 widens the marker; offset is assigned, not added to, so
        // each further setParent with a non-null parent keeps it at 6pt.
        if( listPos != null && listPos.getType() == 1 ) {
            offset = (int)new LengthUnit( "6pt" ).getValue();
        }
        // Content width covers the bullet plus any position shift, e.g. a 6pt circle with a 6pt
        // shift reserves 12pt in points.
        setContentWidth( width + offset );

        ColorValue textValue = AttributeFinder.COLOR.getAttributeValue( this );
        if( textValue != null ) {
            textColor = textValue.getValue();
        } else {
            textColor = Color.BLACK;
        }
        setSizeContent( width + offset, height );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.views.ContentView#performLayout(boolean)
     */
    @Override
    public Rectangle performLayout( boolean needsLayout ) {
        // Size is fixed in setParent, so layout computes nothing and returns no rectangle.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.views.ContentView#performLayoutWidth()
     */
    @Override
    public void performLayoutWidth() {
    }

    @Override
    public void performLayoutVAlign( int heightLine ) {
    }

    @Override
    public void performPreLayout() {
    }

    /** {@inheritDoc} */
    @Override
    public float getPreferredSpan( int axis ) {
        if( axis == X_AXIS ) {
            return width + offset;
        } else if( axis == 2 ) {
            return super.getPreferredSpan( axis );
        } else {
            return super.getPreferredSpan( axis );
        }
    }

    /** {@inheritDoc} */
    @Override
    public float getMinimumSpan( int axis ) {
        // Minimum span equals the preferred span, so the marker never shrinks.
        return getPreferredSpan( axis );
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMarker() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected String getText() throws BadLocationException {
        // A marker has no text content.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        Rectangle bounds = (Rectangle)allocation;
        // Allocations entirely outside the clip are skipped before any colour or hint changes.
        if( g.getClip() != null && !g.getClip().intersects( bounds ) ) {
            return;
        }
        if( isCanceledByPainter( g, allocation ) ) {
            return;
        }
        int x = bounds.x;
        // The bullet sits 2 pixels above the bottom of the span, e.g. span 16 and width 8 give 6.
        int position = (int)( getPreferredSpan( 2 ) ) - width - 2;
        // Never placed higher than one pixel below the vertical centre of height, e.g. height 16
        // and width 8 give at least 5.
        position = Math.max( position, ( height - width ) / 2 + 1 );
        int y = bounds.y + position;
        g.setColor( textColor );

        Graphics2D g2d = null;
        Object rendering = null;
        if( g instanceof Graphics2D ) {
            g2d = (Graphics2D)g;
            // The previous anti-aliasing hint is saved so it can be restored after drawing.
            rendering = g2d.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // The stroke is replaced but not restored afterwards.
            g2d.setStroke( CIRCLE_STROKE );
        }
        switch( listType ) {
        case 1: // circle
            g.drawOval( x, y, width, width );
            break;
        case 2: // square
            g.fillRect( x, y, width, width );
            break;
        default:
            g.fillOval( x, y, width, width );
        }

        if( g2d != null ) {
            // A null saved hint is restored as the default value, since a null hint value is not
            // accepted.
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, rendering == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : rendering );
        }

    }

    /** {@inheritDoc} */
    @Override
    public Shape modelToView( int pos, Shape shape, Position.Bias bias ) throws BadLocationException {
        // The bullet has no model positions to map.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        return -1;
    }

}
