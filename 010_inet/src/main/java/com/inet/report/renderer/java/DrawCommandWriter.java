package com.inet.report.renderer.java;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Collects drawing commands for one BoxOperation into a MemoryStream. Every position written is
 * shifted by offset. The last font, colors, paints, line style and opacity are cached so that a
 * state record is written only when the value changes. A cached value of -1 means "not set".
 */
public class DrawCommandWriter
{
    private MemoryStream buffer;

    private int recordStart;

    private int opacity;

    private int backColor = -1;

    private int lineStyle = -1;

    private int font = -1;

    private Paint backPaint;

    private Point offset;

    private int foreColor;

    private Paint forePaint;

    private BoxOperation owner;

    /** text underline drawing information */
    private int underlineStartX = -1;

    private int underlineStartY = -1;

    private int underlineEndX = -1;

    private int underlineEndY = -1;

    private int underlineThickness = -1;

    private int underlineOffset = -1;

    private int underlineColor = -1;

    /** text strikethrough drawing information */
    private int strikeStartX = -1;

    private int strikeStartY = -1;

    private int strikeEndX = -1;

    private int strikeEndY = -1;

    private int strikeThickness = -1;

    private int strikeOffset = -1;

    private int strikeColor = -1;

    /** the text angle of the drawText calls that have contributed to the current underline or strikethrough drawing information */
    private int textAngle;

    /** the text alignment of the drawText calls that have contributed to the current underline or strikethrough drawing information */
    private int textAlignment;

    /**
     * Constructor.
     *
     * @param owner
     *            the BoxOperation that this commands are owned by
     * @param offset
     *            the offset that is added to all positions
     */
    public DrawCommandWriter( BoxOperation owner, Point offset )
    {
        this.owner = owner;
        this.offset = offset;
        buffer = new MemoryStream();
    }

    /**
     * Create a record that draws a border.
     *
     * @param left the left position of the border
     * @param top the top position of the border
     * @param width the width of the border
     * @param height the height of the border
     * @param style the border style
     * @param findCurveParameters <code>true</code> to enlarge the rectangle by the border compensation and the shadow
     * @param colorless <code>true</code> to always draw a box, even if the style has no border
     */
    protected void drawBorder( int left, int top, int width, int height, DocStyle style, boolean findCurveParameters, boolean colorless )
    {
        // A null style writes nothing.
        if( style == null )
        {
            return;
        }
        // Each side with a non-zero style grows the box by 35 outwards. For example, left=100 and
        // width=200 with a left style become left=65 and width=235. A shadow adds 3 * 5 = 15 on
        // the right and bottom, but only where that side has no style.
        if( findCurveParameters )
        {
            if( style.getLeftStyle() != 0 )
            {
                left -= 35;
                width += 35;
            }
            if( style.getTopStyle() != 0 )
            {
                top -= 35;
                height += 35;
            }
            int right = style.getRightStyle();
            int bottom = style.getBottomStyle();
            boolean shadow = style.hasShadow();
            if( right != 0 )
            {
                width += 35;
            }
            if( right == 0 && shadow )
            {
                width += 3 * 5;
            }
            if( bottom != 0 )
            {
                height += 35;
            }
            if( bottom == 0 && shadow )
            {
                height += 3 * 5;
            }
        }
        else
        {
            // The box is shrunk so a stroke of width sw stays inside the given area. For example,
            // left=0, width=100, sw=20 and no style-2 sides give left=10 and width=80, so the
            // stroke covers 0..100. Sides with style 2 move in by a further 2 * sw.
            int right = left + width;
            int bottom = top + height;
            int sw = style.getLineWidth();
            if( style.getLeftStyle() == 2 )
            {
                left += 2 * sw;
            }
            if( style.getRightStyle() == 2 )
            {
                right -= 2 * sw;
            }
            if( style.getTopStyle() == 2 )
            {
                top += 2 * sw;
            }
            if( style.getBottomStyle() == 2 )
            {
                bottom -= 2 * sw;
            }
            // Clamped so a line width larger than the box never gives a negative size.
            width = Math.max( 0, right - left - sw );
            height = Math.max( 0, bottom - top - sw );
            left += sw / 2;
            top += sw / 2;
        }

        // A simple style has no line, shadow or rounding, so it becomes a plain fill. If its back
        // color is -1 as well, nothing is written at all.
        boolean simple = !colorless && style.getLineWidth() == 0 && !style.hasShadow() && style.getRoundingWidth() == 0 && style.getRoundingHeight() == 0;
        if( !simple )
        {
            setColor( style.getBorderColor() );
        }
        // The state records must come before the draw record, because they apply to the commands
        // that follow them.
        if( !simple || style.getBackColor() != -1 )
        {
            setBackColor( style.getBackColor() );

            if( !simple )
            {
                setLineStyle( owner.indexOfStyle( style ) );
            }
            if( simple )
            {
                // fill rect
                buffer.writeUTF8Int( 35 );
            }
            else
            {
                // draw box
                buffer.writeUTF8Int( 34 );
            }
            writeRect( left + offset.x, top + offset.y, width, height );
        }
    }

