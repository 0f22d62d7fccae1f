/*
 * Writes the RTF control words that draw borders, backgrounds, shadows, rectangles and lines for
 * report elements. Instance methods use the RTFDocumentWriter for the color table, the current
 * layout frame and object registration, and they record per-side border widths in boundWidth as
 * they write paragraph borders. The static start/finish pairs split one rectangle drawing object
 * over two calls: start writes the object head and its colors, and finish writes position, size
 * and the closing brace, so a finish belongs after its start on the same stream. setBrdr maps
 * style codes 1 to 4 (solid, double, dashed, dotted) and a width in twips to border keywords, and
 * widthOfBound gives the matching extent of a side.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.util.MemoryStream;

/**
 * Zeichnet den Rand oder einen Rand eines Tabellenelementes
 */
public class RTFBox {

    /**
     * Drawing-object keyword for a rectangle, used by writeBoxCoordinates, startDrawBorder and
     * startDrawBackground.
     */
    private static final byte[] DPRECT = BaseUtils.getBytes("\\dprect"); //$NON-NLS-1$
    // Hintergrundfarbe:
    private static final byte[] FILLBGR = BaseUtils.getBytes("\\dpfillbgcr"); //$NON-NLS-1$
    private static final byte[] FILLBGG = BaseUtils.getBytes("\\dpfillbgcg"); //$NON-NLS-1$
    private static final byte[] FILLBGB = BaseUtils.getBytes("\\dpfillbgcb"); //$NON-NLS-1$
    private static final byte[] FILLPAT1 = BaseUtils.getBytes("\\dpfillpat1"); //$NON-NLS-1$
    /**
     * Drawing-object keyword for a straight line, used only by drawLineEx.
     */
    private static final byte[] DPLINE = BaseUtils.getBytes("\\dpline"); //$NON-NLS-1$
    // Linienbreite:
    private static final byte[] DPLINEW = BaseUtils.getBytes("\\dplinew"); //$NON-NLS-1$
    // Linienfarbe:
    private static final byte[] LINECOR = BaseUtils.getBytes("\\dplinecor"); //$NON-NLS-1$
    private static final byte[] LINECOG = BaseUtils.getBytes("\\dplinecog"); //$NON-NLS-1$
    private static final byte[] LINECOB = BaseUtils.getBytes("\\dplinecob"); //$NON-NLS-1$
    /**
     * Dash and dot line keywords are chosen for frame styles 3 and 4; any other nonzero style
     * writes neither, which leaves the line solid.
     */
    private static final byte[] DPLINEDASH = BaseUtils.getBytes("\\dplinedash"); //$NON-NLS-1$
    private static final byte[] DPLINEDOT = BaseUtils.getBytes("\\dplinedot"); //$NON-NLS-1$
    // Oberer Rand:
    private static final byte[] BRDRT = BaseUtils.getBytes("\\brdrt"); //$NON-NLS-1$
    // Rechter Rand:
    private static final byte[] BRDRR = BaseUtils.getBytes("\\brdrr"); //$NON-NLS-1$
    // Unterer Rand:
    private static final byte[] BRDRB = BaseUtils.getBytes("\\brdrb"); //$NON-NLS-1$
    // Linker Rand:
    private static final byte[] BRDRL = BaseUtils.getBytes("\\brdrl"); //$NON-NLS-1$
    // Array mit den Randbeschreibungen:
    static final byte[][] BRDRARR = new byte[][] { BRDRT, BRDRR, BRDRB, BRDRL };
    /**
     * Border-style keywords chosen in setBrdr: dash for style 3, dot for 4, single for 1 and any
     * unknown code, double for 2.
     */
    private static final byte[] BRDRDASH = BaseUtils.getBytes("\\brdrdash"); //$NON-NLS-1$
    private static final byte[] BRDRDOT = BaseUtils.getBytes("\\brdrdot"); //$NON-NLS-1$
    private static final byte[] BRDRDS = BaseUtils.getBytes("\\brdrs"); //$NON-NLS-1$
    private static final byte[] BRDRDB = BaseUtils.getBytes("\\brdrdb"); //$NON-NLS-1$
    // Randbreite
    private static final byte[] BRDRW = BaseUtils.getBytes("\\brdrw"); //$NON-NLS-1$
    // Rand doppelt starker:
    private static final byte[] BRDTH = BaseUtils.getBytes("\\brdth"); //$NON-NLS-1$
    /**
     * Written instead of BRDTH when setBrdr is called with aufwahr set to true.
     */
    private static final byte[] BRDRTH = BaseUtils.getBytes("\\brdrth"); //$NON-NLS-1$
    // Randfarbe
    static final byte[] BRDRCF = BaseUtils.getBytes("\\brdrcf"); //$NON-NLS-1$
    // Rand nicht zeichnen:
    private static final byte[] BRDRDNONE = BaseUtils.getBytes("\\brdrnone"); //$NON-NLS-1$
    // Schatten zeichnen:
    static final byte[] BRDRSH = BaseUtils.getBytes("\\brdrsh"); //$NON-NLS-1$
    // Kein Fullen:
    private static final byte[] DPLINEHOLLOW = BaseUtils.getBytes("\\dplinehollow"); //$NON-NLS-1$

