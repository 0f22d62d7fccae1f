package com.inet.report.renderer.pdf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFHyperlink;
import com.inet.report.renderer.pdf.model.PDFImage;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFStream;
import com.inet.report.renderer.pdf.model.structure.PDFStructureGenerator;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.annotation.Nullable;

/**
 * Z-Orderable canvas for a PDFPage
 */
public class PDFCanvas
{
    /**
     * One stream and one annotation list per Z-index; index 0 is drawn first by writeTo, so higher
     * indices end up on top.
     */
    private PDFStream[] streams;
    private Collection<PDFAnnotation>[] annotationLists;

    /** current stream, updated by {@link #setZIndex(int)} */
    private PDFStream stream;
    /** current annotation list, updated by {@link #setZIndex(int)} */
    private Collection<PDFAnnotation> annotationList;

    private PDFPage page;
    private PDFContext context;

    // PAGE
    private int offsetX;
    private int offsetY;
    private int leftMargin;
    private int height;
    private int topMargin;

    /**
     * Creates a new instance.
     * 
     * @param page the page
     * @param numZIndices number of Z-indices
     * @param offsetX needed for {@link #unprojectX(double)}
     * @param offsetY needed for {@link #unprojectY(double)}
     * @param leftMargin needed for {@link #projectX(int)}
     * @param topMargin needed for {@link #projectY(int)}
     * @param height needed for {@link #projectY(int)}
     */
    public PDFCanvas( PDFPage page, int numZIndices, int offsetX, int offsetY, int leftMargin, int topMargin, int height )
    {
        this.page = page;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.height = height;
        this.context = page.getContext();

        // numZIndices must be at least 1, otherwise the selection of index 0 below throws
        // ArrayIndexOutOfBoundsException.
        streams = new PDFStream[numZIndices];
        annotationLists = new LinkedList[numZIndices];
        for( int i = 0; i < numZIndices; i++ )
        {
            streams[i] = new PDFStream( page.getContext(), PDFObject.Type.DIRECT );
            annotationLists[i] = new LinkedList<PDFAnnotation>();
        }
        stream = streams[0];
        annotationList = annotationLists[0];
    }

    /**
     * Sets the Z-index of this canvas.
     * 
     * @param zIndex the Z-index
     */
    public void setZIndex( int zIndex )
    {
        // Every later draw call and createHyperlink/addAnnotation goes to the selected layer; an
        // index outside 0..numZIndices-1 throws.
        stream = streams[zIndex];
        annotationList = annotationLists[zIndex];
    }

    /**
     * Returns the current stream. May change while drawing
     * 
     * @return the current stream.
     */
    public PDFStream getStream()
    {
        return stream;
    }

