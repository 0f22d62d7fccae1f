package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.layout.FontReference;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.ScaledWrapperFont;
import com.inet.report.renderer.FontRenderer;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.FormatFactory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.HashMap;

/**
 * A ReportRenderer for generating PDF's.
 */
public class PdfRenderer extends ExportRenderer {

    private GraphicsState graphicsState;

    private int strokeColor = -1;
    private int fillColor = -1;

    private int pageHeight;

    private ContentBlock contentStream2;

    private HashMap fontMap;

    private BinaryWriter bodyBuffer = new BinaryWriter();

    private transient DrawState currentFont;
    private ObjectList patterns;

    private int fillCache = -1;
    private int fillAlpha = -1;

    private boolean active = true;

    static class PdfGraphicsState extends RenderMark {
        private static final long serialVersionUID = 2807233971103526439L;
        ElementState elementRef;
        DrawState drawState;
        int drawFlags;
        FontMetrics fontMetrics;
        int baseY;
        int fillColor;
        int fillIndex;
        int alpha;
        int savedScale;
        int alphaFill;
        int alphaStroke;
        int boxHeight;
        int cornerRadius;
        int cornerX;
        int cornerY;
        int arcAngle;
        GraphicsState graphicsState;
        int cornerRadius2;
        int borderWidth;
        int dashIndex;
        GraphicsState fillState;
    }

    private PdfGraphicsState savedState;
    private PdfGraphics colorSpace;

    private ElementState renderContext = null;

    private BinaryWriter clipBuffer = new BinaryWriter();

    private class GraphicsState implements Serializable {

        static final long serialVersionUID = 8383876711183L;

        private Composite composite;
        private BasicStroke stroke;
        private Paint fillPaint;
        private Paint strokePaint;
        private int fillAlpha;
        private int strokeAlpha;
        private LineState state;

        GraphicsState() {
            fillAlpha = 255;
            strokeAlpha = 255;
            composite = AlphaComposite.SrcOver;
            state = new LineState();
        }

        private void captureState() {
            // Copies the renderer's color and fill fields into the line state under these names.
            state.lineWidth = PdfRenderer.this.strokeColor;
            state.lineCap = PdfRenderer.this.fillColor;
            state.lineJoin = PdfRenderer.this.fillCache;
            state.miterLimit = PdfRenderer.this.fillAlpha;
        }

        /**
         * Restoring is one-shot: applyState clears the values, so a second restore writes -1 to
         * every field.
         */
        private void restoreState() {
            state.applyState();
        }

        /**
         * Stroke and paints are forgotten and both alphas return to opaque 255, so the next write
         * sends them in full.
         */
        private void resetState() {
            setStroke( null );
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint = null;
            fillAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke( BasicStroke n ) {
            stroke = n;
        }

        private BasicStroke getStroke() {
            return stroke;
        }
    }

    class LineState {
        private int lineWidth = -1;
        private int lineCap = -1;
        private int lineJoin;
        /**
         * The initial values differ from those set by clear, which resets every field to -1.
         */
        private int miterLimit = 20;

        private void applyState() {
            strokeColor = lineWidth;
            fillColor = lineCap;
            fillCache = lineJoin;
            fillAlpha = miterLimit;
            clear();
        }

        private void clear() {
            lineWidth = -1;
            lineCap = -1;
            lineJoin = -1;
            miterLimit = -1;
        }
    }