    private static final int SHADOWWIDTH = 40; // Breite des Schattens in Twips

    /**
     * When true, widthOfBound counts solid, dashed and dotted borders at twice the line width; it
     * is false here, so they count once.
     */
    private static boolean ACCOUNTBORDERWIDTH_AND_BORDERDISTANCE = false;

    private static final boolean USE_CLIPPING_FOR_BORDER = false;

    // Für die Farbuebertreagung benoetigt:
    private RTFColor colorHandler;

    /**
     * Hier werden die Breiten der Raender gespeichert.
     */
    private int[] boundWidth = new int[4];

    /**
     * Wenn Raender gesetzt waren.
     */
    private boolean bordersWritten;

    private boolean borderSet = false;

    /** Zeichnete Feld ein Ritchtextfeld? */
    private boolean richHtmlField;

    private int correctionForRahmen = 0;

    /**
     * Supplies the color table, the RTF document, the layout with its current frame, and addObject
     * for registering new buffers.
     */
    private RTFDocumentWriter writer;

    /**
     * Package-private; the color handler is taken from the writer once here, so both colorHandler
     * and writer.getColorHandler() refer to the writer's handler.
     */
    RTFBox( RTFDocumentWriter writer ) {
        this.writer = writer;
        this.colorHandler = writer.getColorHandler();
    }