    /**
     * Draw box
     * 
     * @param x absolute x position in twips
     * @param y absolute y position in twips
     * @param w box width in twips
     * @param h box height in twips
     * @param adorn box {@link Adornment}
     * @param hyperlink optional hyperlink to add (external, cross-doc)
     * @param tooltip optional tooltip, only written to a stream comment
     * @param doIndent if boxes line width should be distributed to insets and outsets of box
     */
    public void drawBox( int x, int y, int w, int h, Adornment adorn, @Nullable String hyperlink, @Nullable String tooltip,
                         boolean doIndent )
    {
        // Local copy of the current layer so the whole box goes to one stream.
        PDFStream stream = getStream();
        stream.writeComment( "PDFCanvas.drawBox() " + x + "/" + y + " " + w + "/" + h + " url:" + hyperlink + " tp:" + tooltip
            + "  outer: " + doIndent + " [[" );

        int topStyle = adorn.getTopStyle();
        int rightStyle = adorn.getRightStyle();
        int bottomStyle = adorn.getBottomStyle();
        int leftStyle = adorn.getLeftStyle();
        // style 0 = no line
        boolean drawBorder = adorn.getBorderColor() != -1 && ( leftStyle != 0
            || rightStyle != 0 || bottomStyle != 0 || topStyle != 0 );
        int lineWidth = adorn.getLineWidth();
        // Lines are at least 10 twips (0.5 pt) wide; the same floor is used in drawBoxShadow,
        // applyLineWidth, applyLineStyle and drawLine so widths and dash lengths agree.
        lineWidth = Math.max( lineWidth, 10 );

        // Grows the box outward only on sides that have a border (or shadow on right/bottom); e.g.
        // lineWidth 20 gives outset 35 twips per affected side.
        if( doIndent == true )
        {
            int outset = 15 + lineWidth; // will cover some overlapping
            if( topStyle != 0 )
            {
                y -= outset;
                h += outset;
            }
            if( rightStyle != 0 || adorn.isShadow() )
            {
                w += outset;
            }
            if( bottomStyle != 0 || adorn.isShadow() )
            {
                h += outset;
            }
            if( leftStyle != 0 )
            {
                x -= outset;
                w += outset;
            }
        }

        int rwidth = adorn.getRoundingWidth();
        int rheigth = adorn.getRoundingHeight();
        // For the non-indented case the border box shrinks by half a line width on each side so
        // the stroke stays inside; e.g. lineWidth 20 gives indent -10, so w and h drop by 20.
        // Integer division drops odd halves.
        int indent = doIndent ? 0 : -1;
        indent *= lineWidth / 2;
        if( drawBorder == true )
        {
            w += indent * 2;
            h += indent * 2;
            x -= indent;
            y -= indent;
        }

        // Clamp so rectangles with negative size are never written after shrinking.
        if( w < 0 )
        {
            w = 0;
        }
        if( h < 0 )
        {
            h = 0;
        }

        // borderline is in center of the rect, shadow is cutted through this line
        boolean outset = doIndent; // outset = outer borderline
        // second line of the inner (double) style (2) is moved by this amount
        int insetPlus = 2 * lineWidth * ( outset ? 1 : -1 );
        // x0/y0/w0/h0 describe the second line of the double style (2), placed 2*lineWidth outside
        // (indent mode) or inside (otherwise) the main line.
        int x0 = x;
        int y0 = y;
        int w0 = w;
        int h0 = h;

        if( topStyle == 2 )
        {
            y0 -= insetPlus;
            h0 += insetPlus;
        }
        if( rightStyle == 2 )
        {
            w0 += insetPlus;
        }
        if( bottomStyle == 2 )
        {
            h0 += insetPlus;
        }
        if( leftStyle == 2 )
        {
            x0 -= insetPlus;
            w0 += insetPlus;
        }
        // When the inner rect inverts, its overflow becomes the main size and the inner rect
        // collapses to zero.
        if( w0 < 0 )
        {
            w = -w0;
            w0 = 0;
        }
        if( h0 < 0 )
        {
            h = -h0;
            h0 = 0;
        }

        // Color, width and dash set below stay local to this box; the matching pop comes before
        // the hyperlink is added.
        stream.writePushGraphicsState();

        if( adorn.getShadowStyle() != 0 )
        {
            // Shadow follows the outer of the two rectangles: the second line when outset,
            // otherwise the main one.
            drawBoxShadow( outset ? x0 : x, outset ? y0 : y, outset ? w0 : w, outset ? h0 : h, adorn, rwidth, rheigth );
        }

        if( adorn.getBackColor() != -1 )
        {
            // Background uses the intersection-like inner rectangle so it does not paint past the
            // inner border line.
            drawBoxBackground( Math.max( x, x0 ), Math.max( y, y0 ), Math.min( w, w0 ), Math.min( h, h0 ), adorn, rwidth,
                rheigth );
        }

        if( drawBorder == true )
        {
            stream.writeComment( "border [[" );
            applyLineWidth( adorn );
            applyColor( adorn.getBorderColor() );
            stream.writeLineCap( PDFStream.LineCap.BUTT_CAP );
            // Equal styles allow one closed (possibly rounded) path; mixed styles are stroked side
            // by side with straight lines and ignore rounding.
            if( topStyle == rightStyle && rightStyle == bottomStyle && bottomStyle == leftStyle && leftStyle == topStyle )
            {
                if( applyLineStyle( leftStyle, adorn ) == true )
                {
                    if( leftStyle == 2 )
                    {
                        // Rounding radii of the double line grow with its offset so both outlines
                        // stay parallel; zero radius stays sharp.
                        writeRect( x0,
                            y0,
                            w0,
                            h0,
                            rwidth == 0 ? 0 : rwidth + insetPlus,
                            rheigth == 0 ? 0 : rheigth + insetPlus );
                        stream.writePathStroke();
                    }
                    writeRect( x, y, w, h, rwidth, rheigth );
                    stream.writePathStroke();
                } // else same linestyle, but no line
            }
            else
            { // all other combinations has a linestyle
                drawBoxBorderLine( topStyle, adorn, x, y, x + w, y, x0, y0, x0 + w0, y0 );
                drawBoxBorderLine( rightStyle, adorn, x + w, y, x + w, y + h, x0 + w0, y0, x0 + w0, y0 + h0 );
                drawBoxBorderLine( bottomStyle, adorn, x, y + h, x + w, y + h, x0, y0 + h0, x0 + w0, y0 + h0 );
                drawBoxBorderLine( leftStyle, adorn, x, y, x, y + h, x0, y0, x0, y0 + h0 );
            }
            stream.writeComment( "]] border" );
        }
        stream.writePopGraphicsState();
        if( hyperlink != null )
        {
            // Link area uses the adjusted box, including any outset; it is also opened as a
            // structure node when tagging is on.
            PDFHyperlink link = createHyperlink( x, y, w, h, hyperlink );
            PDFStructureGenerator structGenerator = context.getStructGenerator();
            if( structGenerator != null )
            {
                structGenerator.startLinkNode( link );
            }
        }
        stream.writeComment( "]] PDFCanvas.drawBox()" );
    }