    /**
     * Set the color to be used in subsequent drawing commands.
     *
     * @param color the new color
     */
    private void setColor( int color )
    {
        // The color is written again when a paint is active, even if the value is unchanged,
        // because the paint replaced it on the reader side.
        if( foreColor != color || forePaint != null )
        {
            writeColor( 17, color );
            foreColor = color;
            forePaint = null;
        }
    }

    /**
     * Set the paint to be used in subsequent drawing commands, set color if paint is null.
     *
     * @param color the new color (default color when paint is null)
     * @param paint the new paint or null if the paint will be the color
     */
    void setForePaint( int color, Paint paint )
    {
        if( paint == null )
        {
            setColor( color );
            return;
        }
        // Only GradientPaint and TexturePaint produce a record. The cache is updated for every
        // non-null paint.
        if( !paint.equals( forePaint ) )
        {
            if( paint instanceof GradientPaint )
            {
                writeGradientPaint( 20, (GradientPaint)paint );
            }
            else if( paint instanceof TexturePaint )
            {
                writeTexturePaint( 22, (TexturePaint)paint );
            }
            foreColor = color;
            forePaint = paint;
        }
    }

    /**
     * Set the color to be used in subsequent command.
     *
     * @param color the new color
     */
    private void setBackColor( int color )
    {
        if( backColor != color || backPaint != null )
        {
            writeColor( 18, color );
            backColor = color;
            backPaint = null;
        }
    }

    /**
     * Set the paint to be used in subsequent drawing commands, set color if paint is null.
     *
     * @param color the new color (default color when paint is null)
     * @param paint the new paint or null if the paint will be the color
     */
    void setBackPaint( int color, Paint paint )
    {
        if( paint == null )
        {
            setBackColor( color );
            return;
        }
        if( !paint.equals( backPaint ) )
        {
            if( paint instanceof GradientPaint )
            {
                writeGradientPaint( 21, (GradientPaint)paint );
            }
            else if( paint instanceof TexturePaint )
            {
                writeTexturePaint( 23, (TexturePaint)paint );
            }
            backColor = color;
            backPaint = paint;
        }
    }

    private void writeGradientPaint( int pid, GradientPaint paint )
    {
        // Layout: point 1 as two floats, color 1 as an ARGB int, point 2, color 2, then the cyclic
        // flag as 1 or 0.
        beginRecord( pid );
        Point2D start = paint.getPoint1();
        buffer.writeFloat( (float)start.getX() );
        buffer.writeFloat( (float)start.getY() );
        buffer.writeInt( paint.getColor1().getRGB() );
        Point2D end = paint.getPoint2();
        buffer.writeFloat( (float)end.getX() );
        buffer.writeFloat( (float)end.getY() );
        buffer.writeInt( paint.getColor2().getRGB() );
        buffer.writeUTF8Int( paint.isCyclic() ? 1 : 0 );
        endRecord();
    }

    private void writeTexturePaint( int pid, TexturePaint paint )
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedImage image = paint.getImage();
            // The pixels are drawn onto a new zero-initialised RGB image, so any alpha is lost.
            if( image.getType() != BufferedImage.TYPE_INT_RGB )
            {
                // JPEG is not able to save an alpha channel so it must be TYPE_INT_RGB
                BufferedImage rgb = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
                rgb.createGraphics().drawImage( image, 0, 0, null );
                image = rgb;
            }

