/*
 * Turns Graphics2D calls into PostScript operators for one painted area of a page, writing them to
 * the writer's image stream. Every coordinate passes through the current transform. It is then
 * multiplied by 15 and offset by the writer's margin plus startX/startY. Shapes, lines, polygons
 * and glyph outlines go through fill or draw, and images through a matrix concat followed by the
 * image handler. Each clip call pops the previous clip's gsave and pushes a new one, counted in
 * setreset. create() clones a child one level deeper and registers it in the layout; dispose()
 * pops the outstanding saves and moves the stream's content into the element stream.
 */
package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.GraphicsBase;
import com.inet.report.PicturePropertiesUtils;
import com.inet.report.config.font.FontPool;
import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * class to handle all drawing operations of postscript rendering
 */
class GraphicsPS extends GraphicsBase
{
	/**
	 * Supplies the streams, margins, PostScript level and helper handlers; stays null when the
	 * constructor is given null, and then no other field is set either.
	 */
	private PSDocumentWriter	writer;

	/**
	 * Holds the list of children made by create(), which the root's dispose() scans, and the
	 * section colors used as default image backgrounds.
	 */
	private PSPaintedLayout	layout;

	private PSFont				fontHandler;

	private PSText				textHandler;

	private PSColor			colorHandler;

	private PSImage			imageHandler;

	/**
	 * Stream that receives every drawing and clip operator; dispose() copies it into outSec and
	 * empties it.
	 */
	private MemoryStream		chartImage;

	private MemoryStream		outSec;

	private boolean			isDisposed	= true;

	private boolean			inClip		= false;

	/**
	 * Number of gsave operators pushed by clip calls that no resetClip has yet matched with a
	 * grestore.
	 */
	private int					setreset	= 0;

	/**
	 * Nesting depth: 0 for an object built by the constructor, and the parent's value plus one for
	 * each create().
	 */
	private int					instance	= 0;

	/**
	 * Offset in output units (graphics units times 15) that is added, together with the left
	 * margin, to every x coordinate written.
	 */
	private int					startX		= 0;

	private int					startY		= 0;