    /**
     * Draws one side; for double style the inner line comes first, then the main line from Border
     * start to end.
     */
    private void drawBoxBorderLine( int lineStyle, Adornment adorn, int xBorderStart, int yBorderStart, int xBorderEnd,
                                    int yBorderEnd, int xInner0, int yInner0, int xInner1, int yInner1 )
    {
        PDFStream stream = getStream();
        if( applyLineStyle( lineStyle, adorn ) == true )
        {
            if( lineStyle == 2 )
            {
                stream.writePathNew( projectX( xInner0 ), projectY( yInner0 ) );
                stream.writePathStraight( projectX( xInner1 ), projectY( yInner1 ) );
                stream.writePathStroke();
            }
            stream.writePathNew( projectX( xBorderStart ), projectY( yBorderStart ) );
            stream.writePathStraight( projectX( xBorderEnd ), projectY( yBorderEnd ) );
            stream.writePathStroke();
        }
    }

    /**
     * Fills only the part of the offset rectangle that lies outside the box, so the shadow never
     * covers a transparent background.
     */
    private void drawBoxShadow( int x, int y, int w, int h, Adornment adorn, int rw, int rh )
    {
        PDFStream stream = getStream();
        // shadow offset in twips, direction by shadow style
        int xs, ys;
        switch( adorn.getShadowStyle() )
        {
            // Each style moves the shadow 75 twips (3.75 pt) in both axes, toward the corner
            // chosen by the style; any other style throws.
            case 1:
                xs = 75;
                ys = 75;
                break;
            case 2:
                xs = -75;
                ys = 75;
                break;
            case 3:
                xs = -75;
                ys = -75;
                break;
            case 4:
                xs = 75;
                ys = -75;
                break;
            default:
                throw new IllegalArgumentException();
        }
        Area mainRect = new Area( new RoundRectangle2D.Double( projectX( x ), projectY( y + h ), twipsToPt( w ),
            twipsToPt( h ), twipsToPt( rw ), twipsToPt( rh ) ) );
        int lineWidth = adorn.getLineWidth();
        lineWidth = Math.max( lineWidth, 10 );
        Area moved = new Area( new RoundRectangle2D.Double( projectX( x + xs + lineWidth / 2 ), projectY( y + ys + lineWidth / 2
            + h ), twipsToPt( w ), twipsToPt( h ), twipsToPt( rw ), twipsToPt( rh ) ) );
        moved.subtract( mainRect );
        stream.writeComment( "shadow [[" );

        // Shadow color is derived from the border color, not the background.
        applyColor( ColorUtils.getShadowColor( adorn.getBorderColor() ) );
        stream.writePath( moved ); // mainRect is cut out of moved
        stream.writePathFill( false );
        stream.writeComment( "]] shadow" );
    }

