/*
 * Builds square avatar-like images for file names. Any directory part is removed, and the initials
 * are taken from the remaining name. They are drawn in white, centered on a background color
 * derived from the name's hash code. The same name therefore always gives the same color and
 * letters, and a name that yields no initials gives a plain colored square.
 */
package com.inet.pdfc.webgui.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

/**
 * Creates square images that show the initials of a name on a color derived from the name.
 */
public class InitialsImage {

  public static BufferedImage createImageForFile( String fullName, int imageSize ) {
    // Both '/' and '\' count as separators: "docs/my report.pdf" becomes "my report.pdf".
    String fileName = fullName.replace( '/', '\\' );
    int index = fileName.lastIndexOf( '\\' );
    if( index >= 0 ) {
      fileName = fileName.substring( index + 1 );
    }
    return createInitialsImage( fileName, imageSize );
  }

  private static BufferedImage createInitialsImage( String name, int imageSize ) {
    // Parts are split on spaces and hyphens. Each part contributes its first character plus any
    // later ASCII capitals. For example, "my-File Report.pdf" yields "m", "F" and "R", so the
    // result is "MFR". Empty parts from repeated separators are skipped.
    String[] splitted = name.split( " |-" );
    StringBuilder initials = new StringBuilder( splitted.length );
    for (String s : splitted) {
      if (!s.isEmpty()) {
        for (int x = 0; x < s.length(); x++) {
          char c = s.charAt(x);
          if (x == 0 || (c >= 'A' && c <= 'Z')) {
            initials.append(c);
          }
        }
      }
    }
    String name2 = initials.toString().toUpperCase();

    // The image type has no alpha channel, so the whole square is filled with the background color
    // first.
    BufferedImage image = new BufferedImage( imageSize, imageSize, BufferedImage.TYPE_3BYTE_BGR );
    Color color = colorForName( name );
    Graphics graphics = image.getGraphics();
    graphics.setColor( color );
    graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
    if( !name2.isEmpty() ) {
      Graphics2D graphics2D = (Graphics2D)graphics;
      // antialiased text
      graphics2D.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      // font size
      Font font = graphics.getFont();
      // Width and height start at the image size, so the loop runs at least once and textLayout is
      // never null afterwards. The font shrinks by one point per pass until both text bounds fall
      // below 75% of the side.
      float fontSize = imageSize;
      TextLayout textLayout = null;
      double width = imageSize;
      double height = imageSize;
      while( width >= image.getWidth( null ) * 0.75 || height >= image.getHeight( null ) * 0.75 ) {
        // shrink the font until the text fits into 75% of the image
        font = font.deriveFont( --fontSize );
        textLayout = new TextLayout( name2, font, graphics2D.getFontRenderContext() );
        width = textLayout.getBounds().getWidth();
        height = textLayout.getBounds().getHeight();
      }
      graphics.setFont( font );
      // This centers the text horizontally, corrected by the glyph bounds' x offset. For a
      // 100-pixel image with text width 60 and bounds x of 2, the result is 20 − 2 = 18. The
      // baseline sits at (side + text height) / 2, which puts the text near the vertical middle.
      int leftDistance = (int)((image.getWidth( null ) - width) / 2 - (textLayout == null ? 0 : textLayout.getBounds().getX()));
      int rowTextEnd = (int)((image.getHeight( null ) + height) / 2);
      graphics.setColor( Color.WHITE );
      graphics.drawString( name2, leftDistance, rowTextEnd );
      return image;
    }
    return image;
  }

  /**
   * The hash is reduced to a value from 0 to 599 and split into six segments of 100. In each
   * segment one channel ramps between 60 and 160 while the other two stay fixed, forming a
   * continuous color cycle, so a color is always set. For example, a value of 250 falls in case 2
   * and gives (60, 110, 160).
   */
  private static Color colorForName( String name ) {
    Color color = null;
    int base = 60;
    int offsetColor = 160;
    int steps = offsetColor - base;
    int hashcode = Math.abs( name.hashCode() % (6 * steps) );
    switch( hashcode / steps ) {
      case 0:
        color = new Color( offsetColor, base, base + hashcode );
        break;
      case 1:
        color = new Color( offsetColor - (hashcode - steps), base, offsetColor );
        break;
      case 2:
        color = new Color( base, base + (hashcode - 2 * steps), offsetColor );
        break;
      case 3:
        color = new Color( base, offsetColor, offsetColor - (hashcode - 3 * steps) );
        break;
      case 4:
        color = new Color( base + (hashcode - 4 * steps), offsetColor, base );
        break;
      case 5:
        color = new Color( offsetColor, offsetColor - (hashcode - 5 * steps), base );
        break;
    }
    return color;
  }

}
