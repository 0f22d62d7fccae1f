/*
 * Implements Java2D drawing on a PostScriptFormatContext: shapes become path lists through
 * PathSegment.fromShape, shifted by the report's left and top margins, and the renderer strokes,
 * fills or clips them. Images and text are placed by concatenating a matrix whose translation is
 * the transformed origin times 15 plus the margins. All output goes to the renderer's shared
 * BinaryWriter. Each clip change saves graphics state and later restores it through popClip,
 * tracked by clipActive and clipDepth, and dispose unwinds what is open. The int-based AWT
 * primitives build geom shapes and route through draw and fill.
 */
package com.inet.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Panel;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

import com.inet.report.config.font.FontUtil;
import com.inet.report.util.ImageUtil;

class ReportGraphics2 extends AbstractGraphics2D {

	/**
	 * Serves only as the ImageObserver that convertImage passes when asking an image for its size.
	 */
	private static transient Component scratchComponent = new Panel(); // just a dummy component
	private PostScriptFormatContext renderer;
	/**
	 * Holds the renderer's BinaryWriter, which the constructor creates on the renderer when it has
	 * none.
	 */
	private com.inet.report.util.BinaryWriter paintState;
	/**
	 * Follows the scale of the latest transform, setTransform or scale call; getMarginLeft2 and
	 * getMarginTop2 divide by it, so callers force it to 1.0 around those lookups.
	 */
	private double scaleX = 0.05;
	private double scaleY = 0.05;
	private double offsetX = 0.0;
	private double offsetY = 0.0;
	/**
	 * Counts the graphics-state saves pushed by the clip methods; popClip never lets it drop below
	 * zero.
	 */
	private int clipDepth = 0;

	/**
	 * Scale is set to 1.0 before the margin helpers run, so the printable area is paper size minus
	 * raw margins (and reserved height). super.setUserClip is called directly, so no clip path is
	 * written and atBase stays true.
	 */
	ReportGraphics2( PostScriptFormatContext r ) {
		renderer = r;
		scaleX = 1.0;
		scaleY = 1.0;
		offsetX = 0.0;
		offsetY = 0.0;
		clipDepth = 0;
		double width = r.getReportProperties().getPaperWidth() - getMarginLeft2() - r.getReportProperties().getMarginRight();
		double height = r.getReportProperties().getPaperHeight() - getMarginTop2() - r.getReportProperties().getMarginBottom() - r.getReservedHeight();
		super.setUserClip( new Rectangle2D.Double(0, 0, width, height));
		if( r.writer == null )
			r.writer = new com.inet.report.util.BinaryWriter();
		paintState = r.writer;
		// Pushes the inherited current font through setFont so the renderer has a scaled font
		// before any text is drawn.
		setFont( getFont()); // load font
	}

	/**
	 * Truncates the margin divided by scaleX; for a margin of 720 this gives 720 at scale 1.0 and
	 * 360 at scale 2.0, which is why callers reset the scale first.
	 */
	private final int getMarginLeft2() {
		return (int)(renderer.getReportProperties().getMarginLeft() / scaleX);
	}

	private final int getMarginTop2() {
		return (int)(renderer.getReportProperties().getMarginTop() / scaleY);
	}

