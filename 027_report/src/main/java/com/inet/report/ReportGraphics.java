package com.inet.report;

import com.inet.report.encode.EmfEncoder;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

/**
 * Graphics implementation for the RTF and ITF renderer.
 */
final class ReportGraphics extends BaseGraphics implements Cloneable {

	/**
	 * Set by a gradient fill, and consumed and reset by the next drawImage(Image, int, int,
	 * ImageObserver).
	 */
	private boolean imageAtOrigin = false;

	/* 'Output' stores the EMF code. */
	EmfEncoder output; 

	private RendererRtf context; /* The RTF/ITF renderer. */

	float originX; /* The x origin (renderer offset divided by 15). */
	float originY; /* The y origin (renderer offset divided by 15). */

	/**
	 * Clip in device coordinates as last written to output; getClip maps it back through the
	 * inverse transform.
	 */
	private Shape clipShape;
	private boolean disposed = false;

	/**
	 * Constructor of ReportGraphics.
	 */
	ReportGraphics(RendererRtf context) {
		this.context = context;
		output = context.getFormatImage();
		//the report engine uses this class and the transformation of the graphics object, so ignore the coordinate system
		output.setUseCoordinateSystem(false);
		// Renderer offsets are 15 times the units used here, so offsetX 1500 gives originX 100.
		// Every coordinate sent to output has this origin subtracted.
		originX = context.offsetX / 15;
		originY = context.offsetY / 15;

		// Every instance registers with the renderer, and dispose releases it.
		context.addGraphics(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void beforeTransform(AffineTransform transform) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void afterTransform(AffineTransform transform) {
	}

	@Override
	public void draw(Shape shape) {
		shape = toDevice(shape);
		beginPaint(0); // draw
		emitPath(shape);
		endDraw();
	}

	@Override
	public void fill(Shape shape) {
		final PathIterator pathIterator = shape.getPathIterator( null );
		final int windingRule = pathIterator.getWindingRule();
		// Non-zero winding paths switch the output fill mode on, and it is switched back after the
		// fill. Even-odd paths leave it untouched.
		if( windingRule == PathIterator.WIND_NON_ZERO ){
		    output.setFillMode( true );
		}
        switch (beginPaint(1)) { // fill
        case 0: // solid color
            Color c = output.getColor();
            int alpha = c.getAlpha();
            if (alpha != 255) {
                ReportLogger.logError("wrong color type");
            }
            break; // the color has been set, paint fill it
        case 1:
        case 3:
        case 5:
            break;
        case 2: // gradient
            // Flags the next drawImage(Image, int, int, ImageObserver) to place its image at 0,0;
            // that call clears the flag again.
            imageAtOrigin = true;
            unsupported("Gradient paint in this version");
            context.clearImage();
            switch(paintGradient(toDevice(shape))) {
            case 0 : return; // finished with gradient paint
            case 1 : break;   // degenerate gradient - paint fill
            case 2 : break;   // homogeneous gradient - paint fill
            case 3 : break;   // gradient colors not defined - paint fill
            case 4 : break;   // gradient paint not defined - paint fill
            default : break;
            }
            break;
		default:
			// nothing to do
			return;
		}
		emitPath(toDevice(shape));
		endFill();
		  if( windingRule == PathIterator.WIND_NON_ZERO ){
		        output.setFillMode( false );
		    }

	}

	@Override
	public void setClip(Shape clip) {
		super.setClip(clip);
		this.clipShape = applyClip(clip, true);
	}

	@Override
	public void clip(Shape shape) {
		super.clip(shape);
		// getClip inside applyClip still returns the previous clip here, so the new shape is
		// intersected with it before the field changes.
		this.clipShape = applyClip(shape, false);
	}

	/**
	 * Returns the base shape, or the whole page area if no shape is set.
	 */
	private Shape markTransformChanged() {
		Shape shape = getShape();
		// Without a base shape the page size scaled down by 15 is used, so pageWidth 9000 gives
		// width 600.
		if (shape == null) {
			shape = new Rectangle2D.Float(0.0f, 0.0f,
					context.pageWidth / 15, context.pageHeight / 15);
		}
		return shape;
	}
	
	/**
	 * Prepare and set the clip shape.
	 */
    private Shape applyClip(Shape clip, boolean base) {
    	// base true replaces the clip, with null meaning the whole page; base false intersects
    	// with the current clip. Either way the result is transformed to device space, written as
    	// a path and set as the clip.
    	Shape user = null;
        if (base) {
	        if (clip == null){
	        	user = markTransformChanged();
	        } else {
	        	user = getTransform().createTransformedShape(clip);
	        }
	        emitPath(user);
	        output.setClip(base);
        } else {
	        Shape baseShape = getClip();
	        if (baseShape == null) {
	        	baseShape = clip;
	        } else {
	        	baseShape = Utils.intersectShapes(baseShape, clip);
	        }
	        user = getTransform().createTransformedShape(baseShape);
	    	if (user != null) { // void intersection
	        emitPath(user);
	        output.setClip(true);
	    	}
	    }
	    clearClipChanged();
	    return user;
    }

    /**
     * Create and use a shape with given coordinates.
     * @param defShape
     */
    public void setShape(Shape defShape) {
		super.setShape(defShape);
    }

	/**
	 * Translate the shape according to the current graphics transform.
	 * @param shape The base shape.
	 * @return The translated shape.
	 */
	private Shape toDevice(Shape shape) {
		// Identity transforms return the shape unchanged.
		AffineTransform transform = getTransform();
		if (!transform.isIdentity()) {
			shape = transform.createTransformedShape(shape);
		}
		return shape;
	}

	/**
	 * Initialize the next paint operation.
	 * @param what The operation to be performed (0 draw, 1 fill, 2 text).
	 * @return The output mode.
	 */
	private int beginPaint(int what) {
		// Returns 0 when nothing changed, which fill treats as a solid colour already set.
		int rs = 0;
		Stroke stroke;
		
		final Composite composite = getComposite();
		AlphaComposite alphaComposite = null;
		if (composite instanceof AlphaComposite){ 
			alphaComposite = (AlphaComposite)composite;
		}
		
		// Paint and stroke are written only when marked changed, and each flag is cleared only
		// once applied. A stroke that is not a BasicStroke stays marked and is tried again on the
		// next call.
		boolean paintChanged = isPaintChanged();
		boolean strokeChanged = isStrokeChanged();
		if (paintChanged || strokeChanged) {
			Paint paint = getPaint();
			boolean paintFontColor = false;
			// Draw (0) and text (2) apply paint and stroke, while fill (1) applies only the paint,
			// so a pending stroke change waits for the next draw. Any other value changes nothing.
			switch (what) {
			case 2:
				paintFontColor = true;
				// fall through
			case 0:
				if (paintChanged) {
					rs = output.setPaint(paint, alphaComposite);
					clearPaintChanged();
				}
				if (strokeChanged) {
					stroke = getStroke();
					if (stroke instanceof BasicStroke) {
						output.setStroke( stroke);
						// A written stroke reports 5, replacing whatever setPaint returned.
						rs = 5;
						clearStrokeChanged();
					} 
				}
				if (!paintFontColor) {
					return rs;
				}
				break;
			case 1:
				break;
			default:
			    return rs;
			}
			if (paintChanged) {
				rs = output.setPaint( paint, alphaComposite);
				clearPaintChanged();
			}
		}
		return rs;
	}

	/**
	 * Set font for subsequent text output.
	 * @param font The font to be used.
	 */
	private void applyFont(Font font) {
		output.setFont( font);
	}

	/**
	 * Output a path. This is necessary twice for fill and draw.
	 * @param shape the path.
	 */
	private void emitPath(Shape shape) {
		PathIterator pathIterator = shape.getPathIterator(null);
		float coord[] = new float[6];
		float curX = -1;
		float curY = -1;
		float moveX = -1;
		float moveY = -1;
		// Every path starts with beginPath and ends with endPath; strokePath or fillPath follow
		// only after endPath.
		markClipChanged();
		while (!pathIterator.isDone()) {
			switch (pathIterator.currentSegment(coord)) {
			case PathIterator.SEG_MOVETO:
				moveTo2(coord[0] - originX, coord[1] - originY);
				// curX, curY, moveX and moveY stay in untranslated coordinates; the origin is
				// subtracted only when a point is written.
				moveX = curX = coord[0];
				moveY = curY = coord[1];
				break;
			case PathIterator.SEG_LINETO:
				lineTo(coord[0] - originX, coord[1] - originY);
				curX = coord[0];
				curY = coord[1];
				break;
			case PathIterator.SEG_QUADTO:
				// Mathematical remark:
				// Given three control points, the quadratic Bezier curve is
				// equivalent to the cubic Bezier curve having the control
				// points:
				// The first and the last control points are the same:
				// (curX, curY) and (coord[2], coord[3]).
				// The two other control points (coord[0], coord[1]) are to be
				// moved using the following formula:
				// newPoint = oldPoint + 2/3 * (quadraticControlPoint - oldPoint)
				float x1 = (curX + coord[0] * 2.0f) / 3.0f;
				float y1 = (curY + coord[1] * 2.0f) / 3.0f;
				float x2 = (coord[2] + coord[0] * 2.0f) / 3.0f;
				float y2 = (coord[3] + coord[1] * 2.0f) / 3.0f;
				// For curX 0, control 3 and end 6, the cubic controls are x1 = (0 + 6) / 3 = 2 and
				// x2 = (6 + 6) / 3 = 4.
				cubicTo(x1 - originX, y1 - originY, x2 - originX, y2 - originY, coord[2] - originX, coord[3] - originY);
				curX = coord[2];
				curY = coord[3];
				break;
			case PathIterator.SEG_CUBICTO:
				cubicTo(coord[0] - originX, coord[1] - originY, coord[2] - originX, coord[3] - originY, coord[4] - originX, coord[5] - originY);
				curX = coord[4];
				curY = coord[5];
				break;
			case PathIterator.SEG_CLOSE:
			    // Close draws a line back to the subpath start only when the pen is not already
			    // there, so no zero-length segment is written.
			    if (curX != moveX || curY != moveY) {
				    lineTo( moveX - originX, moveY - originY );
			    }
				break;
			default:
				break;
			}
			pathIterator.next();
		}
		endPath();
	}

	/**
	 * Start a new path.
	 */
	private void markClipChanged() {
	    output.beginPath();
	}

	/**
	 * Move to the given point.
	 * @param x0 The x coordinate.
	 * @param y0 The y coordinate.
	 */
	private void moveTo2(float x0, float y0) {
        output.moveTo(x0, y0);
	}

    private void lineTo(float x0, float y0) {
        output.lineTo(x0, y0);
    }

    private void cubicTo(float x0, float y0, float x1, float y1, float x2, float y2) {
        output.curveTo(x0, y0, x1, y1, x2, y2);
    }
    private void endPath() {
	    output.endPath();
	}

	/**
	 * Finish draw.
	 */
	private void endDraw() {
		output.strokePath();
	}

	/**
	 * Finish fill.
	 */
	private void endFill() {
        output.fillPath();
	}




	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		Shape shape = g.getOutline(x, y);
		fill(shape);
	}
	@Override
	public void drawString(String str, float x, float y) {
		FontMetrics fM = getFontMetrics();
		// Without font metrics the ascent is 0 and no offset is applied. dx is ascent / 20 in
		// integer division: ascent 40 gives 2, and any ascent below 20 gives 0.
		int dy = (fM != null) ? fM.getAscent() : 0;
		int dx = dy / 20;
		AffineTransform at = getTransform();
		boolean transformed = !at.isIdentity();
		// With a transform the origin and ascent shift go into the output transform, so x and y
		// stay untouched; the output transform is reset after the text.
		if (transformed) {
			double m[] = new double[6];
			at.getMatrix(m);
			float tx = (float) (m[0]*dy + m[1]*dx);
			float ty = (float) (m[2]*dy + m[3]*dx);
			at.preConcatenate(
				AffineTransform.getTranslateInstance(
					-originX - ty, -originY - tx));
			at.getMatrix(m);
			output.setTransform(m);
		}

		beginPaint(2); // text
		if (isFontChanged()) {
			applyFont( getFont());
		}
		int flags = 0;
		// Without a transform the origin and the ascent are subtracted here, moving the point up
		// by the ascent.
		if (! transformed) {
			x = x - originX - dx;
            y = y - originY - dy;
		}
		// The cast binds before the multiplication, so the fraction is dropped before scaling: x
		// 10.7 becomes 10 * 15 = 150.
		output.drawText(flags, str, (int) x * 15, (int) y * 15);

		if (! at.isIdentity()) {
			output.resetTransform();
		}
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(
		AttributedCharacterIterator iterator, float x, float y) {

		// The text is only split into attribute runs; nothing is written.

		StringBuffer buffer = new StringBuffer(iterator.getEndIndex());
		int xTw = Math.round(x * 15.0f);
		int yTw = Math.round(y * 15.0f);
		for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
			if (iterator.getIndex() == iterator.getRunStart()) {
				if (buffer.length() > 0) {
					String str = buffer.toString();
					buffer.setLength(0);
				}

				FontAttributeReader al = new FontAttributeReader( iterator);
			}
			buffer.append(c);
		}
		String str = buffer.toString();
	}

	@Override
	public void drawString(
		AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
        // nothing to do
	}

	@Override
	public void drawRenderableImage(
		RenderableImage image, AffineTransform transform) {
	}

	@Override
	public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) {
		// The filter writes into a new compatible image, which is drawn instead of the source.
		if (op != null) {
			image = op.filter(image,
				op.createCompatibleDestImage(image, image.getColorModel()));
		}
		drawImage(image, x, y, null);
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		AffineTransform p = null;
		AffineTransform t = this.getTransform();
		// The combined transform is set only for the drawing call and the previous one is restored
		// after. When the product is identity nothing is changed.
		boolean isIdentity = t.isIdentity() && xform.isIdentity();
		if (!isIdentity) {
			t.concatenate(xform);
			if (t.isIdentity()) {
				isIdentity = true; // no result from concatenation
			} else {
				p = this.getTransform();
				this.setTransform(t);
			}
		}
		drawImage(img, 0, 0, null, obs);

		if (!isIdentity) {
			this.setTransform(p);
		}
		// Always reports false.
		return false;
	}

