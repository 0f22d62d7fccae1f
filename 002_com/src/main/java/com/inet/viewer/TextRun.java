package com.inet.viewer;

import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Layouted text.
 */
class TextRun
{
	private TextLayout textLayout;

	private ArrayList layouts;

	private AffineTransform transform;

	int x, y, offset, length;

	String text;

	private int mode;

	TextRun( TextLayout textLayout, AffineTransform transform, int x, int y, int offset, String text, int length,
		int mode )
	{
		this.textLayout = textLayout;
		this.x = x;
		this.y = y;
		this.transform = transform;
		this.offset = offset;
		this.text = text;
		this.length = length;
		this.mode = mode;
	}

	/**
	 * In mode 3, layouts holds one TextLayout per character, since advanceUpTo indexes it by
	 * character offset. The first one supplies ascent and descent.
	 */
	TextRun( ArrayList layouts, AffineTransform transform, int x, int y, int offset, String text, int length, int mode )
	{
		this.layouts = layouts;
		this.textLayout = (TextLayout)this.layouts.get( 0 );
		this.x = x;
		this.y = y;
		this.transform = transform;
		this.offset = offset;
		this.text = text;
		this.length = length;
		this.mode = mode;
	}

	@Override
	public boolean equals( Object obj )
	{
		// Equality looks only at position, offset and text; layout, transform, length and mode are
		// ignored.
		if( obj instanceof TextRun )
		{
			TextRun tr = (TextRun)obj;
			return (x == tr.x && y == tr.y && offset == tr.offset && text.equals( tr.text ));
		}
		return false;
	}

	int getMode()
	{
		return mode;
	}

	/**
	 * Text and layout are null, so measuring methods must not be called on EMPTY.
	 */
	static final TextRun EMPTY = new TextRun( (TextLayout)null, null, -1, -1, -1, null, 0, 0 );

	/**
	 * Returns the advance value of the layouted text.
	 * 
	 * @return the advance
	 */
	float getAdvance()
	{
		return (float)advanceUpTo( text.length() );
	}

	private float advanceUpTo( int offset )
	{
		// Modes 1 and 2 treat every character as a square cell of ascent plus descent. With ascent
		// 10 and descent 2, offset 3 advances 36.
		if( mode == 2 || mode == 1 )
		{
			return uniformAdvance( offset );
		}
		else if( mode == 3 )
		{
			float advance = 0;
			for( int i = 0; i < offset; i++ )
			{
				advance = advance + ((TextLayout)layouts.get( i )).getAdvance();
			}
			return advance;
		}
		else
		{
			// Other modes measure the real highlight from the start to offset.
			return (float)textLayout.getLogicalHighlightShape( 0, offset ).getBounds2D().getWidth();
		}
	}

	/**
	 * Returns the ascent value of the layouted text.
	 * 
	 * @return the ascent
	 */
	float getAscent()
	{
		return textLayout.getAscent();
	}

	/**
	 * Returns the descent value of the layouted text.
	 * 
	 * @return the descent
	 */
	float getDescent()
	{
		return textLayout.getDescent();
	}

	/**
	 * Return the highlightet text
	 * 
	 * @param startOffset is the start of the highlight.
	 * @param endOffset is the end of the higlight.
	 * @return shape.
	 */
	Shape getLogicalHighlightShape( int startOffset, int endOffset )
	{
		if( startOffset == endOffset || !(mode == 2 || mode == 1) )
		{
			if( mode == 3 )
			{
				double height = getAscent() + getDescent() + textLayout.getLeading();
				if( startOffset > 0 )
				{
					startOffset = startOffset - 1;
				}

				float advance1 = advanceUpTo( startOffset );
				float advance2 = advanceUpTo( endOffset );
				Rectangle2D r = new Rectangle2D.Double( advance1, -height + getAscent() / 2 - textLayout.getLeading(),
					advance2 - advance1, height );
				return transform.createTransformedShape( r );
			}
			else
			{
				Shape s = textLayout.getLogicalHighlightShape( startOffset, endOffset );
				if( mode == 3 )
				{
					s = AffineTransform.getTranslateInstance( 0d, getAscent() / 2 - getDescent() ).createTransformedShape( s );
				}
				return transform.createTransformedShape( s );
			}
		}
		else
		{
			double height = getAscent() + getDescent() + textLayout.getLeading();
			// The box sits above the baseline and reaches half the descent below it.
			Rectangle2D r = new Rectangle2D.Double( uniformAdvance( startOffset ), -height + getDescent() / 2,
				uniformAdvance( endOffset - startOffset ), height );
			return transform.createTransformedShape( r );
		}
	}

	/**
	 * Return the text layout.
	 * 
	 * @return the text layout.
	 */
	TextLayout getTextLayout()
	{
		return textLayout;
	}

	/**
	 * Try to find out the index from point (x, y).
	 * 
	 * @param x is the x value.
	 * @param y is the y value.
	 * @return the index.
	 */
	public int hitTest( float x, float y )
	{
		if( mode == 2 || mode == 1)
		{
			// Rounds x to the nearest cell edge, clamped to 0..text.length(). With a cell of 12, x
			// = 30 gives 30 / 12 + 0.5 = 3.
			return Math.min( Math.max( (int)(x / (getAscent() + getDescent()) + 0.5f), 0 ), text.length() );
		}
		else if( mode == 3 )
		{
			float advance = 0;
			int index = 0;
			while( index < text.length() )
			{
				// Returns the first character whose midpoint lies right of x. Past the end, it
				// returns text.length().
				if( (advanceUpTo( index ) + ((TextLayout)layouts.get( index )).getAdvance() / 2) > x )
					return index;
				index++;
			}
			return index;
		}
		return textLayout.hitTestChar( x, y ).getInsertionIndex();
	}

	private float uniformAdvance( int offset )
	{
		return offset * (textLayout.getAscent() + textLayout.getDescent());
	}
	
	AffineTransform getTransform()
	{
		return transform;
	}

}