    /**
     * rotated text
     * 
     * @param text text to be rendered
     * @param selectedFont current font setting for painting
     * @param fontName font number
     * @param out output stream
     * @param x current position
     * @param y current position
     * @param rotation text rotation, can be 1, 2 or 3
     * @return false
     */
    private boolean drawRotatedText( final String text, DrawState selectedFont, int fontName, BinaryWriter out, int x,
            int y, int rotation, AffineTransform af, boolean drawUnderline, LayoutFont fontInfo ) {
        int saveY = toPdfY( y );
        boolean loadMatrix = true;
        // Metrics come from the unscaled base font.
        if( fontInfo instanceof ScaledWrapperFont ) {
            fontInfo = ( (ScaledWrapperFont)fontInfo ).getBase();
        }
        int ascent = fontInfo.getAscent();
        int descent = fontInfo.getDescent();
        boolean retVal = false;

        double[] flipMatrix = null;
        if( drawUnderline ) {
            // skew matrix = ( 1, 0, skew, 1, 0, 0 )
            flipMatrix = new double[6];
            flipMatrix[0] = 1;
            flipMatrix[3] = 1;

            flipMatrix[1] = 0;
            flipMatrix[2] = currentFont.skew;
            flipMatrix[4] = 0;
            flipMatrix[5] = 0;
        }

        double[] all = null;
        if( af != null && !af.isIdentity() ) {
            all = new double[6];
            af.getMatrix( all );
        }

        // every character is written with its own text matrix
        double for_text[] = new double[6];
        // Every character is placed on its own, so x advances per character: by the ascent for
        // rotations 1 and 2, where glyphs stack, and by the glyph width for rotation 3.
        for( int i = 0; i < text.length(); i++ ) {
            int width = fontInfo.charWidth( text.charAt( i ) );
            int off, layer;

            switch( rotation ) {
            case 1:
                // Centers the glyph across the line; width 200 and ascent 400 give off = -300,
                // which moves the origin 300 units, or 15 pt, along y.
                off = -( width + ascent ) / 2;

                // Matrix (0, -1, 1, 0) turns the glyph a quarter turn clockwise, and rotation 2
                // uses the counterclockwise one.
                for_text[0] = 0;
                for_text[1] = -1;
                for_text[2] = 1;
                for_text[3] = 0;
                // Positions are in twentieths of a point; dividing by 20 gives points, so x = 1440
                // becomes 72 pt.
                for_text[4] = ( x - -descent ) / 20d;
                for_text[5] = ( saveY - off ) / 20d;
                x += ascent;
                break;
            case 2:
                off = ( ascent - width ) / 2;

                for_text[0] = 0;
                for_text[1] = 1;
                for_text[2] = -1;
                for_text[3] = 0;
                for_text[4] = ( x + ascent ) / 20d;
                for_text[5] = ( saveY + off ) / 20d;
                x += ascent;
                break;
            case 3:
                // Rotation 3 turns glyphs by 180 degrees, so the origin is shifted by the full
                // width and the glyph is drawn back over its own cell.
                off = -width;
                layer = -ascent / 2;

                for_text[0] = -1;
                for_text[1] = 0;
                for_text[2] = 0;
                for_text[3] = -1;
                for_text[4] = ( x - off ) / 20d;
                for_text[5] = ( saveY - layer ) / 20d;
                x += width;
                break;
            default:
                BaseUtils.warning( "unknown transformation parameter: " + rotation );
                // A character with an unknown rotation is skipped with a warning and nothing is
                // written for it.
                continue;
            }

            // The caller's transform is combined after the rotation, and the skew matrix is
            // combined last, so the skew acts on the rotated glyph.
            if( all != null ) {
                for_text = multiplyMatrix( for_text, all );
            }

            if( flipMatrix != null ) {
                for_text = multiplyMatrix( flipMatrix, for_text );
            }

            writeTransform( out, for_text, loadMatrix );
            if( currentFont.hexEncoded ) {
                out.write( '<' );
            } else {
                out.write( '(' );
            }
            writeFontBytes( text, i, i + 1, selectedFont, out );
            if( selectedFont.hexEncoded ) {
                out.write( PdfConstants.SHOW_TEXT_HEX );
            } else {
                out.write( PdfConstants.SHOW_TEXT_STRING );
            }

            writeRotatedCurve( out, 1, 0, 0, 1, 0, 0, true );
        }
        // The result is always false.
        return retVal;
    }

