package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.ContentStream;
import com.inet.report.renderer.pdf.model.ExponentialFunction;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PdfAxialShading;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFunction;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfRadialShading;
import com.inet.report.renderer.pdf.model.PdfShadingPattern;
import com.inet.report.renderer.pdf.model.PdfTilingPattern;
import com.inet.report.renderer.pdf.model.RepeatedFunction;
import com.inet.report.renderer.pdf.model.StitchingFunction;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * The current state of graphics engine. These are the values of font, color,
 * images, patterns, etc.
 */
public class GraphicsState {

    private GraphicsState parent;

    private PdfDocument context;

    private PdfPage document;

    private String patternName;

    private int color;

    private short fontIndex;

    private AffineTransform transform = new AffineTransform();

    private Area clip;

    private ContentStream.CapStyle lineCap;

    private ContentStream.JoinStyle lineJoin;

    private double lineWidth;

    private float[] dashArray;

    private float dashPhase;

    /**
     * Create a simple graphic state with default values.
     */
    public GraphicsState() {
    }

    /**
     * Create a graphic state with given parent. The instance is initilized
     * using the given template, document and context.
     * 
     * @param document the page document that will use this state and report
     *            state session.
     * @param parent the graphic state of the parent of this state.
     * @param template an existing graphic state that will be copied.
     */
    public GraphicsState( PdfPage document, GraphicsState parent, GraphicsState template ) {
        this.document = document;
        this.context = document.getContext();
        this.parent = parent;
        copyFrom( template );
    }

    /**
     * Apply the difference of this state and the other state, assuming the
     * other state is modified. Only parameters selected by the mask are
     * considered.
     * 
     * @param other The current document state.
     * @param content The concrete output to write the difference to.
     * @param mask The mask to select which parameters to use.
     */
    public void applyTo( GraphicsState other, ContentStream content, int mask ) {
        boolean clipChanged = !transform.equals( other.transform )
                || ( clip == null && other.clip != null ) || ( clip != null && !clip.equals( other.clip ) );

        if( (clipChanged) ) {
            content.restoreState(); // Undo the old clip
            content.saveState();
            clipChanged = true;
            copyFrom( parent ); // Restore state of last 'q'
        }

        if( (clipChanged) ) {
            transform.setTransform( other.transform );
            content.transform( transform );
        }

        if( clipChanged ) {
            clip = other.clip;
            if( clip != null ) {
                content.addPath( clip );
                content.clip();
                content.endPath();
            }
        }

        if( (mask & 1) != 0 ) {
            if( other.patternName == null ) {
                if( color != other.color || patternName != null ) {
                    color = other.color;
                    patternName = null;
                    content.setStrokeColor( color );
                    content.setFillColor( color );
                }
                if( fontIndex != other.fontIndex ) {
                    fontIndex = other.fontIndex;
                    if( !context.getSettings().isEncrypted() ) {
                        content.setAlphaState( document.getResources().getAlphaState( fontIndex ) );
                    }
                }
            } else if( patternName != other.patternName ) {
                patternName = other.patternName;
                content.setPattern( patternName );
            }
        }

        if( (mask & 2) != 0 ) {
            if( lineWidth != other.lineWidth ) {
                lineWidth = other.lineWidth;
                content.setLineWidth( lineWidth );
            }

            if( lineCap != other.lineCap ) {
                lineCap = other.lineCap;
                content.setLineCap( lineCap );
            }

            if( lineJoin != other.lineJoin ) {
                lineJoin = other.lineJoin;
                content.setLineJoin( lineJoin );
            }

            if( !Arrays.equals( dashArray, other.dashArray ) || dashPhase != other.dashPhase ) {
                dashArray = other.dashArray;
                dashPhase = other.dashPhase;
                content.setDash( dashPhase, dashArray );
            }
        }
    }

