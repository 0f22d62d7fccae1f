package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.ListStyleType;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.utils.Logger;
import com.inet.html.views.layouts.BlockLayout;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A block box, e.g. a paragraph, a div, a list item or a table cell. The children are the views of the child
 * elements; the children of inline elements like b or span are taken into the block itself, so the text of a
 * paragraph is one flow of views that the {@link BlockLayout} breaks into lines. Block children are stacked.
 */
public class BlockView extends BoxView implements ILayouted {

    private final List<View> children = new ArrayList<View>();

    private Layout layout;

    private int naturalHeight;

    private BoxView marker;

    /**
     * Create the view of a block element.
     * @param elem the element
     */
    public BlockView( Element elem ) {
        super( elem );
    }

    /**
     * Create the view of a block element.
     * @param elem the element
     * @param painter the painter that decides whether the view paints, or null
     */
    public BlockView( Element elem, ViewPainter painter ) {
        super( elem, painter );
    }

    /**
     * Create the layout of the children.
     * @return the layout
     */
    protected Layout createLayout() {
        return new BlockLayout( this );
    }

    @Override
    public Layout getLayout() {
        if( layout == null ) {
            layout = createLayout();
        }
        return layout;
    }

    @Override
    protected IBoxPainter createBoxPainter() {
        if( getParent() instanceof TableView ) {
            return new TableBoxPainter( this, getElement() );
        }
        return BoxPainter.createRootPainter( this );
    }

    @Override
    public void setParent( View parent ) {
        super.setParent( parent );
        if( parent != null && children.isEmpty() ) {
            loadChildren( getViewFactory() );
        }
    }

    /**
     * Create the views of the child elements. The children of inline elements are taken in directly; a list item
     * starts with its marker.
     * @param f the factory of the views
     */
    protected void loadChildren( ViewFactory f ) {
        if( f == null || getElement() == null ) {
            return;
        }
        List<View> list = new ArrayList<View>();
        marker = null;
        if( getDisplay() == DisplayValue.LIST_ITEM ) {
            marker = createMarker();
            if( marker != null ) {
                list.add( marker );
            }
        }
        collect( getElement(), f, list );
        replace( 0, children.size(), list.toArray( new View[list.size()] ) );
    }