    /**
     * instance of a found font
     * 
     * @param n the font name
     * @return instance of a registered font
     */
    DrawState findFont( LayoutFont n ) {
        // Fonts are held only by the root renderer; every other renderer delegates to it.
        if( id != 0 ) {
            return ( (PdfRenderer)getRootRenderer() ).findFont( n );
        }
        // use wrapped font
        Object font = null;
        // A scaled wrapper around a FontReference returns the base reference's font, so all
        // scalings of that font share one PDF font.
        if( n instanceof ScaledWrapperFont ) {
            LayoutFont base = ( (ScaledWrapperFont)n ).getBase();
            if( base instanceof FontReference ) {
                return (DrawState)( (FontReference)base ).getPdfFont();
            }
        }
        if( n instanceof FontReference ) {
            font = ( (FontReference)n ).getPdfFont();
        } else {
            font = fontMap.get( n );
        }
        // A missing font is only logged, and null is still returned to the caller.
        if( font == null ) {
            BaseUtils.error( "pdf font not found" );
        }
        return (DrawState)font;
    }

    /**
     * register a font
     * 
     * @param font font
     * @param fontInst current font settings
     */
    @SuppressWarnings("unchecked")
    void registerFont( DrawState font, LayoutFont fontInst ) {
        if( id != 0 ) {
            ( (PdfRenderer)getRootRenderer() ).registerFont( font, fontInst );
        } else if( fontInst instanceof FontReference ) {
            // A FontReference can only carry fonts of type 3; anything else throws and the
            // reference is left unchanged.
            if( font.fontType != 3 ) {
                throw new RuntimeException( "invalid type of pdf font: " + font.fontType );
            }
            ( (FontReference)fontInst ).setPdfFont( font );
        } else {
            fontMap.put( fontInst, font );
        }
    }

    @Override
    protected Object evaluateElement( final Element n, final ElementState elementState ) throws ReportException {

        // The zero digit of the configured numeral language is added to the text given to getFont
        // in both branches below.
        NumberFormat numberFormat = NumberFormat.getNumberInstance( locale );
        int language = getEngine().getNumeralLanguage();
        FormatFactory.applyZeroDigit( numberFormat, locale, language );
        String numberStr = numberFormat.format( 0l );
        if( n.getType() == 36 ) {
            AbstractFontElement c = (AbstractFontElement)n;
            // Only the two low style bits are kept.
            int style = FontRenderer.getFontStyle( c ) & 3;
            getFont( FontRenderer.getFontName( c ), style, FontRenderer.getFontSize( c ), numberStr );
        } else if( n.getType() == 35 ) {
            Text text = (Text)n;
            for( int i = 0; i < text.paragraphs.length; i++ ) {
                Paragraph p = text.paragraphs[i];
                for( int j = 0; j < p.parts.length; j++ ) {
                    AbstractFontElement c = p.parts[j];
                    int style = FontRenderer.getFontStyle( c ) & 3;
                    getFont( FontRenderer.getFontName( c ), style, FontRenderer.getFontSize( c ), c.text + numberStr );
                }
            }
        }
        // The context is set by the first evaluated element only and is not replaced by later
        // ones.
        if( getRenderContext() == null ) {
            setRenderContext( elementState );
        }

        resetTextState();

        return null;
    }

    @Override
    protected void onSubreportError( ReportRenderer n, Subreport subReport ) {
        popState();
    }

    private void pushState() {
        // One state object is reused, so a nested push overwrites the earlier save point.
        if( savedState == null ) {
            savedState = (PdfGraphicsState)createRenderState();
        }
        saveRenderMark( savedState );
    }

    private void popState() {
        // The save point is not cleared, so repeated pops restore the same state.
        if( savedState != null ) {
            restoreRenderMark( savedState );
        } else {
            BaseUtils.warning( "pdf export: save point not found" );
        }
    }

    /**
     * Return render context, it is set at the begin of the node evaluation
     * 
     * @return the {@link ElementState} instance, which is the context
     */
    ElementState getRenderContext() {
        return renderContext;
    }

    /**
     * Set the renderer context, done at begin of a {@link Element} evaluation
     * 
     * @param state an {@link ElementState} instance.
     */
    void setRenderContext( ElementState state ) {
        renderContext = state;
    }

    /**
     * Replaces the body with the clip buffer's bytes and empties the clip buffer.
     */
    private void flushBuffer() {
        bodyBuffer.setLength( 0 );
        clipBuffer.writeTo( bodyBuffer );
        clipBuffer.setLength( 0 );
    }

