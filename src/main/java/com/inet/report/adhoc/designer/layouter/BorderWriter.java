/*
 * Writes an HTML style attribute holding padding and border CSS for a cell, built from a
 * CellAdornment. writeBorders turns each side into a BorderLine value and counts how many sides
 * share an identical line. The most frequent line is written as the border shorthand, followed by
 * per-side overrides, and when all four sides differ each side is written on its own. Right and
 * bottom borders are dropped unless their neighbor flag is set. The output starts with " style='"
 * and ends with the closing quote, so it is appended inside an HTML tag.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class BorderWriter {

  private static int toPixelWidth( int width ) {
    // store 1 pixel; to prevent a 0 width border
    if( width == 0 ) {
      return 1;
    }

    return HtmlUtils.twipsToPixel( width );
  }

  /**
   * Represents a one line of a border, contains style, width and color.
   */
  private static class BorderLine {
    /**
     * Style codes: 0 means no border, 2 double, 3 dashed, 4 dotted, and any other value solid.
     */
    private int style;

    private int width;

    private int color;

    /**
     * Create a new border line
     *
     * @param borderStyle
     *          the style
     * @param borderWidth
     *          the width
     * @param borderColor
     *          the color
     */
    public BorderLine( int borderStyle, int borderWidth, int borderColor ) {
      // Every "no border" line is normalized to style 0, width 0, color -1, so all of them are
      // equal and share one counting entry in writeBorders. For example, style 0 with a red color
      // and style 1 with color -1 become the same line.
      if( borderStyle == 0 || borderColor == -1 ) {
        // no border
        this.style = 0;
        this.width = 0;
        this.color = -1;
      } else {
        this.style = borderStyle;
        this.width = borderWidth;
        this.color = borderColor;
      }
    }

    /**
     * Writes the border line definition.
     *
     * @param ms
     *          the stream to write to
     */
    public void writeTo( MemoryStream ms ) {
      // A normalized empty line is written as "0px none".
      if( style == 0 || color == -1 ) {
        ms.writeASCII( "0px none" );
        return;
      }

      // Normal border
      ms.writeIntAsString( toPixelWidth( width ) );
      ms.writeASCII( "px " );
      // Example: style 3 with width 0 gives "1px dashed " followed by the color.
      switch( style ) {
        case 2:
          ms.writeASCII( "double " );
          break;
        case 3:
          ms.writeASCII( "dashed " );
          break;
        case 4:
          ms.writeASCII( "dotted " );
          break;
        default:
          ms.writeASCII( "solid " );
          break;
      }

      // A zero width is drawn as 1px, and its color is first passed through
      // ColorUtils.setMinTransparenceLevel with 0.3f.
      if( width == 0 ) {
        // ensure that 1 pixel width are visible
        ColorUtils.appendHtmlColor( ms, ColorUtils.setMinTransparenceLevel( color, 0.3f ) );
      } else {
        ColorUtils.appendHtmlColor( ms, color );
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      // All three fields take part in hashCode and equals, which lets BorderLine act as a HashMap
      // key when identical sides are counted.
      final int prime = 31;
      int result = 1;
      result = prime * result + color;
      result = prime * result + style;
      result = prime * result + width;
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      BorderLine other = (BorderLine)obj;
      if( color != other.color )
        return false;
      if( style != other.style )
        return false;
      if( width != other.width )
        return false;
      return true;
    }

  }

  /**
   * Write the border rules for an element.
   *
   * @param adornment
   *          the adornment of the element
   * @param ms
   *          the stream to which the rule is written
   * @param padding
   *          the padding for this element
   * @param hasRightNeighbor
   *          <code>true</code> to write the right border of the adornment; <code>false</code> to write no right border
   * @param hasBelowNeighbor
   *          <code>true</code> to write the bottom border of the adornment; <code>false</code> to write no bottom border
   */
  public static void writeBorders( CellAdornment adornment, MemoryStream ms, @Nullable Insets padding, boolean hasRightNeighbor, boolean hasBelowNeighbor ) {

    // Without a neighbor, the style is forced to 0, so BorderLine turns that side into "no
    // border".
    final int bottomStyle = hasBelowNeighbor ? adornment.getBottomStyle() : 0;
    final int rightStyle = hasRightNeighbor ? adornment.getRightStyle() : 0;

    final BorderLine top = new BorderLine( adornment.getTopStyle(), adornment.getTopLineWidth(), adornment.getTopBorderColor() );
    final BorderLine left = new BorderLine( adornment.getLeftStyle(), adornment.getLeftLineWidth(), adornment.getLeftBorderColor() );
    final BorderLine bottom = new BorderLine( bottomStyle, adornment.getBottomLineWidth(), adornment.getBottomBorderColor() );
    final BorderLine right = new BorderLine( rightStyle, adornment.getRightLineWidth(), adornment.getRightBorderColor() );

    // Used with Map.compute, this lambda starts an absent key at 1 and otherwise adds 1, so the
    // map counts the sides using each distinct line.
    BiFunction<BorderLine, Integer, Integer> incrementCount = ( k, v ) -> v == null ? 1 : v + 1;

    Map<BorderLine, Integer> statistics = new HashMap<>();
    statistics.compute( top, incrementCount );
    statistics.compute( left, incrementCount );
    statistics.compute( bottom, incrementCount );
    statistics.compute( right, incrementCount );

    ms.writeASCII( " style='" );
    // Padding is given in twips. When left equals right and top equals bottom, the two-value form
    // "padding: top left" is written; otherwise all four values are written in top, right, bottom,
    // left order.
    if( padding != null ) {
      if( padding.left == padding.right && padding.top == padding.bottom ) {
        ms.writeASCII( "padding: " );
        ms.writeIntAsString( HtmlUtils.twipsToPixel( padding.top ) );
        ms.writeASCII( "px " );
        ms.writeIntAsString( HtmlUtils.twipsToPixel( padding.left ) );
        ms.writeASCII( "px;" );
      } else {
        ms.writeASCII( "padding: " );
        ms.writeIntAsString( HtmlUtils.twipsToPixel( padding.top ) );
        ms.writeASCII( "px " );
        ms.writeIntAsString( HtmlUtils.twipsToPixel( padding.right ) );
        ms.writeASCII( "px " );
        ms.writeIntAsString( HtmlUtils.twipsToPixel( padding.bottom ) );
        ms.writeASCII( "px " );
        ms.writeIntAsString( HtmlUtils.twipsToPixel( padding.left ) );
        ms.writeASCII( "px;" );
      }
    }

    // A map size of 4 means no two sides share a line, so there is nothing for a shorthand to
    // cover and each side is written explicitly.
    if( statistics.size() == 4 ) {
      ms.writeASCII( "border-top:" );
      top.writeTo( ms );
      ms.writeASCII( ";border-left:" );
      left.writeTo( ms );
      ms.writeASCII( ";border-bottom:" );
      bottom.writeTo( ms );
      ms.writeASCII( ";border-right:" );
      right.writeTo( ms );
      ms.write( '\'' );
      return;
    }

    // Lines are ordered by descending count. Equal counts have no defined order between them.
    List<BorderLine> lines = statistics
      .entrySet()
      .stream()
      .sorted( Comparator.comparing( Map.Entry::getValue, Comparator.reverseOrder() ) )
      .map( Map.Entry::getKey ).collect( Collectors.toList() );

    ms.writeASCII( "border:" );

    // The most frequent line becomes the border shorthand and is removed. Example: top, left and
    // right solid and bottom none give {solid:3, none:1}, so the output is "border:" with solid,
    // then ";border-bottom:0px none".
    lines.remove( 0 ).writeTo( ms );

    // The side checks are independent, so one line can produce several overrides. Example: top
    // equals left (A) and bottom equals right (B), so the counts are 2 and 2; the first becomes
    // the shorthand, and the second is written for both of its sides.
    while( !lines.isEmpty() ) {
      BorderLine line = lines.remove( 0 );
      if( Objects.equals( line, top ) ) {
        ms.writeASCII( ";border-top:" );
        line.writeTo( ms );
      }
      if( Objects.equals( line, left ) ) {
        ms.writeASCII( ";border-left:" );
        line.writeTo( ms );
      }
      if( Objects.equals( line, bottom ) ) {
        ms.writeASCII( ";border-bottom:" );
        line.writeTo( ms );
      }
      if( Objects.equals( line, right ) ) {
        ms.writeASCII( ";border-right:" );
        line.writeTo( ms );
      }
    }

    // Closes the style attribute, just as the all-distinct branch does before its early return.
    ms.write( '\'' );
  }
}