            ImageIO.write( image, "JPG", out );
            byte[] data = out.toByteArray();
            // The record is opened only after encoding has succeeded, so an IOException leaves no
            // partial record in the buffer.
            beginRecord( pid );
            Rectangle2D rect = paint.getAnchorRect();
            buffer.writeFloat( (float)rect.getX() );
            buffer.writeFloat( (float)rect.getY() );
            buffer.writeFloat( (float)rect.getWidth() );
            buffer.writeFloat( (float)rect.getHeight() );
            // store image
            buffer.writeUTF8Int( data.length );
            buffer.write( data );
            endRecord();
        }
        catch( IOException e )
        {
            // On failure no paint record is written.
            BaseUtils.error( e );
        }
    }

    /**
     * Start a command. Records the start of the new command.
     *
     * @param pid the command id.
     */
    final void beginRecord( int pid )
    {
        // Only one record can be open at a time. A second beginRecord before endRecord overwrites
        // recordStart.
        buffer.writeUTF8Int( pid );
        recordStart = buffer.size();
    }

    /**
     * Complete the current command by inserting its size.
     */
    final void endRecord()
    {
        // The payload byte count is placed at the payload start, so a reader sees pid, size,
        // payload and can skip unknown commands.
        buffer.insertUTF8Int( recordStart, buffer.size() - recordStart );
    }

    void setFont( int fontIndex )
    {
        if( font != fontIndex )
        {
            writeIntRecord( 16, fontIndex );
            font = fontIndex;
        }
    }

    void setLineStyle( int lineStyle )
    {
        if( this.lineStyle != lineStyle )
        {
            // -1 clears the cache without writing a record, so the next real style is always
            // written.
            if( lineStyle != -1 )
            {
                writeIntRecord( 19, lineStyle );
            }
            this.lineStyle = lineStyle;
        }
    }

    /**
     * Write a color command. The color is swapped from AWT to RDP format.
     *
     * @param pid the command id
     * @param color the color to store.
     */
    private final void writeColor( int pid, int color )
    {
        buffer.writeUTF8Int( pid );
        // Red and blue are swapped and alpha is inverted. For example, 0xFF112233 is written as
        // 0x00332211.
        buffer.writeUTF8Int( 4 );
        // the rgb in color is exchanged, the correct ARGB is
        // ((color << 16) & 0xff0000) | (color & 0x00ff00) | ((color >> 16) & 0x0000ff)
        // but here the alpha is inverted
        buffer.writeInt( ((~color) & 0xff000000) | ((color << 16) & 0xff0000) | (color & 0xff00) | ((color >> 16) & 0xff) );
    }

    /**
     * Write a rect with x,y , width and height to the command stream. The complete stream is Size + X + Y + Width + Height. Size is used for skipping
     * new informations.
     *
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     */
    final void writeRect( int x, int y, int width, int height )
    {
        // Writes no pid. Callers must write the command id first.
        int size = buffer.size();
        buffer.writeUTF8Int( x );
        buffer.writeUTF8Int( y );
        buffer.writeUTF8Int( width );
        buffer.writeUTF8Int( height );
        buffer.insertUTF8Int( size, buffer.size() - size );
    }

    private final void writeIntRecord( int pid, int value )
    {
        // Layout: pid, size, value.
        buffer.writeUTF8Int( pid );
        int size = buffer.size();
        buffer.writeUTF8Int( value );
        buffer.insertUTF8Int( size, buffer.size() - size );
    }

    /* Write buffer to dest and reset the drawCommand after that.
     *
     * @param dest the destination of the buffer
     */
    public void flushTo( MemoryStream dest )
    {
        // The caches are reset to the defaults that reset() establishes, so the next chunk writes
        // its state again. Opacity is not touched here.
        buffer.writeTo( dest );
        buffer.setLength( 0 );
        // reset some values
        foreColor = 0;
        forePaint = null;
        backColor = -1;
        backPaint = null;
        lineStyle = -1;
        font = -1;
    }

    int drawText( String s, int posX, int posY, int width, int advance, int rotation, int forecolor, int justify, StyledFontKey key )
    {
        // handle underline and strikethrough if necessary by drawing boxes
        int textwidth = key.getFont().stringWidth( s );
        int drawWidth;
        // In this mode the measured text width is used. Underline and strikethrough are merged
        // across consecutive runs and drawn later as filled boxes.
        if( width == 4 )
        {
            drawWidth = textwidth;
            boolean doNotDrawText = false;
            if( key.isUnderline() )
            {
                doNotDrawText = true;
                trackUnderline( posX, posY, rotation, justify, key, drawWidth );
            }
            else
            {
                flushUnderline();
            }
            if( key.isStrikethrough() )
            {
                doNotDrawText = true;
                trackStrikeThrough( posX, posY, rotation, justify, key, drawWidth );
            }
            else
            {
                flushStrikeThrough();
            }
            // Style bits 4 and 8 are cleared so the font does not draw the lines a second time.
            if( doNotDrawText )
            {
                // underline and strikethrough are drawn as boxes, so they are removed from the font style
                key = new StyledFontKey( key.getFont(), key.getColor(), key.getStyle() & ~4 & ~8 );
            }
        }
        else
        {
            // Any pending lines end before text drawn in the other mode, and the caller's advance
            // is used as the draw width.
            flushUnderline();
            flushStrikeThrough();
            drawWidth = advance;
        }
        // manage font;
        int fontIndex = owner.getFontIndex( key );
        // 0 is treated as 4, which gives hflags 0.
        if( justify == 0 )
        {
            justify = 4;
        }
        int hflags = justify % 4;
        // Pending underline boxes have already been written above, so they come before the text's
        // font and color records.
        setFont( fontIndex );
        setColor( forecolor );
        // draw text
        buffer.writeUTF8Int( 31 );
        int size = buffer.size();
        buffer.writeUTF8Int( posX + offset.x );
        buffer.writeUTF8Int( posY + offset.y );
        buffer.writeUTF8Int( width );
        // For example, rotation 90 with justify 2 gives 90 + 512 * 2 = 1114.
        int flags = rotation + 512 * hflags;
        buffer.writeUTF8Int( flags );
        buffer.writeUTF8Int( drawWidth );
        buffer.writeUTF8Int( advance );
        buffer.writeStringJava2( s );
        buffer.insertUTF8Int( size, buffer.size() - size );
        return textwidth;
    }

    private void trackStrikeThrough( int posX, int posY, int rotation, int justify, StyledFontKey key, int textwidth )
    {
        // Strikethrough segments from consecutive runs are joined while they share a baseline (the
        // x for 90/270) and an offset.
        boolean textCrossed = false;
        // get line parameters before control structure to avoid scoping
        int offset = (int)(key.getFont().getSize() / 3.564151f);
        if( justify != 4 && justify != 0 )
        {
            offset = key.getFont().getAscent() / 2;
        }
        int thickness = (int)(key.getFont().getSize() / 20.078432f);

        // For vertical text the baseline is the x coordinate.
        if( rotation == 90 || rotation == 270 )
        {
            textCrossed = strikeStartX != -1 && posX != strikeStartX;
            if( rotation == 270 && justify == 2 )
            {
                // A run at 270 with justify 2 is still on the same line if it is shifted by ascent
                // plus leading from the start.
                textCrossed &= posX + key.getFont().getAscent() + key.getFont().getLeading() != strikeStartX;
            }
        }
        else
        {
            textCrossed = strikeStartY != -1 && posY != strikeStartY;
        }
        // if we have already a position, we may have to draw it
        if( textCrossed || (strikeStartX != -1 && offset != strikeOffset) )
        {
            // A changed offset also ends the segment, because one box can have only one vertical
            // position.
            flushStrikeThrough();
        }
        // if we have not yet a valid position we set it
        if( strikeStartX == -1 )
        {
            // first find the start
            if( rotation == 180 )
            {
                // At 180 the text runs leftwards, so the segment starts at the far end of the run.
                strikeStartX = posX + textwidth;
            }
            else
            {
                strikeStartX = posX;
            }
            strikeStartY = posY;
            // store the last used rotation
            textAngle = rotation;
            // textAngle and textAlignment are shared with the underline tracking. Whichever starts
            // last sets them.
            textAlignment = justify;
        }
        // find the end
        switch( rotation )
        {
            // The end is moved on every call, so each joined run extends the segment.
            case 90:
                strikeEndX = strikeStartX;
                strikeEndY = posY - textwidth;
                break;
            case 180:
                strikeEndX = posX;
                strikeEndY = strikeStartY;
                break;
            case 270:
                strikeEndX = strikeStartX;
                strikeEndY = posY + textwidth;
                break;
            default:
                strikeEndX = posX + textwidth;
                strikeEndY = strikeStartY;
                break;
        }
        strikeOffset = offset;
        strikeThickness = thickness;
        strikeColor = key.getColor();
    }

    /**
     * Underline segments are joined only while the baseline matches. The offset and thickness take
     * the maximum over the joined runs.
     */
    private void trackUnderline( int posX, int posY, int rotation, int justify, StyledFontKey key, int textwidth )
    {
        boolean textCrossed;
        if( rotation == 90 || rotation == 270 )
        {
            textCrossed = underlineStartX != -1 && posX != underlineStartX;
            if( rotation == 270 && justify == 2 )
            {
                textCrossed &= posX + key.getFont().getAscent() + key.getFont().getLeading() != underlineStartX;
            }
        }
        else
        {
            textCrossed = underlineStartY != -1 && posY != underlineStartY;
        }
        // if we have already a position, we may have to draw it
        if( textCrossed )
        {
            // Only a baseline change ends the segment here. A different font size is merged
            // through the maximum.
            flushUnderline();
        }
        // if we have not yet a valid position we set it
        if( underlineStartX == -1 )
        {
            // first find the start
            if( rotation != 180 )
            {
                underlineStartX = posX;
                // The start is shifted by the same ascent plus leading that the crossing test
                // above allows.
                if( rotation == 270 && justify == 2 )
                {
                    underlineStartX += key.getFont().getAscent() + key.getFont().getLeading();
                }
            }
            else
            {
                underlineStartX = posX + textwidth;
            }
            underlineStartY = posY;
            // store the last used rotation
            textAngle = rotation;
            textAlignment = justify;
        }
        // find the end
        switch( rotation )
        {
            case 90:
                underlineEndX = underlineStartX;
                underlineEndY = posY - textwidth;
                break;
            case 180:
                underlineEndX = posX;
                underlineEndY = underlineStartY;
                break;
            case 270:
                underlineEndX = underlineStartX;
                underlineEndY = posY + textwidth;
                break;
            default:
                underlineEndX = posX + textwidth;
                underlineEndY = underlineStartY;
                break;
        }
        // check the font parameters for underline offset and thickness
        underlineOffset = Math.max( underlineOffset, (int)(key.getFont().getSize() / 16.437788f) );
        // Both start at -1, so the first run sets them. For example, size 200 gives offset 12 and
        // thickness 15, or 20 when bold.
        int thickness;
        if( key.isBold() )
        {
            thickness = (int)(key.getFont().getSize() / 9.65334f);
        }
        else
        {
            thickness = (int)(key.getFont().getSize() / 12.525581f);
        }
        underlineThickness = Math.max( underlineThickness, thickness );
        underlineColor = key.getColor();
    }

    /**
     * Writes the pending underline as a filled box using the back color, then clears the tracking.
     * It does nothing if no underline is pending.
     */
    public void flushUnderline()
    {
        // flush text underline if necessary
        if( underlineStartY == -1 )
        {
            // not started
            return;
        }
        // if the underline thickness or font is too small, enlarge it
        if( underlineThickness < 15 )
        {
            // Both values have a floor of 15, so small fonts still get a visible line.
            underlineThickness = 15;
        }
        if( underlineOffset < 15 )
        {
            underlineOffset = 15;
        }
        int drawStartX;
        int drawStartY;
        int drawEndX;
        int drawEndY;
        // move the start and end according to the offset and the rotation.
        switch( textAngle )
        {
            // The box is moved away from the baseline toward the bottom of the rotated text. At
            // 180 it is also moved by its own thickness, because fillRect grows in +y.
            case 90:
                drawStartX = underlineStartX + underlineOffset;
                drawStartY = underlineStartY;
                drawEndX = underlineEndX + underlineOffset;
                drawEndY = underlineEndY;
                break;
            case 180:
                drawStartX = underlineStartX;
                drawStartY = underlineStartY - underlineOffset - underlineThickness;
                drawEndX = underlineEndX;
                drawEndY = underlineEndY - underlineOffset - underlineThickness;
                break;
            case 270:
                // This matches the start shift made for justify 2 in trackUnderline.
                if( textAlignment == 2 )
                {
                    drawStartX = underlineStartX + underlineOffset;
                    drawEndX = underlineEndX + underlineOffset;
                }
                else
                {
                    drawStartX = underlineStartX - underlineOffset - underlineThickness;
                    drawEndX = underlineEndX - underlineOffset - underlineThickness;
                }
                drawStartY = underlineStartY;
                drawEndY = underlineEndY;
                break;
            default:
                drawStartX = underlineStartX;
                drawStartY = underlineStartY + underlineOffset;
                drawEndX = underlineEndX;
                drawEndY = underlineEndY + underlineOffset;
                break;
        }
        // the underline is filled with the back color
        setBackColor( underlineColor );

        // do the drawings
        if( textAngle % 180 == 0 )
        {
            // At 180 the end lies left of the start. A negative extent is flipped so fillRect
            // always gets a positive size.
            int width = drawEndX - drawStartX;
            if( width < 0 )
            {
                drawStartX += width;
                width = -width;
            }
            fillRect( drawStartX + offset.x, drawStartY + offset.y, width, underlineThickness );
        }
        else
        {
            int height = drawEndY - drawStartY;
            if( height < 0 )
            {
                drawStartY += height;
                height = -height;
            }
            fillRect( drawStartX + offset.x, drawStartY + offset.y, underlineThickness, height );
        }

        // After this, underlineStartY is -1 again, so a repeated flush does nothing.
        resetUnderline();
    }

    /**
     * Same as flushUnderline, but the box is moved toward the top of the text.
     */
    public void flushStrikeThrough()
    {
        // flush text strikethrough if necessary
        if( strikeStartY != -1 )
        {
            // if the strikethrough thickness or font is too small, enlarge it
            if( strikeThickness < 15 )
            {
                strikeThickness = 15;
            }
            if( strikeOffset < 15 )
            {
                strikeThickness = 15;
            }
            int drawStartX, drawStartY, drawEndX, drawEndY;
            // move the start and end according to the offset and the rotation.
            switch( textAngle )
            {
                case 90:
                    drawStartX = strikeStartX - strikeOffset;
                    drawStartY = strikeStartY;
                    drawEndX = strikeEndX - strikeOffset;
                    drawEndY = strikeEndY;
                    break;
                case 180:
                    drawStartX = strikeStartX;
                    drawStartY = strikeStartY + strikeOffset - strikeThickness;
                    drawEndX = strikeEndX;
                    drawEndY = strikeEndY + strikeOffset - strikeThickness;
                    break;
                case 270:
                    drawStartX = strikeStartX + strikeOffset - strikeThickness;
                    drawStartY = strikeStartY;
                    drawEndX = strikeEndX + strikeOffset - strikeThickness;
                    drawEndY = strikeEndY;
                    break;
                default:
                    // At angle 0 the box sits strikeOffset above the baseline.
                    drawStartX = strikeStartX;
                    drawStartY = strikeStartY - strikeOffset;
                    drawEndX = strikeEndX;
                    drawEndY = strikeEndY - strikeOffset;
                    break;
            }
            // the strikethrough is filled with the back color
            setBackColor( strikeColor );

            // do the drawings
            if( textAngle % 180 == 0 )
            {
                // Negative extents are flipped as for the underline.
                int width = drawEndX - drawStartX;
                if( width < 0 )
                {
                    drawStartX += width;
                    width = -width;
                }
                fillRect( drawStartX + offset.x, drawStartY + offset.y, width, strikeThickness );
            }
            else
            {
                int height = drawEndY - drawStartY;
                if( height < 0 )
                {
                    drawStartY += height;
                    height = -height;
                }
                fillRect( drawStartX + offset.x, drawStartY + offset.y, strikeThickness, height );
            }
            resetStrikeThrough();
        }
    }

    /**
     * A start value of -1 marks that no underline is pending.
     */
    private void resetUnderline()
    {
        // reset all information
        underlineOffset = -1;
        underlineThickness = -1;
        underlineEndX = -1;
        underlineStartY = -1;
        underlineStartX = -1;
    }

    private void resetStrikeThrough()
    {
        // reset all information
        strikeOffset = -1;
        strikeThickness = -1;
        strikeStartY = -1;
        strikeEndX = -1;
        strikeStartX = -1;
    }

    /**
     * Draw a solid color rectangle.
     *
     * @param x x
     * @param y y
     * @param width w
     * @param height h
     */
    private final void fillRect( int x, int y, int width, int height )
    {
        // The fill uses the current back color, so setBackColor must come first.
        buffer.writeUTF8Int( 48 );
        writeRect( x, y, width, height );
    }

    void setOpacity( int newOpacity )
    {
        // The value is written only when it changes.
        if( opacity != newOpacity )
        {
            writeIntRecord( 102, newOpacity );
            opacity = newOpacity;
        }
    }

    void cacheOpacity( int newOpacity )
    {
        // Updates only the cache and writes no record, so a later setOpacity with the same value
        // writes nothing.
        opacity = newOpacity;
    }

    /**
     * Gets the owner.
     *
     * @return the owner
     */
    public BoxOperation getOwner()
    {
        return owner;
    }

    public void drawLine( int x1, int y1, int x2, int y2, DocStyle style )
    {
        // Only horizontal and vertical lines are moved. Diagonal lines keep their coordinates.
        int linewidth = style.getLineWidth();
        // always when width is odd we bend towards the right and bottom
        if( x1 == x2 )
        {
            // Integer division, so width 5 moves the line by 2.
            x1 = x1 + linewidth / 2;
            x2 = x1;
        }
        else if( y1 == y2 )
        {
            y1 = y1 + linewidth / 2;
            y2 = y1;
        }
        setColor( style.getForeColor() );
        // draw line
        buffer.writeUTF8Int( 45 );
        int size = buffer.size();
        buffer.writeUTF8Int( x1 + offset.x );
        buffer.writeUTF8Int( y1 + offset.y );
        buffer.writeUTF8Int( x2 + offset.x );
        buffer.writeUTF8Int( y2 + offset.y );
        // The left style of the style is used as the line pattern.
        buffer.writeUTF8Int( style.getLeftStyle() );
        buffer.writeUTF8Int( linewidth );
        buffer.insertUTF8Int( size, buffer.size() - size );
    }

    /**
     * Draw the picture. Nothing is written if the width or the height is not positive.
     *
     * @param data original data
     * @param posX pos x
     * @param posY pos y
     * @param width w
     * @param height h
     */
    final void drawImage3( byte[] data, int posX, int posY, int width, int height )
    {
        if( width <= 0 || height <= 0 )
        {
            return;
        }
        // The five zero values are fixed parts of the record.
        beginRecord( 36 );
        buffer.writeUTF8Int( posX + offset.x );
        buffer.writeUTF8Int( posY + offset.y );
        buffer.writeUTF8Int( width );
        buffer.writeUTF8Int( height );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        // The image bytes are preceded by their length.
        buffer.writeUTF8Int( data.length );
        buffer.write( data );
        endRecord();
    }

    public void drawString( int x, int y, int width, int height, String value )
    {
        // Layout: pid, size, then x, y, width, height and the string.
        buffer.writeUTF8Int( 30 );
        int argsSize = buffer.size();
        buffer.writeUTF8Int( x + offset.x );
        buffer.writeUTF8Int( y + offset.y );
        buffer.writeUTF8Int( width );
        buffer.writeUTF8Int( height );
        buffer.writeStringJava2( value );
        // correct the argument size
        buffer.insertUTF8Int( argsSize, buffer.size() - argsSize );
    }

    public void endBlock()
    {
        // Writes an explicit size of 0 because the record has no payload.
        buffer.writeUTF8Int( 28 );
        // end block must add an size
        buffer.writeUTF8Int( 0 );
    }

    public void reset()
    {
        // Writes records only where the cached state differs from the defaults. The font and
        // opacity caches are just cleared.
        setLineStyle( -1 );
        setColor( 0 );
        setBackColor( -1 );
        font = -1;
        opacity = 0;
    }

    /**
     * @return true, if the buffer is empty.
     */
    public boolean isEmpty()
    {
        return buffer.size() == 0;
    }

    /**
     * Draw an object.
     *
     * @param posX posX
     * @param posY posY
     * @param width width
     * @param height height
     * @param type the object type
     * @param path path to the object
     * @param errorMessage error message
     */
    public void drawObject( int posX, int posY, int width, int height, byte type, String path, String errorMessage )
    {
        // never render a remote Java object, it must be rendered on the client
        if( type == 1 && path.startsWith( "?init=java" ) )
        {
            type = 0;
        }
        buffer.writeUTF8Int( 29 );
        int size = buffer.size();
        buffer.writeUTF8Int( posX + offset.x );
        buffer.writeUTF8Int( posY + offset.y );
        buffer.writeUTF8Int( width );
        buffer.writeUTF8Int( height );
        buffer.writeUTF8Int( type );
        buffer.writeStringJava2( path );
        buffer.writeStringJava2( errorMessage );
        buffer.insertUTF8Int( size, buffer.size() - size );
    }

    /**
     * @return buffer
     */
    public MemoryStream getBuffer()
    {
        // This is the live buffer, not a copy, so writes to it bypass the caches.
        return buffer;
    }

}