    private void drawBoxBackground( int xb0, int yb0, int wb0, int hb0, Adornment adorn, int rw, int rh )
    {
        PDFStream stream = getStream();
        stream.writeComment( "bg [[" );
        applyColor( adorn.getBackColor() );
        writeRect( xb0, yb0, wb0, hb0, rw, rh );
        stream.writePathFill( false );
        stream.writeComment( "]] bg" );
    }

    /**
     * Converts x value to PDF-coordinates.
     * 
     * @param x in twips
     * @return x in pt
     */
    public double projectX( int x )
    {
        // PDF x grows rightward like report x, so only margin and offset are added; e.g. x 1440
        // with no offsets gives 72 pt.
        return twipsToPt( x + leftMargin + offsetX );
    }

    /**
     * Converts y value to PDF-coordinates.
     * 
     * @param y in twips
     * @return y in pt
     */
    public double projectY( int y )
    {
        // PDF y grows upward, so report y is subtracted from the height; e.g. height 15840, y
        // 1440, no offsets gives 720 pt.
        return twipsToPt( height - offsetY - y - topMargin );
    }

    /**
     * Converts x in pt to twips value.
     * 
     * @param x in pt
     * @return x in twips
     */
    public int unprojectX( double x )
    {
        // Inverse of projectX, rounded to whole twips.
        return (int)Math.round( x * 20 ) - leftMargin - offsetX;
    }

    /**
     * Converts y in pt to twips value.
     * 
     * @param y in pt
     * @return y in twips
     */
    public int unprojectY( double y )
    {
        // Inverse of projectY, rounded to whole twips.
        return height - offsetY - topMargin - (int)Math.round( y * 20 );
    }

    private void writeRect( int x, int y, int w, int h, int rw, int rh )
    {
        PDFStream stream = getStream();
        if( rw == 0 && rh == 0 )
        {
            // Negative height draws downward from the projected top edge, matching the flipped y
            // axis.
            stream.writePathRectangle( projectX( x ), projectY( y ), twipsToPt( w ), -twipsToPt( h ) );
        }
        else
        {
            stream.writeComment( "rounded rect" );
            // RoundRectangle2D needs its lower-left corner, hence projectY of y + h.
            stream.writePath( new RoundRectangle2D.Double( projectX( x ), projectY( y + h ), twipsToPt( w ), twipsToPt( h ),
                twipsToPt( rw ), twipsToPt( rh ) ) );
        }
    }

    /**
     * Creates a new hyperlink cross-doc.
     * 
     * @param x the x position in twips
     * @param y the y position in twips
     * @param w the width in twips
     * @param h the height in twips
     * @param hyperlink the hyperlink
     * @return the hyperlink
     */
    public PDFHyperlink createHyperlink( int x, int y, int w, int h, String hyperlink )
    {
        // Corners are projected from the top-left and bottom-right; the link is stored on the
        // current layer.
        PDFHyperlink link = new PDFHyperlink( context, hyperlink, projectX( x ), projectY( y ), projectX( x + w ), projectY( y
            + h ) );
        annotationList.add( link );
        return link;
    }

    /**
     * Apply line width
     * 
     * @param adorn {@link Adornment} with linewidth to apply
     */
    public void applyLineWidth( Adornment adorn )
    {
        stream.writeLineWidth( twipsToPt( Math.max( adorn.getLineWidth(), 10 ) ) );
    }

    /**
     * Apply stroke/fill color ARGB-May contain transparency in ExtGState
     * 
     * @param color the color
     */
    public void applyColor( int color )
    {
        stream.writeStrokeColor( color );
        stream.writeFillColor( color );
        // Alpha is set through an ExtGState only outside PDF/A, so there transparency in the color
        // is ignored.
        if( !context.getConfig().isPDFA() )
        {
            int alpha = ColorUtils.getAlpha( color );
            stream.writeGraphicStateParameter( page.getExtGState().getAlphaKey( alpha ) );
        }
    }