    /**
     * Add the views of the children of an element.
     */
    private void collect( Element elem, ViewFactory f, List<View> list ) {
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element child = elem.getElement( i );
            if( isInlineBranch( child ) ) {
                collect( child, f, list );
            } else {
                View view = f.create( child );
                if( view != null ) {
                    list.add( view );
                }
            }
        }
    }

    /**
     * Whether the children of an element belong to the flow of the enclosing block, e.g. for b, span or a.
     * @param elem the element
     * @return true for an inline branch element
     */
    static boolean isInlineBranch( Element elem ) {
        if( elem.isLeaf() ) {
            return false;
        }
        Object tag = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( tag == HTML.Tag.SELECT || tag == HTML.Tag.TEXTAREA || tag == HTML.Tag.OBJECT || tag == HTML.Tag.IMPLIED ) {
            return false;
        }
        DisplayValue display = com.inet.html.css.StyleResolver.getAttributeValue( elem, com.inet.html.finder.AttributeFinder.DISPLAY );
        return display == null || display.getDisplay() == DisplayValue.INLINE;
    }

    /**
     * Create the marker of a list item: a bullet, or the number for ordered list styles.
     * @return the marker or null for list-style-type none
     */
    private BoxView createMarker() {
        ListStyleType type = getStyle( getElement(), CSS.Attribute.LIST_STYLE_TYPE, ListStyleType.class );
        int listType = type != null ? type.getType() : ListStyleType.DISC;
        ViewPainter painter = null;
        try {
            painter = getPainter() != null ? (ViewPainter)getPainter().clone() : null;
        } catch( CloneNotSupportedException ex ) {
            Logger.error( ex );
        }
        switch( listType ) {
            case ListStyleType.NONE:
                return null;
            case ListStyleType.DISC:
            case ListStyleType.CIRCLE:
            case ListStyleType.SQUARE:
                return new BulletView( getElement(), listType, painter );
            default:
                InsertedContentView number = new InsertedContentView( getElement(), painter );
                number.setNewContent( formatNumber( listType, getItemNumber() ) + "." );
                return number;
        }
    }

    /**
     * The number of this list item in its list, counted from the start attribute of the list.
     */
    private int getItemNumber() {
        Element elem = getElement();
        Element list = elem.getParentElement();
        if( list == null ) {
            return 1;
        }
        int number = BoxPainter.getHtmlInt( list.getAttributes(), HTML.Attribute.START, 1 );
        for( int i = 0; i < list.getElementCount(); i++ ) {
            Element child = list.getElement( i );
            if( child == elem ) {
                break;
            }
            if( child.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.LI ) {
                number++;
            }
        }
        return number;
    }

    /**
     * Write a list number in a list style, e.g. iv for lower-roman.
     * @param type the list style type
     * @param number the number
     * @return the text
     */
    static String formatNumber( int type, int number ) {
        switch( type ) {
            case ListStyleType.DECIMAL_LEADING_ZERO:
                return number < 10 && number >= 0 ? "0" + number : String.valueOf( number );
            case ListStyleType.LOWER_ROMAN:
                return toRoman( number ).toLowerCase();
            case ListStyleType.UPPER_ROMAN:
                return toRoman( number );
            case ListStyleType.LOWER_LATIN:
            case ListStyleType.LOWER_GREEK:
                return toLatin( number ).toLowerCase();
            case ListStyleType.UPPER_LATIN:
                return toLatin( number );
            default:
                return String.valueOf( number );
        }
    }

    private static String toRoman( int number ) {
        if( number <= 0 || number >= 4000 ) {
            return String.valueOf( number );
        }
        int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < values.length; i++ ) {
            while( number >= values[i] ) {
                text.append( digits[i] );
                number -= values[i];
            }
        }
        return text.toString();
    }

    private static String toLatin( int number ) {
        if( number <= 0 ) {
            return String.valueOf( number );
        }
        StringBuilder text = new StringBuilder();
        while( number > 0 ) {
            number--;
            text.insert( 0, (char)( 'A' + number % 26 ) );
            number /= 26;
        }
        return text.toString();
    }

    /**
     * The marker of a list item.
     * @return the marker or null
     */
    public BoxView getMarker() {
        return marker;
    }

    @Override
    public int getViewCount() {
        return children.size();
    }

    @Override
    public View getView( int n ) {
        return n >= 0 && n < children.size() ? children.get( n ) : null;
    }

    /**
     * The child views.
     * @return the children, not to be changed
     */
    public List<View> getChildViews() {
        return children;
    }

    @Override
    public void replace( int offset, int length, View[] views ) {
        for( int i = 0; i < length && offset < children.size(); i++ ) {
            View old = children.remove( offset );
            if( old.getParent() == this ) {
                old.setParent( null );
            }
        }
        if( views != null ) {
            for( int i = 0; i < views.length; i++ ) {
                children.add( offset + i, views[i] );
            }
            for( View view : views ) {
                view.setParent( this );
            }
        }
        setStatus( STATUS_REPAINT );
    }

    @Override
    public int getViewIndex( int pos, Position.Bias b ) {
        if( b == Position.Bias.Backward && pos > 0 ) {
            pos--;
        }
        for( int i = 0; i < children.size(); i++ ) {
            View child = children.get( i );
            if( child == marker ) {
                continue;
            }
            if( pos >= child.getStartOffset() && pos < child.getEndOffset() ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setStatus( int status ) {
        if( status != STATUS_VALID && layout instanceof BlockLayout ) {
            ( (BlockLayout)layout ).invalidate();
        }
        super.setStatus( status );
    }

    @Override
    public void setStatusLocal( int status ) {
        if( status != STATUS_VALID && layout instanceof BlockLayout ) {
            ( (BlockLayout)layout ).invalidate();
        }
        super.setStatusLocal( status );
    }

    @Override
    public void preferenceChanged( View child, boolean width, boolean height ) {
        if( getStatus() == STATUS_VALID ) {
            setStatusLocal( STATUS_LAYOUT );
        }
        super.preferenceChanged( child, width, height );
    }

    @Override
    public void performPreLayout() {
        getLayout().preLayout();
    }

    @Override
    public void performLayoutWidth() {
        getLayout().layoutWidth();
    }

    @Override
    public void predictWidth( int parentWidth ) {
        getLayout().predictWidth( parentWidth );
    }

    @Override
    public Rectangle performLayout( boolean force ) {
        if( force || getStatus() != STATUS_VALID ) {
            Rectangle span = getLayout().layout( force );
            setStatusLocal( STATUS_VALID );
            return span;
        }
        return getLayout().getSpan();
    }

    @Override
    public void performLayoutVAlign( int alignmentBaseLine ) {
        getLayout().layoutVerticalAlign( (int)getAlignment( Y_AXIS ), alignmentBaseLine );
    }

    /**
     * Set the height the children need; a height style makes the block higher.
     * @param height the height of the laid out children
     */
    public void setNaturalHeight( int height ) {
        LengthUnit unit = getHeightUnit();
        if( unit != null && unit.isAbsolute() ) {
            height = Math.max( height, Math.round( unit.getValue() ) );
        }
        naturalHeight = height;
        setContentHeight( height );
        setContentVerticalOffset( 0 );
    }

    /**
     * Set the outer size. A new width lays out the children again; a height that is larger than the children need
     * makes the box higher, e.g. for a table cell in a high row.
     */
    @Override
    public void setSize( float width, float height ) {
        int contentWidth = Math.round( width ) - getBox().getTotalWidthGain();
        if( contentWidth != getContentWidth() || getStatus() != STATUS_VALID ) {
            setContentWidth( contentWidth );
            performPreLayout();
            performLayout( true );
        }
        if( height < Integer.MAX_VALUE / 2 ) {
            setContentHeight( Math.max( naturalHeight, Math.round( height ) - getBox().getTotalHeightGain() ) );
        } else {
            setContentHeight( naturalHeight );
        }
    }

    /**
     * The width is the content width the children need, without the box; the height is the outer height the
     * children need; axis 2 gives the baseline of the first line.
     */
    @Override
    public float getPreferredSpan( int axis ) {
        switch( axis ) {
            case X_AXIS:
                getLayout().preLayout();
                return getLayout().getPreferredWidth();
            case Y_AXIS:
                return naturalHeight + getBox().getTotalHeightGain();
            default:
                return getFirstLineBaseLine();
        }
    }

    @Override
    public float getMinimumSpan( int axis ) {
        if( axis == X_AXIS ) {
            getLayout().preLayout();
            return getLayout().getMinimumWidth();
        }
        return getPreferredSpan( axis );
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    @Override
    public void paint( Graphics g, Shape a ) {
        if( getVisibility() != 0 ) {
            return;
        }
        Rectangle alloc = a.getBounds();
        if( !isCanceledByPainter( g, alloc ) ) {
            getBox().paint( g, alloc, 0, this );
        }
        getLayout().paint( g, alloc );
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        Shape shape = getLayout().modelToView( pos, a, b );
        if( shape != null ) {
            return shape;
        }
        if( pos < getStartOffset() || pos > getEndOffset() ) {
            throw new BadLocationException( "Position not in the view", pos );
        }
        Rectangle alloc = a.getBounds();
        return new Rectangle( alloc.x + getLeftInset(), alloc.y + getTopInset(), 1, Math.max( 1, Math.round( getFontSize() ) ) );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ) {
        int pos = getLayout().viewToModel( x, y, a, bias );
        if( pos < 0 ) {
            bias[0] = Position.Bias.Forward;
            return getStartOffset();
        }
        return pos;
    }

    @Override
    public ViewPositionInfo getViewForPosition( Point pos, Rectangle alloc ) {
        return getLayout().getViewForPosition( pos, alloc );
    }

    @Override
    public void insertUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
        update( e, f, 0 );
    }

    @Override
    public void removeUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
        update( e, f, 1 );
    }

    @Override
    public void changedUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
        update( e, f, 2 );
    }

    /**
     * Create the children again if the structure of the element or of its inline elements changed, else pass the
     * change to the child blocks it touches.
     * @param type 0 insert, 1 remove, 2 change
     */
    private void update( DocumentEvent e, ViewFactory f, int type ) {
        if( type == 2 || hasChange( getElement(), e ) ) {
            setPropertiesFromAttributes( true );
            loadChildren( f );
        } else {
            int start = e.getOffset();
            int end = start + Math.max( 1, e.getLength() );
            for( View child : new ArrayList<View>( children ) ) {
                if( child.getStartOffset() <= end && child.getEndOffset() >= start ) {
                    switch( type ) {
                        case 0:
                            child.insertUpdate( e, null, f );
                            break;
                        default:
                            child.removeUpdate( e, null, f );
                    }
                }
            }
        }
        setStatus( STATUS_REPAINT );
        preferenceChanged( null, true, true );
    }

    /**
     * Whether the element or one of its inline children, whose views this block holds, changed its children.
     */
    private static boolean hasChange( Element elem, DocumentEvent e ) {
        if( e.getChange( elem ) != null ) {
            return true;
        }
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element child = elem.getElement( i );
            if( isInlineBranch( child ) && hasChange( child, e ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Block(" + getElement().getAttributes().getAttribute( StyleConstants.NameAttribute ) + ") " + getStartOffset() + "," + getEndOffset();
    }
}
