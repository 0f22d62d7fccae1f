/*
 * An ImageFilter that rotates pixels by 90, 180 or 270 degrees as they stream from producer to
 * consumer; any other rotation passes pixels through unchanged. setDimensions must arrive before
 * setPixels, since it records the output width and height (swapped for 90 and 270) used for the
 * rotated positions. Both setPixels overloads, for int and byte pixels, copy each incoming
 * rectangle into a new buffer in rotated order and forward it at its moved position.
 */
package com.inet.report;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * <code>RotatingImageFilter</code> is a filter that rotates the image 
 * by specified angle: 0, 90, 180, 270
 */
public class RotatingImageFilter extends ImageFilter {
    
    /**
     * size of the image
     */
    int width, height;

    /**
     * rotation angle
     */
    int rotation;

    RotatingImageFilter(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int pix[], int off, int scansize) {
        // Only the delivered rectangle is rotated, so the buffer holds w*h pixels, packed with
        // scan size h for quarter turns and w otherwise.
        int i;
        int pixel[] = new int[w * h];
        int index1;
        int v;

        switch (rotation) {
            case 90:
                for (i = 0; i < h; i++) {
                    for (v = 0; v < w; v++) {
                        // Source row i, column w-v-1 goes to output row v, column i, e.g. with w 3
                        // the last source column becomes output row 0.
                        pixel[v * h + i] = pix[off + scansize * i + w - v - 1];
                    }
                }
                // The target x is the source y, and the target y mirrors x against the output
                // height.
                consumer.setPixels(y, height - x - w, h, w, model, pixel, 0, h);
                break;

            case 180:
                for (i = 0; i < h; i++) {
                    for (v = 0; v < w; v++) {
                        pixel[(h - i - 1) * w + v] = pix[off + scansize * i + w - v - 1];
                    }
                }

                // The target row is mirrored against the total height and the column against the
                // width, for example height 100, y 10, h 5 gives row 85. Both are only valid after
                // setDimensions.
                index1 = height - y - h;

                consumer.setPixels(width - x - w, index1, w, h, model, pixel, 0, w);
                break;

            case 270:
                for (i = 0; i < h; i++) {
                    for (v = 0; v < w; v++) {
                        // Source row i, column v goes to output row v, column h-i-1.
                        pixel[v * h + h - i - 1] = pix[off + scansize * i + v];
                    }
                }

                // The target x mirrors y against the output width, e.g. width 100, y 10, h 5 gives
                // 85.
                index1 = width - y - h;

                consumer.setPixels(index1, x, h, w, model, pixel, 0, h);
                break;

            default:
                consumer.setPixels(x, y, w, h, model, pix, off, scansize);
                break;
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte pix[], int off, int scansize) {
        int i;
        byte pixel[] = new byte[w * h];
        int index1;
        int v;

        switch (rotation) {
            case 90:
                for (i = 0; i < h; i++) {
                    for (v = 0; v < w; v++) {
                        pixel[v * h + i] = pix[off + scansize * i + w - v - 1];
                    }
                }
                consumer.setPixels(y, height - x - w, h, w, model, pixel, 0, h);
                break;

            case 180:
                for (i = 0; i < h; i++) {
                    for (v = 0; v < w; v++) {
                        pixel[(h - i - 1) * w + v] = pix[off + scansize * i + w - v - 1];
                    }
                }

                index1 = height - y - h;

                consumer.setPixels(width - x - w, index1, w, h, model, pixel, 0, w);
                break;

            case 270:
                for (i = 0; i < h; i++) {
                    for (v = 0; v < w; v++) {
                        pixel[v * h + h - i - 1] = pix[off + scansize * i + v];
                    }
                }

                index1 = width - y - h;

                consumer.setPixels(index1, x, h, w, model, pixel, 0, h);
                break;

            default:
                consumer.setPixels(x, y, w, h, model, pix, off, scansize);
                break;
        }
    }

    @Override
    public void setDimensions(int width, int height) {
        // Quarter turns swap the sides, so a 200 by 100 image is reported as 100 by 200.
        switch (rotation) {
            case 90:
            case 270:
                this.height = width;
                this.width = height;
                break;
            default:
                this.height = height;
                this.width = width;
                break;
        }
        consumer.setDimensions(this.width, this.height);
    }
}
