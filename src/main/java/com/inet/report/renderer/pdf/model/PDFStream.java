package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * Stream tag in the content section. Contains all drawing commands.
 *
 */
public class PDFStream extends PDFAbstractStream {

    /**
     * Line end styles
     */
    public enum LineCap {
        /**
         * The numbers are the operands the PDF J operator expects, so their values must not
         * change.
         */
        BUTT_CAP( 0 ), ROUND_CAP( 1 ), SQUARE_CAP( 2 );
        private int value;

        LineCap( int value ) {
            this.value = value;
        }
    }

    /**
     * Line join styles
     */
    public enum LineJoin {
        /**
         * The numbers are the operands the PDF j operator expects, so their values must not
         * change.
         */
        MITER( 0 ), ROUND( 1 ), BEVEL( 2 );
        private int value;

        LineJoin( int value ) {
            this.value = value;
        }
    }

    /**
     * Read once, when the class loads, from the system property pdf.humanreadable. Indentation and
     * comments are written only when it is "true", so the output bytes differ between the two
     * modes.
     */
    private static boolean makeHumanReadable = "true".equals( System.getProperty( "pdf.humanreadable", "" ) );

    private MemoryStream memStream;

    /**
     * Nesting depth used for indentation in human-readable mode. The q, BT and BMC writers raise
     * it and their closing writers lower it, so each opening call must be paired with its closing
     * call.
     */
    private int indent = 1;

    /**
     * Create a new Stream object
     * 
     * @param context the main context of this PDF document
     * @param type type of this object, use indirect for normal usage
     */
    public PDFStream( PDFContext context, PDFObject.Type type ) {
        super( context, type );
        memStream = new MemoryStream();
    }

    /**
     * Returns the internal MemoryStream of this object which contains all
     * binary data. This is useful, if you want to change characters in it,
     * for example replacing it with generic scripting in the template
     * 
     * @return the internal MemoryStream
     */
    public MemoryStream getInternalData() {
        return memStream;
    }

    @Override
    protected byte[] getData() {
        // Copies out everything written so far. Commands written later are not in the returned
        // array.
        return memStream.toByteArray();
    }

    /**
     * Sets the color to use for all future draw commands
     * 
     * @param argb the ARGB color to set
     */
    public void writeStrokeColor( int argb ) {
        writeIndent();
        writeColor( argb );
        memStream.writeASCII( "RG" );
        memStream.write( '\n' );
    }

    /**
     * Sets the color to use for all future fill commands
     * 
     * @param argb the ARGB color to set
     */
    public void writeFillColor( int argb ) {
        writeIndent();
        writeColor( argb );
        memStream.writeASCII( "rg" );
        memStream.write( '\n' );
    }

