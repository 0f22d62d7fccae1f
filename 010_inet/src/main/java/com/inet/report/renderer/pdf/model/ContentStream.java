package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * A stream object that collects PDF content operators for drawing and text.
 */
public class ContentStream extends StreamObject {

    /**
     * The line cap styles and their PDF values.
     */
    public enum LineCap {
        /**
         * Each constant carries the integer written before the PDF J operator; keep the numbers as
         * listed, since the order of declaration is not what gets written.
         */
        BUTT_CAP( 0 ),
        ROUND_CAP( 1 ),
        SQUARE_CAP( 2 );

        private int value;

        LineCap( int value )
        {
            this.value = value;
        }
    }

    /**
     * The line join styles and their PDF values.
     */
    public enum LineJoin {
        /**
         * Each constant carries the integer written before the PDF j operator, so reordering the
         * constants does not change the output.
         */
        MITER( 0 ),
        ROUND( 1 ),
        BEVEL( 2 );

        private int value;

        LineJoin( int value )
        {
            this.value = value;
        }
    }

    /** If this is true, human readable code is written */
    private static boolean humanReadable = "true".equals( System.getProperty( "pdf.humanreadable", "" ) );

    /** Holds the array of the stream all methods put their data into. */
    private MemoryStream stream = new MemoryStream();
    /**
     * Starts at one so that top level operators are indented once in human readable mode; only
     * saveState, beginText and beginMarkedContent raise it, and their closing calls lower it
     * again.
     */
    private int indentLevel = 1;

    /**
     * Create a new content stream that will write to the given PdfDocument.
     * @param document the document to write to.
     * @param kind the kind of data object.
     */
    public ContentStream( PdfDocument document, ObjectKind kind )
    {
        super( document, kind );
    }