    /**
     * Zeichnet einen Hintergrundrahmen.
     */
    protected boolean writeBackBox(
            int x,
            int y,
            int w,
            int h,
            Adornment adornment,
            int additiv,
            MemoryStream o1 ) {
        // Both per-call results are reset first, so after the call they describe only this
        // adornment; boundWidth is a new array, so an earlier reference to it keeps the old
        // values.
        this.bordersWritten = false;
        // These flags are passed to setPositionsFrame and decide which branch below adjusts the
        // geometry.
        boolean firstPar = true;
        boolean endPar = false;
        boolean paraText = true;
        boolean paraFrame = true;
        int posX = x;
        int posY = y;
        int posW = w;
        this.boundWidth = new int[4];
        int fcol = -1;
        int bcol = -1;
        boolean shadow = false;
        int lw = 0;
        if ( adornment != null ) {
            fcol = adornment.getBorderColor();
            bcol = adornment.getBackColor();
            // A shadow is drawn only when a border color exists, because the simulated shadow
            // borders below need a color id.
            shadow = adornment.isShadow() && fcol != -1;
            lw = adornment.getLineWidth();
        }
        // Styles are stored in the order top, right, bottom, left, matching BRDRARR; a null
        // adornment leaves all of them 0, meaning no border.
        int[] styles = new int[4];
        if ( adornment != null ) {
            styles[0] = adornment.getTopStyle();
            styles[1] = adornment.getRightStyle();
            styles[2] = adornment.getBottomStyle();
            styles[3] = adornment.getLeftStyle();
        }
        boolean bottStyled = styles[2] != 0;
        // Borders count only with both a color and at least one nonzero side style; a color with
        // no styled side writes no border keywords.
        boolean borSet =
                fcol != -1 && (styles[0] != 0 || styles[1] != 0 || styles[2] != 0 || styles[3] != 0);
        // Without a caller buffer, a fresh stream is created and registered with addObject under
        // id 0 so its output lands in the document.
        if ( o1 == null ) {
            o1 = new MemoryStream();
            writer.addObject( 0, o1 );
        }
        // Nothing to draw: only the text position, the positioning frame and the rotation are
        // written, using the unadjusted x, y, w and h, and the method returns true.
        if ( borSet == false && shadow == false && bcol == -1 ) {
            if ( endPar == false ) {
                // Nur die Positionierung
                RTFText.defineRelativeTextPos( o1, writer.getRTFDocument() );
                ( (RTFStyledLayout)writer.getLayout() ).getCurrentFrame().setPositionsFrame(
                        o1,
                        x,
                        y,
                        w,
                        h,
                        firstPar & paraFrame,
                        paraText );
                RTFText.setRotation( o1, additiv );

                return true;
            }
            return false;
        }

        // Background shading is the \cbpat keyword followed by the color-table id of the back
        // color.
        if ( bcol != -1 ) {
            o1.write( RTFColor.CBPAT );
            o1.writeIntAsString( this.colorHandler.getColorID( bcol ) );
        }
        if ( fcol != -1 ) {
            int colid = this.colorHandler.getColorID( fcol );

            // Besonderheit bei Additiv.
            int toop = (additiv == 90 ? 3 : (additiv == 270 ? 1 : 0));
            int width = 0;
            for ( int i = 0; i < 4; i++, toop++ ) {
                // Wraps the source index, so with a start of 3 the sequence is 3, 0, 1, 2.
                if ( toop > 3 ) {
                    toop = 0;
                }
                int border = styles[toop];
                // Records the extent of every side, 0 for unstyled ones; the top and bottom values
                // later shift and enlarge the frame.
                this.boundWidth[i] = widthOfBound( border, lw );
                if ( border != 0 ) {
                    o1.write( BRDRARR[i] );
                    setBrdr( o1, border, colid, lw );
                    this.bordersWritten = true;
                    // The shadow falls on the right and bottom sides, plus the left side at 90 and
                    // the top side at 270, matching the rotated output.
                    if ( shadow && (i == 1 || i == 2 || (i == 3 && additiv == 90) || (i == 0 && additiv == 270)) ) {
                        o1.write( BRDRSH );
                    }
                } else if ( shadow && (i == 1 || i == 2 || (i == 3 && additiv == 90) || (i == 0 && additiv == 270)) ) {
                    // simuliere Schatten
                    o1.write( BRDRARR[i] );
                    // An unstyled shadow side still gets a solid border of SHADOWWIDTH (40 twips)
                    // with \brdrsh, so the shadow shows even without a frame line there.
                    setBrdr( o1, 1, colid, SHADOWWIDTH );
                    o1.write( BRDRSH );
                }
            }

        }
        // Rotation and relative text position are written after the border keywords and before the
        // frame position.
        RTFText.setRotation( o1, additiv );
        RTFText.defineRelativeTextPos( o1, writer.getRTFDocument() );
        // A zero width or height skips all geometry corrections and passes the raw values to the
        // frame.
        if ( w != 0 && h != 0 ) {

            // Grows the frame upward by the top border and downward by the bottom border so the
            // borders sit outside the content; for example y 1000, h 300, top and bottom widths 20
            // become y 980, h 340.
            posY = posY - this.boundWidth[0];
            h = h + this.boundWidth[0] + this.boundWidth[2];
            if ( endPar ) {
                posX += (lw / 2);
                posW = posW - this.correctionForRahmen - (lw / 2);
                if ( shadow ) {
                    h += lw;
                }
            } else if ( firstPar && bottStyled ) {
                int bottomBoundWidth = 0;
            }
            // Breite korrigieren, wenn beide Reste ueber einem halben Pixel liegen
            final int POINTSEP = 15;
            // POINTSEP is 15 twips. If both the x remainder and the width remainder exceed half of
            // it and their sum is below 23, the width grows by 8. Example: posX 1013 (remainder 8)
            // and posW 2009 (remainder 14) sum to 22, so posW becomes 2017.
            int rx1 = posX % POINTSEP;
            int rx2 = posW % POINTSEP;
            if ( rx1 > POINTSEP / 2 && rx2 > POINTSEP / 2 && rx1 + rx2 < POINTSEP * 3 / 2 + 1 ) {
                posW += POINTSEP / 2 + 1;
            }
        }
        ( (RTFStyledLayout)writer.getLayout() ).getCurrentFrame().setPositionsFrame(
                o1,
                posX,
                posY,
                posW,
                h,
                paraFrame,
                paraText );
        // A styled bottom with a border color also appends RTFText.SLTS2 after the frame.
        if ( bottStyled && fcol != -1 ) {
            o1.write( RTFText.SLTS2 );
        }
        if ( endPar ) {
            o1.write( RTFText.SLPAR );
        }
        return true;
    }

