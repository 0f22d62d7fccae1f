package com.inet.report;

import com.inet.report.encode.ImageEncoder;
import com.inet.report.pool.FontPool;
import com.inet.report.util.ImageLoader;
import com.inet.report.util.PdfBuffer;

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
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * 
 * This class converts graphic commands to a command stream. The following
 * java.awt. commands are supported: drawLine(), fillRect(), drawRect(), fillArc(), drawArc(),
 * fillOval(), drawOval(), drawPolygon(), fillPolygon(), drawString(),
 * dispose(), setTransform(), drawImage(),
 * drawRenderableImage(), drawRenderedImage(), setClip(),
 * clip(), create() ,
 * 
 */
@SuppressWarnings("nls")
final class CommandGraphics extends BaseGraphics2D {
    /**
     * The context whose auxBuffer receives every command. Graphics handles, paints, fonts and new
     * handle ids all come from it.
     */
    private final ErrorResponse renderContext;
	/**
	 * Holds RDC.toCcColor of the current color. Every draw and fill writes its paint from this
	 * value, not from getColor().
	 */
	private int colorValue;
	/**
	 * Non-null only after setPaint received a GradientPaint, until a later setPaint replaces it.
	 */
	private GradientPaint gradient;
	private PdfBuffer writer;
	
	private FontMetrics fontMetrics2;
	/**
     * Handle of this graphics state in the command stream. It is 0 for the
     * root graphics and -1 after {@link #dispose()}.
     */
    private int stateId;
    /**
     * Buffer position just after the latest command id. markClipStale measures the payload from
     * here, so commands must not nest.
     */
    private int markStart;

    /**
     * Set only in a copy created from the root state (stateId 0): a 15× scale plus the report
     * margins. markClipDirty maps the user clip through it.
     */
    private AffineTransform baseTransform;

	
	
	CommandGraphics(ErrorResponse renderContext) {
        this.renderContext=renderContext;
        this.writer=renderContext.auxBuffer;
    }
	/**
	 * Every command starts with its id. The position after the id is remembered so the payload
	 * length can be recorded once the payload is written. Each call must be paired with
	 * markClipStale.
	 */
	private final void beginOp(int id) {
        writer.writeInt(id);
        markStart=writer.position();
    }
    /**
     * Ends the command opened by beginOp by passing the saved mark and the payload size to
     * writeLengthAt. Example: drawLine writes four ints between the two calls, so the length
     * covers four ints.
     */
    private final void markClipStale() {
        writer.writeLengthAt(markStart, writer.position()-markStart);
    }
    /**
     * These offsets are added to line, rect, oval, arc and polygon coordinates. Both are zero, so
     * those coordinates pass through unchanged. Strings, round rects and images never use them.
     */
    private final int offsetX() {
        return 0;
    }
    private final int offsetY() {
        return 0;
    }
    
	@Override
	public final void setColor(Color col) {
		super.setColor(col);
		// Kept in step with the superclass color, because the drawing methods read only this
		// converted value.
		colorValue = RDC.toCcColor(col);
	}

    @Override
    public void setPaint(Paint paint) {
        super.setPaint(paint);
        // A GradientPaint is kept for later paint writes and a plain Color clears it. Any other
        // Paint is rejected after the superclass has already stored it.
        if (paint instanceof GradientPaint) {
            gradient=(GradientPaint)paint;
        } else {
            gradient=null;
            if (paint instanceof Color) {
                return;
            }
            throwUnsupported("setPaint("+paint.getClass().getName()+")");
        }
    }
	/**
	 * Sets the <code>Composite</code> to use. Only {@link AlphaComposite} is
	 * written to the command stream.
	 * 
	 * @param comp
	 *            <code>Composite</code> object for rendering.
	 * @see Graphics2D#setComposite
	 */
	@Override
	public final void setComposite(Composite comp) {
		// An equal composite writes nothing, so repeated calls add no commands.
		if (comp.equals(getComposite())) {
			return;
		}
		super.setComposite(comp);
        if (comp instanceof AlphaComposite) {
            AlphaComposite ac=(AlphaComposite)comp;
            // Payload: the compositing rule, then the alpha.
            beginOp(109);
            writer.writeInt(ac.getRule());
            writer.writeFloat(ac.getAlpha());
            markClipStale();
        } else
            throwUnsupported("Composite class:"+comp.getClass().getName());
	}