	@Override 
	public void draw( Shape s ) {
		// convert the transformed shape into a path list
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		// The shape is transformed before conversion, and the false flag marks the path as an
		// outline rather than a filled area.
		com.inet.report.list.ListEntryList pl = PathSegment.fromShape( getTransform().createTransformedShape( s), getMarginLeft2(), getMarginTop2(), false);
		scaleX = sx;
		scaleY = sy;
		Stroke stroke = getStroke();
		
		// handle stroke paints
		if( stroke != null ) {
			// Any stroke is turned into its outline shape and filled, so width, joins and dashes
			// come from Java2D; the outline comes from the untransformed shape and fill applies
			// the transform.
			Shape ps = stroke.createStrokedShape( s);
			GeneralPath gp = new GeneralPath( ps);
			gp.setWindingRule( Path2D.WIND_NON_ZERO);
			fill( gp);
			return;
		}
		// handle other paints
		int colorIndex = 0;
		Paint paint = getPaint();
		if( paint != null ) {
			if( paint instanceof Color ) {
				// A result of -1 from the color conversion falls back to index 0.
				colorIndex = RDC.toCcColor( (Color)paint);
				if( colorIndex == -1 )
					colorIndex = 0;
			}
		}
		
		if( stroke instanceof BasicStroke || stroke == null ) {
			if( stroke == null ) {
				float[] dashArray = null; // no dash
				if( getColor() == null )
					renderer.strokePath( renderer.writer, pl, Color.black, 10.0, dashArray, 1);
				else
					renderer.strokePath( renderer.writer, pl, null, 10.0, dashArray, 1);
			} else {
				BasicStroke bs = (BasicStroke)stroke;
				// Width is multiplied by 15 and reduced by 10, with a floor of 5: width 2 gives
				// 20, width 1 gives 5, and width 0.5 gives -2.5, replaced by 5.
				double lw = bs.getLineWidth() * 15.0F - 10.0F; // stroke needs scaling
				if( lw <= 0 )
					lw = 5.0;
				if( getColor() == null )
					renderer.strokePath( renderer.writer, pl, Color.black, lw, bs.getDashArray(), bs.getDashPhase());
				else
					renderer.strokePath( renderer.writer, pl, null, lw, bs.getDashArray(), bs.getDashPhase());
			}
		} else {
			renderer.paintPath( renderer.writer, pl, colorIndex, renderer.createLineStyle( 1, 1));
		}
	}

	@Override 
	public void fill( Shape s ) {
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		// Same conversion as draw, but flagged as a filled area; the winding rule below is read
		// from the untransformed shape.
		com.inet.report.list.ListEntryList pl = PathSegment.fromShape( getTransform().createTransformedShape( s), getMarginLeft2(), getMarginTop2(), true);
		scaleX = sx;
		scaleY = sy;
		int type = s.getPathIterator( null).getWindingRule();
		int colorIndex = 0;
		Paint paint = getPaint();
		if( paint != null ) {
			if( paint instanceof Color ) {
				// convert the color to a CrystalColor
				colorIndex = RDC.toCcColor( (Color)paint);
			} else if( paint instanceof TexturePaint ) {
				TexturePaint tp = (TexturePaint)paint;
				BufferedImage img = tp.getImage();
				Rectangle2D r = tp.getAnchorRect();
				double x = r.getX(), y = r.getY();
				// When the first path segment has code 0, its point replaces the anchor
				// rectangle's origin as the texture position.
				PathSegment ps = pl.getElement( 0);
				if( ps.code == 0 ) {
					x = ps.pointX;
					y = ps.pointY;
				}
				renderer.setTexture( img, x, y, r.getWidth(), r.getHeight(), true);
				renderer.fillWithPaint( renderer.writer, pl, type);
				return;
			} else if( paint instanceof GradientPaint ) {
				GradientPaint gp = (GradientPaint)paint;
				boolean cyclic = gp.isCyclic();
				// Only the RGB components are taken, so the gradient colors carry no alpha.
				float alpha1[] = gp.getColor1().getRGBColorComponents( null);
				float alpha2[] = gp.getColor2().getRGBColorComponents( null);
				Point2D p1 = getTransform().transform( gp.getPoint1(), null);
				Point2D p2 = getTransform().transform( gp.getPoint2(), null);
				// Gradient end points go through the current transform, then scale by 15 plus the
				// margins; here the margins are divided by the current scaleX/scaleY, not by 1.0.
				// Point (10,20) at scale 1.0 with 720 margins gives (870,1020).
				double x1 = p1.getX() * 15.0 + getMarginLeft2();
				double y1 = p1.getY() * 15.0 + getMarginTop2();
				double x2 = p2.getX() * 15.0 + getMarginLeft2();
				double y2 = p2.getY() * 15.0 + getMarginTop2();
				
				
				// A cyclic gradient is only logged; fillWithPaint still runs without a new
				// gradient being set.
				if( cyclic )
					 logUnsupported( "PS: GradientPaint Cyclic" );
				else {
					renderer.setGradient(alpha1, alpha2, x1, y1, x2, y2, cyclic);
				}
				renderer.fillWithPaint( renderer.writer, pl, type);
				return;
			}
		} else {
			try {
				// With no paint, the current color is converted; any exception is swallowed and
				// index 0 is used.
				colorIndex = RDC.toCcColor( getColor());
			} catch( Exception ex ) {
			}
		}
		renderer.paintPath( renderer.writer, pl, type, colorIndex);
	}

