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
import java.awt.geom.PathIterator;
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

import com.inet.report.list.PathList;
import com.inet.report.pool.FontMetricsPool;
import com.inet.report.util.ByteWriter;

/**
 * Graphics2D that turns drawing calls into path, clip, text and image commands on a
 * PooledGraphics, written through its ByteWriter. User coordinates are multiplied by 15 and
 * shifted by the output offsets before they are written.
 */
final class CcGraphics extends BaseGraphics2D
{

    private PooledGraphics      output;

    private static transient Component        comp = new Panel();

    /**
     * Reset to 1.0 in the constructor. Afterwards it is set by scale, transform and setTransform
     * and read by the offset helpers.
     */
    private double scaleX = 1.0 / 20.0;

    private double scaleY = 1.0 / 20.0;

    /**
     * Counts clip states begun minus those ended by restoreState, which never lowers it below 0.
     */
    private int    clipDepth = 0;
    
    private boolean  skipRestore=false;

    CcGraphics(PooledGraphics gg)
    {
        output = gg;
        scaleX = 1.0;
        scaleY = 1.0;
        clipDepth = 0;
        // The scale was just reset to 1, so the full offset is subtracted: width 1000, offsetX 100
        // and insetLeft 20 leave 880.
        double width = output.width - markTransformChanged() - output.insetLeft;
        // The vertical extent also loses the output depth: height 800, offsetY 50, insetTop 10 and
        // depth 40 leave 700.
        double height = output.height - markClipChanged() - output.insetTop - output.getDepth();


        // The base setShape is called directly, so no state is begun and no clip path is written
        // during construction, and stateSaved stays false.
        super.setShape(new Rectangle2D.Double(0, 0, width, height));

        if (output.writer == null)
        {
            output.writer = new ByteWriter();
        }        
        // Pushes the inherited font to output, where its size is multiplied by 15.
        setFont(getFont());
    }


	/**
	 * Returns output.offsetX divided by the current scaleX, truncated toward zero: offsetX 30 at
	 * scaleX 2 gives 15. Callers that want the raw offset set scaleX to 1 first.
	 */
	private final int markTransformChanged() 
	{
		int pos=(int)(output.offsetX/scaleX);
		
		return pos;
	}

	/**
	 * Same rule as markTransformChanged for the vertical offset: offsetY divided by scaleY,
	 * truncated.
	 */
	private final int markClipChanged() 
	{
		int pos=(int)(output.offsetY/scaleY);
		
		return pos;
	}

    /**
     * Strokes the outline of a Shape using the settings of the current Graphics2D state.
     * 
     * @param s the Shape to be drawn
     * @see java.awt.Shape
     */
    public final void draw(Shape s)
    {
        // The scale is forced to 1 while converting, so the offsets are added undivided, and is
        // restored right after. The same pattern recurs in fill, setShape, setClip and the image
        // and text methods.
        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;    
        PathList list = PathPoint.fromShape(getTransform().createTransformedShape(s), markTransformChanged(), markClipChanged(), false);
        scaleX=tmpx;
        scaleY=tmpy;
        Stroke strokeFromG2D;
        // Any non-null stroke is turned into its outline and filled, so the stroke shape picks up
        // the current paint and transform through fill.
        if ((strokeFromG2D=getStroke()) != null)
        {

            // The untransformed shape is stroked here; fill applies the current transform
            // afterwards.
            Shape shape = strokeFromG2D.createStrokedShape(s);
            GeneralPath path = new GeneralPath(shape);
            // Non-zero winding keeps places where the stroke outline overlaps itself, such as
            // sharp joins, filled instead of cancelling out.
            path.setWindingRule(GeneralPath.WIND_NON_ZERO);
            fill(path);
            return;
        }
        
        Paint paintFromG2D = getPaint();
        
        int ccColor = 0;
        if (paintFromG2D != null && paintFromG2D instanceof Color)
        {
            ccColor = RDC.toCcColor((Color) paintFromG2D);
            // A result of -1 is replaced by 0, so the color passed on is never -1.
            if(ccColor==-1) {
                ccColor=0;
            }
        }
        
        if (!(strokeFromG2D instanceof BasicStroke) && strokeFromG2D != null)
        {
            output.drawPath(output.writer, list, ccColor, output.lineWidth(1, 1));
            return;
        }

        if (strokeFromG2D == null)
        {
            if (getColor() == null)
            {
                output.strokePath(output.writer, list, Color.black, 10.0, null, 1.0f);
                return;
            }

            output.strokePath(output.writer, list, null, 10.0, null, 1.0f);
            return;
        }

        BasicStroke basicStroke = (BasicStroke) strokeFromG2D;

        double lineWidth = (basicStroke.getLineWidth() * 15) - 10;

        if (lineWidth <= 0)
        {
            lineWidth = 5.0;
        }

        if (getColor() == null)
        {
            output.strokePath(output.writer, list, Color.black, lineWidth, basicStroke.getDashArray(), basicStroke.getDashPhase());
            return;
        }
        output.strokePath(output.writer, list, null, lineWidth, basicStroke.getDashArray(), basicStroke.getDashPhase());
    }

