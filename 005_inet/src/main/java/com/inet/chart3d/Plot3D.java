/*
 * Renders a category dataset as a 3D chart inside a JFreeChart plot area. draw checks the size and
 * the data. drawPlotContent then binds one shared Canvas3D, builds a PlotContext and fits the
 * scene. It paints walls, grid and zero plane first, then the registered axes, then the series
 * through the painter chosen from the current ChartStyle2. A non-null dataset is held through a
 * TransposedCategoryDataset, series colours are cached per row or column index, and the value
 * range is computed lazily from the data when none was set.
 */
package com.inet.chart3d;

import com.inet.chart3d.axis.Axis;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Face3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Primitive3D;
import com.inet.chart3d.geom.ViewParams;
import com.inet.chart3d.painter.FacePainter;
import com.inet.chart3d.painter.Painter;
import com.inet.chart3d.painter.PainterFactory;
import com.inet.chart3d.painter.PrimitivePainter;
import com.inet.chart3d.painter.ShadingPainter;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.jfree.ChartDrawingSupplier;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A plot that appears three-dimensional when it is displayed.
 */
public class Plot3D extends Plot {

	/**
	 * Projection canvas shared by every drawing step; drawPlotContent binds it to the current
	 * Graphics2D before anything is drawn.
	 */
	private Canvas3D view3D;

	/**
	 * Axes keyed by their id; adding an axis with an id already present replaces the earlier axis.
	 */
	private Hashtable<Integer, Axis> axes;

	/**
	 * Series paints keyed by the decimal string of a row or column index, plus the key "-1".
	 * Filled lazily by getSeriesPaint and emptied whenever the drawing supplier is replaced.
	 */
	private Hashtable<String, Paint> seriesPaints;

	private boolean showGrid;

	private Paint gridPaint;

	private Paint sidePaint;

	private Paint bottomPaint;

	private Paint frontPaint;

	private Paint rightPaint;

	private Paint ceilingPaint;

	private boolean drawOutline;

	private boolean seriesByRow;

	private CategoryDataset dataset;

	private boolean showShadow;

	private boolean showHighlight;

	private Font labelFont;

	private Paint labelPaint;

	private NumberFormat numberFormat;

	private ChartStyle2 style;

	/**
	 * Value range used by the grid and the zero plane; null until setRange stores one or getRange
	 * first computes it.
	 */
	private Range range;

	private boolean autoRange;

	/**
	 * After either step setter stores a non-null value, at most one of stepCount and stepWidth is
	 * non-null.
	 */
	private Integer stepCount;

	private Double stepWidth;

	private boolean flipped;

	public Plot3D()
	{
		this( null );
	}

	public Plot3D( CategoryDataset dataset )
	{
		setDataset( dataset );

		this.view3D = new Canvas3D();
		this.axes = new Hashtable<Integer, Axis>();
		this.seriesPaints = new Hashtable<String, Paint>();

		this.showGrid = true;
		this.gridPaint = Color.LIGHT_GRAY;
		this.bottomPaint = new Color( 180, 180, 180 );
		this.sidePaint = new Color( 230, 230, 230 );
		this.frontPaint = new Color( 0xDD, 0xDD, 0xDD );
		this.rightPaint = new Color( 0xDD, 0xDD, 0xDD );
		this.ceilingPaint = new Color( 0xDD, 0xDD, 0xDD );
		this.drawOutline = false;
		this.seriesByRow = true;
		this.showShadow = false;
		this.showHighlight = false;

		this.labelFont = Axis.DEFAULT_LABEL_FONT;
		this.labelPaint = Color.BLACK;

		this.numberFormat = new DecimalFormat( "#" );

		this.style = ChartStyle2.DEFAULT;

		this.autoRange = true;
		this.flipped = false;

		// Must run after seriesPaints is created, because the overridden setDrawingSupplier clears
		// that table.
		setDrawingSupplier( new ChartDrawingSupplier() );
	}