    /**
     * Writes a separate absolutely positioned paragraph whose shading fills one table cell; x2 and
     * y2 are the width and height, not the far corner.
     */
    protected void writeCellBackground(
            int x1,
            int y1,
            int x2,
            int y2,
            CellAdornment adornment,
            boolean firstCell,
            MemoryStream o ) {
        // A nonzero style means that border is drawn, and the fill is inset by half of its line
        // width.
        int leftBorder = adornment.getLeftStyle();
        int topBorder = adornment.getTopStyle();
        int rightBorder = adornment.getRightStyle();
        int bottomBorder = adornment.getBottomStyle();

        // The left inset moves the start and also shortens the width by the same amount; for
        // example a 30-twip left line turns x1 100, x2 500 into 115 and 485.
        if ( leftBorder != 0 ) {
            x1 += (adornment.getLeftLineWidth() / 2);
            x2 -= (adornment.getLeftLineWidth() / 2);
        }
        if ( rightBorder != 0 ) {
            x2 -= ((adornment.getRightLineWidth() / 2));
        }
        // The top inset works like the left one: it moves y1 down and reduces the height by half
        // the top line width.
        if ( topBorder != 0 ) {
            y1 += ((adornment.getTopLineWidth() / 2));
            y2 -= ((adornment.getTopLineWidth() / 2));
        }
        if ( bottomBorder != 0 ) {
            // Randbreite über berichsreste berücksichtigen!
            y2 -= (adornment.getBottomLineWidth() / 2);
        }

        o.write( '\n' );
        o.write( '{' );
        o.write( RTFUtils.SLPARD );
        // Positions the frame relative to the page both vertically and horizontally, so x1 and y1
        // are page coordinates.
        o.write( RTFDocument.PVPG );
        o.write( RTFDocument.PHPG );
        o.write( RTFUtils.POSX );
        o.writeIntAsString( x1 );
        o.write( RTFUtils.POSY );
        o.writeIntAsString( y1 );
        o.write( RTFUtils.ABSW );
        o.writeIntAsString( x2 );
        o.write( RTFUtils.ABSH );
        // The height is written negated, which RTF's \absh reads as an exact height instead of a
        // minimum.
        o.writeIntAsString( -y2 );
        o.write( BaseUtils.getBytes( "\\shading100" ) ); //$NON-NLS-1$
        // The back color is converted with RTFColor.getRGBColor first; -1 means no color and no
        // color id is written.
        int backColor = RTFColor.getRGBColor( adornment.getBackColor() );
        o.write( RTFColor.CBPAT );
        if ( backColor != -1 ) {
            o.write( RTFColor.CBPAT );
            o.writeIntAsString( writer.getColorHandler().getColorID( backColor ) );
        }

        o.write( RTFUtils.SLPAR );
        // The first cell gets an extra \par before the group closes.
        if ( firstCell ) {
            o.write( RTFUtils.SLPAR );
        }
        o.write( '}' );
        o.write( '\n' );
    }