    /**
     * writes linestyle to stream.
     * 
     * @param lineStyle the {@link Adornment} line style to apply.
     * @param adorn The {@link Adornment} containing border color, border width, etc.
     * @return true, if something is drawn.
     */
    public boolean applyLineStyle( int lineStyle, Adornment adorn )
    {
        switch( lineStyle )
        {
            case 0:
                return false;
            case 1:
                getStream().writeLineStylePlain();
                return true;
            case 2:
                getStream().writeLineStylePlain();
                return true;
            case 3:
                // Dotted/dashed patterns scale with the line width: style 3 uses 5 times the
                // width, style 4 once the width.
                getStream().writeLineDash( (float)0, 5 * ( twipsToPt( Math.max( adorn.getLineWidth(), 10 ) ) ) );
                return true;
            case 4:
                getStream().writeLineDash( (float)0, 1 * ( twipsToPt( Math.max( adorn.getLineWidth(), 10 ) ) ) );
                return true;
            default:
                // Styles other than 0 to 4 are rejected.
                throw new java.lang.UnsupportedOperationException();
        }
    }

    public Graphics2D createGraphics( int x, int y, int w, int h )
    {
        // Negative height, as in writeRect, makes the Graphics2D area extend downward from the
        // projected top.
        return new GraphicsPDF( page, getStream(), projectX( x ), projectY( y ), twipsToPt( w ), -twipsToPt( h ), this );
    }

    /**
     * Helper method to convert twips to pt
     * 
     * @param twips value to convert
     * @return value in pt
     */
    public static float twipsToPt( int twips )
    {
        // 20 twips per point; e.g. 1440 twips give 72 pt.
        return (float)twips / 20f;
    }

    /**
     * Helper method to convert px to pt
     * 
     * @param px value to convert
     * @return value in pt
     */
    public static float pxToPt( int px )
    {
        // 96 px per inch against 72 pt per inch; e.g. 96 px give 72 pt.
        return px * 0.75f;
    }

    /**
     * Writes the canvas to PDF stream
     * 
     * @param canvas the PDFCanvas.
     */
    public void writeTo( PDFCanvas canvas )
    {
        // Layers of this canvas are merged into the parent's current stream; annotations of every
        // layer go into the parent's current list.
        writeTo( canvas.getStream() );
        // Add the annotations to the parent
        for( Collection<PDFAnnotation> annotationList : annotationLists )
        {
            for( PDFAnnotation annotation : annotationList )
            {
                canvas.annotationList.add( annotation );
            }
        }
    }

    /**
     * writes canvas to stream.
     * 
     * @param stream
     */
    public void writeTo( PDFStream stream )
    {
        // Layers are written in index order, so later layers paint over earlier ones.
        for( PDFStream s : streams )
        {
            stream.writeComment( "## LAYER ##" );
            s.writeTo( stream );
        }
    }

    /**
     * Adds the annotation to the page.
     */
    public void writeAnnotations()
    {
        // Only this call puts annotations onto the page; adding them to the lists alone does not.
        for( Collection<PDFAnnotation> annotationList : annotationLists )
        {
            for( PDFAnnotation annotation : annotationList )
            {
                page.addAnnotation( annotation );
            }
        }
    }

    /**
     * Draws an PDFImage.
     * 
     * @param pdfIm the image
     * @param rect the destination rectangle
     */
    public void drawImage( PDFImage pdfIm, Rectangle rect )
    {
        // Empty rectangles write nothing, not even the comments.
        if( rect.isEmpty() )
        {
            return;
        }
        stream.writeComment( "drawImage [[ " );
        stream.writePushGraphicsState();
        //CM
        stream.writeMatrix( twipsToPt( rect.width ), 0, 0, twipsToPt( rect.height ), projectX( rect.x ), projectY( rect.y
            + rect.height ) );
        stream.writeXObject( pdfIm.getKey() );
        stream.writePopGraphicsState();
        stream.writeComment( "]] drawImage " );
    }