    /**
     * Fills the interior of a Shape using the settings of the current Graphics2D state.
     * 
     * @param s the Shape to be filled
     * @see java.awt.Shape
     */
    public final void fill(Shape s)
    {
        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;            
        PathList list = PathPoint.fromShape((getTransform().createTransformedShape(s)), markTransformChanged(), markClipChanged(), true);
        scaleX=tmpx;
        scaleY=tmpy;            
        // The winding rule comes from the shape as given; transforming a shape does not change it.
        PathIterator pi = s.getPathIterator(null);
        int rulepath = pi.getWindingRule();
        
        Paint paintFromG2D = getPaint();
        
        int ccColor = 0;
        if (paintFromG2D != null)
        {
            if (paintFromG2D instanceof Color)
            {
                ccColor = RDC.toCcColor((Color) paintFromG2D);
            }
            else if (paintFromG2D instanceof TexturePaint)
            {
                TexturePaint texturePaint = (TexturePaint) paintFromG2D;
                BufferedImage bufferedImage = texturePaint.getImage();
                Rectangle2D rectangle2D = texturePaint.getAnchorRect();
                // Defaults to the anchor rectangle origin and is replaced below when the path
                // starts with a point of type 0. The texture size is always the anchor rectangle
                // size.
                double x = rectangle2D.getX();
                double y = rectangle2D.getY();
                PathPoint firstPoint = list.get(0);
                
                // anchor the texture at the first point of the path
                if (firstPoint.type==0) 
                {
                    x=firstPoint.x;
                    y=firstPoint.y;
                }
                output.drawTexture(bufferedImage, x,y, rectangle2D.getWidth(), rectangle2D.getHeight());
                output.fillPath(output.writer, list, rulepath);
                return;
            }
            else if (paintFromG2D instanceof GradientPaint)
            {
                GradientPaint gradientPaint=(GradientPaint)paintFromG2D;
                boolean cyclic=gradientPaint.isCyclic();
                float[] colorA=gradientPaint.getColor1().getRGBColorComponents(null);
                float[] colorB=gradientPaint.getColor2().getRGBColorComponents(null);
                // Gradient end points go through the same mapping as image and text positions:
                // point (10, 4) with offsets 100 and 50 at scale 1 gives (250, 110).
                Point2D pointA=getTransform().transform(gradientPaint.getPoint1(), null);
                Point2D pointB=getTransform().transform(gradientPaint.getPoint2(), null);
                scaleX=1;
                scaleY=1;
                double xa=pointA.getX()*15+markTransformChanged();
                double ya=pointA.getY()*15+markClipChanged();
                double xb=pointB.getX()*15+markTransformChanged();
                double yb=pointB.getY()*15+markClipChanged();
                scaleX=tmpx;
                scaleY=tmpy;
                // Cyclic gradients are only reported. No gradient is set, and the path is still
                // filled below.
                if (cyclic) {
                    unsupported("PS: GradientPaint Cyclic");
                } else {
                    output.setGradient(colorA, colorB, xa,ya, xb,yb);
                }
                output.fillPath(output.writer, list, rulepath);
                return;
            }
        }
        else
        {
            // When no paint is set, the plain color is used; if converting it throws, ccColor
            // stays 0.
            try
            {
                ccColor = RDC.toCcColor(getColor());
            }
            catch (Exception e)
            {

            }
        }        
        output.fillPathColor(output.writer, list, rulepath, ccColor);
    }