    /**
     * Zeichnet den Rahmen für TextElemente
     *
     * @param adornment
     * @param additiv
     * @param o
     */
    void writeTextAdornment(
            Adornment adornment,
            int additiv,
            MemoryStream o,
            boolean forceFrameColor ) {
        // A null adornment writes nothing, including no background.
        if ( adornment == null ) {
            return;
        }
        // The background is written before the border check, so a back color still appears when
        // the border is skipped.
        int bcol = adornment.getBackColor();
        if ( bcol != -1 ) {
            o.write( RTFColor.CBPAT );
            o.writeIntAsString( this.colorHandler.getColorID( bcol ) );
        }
        int fcol = RTFColor.getRGBColor( adornment.getBorderColor() );
        // Without a border color, borders are written only when forceFrameColor is true; in that
        // case -1 is passed to getColorID.
        if ( fcol == -1 && forceFrameColor == false ) {
            return;
        }
        int colid = writer.getColorHandler().getColorID( fcol );
        int lw = adornment.getLineWidth();
        boolean shadow = false;
        int[] styles = new int[4];
        styles[0] = adornment.getTopStyle();
        styles[1] = adornment.getRightStyle();
        styles[2] = adornment.getBottomStyle();
        styles[3] = adornment.getLeftStyle();
        boolean allBlack = false;
        // Besonderheit bei Additiv.
        int toop = (additiv == 90 ? 3 : (additiv == 270 ? 1 : 0));
        for ( int i = 0; i < 4; i++, toop++ ) {
            if ( toop > 3 ) {
                toop = 0;
            }
            int border = styles[toop];
            // This updates the instance boundWidth without first replacing the array, so sides
            // keep the value from this call.
            this.boundWidth[i] = widthOfBound( border, lw );
            if ( border != 0 ) {
                o.write( BRDRARR[i] );
                setBrdr( o, border, colid, lw );
                if ( shadow && (i == 1 || i == 2) ) {
                    // simuliere Schatten
                    o.write( BRDRSH );
                }
            }

        }
    }

    /**
     * Schreibt einen normalen Hintergundrahmen.
     *
     * @param left
     * @param top
     * @param width
     * @param height
     * @param backColor
     * @param frameColor
     * @param frameStyle
     * @param frameWidth
     * @param shadow
     * @param objectBuffer
     * @param opendPage
     */
    int drawBoxEX(
            int left,
            int top,
            int width,
            int height,
            int backColor,
            int frameColor,
            int frameStyle,
            int frameWidth,
            boolean shadow,
            MemoryStream objectBuffer,
            boolean opendPage ) {
        // Objects go to group 1 when opendPage is true, otherwise to group 0; the shadow lines
        // below use the same group.
        int gid2 = (opendPage ? 1 : 0);
        // A missing buffer is replaced by a new one registered with the writer, so the rectangles
        // are still emitted.
        if ( objectBuffer == null ) {
            objectBuffer = new MemoryStream();
            writer.addObject( gid2, objectBuffer );
        }
        writeBoxCoordinates(
                objectBuffer,
                left,
                top,
                width,
                height,
                (frameStyle == 2 ? -1 : frameColor),
                frameStyle,
                backColor,
                frameWidth );

        // Double style is drawn as two rectangles: the outer one, then an inner one inset by twice
        // the frame width on each side. For example left 100 and width 500 with frameWidth 10 give
        // an inner left of 120 and width of 460.
        if ( frameStyle == 2 ) {
            int leftHollow = left + frameWidth * 2;
            int topHollow = top + frameWidth * 2;
            int widthHollow = width - frameWidth * 4;
            int heightHollow = height - frameWidth * 4;
            writeBoxCoordinates(
                    objectBuffer,
                    leftHollow,
                    topHollow,
                    widthHollow,
                    heightHollow,
                    frameColor,
                    frameStyle,
                    backColor,
                    frameWidth );
        }
        if ( shadow ) {
            int h = SHADOWWIDTH;
            int w = SHADOWWIDTH;
            h = Math.min( h, height );
            w = Math.min( w, width );
            // Bodenschatten:
            int xl = left - frameWidth / 2 + w;
            int xr = left + width + frameWidth / 2 + w;
            int y = top + height + frameWidth / 2 + h / 2;
            drawLineEx( gid2, xl, y, xr, y, backColor, 1, SHADOWWIDTH );
            // Seitenschatten:
            int xl2 = left + width + frameWidth / 2 + w / 2;
            int yu = top - frameWidth / 2 + h;
            int yd = top + height + frameWidth / 2 + h / 2;
            drawLineEx( gid2, xl2, yu, xl2, yd, backColor, 1, SHADOWWIDTH );
            height += SHADOWWIDTH;
        }
        // Returns the height including the shadow, so callers can allocate the extra vertical
        // space.
        return height;
    }

