/*
 * Replays the report engine's drawing calls onto an attached Java2D Graphics2D, and records fonts,
 * adornments and link areas while recording is on. attach installs the graphics as state 0, sets
 * quality hints and scales it by zoom/15; applyScale saves the base transform, clip and stroke,
 * which setTransform, setClip, releaseClippingArea and the line and box methods later build on or
 * restore. setScale pushes a child graphics under an integer key, setSmoothing switches between
 * stored graphics, and dispose drops the current one and returns to key 0. Fonts and adornments
 * are picked by index through setTextStyle and setLineStyle, so they must be registered first;
 * beginRender clears the lists and endRender stops recording. When drawText fits text to a field
 * width, it leaves the font size ratio for the next measureText.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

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
import java.awt.Transparency;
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

/**
 * A class that takes the drawing operations from the report engine and
 * converts them into drawing operations for a graphics.
 */
class GraphicsCanvas implements ReportCanvas {
    /**
     * Angles in radians that drawRotatedChars uses to turn single glyphs a quarter turn either way
     * (directions 1 and 2) or upside down (direction 3).
     */
    static final double QUARTER_TURN = Math.toRadians(90);
    static final double HALF_TURN = Math.toRadians(180);

    /** The graphics */
    private Graphics2D m_graphics;
    /**
     * While true, setTextFont, setAdornment, addLink, addLinkText and addLinkURL append to their
     * lists. endRender clears the flag and beginRender sets it again, so calls made after
     * endRender leave the recorded lists and their indices unchanged.
     */
    private boolean m_isRecording = true;
    /**
     * Transform captured by the latest applyScale. setTransform prepends it to engine transforms,
     * and measureText maps text positions back through its inverse.
     */
    private AffineTransform m_savedBaseTransform;
    /**
     * Stroke of width 15 from applyScale; drawPie and drawBoxRect put it back after their styled
     * strokes.
     */
    private Stroke m_savedBaseStroke;
    /**
     * Clip captured by applyScale in the scaled user space; releaseClippingArea restores it and
     * setClip(Shape) intersects requested clips with it.
     */
    private Shape m_savedBaseClip;
    /**
     * When false, adaptPaint blends translucent colours against white before they are stored.
     */
    private boolean m_allowTransparency = true;

    /**
     * FontEntry objects in registration order; setTextStyle selects one by its position.
     */
    private ArrayList m_fonts = new ArrayList(8);
    private ArrayList m_areas = new ArrayList(8);
    /**
     * Adornments in registration order; setLineStyle selects one by its position.
     */
    private ArrayList m_adornments = new ArrayList(8);
    /**
     * AreaInfo objects from addLink, stored unscaled and handed out by getHyperlinks.
     */
    private ArrayList m_primitives = new ArrayList(8);
    /**
     * AreaInfo objects from addLinkText and addLinkURL, scaled by the zoom at record time and
     * handed out by getAreaInfo.
     */
    private ArrayList m_links = new ArrayList(8);
    /**
     * Paint for lines, outlines and text, already passed through adaptPaint.
     */
    private Paint m_foreground;
    /**
     * Paint for fills, already passed through adaptPaint.
     */
    private Paint m_background;
    /**
     * Adornment chosen by setLineStyle; drawBoxRect draws nothing while it is null.
     */
    private Adornment m_currentAdornment;
    private int m_fontIndex = 0;

    /**
     * Baseline value from setBaseLine, passed into every TextRun built by measureText.
     */
    private int m_ascent = 0;
    /**
     * Current zoom. attach scales by it divided by 15, and setZoomFactor scales by the ratio to
     * the old value, so the total scale follows the zoom.
     */
    private float m_zoomFactor = 1;
    private boolean m_fitTextIntoFieldBorders = true;
    /**
     * Ratio of fitted to registered font size left by the last drawText; measureText applies it
     * once and resets it to 1.
     */
    private float m_sizeFactor = 1;

    /**
     * {@inheritDoc}
     */
    public void setZoomFactor( float factor ) {
        // Scaling by the ratio new/old keeps the cumulative scale proportional to the zoom, e.g.
        // going from 1.5 to 3 scales by 2. The division needs the old value, so the field is
        // updated afterwards.
        applyScale( factor / m_zoomFactor );
        m_zoomFactor = factor;
    }

    /**
     * {@inheritDoc}
     */
    public void setTextFont( Font font, int style, int size ) {
        // Registrations after endRender are dropped so the indices recorded during rendering stay
        // valid.
        if( !m_isRecording )
            return;
        // The new entry's index equals the list size before the add, which is the number
        // setTextStyle will receive.
        m_fonts.add( new FontEntry( font, createFontAttributes( style, size ) ) );
    }

    /**
     * {@inheritDoc}
     */
    public void setTextFont( String family, int style, int size ) {
        if( !m_isRecording )
            return;
        // The family goes in as a text attribute instead of a Font object; the fresh table from
        // createFontAttributes can be changed without affecting other entries.
        Hashtable attributes = createFontAttributes( style, size );
        attributes.put( TextAttribute.FAMILY, family );
        m_fonts.add( new FontEntry( attributes ) );
    }