    /**
     * Sets the current clip size.
     * 
     * @param shape the current clip
     * 
     */

    public final void setShape(Shape shape)
    {
    	// The base clip is updated before any output is written.
    	super.setShape(shape);
        // Marks the instance as live so that dispose will end the clip state opened here.
        disposed=false;
        // At most one clip state is open at a time. The previous one is ended before a new one
        // begins, so beginState and endState stay paired. Two calls in a row take clipDepth from 0
        // to 1, then back to 0 and up to 1.
        if (stateSaved)
        {
            restoreState();
        }
        stateSaved = true;
        output.beginState(output.writer);
        clipDepth++;
        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;            
        PathList list = PathPoint.fromShape(shape, markTransformChanged(), markClipChanged(), true);
        scaleX=tmpx;
        scaleY=tmpy;            
        // Clip paths are always written with non-zero winding, whatever the shape's own rule.
        output.clipPath(output.writer, list, GeneralPath.WIND_NON_ZERO);

    }


    /**
     * True while the state begun by the last clip change has not been ended.
     */
    private boolean stateSaved=false;
    /**
     * Intersects the current clip with the interior of the specified Shape and sets the clip to the resulting intersection.
     * 
     * @param s the Shape for intersection with the current clip
     */
    public final void clip(Shape s)
    {
    	super.clip(s);

        if (stateSaved)
        {
            // restoreState returns without ending the state when clipDepth is 0 or less. Raising
            // it to 1 makes sure the open state is ended.
            if (clipDepth <= 0)
                clipDepth = 1;
            restoreState();
        }
        stateSaved = true;
        output.beginState(output.writer);
        clipDepth++;
        // The clip is read back from the base after the intersection, so the written path is the
        // combined clip, not s alone.
        Shape clipShape = getClipShape();
        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;
        PathList list = PathPoint.fromShape(clipShape, markTransformChanged(), markClipChanged(), true);
        scaleX=tmpx;
        scaleY=tmpy;
        output.clipPath(output.writer, list, GeneralPath.WIND_NON_ZERO);
    }

    /**
     * Sets the current clip to the specified Shape.
     * 
     * @param shape the new clip
     * @see #getClip()
     */
    public final void setClip(Shape shape)
    {
    	super.setClip(shape);

        if (stateSaved)
        {
            // Same guard as in clip, so an open state is always ended before the new clip begins.
            if (clipDepth <= 0)
                clipDepth = 1;
            restoreState();
        }
        stateSaved = true;
        output.beginState(output.writer);
        clipDepth++;
        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;            
        PathList list = PathPoint.fromShape(getClipShape(), markTransformChanged(), markClipChanged(), true);
        scaleX=tmpx;
        scaleY=tmpy;            
        output.clipPath(output.writer, list, GeneralPath.WIND_NON_ZERO);
    }

    /**
     * Each call lowers clipDepth by one while it is positive. The output state is ended only once
     * per saved state, since stateSaved is cleared here.
     */
    private void restoreState()
    {
        if (clipDepth <= 0)
            return;
        clipDepth--;
        if (!stateSaved)
            return;
        stateSaved = false;
        output.endState(output.writer);
    }

    public final void setColor(Color c)
    {
        super.setColor(c);
        
        output.setColor(c);
    }