    /**
     * Each channel is scaled to the 0..1 range of the PDF RGB operators: 255 becomes 1 and 128
     * becomes 0.501961. The alpha byte is never written. The trailing space separates the last
     * value from the operator.
     */
    private void writeColor( int argb ) {
        memStream.writeDoubleAsString( ColorUtils.getRed( argb ) / 255d, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( ColorUtils.getGreen( argb ) / 255d, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( ColorUtils.getBlue( argb ) / 255d, 6 );
        memStream.write( ' ' );
    }

    /**
     * Set the width for all future draw commands
     * 
     * @param width the wanted width in all future commands
     */
    public void writeLineWidth( double width ) {
        writeIndent();
        memStream.writeDoubleAsString( width, 6 );
        memStream.write( ' ' );
        memStream.write( 'w' );
        memStream.write( '\n' );
    }

    /**
     * Sets the line to be a plain line.
     */
    public void writeLineStylePlain() {
        writeIndent();
        memStream.writeASCII( "[] 0" );
        memStream.write( ' ' );
        memStream.write( 'd' );
        memStream.write( '\n' );
    }

    /**
     * Sets the line to be a dashed line.
     * 
     * @param offset offset of the pattern.
     * @param pattern array containing the length (spaces) between "drawings"
     */
    public void writeLineDash( float offset, float... pattern ) {
        writeIndent();
        memStream.writeASCII( "[" );
        // A null or empty pattern gives "[] offset d", which is a solid line.
        if( pattern != null ) {
            for( int i = 0; i < pattern.length; i++ ) {
                memStream.writeFloatAsString( pattern[i] );
                memStream.write( ' ' );
            }
        }
        memStream.writeASCII( "] " );
        memStream.writeFloatAsString( offset );
        memStream.write( ' ' );
        memStream.write( 'd' );
        memStream.write( '\n' );
    }

    /**
     * Sets the end style of lines
     * 
     * @param value the wanted end style
     */
    public void writeLineCap( LineCap value ) {
        writeIndent();
        memStream.writeIntAsString( value.value );
        memStream.write( ' ' );
        memStream.write( 'J' );
        memStream.write( '\n' );
    }

    /**
     * Sets the joins style of lines
     * 
     * @param value the wanted joins style
     */
    public void writeLineJoin( LineJoin value ) {
        writeIndent();
        memStream.writeIntAsString( value.value );
        memStream.write( ' ' );
        memStream.write( 'j' );
        memStream.write( '\n' );
    }

    /**
     * Leaves a trailing space so the next coordinate or the operator can follow directly.
     */
    private void writePathSegment( double x, double y ) {
        memStream.writeDoubleAsString( x, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( y, 6 );
        memStream.write( ' ' );
    }

    /**
     * Begins a new path
     * 
     * @param x new start x-position
     * @param y new start y-position
     */
    public void writePathNew( double x, double y ) {
        writeIndent();
        writePathSegment( x, y );
        memStream.write( 'm' );
        memStream.write( '\n' );
    }

    /**
     * Add a line to the current path
     * 
     * @param x x-target-position
     * @param y y-target-position
     */
    public void writePathStraight( double x, double y ) {
        writeIndent();
        writePathSegment( x, y );
        memStream.write( 'l' );
        memStream.write( '\n' );
    }

    /**
     * Add a cubic bezier curve to the current path
     * 
     * @param x1 x-position of first control point
     * @param y1 y-position of first control point
     * @param x2 x-position of second control point
     * @param y2 y-position of second control point
     * @param x3 x-position of target
     * @param y3 y-position of target
     */
    public void writePathCubic( double x1, double y1, double x2, double y2, double x3, double y3 ) {
        writeIndent();
        writePathSegment( x1, y1 );
        writePathSegment( x2, y2 );
        writePathSegment( x3, y3 );
        memStream.write( 'c' );
        memStream.write( '\n' );
    }

    /**
     * Add a rectangle to the current path
     * 
     * @param x x-position of origin of the rectangle
     * @param y y-position of origin of the rectangle
     * @param width width of the rectangle
     * @param height heigth of the rectangle
     */
    public void writePathRectangle( double x, double y, double width, double height ) {
        writeIndent();
        writePathSegment( x, y );
        // The re operator takes a width and a height, not a second corner.
        writePathSegment( width, height );
        memStream.writeASCII( "re" );
        memStream.write( '\n' );
    }

    /**
     * Close the current path
     */
    public void writePathClose() {
        writeIndent();
        memStream.write( 'h' );
        memStream.write( '\n' );
    }

    /**
     * Stroke and draw the current path
     */
    public void writePathStroke() {
        writeIndent();
        memStream.write( 'S' );
        memStream.write( '\n' );
    }

    /**
     * Close the path, fill it but do not stroke the path
     * 
     * @param evenOdd true iff we should use the even-odd winding rule. Use false
     *            for the non-zero winding rule.
     */
    public void writePathFill( boolean evenOdd ) {
        writeIndent();
        memStream.write( 'f' );
        // f* selects the even-odd rule and plain f the non-zero rule.
        if( evenOdd ) {
            memStream.write( '*' );
        }
        memStream.write( '\n' );
    }

    /**
     * Close the path, stroke it and fill it the current pen and brush
     */
    public void writePathFillAndStroke() {
        writeIndent();
        memStream.write( 'B' );
        memStream.write( '\n' );
    }

    /**
     * Use the current path as clipping path
     */
    public void writePathClip() {
        // W only marks the path for clipping. A painting operator or n must follow before the clip
        // takes effect.
        writeIndent();
        memStream.write( 'W' );
        memStream.write( '\n' );
    }

    /**
     * Ends the current path
     */
    public void writePathEnd() {
        writeIndent();
        memStream.write( 'n' );
        memStream.write( '\n' );
    }

    /**
     * Writes the comment as PDF comment.
     * 
     * @param comment the comment message
     */
    public void writeComment( String comment ) {
        // Comments are dropped entirely unless human-readable mode is on.
        if( makeHumanReadable ) {
            // Each line gets its own % prefix, because a PDF comment ends at the line end.
            String[] lines = comment.split( "\n" );

            for( String line : lines ) {
                writeIndent();
                memStream.write( '%' );
                for( int i = 0; i < line.length(); i++ ) {
                    char c = line.charAt( i );
                    // Control and non-ASCII characters become '_' so the comment stays on one
                    // ASCII line. A raw line break would end the comment and turn the rest of it
                    // into content operators.
                    if( c >= 0x20 && c <= 0x7F ) {
                        memStream.write( c );
                    } else {
                        memStream.write( '_' );
                    }
                }
                memStream.write( '\n' );
            }
        }
    }

    /**
     * Use an external resource element such as an image or an OCG
     * 
     * @param ref name of the external resource to use
     */
    public void writeXObject( String ref ) {
        writeIndent();
        memStream.write( '/' );
        // The name is written verbatim after '/' and must match an XObject resource name.
        memStream.writeASCII( ref );
        memStream.write( ' ' );
        memStream.writeASCII( "Do" );
        memStream.write( '\n' );
    }

    /**
     * Sets the global transform of this stream. Replaces the old one.
     * 
     * @param sx horizontal scale
     * @param shy horizontal skew
     * @param shx vertical skew
     * @param sy vertical scale
     * @param tx horizontal translation
     * @param ty vertical translation
     */
    public void writeMatrix( double sx, double shy, double shx, double sy, double tx, double ty ) {
        writeIndent();
        // The six values follow the PDF matrix order a b c d e f. This order matches scaleX,
        // shearY, shearX, scaleY, translateX, translateY of an AffineTransform.
        memStream.writeDoubleAsString( sx, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( shy, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( shx, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( sy, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( tx, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( ty, 6 );
        memStream.write( ' ' );
        memStream.writeASCII( "cm" );
        memStream.write( '\n' );
    }

    /**
     * Sets the global transform of this stream. Replaces the old one.
     * 
     * @param at the new transform to set
     */
    public void writeMatrix( AffineTransform at ) {
        writeIndent();
        memStream.writeDoubleAsString( at.getScaleX(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getShearY(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getShearX(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getScaleY(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getTranslateX(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getTranslateY(), 6 );
        memStream.write( ' ' );
        memStream.writeASCII( "cm" );
        memStream.write( '\n' );
    }

    /**
     * Saves the current graphics state. Use {@link #writePopGraphicsState()}
     * to restore it.
     */
    public void writePushGraphicsState() {
        writeIndent();
        memStream.write( 'q' );
        memStream.write( '\n' );
        indent++;
    }

    /**
     * Restore the graphics state as it has been saved before with
     * {@link #writePushGraphicsState()}
     */
    public void writePopGraphicsState() {
        // Decremented before indenting so that Q lines up with its q.
        indent--;
        writeIndent();
        memStream.write( 'Q' );
        memStream.write( '\n' );
    }

    /**
     * Activate the graphics state parameter before using any drawing
     * commands.
     * 
     * @param name the name of the state to set
     */
    public void writeGraphicStateParameter( String name ) {
        writeIndent();
        memStream.write( '/' );
        memStream.writeASCII( name );
        memStream.writeASCII( " gs" );
        memStream.write( '\n' );
    }

    /**
     * Begin a block for drawing text.
     */
    public void writeTextBegin() {
        writeIndent();
        memStream.writeASCII( "BT" );
        memStream.write( '\n' );
        indent++;
    }

    /**
     * Sets the font, character spacing and the font size used for text
     * drawing.
     * 
     * @param font name of the Resource
     * @param fontSizeTwip font size in twips
     */
    public void writeTextFont( String font, int fontSizeTwip ) {
        writeIndent();
        memStream.write( '/' );
        memStream.writeASCII( font );
        memStream.write( ' ' );
        // A twip is 1/20 point, so 240 twips gives a 12 pt font.
        memStream.writeTwipsAsPoints( fontSizeTwip );
        memStream.write( ' ' );
        memStream.writeASCII( "Tf" );
        memStream.write( '\n' );
    }

    /**
     * Sets the rendering mode for text. Use 0 for normal, 3 for invisible
     * text. Some OCR applications rely on this for some strange reason.
     * 
     * @param textRendering the text rendering mode
     */
    public void writeTextRenderingMode( int textRendering ) {
        writeIndent();
        memStream.writeIntAsString( textRendering );
        memStream.write( ' ' );
        memStream.writeASCII( "Tr" );
        memStream.write( '\n' );
    }

    /**
     * Ends the block for drawing text
     */
    public void writeTextEnd() {
        indent--;
        writeIndent();
        memStream.writeASCII( "ET" );
        memStream.write( '\n' );
    }

    /**
     * Draws a string to the text mode. Once you have started text drawing
     * you can call this method multiple times to avoid polluting the stream
     * with multiple text blocks.
     * 
     * @param text the text to draw.
     * @param font the font to use for drawing
     */
    public void writeText( String text, PDFFont font ) {
        writeIndent();
        // The font writes the encoded string operand itself. The call must lie between
        // writeTextBegin and writeTextEnd.
        font.writeTextEncoded( text, memStream );
        memStream.writeASCII( " Tj\n" );
    }

    /**
     * Set the text matrix for future commands.
     * 
     * @param sx horizontal scale
     * @param shy horizontal skew
     * @param shx vertical skew
     * @param sy vertical scale
     * @param tx horizontal translation
     * @param ty vertical translation
     */
    public void writeTextMatrix( double sx, double shy, double shx, double sy, double tx, double ty ) {
        writeIndent();
        memStream.writeDoubleAsString( sx, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( shy, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( shx, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( sy, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( tx, 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( ty, 6 );
        memStream.write( ' ' );
        memStream.writeASCII( "Tm" );
        memStream.write( '\n' );
    }

    /**
     * Set the text matrix for future commands.
     * 
     * @param at the affine transform to set
     */
    public void writeTextMatrix( AffineTransform at ) {
        writeIndent();
        memStream.writeDoubleAsString( at.getScaleX(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getShearY(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getShearX(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getScaleY(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getTranslateX(), 6 );
        memStream.write( ' ' );
        memStream.writeDoubleAsString( at.getTranslateY(), 6 );
        memStream.write( ' ' );
        memStream.writeASCII( "Tm" );
        memStream.write( '\n' );
    }

    /**
     * Sets the character spacing in text blocks. Positive digits increase the
     * space between characters and negative digits decrease it.
     * 
     * @param charSpace space to add between chars
     */
    public void writeTextCharSpacing( double charSpace ) {
        writeIndent();
        memStream.writeDoubleAsString( charSpace, 6 );
        memStream.write( ' ' );
        memStream.writeASCII( "Tc" );
        memStream.write( '\n' );
    }

    /**
     * Write a new path out used for drawing
     * 
     * @param path path to draw
     * @return true if the fill the path using the even-odd winding rule or false if the path fill using the non-zero
     *         winding rule.
     */
    public boolean writePath( Shape path ) {
        // A null transform yields the shape's coordinates unchanged.
        PathIterator pathItt = path.getPathIterator( null );
        // Six slots hold the most values any segment type returns.
        double[] coords = new double[6];
        // Tracks the current point, which is needed to convert quadratic segments because PDF has
        // no quadratic operator.
        double oldX = 0, oldY = 0;

        // An empty shape still yields "0 0 m h", so a following fill, stroke or clip operator has
        // a path to act on.
        if( pathItt.isDone() ) {
            writePathNew( 0, 0 );
            writePathClose();
        }
        while( !pathItt.isDone() ) {
            int segType = pathItt.currentSegment( coords );
            double x1 = coords[0];
            double y1 = coords[1];
            switch( segType ) {
            case PathIterator.SEG_MOVETO:
                writePathNew( x1, y1 );
                oldX = x1;
                oldY = y1;
                break;
            case PathIterator.SEG_LINETO:
                writePathStraight( x1, y1 );
                oldX = x1;
                oldY = y1;
                break;
            case PathIterator.SEG_QUADTO:
                // The quadratic is raised to an equal cubic whose control points lie two thirds of
                // the way from each end point toward the quadratic control point. For example,
                // start (0,0), control (3,3) and end (6,0) give control points (2,2) and (4,2).
                writePathCubic( ( oldX + x1 * 2 ) / 3, ( oldY + y1 * 2 ) / 3, ( coords[2] + x1 * 2 ) / 3,
                        ( coords[3] + y1 * 2 ) / 3, coords[2], coords[3] );
                oldX = coords[2];
                oldY = coords[3];
                break;
            case PathIterator.SEG_CUBICTO:
                writePathCubic( x1, y1, coords[2], coords[3], coords[4], coords[5] );
                oldX = coords[4];
                oldY = coords[5];
                break;
            case PathIterator.SEG_CLOSE:
                writePathClose();
                break;
            default:
                throw new IllegalArgumentException( "SegmentType:" + segType );
            }
            pathItt.next();
        }
        // The caller picks f or f* from this result.
        return pathItt.getWindingRule() == PathIterator.WIND_EVEN_ODD;
    }

    /**
     * Use a {@link PDFShadingPattern} or a {@link PDFFunctionPattern} to fill
     * or stroke the current path
     *
     * @param patternName name of the pattern in the PDF document
     */
    public void writePattern( String patternName ) {
        // Selects the pattern as both the stroke and the fill color, so later S, f and B operators
        // all use it.
        writeIndent();
        memStream.writeASCII( "/Pattern CS /" );
        memStream.writeASCII( patternName );
        memStream.writeASCII( " SCN\n" );
        writeIndent();
        memStream.writeASCII( "/Pattern cs /" );
        memStream.writeASCII( patternName );
        memStream.writeASCII( " scn\n" );
    }

    private void writeIndent() {
        if( makeHumanReadable ) {
            for( int i = 0; i < indent; i++ ) {
                memStream.write( ' ' );
                memStream.write( ' ' );
            }
        }
    }

    /**
     * Appends all content of this stream to the other given stream without duplicating or changing the data
     * 
     * @param stream the target stream
     */
    public void writeTo( PDFStream stream ) {
        // Appends the raw bytes. The indentation depth of the target is not adjusted.
        memStream.writeTo( stream.memStream );
    }

    /**
     * Writes the start of the marked content with the tag "Tx" to the page stream<br>
     * Text that is marked like this is removed on text export and is used for widgets
     */
    public void writeBeginMarkedContent() {
        writeIndent();
        // Must be closed by writeEndMarkedContent, which also restores the indentation.
        memStream.writeASCII( "/Tx BMC" );
        memStream.write( '\n' );
        indent++;
    }

    /**
     * Ends the marked content block started in {@link #writeBeginMarkedContent()}
     */
    public void writeEndMarkedContent() {
        indent--;
        writeIndent();
        memStream.writeASCII( "EMC" );
        memStream.write( '\n' );
    }
}