    /**
     * Returns the stream all operators are written to.
     * @return the content buffer
     */
    public MemoryStream getStream()
    {
        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData()
    {
        return stream.toByteArray();
    }

    // Graphics Settings

    public void setStrokeColor( int color )
    {
        // Every operator method follows the same pattern: optional indent, operands separated by
        // spaces, the operator, then a newline, so lines never run together.
        writeIndent();
        writeRgb( color );
        stream.writeASCII( "RG" );
        stream.write( '\n' );
    }

    public void setFillColor( int color )
    {
        writeIndent();
        writeRgb( color );
        stream.writeASCII( "rg" );
        stream.write( '\n' );
    }

    /**
     * Write the r g b values (range: 0 - 1) of the given color as space-seperated values.
     *
     * @param color the color to write.
     */
    private void writeRgb( int color )
    {
        // Each channel is scaled from 0-255 to 0-1 and written with six decimals, so 255 gives 1
        // and 128 gives about 0.501961.
        stream.writeDoubleAsString( ColorUtils.getRed( color ) / 255.0, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( ColorUtils.getGreen( color ) / 255.0, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( ColorUtils.getBlue( color ) / 255.0, 6 );
        // The trailing space separates the blue value from the operator that the caller writes
        // next.
        stream.write( ' ' );
    }

    public void setLineWidth( double width )
    {
        writeIndent();
        stream.writeDoubleAsString( width, 6 );
        stream.write( ' ' );
        stream.write( 'w' );
        stream.write( '\n' );
    }

    public void setNoDash()
    {
        writeIndent();
        // An empty dash array with phase 0 gives a solid line.
        stream.writeASCII( "[] 0" );
        stream.write( ' ' );
        stream.write( 'd' );
        stream.write( '\n' );
    }

    /**
     * Sets the dash pattern.
     * @param phase the dash phase
     * @param dashArray the dash lengths, may be null
     */
    public void setDash( float phase, float... dashArray )
    {
        writeIndent();
        stream.writeASCII( "[" );
        // A null array writes the same empty array as setNoDash, but keeps the given phase.
        if( dashArray != null )
        {
            for( int i = 0; i < dashArray.length; i++ )
            {
                stream.writeFloatAsString( dashArray[i] );
                stream.write( ' ' );
            }
        }
        stream.writeASCII( "] " );
        stream.writeFloatAsString( phase );
        stream.write( ' ' );
        stream.write( 'd' );
        stream.write( '\n' );
    }

    public void setLineCap( LineCap cap )
    {
        writeIndent();
        stream.writeIntAsString( cap.value );
        stream.write( ' ' );
        stream.write( 'J' );
        stream.write( '\n' );
    }

    public void setLineJoin( LineJoin join )
    {
        writeIndent();
        stream.writeIntAsString( join.value );
        stream.write( ' ' );
        stream.write( 'j' );
        stream.write( '\n' );
    }

    // Drawing Settings

    /**
     * Write the given x y values as space-seperated values.
     *
     * @param x the x value to write.
     * @param y the y value to write.
     */
    private void writePoint( double x, double y )
    {
        stream.writeDoubleAsString( x, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( y, 6 );
        stream.write( ' ' );
    }

    public void moveTo( double x, double y )
    {
        writeIndent();
        writePoint( x, y );
        stream.write( 'm' );
        stream.write( '\n' );
    }

    public void lineTo( double x, double y )
    {
        writeIndent();
        writePoint( x, y );
        stream.write( 'l' );
        stream.write( '\n' );
    }

    public void curveTo( double x1, double y1, double x2, double y2, double x3, double y3 )
    {
        writeIndent();
        writePoint( x1, y1 );
        writePoint( x2, y2 );
        writePoint( x3, y3 );
        stream.write( 'c' );
        stream.write( '\n' );
    }

    public void appendRect( double x, double y, double width, double height )
    {
        writeIndent();
        writePoint( x, y );
        // The re operator takes a corner point followed by width and height, not a second corner,
        // so width and height share the point format.
        writePoint( width, height );
        stream.writeASCII( "re" );
        stream.write( '\n' );
    }

    public void closePath()
    {
        writeIndent();
        stream.write( 'h' );
        stream.write( '\n' );
    }

    public void strokePath()
    {
        writeIndent();
        stream.write( 'S' );
        stream.write( '\n' );
    }

    /**
     * Fills the current path.
     * @param evenOdd true to use the even-odd rule, else the nonzero winding rule
     */
    public void fillPath( boolean evenOdd )
    {
        writeIndent();
        stream.write( 'f' );
        // The star turns f into f*, which selects the even-odd rule.
        if( evenOdd )
        {
            stream.write( '*' );
        }
        stream.write( '\n' );
    }

    public void clipPath()
    {
        writeIndent();
        // W only marks the path for clipping; a painting or n operator must follow to end the
        // path.
        stream.write( 'W' );
        stream.write( '\n' );
    }

    public void endPath()
    {
        writeIndent();
        stream.write( 'n' );
        stream.write( '\n' );
    }

    /**
     * Writes a PDF comment, only in human readable mode. Characters outside of printable ASCII are replaced by '_'.
     * @param string the comment text, may contain several lines
     */
    public void writeComment( String string )
    {
        if( humanReadable )
        {
            // Each line becomes its own comment line, because a PDF comment ends at the newline.
            for( String line : string.split( "\n" ) )
            {
                writeIndent();
                stream.write( '%' );
                for( int i = 0; i < line.length(); i++ )
                {
                    char c = line.charAt( i );
                    // Control characters and non-ASCII characters become '_' so that the comment
                    // stays on one line and remains single byte text; 127 itself is still written.
                    if( c < 32 || c > 127 )
                    {
                        stream.write( '_' );
                    }
                    else
                    {
                        stream.write( c );
                    }
                }
                stream.write( '\n' );
            }
        }
    }

    public void drawXObject( String name )
    {
        writeIndent();
        stream.write( '/' );
        stream.writeASCII( name );
        stream.write( ' ' );
        stream.writeASCII( "Do" );
        stream.write( '\n' );
    }

    public void concatMatrix( double a, double b, double c, double d, double e, double f )
    {
        writeIndent();
        stream.writeDoubleAsString( a, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( b, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( c, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( d, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( e, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( f, 6 );
        stream.write( ' ' );
        stream.writeASCII( "cm" );
        stream.write( '\n' );
    }

    public void concatTransform( AffineTransform transform )
    {
        writeIndent();
        // PDF matrix order is a b c d e f, which maps to scaleX, shearY, shearX, scaleY,
        // translateX, translateY.
        stream.writeDoubleAsString( transform.getScaleX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getShearY(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getShearX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getScaleY(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getTranslateX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getTranslateY(), 6 );
        stream.write( ' ' );
        stream.writeASCII( "cm" );
        stream.write( '\n' );

    }

    public void saveState()
    {
        writeIndent();
        stream.write( 'q' );
        stream.write( '\n' );
        // Raised after q and lowered before Q, so that matching q and Q lines sit at the same
        // indent.
        indentLevel++;
    }

    public void restoreState()
    {
        // Lowered before writing so that Q lines up with its q; unmatched calls make the level
        // zero or negative, which only drops the indent.
        indentLevel--;
        writeIndent();
        stream.write( 'Q' );
        stream.write( '\n' );
    }

    public void setGraphicsState( String name )
    {
        writeIndent();
        stream.write( '/' );
        stream.writeASCII( name );
        stream.writeASCII( " gs" );
        stream.write( '\n' );
    }

    // Text

    public void beginText()
    {
        writeIndent();
        stream.writeASCII( "BT" );
        stream.write( '\n' );
        indentLevel++;
    }

    /**
     * Sets the font.
     * @param name the font resource name
     * @param size the font size in twips
     */
    public void setFont( String name, int size )
    {
        writeIndent();
        stream.write( '/' );
        stream.writeASCII( name );
        stream.write( ' ' );
        // The size is given in twips and written as points, so 240 twips becomes 12 points.
        stream.writeTwipsAsPoints( size );
        stream.write( ' ' );
        stream.writeASCII( "Tf" );
        stream.write( '\n' );
    }

    public void setTextRenderMode( int i )
    {
        writeIndent();
        stream.writeIntAsString( i );
        stream.write( ' ' );
        stream.writeASCII( "Tr" );
        stream.write( '\n' );
    }

    public void endText()
    {
        indentLevel--;
        writeIndent();
        stream.writeASCII( "ET" );
        stream.write( '\n' );
    }

    public void showText( String text, PdfFont font )
    {
        writeIndent();
        // The font writes the text in its own encoded string form; Tj follows directly.
        font.writeEncoded( text, stream ); // Auf Bytes konvertieren
        stream.writeASCII( " Tj\n" );
    }

    public void setTextMatrix( AffineTransform transform )
    {
        writeIndent();
        stream.writeDoubleAsString( transform.getScaleX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getShearY(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getShearX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getScaleY(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getTranslateX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getTranslateY(), 6 );
        stream.write( ' ' );
        stream.writeASCII( "Tm" );
        stream.write( '\n' );
    }

    public void setCharSpacing( double charSpacing )
    {
        writeIndent();
        stream.writeDoubleAsString( charSpacing, 6 );
        stream.write( ' ' );
        stream.writeASCII( "Tc" );
        stream.write( '\n' );
    }

    /**
     * Writes the outline of the given shape as path.
     * @param shape the shape to write
     * @return true if the shape uses the even-odd winding rule
     */
    public boolean appendShape( Shape shape )
    {
        // Convert Shape to Path and write them to the content stream
        PathIterator pathIterator = shape.getPathIterator( null );
        double[] coords = new double[6];
        double x = 0;
        double y = 0;

        // An empty shape still produces a closed path at the origin.
        if( pathIterator.isDone() )
        {
            // An empty shape still produces a closed path at the origin, so a following paint or
            // clip operator always has a path to work on.
            moveTo( 0, 0 );
            closePath();
        }

        // Write path segments to stream
        while( !pathIterator.isDone() )
        {
            // The endpoint is kept in x and y because a quadratic segment needs its start point to
            // be converted.
            int type = pathIterator.currentSegment( coords );

            // Get x and y of endpoint.
            double newX = coords[0];
            double newY = coords[1];

            switch( type )
            {
                case PathIterator.SEG_CLOSE:
                    closePath();
                    break;
                case PathIterator.SEG_MOVETO:
                    moveTo( newX, newY );
                    x = newX;
                    y = newY;
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo( newX, newY );
                    x = newX;
                    y = newY;
                    break;
                case PathIterator.SEG_QUADTO:
                    // Converts a quadratic to a cubic: each control point is start or end plus 2 *
                    // quad control, divided by 3. For start (0,0), control (3,3) and end (6,0)
                    // this gives (2,2) and (4,2).
                    curveTo( ( x + ( 2 * coords[0] ) ) / 3.0, ( y + ( 2 * coords[1] ) ) / 3.0,
                             ( coords[2] + ( 2 * coords[0] ) ) / 3.0, ( coords[3] + ( 2 * coords[1] ) ) / 3.0,
                             coords[2], coords[3] );
                    x = coords[2];
                    y = coords[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    curveTo( coords[0], coords[1], coords[2], coords[3],
                             coords[4], coords[5] );
                    x = coords[4];
                    y = coords[5];
                    break;
                default:
                    // Java defines only five segment types, so any other value is rejected.
                    throw new IllegalArgumentException( "SegmentType:" + type );
            }
            pathIterator.next();
        }

        // The caller must choose f or f* (and W or W*) from this value.
        return pathIterator.getWindingRule() == PathIterator.WIND_EVEN_ODD;
    }

    /**
     * Sets the given pattern as stroke and fill color.
     * @param name the pattern resource name
     */
    public void setPattern( String name )
    {
        writeIndent();
        // Sets the pattern for both stroking (CS/SCN) and filling (cs/scn).
        stream.writeASCII( "/Pattern CS /" );
        stream.writeASCII( name );
        stream.writeASCII( " SCN\n" );
        writeIndent();
        stream.writeASCII( "/Pattern cs /" );
        stream.writeASCII( name );
        stream.writeASCII( " scn\n" );
    }

    /**
     * Write the current number of spaces corresponding to the current indent-level.
     * Only in human readable mode, so that the content is easier to read.
     */
    private void writeIndent()
    {
        if( humanReadable )
        {
            for( int i = 0; i < indentLevel; i++ )
            {
                // Writes two spaces for each indent level.
                stream.write( ' ' );
                stream.write( ' ' );
            }
        }
    }

    /**
     * Append the content of this content stream to another content stream.
     *
     * @param writer the target the content of this stream is appended to.
     */
    public void appendTo( ContentStream writer )
    {
        // Copies the raw bytes without changing the indent.
        this.stream.writeTo( writer.stream );
    }

    public void beginMarkedContent()
    {
        writeIndent();
        // The tag is fixed to Tx; every call must be matched by endMarkedContent.
        stream.writeASCII( "/Tx BMC" );
        stream.write( '\n' );
        indentLevel++;
    }

    public void endMarkedContent()
    {
        indentLevel--;
        writeIndent();
        stream.writeASCII( "EMC" );
        stream.write( '\n' );
    }

}