	/**
	 * Creates new GraphicsPS
	 * 
	 * @param x start x
	 * @param y start y
	 * @param w with
	 * @param h height
	 * @param writer document writer
	 */
	GraphicsPS( final int x, final int y, final int w, final int h, final PSDocumentWriter writer )
	{
		// With no writer the object keeps null handlers, so any drawing call on it would fail.
		if( writer == null )
		{
			return;
		}
		this.writer = writer;
		this.layout = (PSPaintedLayout)writer.getLayout();
		this.fontHandler = writer.getFontHandler();
		this.textHandler = writer.getTextHandler();
		this.colorHandler = writer.getColorHandler();
		this.imageHandler = writer.getImageHandler();
		this.chartImage = writer.getImageStream();

		this.outSec = writer.getElementStream();

		startX = x;
		startY = y;

		setreset = 0;

		inClip = false;

		isDisposed = false;

		// The base class is called directly so that no gsave or clip operator is written; the size
		// is converted back to graphics units, e.g. w = 1500 gives a width of 100.
		super.setDeviceClip( new Rectangle2D.Double( 0, 0, w / 15D, h / 15D ) );

		// Pass the current font on to the font handler
		setFont( getFont() );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Graphics create()
	{
		try
		{
			// The clone shares the parent's writer, streams and handlers; the flags below are
			// cleared so the child starts with no saves of its own.
			GraphicsPS p = (GraphicsPS)clone();

			p.inClip = false;
			p.isDisposed = false;

			p.setreset = 0;

			p.instance = this.instance + 1;

			// Registered so that the root's dispose() can close any saves this child left open.
			layout.getInstances().add( p );
			return (Graphics)p;
		}
		catch( Exception e )
		{
			throw new RuntimeException( e.toString() );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDeviceClip( Shape _clip )
	{
		super.setDeviceClip( _clip );
		isDisposed = false;
		// A new device clip replaces the previous one: its gsave is popped first, so at most one
		// clip level is open per object.
		if( this.inClip )
		{
			resetClip( this.chartImage );
		}
		this.inClip = true;

		PSUtils.writeGsave( this.chartImage );
		setreset++;

		// Unlike handleClip, no margin or start offset is applied, so the shape is taken as
		// already being in output coordinates.
		ArtBpathList clip = ArtBpath.drawShape( _clip, 0, 0, true );
		PSUtils.writeClip( this.chartImage, clip, 1 );
	}

	/**
	 * {@inheritDoc}
	 */
	public void clip( Shape s )
	{
		super.clip( s );
		handleClip( s );
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClip( Shape clip )
	{
		super.setClip( clip );
		handleClip( clip );
	}

	/**
	 * @param s the shape to clip
	 */
	private void handleClip( Shape s )
	{
		if( this.inClip )
		{
			resetClip( this.chartImage );
		}
		this.inClip = true;

		PSUtils.writeGsave( this.chartImage );
		setreset++;

		// Uses the clip the base class holds after super.clip/setClip, so a clip() intersection is
		// written as one path.
		Shape newClip = this.getCompositeClip();
		ArtBpathList cl = ArtBpath.draw_shape( newClip, writer.getLeftMargin() + startX, writer.getTopMargin() + startY, true );
		PSUtils.writeClip( this.chartImage, cl, 1 );
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		// The transform is cleared first so that a reused object starts from identity.
		super.setTransform( new AffineTransform() );
		// A child that never clipped writes nothing, and its stream is not flushed.
		if( ( setreset < 1 ) && ( instance > 0 ) )
		{
			// nothing to do
			isDisposed = true;
			inClip = false;
			return;
		}

		isDisposed = false;
		inClip = true;

		// Each resetClip pops at most one save: with setreset 1 the second call returns at once,
		// with 2 both write a grestore, and with 3 one save stays open.
		if( setreset > 0 )
		{
			resetClip( this.chartImage );
			resetClip( this.chartImage );
		}

		// The root, once it has no saves left, also closes the saves of the first level-one child
		// that did not dispose them, writing one grestore per save into its own stream.
		if( ( instance == 0 ) && ( setreset == 0 ) )
		{
			int len = layout.getInstances().size();

			for( int i = 0; i < len; i++ )
			{
				Graphics tmp = (Graphics)layout.getInstances().get( i );

				if( ( ( GraphicsPS )tmp ).instance == 1 )
				{
					if( ( ( GraphicsPS )tmp ).setreset > 0 )
					{
						// this is the instance that doesn't reset its clip
						int sr = ( ( GraphicsPS )tmp ).setreset;
						for( int j = 0; j < sr; j++ )
						{
							( ( GraphicsPS )tmp ).inClip = true;
							( ( GraphicsPS )tmp ).isDisposed = false;
							( ( GraphicsPS )tmp ).resetClip( this.chartImage );
						}
						break;
					}
				}
			}
		}

		// Pending operators move to the element stream, and the writer is pointed back at it for
		// the output that follows.
		this.chartImage.writeTo( this.outSec );
		this.chartImage.reset();
		this.writer.setCurrentMemoryStream( this.outSec );
	}

	/**
	 * {@inheritDoc}
	 */
	public void scale( double sx, double sy )
	{
		super.scale( sx, sy );
	}

	/**
	 * {@inheritDoc}
	 */
	public void translate( int x, int y )
	{
		super.translate( x, y );
	}

	/**
	 * {@inheritDoc}
	 */
	public void translate( double tx, double ty )
	{
		super.translate( tx, ty );
	}

	/**
	 * {@inheritDoc}
	 */
	public void transform( final AffineTransform Tx )
	{
		super.transform( Tx );
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTransform( final AffineTransform Tx )
	{
		super.setTransform( Tx );
	}

	/**
	 * {@inheritDoc}
	 */
	protected void setTransformImpl( final AffineTransform Tx2D )
	{
		//
	}

	/**
	 * {@inheritDoc}
	 */
	protected void transformImpl( final AffineTransform Tx2D )
	{
		double matrix[] = new double[6];
		Tx2D.getMatrix( matrix );
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColor( Color color )
	{
		// The color handler is updated too, so that later text and strokes use the new color.
		super.setColor( color );

		this.colorHandler.setColor( color );
	}

	/**
	 * {@inheritDoc}
	 */
	public void fill( Shape s )
	{
		Paint cPaint = null;
		int cc = 0;

		// The transform is applied to the shape here rather than written as a PostScript matrix,
		// because setTransformImpl writes nothing.
		AffineTransform afm = this.getTransform();
		Shape transformed = afm.createTransformedShape( s );
		ArtBpathList coordsList = ArtBpath.draw_shape( transformed, writer.getLeftMargin() + startX, writer.getTopMargin() + startY, true );

		// The fill rule comes from the untransformed shape, since an affine transform does not
		// change it.
		int Rule = s.getPathIterator( null ).getWindingRule();

		cPaint = getPaint();

		if( cPaint != null )
		{
			if( cPaint instanceof Color )
			{
				cc = ColorUtils.toCcColor( ( Color )cPaint );
			}
			else if( cPaint instanceof TexturePaint )
			{
				// Returns without writing anything, so shapes filled with a texture are absent
				// from the output.
				TexturePaint tpPaint = ( TexturePaint )cPaint;
				Image comImage = tpPaint.getImage();
				Rectangle2D chartRect = tpPaint.getAnchorRect();
				double chartX = chartRect.getX();
				double chartY = chartRect.getY();

				// texture paint is not rendered
				coordsList.elementAt( 0 );
				return;
			}
			else if( cPaint instanceof GradientPaint )
			{
				GradientPaint gp = ( GradientPaint )cPaint;

				boolean cyclic = gp.isCyclic();

				float[] n1 = gp.getColor1().getRGBColorComponents( null );
				float[] n2 = gp.getColor2().getRGBColorComponents( null );
				Point2D p1 = gp.getPoint1();
				Point2D p2 = gp.getPoint2();

				// The gradient's end points are mapped like the shape's coordinates: transformed,
				// multiplied by 15, then offset by margin and start.
				AffineTransform curTransform = this.getTransform();
				p1 = curTransform.transform( p1, null );
				p2 = curTransform.transform( p2, null );

				double x1 = p1.getX() * 15 + writer.getLeftMargin() + startX;
				double y1 = p1.getY() * 15 + writer.getTopMargin() + startY;
				double x2 = p2.getX() * 15 + writer.getLeftMargin() + startX;
				double y2 = p2.getY() * 15 + writer.getTopMargin() + startY;

				// The pending stream content is discarded and the object is marked disposed before
				// notSupported is called.
				if( cyclic )
				{
					super.setTransform( new AffineTransform() );
					this.chartImage.reset();
					isDisposed = true;
					notSupported( "PS: GradientPaint Cyclic" );
				}
				else if( this.writer.getPSLevel() >= 3 )
				{
					// PostScript level 3 and higher receive a real shading pattern between the two
					// colors; lower levels receive a mixed color from the color handler.
					PSColor.setShadingPattern( n1, n2, x1, y1, x2, y2, this.writer, cyclic );
				}
				else
				{
					this.colorHandler.writeMixColor( n1, n2 );
				}

				// Written without a color value, so the shading or mixed color set just before is
				// used for the fill.
				ArtBpath.writeFilledBpath( chartImage, coordsList, Rule );
				return;
			}
		}
		else
		{
			try
			{
				// Without a paint, the current color is used; if the conversion throws, cc stays
				// 0.
				cc = ColorUtils.toCcColor( getColor() );
			}
			catch( Exception e )
			{
				//
			}

		}

		// Any paint type other than the three handled above also reaches this line with cc still
		// 0.
		ArtBpath.writeFilledBpath( chartImage, coordsList, Rule, cc );
	}

	/**
	 * {@inheritDoc}
	 */
	public void draw( Shape s )
	{
		AffineTransform afm = this.getTransform();
		Shape transformed = afm.createTransformedShape( s );

		// This path list is used only when no stroke is set.
		ArtBpathList coordsList = ArtBpath.draw_shape( transformed, writer.getLeftMargin() + startX, writer.getTopMargin() + startY, false );

		Stroke stroke = getStroke();

		if( stroke != null )
		{
			// the outline of the stroke is filled, fill applies the transform
			Shape outLineShape = stroke.createStrokedShape( s );
			// The stroke is built on the untransformed shape because fill applies the transform;
			// non-zero winding keeps overlapping parts of the outline filled instead of leaving
			// holes.
			Shape strokedShape = new GeneralPath( outLineShape );
			( ( GeneralPath )strokedShape ).setWindingRule( GeneralPath.WIND_NON_ZERO );
			fill( strokedShape );
		}
		else
		{
			float[] dash = null;

			if( getColor() == null )
			{
				PSBox.writeStroke2D( this.chartImage, coordsList, Color.black, 10, dash, 1.0f );
			}
			else
			{
				final Color col = null;
				PSBox.writeStroke2D( this.chartImage, coordsList, col, 10, dash, 1.0f );
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFont( Font font )
	{
		super.setFont( font );

		// On null the base class is updated, but the font handler keeps its previous font.
		if( font == null )
		{
			return;
		}

		Font fnt = null;
		String fName = font.getName();

		if( fName.startsWith( "fHelvetica" )
				|| fName.startsWith( "fTimes" )
				|| fName.startsWith( "fCourier" ) )
		{
			// The size is multiplied by 15 and truncated, e.g. 10.5 becomes 157; names with these
			// three prefixes come from FontPool, all others from the font handler.
			fnt = FontPool.getFont( fName, font.getStyle(), (int)( font.getSize2D() * 15 ) );
		}
		else
		{
			fnt = fontHandler.getFont( fName, font.getStyle(), (int)( font.getSize2D() * 15 ) );
		}

		fontHandler.setFont( fnt );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawString( String str, int x, int y )
	{

		drawString( str, (float)x, (float)y );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawString( String str, float x, float y )
	{

		// The text is placed by concatenating a matrix whose linear part is the current transform
		// and whose translation is the output position; the text is then drawn at 0,0.
		PSUtils.writeGsave( this.chartImage );

		Point2D.Double pp2d = new Point2D.Double( x, y );
		AffineTransform cTran = getTransform();
		Point2D fpp2d = cTran.transform( pp2d, null );
		double matrix[] = new double[6];
		matrix[0] = 1.0;
		matrix[1] = 0.0;
		matrix[2] = 0.0;
		matrix[3] = 1.0;
		matrix[4] = 0.0;
		matrix[5] = 0.0;

		cTran.getMatrix( matrix );
		// For example, x = 10 under identity with left margin 100 and startX 50 gives 10 * 15 +
		// 100 + 50 = 300.
		matrix[4] = fpp2d.getX() * 15 + writer.getLeftMargin() + startX;
		matrix[5] = fpp2d.getY() * 15 + writer.getTopMargin() + startY;

		PSUtils.writeConcat( this.chartImage, matrix );

		this.textHandler.drawString( str, 0f, 0f, true );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawString( AttributedCharacterIterator iterator, int x, int y )
	{
		drawString( iterator, (float)x, (float)y );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawString( AttributedCharacterIterator iterator, float x, float y )
	{
		notSupported( "drawString with AttributedCharacterIterator" );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawGlyphVector( GlyphVector g, float x, float y )
	{
		// The glyphs are filled as outlines, so the current paint and transform apply exactly as
		// for any shape.
		fill( g.getOutline( x, y ) );
	}

	/**
	 * {@inheritDoc}
	 */
	public void copyArea( int x, int y, int width, int height, int dx, int dy )
	{
		notSupported( "copyArea(int x, int y, int width, int height, int dx, int dy)" );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawLine( int x1, int y1, int x2, int y2 )
	{
		Line2D.Double lineShape = new Line2D.Double( x1, y1, x2, y2 );
		draw( lineShape );
	}

	/**
	 * {@inheritDoc}
	 */
	public void fillRect( int x, int y, int width, int height )
	{
		Shape rect = new Rectangle2D.Double( x, y, width, height );
		fill( rect );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
	{
		// The bitwise OR is positive only if neither value is negative and at least one is
		// positive: (0, 5) rounds the corners, while (-1, 5) falls back to a plain rectangle.
		if( ( arcWidth | arcHeight ) > 0 )
		{
			RoundRectangle2D.Double lineShape = new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight );
			draw( lineShape );
		}
		else
		{
			drawRect( x, y, width, height );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
	{
		if( ( arcWidth | arcHeight ) > 0 )
		{
			Shape lineShape = new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight );
			fill( lineShape );
		}
		else
		{
			fillRect( x, y, width, height );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawOval( int x, int y, int width, int height )
	{
		Shape ellipse = new Ellipse2D.Double( x, y, width, height );
		draw( ellipse );
	}

	/**
	 * {@inheritDoc}
	 */
	public void fillOval( int x, int y, int width, int height )
	{
		Shape ellipse = new Ellipse2D.Double( x, y, width, height );
		fill( ellipse );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		Arc2D.Double plot = new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
		draw( plot );
	}

	public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		// PIE closes the arc through the center, so the filled region is a wedge.
		Arc2D.Double focus = new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
		fill( focus );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawPolyline( int[] x, int[] y, int nPoints )
	{
		// Null arrays, a count below one, or arrays shorter than the count are ignored silently;
		// the same checks guard the two polygon methods below.
		if( ( x == null ) || ( y == null ) )
		{
			return;
		}
		if( nPoints < 1 )
		{
			return;
		}
		if( ( x.length < nPoints ) || ( y.length < nPoints ) )
		{
			return;
		}

		Shape lineShape = getLinePath( x, y, nPoints, false );
		draw( lineShape );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawPolygon( int[] x, int[] y, int nPoints )
	{
		if( ( x == null ) || ( y == null ) )
		{
			return;
		}
		if( nPoints < 1 )
		{
			return;
		}
		if( ( x.length < nPoints ) || ( y.length < nPoints ) )
		{
			return;
		}

		Shape lineShape = getLinePath( x, y, nPoints, true );
		draw( lineShape );
	}

	/**
	 * {@inheritDoc}
	 */
	public void fillPolygon( int[] x, int[] y, int nPoints )
	{
		if( ( x == null ) || ( y == null ) )
		{
			return;
		}
		if( nPoints < 1 )
		{
			return;
		}
		if( ( x.length < nPoints ) || ( y.length < nPoints ) )
		{
			return;
		}

		Shape lineShape = getLinePath( x, y, nPoints, true );
		fill( lineShape );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
	{
		// The image transform is combined after the current one; only its translation is
		// multiplied by 15 and offset by margin and start.
		PSUtils.writeGsave( this.chartImage );
		AffineTransform afm = new AffineTransform( getTransform() );
		afm.concatenate( xform );
		double[] mat = new double[6];

		mat[0] = 1;
		mat[1] = 0;
		mat[2] = 0;
		mat[3] = 1;
		mat[4] = 0;
		mat[5] = 0;

		afm.getMatrix( mat );

		mat[4] = mat[4] * 15 + writer.getLeftMargin() + startX;
		mat[5] = mat[5] * 15 + writer.getTopMargin() + startY;
		PSUtils.writeConcat( this.chartImage, mat );

		// The image is drawn at the origin of the concatenated matrix, with its pixel size
		// multiplied by 15 and no background.
		return imageHandler.handleImage( img, 0, 0, img.getWidth( obs ) * 15, img.getHeight( obs ) * 15, null );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
	{
		// The filter's result replaces the image, and the x, y offset becomes a pure translation.
		img = op.filter( img, null );

		drawImage( img, new AffineTransform(
			1f,
			0f,
			0f,
			1f,
			x,
			y ), null );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawRenderedImage( RenderedImage img, AffineTransform xform )
	{
		AffineTransform transform = getTransform();

		// The current transform is saved first and restored at the end, so that xform affects only
		// this image.
		transform( xform );
		BufferedImage newImage = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR );

		( (Graphics2D)newImage.getGraphics() ).drawRenderedImage( img, new AffineTransform() );

		newImage.flush();

		// Passing a null background makes the public drawImage fill the layout's section color
		// behind the copied image.
		drawImage( newImage, 0, 0, img.getWidth(), img.getHeight(), null, null );

		setTransform( transform );
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawRenderableImage( RenderableImage img, AffineTransform xform )
	{
		drawRenderedImage( img.createDefaultRendering(), xform );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image img, int x, int y, ImageObserver observer )
	{
		return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), observer );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
	{
		return drawImage( img, x, y, width, height, null, observer );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
	{
		return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
	{
		Paint paint = getPaint();
		Color color = getColor();

		// A missing background is replaced by the main or sub section color, depending on which
		// one the layout is drawing; the conversion may still yield null, which is tested next.
		if( bgcolor == null )
		{

			if( layout.isMain() )
			{
				bgcolor = ColorUtils.toJavaColor( layout.getSectionColor() );
			}
			else
			{
				bgcolor = ColorUtils.toJavaColor( layout.getSubSectionColor() );
			}
		}
		if( bgcolor != null )
		{
			setPaint( bgcolor );
			fillRect( x, y, width, height );
		}

		boolean done = drawImage( img, x, y, width, height, bgcolor );
		if( bgcolor != null )
		{
			// setPaint is not overridden here, so the color is restored through setColor as well,
			// which also resets the color handler.
			setPaint( paint );
			setColor( color );
		}
		return done;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image image, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY, int srcTopLeftX, int srcTopLeftY,
			int srcBottomRightX, int srcBottomRightY, ImageObserver observer )
	{
		// The third and fourth crop arguments are distances from the source rectangle to the
		// image's right and bottom edges, e.g. width 100 and srcBottomRightX 80 give 20.
		return drawImage( PicturePropertiesUtils.cropImage(
			image,
			srcTopLeftX,
			srcTopLeftY,
			image.getWidth( observer ) - srcBottomRightX,
			image.getHeight( observer ) - srcBottomRightY ), topLeftX, topLeftY, bottomRightX - topLeftX, bottomRightY - topLeftY, observer );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
	{
		Paint oldPaint = getPaint();
		Color color = getColor();

		if( bgcolor != null )
		{
			setPaint( bgcolor );
			fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );
		}

		// The background goes straight to the private method, so a null value here means no
		// background at all, not the section color.
		boolean done = drawImage( PicturePropertiesUtils.cropImage(
			img,
			sx1,
			sy1,
			img.getWidth( observer ) - sx2,
			img.getHeight( observer ) - sy2 ), dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor );

		if( bgcolor != null )
		{
			setPaint( oldPaint );
			setColor( color );
		}

		return done;
	}

	/**
	 * Uses the same matrix placement as drawString: the position x, y is transformed, multiplied
	 * by 15 and offset by margin and start.
	 */
	private boolean drawImage( Image image, int x, int y, int width, int height, Color bgcolor )
	{
		PSUtils.writeGsave( this.chartImage );
		Point2D.Double pp2d = new Point2D.Double( x, y );
		AffineTransform cTran = getTransform();
		Point2D fpp2d = cTran.transform( pp2d, null );

		double matrix[] = new double[6];
		matrix[0] = 1.0;
		matrix[1] = 0.0;
		matrix[2] = 0.0;
		matrix[3] = 1.0;
		matrix[4] = 0.0;
		matrix[5] = 0.0;

		cTran.getMatrix( matrix );

		matrix[4] = fpp2d.getX() * 15 + writer.getLeftMargin() + startX;
		matrix[5] = fpp2d.getY() * 15 + writer.getTopMargin() + startY;

		PSUtils.writeConcat( this.chartImage, matrix );

		// The concatenated matrix already holds the transformed position, so the image is drawn
		// at its origin.
		return imageHandler.handleImage( image, 0, 0, width * 15, height * 15, bgcolor );
	}

	/**
	 * @param chartImage the stream to write the grestore to
	 */
	private void resetClip( final MemoryStream chartImage )
	{
		// With no outstanding save nothing is written, so extra calls are harmless.
		if( setreset <= 0 )
		{
			return;
		}
		setreset--;

		// The counter is still decremented when no clip is active, but no grestore is written.
		if( !inClip )
		{
			return;
		}

		// Popping the last save ends the clip state.
		if( setreset <= 0 )
		{
			inClip = false;
			isDisposed = true;
		}
		PSUtils.writeGrestore( chartImage );
	}

	/**
	 * creates a Shape for a passed set of point to draw lines in between
	 * 
	 * @param x x values
	 * @param y y values
	 * @param nPoints number of points
	 * @param close if <code>true</code> the shape will be closed
	 * @return Shape to draw line
	 */
	private Shape getLinePath( final int[] x, final int[] y, final int nPoints, boolean close )
	{
		// A single point produces only a moveTo, and close is then ignored.
		GeneralPath p2d = new GeneralPath();

		if( nPoints == 1 )
		{
			p2d.moveTo( x[0], y[0] );
		}
		else
		{
			for( int i = 0; i < nPoints; i++ )
			{
				int xi = x[i];
				int yi = y[i];
				if( i < ( nPoints - 1 ) )
				{
					int xi2 = x[i + 1];
					int yi2 = y[i + 1];
					// Connecting each segment turns its start into a lineTo, so three points give
					// one path 0→1→2, and close adds the edge back to point 0.
					p2d.append( new Line2D.Double( xi, yi, xi2, yi2 ), true );
				}
			}

			if( close )
			{
				p2d.closePath();
			}
		}
		return p2d;
	}
}