	@Override
	public final void setStroke(Stroke was) {
		super.setStroke(was);
		// Other Stroke types are stored by the superclass but write no command, so the stream
		// keeps the previous stroke.
		if (was instanceof BasicStroke) {
			BasicStroke bs = (BasicStroke) was;
			renderContext.writeGraphicsHandle(stateId, writer);
			beginOp(108);
            writer.writeFloat(bs.getLineWidth());
            writer.writeInt(bs.getEndCap());
            writer.writeInt(bs.getLineJoin());
            writer.writeFloat(bs.getMiterLimit());
			float[] dash=bs.getDashArray();
            // -1 marks a solid line with no dash array. An empty array is different: it writes 0
            // and no values.
            int len=dash==null?-1:dash.length;
            writer.writeInt(len);
            for ( int i=0; i<len; i++)
                writer.writeFloat(dash[i]);
            writer.writeFloat(bs.getDashPhase());
            markClipStale();
		}
	}

	/**
	 * Sets the current <code>Font</code> to specified value and updates
	 * information about the current <code>Font</code> object.
	 * <p>
	 * If the specified <code>Font</code> is <code>null</code>, nothing is set.
	 * 
	 * @param fnt
	 *            Specified <code>Font</code> object.
	 * @see Graphics#setFont
	 */
	@Override
	public final void setFont(Font fnt) {
		Font prevFont = getFont();
		// A null or equal font is ignored. The metrics come from the font loaded by the render
		// context, not from fnt itself.
		if (fnt != null && !fnt.equals(prevFont)) {
			fontMetrics2 = FontPool.getFontMetrics2(renderContext.loadFont(fnt
					.getName(), fnt.getStyle(), fnt.getSize()));
			super.setFont(fnt);
		}
	}

	/**
	 * Returns the font metrics for the current <code>Font</code> object.
	 * 
	 * @see Graphics#getFontMetrics
	 */
	@Override
	public final FontMetrics getFontMetrics() {
		// Null until setFont has accepted a font.
		return fontMetrics2;
	}

	/**
	 * Draws a line from point (x1, y1) to point (x2, y2).
	 * 
	 * @param x1
	 *            x coordinate of the start point of the line
	 * @param y1
	 *            y coordinate of the start point of the line
	 * @param x2
	 *            x coordinate of the end point of the line
	 * @param y2
	 *            y coordinate of the end point of the line
	 * @see Graphics#drawLine
	 */
	@Override
	public final void drawLine(int x1, int y1, int x2, int y2) {
		// Each draw first selects this graphics state and its paint in the stream, then writes the
		// command that uses them, so this order must stay.
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeForegroundPaint(colorValue, gradient, writer);
		
        beginOp(32);
        int offX = offsetX();
        int offY = offsetY();
        writer.writeInt(x1 + offX);
        writer.writeInt(y1 + offY);
        writer.writeInt(x2 + offX);
        writer.writeInt(y2 + offY);
			markClipStale();
	}

	/**
	 * Fills the rectangle at (x, y) with width and height.
	 * 
	 * @param x
	 *            x coordinate of rectangle to fill.
	 * @param y
	 *            y coordinate of rectangle to fill.
	 * @param width
	 *            width of rectangle to fill.
	 * @param height
	 *            height of rectangle to fill.
	 * @see Graphics#fillRect
	 */
	@Override
	public final void fillRect(int x, int y, int width, int height) {
		renderContext.writeGraphicsHandle(stateId, writer);
		// Fills write the background paint and outlines the foreground paint, both from the same
		// colorValue and gradient.
		renderContext.writeBackgroundPaint(colorValue, gradient, writer);
		writer.writeInt(35);
		writeRect( x, y,  width,  height);
	}

    /**
     * Writes a gradient paint command.
     * 
     * @param commandId the command to write
     * @param p the gradient
     */
    final void writeGradient(int commandId, GradientPaint p) {
        beginOp(commandId);
        Point2D p1 = p.getPoint1();
        writer.writeFloat((float)p1.getX());
        writer.writeFloat((float)p1.getY());
        writer.writeRgb(p.getColor1().getRGB());
        
        Point2D p2 = p.getPoint2();
        writer.writeFloat((float)p2.getX());
        writer.writeFloat((float)p2.getY());
        writer.writeRgb(p.getColor2().getRGB());
        
        // Cyclic is encoded as 1, acyclic as 0.
        writer.writeInt(p.isCyclic()?1:0);
        markClipStale();
    }