    /**
     * Writes one complete rectangle drawing object: start, position and size, fill, line style,
     * color and width, then the closing brace.
     */
    private void writeBoxCoordinates(
            final MemoryStream objectBuffer,
            int left,
            int top,
            int width,
            int height,
            int backColor,
            int frameStyle,
            int frameColor,
            int frameWidth ) {
        writer.startDP( objectBuffer );
        objectBuffer.write( DPRECT );
        objectBuffer.write( RTFUtils.DPX );
        objectBuffer.writeIntAsString( left );
        objectBuffer.write( RTFUtils.DPY );
        objectBuffer.writeIntAsString( top );
        objectBuffer.write( RTFUtils.DPXSIZE );
        objectBuffer.writeIntAsString( width );
        objectBuffer.write( RTFUtils.DPYSIZE );
        objectBuffer.writeIntAsString( height );
        setBackColor( objectBuffer, backColor );
        // Frame style 0 gives the outline the same color as the fill, so no separate frame line is
        // visible.
        if ( frameStyle != 0 ) {
            if ( frameStyle == 3 ) {
                objectBuffer.write( DPLINEDASH );
            } else if ( frameStyle == 4 ) {
                objectBuffer.write( DPLINEDOT );
            }
            // else PS_SOLID
            setLineColor( objectBuffer, frameColor );
        } else {
            setLineColor( objectBuffer, backColor );
        }
        // A zero frame width writes no \dplinew keyword, so the reader's default line width
        // applies.
        if ( frameWidth == 0 ) {
            frameWidth = 10;
        } else {
            objectBuffer.write( DPLINEW );
            objectBuffer.writeIntAsString( frameWidth );
        }
        objectBuffer.write( '}' );
    }

    /**
     * Zeichnet eine Linie und gibt deren Höhe zurück.
     */
    int drawLineEx(
            int gid,
            int x1,
            int y1,
            int x2,
            int y2,
            int frameColor,
            int frameStyle,
            int frameWidth ) {
        // Style 0 means no line; nothing is registered and the height is 0.
        if ( frameStyle == 0 ) {
            return 0;
        }

        final MemoryStream objectBuffer = new MemoryStream();
        writer.addObject( gid, objectBuffer );
        writer.startDP( objectBuffer );
        objectBuffer.write( DPLINE );
        // The endpoints are written as given, while the position and size form their bounding box,
        // e.g. from (100,50) to (20,80) gives left 20, top 50, size 80 by 30.
        int left = Math.min( x1, x2 );
        int top = Math.min( y1, y2 );
        int height = Math.abs( y1 - y2 );
        objectBuffer.write( RTFUtils.DPPTX );
        objectBuffer.writeIntAsString( x1 );
        objectBuffer.write( RTFUtils.DPPTY );
        objectBuffer.writeIntAsString( y1 );
        objectBuffer.write( RTFUtils.DPPTX );
        objectBuffer.writeIntAsString( x2 );
        objectBuffer.write( RTFUtils.DPPTY );
        objectBuffer.writeIntAsString( y2 );
        objectBuffer.write( RTFUtils.DPX );
        objectBuffer.writeIntAsString( left );
        objectBuffer.write( RTFUtils.DPY );
        objectBuffer.writeIntAsString( top );
        objectBuffer.write( RTFUtils.DPXSIZE );
        objectBuffer.writeIntAsString( Math.abs( x1 - x2 ) );
        objectBuffer.write( RTFUtils.DPYSIZE );
        objectBuffer.writeIntAsString( height );
        // A width of 0 is treated as 1, and width 1 is left implicit.
        if ( frameWidth == 0 ) {
            frameWidth = 1;
        }
        if ( frameWidth != 1 ) {
            objectBuffer.write( DPLINEW );
            objectBuffer.writeIntAsString( frameWidth );
        }
        if ( frameStyle == 3 ) {
            objectBuffer.write( DPLINEDASH );
        } else if ( frameStyle == 4 ) {
            objectBuffer.write( DPLINEDOT );
        }
        // else PS_SOLID
        setLineColor( objectBuffer, frameColor );
        objectBuffer.write( '}' );
        return height;
    }

