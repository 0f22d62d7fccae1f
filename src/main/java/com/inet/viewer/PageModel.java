/*
 * Records the fonts, border styles and hotspots of a rendered page and paints its text, lines,
 * frames, shapes and images onto an attached Graphics2D. attach must run first: it stores the
 * graphics under render hint 0, sets quality hints and applies a 1/15 scale times the zoom, and
 * that scale captures the base transform and base clip. Between beginRender and endRender, fonts,
 * border styles and hotspots are appended to lists, and later calls select entries from those
 * lists by index. setRenderHint pushes a derived Graphics2D under a key, and setRenderQuality or
 * dispose switch back to another stored one.
 */
package com.inet.viewer;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import com.inet.viewer.i18n.MessageBundle;

class PageModel implements PageCanvas {

    /**
     * The graphics all drawing goes to; it is swapped by setRenderHint, setRenderQuality and
     * dispose, stays null until attach and again after releaseGraphics, and no drawing method
     * checks it for null.
     */
    private Graphics2D g;
    /**
     * Key under which g is stored in renderers; drawText treats key 0, the graphics given to
     * attach, as the screen graphics.
     */
    private Integer renderHint;
    /**
     * While false, font, border style and hotspot registrations are dropped, so indexes used
     * during drawing keep pointing at the list of the last recorded pass.
     */
    private boolean recording = true;
    /**
     * Transform captured right after the last applyScale; setTransform builds on it, layoutText
     * maps points back through its inverse and setClip uses it to locate the base clip.
     */
    private AffineTransform base;
    private Stroke defaultStroke;
    /**
     * Clip at the time of the last applyScale, in the user space of that moment; reset and
     * setClip(Shape) rely on it.
     */
    private Shape baseClip;
    /**
     * When false, translucent paints are blended with white and transparent images are flattened
     * onto white.
     */
    private boolean alpha = true;

    /**
     * Read only in attach, so a change takes effect with the next attached graphics.
     */
    private boolean antiAlias = true;
    /**
     * Maps Integer render hint keys to Graphics2D objects.
     */
    private final Hashtable renderers = new Hashtable();
    /**
     * fonts holds DerivedFont entries chosen by setStrokeCap; adornments holds border styles
     * chosen by setTextMode.
     */
    private ArrayList fonts = new ArrayList( 8 ), pendingList = new ArrayList( 8 ), adornments = new ArrayList( 8 );
    /**
     * shapes keeps page clip hotspots as given; scaledItems keeps link and sub-report hotspots
     * already scaled by the zoom factor at the moment they were added.
     */
    private ArrayList shapes = new ArrayList( 8 ), scaledItems = new ArrayList( 8 );
    private float zoomFactor = 1f;
    /**
     * Paints for filling and drawing, both already passed through withoutTransparency.
     */
    private Paint fill;
    private Paint draw;
    /**
     * Border style used by drawFrame; while null, drawFrame paints nothing.
     */
    private Adornment adornment;
    /**
     * strokeCap is the index into fonts used by the text methods; lineSpacing is handed to every
     * TextRun that layoutText builds.
     */
    private int strokeCap = 0, lineSpacing = 0;

    /**
     * Only the ratio of new to old zoom is applied to the current graphics, because attach already
     * folded the old zoom into its scale. Example: zoom 1 to 2 scales by 2 and recaptures base and
     * baseClip; with no graphics attached, only the factor is stored and attach applies it later.
     */
    public void setZoomFactor( float z ) {
        // all coordinates are scaled by the factors, so we have to correct this now
        applyScale( z / zoomFactor );
        zoomFactor = z;
    }

