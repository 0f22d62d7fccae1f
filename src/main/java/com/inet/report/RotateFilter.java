/*
 * Rotates an image by 90, 180 or 270 degrees as it streams from an image producer to a consumer in
 * the AWT image pipeline. setDimensions must run first, because it stores the rotated output size
 * in width and height. Each setPixels call then copies the delivered block into a fresh, packed
 * array in rotated order. It forwards that block at its rotated position, which is computed from
 * those stored sizes. Any other angle passes dimensions and pixels through unchanged.
 */
package com.inet.report;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * Rotate Filter for images
 */
public class RotateFilter extends ImageFilter {

    /**
     * Output image width, set by setDimensions; for 90 and 270 it is the source height.
     */
    int width;

    int height;

    /**
     * Rotation angle in degrees; only 90, 180 and 270 change anything.
     */
    int grad;

    RotateFilter( int grad ) {
        super();
        this.grad = grad;
    }

    /**
     * Arrange pixels on rotated position
     */
    @Override
    public void setPixels( int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize ) {
        // The rotated block is packed with no padding, so its row length is h for 90 and 270 and w
        // for 180, not the source's scansize.
        int[] newPixels = new int[w * h];
        switch( grad ) {
            case 90 : {
                for( int r = 0; r < h; r++ ) {
                    for( int c = 0; c < w; c++ ) {
                        // Source column c becomes output row w-c-1 and source row r becomes output
                        // column r; for example, w=2 and h=1 puts c=0 at index 1 and c=1 at index
                        // 0.
                        newPixels[( w - c - 1 ) * h + r] = pixels[offset + scansize * r + c];
                    }
                }
                // Position comes from y and the stored height, size is passed with w and h swapped,
                // and the packed rows are h entries long.
                consumer.setPixels( y, height - x - w, h, w, model, newPixels, 0, h );
                return;
            }
            case 180 : {
                for( int r = 0; r < h; r++ ) {
                    for( int c = 0; c < w; c++ ) {
                        newPixels[( h - r - 1 ) * w + w - c - 1] = pixels[offset + scansize * r + c];
                    }
                }
                // The rectangle is placed using the stored width and height, which setDimensions
                // must already have set to the output size.
                consumer.setPixels( width - x - w, height - y - h, w, h, model, newPixels, 0, w );
                return;
            }
            case 270 : {
                for( int r = 0; r < h; r++ ) {
                    for( int c = 0; c < w; c++ ) {
                        // Source column c becomes output row c and source row r becomes output
                        // column h-r-1, mirroring the 90 case.
                        newPixels[c * h + h - r - 1] = pixels[offset + scansize * r + c];
                    }
                }
                consumer.setPixels( width - y - h, x, h, w, model, newPixels, 0, h );
                return;
            }

        }
        // Other angles forward the source data with its original offset and scansize.
        consumer.setPixels( x, y, w, h, model, pixels, offset, scansize );
    }

    /**
     * Arrange pixels on rotated position
     */
    @Override
    public void setPixels( int x, int y, int w, int h, ColorModel model, byte[] pixels, int offset, int scansize ) {
        // Same rotation as the int variant, applied to byte-indexed pixels.
        byte[] newPixels = new byte[w * h];
        switch( grad ) {
            case 90 : {
                for( int r = 0; r < h; r++ ) {
                    for( int c = 0; c < w; c++ ) {
                        newPixels[( w - c - 1 ) * h + r] = pixels[offset + scansize * r + c];
                    }
                }
                consumer.setPixels( y, height - x - w, h, w, model, newPixels, 0, h );
                return;
            }
            case 180 : {
                for( int r = 0; r < h; r++ ) {
                    for( int c = 0; c < w; c++ ) {
                        newPixels[( h - r - 1 ) * w + w - c - 1] = pixels[offset + scansize * r + c];
                    }
                }
                consumer.setPixels( width - x - w, height - y - h, w, h, model, newPixels, 0, w );
                return;
            }
            case 270 : {
                for( int r = 0; r < h; r++ ) {
                    for( int c = 0; c < w; c++ ) {
                        newPixels[c * h + h - r - 1] = pixels[offset + scansize * r + c];
                    }
                }
                consumer.setPixels( width - y - h, x, h, w, model, newPixels, 0, h );
                return;
            }
        }
        consumer.setPixels( x, y, w, h, model, pixels, offset, scansize );
    }

    /**
     * Set new Dimensions (With/Higth) of the rotated Image
     */
    @Override
    public void setDimensions( int width, int height ) {
        switch( grad ) {
            case 90 :
            case 270 :
                // A quarter turn exchanges the axes, so a 100x40 image becomes 40x100.
                this.width = height;
                this.height = width;
                break;
            default :
                this.width = width;
                this.height = height;
        }
        consumer.setDimensions( this.width, this.height );
    }
}