    /**
     * Linienfarbe setzten.
     *
     * @param o
     * @param color
     *            Die Farbe
     */
    private static void setLineColor( MemoryStream o, int color ) {
        if ( color == -1 ) {
            return;
        }
        // The masks pick bits 16 to 23, 8 to 15 and 0 to 7 of a packed 24-bit value; each channel
        // is written as a decimal 0 to 255.
        int r = (color & 16711680) >> 16;
        int g = (color & 65280) >> 8;
        int b = (color & 255);
        o.write( LINECOR );
        o.writeIntAsString( b );
        o.write( LINECOG );
        o.writeIntAsString( g );
        o.write( LINECOB );
        o.writeIntAsString( r );
    }

    /**
     * Hintergrundfarbe setzten.
     *
     * @param o
     * @param color
     *            Die Farbe
     */
    private static void setBackColor( MemoryStream o, int color ) {
        if ( color == -1 ) {
            return;
        }
        int r = (color & 16711680) >> 16;
        int g = (color & 65280) >> 8;
        int b = (color & 255);
        o.write( FILLBGR );
        o.writeIntAsString( b );
        o.write( FILLBGG );
        o.writeIntAsString( g );
        o.write( FILLBGB );
        o.writeIntAsString( r );
        // \dpfillpat1 follows the three fill channels in every call that is not skipped for -1.
        o.write( FILLPAT1 );
    }

    /**
     * Zeichnen von border Rechtecken. starte Rechtecke ( \do\dprect ) . Evt.
     * Hintergrund und Randfarbe. Die Grösse wird über finishDrawBorder ( \do }
     * bestimmt.
     *
     * @param backColor
     * @param foreColor
     * @param borderStyle
     * @param borderWidth
     * @param o1
     */
    static void startDrawBorder(
            final MemoryStream o1,
            int backColor,
            int foreColor,
            int borderStyle,
            int borderWidth,
            RTFDocument doc ) {
        o1.write( RTFUtils.DO );
        doc.defineRelativePos( o1 );
        o1.write( DPRECT );
        if ( backColor != -1 ) {
            setBackColor( o1, backColor );
        }

        // With both a border style and a color, a zero width becomes 1, which the check below then
        // omits.
        if ( borderStyle != 0 && foreColor != -1 ) {
            if ( borderStyle == 3 ) {
                o1.write( DPLINEDASH );
            } else if ( borderStyle == 4 ) {
                o1.write( DPLINEDOT );
            }
            if ( borderWidth == 0 ) {
                borderWidth = 1;
            }

            setLineColor( o1, foreColor );
        } else if ( backColor != -1 ) {
            // Linienfarbe = Hintergrundfarbe und Linienbreite= 0
            setLineColor( o1, backColor );
            borderWidth = 0;
        }
        // Any width other than 1 is written, including a width passed through unchanged when
        // neither color is set.
        if ( borderWidth != 1 ) {
            o1.write( DPLINEW );
            o1.writeIntAsString( borderWidth );
        }
    }

    /**
     * finishDrawBorder
     *
     * @param w
     *            Breite
     * @param x
     * @param y
     * @param h
     *            Höhe
     */
    static void finishDrawBorder(
            MemoryStream o1,
            int w,
            int x,
            int y,
            int h ) {
        o1.write( RTFUtils.DPX );
        o1.writeIntAsString( x - 15 );
        o1.write( RTFUtils.DPY );
        o1.writeIntAsString( y - 15 );
        o1.write( RTFUtils.DPXSIZE );
        o1.writeIntAsString( w + 15 );
        o1.write( RTFUtils.DPYSIZE );
        o1.writeIntAsString( h + 15 );
        o1.write( '}' );
    }