    /**
     * Copies the body into the clip buffer; the returned body buffer still holds its bytes.
     */
    private BinaryWriter takeBuffer() {
        clipBuffer.setLength( 0 );
        bodyBuffer.writeTo( clipBuffer );
        return bodyBuffer;
    }

    private void clearBuffer() {
        bodyBuffer.setLength( 0 );
    }

    private boolean writeClipRect( int xCached, int yCached, int wCached, int hCached ) {
        // create a content block when none is open or the open one is a text block
        if( contentStream2 == null || contentStream2.isTextType() ) {
            applyPendingState();
            contentStream2 = new ContentBlock( 3, null );
        }
        BinaryWriter out = contentStream2.content;
        out.write( ' ' );
        writeClipState( out );
        // Only the corner position is flipped to PDF y; the width and height are sizes and are
        // written as given.
        writeCoordinates( out, xCached, toPdfY( yCached ), true, null );
        writeCoordinates( out, wCached, hCached, false, BaseUtils.getBytes( " re W n " ) );
        // The result is always true.
        return true;
    }

    private void writeLineBreak() {
        if( contentStream2 == null || contentStream2.isTextType() ) {
            applyPendingState();
            contentStream2 = new ContentBlock( 3, null );
        }
        contentStream2.content.write( '\n' );
        popGraphicsState( contentStream2.content );
    }

    /**
     * @param type stream type
     * @return output stream
     */
    BinaryWriter beginStream( int type ) {
        return beginStreamWith( type, null );
    }

    /**
     * @param type stream type
     * @param content content
     * @return output stream
     */
    BinaryWriter beginStreamWith( int type, BinaryWriter content ) {
        return beginContent( type, content, false );
    }

    /**
     * @param content content
     * @param type stream type
     * @param keepAtEnd ...
     * @return ...
     */
    BinaryWriter beginContent( int type, BinaryWriter content, boolean keepAtEnd ) {

        // Non-empty content is moved into the clip buffer and emptied; empty or null content
        // leaves whatever the clip buffer already holds.
        if( content != null && content.size() > 0 ) {
            clipBuffer.reset();
            content.writeTo( clipBuffer );
            content.reset();
        }

        // The open block is closed before it is replaced.
        if( contentStream2 != null ) {
            contentStream2.closeContent();
        }
        // Types below 3 open a block of kind 1; every other type opens kind 3.
        if( type < 3 ) {
            contentStream2 = new ContentBlock( 1, false, false, clipBuffer, keepAtEnd );
        } else {
            contentStream2 = new ContentBlock( 3, false, false, clipBuffer, keepAtEnd );
        }
        return contentStream2.content;
    }

    /**
     * returns the defined color space
     * 
     * @return a color space
     */
    PdfGraphics getColorSpace() {
        return colorSpace;
    }

    /**
     * define a color space
     * 
     * @param n color space type
     */
    void setColorSpace( PdfGraphics n ) {
        colorSpace = n;
    }

    /**
     * return true, if the renderer was not deactivated, e.g. after its first use for visibility calculation.
     * 
     * @return true, if the renderer was not deactivated, e.g. after its first use for visibility calculation
     */
    boolean isActive() {
        // The active flag lives only on the root renderer.
        if( id != 0 ) {
            return ( (PdfRenderer)getRootRenderer() ).isActive();
        }
        return active;
    }

    /**
     * deactivates the renderer, it can't than be used anymore e.g. after its first use for visibility calculation
     */
    void deactivate() {
        if( id != 0 ) {
            ( (PdfRenderer)getRootRenderer() ).deactivate();
        } else {
            active = false;
        }
    }

    void writePaint( Paint paint, boolean n, BinaryWriter out, Composite composite ) {

        if( paint instanceof Color ) {
            int index = PdfGraphics.toRgbInt( (Color)paint );
            int alpha = ( (Color)paint ).getAlpha();
            // The color's alpha is scaled by the composite's alpha; alpha 200 under a composite of
            // 0.5 becomes 100.
            if( composite instanceof AlphaComposite ) {
                alpha = Math.round( ( (AlphaComposite)composite ).getAlpha() * alpha );
            }
            writeAlpha( alpha, index, n, out, false );
        }
        // Non-color paints write nothing here and are only recorded through setPaint.
        setPaint( paint, n );
    }

