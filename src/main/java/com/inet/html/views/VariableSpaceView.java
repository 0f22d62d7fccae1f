package com.inet.html.views;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;

/**
 * Whitespace view whose width is either fixed to a predicted value or derived from the width of
 * one space. It always measures the same one-character space segment, whatever the document text
 * is.
 */
public class VariableSpaceView extends ContentView {

	/**
	 * Contains the possible space between the elements
	 */
	private static final Segment SPACE_SEGMENT = new Segment( new char[]{' '}, 0, 1 );

	/**
	 * The predicted width is e.g. the width of the space between a InlineTableCellView and an
	 * InternalWrapper which represents an TABLE element.
	 */
	private int predictedWidth = -1;

	/**
	 * The predicted height is similar to the predicted width. When the space is between a
	 * InlineTableCellView and an InternalWrapper which represents a table, the height of this
	 * VariableSpaceView is the height of the first InlineTableCellView.
	 */
	private int predictedHeight = -1;

	/**
	 * The paint flag indicates which part of the DIV this space element covers.
	 */
	private byte type = 2;

	/**
	 * This flag indicates whether the width is given (fixed) or need to be calculated.
	 */
	private boolean isFixed = false;

	private boolean isBreakChar = false;

	private boolean isPre = false;

	private boolean isBorderPart = false;

	private boolean breakable = true;

	private boolean isCRmarker = false;

	private boolean isTab = false;

	public VariableSpaceView( Element elem ){
		super( elem );
	}

	public VariableSpaceView( Element elem, boolean isBreakChar ){
		super( elem );
		this.isBreakChar = isBreakChar;
	}

	public VariableSpaceView( Element elem, int paint ){
		super( elem );
		type = (byte)paint;
	}

	public VariableSpaceView( Element elem, ViewPainter contentPainter ){
		super( elem, contentPainter );
	}

	public VariableSpaceView( Element elem, boolean isBreakChar, ViewPainter contentPainter ){
		super( elem, contentPainter );
		this.isBreakChar = isBreakChar;
	}

	public VariableSpaceView( Element elem, int paint, ViewPainter contentPainter ){
		super( elem, contentPainter );
		type = (byte)paint;
	}

	public VariableSpaceView( Element elem, int paint, ViewPainter contentPainter, ContentPainter painter ){
		super( elem, contentPainter, painter );
		type = (byte)paint;
	}

	@Override
	public void setParent( View parent ){
		// Re-parenting to the same parent returns early, so the border width and pre-layout are
		// not computed again.
		if( getParent() != null && getParent() == parent ) {
			return;
		}
		super.setParent( parent );
		if( parent == null ) {
			return;
		}

		// A "CR" attribute makes a zero-width fixed view. After this, setWidth and setFixed can no
		// longer change its width or fixed flag.
		if( getElement().getAttributes().isDefined( "CR" ) ) {
			isCRmarker = true;
			predictedWidth = 0;
			isFixed = true;
		}

		// 1 = border before, 3 = border after
		if( type == 1 || type == 3 ) {
			// For types 1 and 3 the parent must be a BoxView. "Before" gets the left border and
			// padding, and "after" gets the rest of the total gain. Example: a gain of 12 with a
			// left part of 5 gives 7.
			BoxView bparent = (BoxView)parent;
			IBoxPainter bx = bparent.getBoxPainter( getElement() );
			if( bx == null ) {
				setWidth( 0 );
			} else {
				if( type == 1 ) {
					setWidth( bx.getLeftBorderPadding() );
				} else {
					setWidth( bx.getTotalWidthGain() - bx.getLeftBorderPadding() );
				}
				// This is set only after setWidth, because setWidth ignores every call once
				// isBorderPart is true.
				isBorderPart = true;
			}
			isFixed = true;
		}

		performPreLayout();
	}

	@Override
	protected String getText(){
		return null;
	}