	@Override
	public void dispose() {
		// A second dispose returns early, so the renderer receives releaseGraphics only once;
		// output is null afterwards.
		if (disposed) {
			return;
		}
		disposed = true;
		output = null;
		context.releaseGraphics( this);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		beginPaint(0);
		draw(new java.awt.geom.Line2D.Float(x1, y1, x2, y2));
	}

	@Override
	public void drawOval(int x1, int y1, int width, int height) {
		beginPaint(0);
		draw(new java.awt.geom.Ellipse2D.Float(x1, y1, width, height));
	}

    @Override
    public void fillOval( int x1, int y1, int width, int height ) {
        fill( new java.awt.geom.Ellipse2D.Float( x1, y1, width, height ) );
    }

	@Override
	public void drawRect(int x1, int y1, int width, int height) {
		draw(new java.awt.geom.Rectangle2D.Float(x1, y1, width, height));
	}

	@Override
	public void fillRect(int x1, int y1, int width, int height) {
		fill(new java.awt.geom.Rectangle2D.Float(x1, y1, width, height));
	}

	@Override
	public void copyArea(int x1, int y1, int width, int height, int dx, int dy) {
	}

	@Override
	public void drawArc(
		int x1, int y1, int width, int height, int startAngle, int arcAngle) {
		draw(new java.awt.geom.Arc2D.Float(x1, y1,
			width, height, startAngle, arcAngle, java.awt.geom.Arc2D.OPEN));
	}

