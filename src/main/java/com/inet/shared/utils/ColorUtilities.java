package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

/**
 * class that offers static methods to work with colors
 */
@InternalApi
class ColorUtilities {

    /**
     * converts an rgb representation of a color into hsl
     * @param r red (between 0 and 255)
     * @param g green (between 0 and 255)
     * @param b blue (between 0 and 255)
     * @param ai2 array to store the hsl values in, a new one is created if null
     * @return an array of form {hue, saturation, lightness}, hue, saturation and lightness (between 0 and 1)
     */
    static float[] rgbToHsl(int r, int g, int b, float[] ai2) {
        // A caller-supplied array is reused and returned, so repeated conversions can avoid
        // allocation; extra elements beyond index 2 are left untouched.
        if (ai2 == null) {
            ai2 = new float[3];
        } else if (ai2.length < 3) {
            throw new IllegalArgumentException("hsl array must have a length of at least 3");
        }

        // check if parameters are in range and fix them if not
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }

        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }

        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }

        // some variables that will be needed
        float min, max, l, s, red, green, blue, h, chroma, gc, rc, bc;

        // transform the values into floats in [0,1] to do the calculations
        red = r / 255F;
        green = g / 255F;
        blue = b / 255F;

        //find max and min
        if (red > green) {
            min = green;
            max = red;
        } else {
            min = red;
            max = green;
        }

        // Blue can exceed max or fall below min but not both, since min is never greater than max
        // after the red/green comparison.
        if (blue > max) {
            max = blue;
        } else if (blue < min) {
            min = blue;
        }

        // and chroma
        chroma = max - min;

        // calculate lightness
        l = (max + min) / 2F;

        // if the chroma is 0 h and s is 0=achromatic
        if ((chroma - 0.01F) <= 0) // the conversion needs such "rounding"
        {
            h = 0F;
            s = 0F;
        } else // chroma not 0
        {
            // calculate saturation
            if (l < 0.5F) {
                s = chroma / (max + min);
            } else {
                s = chroma / (2F - max - min);
            }

            // calculations needed for the hue
            rc = (((max - red) / 6F) + (chroma / 2F)) / chroma;
            gc = (((max - green) / 6F) + (chroma / 2F)) / chroma;
            bc = (((max - blue) / 6F) + (chroma / 2F)) / chroma;

            // calculate hue
            if (red == max) {
                h = bc - gc;
            } else if (green == max) {
                h = (1F / 3F) + rc - bc;
            } else // if blue==max
            {
                h = (2F / 3F) + gc - rc;
            }

            // The red branch yields a negative hue for magenta-leaning colours, e.g. bc-gc<0 when
            // blue exceeds green; wrapping keeps hue in [0,1].
            if (h < 0F) {
                h += 1F;
            }

            if (h > 1F) {
                h -= 1F;
            }
        }
        ai2[0] = h;
        ai2[1] = s;
        ai2[2] = l;
        return ai2;
    }

    /**
     * calculates the rgb values from hsl representation
     * @param hue between 0 and 1
     * @param saturation between 0 and 1
     * @param lightness between 0 and 1
     * @param ai array to store the rgb values in, a new one is created if null
     * @return an array of form {r, g, b} with r, g, b between 0 and 255
     */
    static int[] hslToRgb(float hue, float saturation, float lightness, int[] ai) {
        if (ai == null) {
            ai = new int[3];
        } else if (ai.length < 3) {
            throw new IllegalArgumentException("rgb array must have a length of at least 3");
        }

        // check if the values are in range and correct them if not
        if (hue < 0) {
            hue = 0;
        } else if (hue > 1) {
            hue = 1;
        }

        if (saturation < 0) {
            saturation = 0;
        } else if (saturation > 1) {
            saturation = 1;
        }

        if (lightness < 0) {
            lightness = 0;
        } else if (lightness > 1) {
            lightness = 1;
        }

        // some variables we need
        float r, g, b, p, q;

        // Near-zero saturation is rendered as grey from lightness alone, matching the achromatic
        // threshold used in rgbToHsl.
        if ((saturation - 0.01F) <= 0) // this code is needed for the precision of the conversion
        {
            r = lightness * 255F;
            g = lightness * 255F;
            b = lightness * 255F;
        } else {
            // calculations
            if (lightness < 0.5F) {
                q = lightness * (1F + saturation);
            } else {
                q = (lightness + saturation) - (lightness * saturation);
            }

            // p and q are the lower and upper channel levels; e.g. l=0.5, s=1 gives q=1, p=0.
            p = (2F * lightness) - q;

            // Red and blue are sampled a third of the hue circle ahead and behind green; hueToRgb
            // wraps shifts outside [0,1].
            r = hueToRgb(p, q, hue + (1F / 3F)) * 255F;
            g = hueToRgb(p, q, hue) * 255F;
            b = hueToRgb(p, q, hue - (1F / 3F)) * 255F;
        }
        // The cast truncates, so a channel of 254.99 becomes 254 rather than rounding to 255.
        ai[0] = (int) r;
        ai[1] = (int) g;
        ai[2] = (int) b;
        return ai;
    }

    /**
     * Helper method that determines the rgb value for a certain hue
     * @param p lower bound derived from lightness and saturation
     * @param q upper bound derived from lightness and saturation
     * @param t hue shifted for the color channel
     * @return the channel value between 0 and 1
     */
    private static float hueToRgb(final float p, final float q, float t) {
        if (t < 0F) {
            t += 1F;
        }

        if (t > 1F) {
            t -= 1F;
        }

        // Piecewise ramp: rising over the first sixth, flat at q up to one half, falling until two
        // thirds, then flat at p.
        if ((6F * t) < 1F) {
            return p + ((q - p) * 6F * t);
        }

        if ((2F * t) < 1F) {
            return q;
        }

        if ((3F * t) < 2F) {
            return p + ((q - p) * ((2F / 3F) - t) * 6F);
        }

        return p;
    }

}