	public void setViewParams( ViewParams params )
	{
		view3D.setViewParams( params );
	}

	public void draw( Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info )
	{
		// adjust the drawing area for the plot insets (if any)...
		boolean small = false;
		// An area of 100 pixels or less in either direction gets no chart. An empty dataset still
		// gets the no-data message at any size.
		if( area.getWidth() <= 100 )
			small = true;
		if( area.getHeight() <= 100 )
			small = true;
		boolean empty = DatasetUtilities.isEmptyOrNull( getDataset() );

		if( !small && !empty )
		{
			g2.setStroke( new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND ) );
			getInsets().trim( area );
			drawBackground( g2, area );
			// Saved because drawPlotContent clips to the area, sets the foreground alpha and
			// translates the graphics. Restoring them keeps later drawing on this Graphics2D
			// unaffected.
			Shape savedClip = g2.getClip();
			Composite originalComposite = g2.getComposite();
			AffineTransform originalTF = g2.getTransform();

			g2.clip( area );
			drawPlotContent( g2, area );
			g2.setClip( savedClip );
			g2.setComposite( originalComposite );
			g2.setTransform( originalTF );
		}
		else if( empty )
		{
			drawNoDataMessage( g2, area );
		}
	}

	protected void drawPlotContent( Graphics2D g2, Rectangle2D area )
	{
		view3D.setGraphics( g2 );

		view3D.setPaint( Color.BLACK );

		PlotContext context = new PlotContext( this, area );

		// The axis insets shrink a copy, so the context keeps the full area while its inner area
		// excludes the insets.
		Rectangle2D inner = (Rectangle2D)area.clone();
		Chart3DUtilities.computeAxisInsets( view3D, context ).trim( inner );
		context.setInnerArea( inner );

		Point2D anchor = Chart3DUtilities.fitSceneToBounds( view3D, context );

		// Walls, then axes, then series: later steps paint over earlier ones, so the data ends up
		// on top of walls and grid.
		drawWalls( context );
		drawAxes( context );

		// The foreground alpha is set only at this point, so walls and axes stay opaque while the
		// series are blended.
		view3D.getGraphics().setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, getForegroundAlpha() ) );
		drawSeries( context );

		view3D.getGraphics().translate( -anchor.getX(), -anchor.getY() );
	}

	protected void drawWalls( PlotContext context )
	{
		// Bottom is p0 to p3, the side wall p0, p4, p5, p1 and the back wall p1, p5, p6, p2.
		// Front, right and ceiling paints only stroke edges and fill nothing.
		Point3D[] p = Chart3DUtilities.CUBE_VERTICES;

		Polygon3D bottom = new Polygon3D( new Point3D[] { p[0], p[1], p[2], p[3] } );
		Polygon3D side = new Polygon3D( new Point3D[] { p[0], p[4], p[5], p[1] } );
		Polygon3D back = new Polygon3D( new Point3D[] { p[1], p[5], p[6], p[2] } );

		// Saved so both exit paths can give the canvas its previous paint back.
		Paint prev = view3D.getPaint();

		if( getSidePaint() != null )
		{
			view3D.setPaint( getSidePaint() );
			view3D.fillPolygon( side );
			view3D.fillPolygon( back );
		}
		if( getBottomPaint() != null )
		{
			view3D.setPaint( getBottomPaint() );
			view3D.fillPolygon( bottom );

			// zero plane
			drawZeroPlane();
		}

		if( getFrontPaint() != null )
		{
			view3D.setPaint( getFrontPaint() );
			view3D.drawLine( p[0], p[3] );
			view3D.drawLine( p[1], p[2] );
		}
		if( getRightPaint() != null )
		{
			view3D.setPaint( getRightPaint() );
			view3D.drawLine( p[0], p[1] );
			view3D.drawLine( p[3], p[2] );
		}
		if( getCeilingPaint() != null )
		{
			view3D.setPaint( getCeilingPaint() );
			view3D.drawLine( p[0], p[4] );
			view3D.drawLine( p[1], p[5] );
			view3D.drawLine( p[2], p[6] );
			view3D.drawLine( p[4], p[5] );
			view3D.drawLine( p[5], p[6] );
		}

		if( isShowGrid() && getGridPaint() != null )
		{
			// With a positive step width, one line per step is drawn across the side and back
			// walls, with the value range mapped onto two units of cube height. The range field is
			// read directly here, so it must already be non-null. Example: range 0 to 100 with
			// width 25 gives sw 0.5 and lines at 0.5, 1.0 and 1.5; the fourth step reaches 100 and
			// ends the loop.
			if( stepWidth != null && stepWidth > 0 )
			{
				view3D.setPaint( getGridPaint() );

				double lower = range.getLowerBound();
				double upper = range.getUpperBound();
				double width = stepWidth;

				for( int i = 1; !(lower + i * width >= upper); ++i )
				{
					final double sw = 2 / (upper - lower) * width;

					Point3D d1 = p[0].translateY( sw * i );
					Point3D d2 = p[1].translateY( sw * i );
					Point3D d3 = p[2].translateY( sw * i );

					view3D.drawLine( d1, d2 );
					view3D.drawLine( d2, d3 );
				}

				view3D.setPaint( prev );
				return;
			}

			// Otherwise the label count splits the height evenly. Four labels give t 0.5 and three
			// lines; fewer than two labels give no lines.
			int labels = Chart3DUtilities.computeMaxLabelCount( view3D, context.getPlot() );
			if( labels > 1 )
			{
				view3D.setPaint( getGridPaint() );

				double t = 2.0 / labels;
				for( int i = 1; i < labels; ++i )
				{
					Point3D d1 = p[0].translateY( t * i );
					Point3D d2 = p[1].translateY( t * i );
					Point3D d3 = p[2].translateY( t * i );

					view3D.drawLine( d1, d2 );
					view3D.drawLine( d2, d3 );
				}
			}
		}

		view3D.setPaint( prev );
	}

	private void drawZeroPlane()
	{
		Painter painter = PainterFactory.getPainter( getStyle() );
		// the zero plane is only drawn for face painters
		if( !( painter instanceof FacePainter ) )
			return;

		double lower = range.getLowerBound();
		double upper = range.getUpperBound();

		// draw a zero plane only if the range contains negative and positive values.
		if( lower >= 0 || upper <= 0 ) return;

		// Share of the two-unit height that lies below zero. Example: range -50 to 150 gives 2 *
		// 50 / 200 = 0.5, mirrored to 1.5 when flipped.
		double length = 2 * Math.abs( lower ) / (upper - lower);
		if( isFlipped() )
			length = 2 - length;

		Point3D[] p = Chart3DUtilities.CUBE_VERTICES;
		Polygon3D zeroPlane = new Polygon3D( new Point3D[] { p[0].translateY( length ), p[1].translateY( length ), p[2].translateY( length ),
				p[3].translateY( length ) } );

		// Half-transparent grey, so the bottom wall filled just before this call shows through.
		view3D.setPaint( new Color( 200, 200, 200, 128 ) );

		view3D.fillPolygon( zeroPlane );
	}

	protected void drawAxes( PlotContext context )
	{
		// Hashtable iteration order is unspecified, so axes are not drawn in any guaranteed id
		// order.
		Iterator i = getAxes();
		Axis axis;
		while( i.hasNext() )
		{
			axis = (Axis)i.next();
			axis.draw( view3D, context );
		}
	}

	protected void drawSeries( PlotContext context )
	{
		Plot3D plot = context.getPlot();

		Painter painter = PainterFactory.getPainter( plot.getStyle() );
		boolean shadow = isShowShadow();
		boolean highlight = isShowHighlight();

		// Face painters get faces built from the data, each optionally followed by shading.
		// Primitive painters get primitives, and any other painter draws nothing.
		if( painter instanceof FacePainter )
		{
			List faces = PainterFactory.createFaces( view3D, plot );
			for( int i = 0; i < faces.size(); i++ )
			{
				Face3D face = (Face3D)faces.get( i );
				((FacePainter)painter).paintFace( face, view3D, context );
				// Shading covers each face right after it is painted, before the next face is
				// drawn.
				if( shadow || highlight )
				{
					ShadingPainter.paintShading( face, view3D, context, shadow, highlight );
				}
			}

		}
		else if( painter instanceof PrimitivePainter )
		{
			List primitives = PainterFactory.createPrimitives( view3D, plot );
			for( int i = 0; i < primitives.size(); i++ )
			{
				Primitive3D primitive = (Primitive3D)primitives.get( i );
				((PrimitivePainter)painter).paintPrimitive( primitive, view3D, context );
			}
		}
	}

	public void setDataset( CategoryDataset dataset )
	{
		// Wrapping swaps rows and columns relative to the caller's dataset; getDataset returns the
		// wrapper, not the argument.
		this.dataset = (dataset == null) ? null : new TransposedCategoryDataset( dataset );
	}

	public void setDrawingSupplier( DrawingSupplier supplier )
	{
		super.setDrawingSupplier( supplier );
		seriesPaints.clear();
	}

	public CategoryDataset getDataset()
	{
		return this.dataset;
	}

	public Paint getSeriesPaint( int row, int column )
	{
		// On first use, one paint per index up to the larger of row and column count is taken from
		// the supplier. The same colours therefore serve whether series run by row or by column.
		// This step requires the supplier to be a ChartDrawingSupplier.
		if( seriesPaints.isEmpty() && dataset != null )
		{
			int count = Math.max( dataset.getRowCount(), dataset.getColumnCount() );

			ChartDrawingSupplier source = (ChartDrawingSupplier)getDrawingSupplier();
			for( int i = 0; i < count; ++i )
			{
				String key = String.valueOf( i );
				Paint p = source.getNextPaint();
				seriesPaints.put( key, p );
			}

			// the index -1 reuses an already assigned paint if the paint sequence is exhausted
			String key = String.valueOf( -1 );
			// Example: a count of 5 with a supplier of 4 paints puts the paint of key "3" under
			// "-1". With 8 paints, "-1" takes the next paint from the supplier.
			int nr = source.getPaintCount();
			if( nr <= count )
				seriesPaints.put( key, seriesPaints.get( String.valueOf( nr - 1 ) ) );
			else
				seriesPaints.put( key, source.getNextPaint() );
		}

		String key = String.valueOf( isSeriesByRow() ? row : column );
		Paint p = (Paint)seriesPaints.get( key );
		// An index outside the prefilled keys gets a fresh paint once and keeps it, so repeated
		// calls return the same paint for that series.
		if( p == null )
		{
			p = getDrawingSupplier().getNextPaint();
			seriesPaints.put( key, p );
		}

		return p;
	}

	public Paint getOutlinePaint()
	{
		// Asks the supplier on every call instead of storing a value, so the result follows the
		// supplier's outline sequence; getOutlineStroke does the same for strokes.
		return getDrawingSupplier().getNextOutlinePaint();
	}

	public Stroke getOutlineStroke()
	{
		return getDrawingSupplier().getNextOutlineStroke();
	}

	public void setStyle( ChartStyle2 style )
	{
		this.style = style;
	}

	public ChartStyle2 getStyle()
	{
		return style;
	}

	public void addAxis( Axis axis )
	{
		// Gives the axis its back-reference to this plot before storing it under its id.
		axis.setPlot( this );
		axes.put( axis.getId(), axis );
	}

	public Axis getAxis( Integer nr )
	{
		return axes.get( nr );
	}

	public Iterator getAxes()
	{
		return axes.values().iterator();
	}

	public void setShowGrid( boolean show )
	{
		this.showGrid = show;
	}

	public boolean isShowGrid()
	{
		return showGrid;
	}

	public boolean isShowShadow()
	{
		return showShadow;
	}

	public void setShowShadow( boolean show )
	{
		this.showShadow = show;
	}

	public boolean isShowHighlight()
	{
		return showHighlight;
	}

	public void setShowHighlight( boolean show )
	{
		this.showHighlight = show;
	}

	public Font getLabelFont()
	{
		return labelFont;
	}

	public void setLabelFont( Font font )
	{
		labelFont = font;
	}

	public Paint getLabelPaint()
	{
		return labelPaint;
	}

	public void setLabelPaint( Paint paint )
	{
		labelPaint = paint;
	}

	public NumberFormat getNumberFormat()
	{
		return numberFormat;
	}

	public void setNumberFormat( NumberFormat format )
	{
		this.numberFormat = format;
	}

	public boolean isSeriesByRow()
	{
		return seriesByRow;
	}

	public void setSeriesByRow( boolean rows )
	{
		seriesByRow = rows;
	}

	public Paint getGridPaint()
	{
		return gridPaint;
	}

	public void setGridPaint( Paint paint )
	{
		this.gridPaint = paint;
	}

	public Paint getSidePaint()
	{
		return sidePaint;
	}

	public void setSidePaint( Paint paint )
	{
		this.sidePaint = paint;
	}

	public Paint getBottomPaint()
	{
		return bottomPaint;
	}

	public void setBottomPaint( Paint paint )
	{
		this.bottomPaint = paint;
	}

	public Paint getFrontPaint()
	{
		return frontPaint;
	}

	public void setFrontPaint( Paint paint )
	{
		this.frontPaint = paint;
	}

	public Paint getRightPaint()
	{
		return rightPaint;
	}

	public void setRightPaint( Paint paint )
	{
		this.rightPaint = paint;
	}

	public Paint getCeilingPaint()
	{
		return ceilingPaint;
	}

	public boolean isDrawOutline()
	{
		return drawOutline;
	}

	public void setDrawOutline( boolean draw )
	{
		drawOutline = draw;
	}

	public void setCeilingPaint( Paint paint )
	{
		this.ceilingPaint = paint;
	}

	public Range getRange()
	{
		// Computed once from the dataset and then cached; setRange(null) makes the next call
		// recompute it.
		if( range == null && dataset != null )
			range = Chart3DUtilities.computeValueRange( dataset );

		return range;
	}

	public void setRange( Range range )
	{
		this.range = range;
	}

	public boolean isAutoRange()
	{
		return autoRange;
	}

	public void setAutoRange( boolean value )
	{
		autoRange = value;
	}

	public void setStepCount( Integer count )
	{
		// Setting a count clears the width, while setting null leaves the width as it was;
		// setStepWidth mirrors this for the count.
		this.stepCount = count;
		if( count != null )
			this.stepWidth = null;
	}

	public Integer getStepCount()
	{
		return stepCount;
	}

	public Double getStepWidth()
	{
		return stepWidth;
	}

	public void setStepWidth( Double width )
	{
		this.stepWidth = width;
		if( width != null )
			this.stepCount = null;
	}

	/**
	 * Reverses the columns of the transposed wrapper, which are the rows of the dataset given to
	 * setDataset. A dataset must have been set first.
	 */
	public void setColumnsReversed( boolean val )
	{
		((TransposedCategoryDataset)getDataset()).setColumnsReversed( val );
	}

	/**
	 * Reverses the wrapper's rows, which are the columns of the dataset given to setDataset; also
	 * needs a dataset.
	 */
	public void setRowsReversed( boolean val )
	{
		((TransposedCategoryDataset)getDataset()).setRowsReversed( val );
	}

	public boolean isFlipped()
	{
		return flipped;
	}

	/**
	 * Read by drawZeroPlane to mirror the zero plane's height.
	 */
	public void setFlipped( boolean flipped )
	{
		this.flipped = flipped;
	}

	// --- Plot -------------------------------------------------------------

	public String getPlotType()
	{
		return "Plot3D";
	}

}