    /**
     * Renders the image, applying a transform from image space into user space before drawing.
     */
    public final boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
    {
        output.beginState(output.writer);

        AffineTransform userXform = xform;
        xform = new AffineTransform(getTransform());
        xform.concatenate(userXform);
        
        // The image origin is mapped to device space. This point, scaled by 15 and shifted by the
        // offsets, replaces the translation part of the matrix.
        Point2D point = xform.transform(new Point2D.Double(0, 0), null);

        double matrix[] = new double[6];
		{
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 1;
			matrix[4] = 0;
			matrix[5] = 0;
		}
        xform.getMatrix(matrix);

        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;  
        // With offsets 40 and 60, an origin at (2, 3) becomes the translation (70, 105).
        matrix[4] = point.getX()*15+markTransformChanged();
        matrix[5] = point.getY()*15+markClipChanged();
        scaleX=tmpx;
        scaleY=tmpy;            


        output.transformMatrix(output.writer, matrix);
        // The position is already in the matrix, so pixels are drawn at 0, 0; a 100 by 50 image is
        // given the size 1500 by 750.
        boolean ret = drawPixels(img, 0, 0, (img.getWidth(obs) * 15), (img.getHeight(obs) * 15), null);
        output.endState(output.writer);
        return ret;
    }

    /**
     * Draws a BufferedImage with a filtering transform.
     */
    public final void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
    {
        // A null destination makes the op create a new image, which is then drawn through a
        // translation-only transform.
        BufferedImage bufferedImage = op.filter(img, null);

        drawImage(bufferedImage, new AffineTransform(1, 0, 0, 1, x, y), null);

    }

    /**
     * Renders a RenderedImage, applying a transform from image space into user space before drawing.
     */
    public final void drawRenderedImage(RenderedImage img, AffineTransform xform)
    {

    }

    /**
     * Renders a RenderableImage, applying a transform from image space into user space before drawing.
     */
    public final void drawRenderableImage(RenderableImage img, AffineTransform xform)
    {

    }

    public final void setFont(Font f)
    {
        super.setFont(f);

        // A null font is accepted by the base, while output keeps its previous font.
        if (f == null)
            return;

        Font valueToApply = null;

        String fontName = f.getName();

        // Names with these prefixes are taken from FontMetricsPool and any other from output. A
        // 10-point font is requested at size 150.
        if (fontName.startsWith("fHelvetica") || fontName.startsWith("fTimes") || fontName.startsWith("fCourier"))
        {
            valueToApply = FontMetricsPool.getFont(fontName, f.getStyle(), (f.getSize() * 15));
        }
        else
        {
            valueToApply = output.findFont(fontName, f.getStyle(), f.getSize() * 15);
        }

        output.setFont(valueToApply);
    }

    /**
     * Draws the text given by the specified string, using the current text attribute state, at the specified position in the user space.
     */
    public final void drawString(String s, int x, int y)
    {
        drawString(s, (float) x, (float) y);
    }

    /**
     * Draws the text given by the specified string, using the current text attribute state, at the specified position in the user space.
     */
    public final void drawString(String s, float x, float y)
    {
        output.beginState(output.writer);

        // Without a base font, the font held by output is adopted.
        if (getFont() == null)
        {
            setFont(output.getFont());
        }

        // Output gets the base color only when it has none of its own.
        if (output.getColor() == null)
        {
            output.setColor(getColor());
        }
        
        Point2D.Double point = new Point2D.Double(x, y);
        Point2D point2 = getTransform().transform(point, null);
    
        

        double matrix[] = new double[6];
		{
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 1;
			matrix[4] = 0;
			matrix[5] = 0;
		}
        getTransform().getMatrix(matrix);

        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;  
        matrix[4] = point2.getX()*15+markTransformChanged();
        matrix[5] = point2.getY()*15+markClipChanged();
        scaleX=tmpx;
        scaleY=tmpy;            

        output.transformMatrix(output.writer, matrix);
        // The position is carried by the matrix, so the text is drawn at 0, 0.
        output.drawText(s, 0, 0, true);        
        output.endState(output.writer);
    }

    /**
     * Renders the text of the specified iterator applying its attributes in accordance with the specification of the TextAttribute class.
     */
    public final void drawString(AttributedCharacterIterator iterator, int x, int y)
    {
        drawString(iterator, (float) x, (float) y);

    }

