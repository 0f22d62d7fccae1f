package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.annotation.Nonnull;

/**
 * A composite that mixes the source color with the backdrop color by one of the blend modes of PDF (Normal, Multiply,
 * Screen, ...) and lays the result over the destination with a constant alpha and an optional mask. The backdrop is the
 * destination itself unless a backdrop image is set, as a {@link GraphicLayer} does for the layers of a transparency
 * group.
 */
@InternalApi
public class BlendComposite implements Composite {

    /**
     * The blend modes. The id is the value that is written to a stream.
     */
    public enum BlendingMode {
        NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, COLOR_DODGE, COLOR_BURN, HARD_LIGHT, SOFT_LIGHT, DIFFERENCE,
        EXCLUSION, HUE, SATURATION, COLOR, LUMINOSITY;

        /**
         * Returns the id of this mode.
         * @return the id
         */
        public byte getId() {
            return (byte)ordinal();
        }

        /**
         * Returns the mode for an id.
         * @param id the id as returned from {@link #getId()}
         * @return the mode
         * @throws IllegalArgumentException if there is no mode with this id
         */
        public static BlendingMode getBlendingMode( byte id ) {
            BlendingMode[] modes = values();
            if( id < 0 || id >= modes.length ) {
                throw new IllegalArgumentException( "Unknown blending mode: " + id );
            }
            return modes[id];
        }

        /**
         * Whether the mode works on each color component alone.
         * @return true for the separable modes
         */
        boolean isSeparable() {
            return ordinal() < HUE.ordinal();
        }
    }

    @Nonnull
    private final BlendingMode mode;

    private final float alpha;

    private BufferedImage mask;

    private BufferedImage backdrop;

    /**
     * Creates a composite without mask.
     * @param mode the blend mode
     * @param alpha the constant alpha between 0 and 1
     * @throws IllegalArgumentException if the mode is null or the alpha is out of range
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha ) throws IllegalArgumentException {
        this( mode, alpha, null );
    }

    /**
     * Creates a composite.
     * @param mode the blend mode
     * @param alpha the constant alpha between 0 and 1
     * @param mask an image whose alpha channel is multiplied with the source alpha, in device pixels; can be null
     * @throws IllegalArgumentException if the mode is null or the alpha is out of range
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha, BufferedImage mask ) throws IllegalArgumentException {
        if( mode == null ) {
            throw new IllegalArgumentException( "mode is null" );
        }
        if( !(alpha >= 0 && alpha <= 1) ) {
            throw new IllegalArgumentException( "alpha must be between 0 and 1: " + alpha );
        }
        this.mode = mode;
        this.alpha = alpha;
        this.mask = mask;
    }

    /**
     * Returns the blend mode.
     * @return the mode
     */
    @Nonnull
    public BlendingMode getMode() {
        return mode;
    }

    /**
     * Returns the constant alpha.
     * @return the alpha between 0 and 1
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Returns the mask.
     * @return the mask or null
     */
    public BufferedImage getMask() {
        return mask;
    }

    /**
     * Sets the mask.
     * @param mask an image whose alpha channel is multiplied with the source alpha, in device pixels; can be null
     */
    public void setMaskImage( BufferedImage mask ) {
        this.mask = mask;
    }

    /**
     * Returns the backdrop image.
     * @return the backdrop or null if the destination is the backdrop
     */
    public BufferedImage getBackdrop() {
        return backdrop;
    }