	/**
	 * Set the paint mode of this view.
	 * @param mode the paint mode which is defined by the SPACE static integer values.
	 */
	public void setPaintMode( int mode ){
		type = (byte)mode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getPreferredSpan( int axis ){
		// A predicted size is used only when the view is fixed and the value is not negative. Axis
		// 2 goes straight to super.
		if( axis == X_AXIS && predictedWidth >= 0 && isFixed ) {
			return predictedWidth;
		}
		if( axis == Y_AXIS && predictedHeight >= 0 && isFixed ) {
			return predictedHeight;
		}
		if( axis == 2 ) {
			return super.getPreferredSpan( axis );
		}
		return getMinimumSpan( axis );
	}

	@Override
	public float getMinimumSpan( int axis ){
		if( axis == X_AXIS ) {
			if( !isFixed ) {
				// A variable width is one space span, or in pre mode one span per offset. Example:
				// a span of 4 over offsets 10..13 gives 12.
				return getContentPainter().getSpan() * (isPre ? getEndOffset() - getStartOffset() : 1);
			}
			return predictedWidth;
		}
		return super.getPreferredSpan( axis );
	}

	@Override
	public Rectangle performLayout( boolean forceReload ){
		// Only variable views are re-measured; fixed views keep their predicted width.
		if( !isFixed ) {
			setContentWidth( getPreferredSpan( X_AXIS ) );
		}
		return null;
	}

	/**
	 * Set the predicted width
	 * @param predictedWidth the predicted width
	 */
	public void setWidth( int predictedWidth ){
		// Border parts and CR markers keep their width. A negative value makes the view variable
		// again.
		if( !isBorderPart && !isCRmarker ) {
			this.predictedWidth = predictedWidth;
			if( predictedWidth >= 0 ) {
				isFixed = true;
			} else {
				isFixed = false;
			}
		}
	}

	/**
	 * Set the predicted height
	 * @param predictedHeight the predicted height
	 */
	public void setHeight( int predictedHeight ){
		this.predictedHeight = predictedHeight;
	}

	@Override
	public int getOuterHeight(){
		if( predictedHeight >= 0 ) {
			return predictedHeight;
		}
		return super.getContentHeight();
	}

	@Override
	public int getOuterWidth(){
		if( isFixed && predictedWidth >= 0 ) {
			return predictedWidth;
		}
		return super.getContentWidth();
	}

	@Override
	public int getLeftInset(){
		return 0;
	}

	@Override
	public int getRightInset(){
		return 0;
	}

	/**
	 * True if the width is fixed, false if the width is variable and will be calculated based on
	 * the container width. Only fixed views will be considered for calculation. So if you set
	 * views at BoxView with allChildrenFixed set to false, this VariableSpaceView neighbours
	 * can be calculated respectively.
	 */
	public boolean isFixed(){
		return isFixed;
	}

	public void setFixed( boolean isFixed ){
		if( !isBorderPart && !isCRmarker ) {
			this.isFixed = isFixed;
		} else {
			// Border parts and CR markers stay fixed whatever is passed.
			this.isFixed = true;
		}
	}

	@Override
	public void setSize( float w, float h ){
		// The cast drops fractions, so 7.9 becomes 7.
		setWidth( (int)w );
		setHeight( (int)h );
	}

	@Override
	public void setStartAndEndOffset( int start, int end ){
		super.setStartAndEndOffset( start, end );
	}

	@Override
	public int getContentWidth(){
		return getOuterWidth();
	}

	@Override
	public int getContentHeight(){
		// Always 1, no matter what the predicted height is.
		return 1;
	}

	@Override
	protected int getTopPainterType(){
		return type;
	}

	@Override
	public void performPreLayout(){
		super.performPreLayout();
	}

	@Override
	public String toString(){
		return "VarSpace(" + (isFixed ? "fixed" : "variable) " + getStartOffset() + "," + getEndOffset());
	}

	@Override
	public Shape modelToView( int pos, Shape allocation, Position.Bias bias ) throws BadLocationException{
		Rectangle child = allocation.getBounds();
		// In pre or tab mode the caret is placed proportionally across the width. Example: width
		// 30, length 3, pos = start + 2 gives x + 20 for LTR and x + 10 for RTL.
		if( (isPre || isTab) && child != null ) {
			int length = getEndOffset() - getStartOffset();
			int w = getContentWidth();
			float ratio = w / (float)length;
			if( isNativeLTR() ) {
				child.x += ratio * (pos - getStartOffset());
			} else {
				child.x += w - ratio * (pos - getStartOffset());
			}
			child.width = 0;
			return child;
		}
		Rectangle r = (Rectangle)super.modelToView( pos, allocation, bias );
		if( isBreak() && r != null ) {
			// Break views report a 10 pixel wide caret rectangle, the same width that paint uses.
			r.width = 10;
		}
		return r;
	}

	@Override
	public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ){
		Rectangle alloc = (Rectangle)a;
		if( alloc != null ) {
			int length = getEndOffset() - getStartOffset();
			int p0 = 0;
			// Inside a break the offset stays at the start (LTR). Otherwise x is rounded to the
			// nearest offset: width 30, length 3, x 14 past the left edge gives 1.
			if( !isBreak() ) {
				float ratio = alloc.width / (float)length;
				p0 = Math.round( (x - alloc.x) / ratio );
			}
			if( !isNativeLTR() ) {
				// Right-to-left counts the offset back from the end.
				p0 = length - p0;
			}
			return p0 + getStartOffset();
		}
		return super.viewToModel( x, y, a, bias );
	}

	@Override
	public void paint( Graphics g, Shape allocation ){
		// This changes the width of the passed allocation rectangle itself.
		if( isBreak() && allocation != null ) {
			((Rectangle)allocation).width = 10;
		}
		super.paint( g, allocation );
	}

	private boolean isNativePre(){
		// White-space modes 0 and 3 count as non-pre; every other mode counts as pre.
		return getWhiteSpace() != 0 && getWhiteSpace() != 3;
	}

	public void setPre( boolean isPre ){
		this.isPre = isPre;
	}

	/**
	 * Identify HTML whitespaces in PRE which are NOT EXACTLY one whitespace
	 */
	@Override
	public boolean isBreak(){
		if( isBreakChar ) {
			// A break char counts as a break only in white-space modes 1 and 3.
			if( getWhiteSpace() == 1 || getWhiteSpace() == 3 ) {
				return true;
			}
		}
		return super.isBreak();
	}

	/**
	 * Make sure that only whitespaces as isolated element are set here
	 */
	public void setIsBreakChar(){
		isBreakChar = true;
	}

	@Override
	public boolean isBreakable(){
		// Breaks are always breakable. Other views also need the breakable flag and a non-pre
		// white-space mode.
		return isBreak() || (breakable && !isNativePre());
	}

	/**
	 * Set whether this view is breakable or not.
	 * @param breakable
	 */
	@Override
	public void setBreakable( boolean breakable ){
		this.breakable = breakable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Segment getSegment() throws BadLocationException{
		// One segment shared by all instances; callers must not modify it.
		return SPACE_SEGMENT;
	}

	public boolean isTab(){
		return isTab;
	}

	public void setTab( boolean isTab ){
		this.isTab = isTab;
	}

}