    private void drawRoundRectF( float x1, float y1, float width, float height, float arcWidth, float arcHeight ) {
        draw( new java.awt.geom.RoundRectangle2D.Float( x1, y1, width, height, arcWidth, arcHeight ) );
    }
	@Override
	public void drawRoundRect(int x1, int y1,
		int width, int height, int arcWidth, int arcHeight) {
		drawRoundRectF( x1, y1, width, height, arcWidth, arcHeight );
	}

	@Override
	public void fillArc(int x1, int y1, int width, int height, int startAngle, int arcAngle) {
		fill(new java.awt.geom.Arc2D.Float(x1, y1, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

    private void fillRoundRectF( float x1, float y1, float width, float height, float arcWidth, float arcHeight ) {
        fill( new java.awt.geom.RoundRectangle2D.Float( x1, y1, width, height, arcWidth, arcHeight ) );
    }
	@Override
	public void fillRoundRect(int x1, int y1, int width, int height, int arcWidth, int arcHeight) {
	    fillRoundRectF( x1, y1, width, height, arcWidth, arcHeight );
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		drawPolygon(new Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void drawPolygon(Polygon p) {
		draw(p);
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Fewer than two points draw nothing.
		if (nPoints < 2) {
			return;
		}
		GeneralPath polygon = new GeneralPath();
		polygon.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++) {
			polygon.lineTo(xPoints[i], yPoints[i]);
		}
		polygon.clone();

		draw(polygon);
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new java.awt.Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void fillPolygon(Polygon p) {
		fill(p);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Graphics create() {
		try {
			return copyGraphics();
		} catch (Exception e) {
			// Any failure to copy becomes an unchecked exception carrying only the message text.
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
	    if( imageAtOrigin ){
	        x = 0;
	        y = 0;
	    }
		boolean result = drawImage(img, x, y, null, observer);
		imageAtOrigin = false;
		return result;
	}

	/**
	 * Draw the specified area of the specified image, scaling it on the fly to fit inside the specified area of the destination drawable surface, and transforming it according to the AffineTransform currently in effect.
	 *
	 * @param img The specified image to be drawn.
	 * @param dx1 The x coordinate of the first corner of the destination rectangle.
	 * @param dy1 The y coordinate of the first corner of the destination rectangle.
	 * @param dx2 The x coordinate of the second corner of the destination rectangle.
	 * @param dy2 The y coordinate of the second corner of the destination rectangle.
	 * @param sx1 The x coordinate of the first corner of the source rectangle.
	 * @param sy1 The y coordinate of the first corner of the source rectangle.
	 * @param sx2 The x coordinate of the second corner of the source rectangle.
	 * @param sy2 The y coordinate of the second corner of the source rectangle.
	 * @param bgColor A color that will be painted underneath the non-opaque pixels of the image. If this parameter is null, the the background colors of the image are used.
	 * @param observer The image observer.
	 * @return always false
	 * @see Graphics#drawImage(Image, int, int, int, int, int, int, int, int, Color, ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img,
			int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2,
			Color bgColor, ImageObserver observer) {

	    AffineTransform transform = getTransform();
	    boolean transformed = transform != null && !transform.isIdentity();
	    // With a transform the origin is folded into the output transform; otherwise it is
	    // subtracted from the destination corners, truncating to int.
	    if( transformed ){
			double m[] = new double[6];
        	transform.getMatrix( m );
            transform.preConcatenate( AffineTransform.getTranslateInstance( -originX, -originY ) );
            transform.getMatrix( m );
            output.setTransform( m );
	    } else {
	        // correct for the origin
	        dx1 = (int)(dx1 - originX);
	        dy1 = (int)(dy1 - originY);
	        dx2 = (int)(dx2 - originX);
	        dy2 = (int)(dy2 - originY);
	    }

		if (bgColor != null) {
			Color oldColor = getColor();
			setColor(bgColor);
			fill(new java.awt.geom.Rectangle2D.Float(transformed ? dx1 : dx1 + originX, transformed ? dy1 : dy1 + originY, dx2 - dx1, dy2 - dy1));
			setColor(oldColor);
		}
		int saveMask = 0;

        output.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer, false, false );

        // The output transform is reset only if it was set above.
        if( transformed ) {
            output.resetTransform();
        }

		return false;
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgColor, ImageObserver observer) {
		return drawImage(img, x, y, x + width, y + height, 0, 0, -1, -1, bgColor, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgColor, ImageObserver observer) {
		return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgColor, observer);
	}

	/**
	 * Return codes are 0 when the gradient was drawn, 1 when both points are equal, 2 when both
	 * colours are equal, 3 when a colour is missing and 4 when the paint is no GradientPaint. For
	 * 1 to 4 the caller falls back to a plain fill.
	 */
	private int paintGradient(Shape shape) {
		Paint p = getPaint();

		if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint)p;
			Point2D pt1 = gp.getPoint1();
			Point2D pt2 = gp.getPoint2();
			// Vertical means the gradient runs along y (equal x); horizontal means it runs along
			// x.
			boolean vertical = pt1.getX() == pt2.getX();
			boolean horizontal = pt1.getY() == pt2.getY();
			if (vertical && horizontal) {
				return 1; // degenerate gradient - paint fill
			}
			Color color1 = gp.getColor1();
			Color color2 = gp.getColor2();
			if (color1 == null || color2 == null) {
				ReportLogger.logWarning("gradient paint: color not defined");
				return 3; // gradient colors not defined - paint fill
			}
			if (color1.equals(color2)) {
				return 2; // homogeneous gradient - paint fill
			}
			if (vertical || horizontal) {
				fillGradientStripes(shape, pt1, pt2, color1, color2, horizontal, gp.isCyclic());
				return 0;
			}
			// rotate the gradient so that it becomes horizontal
			double direction = Math.atan((pt2.getY()-pt1.getY()) / (pt2.getX()-pt1.getX()));
			// The output transform is rotated by direction while the points and the shape are
			// rotated back by -direction. The stripes are thus computed horizontally and drawn
			// rotated, and the current transform is written to the output again afterwards.
			AffineTransform at = this.getTransform();
			at.rotate(direction);
			double m[] = new double[6];
			at.getMatrix(m);
			output.setTransform(m);
			at.rotate(-direction);
			at = AffineTransform.getRotateInstance(-direction);
			pt1 = at.transform(pt1, null);
			pt2 = at.transform(pt2, null);
			shape = at.createTransformedShape(shape);
			Shape oldClip = getClip();
			setClip(shape);
			fillGradientStripes(shape, pt1, pt2, color1, color2, true, gp.isCyclic());
			at = getTransform();
			at.getMatrix(m);
			output.setTransform(m);
			setClip(oldClip);
		} else {
			ReportLogger.logWarning("type of gradient paint expected instead of " + p.getClass());
			return 4; // gradient paint not defined - paint fill
		}

		return 0; // finished with gradient paint
	}

	private void fillGradientStripes(Shape shape, Point2D pt1, Point2D pt2, Color color1, Color color2, boolean horizontal, boolean cyclic) {
		// type is 0 for horizontal and 1 for vertical stripes.
		int type = horizontal ? 0 : 1;
		// Order the end points so pt1 has the smaller coordinate along the gradient axis. The
		// colours are swapped with them, so the gradient itself is unchanged.
		if (horizontal && pt1.getX() > pt2.getX() || !horizontal && pt1.getY() > pt2.getY()){
			Point2D ptTemp = pt1;
			Color colorTemp = color1;
			pt1 = pt2;
			color1 = color2;
			pt2 = ptTemp;
			color2 = colorTemp;
		}
		Rectangle bounds = shape.getBounds();

		int cycleBefore = 0;
		int cycleAfter = 0;
		double deltaX = 0.0;
		double deltaY = 0.0;
		double x1 = pt1.getX();
		double y1 = pt1.getY();
		double x2 = pt2.getX();
		double y2 = pt2.getY();
		// Across the gradient axis each stripe spans the full shape bounds.
		if (horizontal) {
			y1 = bounds.getY();
			y2 = y1 + bounds.getHeight();
		} else {
			x1 = bounds.getX();
			x2 = x1 + bounds.getWidth();
		}

		if (cyclic) {
			double boundMinus;
			double boundPlus;
			double delta;
			double ptMinus;
			double ptPlus;

			if (horizontal) {
				boundMinus = bounds.getX();
				boundPlus = bounds.getX() + bounds.getWidth();
				delta = deltaX = x2 - x1;
				ptMinus = x1;
				ptPlus = x2;
			} else {
				boundMinus = bounds.getY();
				boundPlus = bounds.getY() + bounds.getHeight();
				delta = deltaY = y2 - y1;
				ptMinus = y1;
				ptPlus = y2;
			}
			// The cyclic stripe counts round up so the stripes reach past the bounds. With bounds
			// x 0..100, x1 30 and x2 50, delta is 20. cycleBefore is 30/20 = 1, plus 1 for the
			// remainder, giving 2. cycleAfter is 50/20 = 2, plus 1, giving 3. That makes 6 stripes
			// and 12 vertices.
			if (boundMinus < ptMinus) {
				cycleBefore = (int)((ptMinus - boundMinus) / delta);
				if ((ptMinus - boundMinus) % delta != 0){
					cycleBefore++;
				}
			}
			if (boundPlus > ptPlus) {
				cycleAfter = (int)((boundPlus - ptPlus) / delta);
				if ((boundPlus - ptPlus) % delta != 0){
					cycleAfter++;
				}
			}
		}

		// Without cyclic both counts stay 0, so there is a single stripe and deltaX and deltaY
		// remain 0.
		int nStripes = 1 + cycleBefore + cycleAfter;
		int nVertices = 2 * nStripes;
		int[] xCoords = new int[nVertices];
		int[] yCoords = new int[nVertices];
		Color[] vertexColors = new Color[nVertices];
		int[] vertexData = new int[nStripes * 3];

		// stripes before the gradient, filled from the nearest one outwards
		double beforeX1 = x1;
		double beforeY1 = y1;
		double beforeX2 = x2;
		double beforeY2 = y2;
		Color beforeColor1 = color1;
		Color beforeColor2 = color2;
		// Stripes before the gradient are written from index cycleBefore-1 down to 0, each one
		// delta further out with its colours swapped. Index 0 is therefore the stripe farthest
		// out, and the colours alternate between neighbours.
		for (int j = cycleBefore - 1; j >= 0; j--) {
			beforeX1 -= deltaX;
			beforeY1 -= deltaY;
			beforeX2 -= deltaX;
			beforeY2 -= deltaY;
			Color swapColor = beforeColor1;
			beforeColor1 = beforeColor2;
			beforeColor2 = swapColor;
			setGradientVertex(xCoords, yCoords, vertexColors, j, beforeX1, beforeY1, beforeColor1, beforeX2, beforeY2, beforeColor2);
		}
		int i = cycleBefore;
		setGradientVertex(xCoords, yCoords, vertexColors, i, x1, y1, color1, x2, y2, color2);
		for (i++; i <= cycleBefore + cycleAfter; i++) {
			x1 += deltaX;
			y1 += deltaY;
			x2 += deltaX;
			y2 += deltaY;
			Color swapColor = color1;
			color1 = color2;
			color2 = swapColor;
			setGradientVertex(xCoords, yCoords, vertexColors, i, x1, y1, color1, x2, y2, color2);
		}

		// vertex indices, padded with the index of the last vertex
		int k;
		// vertexData holds 3 entries per stripe. The first 2*nStripes are the vertex indices in
		// order and the rest repeat the last index, so 2 stripes give 0,1,2,3,3,3.
		for (k = 0; k < 2 * nStripes; k++){
			vertexData[k] = k;
		}

		for (; k < 3 * nStripes; k++){
			vertexData[k] = 2 * nStripes - 1;
		}

		output.fillGradient( bounds, nVertices, nStripes, type, xCoords, yCoords, vertexColors, vertexData);
	}

	private static void setGradientVertex(
		int xCoords[], int yCoords[], Color vertexColors[], int index,
		double x1, double y1, Color color1, double x2, double y2, Color color2) {

		// Stripe index i owns vertices 2i and 2i+1, with coordinates rounded to int.
		xCoords[2 * index] = (int) Math.round(x1);
		yCoords[2 * index] = (int) Math.round(y1);
		vertexColors[2 * index] = color1;
		xCoords[2 * index + 1] = (int) Math.round(x2);
		yCoords[2 * index + 1] = (int) Math.round(y2);
		vertexColors[2 * index + 1] = color2;
	}

	private ReportGraphics copyGraphics() {
		ReportGraphics result = null;
		// The clone shares every field, so it gets its own output from the context and is
		// registered like a newly constructed graphics. If cloning is refused, a new instance is
		// built from the context.
		try {
			result = (ReportGraphics) clone();
		} catch (CloneNotSupportedException e) {
			result = new ReportGraphics(context);
		}
		result.output = context.getFormatImage();
		context.addGraphics(result);
		return result;
	}

	public Shape getClip() {
		Shape s = null;
		if (clipShape != null) {
			AffineTransform tf = getTransform();
			if (tf.isIdentity()) {
				s = clipShape;
			} else {
				try {
					// If the transform cannot be inverted, the error is logged and null is
					// returned.
					s = tf.createInverse().createTransformedShape(clipShape);
				} catch (Throwable e) {
					ReportLogger.logException(e);
				}
			}
		}
		return s;
	}
}