	@Override 
	public void setUserClip( Shape list ) {
		super.setUserClip( list);
		// Marks that a clip state has been pushed, so dispose will unwind it.
		atBase = false;
		
		// An active clip is popped first so each active clip matches exactly one saved graphics
		// state.
		if( this.clipActive )
			popClip( renderer.writer);
			
		this.clipActive = true;
		
		renderer.saveGraphicsState( renderer.writer);
		clipDepth++;
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		// The given shape is converted as is, without the current transform, unlike clip and
		// setClip, which convert the base class's effective clip.
		com.inet.report.list.ListEntryList al = PathSegment.fromShape( list, getMarginLeft2(), getMarginTop2(), true);
		scaleX = sx;
		scaleY = sy;
		renderer.clipPath( renderer.writer, al, Path2D.WIND_NON_ZERO);
	}

	@Override 
	public void clip( Shape b ) {
		super.clip( b);
		
		if( clipActive ) {
			// Raising the depth to 1 keeps popClip from returning early before it restores the
			// active state.
			if( clipDepth <= 0 ) {
				clipDepth = 1;
			}
			popClip( renderer.writer);
		}
		
		this.clipActive = true;
		renderer.saveGraphicsState( renderer.writer);
		clipDepth++;
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		// getEffectiveClip supplies the clip after super.clip has combined it with the previous
		// one.
		com.inet.report.list.ListEntryList al = PathSegment.fromShape( getEffectiveClip(), getMarginLeft2(), getMarginTop2(), true);
		scaleX = sx;
		scaleY = sy;
		renderer.clipPath( renderer.writer, al, Path2D.WIND_NON_ZERO);
	}

	@Override 
	public void setClip( Shape clip ) {
		super.setClip( clip);
		if( clipActive ) {
			if( clipDepth <= 0 )
				clipDepth = 1;
			popClip( renderer.writer);
		}
		this.clipActive = true;
		renderer.saveGraphicsState( renderer.writer);
		clipDepth++;
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		com.inet.report.list.ListEntryList al = PathSegment.fromShape(getEffectiveClip(), getMarginLeft2(), getMarginTop2(), true);
		scaleX = sx;
		scaleY = sy;
		renderer.clipPath( renderer.writer, al, Path2D.WIND_NON_ZERO);
	}
	/**
	 * True while one saved graphics state belongs to the current clip and has not yet been
	 * restored.
	 */
	private boolean clipActive = false;


	/**
	 * Decrements the depth even when no clip is active, but restores state only when one is. Depth
	 * 2 with an active clip: the first call restores and leaves depth 1; a second call only drops
	 * depth to 0.
	 */
	private void popClip( com.inet.report.util.BinaryWriter paintState ) {
		if( clipDepth <= 0 )
			return;
		clipDepth--;
		if( !clipActive )
			return;
		clipActive = false;
		renderer.restoreGraphicsState( renderer.writer);
	}

	@Override 
	public void setColor( Color c ) {
		super.setColor( c);
		// Forwarded so the renderer uses this color for strokes that receive a null color.
		renderer.setColor( c);
	}
	
	@Override 
	public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
		renderer.saveGraphicsState( renderer.writer);
		// A copy of the caller's xform is concatenated with the current transform.
		xform = new AffineTransform( xform);
		// The combined matrix keeps rotation, scale and shear; only its translation is replaced
		// below.
		xform.concatenate( getTransform());
		Point2D pt = xform.transform( new Point2D.Double( 0, 0), null);
		// create a matrix array to operate on.
		double[] cell = {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
		// extract the transform matrix values into the array.
		xform.getMatrix( cell);
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		// The translation is rebuilt from the transformed origin at scale 1.0, so it is in the
		// same units as paths: origin (4,6) with 720 margins gives (780,810).
		cell[4] = pt.getX() * 15.0 + getMarginLeft2();
		cell[5] = pt.getY() * 15.0 + getMarginTop2();
		scaleX = sx;
		scaleY = sy;
		renderer.concatMatrix( renderer.writer, cell);
		// The image is emitted at 15 times its pixel size at the matrix origin, then the saved
		// state is restored.
		boolean ret = convertImage( img, 0, 0, img.getWidth( obs) * 15, img.getHeight( obs) * 15, null);
		renderer.restoreGraphicsState( renderer.writer);
		return ret;
	}

