package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.util.Arrays;

/**
 * Class to compare colors with tolerance. Also supports complex paints, like
 * gradients using reflexive comparison.
 * The HSV tolerance is a double in the range [0, 1] (inclusively).
 */
@InternalApi
public class PaintComparator {

  /** RGB tolerance */
  private int intTolerance;

  /** HSV tolerance */
  private double hsvTolerance;

  /**
   * Creates a new PaintComparator with the given tolerance.
   *
   * @param hsvTolerance maximum allowed distance of two colors in the HSV color space.
   */
  public PaintComparator(double hsvTolerance) {
    this.hsvTolerance = hsvTolerance;
    // Same tolerance on the 0..255 RGB scale, e.g. 0.1 becomes 26.
    this.intTolerance = (int) Math.round(hsvTolerance * 255);
  }

  /**
   * Returns true if the given Paint-Objects can be compared with the given
   * tolerance. The criteria is based on, whether the category of this Paint is
   * precisely supported from this class. Unknown Subclasses are wrong.
   *
   * @param p paint that should be compared
   * @return true if this class can compare iteslf with the Paint.
   */
  public boolean canCompare(Paint p) {
    if (p == null) {
      return true;
    }
    // known types gradient and colors in the RGB space.
    if (p instanceof Color //
        || p instanceof RadialGradientPaint //
        || p instanceof LinearGradientPaint) {
      return true;
    }

    // no known type. Check if the Paint class has the equals method declared.
    // Otherwise the return value would be compared with the identity...
    try {
      // getDeclaredMethod throws when the method is absent, so the null check never decides; only
      // the exception does.
      return p.getClass().getDeclaredMethod("equals", Object.class) != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Performs the comparison of the two given paints.
   * if both p1 and p2 is null, they are defined as equal.
   *
   * @param p1 one paint
   * @param p2 one other paint
   * @return true if both paints are categorized as equal
   */
  public boolean isEqual(Paint p1, Paint p2) {
    if (p1 == null) {
      return p2 == null;
    }
    if (p2 == null) {
      return false;
    }
    if (p1 instanceof RadialGradientPaint && p2 instanceof RadialGradientPaint) {
      RadialGradientPaint radial1 = (RadialGradientPaint) p1;
      RadialGradientPaint radial2 = (RadialGradientPaint) p2;
      if (!colorsEqual(radial1.getColors(), radial2.getColors())) {
        return false;
      }
      if (radial1.getCycleMethod() != radial2.getCycleMethod()) {
        return false;
      }
      if (!radial1.getFocusPoint().equals(radial2.getFocusPoint())) {
        return false;
      }
      if (!Arrays.equals(radial1.getFractions(), radial2.getFractions())) {
        return false;
      }
      // Radii may differ by at most 1 in either direction.
      if (Math.abs(radial1.getRadius() - radial2.getRadius()) > 1) {
        return false;
      }
      return true;
    }
    if (p1 instanceof LinearGradientPaint && p2 instanceof LinearGradientPaint) {
      LinearGradientPaint linear1 = (LinearGradientPaint) p1;
      LinearGradientPaint linear2 = (LinearGradientPaint) p2;
      if (!colorsEqual(linear1.getColors(), linear2.getColors())) {
        return false;
      }
      if (linear1.getCycleMethod() != linear2.getCycleMethod()) {
        return false;
      }
      if (!Arrays.equals(linear1.getFractions(), linear2.getFractions())) {
        return false;
      }
      if (!linear1.getStartPoint().equals(linear2.getStartPoint())) {
        return false;
      }
      if (!linear1.getEndPoint().equals(linear2.getEndPoint())) {
        return false;
      }
      return true;
    }
    if (p1 instanceof Color && p2 instanceof Color) {
      return colorEqual((Color) p1, (Color) p2);
    }
    // everything else: ask the paint implementation itself
    return p1.equals(p2) || p2.equals(p1);
  }

  /**
   * Compare two arrays of colors element by element in the same order.
   *
   * @param c1 first color array
   * @param c2 second color array
   * @return true if both arrays are null, or have the same length and all colors are similar
   */
  private boolean colorsEqual(Color[] c1, Color[] c2) {
    if (c1 == null) {
      return c2 == null;
    }
    if (c2 == null) {
      return false;
    }
    if (c1.length != c2.length) {
      return false;
    }
    for (int i = 0; i < c1.length; i++) {
      if (!colorEqual(c1[i], c2[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compare two colors with the set tolerance.
   *
   * @param c1 first color
   * @param c2 other color
   * @return true if the colors are similar.
   */
  private boolean colorEqual(Color c1, Color c2) {
    // quick RGB comparison - should be cheap
    if (Math.abs(c1.getRed() - c2.getRed()) <= intTolerance
        && Math.abs(c1.getGreen() - c2.getGreen()) <= intTolerance
        && Math.abs(c1.getBlue() - c2.getBlue()) <= intTolerance
        && Math.abs(c1.getAlpha() - c2.getAlpha()) <= intTolerance) {
      return true;
    }

    // compare colors in HSV space. Hue is cyclic, value and saturation
    // are between 0 and 1.
    float[] hsv1 = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), new float[3]);
    float[] hsv2 = Color.RGBtoHSB(c2.getRed(), c2.getGreen(), c2.getBlue(), new float[3]);
    return hsvEqual(hsv1, hsv2, hsvTolerance);
  }

  /**
   * Compares two colors in the HSV color space with the given tolerance.
   * Hue is cyclic. For the value VAL (between min and max) the distance from
   * val1 to val2 must be equal or less than the value of the tolerance.
   *
   * @param s2 first color. Array must have a length of 3
   * @param s3 other color. Array must have a length of 3
   * @param tol tolerance for hue, saturation and value
   *
   * @return true for colors with sufficient similarity.
   */
  private static boolean hsvEqual(float[] s2, float[] s3, double tol) {
    if (!withinTolerance(s2[2], s3[2], tol)) {
      return false;
    }
    if (s2[2] + s3[2] > 0) {
      // scale the acceptable difference of S1 and S2 based
      // on the average value V of both colors.
      // Dark colors may differ more in saturation.
      double tolS = tol / ((s2[2] + s3[2]) / 2.0f);
      if (!withinTolerance(s2[1], s3[1], tolS)) {
        return false;
      }
      if (s2[1] + s3[1] > 0) {
        // scale the acceptable hue difference based on the average saturation
        double tolH = tolS / ((s2[1] + s3[1]) / 2.0f);
        if (withinTolerance(s2[0], s3[0], tolH)) {
          return true;
        }
        // hue is cyclic: compare again with the second hue shifted by one full cycle
        if (s3[0] < s2[0]) {
          // Mutates the caller's array; fine here because colorEqual creates fresh arrays.
          s3[0] = s3[0] + 1.0f;
        } else {
          s3[0] = s3[0] - 1.0f;
        }
        return withinTolerance(s2[0], s3[0], tolH);
      }
    }
    // value or saturation of both colors is zero => the remaining components do not matter
    return true;
  }

  /**
   * Compare the values of two values with an allowed difference of at most
   * <i>tol</i>.
   * @param val1 first value
   * @param val2 other value
   * @param tol maximum difference
   *
   * @return true if the difference is less or equal to tol.
   */
  private static boolean withinTolerance(double val1, double val2, double tol) {
    if (Math.abs(val2 - val1) > tol) {
      return false;
    }
    return true;
  }
}
