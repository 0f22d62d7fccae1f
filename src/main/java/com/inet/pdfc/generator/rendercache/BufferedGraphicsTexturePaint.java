package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A {@link Paint} that resamples the {@link BufferedGraphics2D} into an image before it is
 * used as a repeated texture. The size of the texture image is limited by the sizeLimit.
 */
@InternalApi
public class BufferedGraphicsTexturePaint implements Paint, Serializable
{
    private BufferedGraphics2D graphics;

    private float stepX;

    private float stepY;

    private AffineTransform transform;

    private int sizeLimit;

    private boolean hasImage;

    /**
     * Create a new paint.
     * 
     * @param bg the graphics to render repeatedly
     * @param xstep the stepwidth in x direction
     * @param ystep the stepwidth in y direction
     * @param transform the transform from the source into target space
     * @param sizeLimit the maxmimum size that is allowed for scaling. If the image is larger, then
     *            scaling is reduced to keep the size.
     * @param hasImage true if the graphics contain an image
     */
    public BufferedGraphicsTexturePaint( BufferedGraphics2D bg, float xstep, float ystep,
                                         AffineTransform transform, int sizeLimit, boolean hasImage )
    {
        this.graphics = bg;
        this.stepX = xstep;
        this.stepY = ystep;
        this.transform = transform;
        this.sizeLimit = sizeLimit;
        this.hasImage = hasImage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                       AffineTransform xform, RenderingHints hints )
    {
        // combine the device transform with the transform of the pattern
        AffineTransform transform = new AffineTransform( xform );
        // The device transform is applied after the pattern transform, so a pattern point goes
        // through this.transform first and then through xform.
        transform.concatenate( this.transform );

        //if hasImage == true and the texture is much larger than the size limit, the texture is rendered
        //unscaled and limited to the device bounds instead of applying the size limit.

        double deviceWidth = deviceBounds.width;
        double deviceHeight = deviceBounds.height;
        // This branch is only taken when the graphics hold an image and a step exceeds four times
        // the size limit. With sizeLimit 1000, a stepX of 5000 takes it and a stepX of 3000 does
        // not.
        if( hasImage && ( stepX > 4 * sizeLimit || stepY > 4 * sizeLimit ) )
        { //(4x)the area is too large for the image size
            // A step wider than the device is cut to the device width plus 1000 pixels. With
            // deviceWidth 800 and stepX 5000, the image is 1800 pixels wide.
            double bibStepX = stepX > deviceWidth ? deviceWidth + 1000 : stepX;
            double bibStepY = stepY > deviceHeight ? deviceHeight + 1000 : stepY;
            // A tile that fits the device starts at the device origin. A wider one starts at the
            // translation of the pattern transform.
            double translateX = ( stepX <= deviceWidth ? deviceBounds.getX() : this.transform.getTranslateX() );
            double translateY = ( stepY <= deviceHeight ? deviceBounds.getY() : this.transform.getTranslateY() );

            //create an image that can be written into
            final BufferedImage bufferedImage = new BufferedImage( (int)bibStepX, (int)bibStepY, BufferedImage.TYPE_INT_ARGB );
            final Graphics2D g2d = bufferedImage.createGraphics();
            // Alpha 1 out of 255 writes every pixel while the background stays nearly invisible.
            g2d.setColor( new Color( 255, 255, 255, 1 ) ); //Do not clear using an "invalid color"
            g2d.fillRect( 0, 0, (int)bibStepX, (int)bibStepY );
            graphics.drawTo( g2d );
            g2d.dispose();
            final Rectangle2D.Double rectangle2D = new Rectangle2D.Double( translateX, translateY, bibStepX, bibStepY );
            // The original xform is passed, not the combined transform, so this image is drawn
            // unscaled in device space.
            return new TexturePaint( bufferedImage, rectangle2D ).createContext( cm, deviceBounds, userBounds, xform, hints );
        }

        //the scale is rounded to six decimal places
        double scaleX =
            (double)(int)Math.round( Math.abs( transform.getScaleX() ) * 1000000 ) / 1000000;
        // This is the scale at which one step is exactly sizeLimit pixels. With sizeLimit 512 and
        // stepX 2048 it is 0.25.
        double mScaleX = sizeLimit / stepX;
        // The lower bound keeps 1 / scaleX finite when the rounded scale is zero.
        if( scaleX < 0.000001 )
        {
            scaleX = 0.000001;
        }
        if( scaleX > mScaleX )
        {
            scaleX = mScaleX;
        }
        // The step is halved until one tile is at most sizeLimit pixels wide. The cap is
        // recomputed after each halving.
        while( (int)Math.round( Math.max( stepX * scaleX, 1 ) ) > sizeLimit )
        {
            stepX /= 2;
            mScaleX = sizeLimit / stepX;
            if( scaleX > mScaleX )
            {
                scaleX = mScaleX;
            }
        }
        // The scale is doubled while it is below half the cap and the tile stays under the size
        // limit and four device widths. With stepX 100, sizeLimit 1000, deviceWidth 500 and scale
        // 0.1, it grows to 0.8, giving an 80 pixel tile.
        while( scaleX < mScaleX / 2 && stepX * scaleX < sizeLimit && stepX * scaleX < deviceWidth * 4 )
        {
            scaleX *= 2;
        }

        //same for the y direction
        double scaleY = (double)(int)Math.round( Math.abs( transform.getScaleY() ) * 1000000 ) / 1000000;
        double mScaleY = sizeLimit / stepY;
        if( scaleY < 0.000001 )
        {
            scaleY = 0.000001;
        }
        if( scaleY > mScaleY )
        {
            scaleY = mScaleY;
        }
        while( (int)Math.round( Math.max( stepY * scaleY, 1 ) ) > sizeLimit )
        {
            stepY /= 2;
            mScaleY = sizeLimit / stepY;
            if( scaleY > mScaleY )
            {
                scaleY = mScaleY;
            }
        }
        while( scaleY < mScaleY / 2 && stepY * scaleY < sizeLimit && stepY * scaleY < deviceHeight * 4 )
        {
            scaleY *= 2;
        }
        transform.scale( 1 / scaleX, 1 / scaleY ); // scale to 1x1 image

        // Both sizes are at least 1, because BufferedImage rejects a zero width or height.
        int maxWidth = (int)Math.floor( Math.max( stepX * scaleX, 1 ) );
        int maxHeight = (int)Math.floor( Math.max( stepY * scaleY, 1 ) );

        //create an image that can be written into
        final BufferedImage bufferedImage = new BufferedImage( maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB );
        final Graphics2D graphics2D = bufferedImage.createGraphics();
        // This is the inverse of the 1 / scale on the transform, so the tile keeps its size on the
        // device.
        graphics2D.scale( scaleX, scaleY ); // scale to image
        graphics.drawTo( graphics2D );
        final Rectangle2D.Double rectangle2D = new Rectangle2D.Double( 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight() );
        return new TexturePaint( bufferedImage, rectangle2D ).createContext( cm, deviceBounds, userBounds, transform, hints );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTransparency()
    {
        // The texture image is ARGB and may hold transparent pixels.
        return ColorModel.TRANSLUCENT;
    }

    /**
     * The write order must match readObject: graphics, stepX, stepY, sizeLimit, transform,
     * hasImage.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        graphics.writeTo( out );
        out.writeFloat( stepX );
        out.writeFloat( stepY );
        out.writeInt( sizeLimit );
        out.writeObject( transform );
        out.writeBoolean( hasImage );
    }

    private void readObject( ObjectInputStream byteBuffer ) throws ClassNotFoundException, IOException
    {
        // The graphics are rebuilt on the store map of the current session, so reading needs a
        // PdfcSession on this thread.
        graphics = new RenderCacheBufferedGraphics( PdfcSession.getSession().getStoreMap().get() );
        graphics.readFrom( new DataInputStream( byteBuffer ) );
        stepX = byteBuffer.readFloat();
        stepY = byteBuffer.readFloat();
        sizeLimit = byteBuffer.readInt();
        transform = (AffineTransform)byteBuffer.readObject();
        hasImage = byteBuffer.readBoolean();
    }
}
