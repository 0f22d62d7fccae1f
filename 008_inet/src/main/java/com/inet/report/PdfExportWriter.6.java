package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/*
 * <p>
 * This class creates a pdf file from a report format.
 * </p>
 * 
 */
public class PdfExportWriter extends ReportRenderer {

    /**
     * Flag that indicates if the <code>Bookmarks</code> should be generated
     */
    private boolean bookmarksEnabled = true;

    /**
     * <code>true</code> if the pdf body streams should be decoded
     */
    private boolean compressStreams = true;

    /**
     * variable, that contains the internal state of the paint clip
     */
    private boolean clipped;

    /**
     * Variable, if Bookmarks are found.
     */
    private boolean hasOutlines;

    /**
     * variable, that contains the internal state of the fill color
     */
    private int fillColor = -1;

    /**
     * variable, that contains the internal state of the stroke color
     */
    private int strokeColor = -1;

    /**
     * The state of the graphic parameters
     */
    private GraphicsState graphicsState;

    /**
     * List wich contains all objects which will be written into the pdf
     */
    private ObjectList objectList;

    /**
     * Document height in PDF internal metrics
     */
    private int pageHeight;

    /**
     * Containing all kind of resources.
     */
    private FormResourceSection currentStream;

    /**
     * The saved currentStream while a form is open
     */
    private FormResourceSection savedStream;

    /**
     * The saved XObject resource while a form is open
     */
    private FormResourceSection borderState;

    /**
     * A PdfResource for the XObjects of the current stream
     */
    private FormResourceSection colorSpaceStream;

    /**
     * A PdfResource for textures and gradients
     */
    private FormResourceSection patternObject;

    /**
     * A PdfResource for shadings
     */
    private FormResourceSection colorSpaceObject;

    /**
     * List of page pattern for gradients and textures
     */
    private ObjectList patterns;

    private IntObjectMap objectMap;

    /**
     * Writes the color components when they were changed.
     * 
     * @param alpha
     *            the alpha value
     * @param color
     *            the color values
     * @param fill
     *            <code>true</code> if color is a fill color.
     * @param stream
     *            To write the instructions.
     * @param force
     *            <code>true</code> if the values should be written regardless of their previous state.
     */
    private void setColorState( int alpha, int color, boolean fill, PdfBuffer stream, boolean force ) {

        if( fill ) {
            if( force || alpha != graphicsState.fillAlpha ) {
                writeExtGState( alpha, stream, true );
                // A forced write leaves the recorded alpha unchanged. The next unforced call with
                // the same alpha therefore writes the graphics state again.
                if( !force ) {
                    graphicsState.fillAlpha = alpha;
                }
            }
            strokeColor = color;
            writeColorComponents( stream );
        } else {
            if( force || alpha != graphicsState.strokeAlpha ) {
                writeExtGState( alpha, stream, false );
                if( !force ) {
                    graphicsState.strokeAlpha = alpha;
                }
            }
            this.fillColor = color;
            writeFillColor( stream );
        }
    }