    private void writeAlpha( int alpha, int index, boolean n, BinaryWriter out, boolean byRecursion ) {
        // True selects the fill side.
        if( n ) {
            // In PDF/A mode no alpha graphics state is written, and only the color is set.
            if( !isPdfAMode() ) {
                // A recursive call always writes the alpha but leaves the cached alpha unchanged.
                if( byRecursion || alpha != graphicsState.fillAlpha ) {
                    writeGraphicsState( alpha, out, true );

                    if( !byRecursion ) {
                        graphicsState.fillAlpha = alpha;
                    }
                }
            }
            strokeColor = index;
            writeFillColor( out );
        } else {
            if( !isPdfAMode() ) {
                if( byRecursion || alpha != graphicsState.strokeAlpha ) {
                    writeGraphicsState( alpha, out, false );
                    if( !byRecursion ) {
                        graphicsState.strokeAlpha = alpha;
                    }
                }
            }
            fillColor = index;
            writeStrokeColor( out );
        }
    }

    PdfStream writeTexturePattern( TexturePaint paint ) {
        // patterns are compared with Object.equals, so different images with the same data are different patterns
        Point2D.Float a = new Point2D.Float( 0, 0 );
        PdfStream o = findPattern( paint, a, a );
        if( o != null ) {
            return o;
        }
        BufferedImage image = paint.getImage();
        Rectangle2D anchor = paint.getAnchorRect();
        int transparency = paint.getTransparency();
        float anchorX = (float)anchor.getX();
        float anchorY = (float)anchor.getY();
        float anchorWidth = (float)anchor.getWidth();
        float anchorHeight = (float)anchor.getHeight();
        // The anchor is cut to whole units before scaling, and 15 is 0.75 × 20, so one image unit
        // becomes 0.75 pt expressed in twentieths of a point; an anchor width of 40 gives 600,
        // which is 30 pt.
        int x = (int)anchorX * 15;
        int y = (int)anchorY * 15;
        int width = (int)anchorWidth * 15;
        int height = (int)anchorHeight * 15;

        PdfStream patternType = createObject( 28, null, false, 4 );

        byte[] resources = beginSubStream( patternType );

        drawImageAt( image, x, y, width, height, false, null );

        endSubStream();

        BinaryWriter n = patternType.buffer;
        n.write( BaseUtils.getBytes( "<< /PatternType " ) );
        n.writeInt( 1 );
        n.write( BaseUtils.getBytes( " /PaintType " ) );
        n.writeInt( 1 );
        n.write( BaseUtils.getBytes( " /TilingType " ) );
        n.writeInt( 1 );
        n.write( BaseUtils.getBytes( " /BBox [" ) );
        // The box and steps scale the anchor by 0.75 straight into points; a width of 40 gives an
        // XStep of 30, matching the 600 passed to drawImageAt.
        n.writeFloat( anchorX * 0.75f );
        n.write( ' ' );
        n.writeFloat( anchorY * 0.75f );
        n.write( ' ' );
        n.writeFloat( ( anchorX + anchorWidth ) * 0.75f );
        n.write( ' ' );
        n.writeFloat( ( anchorY + anchorHeight ) * 0.75f );
        n.write( BaseUtils.getBytes( "] /XStep " ) );
        n.writeFloat( anchorWidth * 0.75f );
        n.write( BaseUtils.getBytes( " /YStep " ) );
        n.writeFloat( anchorHeight * 0.75f );
        n.write( BaseUtils.getBytes( " /Resources " ) );
        n.write( resources );

        BinaryWriter objectBuffer = new BinaryWriter();
        // When encryption is on, no /Length and no stream are written.
        if( isEncrypted() ) {
            // no stream is written in this case
        } else {
            n.write( BaseUtils.getBytes( " /Length " ) );
            n.writeInt( objectBuffer.size() );
            n.write( PdfConstants.STREAM_START );
            objectBuffer.writeTo( n );
            n.write( PdfConstants.STREAM_ENDOBJ );
        }
        addPattern( patternType );

        // These slots are the keys findPattern compares for texture patterns; slot 0 is filled by
        // addPattern with the resource name.
        patternType.setUserData( 1, image );
        patternType.setUserData( 2, anchor );
        patternType.setUserData( 3, Integer.valueOf( transparency ) );

        return patternType;
    }