    /**
     * When scaling is on, text can be fitted to a target width; scale carries the ratio of the
     * fitted size to the nominal size from drawText to the next layoutText, which uses it once and
     * resets it to 1.
     */
    private boolean scaling = true;
    private float scale = 1f;
    /**
     * Together with operating system code 2, makes drawImage let the graphics scale images itself.
     */
    private boolean directImages;

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawWithFont( Font font, int variant, int size ) {
        if( !recording ) {
            return;
        }
        // The variant bits and size become text attributes on top of the given font.
        fonts.add( new DerivedFont( font, createFontAttributes( variant, size ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String name, int variant, int size ) {
        if( !recording ) {
            return;
        }
        // Registers a font by family name alone; the name goes into the FAMILY attribute next to
        // the size and style bits.
        Hashtable h = createFontAttributes( variant, size );
        h.put( TextAttribute.FAMILY, name );
        fonts.add( new DerivedFont( h ) );
    }

    /**
     * Bit 1 sets bold, 2 oblique, 4 underline and 8 strikethrough. Example: variant 5 gives a
     * bold, underlined font of the given size, stored as a Float.
     */
    private final static Hashtable createFontAttributes( int variant, int size ) {
        Hashtable h = new Hashtable();
        h.put( TextAttribute.SIZE, new Float( size ) );
        if( ( variant & 1 ) > 0 ) {
            h.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( ( variant & 2 ) > 0 ) {
            h.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        if( ( variant & 4 ) > 0 ) {
            h.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        }
        if( ( variant & 8 ) > 0 ) {
            h.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
        }
        return h;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBox( Adornment adornment ) {
        if( recording ) {
            adornments.add( adornment );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addOptions( PrintJobInfo a ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBoxFormat( PageInfo pi ) {
        // The left border of the given PageInfo becomes the line spacing of later TextRun objects.
        lineSpacing = pi.getBorderLeft();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPageClip( Hotspot r ) {
        if( recording ) {
            // Stored unscaled, unlike the hotspots of addLink and addSubReport.
            shapes.add( r );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip( int x, int y, int width, int height ) {
        // Graphics2D.clip intersects with the current clip, so repeated calls only narrow the area
        // until reset restores baseClip.
        g.clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Graphics2D.setClip reads the shape in the current user space, so this matches the
        // captured area only while the transform equals the one in place when baseClip was
        // captured.
        g.setClip( baseClip );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextMode( int attrFrameIndex ) {
        // An index past the end is reported through checkIndex and, if that returns, falls back to
        // the first border style.
        checkIndex( adornments, attrFrameIndex, "Adornment" );
        if( attrFrameIndex >= adornments.size() ) {
            attrFrameIndex = 0;
        }
        adornment = (Adornment) adornments.get( attrFrameIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint( Paint p ) {
        // With alpha off, translucent colors become opaque blends with white before they are
        // stored.
        draw = withoutTransparency( p );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground( Paint p ) {
        fill = withoutTransparency( p );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStrokeCap( int capIndex ) {
        // Despite the name, the index chooses an entry of the font list; an index past the end is
        // reported and then replaced by 0.
        checkIndex( fonts, capIndex, "Font" );
        if( capIndex >= fonts.size() ) {
            capIndex = 0;
        }
        strokeCap = capIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextRun layoutText( String text, float x, float y, int width, int align ) {
        // Uses the font chosen by setStrokeCap; the scale left by the last fitted drawText is
        // applied once and then reset.
        DerivedFont df = (DerivedFont) fonts.get( strokeCap );
        Font font = df.getFont();
        if( scaling ) {
            font = font.deriveFont( font.getSize2D() * scale );
            scale = 1f;
        }
        // The layout is measured in a space with the zoom divided out, and b keeps that transform
        // without its translation for the TextRun; g gets its transform back afterwards.
        AffineTransform t = g.getTransform();
        g.scale( 1.0f / zoomFactor, 1.0f / zoomFactor );
        AffineTransform b = g.getTransform();
        
        // the transform of the TextRun must not contain a translation
        double mat[] = new double[6];
        b.getMatrix(mat);
        b.setTransform(mat[0], mat[1], mat[2], mat[3], 0, 0);
        
        ArrayList layouts = new ArrayList();
        // Alignment 3 lays out each character on its own; every other value uses one layout for
        // the whole string.
        if( align != 3 ) {
            layouts.add( new TextLayout( text, font, g.getFontRenderContext() ) );
        } else {
            for( int i = 0; i < text.length(); i++ ) {
                layouts.add( new TextLayout( text.substring( i, i + 1 ), font, g.getFontRenderContext() ) );
            }
        }
        g.setTransform( t );
        // The anchor goes to device space through the current transform, then back through the
        // inverse of base, and is rounded to the nearest integer. Example: if the current
        // transform equals base, (10.4, 7.6) becomes (10, 8); a non-invertible base is logged and
        // leaves the device coordinates.
        Point2D p = new Point2D.Double( x, y );
        t.transform( p, p );
        try {
            base.createInverse().transform(p, p);
        } catch( NoninvertibleTransformException e ) {
            ViewerUtils.printStackTrace( e );
        }
        if( align != 3 ) {
            return new TextRun( (TextLayout) layouts.get( 0 ), b, (int) ( p.getX() + .5 ), (int) ( p.getY() + .5 ), lineSpacing, text, width, align );
        }
        return new TextRun( layouts, b, (int) ( p.getX() + .5 ), (int) ( p.getY() + .5 ), lineSpacing, text, width, align );
    }

    /**
     * Sets the bits 0xf000 in each character, moving low codes into the private use area; example:
     * 'A' (0x41) becomes 0xF041. Characters that already use those bits are changed only in their
     * lower bits.
     */
    private String toPrivateUseChars( String str ) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < str.length(); i++ ) {
            sb.append( (char) ( 0xf000 | str.charAt( i ) ) );
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( String text, int x, int y, int width, int align, int mode, int style, int options ) {
        DerivedFont df = (DerivedFont) fonts.get( strokeCap );
        Font font = df.getFont();
        // On the screen graphics, text smaller than 10 units after zooming is skipped. Example:
        // size 12 at zoom 0.5 gives 6 and nothing is drawn.
        if( renderHint.intValue() == 0 && font.getSize2D() * zoomFactor < 10 ) {
            // skip very small fonts on the default graphics
            return;
        }
        // canDisplayUpTo returns -1 when every character can be shown, otherwise the index of the
        // first that cannot.
        int conv = font.canDisplayUpTo( text );
        if( conv >= 0 ) {
            // maybe it's a unicode string and we need to remap the string
            String r = toPrivateUseChars( text );
            conv = font.canDisplayUpTo( r );
            if( conv < 0 ) {
                text = r;
            } else {
                // try another font
                Font replace = ViewerUtils.getFontFor(text);
                if(replace!=null) {
                    font = replace.deriveFont(font.getStyle(), font.getSize2D());
                }
            }
        }
        g.setPaint( draw );
        int xx = x, yy = y;
        // The width parameter acts as a rotation in degrees about the anchor, so width 90 rotates
        // by minus pi/2; the start point is kept in xx and yy so the rotation is undone after
        // drawing, even when an exception was logged.
        g.rotate( -(float) width / 180 * Math.PI, x, y );
        try {
            Font measure = font;
            FontRenderContext frc = g.getFontRenderContext();

            // When fitting is enabled and options is positive, style is the target width;
            // fitFontToWidth gets width as the rotation angle and mode as the text direction.
            if( scaling && options > 0 ) {
                measure = fitFontToWidth( measure, text, style, frc, mode, width, align, x );
            }

            // Ratio of fitted to nominal size, kept for the next layoutText. Example: size 10
            // fitted to 12 gives 1.2.
            scale = measure.getSize2D() / font.getSize2D();

            AttributedString as = new AttributedString( text );
            Map map = df.getAttributes();
            as.addAttribute( TextAttribute.FONT, measure );

            // Mode 0 is horizontal text, where underline and strikethrough travel as text
            // attributes; other modes draw them as filled bars before the characters.
            if( mode == 0 ) {
                Object p = map.get( TextAttribute.STRIKETHROUGH );
                if( p != null ) {
                    as.addAttribute( TextAttribute.STRIKETHROUGH, p );
                }
                p = map.get( TextAttribute.UNDERLINE );
                if( p != null ) {
                    as.addAttribute( TextAttribute.UNDERLINE, p );
                }
            } else {
                if( map.get( TextAttribute.UNDERLINE ) != null ) {
                    // underline and strikethrough are drawn manually for vertical text
                    int offset = 0;
                    // For a 270 degree rotation in mode 2 the underline moves up by the measured
                    // text height, so it stays next to the rotated characters.
                    if(width == 270 && mode == 2) {
                        
                        offset = - (int)measureString(text, measure, frc, mode).getHeight();
                    }
                    drawUnderline( text, measure, frc, x, y + offset, mode );
                }
                if( map.get( TextAttribute.STRIKETHROUGH ) != null ) {
                    drawStrikethrough( text, measure, frc, x, y, mode );
                }
            }
            if( mode != 0 ) {
                drawCharsVertical( text, measure, x, y, mode );
            } else {
                // plain text is drawn with a font scaled to the device resolution
                if( as.getIterator().getAttributes().size() == 1 ) {
                    AffineTransform oldTransform = g.getTransform();
                    try {
                        float realScale = (float) oldTransform.getScaleX();
                        if( realScale <= 0 || width != 0 ) {
                            realScale = 1;
                        }
                        g.scale( 1 / realScale, 1 / realScale );
                        Font f = measure.deriveFont( measure.getSize2D() * realScale );
                        g.setFont( f );
                        g.drawString( text, x * realScale, y * realScale );
                    } finally {
                        g.setTransform( oldTransform );
                    }
                } else {
                    // With underline or strikethrough attributes the attributed string is drawn in
                    // the current user space.
                    g.drawString( as.getIterator(), x, y );
                }
            }
        } catch( Exception e ) {
            ViewerUtils.printStackTrace( e );
        }
        g.rotate( (float) width / 180 * Math.PI, xx, yy );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextAt( String text, float x, float y, float styleAttr ) {
        // Uses the font chosen by setStrokeCap; a positive styleAttr is the target width and the
        // fit runs for horizontal, unrotated, left-aligned text.
        DerivedFont df = (DerivedFont) fonts.get( strokeCap );
        Font font = df.getFont();
        if( scaling && styleAttr > 0 ) {
            font = fitFontToWidth( font, text, styleAttr, g.getFontRenderContext(), 0, 0, 0, x );
        }
        g.setFont( font );
        g.setPaint( draw );
        g.drawString( text, x, y );
    }

    /**
     * Changes the font size until the measured width is within about one device pixel of
     * styleAttr, then returns the fitted font; the input font is never changed.
     */
    private Font fitFontToWidth( Font measure, String text, float styleAttr, FontRenderContext frc, int mode, int width,
            int align, float x ) {
        float strW = (float) measureString( text, measure, frc, mode ).getWidth();
        // Unrotated text with a target above 2000 that reaches to within 0.5% of the clip's right
        // edge, or past it, is aimed slightly narrower when aligned 0 or 1. Example: target 3000
        // with the clip edge at x+3010 gives 10/3000, below 0.005, so the target becomes 2985.
        if( width == 0 && styleAttr > 2000f && g.getClip() != null ) {
            Rectangle2D rec = g.getClip().getBounds2D();
            if( ( (float) ( rec.getX() + rec.getWidth() ) - x - styleAttr ) / styleAttr < .005 ) {
                switch( align ) {
                    case 0:
                    case 1:
                        // left or center align
                        styleAttr = (int) ( styleAttr * .995 );
                        break;
                }
            }
        }
        // The tolerance is one device pixel in user units, loosened to 0.67 of that for scales
        // below 0.1. Example: scaleY 0.0667 allows about 10 units.
        double scale = abs( g.getTransform().getScaleY() );
        if( scale == 0.0 ) {
            scale = 1;
        }
        double max = ( scale < 0.1 ? .67 : 1 ) / scale;
        // adjust the font size until the text has the requested width
        for( int i = 0; abs( strW - styleAttr ) > max && i < 100; i++ ) {
            measure = measure.deriveFont( measure.getSize2D() * ( ( styleAttr / strW + i ) / ( i + 1 ) ) );
            strW = (float) measureString( text, measure, frc, mode ).getWidth();
        }
        return measure;
    }

    /**
     * Mode 0 uses the plain string bounds; modes 1 and 2 give each character a cell of ascent plus
     * descent along the line, with a height of ascent, descent and leading; mode 3 sums
     * single-character widths and uses the whole string's height.
     */
    private Rectangle2D measureString( String text, Font f, FontRenderContext frc, int mode ) {
        Rectangle2D rect;
        if( mode == 0 ) {
            rect = f.getStringBounds( text, frc );
        } else if( mode != 3 ) {
            TextLayout l = new TextLayout( text, f, frc );
            double h = l.getAscent() + l.getDescent() + l.getLeading();
            rect = new Rectangle2D.Double( 0, 0, text.length() * ( l.getAscent() + l.getDescent() ), h );
        } else {
            double w = 0;
            for( int s = 0; s < text.length(); s++ ) {
                w += f.getStringBounds( text.substring( s, s + 1 ), frc ).getWidth();
            }
            rect = new Rectangle2D.Double( 0, 0, w, f.getStringBounds( text, frc ).getHeight() );
        }
        return rect;
    }

    /**
     * 90 and 180 degrees in radians for vertical and upside-down characters.
     */
    final static double rightAngle = Math.toRadians( 90 ), straightAngle = Math.toRadians( 180 );

    /**
     * Draws each character on a copy of g rotated about the current anchor: mode 1 turns it by +90
     * degrees, 2 by -90 and 3 by 180, with a small shift to center it. The anchor then moves along
     * the unrotated x axis by ascent plus descent, or by the character width in mode 3. Each copy
     * is disposed, so g keeps its transform.
     */
    private void drawCharsVertical( String text, Font font, int x, int y, int mode ) {
        char[] data = text.toCharArray();
        g.setFont( font );
        FontRenderContext frc = g.getFontRenderContext();
        int ascent = (int) font.getLineMetrics( text, frc ).getAscent();
        int descent = (int) font.getLineMetrics( text, frc ).getDescent();
        int charHeightVertical = ascent + descent;
        for( int i = 0; i < data.length; i++ ) {
            int dx = (int) font.getStringBounds( text.substring( i, i + 1 ), frc ).getWidth();
            Graphics2D tg;
            tg = (Graphics2D) g.create();
            switch( mode ) {
                case 1:
                    tg.rotate( rightAngle, x, y );
                    tg.translate( ( dx - ascent ) / 2 - dx, -descent );
                    break;
                case 2:
                    tg.rotate( -rightAngle, x, y );
                    tg.translate( ( ascent - dx ) / 2, ascent );
                    break;
                case 3:
                    tg.rotate( straightAngle, x, y );
                    tg.translate( -dx, ascent / 2 );
                    break;
            }
            tg.drawChars( data, i, 1, x, y );
            tg.dispose();
            if( mode != 3 ) {
                x += charHeightVertical;
            } else {
                x += dx;
            }
        }
    }

    private void drawUnderline( String text, Font font, FontRenderContext frc, int x, int y, int mode ) {
        // Position and thickness are fixed fractions of the font size, thicker for bold. Example:
        // size 16 gives an offset of about 0.97 and thickness of about 1.28, cut to 1; the bar
        // uses the current paint and the measured width.
        float pos = ( font.getSize2D() / 16.437788f );
        float height;
        if( font.isBold() ) {
            height = font.getSize2D() / 9.65334f;
        } else {
            height = font.getSize2D() / 12.525581f;
        }
        g.fillRect( x, (int) ( y + pos ), (int) measureString( text, font, frc, mode ).getWidth(), (int) height );
    }

    /**
     * Horizontal text puts the bar about a quarter of the size above the baseline, vertical modes
     * at half the ascent. Example: size 16 horizontal gives about -4.49, so the bar starts at y-4.
     */
    private void drawStrikethrough( String text, Font font, FontRenderContext frc, int x, int y, int a ) {
        double pos;
        if( a == 0 ) {
            pos = font.getSize2D() / -3.564151f;
        } else {
            pos = -font.getLineMetrics( text, frc ).getAscent() / 2;
        }
        float height = ( font.getSize2D() / 20.078432f );
        g.fillRect( x, (int) ( y + pos ), (int) measureString( text, font, frc, a ).getWidth(), (int) height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int toX, int toY ) {
        // The clip test uses the bounds of the line stretched by one unit, so horizontal and
        // vertical lines still have an area to test.
        Line2D.Double line = new Line2D.Double( x, y, toX + 1, toY + 1 );
        if( !g.getClip().intersects( line.getBounds2D() ) ) {
            return;
        }
        g.setPaint( draw );
        g.drawLine( x, y, toX, toY );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPie( int x, int y, int w, int h, int startAngle, int arcAngle ) {
        // Draws a border line from (x, y) to (w, h) whose style is startAngle and whose width is
        // arcAngle; style 0 or below draws nothing. Style 2 adds a second line two widths away,
        // below a horizontal line or to the right of any other. Example: width 3 puts it 6 units
        // away; width 0 counts as 1.
        Line2D.Double line = new Line2D.Double( x, y, w + 1, h + 1 );
        if( !g.getClip().intersects( line.getBounds2D() ) ) {
            return;
        }
        if( startAngle <= 0 ) {
            return;
        }
        
        setBorderStroke(startAngle, arcAngle, false);
        g.setPaint( draw );
        
        g.drawLine( x, y, w, h );
        if( startAngle == 2 ) {
            if( arcAngle == 0 ) {
                arcAngle = 1;
            }
            if( y == h ) {
                g.drawLine( x, y + 2 * arcAngle, w, h + 2 * arcAngle );
            } else {
                g.drawLine( x + 2 * arcAngle, y, w + 2 * arcAngle, h );
            }
        }
        // Every border style change is undone so later primitives use the default 15 unit stroke.
        g.setStroke( defaultStroke );
    }

    /**
     * Set the stroke for a border of the given line style and width.
     * @param startAngle defines the line style
     * @param arcAngle the line width
     * @param isAdornment true to use square line ends
     */
    private void setBorderStroke(int startAngle, int arcAngle, boolean isAdornment) {
        // line style
        float[] dash;
        // Style 3 sets dash s-w and gap s+w with s five times the width, at least 50; with square
        // ends each dash grows by w. Example: w 15 gives s 75, dash 60 and gap 90, seen as 75 and
        // 75. Style 4 uses equal dash and gap of at least 15 and keeps butt ends; other styles are
        // solid.
        switch( startAngle ) {
            case 3:
                int s = 5*Math.max(10, arcAngle);
                dash = new float[] { s-arcAngle, s+arcAngle };
                break;
            case 4:
                s = Math.max(15, arcAngle);
                dash = new float[] { s, s };
                isAdornment = false; // no square line ends for this style
                break;
            default:
                dash = null;
        }
        
        // line ends
        int capType = BasicStroke.CAP_BUTT;
        if( isAdornment ) {
            capType = BasicStroke.CAP_SQUARE;
        }
        // width
        if( arcAngle <= 0 ) {
            arcAngle = 1;
        }
        g.setStroke( new BasicStroke( arcAngle, capType, BasicStroke.JOIN_MITER, 10, dash, 0 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRect( int x, int y, int width, int height ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        g.setPaint( draw );
        g.drawRect( x, y, width, height );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int ra, int rb ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        g.setPaint( draw );
        // The bitwise OR is positive only if neither radius is negative and one is above zero;
        // otherwise a plain rectangle is drawn. Example: 10 and 0 draws rounded corners, -1 and 10
        // does not.
        if( ( ra | rb ) > 0 ) {
            g.drawRoundRect( x, y, width, height, ra, rb );
        } else {
            g.drawRect( x, y, width, height );
        }
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int ra, int rb ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        g.setPaint( fill );
        g.fillRoundRect( x, y, width, height, ra, rb );
    }

    /**
     * Needs draw to be a Color, since it is cast. The shadow is the shape grown by the stroke
     * width and moved 75 units right and down, minus the original shape, filled with the draw
     * color at alpha 128 or its white blend when alpha is off.
     */
    private void drawShadow( RoundRectangle2D r, int strokeWidth ) {
        Color c = (Color) draw;
        g.setPaint( withoutTransparency( new Color( c.getRed(), c.getGreen(), c.getBlue(), 128 ) ) );
        RoundRectangle2D.Double s = new RoundRectangle2D.Double( r.getX()-strokeWidth/2.0 + 75, r.getY()-strokeWidth/2.0 + 75, r.getWidth()+strokeWidth, r.getHeight()+strokeWidth, r.getArcWidth(), r.getArcHeight() );
    
        Area shadowFrame = new Area( s );
        shadowFrame.subtract(new Area(r));
        g.fill(shadowFrame);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFrame( int x, int y, int width, int height ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height ) + 1 ) ) {
            return;
        }
        if( adornment == null ) {
            return;
        }
        // Corner radii and line width come from the border style chosen by setTextMode; the fill
        // is painted first so the borders lie on top.
        int ra = adornment.ellipseWidth, rb = adornment.ellipseHeight, r = adornment.lineWidth;
        RoundRectangle2D.Float rec = new RoundRectangle2D.Float( x, y, width, height, ra, rb );
        if( isVisible( fill ) ) {
            g.setPaint( fill );
        
            g.fill( rec );
        }

        if( !isVisible( draw ) ) {
            return;
        }
        // With round corners only the top style is used for the whole outline; style 2 adds an
        // outer outline 2r away with arcs grown by 4r, and the shadow then follows that outer
        // outline.
        if( (ra | rb) != 0 ) {
            if( adornment.topStyle != 0 ) {
                g.setPaint( draw );
                setBorderStroke(adornment.topStyle, r, true);
                g.draw( rec );
                if( adornment.topStyle == 2 ) {
                    rec = new RoundRectangle2D.Float( x - 2 * r, y - 2 * r, width + 4 * r, height + 4 * r, ra + 4 * r, rb + 4 * r );
                    g.draw( rec );
                }
            }
            if( adornment.shadow != 0 ) {
                drawShadow( rec, r );
            }
            return;
        }

        // x2, y2, x3 and y3 describe the outer rectangle, pushed out by 2r on each side with style
        // 2. Example: r 15 with a double top line puts y2 at y-30.
        int x0 = x, x1 = x + width;
        int y0 = y, y1 = y + height;

        int x2 = x0, x3 = x1;
        int y2 = y0, y3 = y1;
        if( adornment.topStyle == 2 ) {
            y2 -= 2 * r;
        }
        if( adornment.rightStyle == 2 ) {
            x3 += 2 * r;
        }
        if( adornment.bottomStyle == 2 ) {
            y3 += 2 * r;
        }
        if( adornment.leftStyle == 2 ) {
            x2 -= 2 * r;
        }

        // The shadow is painted before the borders, so the borders cover its inner edge.
        if( adornment.shadow != 0 ) {
            rec = new RoundRectangle2D.Float( x2, y2, x3 - x2, y3 - y2, 0, 0 );
            drawShadow( rec, r );
        }

        g.setPaint( draw );
        // When all four sides share one visible style, one rectangle keeps the corners joined, and
        // the outer rectangle follows only when the sides are double.
        if( adornment.topStyle != 0 && adornment.topStyle == adornment.rightStyle
                && adornment.topStyle == adornment.leftStyle && adornment.topStyle == adornment.bottomStyle ) {
            setBorderStroke(adornment.topStyle, r, true);
            g.drawRect( x0, y0, x1 - x0, y1 - y0 );
            if( y0 != y2 ) {
                g.drawRect( x2, y2, x3 - x2, y3 - y2 );
            }
        } else {
            // Otherwise each side gets its own stroke; inner lines span the inner rectangle and
            // outer lines span the outer corners.
            if( adornment.topStyle != 0 ) {
                setBorderStroke(adornment.topStyle, r, true);
                g.drawLine( x0, y0, x1, y0 );
                if( y0 != y2 ) {
                    g.drawLine( x2, y2, x3, y2 );
                }
            }
            if( adornment.rightStyle != 0 ) {
                setBorderStroke(adornment.rightStyle, r, true);
                g.drawLine( x1, y0, x1, y1 );
                if( x1 != x3 ) {
                    g.drawLine( x3, y2, x3, y3 );
                }
            }
            if( adornment.bottomStyle != 0 ) {
                setBorderStroke(adornment.bottomStyle, r, true);
                g.drawLine( x0, y1, x1, y1 );
                if( y1 != y3 ) {
                    g.drawLine( x2, y3, x3, y3 );
                }
            }
            if( adornment.leftStyle != 0 ) {
                setBorderStroke(adornment.leftStyle, r, true);
                g.drawLine( x0, y0, x0, y1 );
                if( x0 != x2 ) {
                    g.drawLine( x2, y2, x2, y3 );
                }
            }
        }
        g.setStroke( defaultStroke );
    }

    /**
     * Declared to throw ViewerException; the message reports the index, the list size and the
     * type, and callers replace the index with 0 if this returns.
     */
    private void checkIndex( ArrayList list, int index, String type ) throws ViewerException {
        if( index >= list.size() ) {
            ViewerUtils.error( MessageBundle.getMsg( "error.index_out_of_bounds" ) + " " + index + " >= " + list.size() + " (" + type + ")...fallback to 0" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        // Plain fills are painted without anti-aliasing.
        drawRectBounded( x, y, width, height, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRectBounded( int x, int y, int width, int height, boolean antialiazd ) {
        // Fills only a visible paint; anti-aliasing is switched off unless requested and the
        // previous hint is restored afterwards.
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        if( isVisible( fill ) ) {
            Object oAntiAlias = g.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
            if( !antialiazd ) {
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            }
            g.setPaint( fill );
            g.fillRect( x, y, width, height );
            if( !antialiazd ) {
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oAntiAlias );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage( byte[] data, int x, int y, int width, int height, int mode, int style ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        // Undecodable data draws nothing.
        BufferedImage i = decodeImage( data );
        if( i == null ) {
            return;
        }
        try {
            AffineTransform t = g.getTransform();
            // The square root of the determinant estimates the uniform device scale, and a
            // mirrored transform uses 1. Example: scale 0.0667 on both axes gives a determinant of
            // about 0.00444 and an image 1500 units wide becomes 100 pixels.
            double determinant = t.getDeterminant();
            double scale = 1;
            if( determinant >= 0 ) {
                scale = sqrt( determinant );
            }
            int w = (int) ( width * scale ), h = (int) ( height * scale );

            // Images above one million device pixels, or with direct images on operating system
            // code 2, are left for the graphics to scale; an empty device size draws nothing.
            if( w * h > 1000000 || ( ViewerUtils.getOperatingSystem() == 2 && directImages ) ) {
                // draw the image directly
                g.drawImage( i, x, y, width, height, null );
                return;
            } else if( w <= 0 || h <= 0 ) {
                return;
            }

            try {
                // Drawing in a space where one unit is one device pixel lets the prescaled image
                // land without further resampling; the finally block restores the transform.
                g.scale( 1 / scale, 1 / scale );
                //need double-precision
                double doubleX = (double) x * scale;
                double doubleY = (double) y * scale;
                g.drawImage( scaleImage( i, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true ), (int) doubleX, (int) doubleY, null );
            } finally {
                g.setTransform( t );
            }

        } catch( Throwable e ) {
            ViewerUtils.printStackTrace( e );
        }
    }

    /**
     * Produces a TYPE_INT_ARGB image of exactly the target size; progressive mode halves each side
     * per pass until it reaches the target. Example: 800x600 to 150x100 passes through 400x300 and
     * 200x150. If either side is smaller than its target, a single pass scales straight to the
     * target size.
     */
    public BufferedImage scaleImage( BufferedImage original, int targetWidth, int targetHeight,
            Object interpolation, boolean progressiveScaling ) {
        if( targetWidth <= 0 || targetHeight <= 0 ) {
            throw new IllegalArgumentException( "targetWidth or targetHeight may not be 0 or less! "
                    + targetWidth + ", " + targetHeight );
        }
        int imgType = BufferedImage.TYPE_INT_ARGB;
        int w, h;
        BufferedImage ret = original;
        if( progressiveScaling ) {
            w = original.getWidth();
            h = original.getHeight();
            if( w < targetWidth || h < targetHeight ) {
                w = targetWidth;
                h = targetHeight;
            }
        } else {
            w = targetWidth;
            h = targetHeight;
        }
        do {
            if( progressiveScaling && w > targetWidth ) {
                w /= 2;
                if( w < targetWidth ) {
                    w = targetWidth;
                }
            }
            if( progressiveScaling && h > targetHeight ) {
                h /= 2;
                if( h < targetHeight ) {
                    h = targetHeight;
                }
            }
            // keep at least one pixel in each direction
            if( h <= 0 ) {
                h = 1;
            }
            if( w <= 0 ) {
                w = 1;
            }
            BufferedImage tmp = new BufferedImage( w, h, imgType );
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, interpolation );
            g2.drawImage( ret, 0, 0, w, h, null );
            g2.dispose();

            ret = tmp;
        } while( w != targetWidth || h != targetHeight );
        return ret;
    }

    /**
     * Decode the data to an image.
     * @param data a byte array containing the encoded image
     * @return the decoded image or null
     */
    private BufferedImage decodeImage( byte[] data ) {
        // ImageIO.read returns null when no reader accepts the data. Images that are not opaque
        // are drawn onto a new buffer cleared to transparent, or to white without an alpha channel
        // when alpha is off; any failure is logged and gives null.
        try {
            BufferedImage i = ImageIO.read( new ByteArrayInputStream( data ) );
            // images with transparency are redrawn on a cleared buffer
            if( i != null && i.getColorModel().getTransparency() != BufferedImage.OPAQUE ) {
                BufferedImage i2;
                if( alpha ) {
                    i2 = new BufferedImage( i.getWidth(), i.getHeight(), BufferedImage.TYPE_INT_ARGB );
                } else {
                    // create a buffer without an alpha channel
                    i2 = new BufferedImage( i.getWidth(), i.getHeight(), BufferedImage.TYPE_3BYTE_BGR );
                }
                Graphics2D g2 = i2.createGraphics();
                if( alpha ) {
                    g2.setBackground( new Color( 255, 255, 255, 0 ) );
                } else {
                    // use white as background
                    g2.setBackground( Color.WHITE );
                }
                g2.clearRect( 0, 0, i.getWidth(), i.getHeight() );
                g2.drawImage( i, 0, 0, null );
                g2.dispose();

                i = i2;
            }
            return i;
        } catch( Throwable e ) {
            ViewerUtils.printStackTrace( e );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( Polygon p ) {
        // Polygons are tested against the clip by their bounding box.
        if( !g.getClip().intersects( p.getBounds2D() ) ) {
            return;
        }
        g.setPaint( draw );
        g.drawPolygon( p );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPolygon( Polygon p ) {
        if( !g.getClip().intersects( p.getBounds2D() ) ) {
            return;
        }
        // Filled shapes are skipped when the fill is a fully transparent Color.
        if( isVisible( fill ) ) {
            g.setPaint( fill );
        
            g.fillPolygon( p );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOval( int x, int y, int width, int height ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        g.setPaint( draw );
        g.drawOval( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillOval( int x, int y, int width, int height ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        if( isVisible( fill ) ) {
            g.setPaint( fill );
        
            g.fillOval( x, y, width, height );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        g.setPaint( draw );
        g.drawArc( x, y, width, height, startAngle, arcAngle );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        if( !g.getClip().intersects( x, y, abs( width ) + 1, abs( height + 1 ) ) ) {
            return;
        }
        if( isVisible( fill ) ) {
            g.setPaint( fill );
        
            g.fillArc( x, y, width, height, startAngle, arcAngle );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSubReport( Hotspot r ) {
        if( recording ) {
            // The hotspot is scaled by the zoom at recording time, so a later setZoomFactor does
            // not rescale it.
            scaledItems.add( r.scale( zoomFactor ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLink( Hotspot r ) {
        if( recording ) {
            scaledItems.add( r.scale( zoomFactor ) );
        }
    }

    @Override
    public void endRender() {
        // Stops registrations until the next beginRender; the recorded lists stay in place.
        recording = false;
    }

    /**
     * Resets the render hint map so that key 0 holds the new graphics, turns on fractional metrics
     * and quality alpha interpolation, and applies a scale of 1/15 times the zoom. Example: zoom 2
     * scales by about 0.133.
     */
    public void attach( Graphics g ) {
        this.g = (Graphics2D) g;
        renderHint = new Integer( 0 );
        renderers.clear();
        if( this.g != null ) {
            renderers.put( renderHint, this.g );
            this.g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            this.g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF );
            this.g.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
            applyScale( 0.06666666666666667 * zoomFactor );
        }
    }

    /**
     * Multiplies the current transform, then recaptures base, baseClip and a 15 unit default
     * stroke. Example: at scale 1/15 that stroke is one device pixel wide.
     */
    private void applyScale( double dz ) {
        if( this.g != null ) {
            g.scale( dz, dz );
            base = g.getTransform();
            baseClip = g.getClip();
            defaultStroke = new BasicStroke( 15, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
            g.setStroke( defaultStroke );
        }
    }

    /**
     * @param antiAlias false to paint the next attached graphics without anti-aliasing
     */
    public void setAntiAlias( boolean antiAlias ) {
        this.antiAlias = antiAlias;
    }

    public void setUseAlpha( boolean alpha ) {
        this.alpha = alpha;
    }

    @Override
    public void beginRender() {
        // Clears all recorded lists and turns recording on; the hotspot lists are cleared under
        // their own locks, the same lists getShapes and getScaledItems hand out.
        pendingList.clear();
        fonts.clear();
        synchronized( scaledItems ) {
            scaledItems.clear();
        }
        synchronized( shapes ) {
            shapes.clear();
        }
        adornments.clear();
        recording = true;
    }

    @Override
    public void setRenderHint( int format ) {
        // A copy of the current graphics with a default one unit stroke becomes current under the
        // given key, so state changes stay off its parent; an earlier entry with the same key is
        // replaced.
        g = (Graphics2D) g.create();
        g.setStroke( new BasicStroke() );
        renderHint = new Integer( format );
        renderers.put( renderHint, g );
    }

    @Override
    public void dispose() {
        // Disposes the current graphics, drops its entry and switches back to key 0.
        g.dispose();
        renderers.remove( renderHint );
        setRenderQuality( 0 );
    }

    @Override
    public void setRenderQuality( int quality ) {
        // Switches to the graphics stored under the key; a key with no entry leaves g null.
        renderHint = new Integer( quality );// quick switch to previous Graphics2D
        g = (Graphics2D) renderers.get( renderHint );
    }

    @Override
    public void transform( AffineTransform at ) {
        g.transform( at );
    }

    @Override
    public void setTransform( AffineTransform at1 ) {
        // calculate the new transform based on the base transform
        at1.preConcatenate( base );
        g.setTransform( at1 );
    }

    @Override
    public void setClip( Shape o ) {
        try {
            // The base clip goes to device space through base and back into the current user
            // space, then is intersected with the given shape so the clip never grows past the
            // base clip; if that fails, the error is logged and the given shape is used alone.
            Shape tmp = g.getTransform().createInverse().createTransformedShape( base.createTransformedShape( baseClip ) );
            Area a = new Area( tmp );
            a.intersect( new Area( o ) );
            o = a;
        } catch( Exception e ) {
            ViewerUtils.printStackTrace( e );
        }
        g.setClip( o );
    }

    @Override
    public void draw( Shape s ) {
        // Unlike the other primitives, no clip or visibility test is made here.
        g.setPaint( draw );
        g.draw( s );
    }

    @Override
    public void fill( Shape s ) {
        g.setPaint( fill );
        g.fill( s );
    }

    @Override
    public void setStroke( Stroke stroke ) {
        g.setStroke( stroke );
    }

    @Override
    public void setComposite( Composite comp ) {
        g.setComposite( comp );
    }

    /**
     * Only a Color with alpha 0 counts as invisible; every other paint is treated as visible.
     */
    private boolean isVisible( Paint p ) {
        if( p instanceof Color ) {
        	return ((Color)p).getAlpha() != 0;
        }
        return true;
    }

    /**
     * If alpha is not used, transparent colors are replaced by opaque colors blended with white.
     * @param p the paint
     * @return the paint to use
     */
    private Paint withoutTransparency( Paint p ) {
        if( alpha ) {
            return p;
        }
        // java.awt.Color reports a fully transparent color as BITMASK, so such colors come back
        // unchanged along with opaque ones.
        switch( p.getTransparency() ) {
            case Paint.OPAQUE:
            case Paint.BITMASK:
                return p;
        }

        if( p instanceof Color ) {
            // simulate by blending with white
            Color c = (Color) p;
            // Each channel is mixed with white by the alpha. Example: blue at alpha 128 becomes
            // about (127, 127, 255).
            float alpha = c.getAlpha() / 255f;
            int base = (int) ( 255f * ( 1 - alpha ) );
            return new Color( base + (int) ( c.getRed() * alpha ),
                    base + (int) ( c.getGreen() * alpha ),
                    base + (int) ( c.getBlue() * alpha ) );

        }
        if( p instanceof GradientPaint ) {
            // simulate by replacing each color
            GradientPaint gp = (GradientPaint) p;
            // Both gradient colors are blended; a fully transparent end is replaced by white.
            Color c1 = (Color) withoutTransparency( gp.getColor1() );
            if( !isVisible( c1 ) ) {
                c1 = Color.WHITE;
            }
            Color c2 = (Color) withoutTransparency( gp.getColor2() );
            if( !isVisible( c2 ) ) {
                c2 = Color.WHITE;
            }
            return new GradientPaint( gp.getPoint1(), c1, gp.getPoint2(), c2 );
        }
        return p;
    }

    Graphics2D getGraphics() {
        return g;
    }

    /**
     * Returns the live list; beginRender clears it under its own lock.
     */
    ArrayList getShapes() {
        return shapes;
    }

    ArrayList getScaledItems() {
        return scaledItems;
    }

    /**
     * Drops the reference without disposing the graphics.
     */
    void releaseGraphics() {
        g = null;
    }

    /**
     * Controls width fitting in drawText and drawTextAt and the size carry-over into layoutText.
     */
    final void setFontScaling( boolean scaling ) {
        this.scaling = scaling;
    }

    public void setDirectImages( boolean directImages ) {
        this.directImages = directImages;
    }
}