    /**
     * Replace the current clip by given shape.
     * 
     * @param clip the shape to replace the current clip, can be null to reset
     *            the clip
     */
    public void setClip( @Nullable Shape clip ) {
        this.clip = clip == null ? null : new Area( clip );
    }

    /**
     * Merge the current clip with the given. Only the intersection fo both
     * shapes is a valid clip.
     * 
     * @param clip the shape to be merged in the current clip. Must not be null.
     */
    public void clip( Shape clip ) {
        Area newClip = new Area( clip );
        if( this.clip != null ) {
            newClip.intersect( this.clip );
        }
        this.clip = newClip;
    }
    
    /**
     * Replace the current transformation with the given transformation. The
     * current clip is mapped into the new coordinate space.
     * 
     * @param afn the new transformation, not null
     */
    public void transform( AffineTransform afn ) {
        if( clip != null ) {
            try {
                Area newClip = new Area( clip );
                AffineTransform inverse = afn.createInverse();
                inverse.concatenate( transform );
                newClip.transform( inverse );
                clip = newClip;
            } catch( NoninvertibleTransformException e ) {
                throw new RuntimeException( "Transformation matrix is non-invertable: " + afn );
            }
        }
        this.transform.setTransform( afn );
    }

    /**
     * @param red
     * @param green
     * @param blue
     * @param alpha the alpha value of the color
     */
    public void setColor( int red, int green, int blue, int alpha ) {
        color = red | green << 8 | blue << 16;
        fontIndex = (short)alpha;
        patternName = null;
    }