    /**
     * checks if the stroke settings are same for given parameters
     * 
     * @param paint paint object
     * @param n stroke value
     * @param composite composite value
     * @return true if the properties are unchanged
     */
    boolean isSamePaint( Paint paint, boolean n, Composite composite ) {
        // The composite is compared first; a differing composite makes the paint count as changed
        // even when the paint itself is equal.
        if( graphicsState.composite == null ) {
            if( composite != null ) {
                return false;
            }
        } else {
            if( !graphicsState.composite.equals( composite ) ) {
                return false;
            }
        }

        Paint compPaint = n ? graphicsState.fillPaint : graphicsState.strokePaint;
        if( paint == compPaint ) {
            return true;
        }
        if( paint instanceof Color && paint.equals( compPaint ) ) {
            return true;
        }
        if( paint instanceof GradientPaint ) {
            if( compPaint instanceof GradientPaint ) {
                GradientPaint c1 = (GradientPaint)paint;
                GradientPaint c2 = (GradientPaint)compPaint;
                // Gradients count as equal when both colors and both points are equal; other
                // gradient settings are not compared.
                if( c1.getColor1().equals( c2.getColor1() ) && c1.getColor2().equals( c2.getColor2() )
                        && c1.getPoint1().equals( c2.getPoint1() ) && c1.getPoint2().equals( c2.getPoint2() ) ) {
                    return true;
                }
            }
        } else if( paint instanceof TexturePaint ) {
            if( compPaint instanceof TexturePaint ) {
                return ( (TexturePaint)paint ).equals( (TexturePaint)compPaint );
            }
        }
        return false;
    }