	/**
	 * Draws the rectangle at (x, y) with width and height.
	 * 
	 * @param x
	 *            x coordinate of rectangle to draw.
	 * @param y
	 *            y coordinate of rectangle to draw.
	 * @param width
	 *            width of rectangle to draw.
	 * @param height
	 *            height of rectangle to draw.
	 * @see Graphics#drawRect
	 */
	@Override
	public final void drawRect(int x, int y, int width, int height) {
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeForegroundPaint(colorValue, gradient, writer);
		writer.writeInt(33);
		writeRect( x, y,  width,  height);
	}

	/**
	 * Draws the outline of an oval. The result is a circle or ellipse that fits
	 * within the rectangle specified by the <code>x</code>,<code>y</code>,
	 * <code>width</code>, and <code>height</code> arguments.
	 * <p>
	 * The oval covers an area that is <code>width&nbsp;+&nbsp;1</code> pixels
	 * wide and <code>height&nbsp;+&nbsp;1</code> pixels tall.
	 * 
	 * @param x
	 *            the x coordinate of the upper left corner of the oval to be
	 *            drawn.
	 * @param y
	 *            the y coordinate of the upper left corner of the oval to be
	 *            drawn.
	 * @param width
	 *            the width of the oval to be drawn.
	 * @param height
	 *            the height of the oval to be drawn.
	 * @see Graphics#drawOval
	 */
	@Override
	public final void drawOval(int x, int y, int width, int height) {

		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeForegroundPaint(colorValue, gradient, writer);
		writer.writeInt(41);
		writeRect( x,  y,  width,  height);
	}

	/**
	 * Fills an oval bounded by the specified rectangle with the current color.
	 * 
	 * @param x
	 *            a value which defines x coordinate point of specified
	 *            rectangle.
	 * @param y
	 *            a value which defines y coordinate point of specified
	 *            rectangle.
	 * @param width
	 *            a value which defines the width of specified rectangle.
	 * @param height
	 *            a value which defines the height of specified rectangle.
	 * @see Graphics#fillOval
	 */
	@Override
	public final void fillOval(int x, int y, int width, int height) {
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeBackgroundPaint(colorValue, gradient, writer);
		writer.writeInt(42);
		writeRect( x,  y,  width,  height);
	}

	/**
	 * Only the position gets the offsets; width and height are written unchanged.
	 */
	private final void writeRect(int x, int y, int width, int height) {
        renderContext.writeBox(writer, x+offsetX(), y+offsetY(), width, height);
    }

	/**
	 * Draws the outline of an elliptical arc covering the specified rectangle.
	 * <p>
	 * The resulting arc begins at <code>startAngle</code>and extends for
	 * <code>arcAngle</code>degrees.
	 * 
	 * 
	 * @param x
	 *            the x coordinate of the upper left corner of the arc to be
	 *            drawn.
	 * @param y
	 *            the y coordinate of the upper left corner of the arc to be
	 *            drawn.
	 * @param width
	 *            the width of the arc to be drawn.
	 * @param height
	 *            the height of the arc to be drawn.
	 * @param startAngle
	 *            the beginning angle.
	 * @param arcAngle
	 *            the angular extent of the arc, relative to the start angle.
	 * @see Graphics#drawArc
	 */
	@Override
	public final void drawArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeForegroundPaint(colorValue, gradient, writer);
		