    /**
     * Finds out whether the given Paint and Composite are equal to the current state.
     * 
     * @param paint1
     *            Paint
     * @param fillOrStroke
     *            <code>true</code> to compare with the fill paint, else with the stroke paint
     * @param composite
     *            Composite
     * @return boolean
     */
    boolean isSamePaint( Paint paint1, boolean fillOrStroke, Composite composite ) {
        // The composite must match first. A null composite matches only a recorded null.
        if( graphicsState.composite == null ) {
            if( composite != null ) {
                return false;
            }
        } else {
            if( !graphicsState.composite.equals( composite ) ) {
                return false;
            }
        }
        Paint paint2 = fillOrStroke ? graphicsState.fillPaint : graphicsState.strokePaint;
        // The same instance, including both being null, counts as equal.
        if( paint1 == paint2 ) {
            return true;
        }
        if( paint1 instanceof Color ) {
            if( paint1.equals( paint2 ) ) {
                return true;
            }
        } else if (paint1 instanceof GradientPaint) {
            if( paint2 instanceof GradientPaint ) {
                GradientPaint gPaint1 = (GradientPaint)paint1;
                GradientPaint gPaint2 = (GradientPaint)paint2;
                // Only the two colors and the two points are compared; the cyclic flag is not.
                if( gPaint1.getColor1().equals( gPaint2.getColor1() ) &&
                    gPaint1.getColor2().equals( gPaint2.getColor2() ) &&
                    gPaint1.getPoint1().equals( gPaint2.getPoint1() ) &&
                    gPaint1.getPoint2().equals( gPaint2.getPoint2() ) ) {
                    return true;
                }
            }
        } else if( paint1 instanceof TexturePaint ) {
            if( (paint2 instanceof TexturePaint) && ((TexturePaint)paint1).equals( (TexturePaint)paint2 ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates if the color state is changed
     * 
     * @param alpha
     * @param color
     * @param fill
     * @return <code>true</code> if the color is changed.
     */
    private boolean isColorChanged( int alpha, int color, boolean fill ) {

        // Any alpha other than 255 always counts as a change, so translucent colors are written
        // every time.
        if( alpha != 255 ) {
            return true;
        }
        if( fill ) {
            if( strokeColor != color ) {
                return true;
            }
        } else {
            if( fillColor != color ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the internal state of the output stream concerning <code>BasicStroke</code> objects to the given output stream.
     * 
     * @param stroke
     *            the <code>BasicStroke</code> object.
     * @param stream
     *            To write the instructions.
     */
    void writeStroke( BasicStroke stroke, PdfBuffer stream ) {

        float width = 1;
        float[] array = null;
        float dash_phase = 0;
        int end_cap = BasicStroke.CAP_ROUND;
        int line_join = BasicStroke.JOIN_ROUND;
        float miter_limit = 1;
        boolean force = false;

        // With no new stroke and none recorded, nothing is written. A null stroke over a recorded
        // one writes the defaults above: width 1, no dash, round cap and join, miter limit 1.
        if( stroke == null && graphicsState.getStroke() == null ) {
            return;
        }

        if( stroke != null ) {
            // Width, dash phase and miter limit are scaled by 0.75, e.g. a width of 2.0 is written
            // as 1.5.
            width = stroke.getLineWidth() * 0.75f;
            array = stroke.getDashArray();
            dash_phase = stroke.getDashPhase() * 0.75f;
            end_cap = stroke.getEndCap();
            line_join = stroke.getLineJoin();
            miter_limit = stroke.getMiterLimit() * 0.75f;
            // Scaling can drop the limit below 1, e.g. BasicStroke's minimum of 1.0 becomes 0.75,
            // so the value is raised back to 1.
            if( miter_limit < 1 ) {
                miter_limit = 1;
            }
        }

        if( graphicsState.getStroke() == null ) {
            // initialize the stroke
            force = true;
        }

        // force must stay the first operand in each test below. When it is true,
        // graphicsState.getStroke() is null and the short-circuit skips the call.
        if( force || Math.abs( graphicsState.getStroke().getLineWidth() - width ) > 0.000001 ) {
            writeLineWidth( width, stream );
        }

        if( force
            || Math.abs( graphicsState.getStroke().getDashPhase() - dash_phase ) > 0.000001
            || !objectsEqual( graphicsState.getStroke().getDashArray(), array ) ) {
            writeDashPattern( array, dash_phase, stream );
        }

        if( force || graphicsState.getStroke().getEndCap() != end_cap ) {
            writeLineCap( end_cap, stream );
        }

        if( force || graphicsState.getStroke().getLineJoin() != line_join ) {
            writeLineJoin( line_join, stream );
        }

        if( force || Math.abs( graphicsState.getStroke().getMiterLimit() - miter_limit ) > 0.0001 ) {
            writeMiterLimit( miter_limit, stream );
        }

        // A null stroke is recorded too, so the next call with null returns early.
        graphicsState.setStroke( stroke );
    }

    /**
     * Writes the line width to the pdf file.
     *
     * @param width the line width
     * @param stream
     */
    private void writeLineWidth( float width, PdfBuffer stream ) {
        stream.writeFloat( width );
        stream.write( PdfConstants.lineWidth );
    }

    /**
     * Writes the dash pattern.
     * 
     * @param array
     *            the dash pattern
     * @param dash_phase
     *            the initialization for line patterns
     * @param stream
     */
    private void writeDashPattern( float[] array, float dash_phase, PdfBuffer stream ) {
        stream.write( '[' );
        if( array != null ) {
            for( int i = 0; i < array.length; i++ ) {
                // Dash lengths get the same 0.75 scale as the line width, so [4 2] is written as
                // [3 1.5]. The phase arrives already scaled.
                stream.writeFloat( array[i] * 0.75f );
                stream.write( ' ' );
            }
        } else {
            // Without a dash array the phase is written as 0, giving "[] 0 d", a solid line.
            dash_phase = 0;
        }
        stream.write( ']' );
        stream.write( ' ' );
        stream.writeFloat( dash_phase );
        stream.write( BaseUtils.toBytes( " d\n" ) );
    }

    /**
     * Writes the line cap
     *
     * @param endCap the line cap
     * @param stream
     */
    private void writeLineCap( int endCap, PdfBuffer stream ) {
        // PDF line cap codes are 0 butt, 1 round and 2 projecting square. CAP_ROUND and any
        // unknown value map to round.
        switch( endCap ) {
            case BasicStroke.CAP_BUTT:
                stream.writeNumber( 0 );
                break;
            case BasicStroke.CAP_SQUARE:
                stream.writeNumber( 2 );
                break;
            default:
                stream.writeNumber( 1 );
                break;
        }
        stream.write( BaseUtils.toBytes( " J\n" ) );
    }

    /**
     * writes line join
     *
     * @param lineJoin line join
     * @param stream
     */
    private void writeLineJoin( int lineJoin, PdfBuffer stream ) {
        // PDF line join codes are 0 miter, 1 round and 2 bevel. JOIN_ROUND and any unknown value
        // map to round.
        switch( lineJoin ) {
            case BasicStroke.JOIN_MITER:
                stream.writeNumber( 0 );
                break;
            case BasicStroke.JOIN_BEVEL:
                stream.writeNumber( 2 );
                break;
            default:
                stream.writeNumber( 1 );
                break;
        }
        stream.write( BaseUtils.toBytes( " j\n" ) );
    }

    /**
     * Writes the miter limit.
     *
     * @param miterLimit miter limit
     * @param stream
     */
    private void writeMiterLimit( float miterLimit, PdfBuffer stream ) {
        stream.writeFloat( miterLimit );
        stream.write( BaseUtils.toBytes( " M\n" ) );
    }

    /**
     * Find out whether the two Objects are equal.
     * 
     * @param o1
     *            Object
     * @param o2
     *            Object
     * @return boolean
     */
    private boolean objectsEqual( Object o1, Object o2 ) {
        if( o1 == null ) {
            if( o2 == null ) {
                return true;
            }
            return false;
        } else if( o2 == null ) {
            return false;
        }
        if( o1 instanceof float[] ) {
            if( !(o2 instanceof float[]) ) {
                // A float[] compared with a non-null value of another type throws instead of
                // returning false.
                throw new RuntimeException( "invalid type" );
            }
            float[] oldArray = (float[])o1;
            float[] array = (float[])o2;
            if( oldArray.length != array.length ) {
                return false;
            }
            for( int i = 0; i < oldArray.length; i++ ) {
                // Elements are compared with !=, so a NaN entry never matches and -0.0 equals 0.0.
                if( oldArray[i] != array[i] ) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals( o2 );
    }

    int updatePageMetrics() {
        return createWatermarkRenderer();
    }

    int findRestorePoint() {
        return getTotalPages();
    }

    /**
     * Returns the current page width in pdf internal metrics
     * 
     * @return the current page width in pdf internal metrics
     */
    float beginPage() {
        // The value is divided by 20, e.g. 12000 becomes 600.0.
        return updatePageMetrics() / 20.0f;
    }

    /**
     * Returns the page height of the top level page minus findRestorePoint(), in pdf internal metrics
     * 
     * @return the lower border
     */
    float finishFirstPage() {
        // A nested writer takes the height of its parent writer. For example, a height of 16000
        // minus 400 gives 780.0.
        return ((nestLevel == 0 ? pageHeight : ((PdfExportWriter)getParent()).pageHeight) - findRestorePoint()) / 20.0f;
    }

    /**
     * Converts the given matrix into a form matrix relative to the given position.
     */
    double[] transformMatrix( double[] pdfMat, double posX, double posY, double posYultimate ) {
        double[] result = new double[6];
        result[0] = pdfMat[0];
        // b and c change sign. For a pure scale (b = c = 0) only the translation differs from the
        // given matrix.
        result[1] = -pdfMat[1];
        result[2] = -pdfMat[2];
        result[3] = pdfMat[3];
        // The translation keeps the point (posX, posY) in place. For a scale of 2, [2 0 0 2 0 0]
        // at posX 10 and posY 20 gives e = -10 and f = -20, and 2*10-10 = 10, 2*20-20 = 20. An
        // identity matrix yields the identity.
        result[4] = ( 1 - pdfMat[0] ) * posX + pdfMat[4] * posYultimate + pdfMat[2] * posY;
        result[5] = pdfMat[1] * posX + -pdfMat[5] * posYultimate + ( 1 - pdfMat[3] ) * posY;
        return result;
    }

    /**
     * Find a pattern object in the pattern object list.
     * 
     * @param paint
     * @param patternBBox
     * @param patternMatrix
     * 
     * @return the ResourceObject of the pattern vector else null.
     */
    FormResourceSection findPattern( Paint paint, Point2D patternBBox, Point2D patternMatrix ) {

        // Nested writers delegate to the top level, so all nesting levels share one pattern list
        // and one name counter.
        if( nestLevel != 0 ) {
            return ((PdfExportWriter)getParent()).findPattern( paint, patternBBox, patternMatrix );
        }

        // Returns null when no pattern was added yet, when nothing matches, or for a paint that is
        // neither a gradient nor a texture.
        FormResourceSection o = null;

        if( patterns != null ) {
            final int paintTyp;
            if( paint instanceof GradientPaint ) {
                paintTyp = 1;
            } else if( paint instanceof TexturePaint ) {
                paintTyp = 0;
            } else {
                BaseUtils.logError( "Unknown tape of paint " + paint.getClass() );
                return o;
            }

            if( paintTyp == 1 ) {
                GradientPaint gp = (GradientPaint)paint;
                for( int i = 0; i < patterns.size(); i++ ) {
                    FormResourceSection co = (FormResourceSection)patterns.elementAt( i );
                    if( co.type == 27 ) {
                        Color c1 = gp.getColor1();
                        Color c2 = gp.getColor2();
                        if( c1.equals( co.getExtra( 0 ) ) && c2.equals( co.getExtra( 1 ) ) && patternBBox.equals( co.getExtra( 2 ) )
                            && patternMatrix.equals( co.getExtra( 3 ) ) ) {
                            // A reused pattern is still registered in the current resource
                            // section; addElementUnique keeps that section free of duplicates.
                            addPatternResource( co );
                            return co;
                        }
                    }
                }

            } else {
                TexturePaint tp = (TexturePaint)paint;
                BufferedImage image = tp.getImage();
                Rectangle2D anchor = tp.getAnchorRect();
                int transparency = tp.getTransparency();

                for( int i = 0; i < patterns.size(); i++ ) {
                    FormResourceSection co = (FormResourceSection)patterns.elementAt( i );
                    if( co.type == 28 ) {
                        if( anchor.equals( co.getExtra( 2 ) ) && image.equals( co.getExtra( 1 ) )
                            && transparency == (((Integer)co.getExtra( 2 )).intValue()) ) {
                            addPatternResource( co );
                            return co;
                        }
                    }
                }

            }
        }
        return o;
    }

    /**
     * Adding an pattern object to a pattern collecting list.
     * 
     * @param pattern
     *            the pattern object
     */
    void addPattern( FormResourceSection pattern ) {
        if( nestLevel != 0 ) {
            ((PdfExportWriter)getParent()).addPattern( pattern );
            return;
        }
        final byte[] bytes;
        if( patterns == null ) {
            patterns = new ObjectList();
        }
        if( pattern.type == 28 ) {
            // Names come from the list size before adding, and all three types share that counter.
            // After two patterns a shading is named /Sh2, and names never repeat.
            bytes = BaseUtils.toBytes( "/P" + patterns.size() );
        } else if( pattern.type == 27 ) {
            bytes = BaseUtils.toBytes( "/P" + patterns.size() );
        } else if( pattern.type == 29 ) {
            bytes = BaseUtils.toBytes( "/Sh" + patterns.size() );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
        // Extra slot 0 holds the resource name that writeResourceDict writes as the dictionary
        // key.
        pattern.setExtra( 0, bytes );
        patterns.addElement( pattern );
        addPatternResource( pattern );
    }

    private void addPatternResource( FormResourceSection pattern ) {
        // Only the top-level writer owns the pattern resources. addPattern and findPattern
        // delegate to it before reaching here.
        if( nestLevel != 0 ) {
            throw new RuntimeException( "invalid id " + nestLevel );
        }

        if( pattern.type == 28 || pattern.type == 27 ) {
            // Resource sections are created on first use, so a page without patterns gets none.
            if( patternObject == null ) {
                patternObject = createObject( 28, currentStream, true, 0 );
            }
            patternObject.addElementUnique( pattern );
        } else if( pattern.type == 29 ) {
            if( colorSpaceObject == null ) {
                colorSpaceObject = createObject( 27, currentStream, true, 0 );
            }
            colorSpaceObject.addElementUnique( pattern );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
    }

    /**
     * Call to start a subpattern
     * 
     * @return the reference of the new group object
     */
    byte[] beginForm( FormResourceSection currentPattern ) {
        if( nestLevel != 0 ) {
            return ((PdfExportWriter)getParent()).beginForm( currentPattern );
        }

        // Create a group object
        FormResourceSection group = createObject( 6, currentPattern, false, 0 );
        group.buffer.write( PdfConstants.dictOpenAngle );
        // Create a new Resource Object
        FormResourceSection newStream = createObject( 9, currentStream, true, 0 );

        // Swap some objects to here stream
        savedStream = currentStream;
        currentStream = group;

        borderState = colorSpaceStream;
        colorSpaceStream = newStream;

        return group.reference;
    }

    void renderPendingSections() {
        if( nestLevel != 0 ) {
            ((PdfExportWriter)getParent()).renderPendingSections();
            return;
        }
        // render the pending resource sections
        writeResourceDict( currentStream, null, null, colorSpaceStream, null, null, null );

        // and restore the saved stuff
        currentStream = savedStream;
        savedStream = null;

        colorSpaceStream = borderState;
        borderState = null;

    }

    /**
     * Writes the resource dictionary of stream, linking each non-null section by reference and
     * filling that section's own object. Each section is written once; its written flag makes
     * later calls skip it.
     */
    static void writeResourceDict( FormResourceSection stream, FormResourceSection procSets, FormResourceSection font, FormResourceSection xObject, FormResourceSection pattern,
                                   FormResourceSection shadingObject, FormResourceSection graphicsStates ) {
        if( stream == null ) {
            return;
        }
        PdfBuffer buffer = stream.buffer;

        if( procSets != null ) {
            buffer.write( PdfConstants.procSetStart );
            buffer.writeNumber( procSets.objNum );
            buffer.write( PdfConstants.refEnd );
            // The ProcSet array is opened here and stays open while the other sections are
            // written. It is closed near the end.
            if( !procSets.written ) {
                procSets.buffer.write( PdfConstants.pdfProcSetStart );
                procSets.buffer.write( PdfConstants.textKey );
            }
        }
        PdfBuffer ot2;
        ObjectList items;

        if( font != null && !font.written ) {
            items = font.elements;
            ot2 = font.buffer;
            if( items != null && items.size() > 0 ) {
                buffer.write( PdfConstants.fontKey );
                buffer.writeNumber( font.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2.write( PdfConstants.dictOpenAngle );
                for( int i = 0; i < items.size(); i++ ) {
                    final PdfResource fr = (PdfResource)items.elementAt( i );
                    final byte[] key = (byte[])fr.getExtra( 0 );

                    ot2.write( ' ' );
                    ot2.write( key );
                    ot2.write( ' ' );
                    ot2.writeNumber( fr.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                // An empty font section still becomes an object holding null, so its object number
                // has content.
                writeNull( ot2 );
                ot2.write( PdfConstants.endObj );
            }
            font.written = true;
        }

        if( xObject != null && !xObject.written ) {
            if( xObject.elements != null && xObject.elements.size() > 0 ) {
                buffer.write( PdfConstants.xObjectKey );
                buffer.writeNumber( xObject.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = xObject.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the images
                items = xObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( xObject.buffer );
                xObject.append( PdfConstants.endObj );
            }
            xObject.written = true;
        }
        // Empty pattern and shading sections write nothing, but are still marked written.
        if( pattern != null && !pattern.written ) {
            if( pattern.elements != null && pattern.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Pattern " ) );
                buffer.writeNumber( pattern.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = pattern.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the pattern
                items = pattern.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            pattern.written = true;
        }
        if( shadingObject != null && !shadingObject.written ) {
            if( shadingObject.elements != null && shadingObject.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Shading " ) );
                buffer.writeNumber( shadingObject.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = shadingObject.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the shadings
                items = shadingObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            shadingObject.written = true;
        }
        if( graphicsStates != null && !graphicsStates.written ) {
            if( graphicsStates.elements != null && graphicsStates.elements.size() > 0 ) {
                buffer.write( PdfConstants.extGStateKey );
                buffer.writeNumber( graphicsStates.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = graphicsStates.buffer;
                ot2.write( PdfConstants.dictOpenSpaced );
                // write the extStates
                items = graphicsStates.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( graphicsStates.buffer );
                graphicsStates.append( PdfConstants.endObj );
            }
            graphicsStates.written = true;
        }
        if( procSets != null && !procSets.written ) {
            procSets.buffer.write( PdfConstants.arrayEndObj );
            procSets.written = true;
        }

        // The stream's dictionary is closed only once, even when this is called again.
        if( !stream.written ) {
            buffer.write( PdfConstants.dictEndObj );
        }
        stream.written = true;
    }

    /**
     * Works like writeResourceDict, but a section whose isUnnumbered() is true is written inline
     * into the stream's dictionary instead of as a separate object.
     */
    static void writeResourceDictCompact( FormResourceSection stream, FormResourceSection procSets, FormResourceSection font, FormResourceSection xObject, FormResourceSection pattern,
                                          FormResourceSection shadingObject, FormResourceSection graphicsStates ) {
        if( stream == null ) {
            return;
        }
        PdfBuffer buffer = stream.buffer;

        if( procSets != null ) {
            buffer.write( PdfConstants.procSetStart );
            PdfBuffer buffer2 = procSets.buffer;
            if( !procSets.isUnnumbered() ) {
                buffer.writeNumber( procSets.objNum );
                buffer.write( PdfConstants.refEnd );
            } else {
                // An unnumbered ProcSet array goes straight into the dictionary and is closed
                // right away, with ImageC added.
                buffer2 = buffer;
            }
            if( !procSets.written ) {
                buffer2.write( PdfConstants.pdfProcSetStart );
                buffer2.write( PdfConstants.textKey );
                buffer2.write( PdfConstants.imageCKey );
                buffer2.write( ']' );
                buffer2.write( ' ' );
            }
        }
        PdfBuffer ot2;
        ObjectList items;

        if( font != null && !font.written ) {
            items = font.elements;
            ot2 = font.buffer;
            if( items != null && items.size() > 0 ) {
                buffer.write( PdfConstants.fontKey );
                if( !font.isUnnumbered() ) {
                    buffer.writeNumber( font.objNum );
                    buffer.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictOpenAngle );
                for( int i = 0; i < items.size(); i++ ) {
                    PdfResource fr = (PdfResource)items.elementAt( i );
                    byte[] key = (byte[])fr.getExtra( 0 );

                    ot2.write( ' ' );
                    ot2.write( key );
                    ot2.write( ' ' );
                    ot2.writeNumber( fr.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                // An unnumbered font dictionary is closed without ending an object and copied
                // inline after its key.
                if( font.isUnnumbered() ) {
                    ot2.write( PdfConstants.dictClose );
                    ot2.writeTo( buffer );
                } else {
                    ot2.write( PdfConstants.dictEndObj );
                }
            } else {
                if( !font.isUnnumbered() ) {
                    writeNull( ot2 );
                    ot2.write( PdfConstants.endObj );
                } else {
                    ot2.write( PdfConstants.emptyDict );
                }
            }
            if( !font.isUnnumbered() ) {
                ot2.writeTo( buffer );
            }
            font.written = true;
        }

        if( xObject != null && !xObject.written ) {
            if( xObject.elements != null && xObject.elements.size() > 0 ) {
                buffer.write( PdfConstants.xObjectKey );
                ot2 = xObject.buffer;
                if( !xObject.isUnnumbered() ) {
                    buffer.writeNumber( xObject.objNum );
                    buffer.write( PdfConstants.refEnd );
                } else {
                    ot2 = buffer;
                }
                ot2.write( PdfConstants.dictOpenAngle );
                // write the images
                items = xObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                if( xObject.isUnnumbered() ) {
                    ot2.write( PdfConstants.dictClose );
                } else {
                    ot2.write( PdfConstants.dictEndObj );
                }
            } else {
                writeNull( xObject.buffer );
                xObject.append( PdfConstants.endObj );
            }
            xObject.written = true;
        }
        if( pattern != null && !pattern.written ) {
            if( pattern.elements != null && pattern.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Pattern " ) );
                buffer.writeNumber( pattern.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = pattern.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                items = pattern.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            pattern.written = true;
        }
        if( shadingObject != null && !shadingObject.written ) {
            if( shadingObject.elements != null && shadingObject.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Shading " ) );
                buffer.writeNumber( shadingObject.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = shadingObject.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the shadings
                items = shadingObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            shadingObject.written = true;
        }
        if( graphicsStates != null && !graphicsStates.written ) {
            if( graphicsStates.elements != null && graphicsStates.elements.size() > 0 ) {
                buffer.write( PdfConstants.extGStateKey );
                buffer.writeNumber( graphicsStates.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = graphicsStates.buffer;
                ot2.write( PdfConstants.dictOpenSpaced );
                // write the extStates
                items = graphicsStates.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( graphicsStates.buffer );
                graphicsStates.append( PdfConstants.endObj );
            }
            graphicsStates.written = true;
        }
        if( procSets != null && !procSets.written ) {
            procSets.buffer.write( PdfConstants.arrayEndObj );
            procSets.written = true;
        }

        if( !stream.written ) {
            // A numbered stream ends its object; an unnumbered one only closes its dictionary.
            if( !stream.isUnnumbered() ) {
                buffer.write( PdfConstants.dictEndObj );
            } else {
                buffer.write( PdfConstants.dictClose );
            }
        }
        stream.written = true;
    }

    /**
     * Paints an JavaBean
     * 
     * @param bean
     *            JavaBean
     */
    @Override
    void paintBean( JavaBean bean ) {
        // Bean painting goes to stream 7. The cached states are cleared afterwards, so later
        // drawing does not rely on what the bean left behind.
        selectStream( getStream( 7 ) );
        super.paintBean( bean );
        clearStates();
    }

    /**
     * Returns the Paint target for PdfExport.
     *
     * @return the Paint target for PdfExport @see com.inet.report.PdfGraphics
     */
    @Override
    Object getPaintTarget() {
        // Creates a new PdfGraphics object
        return new PdfGraphics( this );
    }

    @Override
    public Graphics2D createGraphics( Element element, int height ) {
        final int width = element.getWidth();
        final Object o = getPaintTarget();
        // Returns null when the paint target is not a PdfGraphics.
        if( o == null ) {
            return null;
        }
        if( !(o instanceof PdfGraphics) ) {
            return null;
        }
        PdfGraphics pg = (PdfGraphics)o;
        int textRotation = 0;
        if( element instanceof TextProperties ) {
            textRotation = ((TextProperties)element).getTextRotation();
        }
        int w = width;
        int h = height;
        // A rotation of 90 or 270 degrees swaps the box, e.g. width 3000 and height 600 become w
        // 600 and h 3000. Rotations of 0 and 180 keep it.
        if( (textRotation % 180) != 0 ) {
            w = height;
            h = width;
        }
        // The origin is the sum of the current position, the element position and the offset,
        // divided by 15.0.
        AffineTransform transformer = AffineTransform.getTranslateInstance( ( currentX + element.posX + offsetX ) / 15.0, ( currentY + element.posY + offsetY )
            / 15.0 );
        // The clip size uses integer division and is truncated, e.g. a width of 1000 gives 66
        // rather than 66.67.
        Shape box = transformer.createTransformedShape( new Rectangle( 0, 0, w / 15, h / 15 ) );
        pg.transform( transformer );
        pg.applyClip( box );
        return pg;
    }

    /**
     * Writes the RGB bytes of the pixels into imageData and returns the alpha mask, or null if all pixels are opaque.
     *
     * @param w the image width
     * @param h the image height
     * @param rgb the pixels
     * @param cm the color model of the pixels
     * @param imageData receives the RGB bytes
     * @return the alpha mask or null
     */
    static byte[] splitAlphaChannel( int w, int h, int[] rgb, ColorModel cm, byte[] imageData ) {
        // The mask has w*h bytes and imageData must hold three bytes per entry of rgb, so
        // rgb.length may not exceed w*h. A 4 x 2 image needs 8 mask bytes and 24 RGB bytes.
        byte smaskData[] = new byte[w * h];

        final boolean hasAlpha = cm.hasAlpha();
        final int trans = cm.getTransparency();

        final boolean isMask = hasAlpha && trans != ColorModel.OPAQUE;
        boolean hasAlphaChannel = false;
        for( int i = 0, k = 0; i < rgb.length; i++ ) {
            if( isMask ) {
                smaskData[i] = (byte)(cm.getAlpha( rgb[i] ) & 0xFF);
                // An alpha of 255 reads as -1 once stored in a Java byte. Any pixel that is not
                // fully opaque therefore makes the mask worth keeping.
                if( !hasAlphaChannel && smaskData[i] != -1 ) {
                    hasAlphaChannel = true;
                }
                // fully transparent black pixels get white color parts
                if( smaskData[i] == 0 && (rgb[i] & 0xFFFFFF) == 0 ) {
                    // Setting every bit makes the three color bytes below 0xFF each, so a fully
                    // transparent black pixel is stored as white. The caller's rgb array is
                    // changed in place.
                    rgb[i] = -1;
                }
            }

            imageData[k++] = (byte)( ( rgb[i] >> 16 ) & 0xFF );
            imageData[k++] = (byte)( ( rgb[i] >> 8 ) & 0xFF );
            imageData[k++] = (byte)( rgb[i] & 0xFF );
        }

        // When the color model has no alpha, or every pixel is opaque, no mask is returned and
        // only the RGB bytes are used.
        if( !hasAlphaChannel ) {
            smaskData = null;
        }

        return smaskData;
    }
}