    /**
     * draw line
     * 
     * @param x the x position
     * @param y the y position
     * @param dx width
     * @param dy height
     * @param ad the {@link Adornment}
     */
    public void drawLine( int x, int y, int dx, int dy, Adornment ad )
    {
        stream.writePushGraphicsState();
        applyLineWidth( ad );
        applyColor( ad.getBorderColor() );
        int lineStyle = ad.getLineStyle( true );
        if( applyLineStyle( lineStyle, ad ) )
        {
            int lw = Math.max( ad.getLineWidth(), 10 );
            // dy below 1 is treated as horizontal and shifted down by half a width; otherwise as
            // vertical and shifted right, so the stroke lies next to the given edge.
            if( dy < 1 )
            {
                y += lw / 2;
            }
            else
            {
                x += lw / 2;
            }
            stream.writePathNew( projectX( x ), projectY( y ) );
            stream.writePathStraight( projectX( x + dx ), projectY( y + dy ) );
            stream.writePathStroke();

            // The second line of a double style lies 2 line widths below or to the right of the
            // first.
            if( lineStyle == 2 )
            {
                if( dy < 1 )
                {
                    stream.writePathNew( projectX( x ), projectY( y + 2 * lw ) );
                    stream.writePathStraight( projectX( x + dx ), projectY( y + dy + 2 * lw ) );
                }
                else
                {
                    stream.writePathNew( projectX( x + 2 * lw ), projectY( y ) );
                    stream.writePathStraight( projectX( x + dx + 2 * lw ), projectY( y + dy ) );
                }
                stream.writePathStroke();
            }
        }
        stream.writePopGraphicsState();
    }

    /**
     * draw oval.
     * 
     * @param x
     * @param y
     * @param w
     * @param h
     * @param aRGB
     * @param lineWidth
     */
    public void drawOval( int x, int y, int w, int h, int aRGB, double lineWidth )
    {
        // Unlike drawBox, no graphics state is pushed, so color and width stay set on the stream
        // afterwards.
        stream.writeStrokeColor( aRGB );
        stream.writeLineWidth( lineWidth );
        stream.writePath( new Ellipse2D.Double( projectX( x ), projectY( y + h ), twipsToPt( w ), twipsToPt( h ) ) );
        stream.writePathStroke();
    }

    /**
     * Fill oval.
     * 
     * @param x
     * @param y
     * @param w
     * @param h
     * @param aRGB
     */
    public void fillOval( int x, int y, int w, int h, int aRGB )
    {
        stream.writeFillColor( aRGB );
        stream.writePath( new Ellipse2D.Double( projectX( x ), projectY( y + h ), twipsToPt( w ), twipsToPt( h ) ) );
        stream.writePathFill( false );
    }

    /**
     * Fills rect
     * 
     * @param x
     * @param y
     * @param w
     * @param h
     * @param aRGB
     */
    public void fillRect( int x, int y, int w, int h, int aRGB )
    {
        stream.writeFillColor( aRGB );
        stream.writePathRectangle( projectX( x ), projectY( y + h ), twipsToPt( w ), twipsToPt( h ) );
        stream.writePathFill( false );
    }

    /**
     * Clip
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void clip( int x, int y, int width, int height )
    {
        stream.writeComment( "clip " + x + "/" + y + " " + width + "/" + height + " [[" );
        stream.writePathRectangle( projectX( x ), projectY( y ), twipsToPt( width ), -twipsToPt( height ) );
        // The clip stays active until the caller pops an enclosing graphics state.
        stream.writePathClip();
        stream.writePathEnd();
        stream.writeComment( "]] clip" );
    }

    /**
     * can e.g. be used in GraphicsPDF.
     * 
     * @param offsetX
     * @param offsetY
     */
    public void setOffsets( int offsetX, int offsetY )
    {
        // Changes projection and unprojection for all later calls.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * draws an annotation.
     * 
     * @param annotation the annotation to draw
     */
    public void addAnnotation( PDFAnnotation annotation )
    {
        annotationList.add( annotation );
    }
}