    /**
     * Create the text attributes for a font.
     * 
     * @param style bit mask: 1 bold, 2 italic, 4 underline, 8 strikethrough
     * @param size the font size
     * @return the attributes
     */
    private static final Hashtable createFontAttributes( int style, int size ) {
        // Each call builds a new table, so callers may add keys to it.
        Hashtable attributes = new Hashtable();
        attributes.put( TextAttribute.SIZE, new Float( size ) );
        // Each bit is tested on its own and combines freely: style 5 (1|4) gives bold plus
        // underline, and style 0 gives only the size.
        if( (style & 1) > 0 ) {
            attributes.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( (style & 2) > 0 ) {
            attributes.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        if( (style & 4) > 0 ) {
            attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        }
        if( (style & 8) > 0 ) {
            attributes.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
        }
        return attributes;
    }

    /**
     * {@inheritDoc}
     */
    public void setAdornment( Adornment adornment ) {
        // Position in the list is the index a later setLineStyle call refers to.
        if( m_isRecording )
            m_adornments.add( adornment );
    }

    /**
     * {@inheritDoc}
     */
    public void setReportInfo( ReportProperties2 properties ) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void setBaseLine( BaseLineInfo info ) {
        // Only the baseline number is kept; it is used by TextRuns created after this call.
        m_ascent = info.getBaseLine();
    }

    /**
     * {@inheritDoc}
     */
    public void addLink( AreaInfo area ) {
        // Unlike addLinkText and addLinkURL, this area is stored without zoom scaling.
        if( m_isRecording )
            m_primitives.add( area );
    }

    /**
     * {@inheritDoc}
     */
    public void setClip( int x, int y, int width, int height ) {
        // Graphics2D.clip intersects with the existing clip, so nested calls only narrow it;
        // releaseClippingArea is the way back out.
        m_graphics.clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    public void releaseClippingArea() {
        // Restores the clip captured at the last applyScale and discards every narrowing since
        // then.
        m_graphics.setClip( m_savedBaseClip );
    }

    /**
     * {@inheritDoc}
     */
    public void setLineStyle( int index ) {
        // An index at or past the end of the list throws ViewerException before the lookup.
        checkIndex( m_adornments, index, "Adornment" );
        m_currentAdornment = (Adornment)m_adornments.get( index );
    }

    /**
     * {@inheritDoc}
     */
    public void setPaint( Paint color ) {
        // Stored for later; each drawing call sets it on the graphics right before use.
        m_foreground = adaptPaint( color );
    }

    /**
     * {@inheritDoc}
     */
    public void setBackgroundColor( Paint color ) {
        m_background = adaptPaint( color );
    }

    /**
     * {@inheritDoc}
     */
    public void setTextStyle( int index ) {
        // Only the index is kept; the font is resolved in measureText and drawText.
        checkIndex( m_fonts, index, "Font" );
        m_fontIndex = index;
    }

    /**
     * {@inheritDoc}
     */
    public TextRun measureText( String text, int index, int top, int rotation, int direction ) {
        // With fitting on, the ratio left by the previous drawText is applied and then reset, so
        // it affects one measurement only.
        Font font = ((FontEntry)m_fonts.get( m_fontIndex )).getFont();
        if( m_fitTextIntoFieldBorders ) {
            font = font.deriveFont( font.getSize2D() * m_sizeFactor );
            m_sizeFactor = 1;
        }
        // build the transform that is used to draw the text
        AffineTransform transform = m_graphics.getTransform();
        m_graphics.scale( 1 / m_zoomFactor, 1 / m_zoomFactor );
        // This transform is a live copy of the scaled state; its translation is dropped so it
        // carries only scale, rotation and shear, because the position is passed separately.
        final AffineTransform at = m_graphics.getTransform();
        double[] matrix = new double[6];
        at.getMatrix( matrix );
        at.setTransform( matrix[0], matrix[1], matrix[2], matrix[3], 0, 0 );
        ArrayList textLayouts = new ArrayList();
        // Direction 3 gets one layout per character, and every other direction one layout for the
        // whole text.
        if( direction != 3 ) {
            textLayouts.add( new TextLayout( text, font, m_graphics.getFontRenderContext() ) );
        } else {
            // one layout for each character
            for( int i = 0; i < text.length(); i++ ) {
                textLayouts
                        .add( new TextLayout( text.substring( i, i + 1 ), font, m_graphics.getFontRenderContext() ) );
            }
        }
        // The transform is restored before the position is converted, because the layouts have
        // already captured the scaled render context.
        m_graphics.setTransform( transform );
        // (index, top) is mapped to device space by the current transform and then back through
        // the inverse base transform. This gives coordinates relative to the applyScale state;
        // when the current transform equals the base, the point is unchanged.
        Point2D point = new Point2D.Double( index, top );
        transform.transform( point, point );
        try {
            // If the base transform cannot be inverted, the trace is printed and the point stays
            // in device coordinates.
            m_savedBaseTransform.createInverse().transform( point, point );
        } catch( NoninvertibleTransformException e ) {
            ViewerUtils.printStackTrace( e );
        }
        if( direction != 3 ) {
            // Adding 0.5 before the int cast rounds non-negative values to nearest, e.g. 12.6
            // becomes 13.
            return new TextRun( (TextLayout)textLayouts.get( 0 ), at, (int)(point.getX() + 0.5),
                                (int)(point.getY() + 0.5), m_ascent, text, rotation, direction );
        } else {
            return new TextRun( textLayouts, at, (int)(point.getX() + 0.5), (int)(point.getY() + 0.5), m_ascent, text,
                                rotation, direction );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawText( String text, int index, int top, int rotation, int mode, int direction, int targetWidth,
                          int targetHeight ) {
        // The registered font without the size factor; fitting below derives its own size from it.
        FontEntry fontEntry = (FontEntry)m_fonts.get( m_fontIndex );
        Font font = fontEntry.getFont();
        // in the base graphics state do not paint text with less than 10 pixels in height
        if( m_stateKey.intValue() == 0 ) {
            TextLayout layout = new TextLayout( text, font, m_graphics.getFontRenderContext() );
            if( (layout.getAscent() + layout.getDescent()) * m_zoomFactor < 10 ) {
                return;
            }
        }
        m_graphics.setPaint( m_foreground );
        int x = index;
        int y = top;
        // Turns the graphics counter-clockwise by rotation degrees around (index, top), e.g. 90
        // becomes -π/2. x and y keep this pivot so the matching rotate at the end can undo it
        // after index changes.
        m_graphics.rotate( -(float)rotation / 180.0f * Math.PI, index, top );
        // For upside-down text, the start moves back by targetWidth along the rotated axis.
        if( rotation == 180 ) {
            index -= targetWidth;
        }
        try {
            Font targetFont = font;
            // A context with no transform, antialiasing off and fractional metrics on makes the
            // measured widths independent of zoom and graphics hints.
            FontRenderContext fontRenderContext = new FontRenderContext( null, false, true );
            // Runs only with fitting on and a positive targetHeight. The first pass scales the
            // size by targetWidth/textWidth, e.g. size 10 at width 200 for target 150 gives 7.5.
            // Later passes step 1% up or down until the width is within 10 units or 100 passes
            // have run.
            if( m_fitTextIntoFieldBorders && targetHeight > 0 ) {
                float textWidth = (float)measureString( text, targetFont, fontRenderContext, direction ).getWidth();
                boolean firstCalc = false;
                for( int i = 0; i < 100 && (Math.abs( textWidth - targetWidth ) > 10); i++ ) {
                    float fontSize = targetFont.getSize2D();
                    if( !firstCalc ) {
                        float size = fontSize * targetWidth / textWidth;
                        targetFont = targetFont.deriveFont( size );
                        firstCalc = true;
                    } else {
                        targetFont = targetFont.deriveFont( fontSize * ((textWidth > targetWidth) ? 0.99f : 1.01f) );
                    }
                    textWidth = (float)measureString( text, targetFont, fontRenderContext, direction ).getWidth();
                }
            }
            // Ratio for the next measureText: 0.75 in the example above, and 1 when no resizing
            // happened.
            m_sizeFactor = targetFont.getSize2D() / font.getSize2D();
            AttributedString attributedString = new AttributedString( text );
            Map fontAttributes = fontEntry.getAttributes();
            attributedString.addAttribute( TextAttribute.FONT, targetFont );
            // On Java 1.6 or later with horizontal text, underline and strikethrough travel as
            // attributes of the string. In every other case they are drawn as filled rectangles in
            // the current paint before the glyphs.
            if( ViewerUtils.getJavaVersion() >= 1.6 && direction == 0 ) {
                Object stroke = fontAttributes.get( TextAttribute.STRIKETHROUGH );
                if( stroke != null ) {
                    attributedString.addAttribute( TextAttribute.STRIKETHROUGH, stroke );
                }
                Object underscore = fontAttributes.get( TextAttribute.UNDERLINE );
                if( underscore != null ) {
                    attributedString.addAttribute( TextAttribute.UNDERLINE, underscore );
                }
            } else {
                if( fontAttributes.get( TextAttribute.UNDERLINE ) != null ) {
                    int adjustment = 0;
                    // For rotation 270 with direction 2, the underline is lifted by the measured
                    // height of the text.
                    if( rotation == 270 && direction == 2 ) {
                        adjustment = -(int)measureString( text, targetFont, fontRenderContext, direction ).getHeight();
                    }
                    drawUnderline( text, targetFont, fontRenderContext, index, top + adjustment, direction );
                }
                if( fontAttributes.get( TextAttribute.STRIKETHROUGH ) != null ) {
                    drawStrikethrough( text, targetFont, fontRenderContext, index, top, direction );
                }
            }
            // Any non-zero direction draws glyph by glyph; the attributed string is used only on
            // the horizontal path.
            if( direction != 0 ) {
                drawRotatedChars( text, targetFont, index, top, direction );
            } else {
                // A single attribute means only FONT was added, so the plain drawString is used.
                if( attributedString.getIterator().getAttributes().size() == 1 ) {
                    // only the font attribute is set
                    m_graphics.setFont( targetFont );
                    m_graphics.drawString( text, index, top );
                } else {
                    m_graphics.drawString( attributedString.getIterator(), index, top );
                }
            }
        } catch( Exception exception ) {
            // Any failure here is printed and the text is skipped, but the rotation below is still
            // undone.
            ViewerUtils.printStackTrace( exception );
        }
        // rotate changes the shared graphics, so without this reverse turn around the original
        // pivot every later drawing would stay rotated.
        m_graphics.rotate( rotation / 180.0f * Math.PI, x, y );
    }

    /**
     * Calculate the bound rectangle of a string.
     * 
     * @param text the text
     * @param font the font
     * @param context the font render context
     * @param direction the text direction
     * @return the bound rectangle
     */
    private Rectangle2D measureString( String text, Font font, FontRenderContext context, int direction ) {
        Rectangle2D bounds;
        // Direction 0 uses the plain string bounds. Other directions except 3 stack the
        // characters, so the width is count × (ascent + descent), e.g. 4 characters at 12 give 48.
        // Direction 3 sums the widths of the single characters and uses the height of the whole
        // string.
        if( direction == 0 ) {
            bounds = font.getStringBounds( text, context );
        } else if( direction != 3 ) {
            TextLayout textLayout = new TextLayout( text, font, context );
            float height = textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading();
            bounds = new Rectangle2D.Double( 0, 0, text.length() * (textLayout.getAscent() + textLayout.getDescent()),
                                             height );
        } else {
            double width = 0;
            for( int i = 0; i < text.length(); i++ ) {
                width += font.getStringBounds( text.substring( i, i + 1 ), context ).getWidth();
            }
            return new Rectangle2D.Double( 0, 0, width, font.getStringBounds( text, context ).getHeight() );
        }
        return bounds;
    }

    /**
     * Draw the string rotated.
     * 
     * @param text string to show
     * @param font font to use
     * @param index x coord
     * @param top y coord
     * @param direction text direction
     */
    private void drawRotatedChars( String text, Font font, int index, int top, int direction ) {
        // The font is set on the shared graphics so that each clone made below inherits it.
        char[] chars = text.toCharArray();
        m_graphics.setFont( font );
        final FontRenderContext frc = m_graphics.getFontRenderContext();
        // Ascent and descent are truncated to whole units; their sum is the step between stacked
        // glyphs.
        int ascent = (int)font.getLineMetrics( text, frc ).getAscent();
        int lowerSize = (int)font.getLineMetrics( text, frc ).getDescent();
        int height = ascent + lowerSize;
        // Each glyph is drawn on its own clone, so its rotation and offset don't accumulate on
        // m_graphics; the clone is disposed right after.
        for( int i = 0; i < chars.length; i++ ) {
            int charWidth = (int)font.getStringBounds( text.substring( i, i + 1 ), frc ).getWidth();
            final Graphics2D clonedGraphics = (Graphics2D)m_graphics.create();
            // Direction 1 turns a quarter turn clockwise (on screen) about the start point,
            // direction 2 a quarter turn the other way, and direction 3 a half turn. The translate
            // then runs along the rotated axes, and any other value draws unrotated.
            switch( direction ) {
                case 1:
                    clonedGraphics.rotate( QUARTER_TURN, index, top );
                    clonedGraphics.translate( (charWidth - ascent) / 2 - charWidth, -lowerSize );
                    break;
                case 2:
                    clonedGraphics.rotate( -QUARTER_TURN, index, top );
                    clonedGraphics.translate( (ascent - charWidth) / 2, ascent );
                    break;
                case 3:
                    clonedGraphics.rotate( HALF_TURN, index, top );
                    clonedGraphics.translate( -charWidth, ascent / 2 );
                    break;
                default:
                    break;
            }

            clonedGraphics.drawChars( chars, i, 1, index, top );
            clonedGraphics.dispose();
            // Stacked directions advance by the line height, e.g. 0, 12, 24 for height 12;
            // direction 3 advances by each glyph's own width.
            if( direction != 3 ) {
                index += height;
            } else {
                index += charWidth;
            }
        }
    }

    /**
     * Underline the text.
     * 
     * @param text to underline
     * @param font current font
     * @param context the font render context
     * @param index x coord
     * @param top y coord
     * @param direction text direction
     */
    private void drawUnderline( String text, Font font, FontRenderContext context, int index, int top, int direction ) {
        // Offset below top and bar thickness both scale with the font size, with bold text getting
        // a thicker bar. At size 16 (not bold), the thickness 16/12.525581 ≈ 1.28 truncates to 1;
        // the width comes from measureString for the given direction.
        float underlineAdjust = font.getSize2D() / 16.437788f;
        float underlineSize;
        if( font.isBold() ) {
            underlineSize = font.getSize2D() / 9.65334f;
        } else {
            underlineSize = font.getSize2D() / 12.525581f;
        }
        m_graphics.fillRect( index, (int)(top + underlineAdjust),
                             (int)measureString( text, font, context, direction ).getWidth(), (int)underlineSize );
    }

    /**
     * Draw the strike through line.
     * 
     * @param text to show
     * @param font current font
     * @param context the font render context
     * @param index x coord
     * @param top y coord
     * @param direction text direction
     */
    private void drawStrikethrough( String text, Font font, FontRenderContext context, int index, int top,
                                    int direction ) {
        double stroke;
        // Horizontal text puts the bar a fixed fraction of the size above top. Other directions
        // use half the ascent. At size 40 the horizontal offset is about -11.2 and the thickness
        // about 1.99, which truncates to 1.
        if( direction == 0 ) {
            stroke = font.getSize2D() / -3.564151f;
        } else {
            stroke = -font.getLineMetrics( text, context ).getAscent() / 2f;
        }
        float underlineLevel = font.getSize2D() / 20.078432f;
        m_graphics.fillRect( index, (int)(top + stroke), (int)measureString( text, font, context, direction ).getWidth(),
                             (int)underlineLevel );
    }

    /**
     * {@inheritDoc}
     */
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        // Extending the end by one gives even a zero-length or axis-aligned line a non-empty box
        // for the clip test; lines wholly outside the clip are skipped.
        Line2D.Double line = new Line2D.Double( x1, y1, x2 + 1, y2 + 1 );
        if( !m_graphics.getClip().intersects( line.getBounds2D() ) ) {
            return;
        }
        m_graphics.setPaint( m_foreground );
        m_graphics.drawLine( x1, y1, x2, y2 );
    }

    /**
     * Draw a line with the given line style and strength.
     * 
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     * @param style the line style
     * @param strength the line width
     */
    public void drawPie( int x1, int y1, int x2, int y2, int style, int strength ) {
        // Same clip test as drawLine, followed by the style check; style 0 or below draws nothing.
        Line2D.Double line = new Line2D.Double( x1, y1, x2 + 1, y2 + 1 );
        if( !m_graphics.getClip().intersects( line.getBounds2D() ) ) {
            return;
        }
        if( style <= 0 /* NOLINE */ ) {
            return;
        }
        // false selects butt line ends; the stroke is reset to the base stroke at the end.
        applyStroke( style, strength, false );
        m_graphics.setPaint( m_foreground );
        m_graphics.drawLine( x1, y1, x2, y2 );
        if( style == 2 /* DOUBLE */ ) {
            if( strength == 0 ) {
                strength = 1;
            }
            if( y1 == y2 ) {
                m_graphics.drawLine( x1, y1 + 2 * strength, x2, y2 + 2 * strength );
            } else {
                m_graphics.drawLine( x1 + 2 * strength, y1, x2 + 2 * strength, y2 );
            }
        }
        m_graphics.setStroke( m_savedBaseStroke );
    }

    /**
     * set the stroke for the graphic.
     * 
     * @param style styles see {@link Adornment} constants
     * @param width width of the stroke
     * @param roundedCorners if true the stroke uses rounded corners else normal corners
     */
    private void applyStroke( int style, int width, boolean roundedCorners ) {
        // Dashes use a period of max(10, width) × 5 split unevenly: width 2 gives 48 on and 52
        // off, and width 20 gives 80 and 120. Dots use max(15, width) on and off with butt ends,
        // and any other style is solid.
        float[] dash = null;
        switch( style ) {
            case 3 /* DASHES */:
                float calcValue = Math.max( 10, width ) * 5;
                dash = new float[] { calcValue - width, calcValue + width };
                break;
            case 4 /* DOTS */:
                calcValue = Math.max( 15, width );
                dash = new float[] { calcValue, calcValue };
                roundedCorners = false;
                break;
        }
        // The dash lengths above were computed with the original width, so width 0 with dashes
        // gives 50/50 segments drawn 1 wide.
        if( width <= 0 ) {
            width = 1;
        }
        // The second argument picks CAP_SQUARE when true and CAP_BUTT when false; the join is
        // always miter with limit 10.
        m_graphics.setStroke( new BasicStroke( width, roundedCorners ? 2 : 0, 0, 10, dash, 0 ) );
    }

    /**
     * {@inheritDoc}
     */
    public void drawRect( int x, int y, int width, int height ) {
        // Shapes whose box misses the clip are skipped before any paint is set.
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        m_graphics.setPaint( m_foreground );
        m_graphics.drawRect( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    public void drawRoundRect( int x, int y, int width, int height, int a, int b ) {
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        m_graphics.setPaint( m_foreground );
        // Both arcs zero, or either one negative, makes the OR non-positive, so a plain rectangle
        // is drawn instead.
        if( (a | b) > 0 ) {
            m_graphics.drawRoundRect( x, y, width, height, a, b );
        } else {
            m_graphics.drawRect( x, y, width, height );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fillRoundRect( int x, int y, int width, int height, int a, int b ) {
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        // Unlike fillOval and fillPolygon, this fills even when the background is fully
        // transparent.
        m_graphics.setPaint( m_background );
        m_graphics.fillRoundRect( x, y, width, height, a, b );
    }

    /**
     * Fills a half-alpha copy of the foreground colour around the shape. The copy is grown by
     * strength and shifted 75 units right and down, and the original shape is cut out. For
     * (0,0,100,50) with strength 10, the fill shape is (70,70,110,60).
     */
    private void drawShadow( RoundRectangle2D shape, int strength ) {
        Color color = (Color)m_foreground;
        m_graphics.setPaint( adaptPaint( new Color( color.getRed(), color.getGreen(), color.getBlue(), 128 ) ) );
        RoundRectangle2D.Double fillShape = new RoundRectangle2D.Double( shape.getX() - strength / 2.0 + 75,
                                                                         shape.getY() - strength / 2.0 + 75,
                                                                         shape.getWidth() + strength,
                                                                         shape.getHeight() + strength,
                                                                         (double)shape.getArcWidth(),
                                                                         (double)shape.getArcHeight() );
        Area area = new Area( fillShape );
        area.subtract( new Area( shape ) );
        m_graphics.fill( area );
    }

    /**
     * {@inheritDoc}
     */
    public void drawBoxRect( int x, int y, int width, int height ) {
        // The clip test here uses the absolute height plus one.
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height ) + 1 ) ) {
            return;
        }
        if( m_currentAdornment == null ) {
            // there must be a adornment before a box can be drawn
            return;
        }
        // The corner arcs and the line width all come from the adornment chosen by setLineStyle.
        int a = m_currentAdornment.ellipseWidth;
        int b = m_currentAdornment.ellipseHeight;
        int strength = m_currentAdornment.lineWidth;
        RoundRectangle2D.Float shape = new RoundRectangle2D.Float( x, y, width, height, a, b );
        // The background goes first so the border lies on top; a fully transparent background is
        // skipped.
        if( isVisible( m_background ) ) {
            m_graphics.setPaint( m_background );
            m_graphics.fill( shape );
        }
        // A fully transparent foreground ends the work after the fill, so neither border nor
        // shadow is drawn.
        if( !isVisible( m_foreground ) ) {
            return;
        }
        // For rounded boxes, only topStyle decides the whole outline. A double style adds an
        // outline 2×strength outside with arcs grown by 4×strength: (100,100,200,80) with arcs 20
        // and strength 5 gives (90,90,220,100) with arcs 40. The shadow then follows the last
        // shape drawn.
        if( (a | b) != 0 ) {
            if( m_currentAdornment.topStyle != 0 ) {
                m_graphics.setPaint( m_foreground );
                applyStroke( m_currentAdornment.topStyle, strength, true );
                m_graphics.draw( shape );
                if( m_currentAdornment.topStyle == 2 ) {
                    shape = new RoundRectangle2D.Float( x - 2 * strength, y - 2 * strength, width + 4 * strength,
                                                        height + 4 * strength, a + 4 * strength, b + 4 * strength );
                    m_graphics.draw( shape );
                }
            }
            if( m_currentAdornment.shadow != 0 ) {
                drawShadow( shape, strength );
            }
            return;
        }
        // draw the 4 lines of the box. If all sides have the same style
        // use drawRect.
        int outerXStart = x;
        int outerXEnd = x + width;
        int outerYStart = y;
        int outerYEnd = y + height;
        int innerXStart = outerXStart;
        int innerXEnd = outerXEnd;
        int innerYStart = outerYStart;
        int innerYEnd = outerYEnd;
        // adjust for double lines
        if( m_currentAdornment.topStyle == 2 ) {
            innerYStart -= 2 * strength;
        }
        if( m_currentAdornment.rightStyle == 2 ) {
            innerXEnd += 2 * strength;
        }
        if( m_currentAdornment.bottomStyle == 2 ) {
            innerYEnd += 2 * strength;
        }
        if( m_currentAdornment.leftStyle == 2 ) {
            innerXStart -= 2 * strength;
        }

        // The shadow covers the expanded rectangle, with square corners.
        if( m_currentAdornment.shadow != 0 ) {
            RoundRectangle2D.Float shadow = new RoundRectangle2D.Float( innerXStart, innerYStart, innerXEnd
                                                                                                  - innerXStart,
                                                                        innerYEnd - innerYStart, 0, 0 );
            drawShadow( shadow, strength );
        }
        m_graphics.setPaint( m_foreground );
        // When all four sides share one non-zero style, drawRect is used. Then a double top means
        // every side is double, so checking the top alone decides the second rectangle.
        if( m_currentAdornment.topStyle != 0
            && m_currentAdornment.topStyle == m_currentAdornment.rightStyle
            && m_currentAdornment.topStyle == m_currentAdornment.leftStyle
            && m_currentAdornment.topStyle == m_currentAdornment.bottomStyle ) {
            applyStroke( m_currentAdornment.topStyle, strength, true );
            m_graphics.drawRect( outerXStart, outerYStart, outerXEnd - outerXStart, outerYEnd - outerYStart );
            if( outerYStart != innerYStart ) {
                m_graphics.drawRect( innerXStart, innerYStart, innerXEnd - innerXStart, innerYEnd - innerYStart );
            }
        } else {
            // Otherwise each non-zero side gets its own stroke, plus a second line spanning the
            // expanded corners when that side is double.
            if( m_currentAdornment.topStyle != 0 ) {
                applyStroke( m_currentAdornment.topStyle, strength, true );
                m_graphics.drawLine( outerXStart, outerYStart, outerXEnd, outerYStart );
                if( outerYStart != innerYStart ) {
                    m_graphics.drawLine( innerXStart, innerYStart, innerXEnd, innerYStart );
                }
            }
            if( m_currentAdornment.rightStyle != 0 ) {
                applyStroke( m_currentAdornment.rightStyle, strength, true );
                m_graphics.drawLine( outerXEnd, outerYStart, outerXEnd, outerYEnd );
                if( outerXEnd != innerXEnd ) {
                    m_graphics.drawLine( innerXEnd, innerYStart, innerXEnd, innerYEnd );
                }
            }
            if( m_currentAdornment.bottomStyle != 0 ) {
                applyStroke( m_currentAdornment.bottomStyle, strength, true );
                m_graphics.drawLine( outerXStart, outerYEnd, outerXEnd, outerYEnd );
                if( outerYEnd != innerYEnd ) {
                    m_graphics.drawLine( innerXStart, innerYEnd, innerXEnd, innerYEnd );
                }
            }
            if( m_currentAdornment.leftStyle != 0 ) {
                applyStroke( m_currentAdornment.leftStyle, strength, true );
                m_graphics.drawLine( outerXStart, outerYStart, outerXStart, outerYEnd );
                if( outerXStart != innerXStart ) {
                    m_graphics.drawLine( innerXStart, innerYStart, innerXStart, innerYEnd );
                }
            }
        }
        // Restores the base stroke changed by applyStroke on this square-box path.
        m_graphics.setStroke( m_savedBaseStroke );
    }

    /**
     * check the currently greatest available index with a handed over index
     * 
     * @param list to check
     * @param index number to check of current list
     * @param text the text to add to the thrown exception if needed
     */
    private void checkIndex( ArrayList list, int index, String text ) throws ViewerException {
        // Only the upper bound is checked; the message adds the index, the list size and the kind
        // of list.
        if( index >= list.size() ) {
            throw new ViewerException( Messages.getMsg( "error.index_out_of_bounds" ) + " " + index + " >= "
                                       + list.size() + " (" + text + ")" );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fillRect( int x, int y, int width, int height ) {
        // Passing false makes plain fills run with antialiasing off.
        drawRectEx( x, y, width, height, false );
    }

    /**
     * {@inheritDoc}
     */
    public void drawRectEx( int x, int y, int width, int height, boolean petiolate ) {
        // A fully transparent background draws nothing. When petiolate is false, antialiasing is
        // off during the fill and the previous hint is restored afterwards; when true, the current
        // hint applies.
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        if( isVisible( m_background ) ) {
            Object oldValue = m_graphics.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
            if( !petiolate ) {
                m_graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
            }
            m_graphics.setPaint( m_background );
            m_graphics.fillRect( x, y, width, height );
            if( !petiolate ) {
                m_graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldValue );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawImage( byte[] image, int x, int y, int width, int height, int colorCount, int format ) {
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        // decodeImage returns null for bytes that cannot be read; the resulting failure is caught
        // below and printed.
        BufferedImage bImage = decodeImage( image );
        AffineTransform savedTransform = m_graphics.getTransform();
        double zoomFactor = 1;
        // For a uniform scale s, the determinant is s², so its root recovers s; at zoom 1 after
        // attach, that is 1/15. A negative determinant (mirroring) keeps the factor at 1.
        double det = savedTransform.getDeterminant();
        if( det >= 0 ) {
            zoomFactor = Math.sqrt( det );
        }
        try {
            int zoomedWidth = (int)(width * zoomFactor);
            int zoomedHeight = (int)(height * zoomFactor);
            // images bigger than 1000x1000 pixels are drawn without pre-scaling
            if( zoomedWidth * zoomedHeight > 1000000 ) {
                m_graphics.drawImage( bImage, x, y, width, height, null );
                return;
            }
            // Otherwise the scale is divided out so the bilinear pre-scaled image maps pixel for
            // pixel, and the position is multiplied to match. The finally block restores the
            // transform, and a zero zoomed size draws nothing.
            if( zoomedWidth > 0 && zoomedHeight > 0 ) {
                try {
                    m_graphics.scale( 1.0 / zoomFactor, 1.0 / zoomFactor );
                    bImage = scaleImage( bImage, zoomedWidth, zoomedHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                                         true );
                    m_graphics.drawImage( bImage, (int)(x * zoomFactor), (int)(y * zoomFactor), null );
                } finally {
                    m_graphics.setTransform( savedTransform );
                }
            }
        } catch( Throwable exp ) {
            ViewerUtils.printStackTrace( exp );
        }
    }

    /**
     * Scales a given image to the target size.
     * 
     * @param image the image to scale
     * @param targetWidth in pixels.
     * @param targetHeight in pixels.
     * @param interpolationHint Use RenderingHints.VALUE_INTERPOLATION_*.
     * @param higherQuality determines if the image will be downscaled in several steps to reach target size.
     * @return The scaled image.
     */
    public BufferedImage scaleImage( final BufferedImage image,
                                     final int targetWidth,
                                     final int targetHeight,
                                     final Object interpolationHint,
                                     final boolean higherQuality ) {
        // Non-positive targets are rejected up front, since the loop could never reach them.
        if( targetWidth <= 0 || targetHeight <= 0 ) {
            throw new IllegalArgumentException( "targetWidth or targetHeight may not be 0 or less! " + targetWidth
                                                + ", " + targetHeight );
        }

        // Every intermediate image and the result are ARGB, whatever the source type.
        final int type = BufferedImage.TYPE_INT_ARGB;

        BufferedImage scaledImage = image;
        int width = targetWidth;
        int height = targetHeight;

        // High quality starts from the source size and halves toward the target. If the source is
        // smaller than the target in either dimension, both dimensions jump straight to the target
        // in one step. Without high quality, one step at the target size is done.
        if( higherQuality ) {
            width = image.getWidth();
            height = image.getHeight();
            if( width < targetWidth || height < targetHeight ) {
                // scale up in a single step
                width = targetWidth;
                height = targetHeight;
            }
        }
        Graphics2D g2D;
        do {
            // Halving stops at the target: 800×600 to 150×100 passes through 400×300, then
            // 200×150, then 150×100.
            if( higherQuality && width > targetWidth ) {
                width /= 2;
                if( width < targetWidth ) {
                    width = targetWidth;
                }
            }

            if( higherQuality && height > targetHeight ) {
                height /= 2;
                if( height < targetHeight ) {
                    height = targetHeight;
                }
            }
            // Keeps each intermediate image at least one pixel on each side.
            if( height <= 0 ) {
                height = 1;
            }
            if( width <= 0 ) {
                width = 1;
            }
            final BufferedImage tmp = new BufferedImage( width, height, type );
            g2D = tmp.createGraphics();
            g2D.setRenderingHint( RenderingHints.KEY_INTERPOLATION, interpolationHint );
            // Each pass redraws the previous result into the new size with the given interpolation
            // hint.
            g2D.drawImage( scaledImage, 0, 0, width, height, null );
            g2D.dispose();
            scaledImage = tmp;
        } while( width != targetWidth || height != targetHeight );

        return scaledImage;
    }

    /**
     * Decode an image into an AWT image.
     * 
     * @param image the encoded image
     * @return the resulting image
     */
    private BufferedImage decodeImage( byte[] image ) {
        try {
            // ImageIO.read returns null when no reader recognises the data; any thrown error is
            // printed and also yields null.
            return ImageIO.read( new ByteArrayInputStream( image ) );
        } catch( Throwable exp ) {
            ViewerUtils.printStackTrace( exp );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void drawPolygon( Polygon polygon ) {
        // The polygon's bounding box decides the clip test.
        if( !m_graphics.getClip().intersects( polygon.getBounds2D() ) ) {
            return;
        }
        m_graphics.setPaint( m_foreground );
        m_graphics.drawPolygon( polygon );
    }

    /**
     * {@inheritDoc}
     */
    public void fillPolygon( Polygon polygon ) {
        if( !m_graphics.getClip().intersects( polygon.getBounds2D() ) ) {
            return;
        }
        // Only Colors with alpha 0 count as invisible; gradients always fill.
        if( isVisible( m_background ) ) {
            m_graphics.setPaint( m_background );
            m_graphics.fillPolygon( polygon );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawOval( int x, int y, int width, int height ) {
        // Same clip test as drawRect, then the outline uses the foreground paint.
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        m_graphics.setPaint( m_foreground );
        m_graphics.drawOval( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    public void fillOval( int x, int y, int width, int height ) {
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        // A fully transparent background leaves the oval unfilled.
        if( isVisible( m_background ) ) {
            m_graphics.setPaint( m_background );
            m_graphics.fillOval( x, y, width, height );
        }
    }

    /**
     * draw an circle segment.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @param width width of the oval
     * @param height height of the oval
     * @param angleStart start angle in degree
     * @param angelExtend width of the extend from the start point
     */
    public void drawArc( int x, int y, int width, int height, int angleStart, int angelExtend ) {
        // Angles are in degrees, counter-clockwise from three o'clock, as in Graphics.drawArc.
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        m_graphics.setPaint( m_foreground );
        m_graphics.drawArc( x, y, width, height, angleStart, angelExtend );
    }

    /**
     * fill an circle segment.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @param width width of the oval
     * @param height height of the oval
     * @param angleStart start angle in degree
     * @param angelExtend width of the extend from the start point
     */
    public void fillArc( int x, int y, int width, int height, int angleStart, int angelExtend ) {
        if( !m_graphics.getClip().intersects( x, y, Math.abs( width ) + 1, Math.abs( height + 1 ) ) ) {
            return;
        }
        // Uses the background paint and is skipped when it is fully transparent.
        if( isVisible( m_background ) ) {
            m_graphics.setPaint( m_background );
            m_graphics.fillArc( x, y, width, height, angleStart, angelExtend );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addLinkText( AreaInfo area ) {
        // Scaled with the zoom at record time, so stored areas follow the zoom current when
        // recorded.
        if( m_isRecording ) {
            m_links.add( area.scale( m_zoomFactor ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addLinkURL( AreaInfo info ) {
        // Stored in the same list as addLinkText areas, also zoom-scaled.
        if( m_isRecording ) {
            m_links.add( info.scale( m_zoomFactor ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endRender() {
        // After this, the recording methods ignore their input until beginRender.
        m_isRecording = false;
    }

    /** Saved graphics for each state key. */
    private final Hashtable m_states = new Hashtable();
    /**
     * Key of the current graphics in m_states; 0 stands for the graphics given to attach.
     */
    private Integer m_stateKey;

    /**
     * {@inheritDoc}
     */
    public void attach( Graphics graphics ) {
        // A null graphics only resets the key and empties the state table; no hints or scale are
        // applied.
        m_graphics = (Graphics2D)graphics;
        m_stateKey = new Integer( 0 );
        m_states.clear();
        if( m_graphics != null ) {
            m_states.put( m_stateKey, m_graphics );
            // Fractional metrics, antialiasing and quality alpha interpolation apply to the base
            // graphics and to every child created from it by setScale.
            m_graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                                         RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            m_graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            m_graphics.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION,
                                         RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
            // At zoom 1 this is 1/15, so 15 drawing units map to one device unit; at zoom 2 it is
            // 2/15.
            applyScale( 1.0 / 15 * m_zoomFactor );
        }
    }

    /**
     * Scale the graphics and save the resulting base transform, clip and stroke.
     * 
     * @param scale the scale factor for both axes
     */
    private void applyScale( double scale ) {
        if( m_graphics != null ) {
            // The scale composes with the existing transform; the resulting transform and clip
            // become the base state.
            m_graphics.scale( scale, scale );
            m_savedBaseTransform = m_graphics.getTransform();
            m_savedBaseClip = m_graphics.getClip();
            // A width of 15 is one device unit at zoom 1, with butt ends and miter joins.
            m_savedBaseStroke = new BasicStroke( 15, 0, 0 );
            m_graphics.setStroke( m_savedBaseStroke );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setTransparency( boolean allow ) {
        // Only paints set afterwards are affected; paints already stored keep their adapted
        // values.
        m_allowTransparency = allow;
    }

    /**
     * {@inheritDoc}
     */
    public void beginRender() {
        // The link and hyperlink lists are cleared while holding their own monitors; these same
        // lists are returned by getAreaInfo and getHyperlinks.
        m_areas.clear();
        m_fonts.clear();
        synchronized( m_links ) {
            m_links.clear();
        }
        synchronized( m_primitives ) {
            m_primitives.clear();
        }
        m_adornments.clear();

        m_isRecording = true;
    }

    /** {@inheritDoc} */
    public void setScale( int scale ) {
        // A child of the current graphics becomes current and gets a default one-unit stroke. It
        // is stored under scale, replacing any earlier entry with that key, while the graphics
        // under key 0 stays stored.
        m_graphics = (Graphics2D)m_graphics.create();
        m_graphics.setStroke( new BasicStroke() );
        m_stateKey = new Integer( scale );
        m_states.put( m_stateKey, m_graphics );
    }

    /** {@inheritDoc} */
    public void dispose() {
        // Disposes and forgets the current graphics, then switches back to key 0. Called while key
        // 0 is current, this leaves m_graphics null.
        m_graphics.dispose();
        m_states.remove( m_stateKey );
        setSmoothing( 0 );
    }

    /**
     * {@inheritDoc}
     */
    public void setSmoothing( int value ) {
        // A key with no stored graphics leaves m_graphics null.
        m_stateKey = new Integer( value );
        m_graphics = (Graphics2D)m_states.get( m_stateKey );
    }

    /**
     * {@inheritDoc}
     */
    public void transform( AffineTransform trans ) {
        // Concatenates onto the current transform, so calls accumulate.
        m_graphics.transform( trans );
    }

    /**
     * {@inheritDoc}
     */
    public void setTransform( AffineTransform trans ) {
        // preConcatenate changes the caller's transform in place; the result maps points through
        // trans first and then through the base transform.
        trans.preConcatenate( m_savedBaseTransform );
        m_graphics.setTransform( trans );
    }

    /**
     * {@inheritDoc}
     */
    public void setClip( Shape shape ) {
        try {
            // The base clip is taken to device space through the base transform and then into
            // current user space through the inverse current transform, so the requested shape can
            // be intersected with it.
            Shape clip = m_savedBaseTransform.createTransformedShape( m_savedBaseClip );
            clip = m_graphics.getTransform().createInverse().createTransformedShape( clip );
            Area desiredClip = new Area( clip );
            desiredClip.intersect( new Area( shape ) );
            shape = desiredClip;
        } catch( Exception e ) {
            // If the conversion fails, the requested shape is used unclipped by the base clip.
            ViewerUtils.printStackTrace( e );
        }
        m_graphics.setClip( shape );
    }

    /**
     * {@inheritDoc}
     */
    public void draw( Shape shape ) {
        // No clip pre-test here; the graphics clips the shape itself.
        m_graphics.setPaint( m_foreground );
        m_graphics.draw( shape );
    }

    /**
     * {@inheritDoc}
     */
    public void fill( Shape shape ) {
        // Fills with the background even when it is fully transparent.
        m_graphics.setPaint( m_background );
        m_graphics.fill( shape );
    }

    /**
     * {@inheritDoc}
     */
    public void setStroke( Stroke s ) {
        // Stays in effect until applyStroke or a restore to the base stroke replaces it.
        m_graphics.setStroke( s );
    }

    /**
     * {@inheritDoc}
     */
    public void setComposite( Composite c ) {
        m_graphics.setComposite( c );
    }

    private boolean isVisible( Paint paint ) {
        // Only a Color with alpha 0 counts as invisible; every other paint is treated as visible.
        if( paint instanceof Color ) {
            return ((Color)paint).getAlpha() != 0;
        }
        return true;
    }

    private Paint adaptPaint( Paint paint ) {
        // Transparent paints pass through unchanged while transparency is allowed.
        if( m_allowTransparency ) {
            return paint;
        }
        // Opaque and bitmask paints need no blending.
        switch( paint.getTransparency() ) {
            case Transparency.OPAQUE:
            case Transparency.BITMASK:
                return paint;
        }
        if( paint instanceof Color ) {
            Color color = (Color)paint;
            // Each channel becomes 255×(1−a) + c×a, blending over white: (200,100,0) at alpha 128
            // gives about (227,177,127), and alpha 0 gives white.
            float alpha = color.getAlpha() / 255F;
            int add = (int)(255 * (1 - alpha));
            return new Color( add + (int)(color.getRed() * alpha), add + (int)(color.getGreen() * alpha), add
                                                                                                         + (int)(color.getBlue() * alpha) );
        }
        if( paint instanceof GradientPaint ) {
            GradientPaint gradientPaint = (GradientPaint)paint;
            // Both end colours are blended the same way, and the gradient is rebuilt with the
            // original points.
            Color color1 = (Color)adaptPaint( gradientPaint.getColor1() );
            if( !isVisible( color1 ) ) {
                color1 = Color.WHITE;
            }
            Color color2 = (Color)adaptPaint( gradientPaint.getColor2() );
            if( !isVisible( color2 ) ) {
                color2 = Color.WHITE;
            }
            return new GradientPaint( gradientPaint.getPoint1(), color1, gradientPaint.getPoint2(), color2 );
        }
        // Other translucent paint types are returned unchanged.
        return paint;
    }

    /**
     * @return the used graphics. Only valid between attach and dispose.
     */
    Graphics2D getGraphics2D() {
        return m_graphics;
    }

    /**
     * @return all registered hyperlinks
     */
    ArrayList getHyperlinks() {
        // Returns the live list filled by addLink, which beginRender clears.
        return m_primitives;
    }

    /**
     * @return all registered {@link AreaInfo} instances from the last page
     */
    ArrayList getAreaInfo() {
        // Returns the live list filled by addLinkText and addLinkURL, which beginRender clears
        // under its monitor.
        return m_links;
    }

    /**
     * Detach the graphics from this canvas.
     * 
     * @see ReportCanvas#attach(Graphics)
     */
    void detach() {
        // Only the reference is dropped; m_states keeps its graphics until the next attach clears
        // the table.
        m_graphics = null;
    }

    /**
     * @param fitTextIntoFieldBorders If set to true, the text size will be adjusted to field borders
     */
    final void setFitTextIntoFieldBorders( boolean fitTextIntoFieldBorders ) {
        // Read by drawText and measureText; turning it off stops measureText from applying or
        // resetting the stored size ratio.
        m_fitTextIntoFieldBorders = fitTextIntoFieldBorders;
    }

}