    private boolean isColorChanged( int alpha, int index, boolean n ) {
        // Any alpha other than 255 outside PDF/A always counts as a change, so the alpha state is
        // written again.
        if( alpha == 255 || isPdfAMode() ) {
            if( n ) {
                if( strokeColor != index ) {
                    return true;
                }
            } else {
                if( fillColor != index ) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    void writeStroke( BasicStroke stroke, BinaryWriter out ) {
        // These defaults give a 1 pt solid line with round caps and joins, used when the stroke is
        // null but an earlier stroke was set.
        float lineWidth = 1;
        float[] dash = null;
        float dash_phase = 0;
        int lineCap = 1;
        int lineJoin = 1;
        float miterLimit = 1;
        // With no stroke now and none before, nothing is written and the state stays as it is.
        if( stroke == null && graphicsState.getStroke() == null ) {
            return;
        }

        if( stroke != null ) {
            // Stroke values are scaled by 0.75, so a width of 4 becomes 3 pt.
            lineWidth = stroke.getLineWidth() * 0.75f;
            dash = stroke.getDashArray();
            dash_phase = stroke.getDashPhase() * 0.75f;
            lineCap = stroke.getEndCap();
            lineJoin = stroke.getLineJoin();
            miterLimit = stroke.getMiterLimit() * 0.75f;
            // The miter limit is kept at 1 or above after scaling.
            if( miterLimit < 1 ) {
                miterLimit = 1;
            }
        }
        // With no earlier stroke every parameter is written; otherwise only those that differ
        // beyond a small tolerance are written.
        boolean doFull = graphicsState.getStroke() == null;
        if( doFull || Math.abs( graphicsState.getStroke().getLineWidth() - lineWidth ) > 0.000001 ) {
            writeLineWidth( lineWidth, out );
        }
        if( doFull || Math.abs( graphicsState.getStroke().getDashPhase() - dash_phase ) > 0.000001 ||
                !isEqual( graphicsState.getStroke().getDashArray(), dash ) ) {
            writeDash( dash, dash_phase, out );
        }
        if( doFull || graphicsState.getStroke().getEndCap() != lineCap ) {
            writeLineCap( lineCap, out );
        }
        if( doFull || graphicsState.getStroke().getLineJoin() != lineJoin ) {
            writeLineJoin( lineJoin, out );
        }
        if( doFull || Math.abs( graphicsState.getStroke().getMiterLimit() - miterLimit ) > 0.0001 ) {
            writeMiterLimit( miterLimit, out );
        }
        // The stroke is stored even when null, so the next null stroke returns early.
        graphicsState.setStroke( stroke );
    }

    private void writeLineWidth( float width, BinaryWriter out ) {
        out.writeFloat( width );
        out.write( PdfConstants.LINE_WIDTH );
    }

    private void writeDash( float[] dash, float dash_phase, BinaryWriter out ) {
        out.write( '[' );
        // Dash entries are scaled here, while the phase arrives already scaled.
        if( dash != null ) {
            for( int i = 0; i < dash.length; i++ ) {
                out.writeFloat( dash[i] * 0.75f );
                out.write( ' ' );
            }
        } else {
            // A null dash writes an empty array with phase 0, which is a solid line.
            dash_phase = 0;
        }
        out.write( ']' );
        out.write( ' ' );
        out.writeFloat( dash_phase );
        out.write( BaseUtils.getBytes( " d\n" ) );
    }

    private void writeLineCap( int lineCap, BinaryWriter out ) {
        // AWT caps map to PDF codes as butt 0, round 1 and square 2; unknown values fall back to
        // round.
        switch( lineCap ) {
        case BasicStroke.CAP_BUTT:
            out.writeInt( 0 );
            break;
        case BasicStroke.CAP_SQUARE:
            out.writeInt( 2 );
            break;
        default:
            out.writeInt( 1 );
            break;
        }
        out.write( BaseUtils.getBytes( " J\n" ) );
    }

    private void writeLineJoin( int lineJoin, BinaryWriter out ) {

        // AWT joins map to PDF codes as miter 0, round 1 and bevel 2; unknown values fall back to
        // round.
        switch( lineJoin ) {
        case BasicStroke.JOIN_MITER:
            out.writeInt( 0 );
            break;
        case BasicStroke.JOIN_BEVEL:
            out.writeInt( 2 );
            break;
        default:
            out.writeInt( 1 );
            break;
        }
        out.write( BaseUtils.getBytes( " j\n" ) );
    }

    private void writeMiterLimit( float miterLimit, BinaryWriter out ) {
        out.writeFloat( miterLimit );
        out.write( BaseUtils.getBytes( " M\n" ) );
    }

    private boolean isEqual( Object o1, Object o2 ) {
        if( o1 == null ) {
            if( o2 == null ) {
                return true;
            }
            return false;
        } else if( o2 == null ) {
            return false;
        } else if( o1 instanceof float[] ) {
            // Comparing a float array with any other non-null type throws.
            if( !( o2 instanceof float[] ) ) {
                throw new RuntimeException( "invalid type" );
            }
            float[] f1 = (float[])o1;
            float[] f2 = (float[])o2;
            if( f1.length != f2.length ) {
                return false;
            }
            for( int i = 0; i < f1.length; i++ ) {
                if( f1[i] != f2[i] ) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals( o2 );
    }

    int getPageWidth() {
        return getOffsetX();
    }

    int getPageOffsetY() {
        return getOffsetY();
    }

    float getPageWidthPt() {
        return getPageWidth() / 20.0f;
    }

    float getPageHeightPt() {
        // A sub-renderer takes the page height from the root; a height of 16800 with no offset
        // gives 840 pt.
        return ( ( id == 0 ? pageHeight : ( (PdfRenderer)getRootRenderer() ).pageHeight ) - getPageOffsetY() ) / 20.0f;
    }

    double[] transformMatrix( double[] matrix, double x, double y, double yMin ) {
        double[] af = new double[6];

        af[0] = matrix[0];
        // Negating the two off-diagonal terms mirrors rotation and shear for the flipped y axis;
        // an identity matrix with zero translation stays the identity.
        af[1] = -matrix[1];
        af[2] = -matrix[2];
        af[3] = matrix[3];
        af[4] = ( ( 1.0d - matrix[0] ) * x ) + ( matrix[4] * yMin ) + ( matrix[2] * y );
        af[5] = ( matrix[1] * x ) - ( matrix[5] * yMin ) + ( ( 1.0d - matrix[3] ) * y );

        return af;
    }

    /**
     * returns the pattern for given parameters
     * 
     * @param paint paint
     * @param start start value
     * @param end end value
     * @return the pattern defined for the given paint
     */
    PdfStream findPattern( Paint paint, Point2D start, Point2D end ) {
        // Patterns are kept only by the main renderer.
        if( !isMainRenderer() ) {
            return ( (PdfRenderer)getRootRenderer() ).findPattern( paint, start, end );
        }
        PdfStream pattern = null;
        // pattern was not used before
        if( patterns == null ) {
            return pattern;
        }
        // compare new object and old object by method Object.equals
        boolean gradient;
        if( paint instanceof GradientPaint ) {
            gradient = true;
        } else if( paint instanceof TexturePaint ) {
            gradient = false;
        } else {
            // Paints other than gradients and textures are logged and give null.
            BaseUtils.error( "Unknown tape of paint " + paint.getClass() );
            return null;
        }

        if( gradient ) {
            GradientPaint c1 = (GradientPaint)paint;
            // iterate over all cached elements
            for( int i = 0; i < patterns.size(); i++ ) {
                pattern = (PdfStream)patterns.elementAt( i );
                if( pattern.objectType == 27 ) {
                    Color c2First = c1.getColor1();
                    Color c2Last = c1.getColor2();
                    if( c2First.equals( pattern.getUserData( 0 ) ) && c2Last.equals( pattern.getUserData( 1 ) ) &&
                            start.equals( pattern.getUserData( 2 ) ) && end.equals( pattern.getUserData( 3 ) ) ) {
                        // A cache hit is registered again through addPattern2 before it is
                        // returned.
                        addPattern2( pattern );
                        return pattern;
                    }
                }
            }
        } else {
            TexturePaint c1 = (TexturePaint)paint;
            // iterate over all cached elements
            BufferedImage image = c1.getImage();
            Rectangle2D anchor = c1.getAnchorRect();
            int transparency = c1.getTransparency();
            for( int i = 0; i < patterns.size(); i++ ) {
                pattern = (PdfStream)patterns.elementAt( i );
                if( pattern.objectType == 28 ) {
                    if( anchor.equals( pattern.getUserData( 2 ) ) && image.equals( pattern.getUserData( 1 ) ) &&
                            transparency == ( (Integer)pattern.getUserData( 3 ) ).intValue() ) {
                        addPattern2( pattern );
                        return pattern;
                    }
                }
            }
        }
        return null;
    }

    void addPattern( PdfStream gpattern ) {
        if( id != 0 ) {
            ( (PdfRenderer)getRootRenderer() ).addPattern( gpattern );
            return;
        }
        if( patterns == null ) {
            patterns = new ObjectList();
        }
        byte[] pid = null;
        if( gpattern.objectType == 28 ) {
            // The suffix is the list size before adding, so names stay unique across all pattern
            // kinds; the third stored pattern becomes /P2 or /Sh2 whatever its kind.
            pid = BaseUtils.getBytes( "/P" + patterns.size() );
        } else if( gpattern.objectType == 27 ) {
            pid = BaseUtils.getBytes( "/P" + patterns.size() );
        } else if( gpattern.objectType == 29 ) {
            pid = BaseUtils.getBytes( "/Sh" + patterns.size() );
        } else {
            // Only types 27, 28 and 29 can be named; any other type throws before the list is
            // changed.
            throw new RuntimeException( "Unknown pattern type" );
        }
        gpattern.setUserData( 0, pid );
        patterns.addElement( gpattern );
        addPattern2( gpattern );
    }
}