	@Override 
	public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
		// Passing null as destination makes the op create its result image, which is then drawn
		// translated to (x,y).
		drawImage( op.filter( img, null), new AffineTransform( 1.0f, 0.0f, 0.0f, 1.0f, x, y), null);
	}

	@Override 
	public void drawRenderedImage( RenderedImage r, AffineTransform xform ) {
		// not supported
	}

	@Override 
	public void drawRenderableImage( RenderableImage r, AffineTransform xform ) {
		// not supported
	}

	@Override 
	public void setFont( Font f ) {
		// A null font updates the base class only, leaving the renderer's font unchanged.
		super.setFont( f);
		if( f == null )
			return;
		Font df = null;
		String name = f.getName();
		// Names with these prefixes resolve through FontUtil, all others through the renderer;
		// size is scaled by 15, so a 10-point font becomes 150.
		if(name.startsWith("fHelvetica") || name.startsWith("fTimes") ||  name.startsWith("fCourier") )
			df = FontUtil.getFont( name, f.getStyle(), f.getSize() * 15);
		else
			df = renderer.getFont( name, f.getStyle(), f.getSize() * 15);
		renderer.setFont( df);
	}

	@Override 
	public void drawString( String str, int x, int y ) {
		drawString( str, (float)x, (float)y);
	}

	@Override 
	public void drawString( String str, float x, float y ) {
		renderer.saveGraphicsState( renderer.writer);
		// transform the point, but match to the page scale
		Point2D.Double pdest = new Point2D.Double( x, y);
		Point2D pt = getTransform().transform( pdest, null);
		// create a Matrix array to operate on.
		double[] cell = { 1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
		// extract the transform Matrix values into the array.
		getTransform().getMatrix( cell);
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		// Position is carried by the matrix, so showText draws at 0,0 inside the saved state.
		cell[4] = pt.getX() * 15.0 + getMarginLeft2();
		cell[5] = pt.getY() * 15.0 + getMarginTop2();
		scaleX = sx;
		scaleY = sy;
		renderer.concatMatrix( renderer.writer, cell);
		renderer.showText( str, 0.0F, 0.0F, true);
		renderer.restoreGraphicsState( renderer.writer);
	}

	@Override 
	public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
		drawString( iterator, (float)x, (float)y);
	}

	/**
	 * Attributed text produces no output.
	 */
	@Override 
	public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
	}

	@Override 
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// Text from a glyph vector is emitted as filled outlines using the current paint.
		fill( g.getOutline( x, y));
	}
	
	@Override 
	public void transform( AffineTransform xform ) {
		// Records the scale factors of the incoming matrix itself, not the product with the
		// existing transform.
		double sx = xform.getScaleX();
		double sy = xform.getScaleY();
		if( sx != scaleX || sy != scaleY ) {
			scaleX = sx;
			scaleY = sy;
		}
		super.transform( xform);
	}

	@Override 
	public void setTransform( AffineTransform Tx ) {
		double sx = Tx.getScaleX();
		double sy = Tx.getScaleY();
		// The new matrix's scale replaces the tracked scale so later margin divisions use it.
		scaleX = sx;
		scaleY = sy;
		super.setTransform( Tx);
	}
	
	@Override
	protected void beforeTransform(AffineTransform xform) {
		double cell[] = new double[6];
		xform.getMatrix( cell);
	}

	@Override
	protected void beforeSetTransform(AffineTransform Tx) {
	}


	@Override 
	public void translate( int x, int y ) {
		// Offsets are kept in scaled units: x=10 at scale 1.0 gives 150.
		offsetX = (x * 15) / scaleX;
		offsetY = (y * 15) / scaleY;
		super.translate( x, y);
	}

	@Override 
	public void translate( double tx, double ty ) {
		offsetX = (tx * 15.0) / scaleX;
		offsetY = (tx * 15.0) / scaleY;
		super.translate( tx, ty);
	}

	@Override 
	public void rotate( double theta ) {
		super.rotate( theta);
	}

	@Override 
	public void rotate( double theta, double x, double y ) {
		super.rotate( theta, x, y);
	}

	@Override 
	public void scale( double sx, double sy ) {
		// Records the factors as given, not multiplied with any earlier scale.
		scaleX = sx;
		scaleY = sy;
		super.scale( sx, sy);
	}

	@Override 
	public void shear( double shx, double shy ) {
		super.shear( shx, shy);
	}

	@Override 
	public Graphics create() {
		try {
			// setUserClip on the copy opens its own clip state. clipActive is cleared first, so
			// the copy does not restore the parent's state, and popClip on the copy restores its own.
			ReportGraphics2 cg = (ReportGraphics2)clone();
			cg.clipActive=false;
			cg.setUserClip(getUserClip());
			return cg;
		} catch( Exception ex ) {
			// Any failure is rethrown unchecked, keeping only its message text.
			throw new java.lang.RuntimeException( ex.toString());
		}
	}
	
	@Override 
	public void copyArea(int x, int y, int width, int height, int dx, int dy ) {
		// Copying an area is only reported as unsupported; nothing is drawn.
		BaseUtils.warning( "JavaBean: Unsupported Graphics function: copyArea(int x, int y, int width, int height, int dx, int dy)");
	}

	@Override 
	public void drawLine(int x1, int y1, int x2, int y2 ) {
		draw( new Line2D.Double(x1, y1, x2, y2) );
	}

	@Override 
	public void drawRect(int x, int y, int width, int height ) {
		draw( new Rectangle2D.Double(x, y, width, height) );
	}

	@Override 
	public void fillRect(int x, int y, int width, int height ) {
		fill( new Rectangle2D.Double(x, y, width, height) );
	}

	@Override 
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight ) {
		// OR-ing the two values is positive when either is positive and neither is negative: arcs
		// (0,8) give 8 and draw rounded, while (-1,8) gives a negative value and falls back to
		// drawRect.
		if( (arcWidth | arcHeight) > 0 )
			draw( new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight) );
		else
			drawRect( x, y, width, height);
	}

	@Override 
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight ) {
		if( (arcWidth | arcHeight) > 0 )
			fill( new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight) );
		else
			fillRect( x, y, width, height);
	}

	@Override 
	public void drawOval(int x, int y, int width, int height ) {
		draw( new Ellipse2D.Double(x, y, width, height) );
	}

	@Override 
	public void fillOval( int x, int y, int width, int height ) {
		fill( new Ellipse2D.Double(x, y, width, height) );
	}

	@Override 
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle ) {
		draw( new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN) );
	}

	@Override 
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle ) {
		// PIE closes the filled arc through the center, while drawArc keeps it OPEN.
		fill( new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE) );
	}

	/**
	 * Each line is appended with connect true, so the segments join into one subpath; three points
	 * give two joined lines. A single point yields only a moveTo. Callers ensure nPoints is at
	 * least 1.
	 */
	private Shape buildPath( int[] xPoints, int[] yPoints, int nPoints, boolean closed ) {
		GeneralPath gp = new GeneralPath();
		if( nPoints == 1 )
			gp.moveTo( xPoints[0], yPoints[0]);
		else {
			for( int i = 0; i < nPoints; i++ ) {
				int x1 = xPoints[i];
				int y1 = yPoints[i];
				if( i < nPoints - 1 ) {
					int x2 = xPoints[i+1];
					int y2 = yPoints[i+1];
					Line2D line = new Line2D.Double(x1, y1, x2, y2);
					gp.append( line, true);
				}
			}
			if( closed )
				gp.closePath();
		}
		return gp;
	}

	@Override 
	public void drawPolyline( int xPoints[], int yPoints[], int nPoints ) {
		// Zero points or arrays shorter than nPoints are ignored silently, as in the other polygon
		// methods.
		if( nPoints < 1 )
			return;
		else if( xPoints.length < nPoints || yPoints.length < nPoints )
			return;
		draw( buildPath( xPoints, yPoints, nPoints, false));
	}

	@Override 
	public void drawPolygon( int xPoints[], int yPoints[], int nPoints ) {
		if( nPoints < 1 )
			return;
		else if( xPoints.length < nPoints || yPoints.length < nPoints )
			return;
		draw( buildPath( xPoints, yPoints, nPoints, true));
	}

	@Override 
	public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
		if( nPoints < 1 )
			return;
		else if( xPoints.length < nPoints || yPoints.length < nPoints ) 
			return;
		fill( buildPath( xPoints, yPoints, nPoints, true));
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage( img, x, y, img.getWidth( observer), img.getHeight( observer), observer);
	}
	

	@Override
	public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
		return drawImageAt( img, x, y, width, height, observer, null);
	}
	

	/**
	 * Same placement as drawImage with a transform, but only the current transform is used;
	 * transparent selects how alpha is flattened in convertImage.
	 */
	private boolean drawImageAt( Image img, int x, int y, int width, int height, ImageObserver observer, Color transparent ) {
		renderer.saveGraphicsState( renderer.writer);
		// transform the point, but match to the page scale
		Point2D.Double pdest = new Point2D.Double( x, y);
		Point2D pt = getTransform().transform( pdest, null);
		// create a matrix array to operate on.
		double[] cell = {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};
		// extract the transform matrix values into the array.
		getTransform().getMatrix( cell);
		double sx = scaleX, sy = scaleY;
		scaleX = 1.0;
		scaleY = 1.0;
		cell[4] = pt.getX() * 15.0 + getMarginLeft2();
		cell[5] = pt.getY() * 15.0 + getMarginTop2();
		scaleX = sx;
		scaleY = sy;
		renderer.concatMatrix( renderer.writer, cell);
		boolean ret = convertImage( img, 0, 0, width * 15, height * 15, transparent);
		renderer.restoreGraphicsState( renderer.writer);
		return ret;
	}

	@Override
	public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
		return drawImage( img, x, y, img.getWidth( observer), img.getHeight( observer), bgcolor, observer);
	}
		
	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
		// The background is filled first and the image is then blended against the same color; the
		// old color is set back so the renderer's color is restored too.
		Color oldColor = getColor();
		setColor( bgcolor);
		fillRect( x, y, width, height);
		boolean render = drawImageAt( img, x, y, width, height, observer, bgcolor);
		setColor( oldColor);
		return render;
	}

	@Override
	public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		// The crop arguments are the left and top insets plus the distances from sx2 and sy2 to
		// the right and bottom edges: a 100-pixel-wide image with sx1=10, sx2=80 passes 10 and 20.
		img = ImageUtil.cropImage( img, sx1, sy1, img.getWidth( observer) - sx2, img.getHeight( observer) - sy2);
		return drawImage( img, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
	}

	@Override
	public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
		Color oldColor = getColor();
		setColor( bgcolor);
		fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1);
		img = ImageUtil.cropImage( img, sx1, sy1, img.getWidth( observer) - sx2, img.getHeight( observer) - sy2);
		boolean ret = drawImageAt( img, dx1, dy1, dx2 - dx1, dy2 - dy1, observer, bgcolor);
		setColor( oldColor);
		return ret;
	}	
	
	
	/**
	 * Grabs the image as default RGB ints and packs them into 3 bytes per pixel for drawImageData.
	 * Interruption, abort and size mismatch are logged without stopping the conversion.
	 */
	private boolean convertImage( Image img, int x, int y, int w, int h, Color transparent ) {
		int leftPixel = 0;
		int topPixel = 0;
		int widthPixel = img.getWidth( scratchComponent);
		int heightPixel = img.getHeight( scratchComponent);
		// create a grabber for this application
		PixelGrabber pg = new PixelGrabber( img, leftPixel, topPixel, widthPixel, heightPixel, true);
		// grab the pixels from the image
		try {
			pg.grabPixels();
		} catch( InterruptedException ex ) {
			BaseUtils.error( "interrupted waiting for pixels!");
		}
		if( (pg.getStatus() & ImageObserver.ABORT) != 0 )
			BaseUtils.error( "image fetch aborted or errored");
	
		// A negative size means the image did not know its dimensions yet; the grabber's values
		// are used once grabbing has run.
		if( widthPixel < 0 || heightPixel < 0 ) {
			widthPixel = pg.getWidth();
			heightPixel = pg.getHeight();
		}

		// get the pixels from the image
		int pixels[] = (int[])pg.getPixels();
		if( pixels.length != widthPixel * heightPixel ) {
			BaseUtils.error( "invalid image size " + pixels.length);
		}
		int red = 255;
		int green = 255;
		int blue = 255;
	
		// create a bit array to hold the output
		byte[] bits = new byte[widthPixel * heightPixel * 3];
		int bitOutputNumber = 0;
		// iterate across all the pixels in the array
		if( transparent == null ) {
			byte alpha[] = new byte[widthPixel * heightPixel];
			boolean headerAdded = false;
			for( int i = 0; i < pixels.length; i++ ) {
				alpha[i] = (byte)((pixels[i]>>24) & 0xff);
				// A fully transparent pixel becomes -1, white, so 0x00123456 is written as
				// 255,255,255; partly transparent pixels keep their color bytes unchanged.
				if( alpha[i] == 0 ) // off->white
					pixels[i] = -1;
				if( !headerAdded && alpha[i] != 0 && alpha[i] != -1 )
					headerAdded = true;
				// get the rgb values in 0-255 range
				red = ((pixels[i]>>16) & 0xff);
				green = ((pixels[i]>>8) & 0xff);
				blue = (pixels[i] & 0xff);
				bits[bitOutputNumber++] = (byte)red;
				bits[bitOutputNumber++] = (byte)green;
				bits[bitOutputNumber++] = (byte)blue;
			}
			// render the image to the device
			if( !headerAdded )
				alpha = null;
			return renderer.drawImageData( img, x, y, w, h, bits);
			
		} else {
			int tr = transparent.getRed();
			int tg = transparent.getGreen();
			int tb = transparent.getBlue();
			// blend the image's pixels with the background color
			for( int i = 0; i < pixels.length; i++ ) {
				int a =(pixels[i]>>24) & 0xff;
				// Alpha below 20 takes the background color, 250 or more keeps the pixel's color,
				// and values in between are blended per channel.
				if( a < 20 ) {
					bits[bitOutputNumber++] = (byte)tr; 
					bits[bitOutputNumber++] = (byte)tg; 
					bits[bitOutputNumber++] = (byte)tb; 
					continue;
				}
				int r = (pixels[i]>>16) & 0xff;
				int g = (pixels[i]>>8) & 0xff;
				int b = pixels[i] & 0xff;
				if( a >= 250 ) {
					bits[bitOutputNumber++] = (byte)r; 
					bits[bitOutputNumber++] = (byte)g; 
					bits[bitOutputNumber++] = (byte)b; 
				} else {
					bits[bitOutputNumber++] = blendChannel( tr, r, a); 
					bits[bitOutputNumber++] = blendChannel( tg, g, a); 
					bits[bitOutputNumber++] = blendChannel( tb, b, a); 
				}
			}
			return renderer.drawImageData( img, x, y, w, h, bits);
		}
	}

	private byte blendChannel( int i, int j, int a ) {
		// Linear mix weighted by alpha: background 255, pixel 0, alpha 128 gives 255*127/255 =
		// 127.
		return (byte)((i * (255 - a) + j * a) / 255);
	}
	
	private boolean pendingRestore = false;
	
	@Override
	public void finalize() {
		// No native resources are held, so only the flag is cleared.
		pendingRestore = false;
		// We dont have native resources.
	}


	/**
	 * Stays true until setUserClip pushes a clip; the constructor's direct super call does not
	 * clear it.
	 */
	private boolean atBase = true;

	@Override
	public void dispose() {
		// super.setTransform is used, so the tracked scaleX/scaleY keep their last values.
		super.setTransform( new AffineTransform());
		if( atBase )
			return;
		
		if( pendingRestore ) {
			pendingRestore = false;
		} else {
			// Two pops are always safe: popClip ignores calls at depth 0, and after the first
			// restore clears clipActive, the second only lowers the depth.
			popClip( renderer.writer); // pop base clip
			popClip( renderer.writer); // pop user clip
		}
		this.clipActive = false;
		atBase = true;
		offsetX = 0.0;
		offsetY = 0.0;
	}

}