    /**
     * Sets the image the source color is mixed with, in device pixels.
     * @param backdrop the backdrop or null if the destination is the backdrop
     */
    public void setBackdrop( BufferedImage backdrop ) {
        this.backdrop = backdrop;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositeContext createContext( ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints ) {
        return new BlendContext( srcColorModel, dstColorModel, mode, alpha, getMask(), backdrop );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "BlendComposite[mode=" + mode + ", alpha=" + alpha + ", mask=" + (mask != null) + "]";
    }

    /**
     * The context that does the pixel work.
     */
    private static class BlendContext implements CompositeContext {

        private final ColorModel srcModel;

        private final ColorModel dstModel;

        private final BlendingMode mode;

        private final float alpha;

        private final BufferedImage mask;

        private final BufferedImage backdrop;

        BlendContext( ColorModel srcModel, ColorModel dstModel, BlendingMode mode, float alpha, BufferedImage mask, BufferedImage backdrop ) {
            this.srcModel = srcModel;
            this.dstModel = dstModel;
            this.mode = mode;
            this.alpha = alpha;
            this.mask = mask;
            this.backdrop = backdrop;
        }

        @Override
        public void compose( Raster src, Raster dstIn, WritableRaster dstOut ) {
            int width = Math.min( src.getWidth(), dstIn.getWidth() );
            int height = Math.min( src.getHeight(), dstIn.getHeight() );
            // the rasters can be children of the device raster; this gives the device position of their first pixel
            int deviceX = dstIn.getMinX() - dstIn.getSampleModelTranslateX();
            int deviceY = dstIn.getMinY() - dstIn.getSampleModelTranslateY();
            Object srcPixel = null;
            Object dstPixel = null;
            float[] cs = new float[3];
            float[] cd = new float[3];
            float[] ck = new float[3];
            float[] mixed = new float[3];
            for( int y = 0; y < height; y++ ) {
                for( int x = 0; x < width; x++ ) {
                    srcPixel = src.getDataElements( src.getMinX() + x, src.getMinY() + y, srcPixel );
                    dstPixel = dstIn.getDataElements( dstIn.getMinX() + x, dstIn.getMinY() + y, dstPixel );
                    int s = srcModel.getRGB( srcPixel );
                    int d = dstModel.getRGB( dstPixel );

                    float as = (s >>> 24) / 255f * alpha;
                    int dx = deviceX + x;
                    int dy = deviceY + y;
                    if( mask != null ) {
                        as *= inside( mask, dx, dy ) ? (mask.getRGB( dx, dy ) >>> 24) / 255f : 0;
                    }
                    float ad = (d >>> 24) / 255f;
                    toComponents( s, cs );
                    toComponents( d, cd );

                    float ak = ad;
                    float[] cb = cd;
                    if( backdrop != null && inside( backdrop, dx, dy ) ) {
                        int k = backdrop.getRGB( dx, dy );
                        ak = (k >>> 24) / 255f;
                        toComponents( k, ck );
                        cb = ck;
                    }
                    blend( cb, cs, mixed );
                    for( int i = 0; i < 3; i++ ) {
                        mixed[i] = (1 - ak) * cs[i] + ak * mixed[i];
                    }

                    float ar = as + ad * (1 - as);
                    int result = 0;
                    if( ar > 0 ) {
                        result = Math.round( ar * 255 ) << 24;
                        for( int i = 0; i < 3; i++ ) {
                            float c = (as * mixed[i] + ad * (1 - as) * cd[i]) / ar;
                            result |= Math.round( Math.max( 0, Math.min( 1, c ) ) * 255 ) << (16 - 8 * i);
                        }
                    }
                    dstOut.setDataElements( dstOut.getMinX() + x, dstOut.getMinY() + y, dstModel.getDataElements( result, null ) );
                }
            }
        }

        private static boolean inside( BufferedImage image, int x, int y ) {
            return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
        }

        private static void toComponents( int argb, float[] c ) {
            c[0] = ((argb >> 16) & 0xFF) / 255f;
            c[1] = ((argb >> 8) & 0xFF) / 255f;
            c[2] = (argb & 0xFF) / 255f;
        }

        /**
         * The blend function B(cb, cs) of the mode.
         */
        private void blend( float[] cb, float[] cs, float[] result ) {
            if( mode.isSeparable() ) {
                for( int i = 0; i < 3; i++ ) {
                    result[i] = blend( cb[i], cs[i] );
                }
                return;
            }
            switch( mode ) {
                case HUE:
                    setLum( setSat( cs, sat( cb ) ), lum( cb ), result );
                    break;
                case SATURATION:
                    setLum( setSat( cb, sat( cs ) ), lum( cb ), result );
                    break;
                case COLOR:
                    setLum( cs, lum( cb ), result );
                    break;
                default: // LUMINOSITY
                    setLum( cb, lum( cs ), result );
            }
        }

        private float blend( float cb, float cs ) {
            switch( mode ) {
                case MULTIPLY:
                    return cb * cs;
                case SCREEN:
                    return cb + cs - cb * cs;
                case OVERLAY:
                    return hardLight( cs, cb );
                case DARKEN:
                    return Math.min( cb, cs );
                case LIGHTEN:
                    return Math.max( cb, cs );
                case COLOR_DODGE:
                    return cb == 0 ? 0 : cs >= 1 ? 1 : Math.min( 1, cb / (1 - cs) );
                case COLOR_BURN:
                    return cb >= 1 ? 1 : cs <= 0 ? 0 : 1 - Math.min( 1, (1 - cb) / cs );
                case HARD_LIGHT:
                    return hardLight( cb, cs );
                case SOFT_LIGHT:
                    if( cs <= 0.5f ) {
                        return cb - (1 - 2 * cs) * cb * (1 - cb);
                    }
                    float dcb = cb <= 0.25f ? ((16 * cb - 12) * cb + 4) * cb : (float)Math.sqrt( cb );
                    return cb + (2 * cs - 1) * (dcb - cb);
                case DIFFERENCE:
                    return Math.abs( cb - cs );
                case EXCLUSION:
                    return cb + cs - 2 * cb * cs;
                default: // NORMAL
                    return cs;
            }
        }

        private static float hardLight( float cb, float cs ) {
            return cs <= 0.5f ? cb * 2 * cs : cb + (2 * cs - 1) - cb * (2 * cs - 1);
        }

        private static float lum( float[] c ) {
            return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
        }

        private static float sat( float[] c ) {
            return Math.max( c[0], Math.max( c[1], c[2] ) ) - Math.min( c[0], Math.min( c[1], c[2] ) );
        }

        private static void setLum( float[] c, float l, float[] result ) {
            float d = l - lum( c );
            for( int i = 0; i < 3; i++ ) {
                result[i] = c[i] + d;
            }
            // clip the color into the range while keeping its luminosity
            float lum = lum( result );
            float min = Math.min( result[0], Math.min( result[1], result[2] ) );
            float max = Math.max( result[0], Math.max( result[1], result[2] ) );
            for( int i = 0; i < 3; i++ ) {
                if( min < 0 ) {
                    result[i] = lum + (result[i] - lum) * lum / (lum - min);
                }
                if( max > 1 ) {
                    result[i] = lum + (result[i] - lum) * (1 - lum) / (max - lum);
                }
            }
        }

        private static float[] setSat( float[] c, float s ) {
            float[] result = new float[3];
            int max = c[0] >= c[1] ? (c[0] >= c[2] ? 0 : 2) : (c[1] >= c[2] ? 1 : 2);
            int min = c[0] < c[1] ? (c[0] < c[2] ? 0 : 2) : (c[1] < c[2] ? 1 : 2);
            if( max == min ) {
                return result;
            }
            int mid = 3 - max - min;
            if( c[max] > c[min] ) {
                result[mid] = (c[mid] - c[min]) * s / (c[max] - c[min]);
                result[max] = s;
            }
            return result;
        }

        @Override
        public void dispose() {
            // nothing to release
        }
    }
}
