package com.inet.graphics;

import com.inet.annotations.InternalApi;

import java.awt.BasicStroke;

@InternalApi
public enum BasicStrokeStyle {

	LINE_STYLE_NONE( (byte)0 ),
	LINE_STYLE_SINGLE( (byte)1 ),
	LINE_STYLE_DASHED( (byte)3 ),
	LINE_STYLE_DOTTED( (byte)4 ),
	LINE_STYLE_DOTTED_SQUARE( (byte)5 ),
	LINE_STYLE_DASHEDPOINT( (byte)6 ),
	LINE_STYLE_LONGDASHED( (byte)7 ),
	LINE_STYLE_LONGDASHEDPOINT( (byte)8 ),
	LINE_STYLE_LONGDASHEDPOINTPOINT( (byte)9 );

	private byte id;

	public byte getId()
	{
		return id;
	}

	BasicStrokeStyle( final byte style )
	{
		id = style;
	}

	/**
	 * Returns a BasicStroke from the selected LineStyleId with the width 1. If the selected id is not found the default
	 * basic stroke is retured.<br>
	 * More individual strokes can be generated with {@link #getBasicStrokeFromStyle(BasicStrokeStyle, float)}.
	 *
	 * @param strokeStyle the id for the stroke style to fetch
	 * @return a basic stroke for the selected style
	 */
	public static BasicStroke getBasicStrokeFromStyle( final BasicStrokeStyle strokeStyle )
	{
		return getBasicStrokeFromStyle( strokeStyle, 1.0f );
	}

	/**
	 * Returns a BasicStroke from the selected LineStyleId. If the selected id is not found the default basic stroke is
	 * retured.
	 *
	 * @param strokeStyle the id for the stroke style to fetch
	 * @param width the width of the stroke. The dash lengths are scaled by the width.
	 * @return a basic stroke for the selected style
	 */
	public static BasicStroke getBasicStrokeFromStyle( final BasicStrokeStyle strokeStyle, final float width )
	{
		// A null strokeStyle throws NullPointerException here rather than reaching the default
		// branch.
		switch( strokeStyle )
		{
			case LINE_STYLE_NONE:
				// Callers must handle null, meaning no line at all.
				return null;
			case LINE_STYLE_SINGLE:
			{
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
			}
			case LINE_STYLE_DOTTED:
			{
				// Dash lengths scale with width; for width 2 this gives 2 on, 2 off.
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { width * 1.0f, width * 1.0f }, 0.0f );
			}
			case LINE_STYLE_DOTTED_SQUARE:
			{
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 1.0f,
					new float[] { width * 3.0f, width * 1.0f }, 0.0f );
			}
			case LINE_STYLE_DASHED:
			{
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 1.0f,
					new float[] { width * 4.0f, width * 2.0f }, 0.0f );
			}
			case LINE_STYLE_DASHEDPOINT:
			{
				// Pattern dash, gap, dot, gap; at width 1 that is 4, 2, 1, 2.
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 1.0f,
					new float[] { width * 4.0f, width * 2.0f, width * 1.0f, width * 2.0f }, 0.0f );
			}
			case LINE_STYLE_LONGDASHED:
			{
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 1.0f,
					new float[] { width * 6.0f, width * 2.0f }, 0.0f );
			}
			case LINE_STYLE_LONGDASHEDPOINT:
			{
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 1.0f,
					new float[] { width * 6.0f, width * 2.0f, width * 1.0f, width * 2.0f }, 0.0f );
			}
			case LINE_STYLE_LONGDASHEDPOINTPOINT:
			{
				// Six entries are what getLineStyleFromStroke uses to recognise this style.
				return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 1.0f,
					new float[] { width * 6.0f, width * 2.0f, width * 1.0f, width * 2.0f, width * 1.0f, width * 2.0f },
					0.0f );
			}
			default:
				return new BasicStroke();
		}
	}

	/**
	 * Guess the LineStyleId for the stroke.
	 *
	 * @param bs the Stroke
	 * @return the LineStyleId. No stroke will result in a value of 0. In other cases the ids start at 1.
	 */
	public static byte getLineStyleFromStroke( final BasicStroke bs )
	{
		// Mirrors getBasicStrokeFromStyle, where LINE_STYLE_NONE maps to a null stroke.
		if( bs == null )
		{
			return LINE_STYLE_NONE.getId();
		}
		final float dashArray[] = bs.getDashArray();
		if( dashArray == null || dashArray.length <= 1 )
		{
			return LINE_STYLE_SINGLE.getId();
		}
		else if( dashArray.length == 2 )
		{
			// Thresholds sit between the ratios the factory produces (1, 3, 4, 6 times width), so
			// strokes built here map back to their own style; changing a factory ratio needs a
			// matching change here.
			if( dashArray[0] <= bs.getLineWidth() * 1.2f )
			{
				return LINE_STYLE_DOTTED.getId();
			}
			else if( dashArray[0] <= bs.getLineWidth() * 3.501f )
			{
				return LINE_STYLE_DOTTED_SQUARE.getId();
			}
			else if( dashArray[0] <= bs.getLineWidth() * 5.501f )
			{
				return LINE_STYLE_DASHED.getId();
			}
			return LINE_STYLE_LONGDASHED.getId();
		}
		else if( dashArray.length == 4 )
		{
			// Separates the 4-long from the 6-long first dash of the four-entry patterns.
			if( dashArray[0] <= bs.getLineWidth() * 5.501f )
			{
				return LINE_STYLE_DASHEDPOINT.getId();
			}
			else
			{
				return LINE_STYLE_LONGDASHEDPOINT.getId();
			}
		}
		else if( dashArray.length >= 6 )
		{
			return LINE_STYLE_LONGDASHEDPOINTPOINT.getId();
		}
		// Reached for dash arrays of length 3 or 5, which no style here produces.
		return LINE_STYLE_SINGLE.getId();
	}
}
