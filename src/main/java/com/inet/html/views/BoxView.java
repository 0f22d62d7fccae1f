package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.Direction;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.TextAlign;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.parser.converter.WhiteSpace;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SwingConstants;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * The base of the views of the HTML kit: a box after the CSS box model with a content area, paddings, borders and
 * margins. The size of the content area is set by the layout; the outer size adds the space of the {@link IBoxPainter
 * box}. A view keeps the styles of its element that the layout needs, e.g. width, height, alignment and white space.
 * <p>
 * The layout of a view runs in steps: {@link #performPreLayout()} measures, {@link #performLayoutWidth()} takes the
 * width from the parent, {@link #performLayout(boolean)} places the content and computes the height and
 * {@link #performLayoutVAlign(int)} moves the content inside a box that is higher than the content.
 */
public abstract class BoxView extends View {

    /**
     * The layout of the view is valid.
     */
    public static final int STATUS_VALID = 0;

    /**
     * The view needs a new layout.
     */
    public static final int STATUS_LAYOUT = 1;

    /**
     * The view needs a new layout and its box has to be painted again.
     */
    public static final int STATUS_REPAINT = 2;

    private View parent;

    private ViewPainter painter;

    private IBoxPainter box;

    private int startOffset = -1;

    private int endOffset = -1;

    private int status = STATUS_LAYOUT;

    private float contentWidth;

    private float contentHeight;

    private int contentVerticalOffset;

    private int firstLineBaseLine;

    private LengthUnit widthUnit;

    private LengthUnit heightUnit;

    private int visibility;

    private byte justification = StyleConstants.ALIGN_LEFT;

    private byte verticalAlign = VerticalAlign.BASELINE;

    private int whiteSpace;

    private boolean isNativeLTR = true;

    private boolean isLTR = true;

    private byte display;

    private byte floatValue;

    private byte position;

    /**
     * Create a view for an element.
     * @param elem the element, may be null for a view that only stands in the flow
     */
    public BoxView( Element elem ) {
        super( elem );
    }

    /**
     * Create a view for an element with a painter that decides whether the view paints.
     * @param elem the element
     * @param painter the painter or null
     */
    public BoxView( Element elem, ViewPainter painter ) {
        super( elem );
        this.painter = painter;
    }

    @Override
    public View getParent() {
        return parent;
    }

    /**
     * Set the parent. With a parent the styles of the element are read; without one the children are released.
     */
    @Override
    public void setParent( View parent ) {
        if( parent == null ) {
            for( int i = 0; i < getViewCount(); i++ ) {
                View child = getView( i );
                if( child != null && child.getParent() == this ) {
                    child.setParent( null );
                }
            }
        }
        this.parent = parent;
        if( parent != null ) {
            setPropertiesFromAttributes( true );
        }
    }

    /**
     * Set the parent without reading styles or releasing children, e.g. for a copy of a view.
     * @param parent the parent
     */
    public void changeOnlyParent( View parent ) {
        this.parent = parent;
    }

    /**
     * The start of the view, the start of its element unless a part of the element was set.
     */
    @Override
    public int getStartOffset() {
        return startOffset >= 0 ? startOffset : super.getStartOffset();
    }

    /**
     * The end of the view, the end of its element unless a part of the element was set.
     */
    @Override
    public int getEndOffset() {
        return endOffset >= 0 ? endOffset : super.getEndOffset();
    }

    /**
     * Let the view show a part of its element, e.g. the part of a text on one line.
     * @param start the start offset
     * @param end the end offset
     */
    public void setStartAndEndOffset( int start, int end ) {
        startOffset = start;
        endOffset = end;
    }

    /**
     * The painter that decides whether the view paints.
     * @return the painter or null
     */
    public ViewPainter getPainter() {
        return painter;
    }

    /**
     * Set the painter that decides whether the view paints.
     * @param painter the painter or null
     */
    public void setPainter( ViewPainter painter ) {
        this.painter = painter;
    }

    /**
     * Ask the painter whether the view paints.
     * @param g the graphics
     * @param a the allocation
     * @return true if the painter refuses the paint
     */
    protected boolean isCanceledByPainter( Graphics g, Shape a ) {
        return painter != null && !painter.paint( g, a );
    }

    /**
     * Read the styles of the element the layout needs.
     * @param force true to read them again although they were read
     */
    protected void setPropertiesFromAttributes( boolean force ) {
        Element elem = getElement();
        if( elem == null ) {
            return;
        }
        display = 0;
        box = createBoxPainter();
        widthUnit = StyleResolver.getAttributeValue( elem, AttributeFinder.WIDTH );
        heightUnit = findLength( elem, CSS.Attribute.HEIGHT, HTML.Attribute.HEIGHT );
        VisibilityValue visible = getStyle( elem, CSS.Attribute.VISIBILITY, VisibilityValue.class );
        visibility = visible != null ? visible.getVisibility() : VisibilityValue.VISIBLE;
        WhiteSpace space = StyleResolver.getAttributeValue( elem, AttributeFinder.WHITE_SPACE );
        whiteSpace = space != null ? space.getValue() : WhiteSpace.NORMAL;
        Direction direction = getStyle( elem, CSS.Attribute.DIRECTION, Direction.class );
        isLTR = direction == null || direction.getValue() != Direction.RTL;
        FloatValue floating = StyleResolver.getAttributeValue( elem, AttributeFinder.FLOAT );
        floatValue = floating != null ? floating.getFloat() : FloatValue.NONE;
        Position pos = StyleResolver.getAttributeValue( elem, AttributeFinder.POSITION );
        position = pos != null ? pos.getPosition() : Position.STATIC;
        VerticalAlign valign = getStyle( elem, CSS.Attribute.VERTICAL_ALIGN, VerticalAlign.class );
        if( valign == null && elem.getAttributes().getAttribute( HTML.Attribute.VALIGN ) instanceof VerticalAlign ) {
            valign = (VerticalAlign)elem.getAttributes().getAttribute( HTML.Attribute.VALIGN );
        }
        verticalAlign = valign != null ? valign.getAlign() : VerticalAlign.BASELINE;
        setBlockProperties();
    }

    /**
     * Read the styles only blocks have, e.g. the text alignment of the lines.
     */
    protected void setBlockProperties() {
        Element elem = getElement();
        TextAlign align = getStyle( elem, CSS.Attribute.TEXT_ALIGN, TextAlign.class );
        if( align == null && elem.getAttributes().getAttribute( HTML.Attribute.ALIGN ) instanceof TextAlign ) {
            align = (TextAlign)elem.getAttributes().getAttribute( HTML.Attribute.ALIGN );
        }
        justification = align != null && align.getJustification() != TextAlign.INITIAL ? align.getJustification() : StyleConstants.ALIGN_LEFT;
    }

    /**
     * Resolve a style of an element that has no finder constant.
     * @param elem the element
     * @param attribute the CSS property
     * @param type the class of the value
     * @return the value or null if not set or of an other class
     */
    static <T> T getStyle( Element elem, CSS.Attribute attribute, Class<T> type ) {
        Object value = StyleResolver.getAttributeValue( elem, GenericFinder.getFinder( attribute ) );
        return type.isInstance( value ) ? type.cast( value ) : null;
    }

    /**
     * Resolve a length from the style or else from the HTML attribute.
     */
    private static LengthUnit findLength( Element elem, CSS.Attribute css, HTML.Attribute html ) {
        LengthUnit unit = getStyle( elem, css, LengthUnit.class );
        if( unit != null ) {
            return unit;
        }
        Object value = elem.getAttributes().getAttribute( html );
        if( value instanceof LengthUnit ) {
            return (LengthUnit)value;
        }
        if( value != null ) {
            try {
                return new LengthUnit( value.toString().trim() );
            } catch( RuntimeException ex ) {
                return null;
            }
        }
        return null;
    }

    /**
     * Create the box of the view.
     * @return the box
     */
    protected IBoxPainter createBoxPainter() {
        return BoxPainter.createRootPainter( this );
    }

    /**
     * The box of the view: margins, borders, paddings and background.
     * @return the box
     */
    public IBoxPainter getBox() {
        if( box == null ) {
            box = getElement() != null ? createBoxPainter() : new BlankBoxPainter();
        }
        return box;
    }

    /**
     * The box of an inline element inside this view.
     * @param elem the element
     * @return the box or null if the element has no box
     */
    public IBoxPainter getBoxPainter( Element elem ) {
        IBoxPainter painter = BoxPainter.createBoxPainter( this, null, elem );
        return painter.isRelevant() ? painter : null;
    }

    /**
     * The margins of the box.
     * @return the margins
     */
    public Insets getMargins() {
        return getBox().getMargins();
    }

    /**
     * The background color of the box.
     * @return the color
     */
    public ColorValue getBackgroundValue() {
        return getBox().getBackgroundValue();
    }

    /**
     * The size of the font of the element in points.
     * @return the size
     */
    public float getFontSize() {
        Element elem = getElement();
        if( elem != null ) {
            Object size = elem.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
            if( size instanceof Float ) {
                return ( (Float)size ).floatValue();
            }
            com.inet.html.parser.converter.FontSize fontSize = StyleResolver.getAttributeValue( elem, AttributeFinder.FONT_SIZE );
            if( fontSize != null ) {
                return fontSize.getValue( this );
            }
        }
        if( parent instanceof BoxView ) {
            return ( (BoxView)parent ).getFontSize();
        }
        return 12;
    }

    /**
     * The root of the view tree.
     * @return the root or null if the view is not in a tree with a root
     */
    public HtmlRootView getHTMLRoot() {
        View view = this;
        while( view != null && !( view instanceof HtmlRootView ) ) {
            view = view.getParent();
        }
        return (HtmlRootView)view;
    }

    /**
     * The render context of the view tree.
     * @return the context or null if the view is not in a tree with a root
     */
    public RenderContext getRenderContext() {
        HtmlRootView root = getHTMLRoot();
        return root != null ? root.getRenderContext() : null;
    }

    /**
     * The width style.
     * @return the width or null if not set
     */
    public LengthUnit getWidthUnit() {
        return widthUnit;
    }

    /**
     * The height style.
     * @return the height or null if not set
     */
    public LengthUnit getHeightUnit() {
        return heightUnit;
    }

    /**
     * The width of the content area.
     * @return the width
     */
    public int getContentWidth() {
        return Math.round( contentWidth );
    }

    /**
     * The height of the content area.
     * @return the height
     */
    public int getContentHeight() {
        return Math.round( contentHeight );
    }

    /**
     * Set the width of the content area.
     * @param width the width
     */
    public void setContentWidth( float width ) {
        contentWidth = Math.max( 0, width );
    }

    /**
     * Set the height of the content area.
     * @param height the height
     */
    public void setContentHeight( float height ) {
        contentHeight = Math.max( 0, height );
    }

    /**
     * Set the size of the content area.
     * @param width the width
     * @param height the height
     */
    public void setSizeContent( float width, float height ) {
        setContentWidth( width );
        setContentHeight( height );
    }

    /**
     * The outer width: content, paddings, borders and margins.
     * @return the width
     */
    public int getOuterWidth() {
        return getContentWidth() + getBox().getTotalWidthGain();
    }

    /**
     * The outer height: content, paddings, borders and margins.
     * @return the height
     */
    public int getOuterHeight() {
        return getContentHeight() + getBox().getTotalHeightGain();
    }

    /**
     * Set the outer size; the content area gets the rest after the box.
     */
    @Override
    public void setSize( float width, float height ) {
        setSizeContent( width - getBox().getTotalWidthGain(), height - getBox().getTotalHeightGain() );
    }

    /**
     * The space left of the content.
     * @return margin, border and padding
     */
    public int getLeftInset() {
        return getBox().getLeftBorderPadding();
    }

    /**
     * The space right of the content.
     * @return margin, border and padding
     */
    public int getRightInset() {
        return getBox().getRightBorderPadding();
    }

    /**
     * The space above the content.
     * @return margin, border and padding
     */
    public int getTopInset() {
        return getBox().getTopBorderPadding();
    }

    /**
     * The space below the content.
     * @return margin, border and padding
     */
    public int getBottomInset() {
        return getBox().getBottomBorderPadding();
    }

    /**
     * How far the content is moved down inside the content area, e.g. for a middle aligned table cell.
     * @return the offset
     */
    public int getContentVerticalOffset() {
        return contentVerticalOffset;
    }

    /**
     * Set how far the content is moved down inside the content area.
     * @param offset the offset
     */
    public void setContentVerticalOffset( int offset ) {
        contentVerticalOffset = offset;
    }

    /**
     * The baseline of the first line, measured from the top of the outer box.
     * @return the baseline
     */
    public int getFirstLineBaseLine() {
        return firstLineBaseLine;
    }

    /**
     * Set the baseline of the first line.
     * @param baseLine the baseline, measured from the top of the outer box
     */
    public void setFirstLineBaseLine( short baseLine ) {
        firstLineBaseLine = baseLine;
    }

    /**
     * Set the baseline of the first line.
     * @param baseLine the baseline, measured from the top of the outer box
     */
    public void setFirstLineBaseLine( int baseLine ) {
        firstLineBaseLine = baseLine;
    }

    /**
     * The state of the layout: {@link #STATUS_VALID}, {@link #STATUS_LAYOUT} or {@link #STATUS_REPAINT}.
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the state of the layout. A view that needs a layout makes its parents need one too.
     * @param status the status
     */
    public void setStatus( int status ) {
        this.status = status;
        if( status != STATUS_VALID && parent instanceof BoxView ) {
            BoxView p = (BoxView)parent;
            if( p.getStatus() < STATUS_LAYOUT ) {
                p.setStatus( STATUS_LAYOUT );
            }
        }
    }

    /**
     * Set the state of the layout of this view alone.
     * @param status the status
     */
    public void setStatusLocal( int status ) {
        this.status = status;
    }

    /**
     * Lay out the tree again and repaint, e.g. after an image was loaded.
     * @param delay the maximum time in milliseconds before the repaint
     */
    public void forceLayout( int delay ) {
        if( status == STATUS_VALID ) {
            setStatus( STATUS_LAYOUT );
        }
        View p = getParent();
        if( p != null ) {
            p.preferenceChanged( this, true, true );
        }
        Container c = getContainer();
        if( c != null ) {
            c.repaint( delay );
        }
    }

    /**
     * A child changed its size: the layout is not valid any more.
     */
    @Override
    public void preferenceChanged( View child, boolean width, boolean height ) {
        if( status == STATUS_VALID ) {
            status = STATUS_LAYOUT;
        }
        super.preferenceChanged( child, width, height );
    }

    /**
     * Measure the content before the width is known.
     */
    public void performPreLayout() {
        // a box without children has nothing to measure
    }

    /**
     * Take the width from the parent.
     */
    public void performLayoutWidth() {
        // the width of a box without layout is set by its parent
    }

    /**
     * Place the content and compute the height.
     * @param force true to lay out although the status is valid
     * @return the outer bounds or null if nothing was laid out
     */
    public Rectangle performLayout( boolean force ) {
        status = STATUS_VALID;
        return new Rectangle( 0, 0, getOuterWidth(), getOuterHeight() );
    }

    /**
     * Move the content inside a box that is higher than the content.
     * @param alignmentBaseLine the baseline of the row
     */
    public void performLayoutVAlign( int alignmentBaseLine ) {
        // a box without children has nothing to move
    }

    /**
     * Whether the view starts a new block in the flow of its parent.
     * @return true for block, list item, table and table cell elements
     */
    public boolean isBlock() {
        switch( getDisplay() ) {
            case DisplayValue.BLOCK:
            case DisplayValue.LIST_ITEM:
            case DisplayValue.TABLE:
            case DisplayValue.TABLE_CELL:
            case DisplayValue.TABLE_CAPTION:
            case DisplayValue.TABLE_ROW:
            case DisplayValue.TABLE_ROW_GROUP:
            case DisplayValue.TABLE_HEADER_GROUP:
            case DisplayValue.TABLE_FOOTER_GROUP:
                return true;
            default:
                return false;
        }
    }

    /**
     * The display style of the element.
     * @return one of the constants of {@link DisplayValue}, {@link DisplayValue#INLINE} if not set
     */
    public byte getDisplay() {
        if( display == 0 ) {
            DisplayValue value = getElement() != null ? StyleResolver.getAttributeValue( getElement(), AttributeFinder.DISPLAY ) : null;
            display = value != null ? value.getDisplay() : DisplayValue.INLINE;
        }
        return display;
    }

    /**
     * Whether the view takes part in the normal flow, i.e. it is neither floating nor absolutely positioned.
     * @return true if in the flow
     */
    public boolean isInFlow() {
        return !isFloating() && !isAbsolutePositioned();
    }

    /**
     * Whether the view floats left or right.
     * @return true if floating
     */
    public boolean isFloating() {
        return floatValue == FloatValue.LEFT || floatValue == FloatValue.RIGHT;
    }

    /**
     * Whether the view is positioned absolute or fixed.
     * @return true if absolutely positioned
     */
    public boolean isAbsolutePositioned() {
        return position == Position.ABSOLUTE || position == Position.FIXED;
    }

    /**
     * The position style.
     * @return one of the constants of {@link Position}
     */
    public int getPosition() {
        return position;
    }

    /**
     * The visibility style.
     * @return 0 if visible
     */
    public int getVisibility() {
        return visibility;
    }

    /**
     * Whether the view is a list item marker.
     * @return false
     */
    public boolean isMarker() {
        return false;
    }

    /**
     * Whether the view ends a line, e.g. a br element.
     * @return true for a line break
     */
    public boolean isBreak() {
        Element elem = getElement();
        return elem != null && elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BR;
    }

    /**
     * The white space style.
     * @return one of the constants of {@link WhiteSpace}
     */
    public int getWhiteSpace() {
        return whiteSpace;
    }

    /**
     * Whether the text of the view runs left to right.
     * @return true for left to right text
     */
    public boolean isNativeLTR() {
        return isNativeLTR;
    }

    /**
     * Set whether the text of the view runs left to right.
     * @param isNativeLTR true for left to right text
     */
    public void setIsNativeLTR( boolean isNativeLTR ) {
        this.isNativeLTR = isNativeLTR;
    }

    /**
     * Whether the direction style of the element is left to right.
     * @return true for left to right
     */
    public boolean isLTR() {
        return isLTR;
    }

    /**
     * The horizontal alignment of the lines.
     * @return one of the ALIGN constants of {@link StyleConstants}
     */
    public byte getJustification() {
        return justification;
    }

    /**
     * Set the horizontal alignment of the lines or of the view in its line.
     * @param justification one of the ALIGN constants of {@link StyleConstants}
     */
    public void setJustification( byte justification ) {
        this.justification = justification;
    }

    /**
     * The alignment: for the y axis the vertical align style (2 middle, 7 top, 8 bottom, 1 baseline), for the x axis
     * the justification.
     */
    @Override
    public float getAlignment( int axis ) {
        return axis == Y_AXIS ? verticalAlign : justification;
    }

    /**
     * The alignment as constant of {@link SwingConstants}, e.g. for the text of a button.
     * @param axis the axis
     * @return the constant
     */
    public int getSwingAlign( int axis ) {
        if( axis == X_AXIS ) {
            switch( justification ) {
                case StyleConstants.ALIGN_CENTER:
                    return SwingConstants.CENTER;
                case StyleConstants.ALIGN_RIGHT:
                    return SwingConstants.RIGHT;
                default:
                    return SwingConstants.LEFT;
            }
        }
        switch( verticalAlign ) {
            case VerticalAlign.TOP:
            case VerticalAlign.TEXT_TOP:
                return SwingConstants.TOP;
            case VerticalAlign.BOTTOM:
            case VerticalAlign.TEXT_BOTTOM:
                return SwingConstants.BOTTOM;
            default:
                return SwingConstants.CENTER;
        }
    }

    /**
     * The preferred span is the outer size; axis 2 gives the baseline.
     */
    @Override
    public float getPreferredSpan( int axis ) {
        switch( axis ) {
            case X_AXIS:
                return getOuterWidth();
            case Y_AXIS:
                return getOuterHeight();
            default:
                return getFirstLineBaseLine();
        }
    }

    @Override
    public float getMinimumSpan( int axis ) {
        return getPreferredSpan( axis );
    }

    /**
     * The index of the child that shows a position.
     * @param pos the position
     * @return the index or -1
     */
    public int getViewIndex( int pos ) {
        return getViewIndex( pos, javax.swing.text.Position.Bias.Forward );
    }

    /**
     * Find the innermost view at a point.
     * @param pos the point
     * @param alloc the allocation of this view
     * @return the view or null if this view has no children at the point
     */
    public ViewPositionInfo getViewForPosition( Point pos, Rectangle alloc ) {
        return null;
    }

    /**
     * Paint the box.
     */
    @Override
    public void paint( Graphics g, Shape a ) {
        if( visibility != 0 || isCanceledByPainter( g, a ) ) {
            return;
        }
        getBox().paint( g, a.getBounds(), 0, this );
    }
}