    /**
     * Zeichnet einen backbox
     *
     * @param backColor
     * @param o1
     */
    static void startDrawBackground(
            final MemoryStream o1,
            int backColor,
            RTFDocument doc ) {
        if ( backColor == -1 ) {
            return;
        }
        o1.write( RTFUtils.DO );
        doc.defineRelativePos( o1 );
        o1.write( DPRECT );
        setBackColor( o1, backColor );
    } // startDrawBackground()

    /**
     * finishDrawBackground
     *
     * @param x
     * @param y
     * @param w
     * @param h
     */
    static void finishDrawBackground(
            final MemoryStream o,
            int x,
            int y,
            int w,
            int h ) {
        if ( o == null ) {
            return;
        }
        o.write( RTFUtils.DPX );
        o.writeIntAsString( x );
        o.write( RTFUtils.DPY );
        o.writeIntAsString( y );
        o.write( RTFUtils.DPXSIZE );
        o.writeIntAsString( w );
        o.write( RTFUtils.DPYSIZE );
        o.writeIntAsString( h );
        o.write( DPLINEHOLLOW );
        o.write( '}' );
    } // finishDrawBackground()

    /**
     * Schreibt Randart, Randfarbe und Randbreite
     */
    public static void setBrdr(
            final MemoryStream o1,
            int ls,
            int fcol,
            int lw ) {
        setBrdr( o1, ls, fcol, lw, false );
    }

    /**
     * Writes one side's style, color id and width after the side keyword. A width of 15 is the
     * default and is not written. Widths up to 75 are written as given; wider lines are capped at
     * 150, halved and marked thick, so 100 writes \brdrw50 and 200 writes \brdrw75.
     */
    public static void setBrdr(
            final MemoryStream o1,
            int ls,
            int fcol,
            int lw,
            boolean aufwahr ) {

        // Kein Rand zeichnen
        if ( ls == -1 ) {
            o1.write( BRDRDNONE );
            return;
        }

        if ( ls == 0 ) {
            return;
        }
        switch ( ls ) {
        case 1: // PS_SOLID
            o1.write( BRDRDS );
            break;
        case 2: // PS_DOUBLE
            o1.write( BRDRDB );
            break;
        case 3: // PS_DASHED
            o1.write( BRDRDASH );
            break;
        case 4: // PS_DOTTED
            o1.write( BRDRDOT );
            break;
        default:
            o1.write( BRDRDS );
            break;
        }
        // fcol must already be a color-table id, not an RGB value, because it is written directly
        // after \brdrcf.
        o1.write( BRDRCF );
        o1.writeIntAsString( fcol );
        boolean thick = false;
        boolean writeWidth = false;
        if ( lw != 15 ) { // Liniendicke weicht vom Standard ab
            if ( lw > 75 ) { // dicke Linie
                if ( lw > 150 ) {
                    lw = 150; // Maximum
                }
                lw /= 2;
                thick = true;
            }
            writeWidth = true;
        }
        if ( writeWidth ) {
            o1.write( BRDRW );
            o1.writeIntAsString( lw );
            if ( thick ) {
                if ( aufwahr ) {
                    o1.write( BRDRTH );
                } else {
                    o1.write( BRDTH );
                }
            }
        }
    } // setBrdr

    /** Breite des Randes berechnen */
    private static int widthOfBound(
            int ls,
            int lw ) {
        int w = 0;
        switch ( ls ) {
        case 1: // solid
        case 3: // dashed
        case 4: // dotted
            if ( ACCOUNTBORDERWIDTH_AND_BORDERDISTANCE ) {
                w = 2 * lw;
            } else {
                w = lw;

            }
            break;
        case 2: // double
            w = (5 * lw) / 2;
            break;
        }
        return w;
    } // widthOfBound()

}
