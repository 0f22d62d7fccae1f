package com.inet.report.chart.jfree;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.ChartUtils;
import com.inet.report.RDC;
import com.inet.report.chart.ChartColorMap;
import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Extension on the {@link DefaultDrawingSupplier} that allows specifying fixed values for colors, shapes etc.
 */
@SuppressWarnings("serial")
public class CustomDrawingSupplier extends DefaultDrawingSupplier
{
	/** The Paint sequence. */
	private Paint[] paintSequence;

	/** The Paint provider. If set, will be used before the paints from <code>paintSequence</code> */
	private ChartColorMap paintProvider;

	/** The index of the next paint to be used. */
	private int paintIndex;

	/** The outline paint. */
	private Paint outlinePaint;

	/** The stroke. */
	private Stroke stroke;

	/** The outline stroke. */
	private Stroke outlineStroke;

	/** The default shape. */
	private Shape shape;

	/** A shape scale value. */
	private Double shapeScale;

	/**
	 * Sets paint used by the chart.
	 * 
	 * @param paint
	 *            an array with color list
	 */
	public void setPaintSequence( Paint[] paint )
	{
		paintSequence = paint;
	}

	/**
	 * Sets paint provider. If specified, will be used before paints from <code>paintSequence</code>
	 * 
	 * @param provider
	 *            the provider instance.
	 */
	public void setPaintProvider( ChartColorMap provider )
	{
		this.paintProvider = provider;
	}

	/**
	 * Sets a border paint that should be used in case the renderers are configured to draw borders.
	 * 
	 * @param paint
	 *            the paint for item borders.
	 */
	public void setOutlinePaint( Paint paint )
	{
		outlinePaint = paint;
	}

	/**
	 * Sets stroke that applies to the line rendering.
	 * 
	 * @param stroke
	 *            the stroke used
	 */
	public void setStroke( Stroke stroke )
	{
		this.stroke = stroke;
	}

	/**
	 * Sets stroke that applies to rendering outlines, usually done in case the renderers are configured to use border
	 * lines for the drawn items.
	 * 
	 * @param stroke
	 *            the stroke used for drawing outlines
	 */
	public void setOutlineStroke( Stroke stroke )
	{
		this.outlineStroke = stroke;
	}

	/**
	 * Sets the shape that should be used for rendering single items.
	 * 
	 * @param shape
	 *            the shape to paint, or <code>null</code> for the fallback to the shape list.
	 */
	public void setShape( Shape shape )
	{
		this.shape = shape;
	}

	/**
	 * Sets a scaling value for the default shapes.
	 * 
	 * @param shapeScale
	 *            a factor used for scaling the shape or <code>null</code> for no scaling.
	 */
	public void setShapeScale( Double shapeScale )
	{
		this.shapeScale = shapeScale;
	}

	/**
	 * Paints come from the provider while it has an entry for the current index, then from the
	 * sequence, then from the superclass. The index advances on every branch, so provider entries
	 * stay aligned with series positions even when earlier series fell back to the sequence.
	 */
	@Override
	public Paint getNextPaint()
	{
		Paint result;

		if( paintProvider != null && paintProvider.contains( paintIndex ) )
		{
			result = paintProvider.getPaint( paintIndex++ );
		}
		else if( paintSequence != null )
		{
			// The sequence wraps around: with 3 paints, index 4 yields paintSequence[1]. An empty
			// array would make the modulo throw ArithmeticException.
			result = paintSequence[paintIndex % paintSequence.length];
			paintIndex++;
		}
		else
		{
			// The index is advanced here as well, so a provider entry for a later index is still
			// found at the right series.
			paintIndex++;
			result = super.getNextPaint();
		}
		return result;
	}

	@Override
	public Paint getNextOutlinePaint()
	{
		if( outlinePaint != null )
		{
			return outlinePaint;
		}
		return super.getNextOutlinePaint();
	}

	@Override
	public Stroke getNextStroke()
	{
		if( stroke != null )
		{
			return stroke;
		}
		return super.getNextStroke();
	}

	@Override
	public Stroke getNextOutlineStroke()
	{
		if( outlineStroke != null )
		{
			return outlineStroke;
		}
		return super.getNextOutlineStroke();
	}

	@Override
	public Shape getNextShape()
	{
		if( shape != null )
		{
			return shape;
		}
		// Scaling applies only to shapes taken from the superclass list; a fixed shape set through
		// setShape is returned unscaled.
		Shape result = super.getNextShape();

		// this mechanism provides scaling to the shapes outside of a chart renderer
		if( shapeScale != null && result != null )
		{
			// Uniform scaling about the origin: a factor of 2.0 turns a 6x6 shape centred at the
			// origin into a 12x12 shape.
			AffineTransform af = AffineTransform.getScaleInstance( shapeScale, shapeScale );
			result = af.createTransformedShape( result );
		}

		return result;
	}

	/**
	 * Returns the number of paints in the paint sequence.
	 * 
	 * @return the paint count
	 */
	public int getPaintCount()
	{
		if( paintSequence != null )
		{
			return paintSequence.length;
		}
		// Without a custom sequence the count is that of the inherited default sequence, even when
		// a paint provider is set.
		return DEFAULT_PAINT_SEQUENCE.length;
	}

	/**
	 * Returns <code>true</code> if this supplier has been configured to provide default values by the report engine.
	 * 
	 * @return a flag indicating whether the supplier has default values
	 */
	public boolean isDefault()
	{
		if( shapeScale != null )
		{
			return false;
		}

		if( paintProvider != null )
		{
			return false;
		}

		// A null or non-Color outline paint counts as non-default, so a fresh supplier with
		// nothing set is not reported as default.
		if( !(outlinePaint instanceof Color) || RDC.toCcColor( (Color)outlinePaint ) != AbstractPlot.DEFAULT_OUTLINE_COLOR )
		{
			return false;
		}

		if( paintSequence != null )
		{
			return false;
		}

		if( shape != null )
		{
			return false;
		}

		// Both strokes must equal the stroke built from (1, 20); a null stroke or outline stroke
		// therefore makes the result false.
		Stroke stk = ChartUtils.createStroke( 1, 20 );
		return stk.equals( outlineStroke ) && stk.equals( stroke );
	}
}
