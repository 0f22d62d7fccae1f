/*
 * Helpers for AWT images: wait for an image to load, build a fully transparent image, draw a
 * filled triangle marker that can have a symbol cut out of it, and encode an image as PNG data URL
 * bytes. The shared tracker component and the data URL prefix are both set in the static
 * initializer, so they exist before any method runs.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImageUtils {
   /**
    * Blocks up to 10 seconds and returns the tracker's combined status flags; on an exception it
    * warns if warnings are enabled and still returns the current status.
    */
   public static int waitForImage(Image image) {
      MediaTracker tracker = new MediaTracker(mediaComponent);
      try {
         tracker.addImage(image, 0);
         tracker.waitForAll(10000);
         return tracker.statusAll(false);
      } catch (Exception e) {
         if (BaseUtils.isWarning()) {
            BaseUtils.warning(e);
         }
         return tracker.statusAll(false);
      }
   }

   public static Image createTransparentImage(int width, int height) {
      // Image type 2 is TYPE_INT_ARGB, so the fill with alpha 0 leaves every pixel transparent.
      BufferedImage image = new BufferedImage(width, height, 2);
      Graphics2D g = (Graphics2D)image.getGraphics();
      g.setColor(new Color(1.0F, 1.0F, 1.0F, 0.0F));
      g.fillRect(0, 0, width, height);
      g.dispose();
      return image;
   }

   public static BufferedImage createTriangleImage(int width, int height, Color color, boolean pointingUp, boolean drawAccessibilitySymbol) {
      BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();

      // Define triangle path
      GeneralPath path = new GeneralPath();
      if (pointingUp) {
         path.moveTo(2, 2);
         path.lineTo(width - 2, 2);
         path.lineTo(width / 2f, height - 2);
      } else {
         path.moveTo(2, height - 2);
         path.lineTo(width - 2, height - 2);
         path.lineTo(width / 2f, 2);
      }
      path.closePath();

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(color);
      g.fill(path);

      if (drawAccessibilitySymbol) {
         // the symbol is cut out of the triangle
         g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
         String symbol = "\u03b1\uff03";
         Font f = new Font("Sans Serif", Font.BOLD, 12);
         Rectangle2D rect = f.getStringBounds(symbol, g.getFontRenderContext());
         // Scales the font so the text fits half the width and half the height; for a 24x24 image
         // and 20x10 bounds, factor = min(0.6, 1.2) = 0.6.
         double factor = Math.min(width / (2 * rect.getWidth()), height / (2 * rect.getHeight()));
         f = f.deriveFont((float) (factor * f.getSize2D()));
         rect = f.getStringBounds(symbol, g.getFontRenderContext());
         g.setFont(f);
         int px = (int) (width - rect.getWidth()) / 2;
         int ascent = (int) Math.round(Math.abs(rect.getY()));
         int descent = (int) Math.ceil(rect.getHeight() + rect.getY());
         // Puts the baseline near the triangle's flat, wide edge: the top when pointing up, the
         // bottom when pointing down.
         int py = pointingUp ? 1 + ascent : height - 1 - descent;
         g.drawString(symbol, px, py);
      }

      g.dispose();

      return img;
   }

   public static final transient Component mediaComponent;

   public static byte[] toPngDataUrl(BufferedImage img) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Writing the prefix straight to the byte stream keeps it out of the base64 encoding.
      baos.write(dataUrlPrefix);
      // The basic encoder writes the base64 text after the prefix without line breaks.
      OutputStream base64 = Base64.getEncoder().wrap(baos);
      ImageIO.write(img, "png", base64);
      // Closing writes the final base64 padding, so it must come before toByteArray.
      base64.close();
      return baos.toByteArray();
   }

   static final byte[] dataUrlPrefix;

   static {
      dataUrlPrefix = BaseUtils.getBytes("data:image/png;base64,");
      mediaComponent = new Panel();
   }
}