    /**
     * Renders the text of the specified iterator applying its attributes in accordance with the specification of the TextAttribute class.
     */
    public final void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        
    }

    /**
     * Renders the text of the specified GlyphVector using Graphics2D rendering attributes.
     */
    public final void drawGlyphVector(GlyphVector g, float x, float y)
    {
        // Glyphs are written as filled outlines, so text drawn this way uses the current paint
        // rather than a font on output.
        fill(g.getOutline(x, y));

    }

    /**
     * Overlays the current transform in the Graphics2D state with an AffineTransform.
     * 
     * @param transform the AffineTransform object
     * @see #getTransform
     * @see java.awt.Graphics2D
     */
    public final void transform(AffineTransform transform)
    {
        double localScaleX = transform.getScaleX();
        double localScaleY = transform.getScaleY();

        // scaleX and scaleY take the scale of the transform passed in, not its product with the
        // current one. With a current scale of 2 and a transform with scale 3, scaleX ends up at
        // 3.
        if (localScaleX != scaleX || localScaleY != scaleY)
        {
            scaleX=localScaleX;
            scaleY=localScaleY;            
        }

        super.transform(transform);

    }

    /**
     * Assigns the current transform in the Graphics2D state with an AffineTransform.
     * 
     * @param transform the AffineTransform object
     * @see #getTransform
     * @see java.awt.Graphics2D
     */
    public final void setTransform(AffineTransform transform)
    {
        double localScaleX = transform.getScaleX();
        double localScaleY = transform.getScaleY();

        // The scale fields follow the diagonal entries of the new matrix.
        scaleX=localScaleX;
        scaleY=localScaleY;

        super.setTransform(transform);
    }

    /**
     * Overlays the current transform in the Graphics2D state with a translation transform.
     * 
     * @param tx the translation transform
     * @param ty the translation transform
     */
    public final void translate(int tx, int ty)
    {
        super.translate(tx, ty);
    }

    /**
     * Overlays the current transform in the Graphics2D state with a translation transform.
     * 
     * @param tx the translation transform
     * @param ty the translation transform
     */
    public final void translate(double tx, double ty)
    {
        super.translate(tx, ty);
    }

    /**
     * Overlays the current transform in the Graphics2D state with a rotation transform.
     * 
     * @param theta the angle of the rotation transform
     */
    public final void rotate(double theta)
    {
        super.rotate(theta);
    }

    /**
     * Overlays the current transform in the Graphics2D state with the rotation transform.
     * 
     * @param theta the angle of the rotation transform
     * @param x the x coordinate of the origin of the rotation
     * @param y the y coordinate of the origin of the rotation
     */
    public final void rotate(double theta, double x, double y)
    {
        super.rotate(theta, x, y);
    }

    /**
     * Scales the current transform with the scale factors.
     * 
     * @param x the scale factor along the x axis
     * @param y the scale factor along the y axis
     */
    public final void scale(double x, double y)
    {
        // As with transform, the fields hold only the factors of this call.
        scaleX = x;
        scaleY = y;
        super.scale(x, y);

    }

    /**
     * Shears the current transform with the shear factors.
     * 
     * @param shx the shear factor along the x axis
     * @param shy the shear factor along the y axis
     */
    public final void shear(double shx, double shy)
    {
        super.shear(shx, shy);
    }

    /**
     * Creates a new Graphics object based on the current Graphics object. The new Graphics object has the same transform, Paint, Font, and Color attributes as the current
     * Graphics object.
     * 
     * @return a new graphics context that is a copy of this graphics context.
     */
    public final Graphics create()
    {
        try
        {           
            // The clone starts from the current clip through setShape, which also marks it as not
            // disposed and begins a state.
            CcGraphics clone = (CcGraphics)clone();
            clone.stateSaved = false;
            clone.setShape(getShape());
            return clone;
        }
        catch (Exception e)
        {
            // Any failure, including a refused clone, surfaces as an unchecked exception carrying
            // only the text of the cause.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Copies an area of the component by a distance specified by dx and dy.
     * 
     * @param x the x coordinate of the source rectangle.
     * @param y the y coordinate of the source rectangle.
     * @param width the width of the source rectangle.
     * @param height the height of the source rectangle.
     * @param dx the horizontal distance to copy the pixels.
     * @param dy the vertical distance to copy the pixels.
     */
    public final void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        ReportViewerSupport
                .logError("JavaBean: Unsupported Graphics function: copyArea(int x, int y, int width, int height, int dx, int dy)");

    }

    /**
     * Draws a line, using the current color, between the points <code>(x1,&nbsp;y1)</code> and <code>(x2,&nbsp;y2)</code> in this graphics context's coordinate system.
     */
    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        draw(new Line2D.Double(x1, y1, x2, y2));
    }

    /**
     * Draws the outline of the specified rectangle.
     */
    public final void drawRect(int x, int y, int width, int height)
    {
        draw(new Rectangle2D.Double(x, y, width, height));
    }

    /**
     * Fills the specified rectangle.
     */
    public final void fillRect(int x, int y, int width, int height)
    {
        fill(new Rectangle2D.Double(x, y, width, height));
    }

    /**
     * Draws an outlined round-cornered rectangle using this graphics context's current color.
     */
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        // The bitwise or is positive only when at least one arc size is positive and neither is
        // negative. Arcs 0 and 4 give 4 and a rounded shape; -1 and 4 give a negative value and a
        // plain rectangle.
        if ( (arcWidth | arcHeight) > 0)
        {
            draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
        }
        else
        {
            drawRect(x, y, width, height);
        }
    }

    /**
     * Fills the specified rounded corner rectangle with the current color.
     */
    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        if ( (arcWidth | arcHeight) > 0)
        {
            fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
        }
        else
        {
            fillRect(x, y, width, height);
        }
    }

    /**
     * Draws the outline of an oval.
     */
    public final void drawOval(int x, int y, int width, int height)
    {
        draw(new Ellipse2D.Double(x, y, width, height));
    }

    /**
     * Fills an oval bounded by the specified rectangle with the current color.
     */
    public final void fillOval(int x, int y, int width, int height)
    {
        fill(new Ellipse2D.Double(x, y, width, height));
    }

    /**
     * Draws the outline of a circular or elliptical arc covering the specified rectangle.
     */
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    /**
     * Fills an arc covering the specified rectangle.
     */
    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    /**
     * Callers guarantee that nPoints is at least 1 and that both arrays hold that many entries. A
     * single point yields a bare moveTo with no segment and no closing, whatever close says.
     */
    private static Shape buildPolyPath(int[] xPoints, int[] yPoints, int nPoints, boolean close)
    {
        GeneralPath generalPath = new GeneralPath();
        if (nPoints == 1)
        {
            generalPath.moveTo(xPoints[0], yPoints[0]);
        }
        else
        {
            for (int i = 0; i < nPoints; i++)
            {
                int x1 = xPoints[i];
                int y1 = yPoints[i];
                if (i < (nPoints - 1))
                {
                    int x2 = xPoints[i + 1];
                    int y2 = yPoints[i + 1];
                    // Appending with connect set joins each segment to the previous one, so n
                    // points give one subpath of n - 1 lines.
                    generalPath.append(new Line2D.Double(x1, y1, x2, y2), true);
                }
            }
            if (close)
            {
                generalPath.closePath();
            }
        }
        return generalPath;
    }

    /**
     * Draws a sequence of connected lines defined by arrays of x and y coordinates.
     */
    public final void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        if (nPoints < 1)
            return;
        // Arrays shorter than nPoints draw nothing instead of throwing.
        if (xPoints.length < nPoints || yPoints.length < nPoints)
        {

            return;
        }
        draw(buildPolyPath(xPoints, yPoints, nPoints, false));
    }

    /**
     * Draws a closed polygon defined by arrays of x and y coordinates.
     */
    public final void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        if (nPoints < 1)
            return;
        if (xPoints.length < nPoints || yPoints.length < nPoints)
        {

            return;
        }
        draw(buildPolyPath(xPoints, yPoints, nPoints, true));
    }

    /**
     * Fills a closed polygon defined by arrays of x and y coordinates.
     */
    public final void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        if (nPoints < 1)
            return;
        if (xPoints.length < nPoints || yPoints.length < nPoints)
        {
            return;
        }
        fill(buildPolyPath(xPoints, yPoints, nPoints, true));

    }

    public final boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        return drawImage(img, x, y, (int) img.getWidth(observer), (int) img.getHeight(observer), observer);
    }

    public final boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
    {
        return drawImageScaled(img, x, y, width, height, null);
    }

    private boolean drawImageScaled(Image img, int x, int y, int width, int height, Color bgColor)
    {
        output.beginState(output.writer);
        Point2D.Double point = new Point2D.Double(x, y);
        Point2D point2 = getTransform().transform(point, null);

        double matrix[] = new double[6];
		{
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 1;
			matrix[4] = 0;
			matrix[5] = 0;
		}
        getTransform().getMatrix(matrix);

        double tmpx=scaleX;
        double tmpy=scaleY;
        scaleX=1;
        scaleY=1;           
        matrix[4] = point2.getX()*15+markTransformChanged();
        matrix[5] = point2.getY()*15+markClipChanged();
        scaleX=tmpx;
        scaleY=tmpy;            

        output.transformMatrix(output.writer, matrix);
        // The size is scaled by 15: a 40 by 30 area is given as 600 by 450.
        boolean ret = drawPixels(img, 0, 0, width * 15, height * 15, bgColor);
        output.endState(output.writer);
        return ret;
    }

    /**
     * Draws a scaled image that is filtered with a background color.
     */
    public final boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
    {
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }
    
    /**
     * Draws a scaled image that is filtered with a background color.
     */
    public final boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
    {
        Color oldColor = getColor();
        // The area is first filled with bgcolor, and the image is then blended against the same
        // color. The previous color is restored on output as well, since setColor forwards to it.
        setColor(bgcolor);
        fillRect(x, y, width, height);
        boolean ret = drawImageScaled(img, x, y, width, height, bgcolor);
        setColor(oldColor);

        return ret;
    }

    /**
     * Draws as much of the specified image as is currently available.
     */
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
    {

        // The third and fourth arguments are the distances from sx2 and sy2 to the image's right
        // and bottom edges: a 100-pixel-wide image with sx2 at 70 gives 30.
        Image cropImage = ReportViewerSupport.cropImage(img, sx1, sy1, img.getWidth(observer) - sx2, img.getHeight(observer) - sy2);

        return drawImage(cropImage, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
    }

    /**
     * Draws a highly optimized scaled image that is filtered with a background color.
     */
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
    {
        Color oldColor = getColor();
        setColor(bgcolor);
        fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
        Image cropImage = ReportViewerSupport.cropImage(img, sx1, sy1, img.getWidth(observer) - sx2, img.getHeight(observer) - sy2);

        boolean ret = drawImageScaled(cropImage, dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor);
        setColor(oldColor);
        return ret;
    }

    private boolean drawPixels(Image img, int x, int y, int width, int height, Color bgcolor)
    {
        // The shared static panel serves only as the observer for the image size.
        int iW = img.getWidth(comp);
        int iH = img.getHeight(comp);

        // forceRGB makes the pixels default ARGB ints, which the cast below relies on.
        PixelGrabber pgImg = new PixelGrabber(img, 0, 0, iW, iH, true);

        try
        {
            pgImg.grabPixels();
        }
        catch (InterruptedException e)
        {
            // After an interruption, drawing continues with whatever pixels were grabbed.
            ReportViewerSupport.logWarning("interrupted waiting for pixels!");
        }

        if ( (pgImg.getStatus() & ImageObserver.ABORT) != 0)
        {
            ReportViewerSupport.logWarning("image fetch aborted or errored");
        }

        // A negative size tells PixelGrabber to use the image's own size, which is read back here
        // after grabbing.
        if (iW < 0 || iH < 0)
        {
            iW = pgImg.getWidth();
            iH = pgImg.getHeight();
        }

        int[] pixelData = (int[]) pgImg.getPixels();

        if (pixelData.length != iW * iH)
        {
            ReportViewerSupport.logWarning("invalid image size " + pixelData.length);
        }

        byte[] alpha = null;

        // Three bytes per pixel in red, green, blue order: a 4 by 2 image takes 24 bytes.
        byte[] rgb = new byte[iW * iH * 3];
        int counter = 0;

        if (bgcolor != null)
        {

            int bgRed = bgcolor.getRed();
            int bgGreen = bgcolor.getGreen();
            int bgBlue = bgcolor.getBlue();

            for (int ii = 0; ii < pixelData.length; ii++)
            {

                int maskColor = (pixelData[ii] >> 24) & 0xFF;

                // Alpha below 20 is treated as fully transparent and 250 and above as opaque.
                // Values in between are blended with the background.
                if (maskColor < 20)
                {
                    rgb[counter++] = (byte)bgRed;
                    rgb[counter++] = (byte)bgGreen;
                    rgb[counter++] = (byte)bgBlue;
                }
                else
                {
                    int r1 = (pixelData[ii] >> 16) & 0xFF;
                    int g1 = (pixelData[ii] >> 8) & 0xFF;
                    int b1 = (pixelData[ii]) & 0xFF;

                    if (maskColor < 250)
                    {
                        rgb[counter++] = blend(bgRed, r1, maskColor);
                        rgb[counter++] = blend(bgGreen, g1, maskColor);
                        rgb[counter++] = blend(bgBlue, b1, maskColor);
                    }
                    else
                    {
                        rgb[counter++] = (byte)r1;
                        rgb[counter++] = (byte)g1;
                        rgb[counter++] = (byte)b1;
                    }
                }
            }
        }

        else

        {
            alpha = new byte[iW * iH];

            for (int ii = 0; ii < pixelData.length; ii++)
            {

                alpha[ii] = (byte) ( (pixelData[ii] >> 24) & 0xFF);

                // fully transparent pixels become white
                if (alpha[ii] == 0)
                {
                    pixelData[ii] = 0xFFFFFFFF;
                }

                // Pixels with any non-zero alpha keep their own color, unblended.
                rgb[counter++] = (byte) ( (pixelData[ii] >> 16) & 0xFF);
                rgb[counter++] = (byte) ( (pixelData[ii] >> 8) & 0xFF);
                rgb[counter++] = (byte) ( (pixelData[ii]) & 0xFF);
            }
        }

        // Only the RGB bytes are passed; position and size come from the caller.
        return output.drawImageData(img, x, y, width, height, rgb);
    }

    // Alpha blending of a foreground over a background color component
    private static byte blend(int back, int fore, int alpha)
    {
        // Alpha 0 gives the background and 255 the foreground; back 255, fore 0 and alpha 128 give
        // 127. Results up to 255 keep their bit pattern in the byte but read as negative above
        // 127.
        byte blend = (byte) ( (back * (0xFF - alpha) + fore * alpha) / 0xFF);
        return blend;
    }

    protected final void beforeTransform(AffineTransform m)
    {

    }

    protected final void afterTransform(AffineTransform m)
    {

		{
			double[] matrix = new double[6];

			m.getMatrix(matrix);
		}
    }


    public final void finalize()
    {
        skipRestore=false;
    }
    
    private boolean disposed=true;
    
    public final void dispose()
    {
        // The transform is reset through the base, so scaleX and scaleY keep their values. This
        // happens even on an already disposed instance.
        super.setTransform(new AffineTransform());
        // disposed starts true and only setShape clears it, so an instance that never had a clip
        // set only resets its transform.
        if (disposed) return;
        if (skipRestore) {
            skipRestore=false;
        } else {
            // Both calls lower clipDepth, but only the first can end the saved state. From depth 2
            // with a saved state, the first call ends it and leaves 1, and the second leaves 0.
            restoreState();
            restoreState();
        }
        stateSaved=false;
        disposed=true;
    }

}