    /**
     * @param paint
     * @param composite
     */
    public void setPaint( Paint paint, Composite composite ) {
        if( paint instanceof Color ) {
            Color col = (Color)paint;
            int alpha = col.getAlpha();
            if( composite instanceof AlphaComposite ) {
                alpha *= ( (AlphaComposite)composite ).getAlpha();
            }
            setColor( col.getRed(), col.getGreen(), col.getBlue(), alpha);
        } else if( paint instanceof GradientPaint ) {
            GradientPaint gp = (GradientPaint)paint;
            PdfFunction colorFunction = new ExponentialFunction( context, gp.getColor1(), gp.getColor2() );
            Point2D p1 = gp.getPoint1();
            Point2D p2 = gp.getPoint2();
            checkOpaque( gp.getColor1(), gp.getColor2() );
            if( gp.isCyclic() ) {
                colorFunction = new RepeatedFunction( context, colorFunction, 64 );
                double dx = ( p2.getX() - p1.getX() ) * 64;
                double dy = ( p2.getY() - p1.getY() ) * 64;
                double ex = ( p2.getX() - p1.getX() ) * 0.5;
                double ey = ( p2.getY() - p1.getY() ) * 0.5;
                PdfAxialShading shading = new PdfAxialShading( context, p1.getX() - dx + ex, p1.getY() - dy + ey, p2.getX() + dx + ex, p2.getY()
                        + dy + ey, colorFunction );
                shading.setDomain( -64, 64 );
                patternName = document.addPattern( new PdfShadingPattern( context, transform, shading ) );
            } else {
                PdfAxialShading shading = new PdfAxialShading( context, p1.getX(), p1.getY(), p2.getX(), p2.getY(), colorFunction );
                patternName = document.addPattern( new PdfShadingPattern( context, transform, shading ) );
            }
        } else if( paint instanceof LinearGradientPaint ) {
            LinearGradientPaint lgp = (LinearGradientPaint)paint;
            float[] fractions = lgp.getFractions();
            Point2D p1 = lgp.getStartPoint();
            Point2D p2 = lgp.getEndPoint();
            Color[] col = lgp.getColors();
            checkOpaque(col);
            PdfFunction[] tokens = new PdfFunction[fractions.length - 1];
            float[] bounds = new float[fractions.length - 2];
            for( int i = 1; i < fractions.length; i++ ) {
                if( i != fractions.length - 1 ) {
                    bounds[i - 1] = fractions[i];
                }
                tokens[i - 1] = new ExponentialFunction( context, col[i - 1], col[i] );
            }
            PdfFunction colorFunction = new StitchingFunction( context, tokens, bounds );
            PdfAxialShading shading = new PdfAxialShading( context, p1.getX(), p1.getY(), p2.getX(), p2.getY(), colorFunction );
            patternName = document.addPattern( new PdfShadingPattern( context, transform, shading ) );
        } else if( paint instanceof RadialGradientPaint ) {
            RadialGradientPaint rgp = (RadialGradientPaint)paint;
            float[] fractions = rgp.getFractions();
            Color[] col = rgp.getColors();
            checkOpaque(col);
            PdfFunction[] tokens = new PdfFunction[fractions.length - 1];
            float[] bounds = new float[fractions.length - 2];
            for( int i = 1; i < fractions.length; i++ ) {
                if( i != fractions.length - 1 ) {
                    bounds[i - 1] = fractions[i];
                }
                tokens[i - 1] = new ExponentialFunction( context, col[i - 1], col[i] );
            }
            PdfFunction colorFunction = new StitchingFunction( context, tokens, bounds );
            Point2D center = rgp.getCenterPoint();
            if( !rgp.getCenterPoint().equals( rgp.getFocusPoint() )) {
                PdfGraphics2D.unsupportedOperation( "Radial gradient with centerPoint != focusPaint are not supported" );
            }
            PdfRadialShading shading = new PdfRadialShading( context, center.getX(), center.getY(), 0, center.getX(), center.getY(), rgp.getRadius(), colorFunction );
            patternName = document.addPattern( new PdfShadingPattern( context, transform, shading ) );
        } else if( paint instanceof TexturePaint ) {
            TexturePaint tp = (TexturePaint)paint;
            ImageXObject image = new ImageXObject( context, tp.getImage() );
            document.addImage( image );
            Rectangle2D anchor = tp.getAnchorRect();
            double dpi = 0.75;  // pixels to PDF points
            double x = anchor.getX() * dpi + transform.getTranslateX();
            double y = -anchor.getY() * dpi + transform.getTranslateY();
            double width = anchor.getWidth() * dpi;
            double height = anchor.getHeight() * dpi;
            AffineTransform pattern = new AffineTransform(width, 0, 0, height, x, y);

            PdfTilingPattern tilingPattern = new PdfTilingPattern( context, image, x, y, width, height, pattern );
            patternName = document.addPattern( tilingPattern );
        } else {
            PdfGraphics2D.unsupportedOperation( "Paint is not supported: " + paint );
        }
    }

    private void checkOpaque( Color... col ) {
        for( Color c : col ) {
            if( c.getAlpha() != 255 ) {
                PdfGraphics2D.unsupportedOperation( "Gradients with alpha transparency are not supported " + c );
            }
        }
    }
    
    /**
     * @param cap the linw cap end style
     */
    public void setLineCap( ContentStream.CapStyle cap ) {
        lineCap = cap;
    }

    
    /**
     * @param join the line join style
     */
    public void setLineJoin( ContentStream.JoinStyle join ) {
        lineJoin = join;
    }

    
    /**
     * @param width the line width
     */
    public void setLineWidth( double width ) {
        lineWidth = width;
    }

    
    /**
     * @param pattern the line dashing pattern
     * @param phase the line dasing phase offset
     */
    public void setDash( float[] pattern, float phase ) {
        dashArray = pattern;
        dashPhase = phase;
    }

    private void copyFrom( GraphicsState template ) {
        this.color = template.color;
        this.patternName = template.patternName;
        this.fontIndex = template.fontIndex;
        this.lineCap = template.lineCap;
        this.dashArray = template.dashArray;
        this.lineJoin = template.lineJoin;
        this.lineWidth = template.lineWidth;

        this.clip = template.clip;
        this.transform.setTransform( template.transform );
    }
}