		writeArc(43, x,  y,  width,  height,  startAngle,  arcAngle);
	}
	/**
	 * Fill an elliptical arc bounded by the specified rectangle.
	 * <p>
	 * The resulting arc begins at <code>startAngle</code>and extends for
	 * <code>arcAngle</code>degrees, using the current color.
	 * 
	 * 
	 * @param x
	 *            the x coordinate of the upper-left corner of the arc to be
	 *            filled.
	 * @param y
	 *            the y coordinate of the upper-left corner of the arc to be
	 *            filled.
	 * @param width
	 *            the width of the arc to be filled.
	 * @param height
	 *            the height of the arc to be filled.
	 * @param startAngle
	 *            the beginning angle.
	 * @param arcAngle
	 *            the angular extent of the arc, relative to the start angle.
	 * @see Graphics#fillArc
	 */
	@Override
	public final void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeBackgroundPaint(colorValue, gradient, writer);		
		writeArc(44, x,  y,  width,  height,  startAngle,  arcAngle);
	}
	/**
	 * Angles are written in degrees exactly as given, with no normalization. A negative arcAngle
	 * is passed on as is.
	 */
	private final void writeArc(int comand, int x, int y, int width, int height,
			int startAngle, int arcAngle) {
        renderContext.writeGraphicsHandle(stateId, writer);
        beginOp(comand);
        writer.writeInt(x+offsetX());
        writer.writeInt(y+offsetY());
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(startAngle);
        writer.writeInt(arcAngle );
        markClipStale();
    }

	/**
	 * Draw the outline of the specified polygon.
	 * 
	 * @param xPoints
	 *            an array of x points.
	 * @param yPoints
	 *            an array of y points.
	 * @param nPoints
	 *            the total number of points.
	 * @see Graphics#drawPolygon
	 */
	@Override
	public final void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeForegroundPaint(colorValue, gradient, writer);
		writer.writeInt(38);
		writePoints(  xPoints,  yPoints, nPoints);
	}

	/**
	 * Writes the point count followed by the points and their total length.
	 * 
	 * @param xPoints an array of x points
	 * @param yPoints an array of y points
	 * @param nPoints the total number of points
	 */
    private final void writePoints(int[] xPoints, int[] yPoints, int nPoints) {
        // The mark is taken before the count, so the recorded length covers the count plus two
        // ints per point: three points give seven ints. nPoints must not exceed either array, or
        // an ArrayIndexOutOfBoundsException is thrown part way through writing.
        int len=writer.position();
        writer.writeInt(nPoints);
        int offX = offsetX();
        int offY = offsetY();
        for(int c=0;c<nPoints;c++) {
            writer.writeInt(xPoints[c]+offX);
            writer.writeInt(yPoints[c]+offY);
        }
        writer.writeLengthAt(len, writer.position()-len);
    }

	/**
	 * Draws the outline of a polygon defined by the specified
	 * <code>Polygon</code> object.
	 * 
	 * @param p
	 *            the polygon to draw.
	 * 
	 * @see Graphics#drawPolygon
	 */
	@Override
	public final void drawPolygon(Polygon p) {
		// Polygon arrays may be longer than npoints; only the first npoints entries are written.
		this.drawPolygon(p.xpoints, p.ypoints, p.npoints);
	}

	/**
	 * Fill an area bounded by the specified polygon using the current color.
	 * 
	 * @param xPoints
	 *            an array of x points.
	 * @param yPoints
	 *            an array of y points.
	 * @param nPoints
	 *            the total number of points.
	 * @see Graphics#fillPolygon
	 */
	@Override
	public final void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeBackgroundPaint(colorValue, gradient, writer);
		writer.writeInt(39);
		writePoints(  xPoints,  yPoints, nPoints);
	}

	/**
	 * Fill an area bounded by the specified polygon using the current color.
	 * 
	 * @param p
	 *            the polygon to fill.
	 * @see Graphics#fillPolygon
	 */
	@Override
	public final void fillPolygon(Polygon p) {
		this.fillPolygon(p.xpoints, p.ypoints, p.npoints);
	}

	/**
	 * Draws the text given by the specified string, using this graphics
	 * context's font and color. The baseline of the leftmost character is at
	 * position (x, y) in the graphics context's coordinate system.
	 * 
	 * @param text
	 *            text string to draw.
	 * @param x
	 *            x coordinate.
	 * @param y
	 *            y coordinate.
	 * @see Graphics#drawString
	 */
	@Override
	public final void drawString(String text, int x, int y) {
		Font font = getFont();
		int findex = renderContext.getFontIndex(font.getName(), font.getStyle(),
                font.getSize());
		// measured with a 15 times larger font
		int width = renderContext.createTextLayout(font.getName(), font
				.getStyle(), font.getSize() * 15, null).stringWidth(text) / 15;
		
		 // The width above is measured at 15 times the font size and divided back, truncating: at
		 // size 10 a measured 917 becomes 61. The handle, the stroke width for the font index and
		 // the paint are written before the text command.
		 renderContext.writeGraphicsHandle(stateId, writer);
		renderContext.writeStrokeWidth(findex, writer);
		renderContext.writeForegroundPaint(colorValue, gradient, writer);
		
        // x and y are written without offsetX/offsetY, and the measured width is written twice.
        beginOp(31);
        writer.writeInt(x);
        writer.writeInt(y);
        writer.writeInt(1);
        writer.writeInt(0);
        writer.writeInt(width);
        writer.writeInt(width);
        writer.writeString((CharSequence) text);
        markClipStale();
	}

	/**
	 * Disposes of this graphics context and releases any system resources that
	 * it is using.
	 */
	@Override
	public final void dispose() {
	    // The root (0) is never disposed, and a disposed copy (-1) writes nothing, so a second
	    // dispose adds no command.
	    if ( stateId<=0)
	        return;
		renderContext.writeGraphicsHandle(stateId, writer);
		beginOp(101);
		markClipStale();
		stateId=-1;
	}
	
	/**
	 * Graphics.finalize would call dispose. Leaving this empty means garbage collection writes
	 * nothing to the stream; a copy is released only through an explicit dispose.
	 */
	@Override
    public final void finalize() {
	}

    /**
     * Written in the order m00, m10, m01, m11, m02, m12, the same order as
     * AffineTransform.getMatrix. A reader must use that order.
     */
    private final void writeTransform(AffineTransform tf) {
        writer.writeDouble(tf.getScaleX());
        writer.writeDouble(tf.getShearY());
        writer.writeDouble(tf.getShearX());
        writer.writeDouble(tf.getScaleY());
        writer.writeDouble(tf.getTranslateX());
        writer.writeDouble(tf.getTranslateY());
    }

    /**
	 * Writes the command for setting the specified transform.
	 * 
	 * @param tmp
	 *            The AffineTransform to write.
	 */
	@Override
	protected final void onSetTransform(AffineTransform tmp) {
        renderContext.writeGraphicsHandle(stateId, writer);
        beginOp(104);
        writeTransform(tmp);
        markClipStale();
	}

    /**
     * Writes the command for concatenating the specified transform.
     * 
     * @param tmp
     *            <code>AffineTransform</code> object to be concatenated
     */
     @Override
    protected final void onConcatenateTransform (AffineTransform tmp) {
        renderContext.writeGraphicsHandle(stateId, writer);
        beginOp(103);
        writeTransform(tmp);
        markClipStale();
     }

    /**
     * Intersects the current <code>Clip</code> with the interior of the
     * specified <code>Shape</code> and sets the <code>Clip</code> to the
     * resulting intersection. Only the intersection of the two
     * <code>Shape</code> s, which is calculated using the same rules as
     * {@link Area}, is set as the new <code>Clip</code>. The specified
     * <code>Shape</code> is transformed with the current
     * <code>Graphics2D</code> transform before it is intersected with the
     * current <code>Clip</code>. This method is used to make the current
     * <code>Clip</code> smaller.
     * 
     * @param s
     *            the <code>Shape</code> to be intersected with the current
     *            <code>Clip</code>.
     * @see Graphics2D#clip
     * @see Graphics#setClip
     */
    @Override
    public final void clip(Shape s) {
        super.clip(s);
        // The superclass updates its clip state first; the effective clip is then computed and
        // written.
        emitClip();
    }

	/**
	 * Sets the user clip to the specified shape and writes the resulting clip.
	 * 
	 * @param shape
	 *            the user clip
	 */
	@Override
	public final void setUserClip(Shape shape) {
		super.setUserClip(shape);
        emitClip();
	}

	/**
	 * Sets the clip to the specified shape and writes the resulting clip.
	 * 
	 * @param shape
	 *            the clip
	 */
	@Override
	public final void setClip(Shape shape) {
		super.setClip(shape);
		emitClip();
	}

    /**
     * Builds the clip to write: the user clip mapped through baseTransform, then back through the
     * inverse of the current transform, then intersected with getClip(). When the current
     * transform equals baseTransform, the two mappings cancel and the user clip is unchanged.
     * Returns null if the current transform cannot be inverted.
     */
    protected final Shape markClipDirty() {
        Area clip=new Area(getUserClip());
        try {
            if (baseTransform != null)
                clip.transform(baseTransform);
            clip.transform(getTransformRef().createInverse());
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            // Null tells emitClip to write nothing, so the stream keeps the previous clip.
            return null;
        }
        if ( getClip()!=null) {
            clip.intersect(new Area(getClip()));
            return clip;
        } else 
            return clip;
    }

	private final void emitClip() {
        Shape clip=markClipDirty();
        if ( clip!=null) {
    		renderContext.writeGraphicsHandle(stateId, writer);
    		beginOp(105);
            writePath( clip);
            markClipStale();
        }
	}

    /**
     * Format: the winding rule, then for each segment its type followed by 2, 4 or 6 floats (none
     * for SEG_CLOSE), ending with -1. Segment types run from 0 to 4, so -1 cannot be read as a
     * segment. The null transform yields the shape's own coordinates.
     */
    private final void writePath( Shape shape) {
        PathIterator it=shape.getPathIterator(null);
        int windingRule=it.getWindingRule();
        writer.writeInt(windingRule);
        float[] p=new float[6];
        while ( !it.isDone() ){
            int cmd=it.currentSegment(p);
            writer.writeInt(cmd);
            switch ( cmd ){
            case PathIterator.SEG_MOVETO:
            case PathIterator.SEG_LINETO:
                writer.writeFloat(p[0]);
                writer.writeFloat(p[1]);
                break;
            case PathIterator.SEG_QUADTO:
                writer.writeFloat(p[0]);
                writer.writeFloat(p[1]);
                writer.writeFloat(p[2]);
                writer.writeFloat(p[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                writer.writeFloat(p[0]);
                writer.writeFloat(p[1]);
                writer.writeFloat(p[2]);
                writer.writeFloat(p[3]);
                writer.writeFloat(p[4]);
                writer.writeFloat(p[5]);
                break;
            case PathIterator.SEG_CLOSE:
                break;
            default:
                // Throws rather than writing a segment whose coordinate count is unknown.
                throw new RuntimeException("Unknown Shape Segment type:"+cmd);
            }
            it.next();
        }
        writer.writeInt(-1);
        
    }

    @Override
    public final void draw(Shape s) {
        renderContext.writeGraphicsHandle(stateId, writer);
        renderContext.writeForegroundPaint(colorValue, gradient, writer);
        beginOp(106);
        writePath(s);
        markClipStale();
    }

    @Override
    public final void fill(Shape s) {
        renderContext.writeGraphicsHandle(stateId, writer);
        renderContext.writeBackgroundPaint(colorValue, gradient, writer);
        beginOp(107);
        writePath(s);
        markClipStale();
    }

    @Override
    public final void drawGlyphVector(GlyphVector g, float x, float y) {
        // Glyphs are written as a filled outline at (x, y). They therefore use the background
        // paint like any fill, not the text command.
        Shape s=g.getOutline(x,y);
        fill(s);
    }
    
    @Override
    public final void drawString(String str, float x, float y) {
        // The cast truncates toward zero: 10.9 becomes 10 and -0.5 becomes 0.
        drawString( str,(int)x,(int)y);
    }

    @Override
    public final void drawString(AttributedCharacterIterator iterator, float x,
            float y) {
        // Routes to the int overload, which always rejects the call.
        drawString(iterator, (int) x, (int) y);
    }

    @Override
    public final void drawString(AttributedCharacterIterator iterator, int x,
            int y) {
        throwUnsupported("drawString with AttributedCharacterIterator");
    }

    @Override
    public final void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        // The image position comes only from xform. It is applied, the image is drawn at 0,0, and
        // the previous transform is restored so xform does not affect later drawing.
        AffineTransform t=getTransform();
        transform(xform);
        byte[] imgData = ImageEncoder.encode(img);
        writeImage(imgData, 0, 0, img.getWidth(), img.getHeight(), 1);
        setTransform(t);
    }

    @Override
    public final void drawRenderableImage(RenderableImage img,
            AffineTransform xform) {
        RenderedImage renderedImage=img.createDefaultRendering();
        drawRenderedImage(renderedImage, xform);
    }

    @Override
    public final void drawImage(BufferedImage img, BufferedImageOp op, int x,
            int y) {
        byte[] imgData = ImageEncoder.encode((RenderedImage) img);
        writeImage(imgData, x, y, img.getWidth(), img.getHeight(), 1);
    }

    @Override
    public final boolean drawImage(Image img, AffineTransform xform,
            ImageObserver obs) {
        AffineTransform t=getTransform();
        transform(xform);
        drawImage(img, 0, 0, obs);
        setTransform(t);
        return true;
    }

    @Override
    public final void copyArea(int x, int y, int width, int height, int dx, int dy) {
        throwUnsupported("copyArea");
    }

    @Override
    public final void drawRoundRect(int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        renderContext.writeGraphicsHandle(stateId, writer);
        renderContext.writeForegroundPaint(colorValue, gradient, writer);
        beginOp(46);
        writer.writeInt(x);
        writer.writeInt(y);
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(arcWidth);
        writer.writeInt(arcHeight);
        markClipStale();
    }

    @Override
    public final void fillRoundRect(int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        renderContext.writeGraphicsHandle(stateId, writer);
        renderContext.writeBackgroundPaint(colorValue, gradient, writer);
        beginOp(47);
        writer.writeInt(x);
        writer.writeInt(y);
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(arcWidth);
        writer.writeInt(arcHeight);
        markClipStale();
    }

    @Override
    public final void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        throwUnsupported("drawPolyline");
    }

    @Override
    public final Graphics create() {
        try {
            renderContext.writeGraphicsHandle(stateId, writer);
            // This state's handle is written before the copy gets its own id.
            CommandGraphics gr = (CommandGraphics) clone();
            gr.initFrom(this);
            return gr;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registers a new graphics handle for this copy and writes the create command.
     * 
     * @param parent the graphics this one was created from
     */
    private void initFrom(CommandGraphics parent) {
        // The copy's id is one more than the pending id: pending 4 gives 5. The create command
        // carries that id.
        int pos=this.renderContext.getPendingId();
        pos++;
        stateId=pos;
        renderContext.renderGroupHeaders(pos);
        renderContext.countRowsBefore(pos);
        beginOp(100);
        writer.writeInt(stateId);
        markClipStale();
        if ( parent.stateId==0) {
             // A copy of the root is scaled by 15 and shifted by the margins: with margins 720 and
             // 1440, point (1, 1) maps to (735, 1455).
             baseTransform=new AffineTransform(15, 0, 0, 15, 
                     renderContext.reportProperties.getMarginLeft(), 
                     renderContext.reportProperties.getMarginTop());
            transform(baseTransform);
        }
    }

    @Override
    public final boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        byte[] imgData = ImageEncoder.encode(img);
        writeImage(imgData, x, y, img.getWidth(observer), img
                .getHeight(observer), 1);
        return true;
    }

    @Override
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        int w = img.getWidth(observer);
        int h = img.getHeight(observer);
        // Example: a 100×50 image with source (10, 5)-(80, 40) passes 10, 5, 20 and 10 to
        // cropImage.
        Image img2 = ImageLoader.cropImage(img, sx1, sy1, w - sx2, h - sy2);
        // The called overload treats its last two coordinates as width and height, hence the
        // differences: destination (10, 20)-(110, 70) gives 100 by 50.
        return drawImage(img2, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
    }

    @Override
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            ImageObserver observer) {
        byte[] imgData = ImageEncoder.encode(img);
        // In this overload dx2 and dy2 are written as width and height.
        writeImage(imgData, dx1, dy1, dx2, dy2, 1);
        return true;
    }

    @Override
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bkg, ImageObserver observer) {
        // colorValue is swapped only for the background fill and is restored before the image is
        // drawn.
        int colorBAC = colorValue;
        colorValue = RDC.toCcColor(bkg);
        fill(new Rectangle(dx1, dy1, dx2 - dx1, dy2 - dy1));
        colorValue = colorBAC;
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            Color bkg, ImageObserver observer) {
        int colorBAC = colorValue;
        colorValue = RDC.toCcColor(bkg);
        // As with the image below, dx2 and dy2 act as width and height.
        fill(new Rectangle(dx1, dy1, dx2, dy2));
        colorValue = colorBAC;
        byte[] imgData = ImageEncoder.encode(img);
        writeImage(imgData, dx1, dy1, dx2, dy2, 1);
        return true;
    }

    @Override
    public final boolean drawImage(Image img, int x, int y, Color bkg, ImageObserver observer) {
        return drawImage(img, x, y, img.getWidth(observer), img
                .getHeight(observer), bkg, observer);
    }

    /**
     * Writes an image command. Nothing but the graphics handle is written if
     * width or height is not positive.
     *
     * @param byteArrImg the encoded image data
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param grid4x4 the image mode value
     */
    final void writeImage(byte[] byteArrImg, int x, int y, int width,
            int height, int grid4x4) {
        renderContext.writeGraphicsHandle(stateId, writer);
        if (width <= 0 || height <= 0)
            return;
        beginOp(36);
        writer.writeInt(x);
        writer.writeInt(y);
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(grid4x4);
        writer.writeInt(byteArrImg.length);
        writer.write(byteArrImg);
        markClipStale();
    }
}
