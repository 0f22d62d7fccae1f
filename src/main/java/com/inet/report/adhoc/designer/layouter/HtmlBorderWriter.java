/*
 * Writes an HTML style attribute with padding and borders for a cell, with sizes converted from
 * twips to pixels. The four sides become BorderSide values that compare by style, width and color,
 * and a HashMap counts how often each distinct side occurs. When all four differ, each side is
 * written on its own. Otherwise the most frequent side becomes the "border:" shorthand and the
 * remaining distinct values override only the sides equal to them. Bottom and right borders are
 * kept only when the cell is flagged as lying on the bottom or right page edge.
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

class HtmlBorderWriter {
  static void writeBorderStyle( CellAdornment adornment, MemoryStream page, @Nullable Insets padding, boolean rightPage, boolean bottomPage ) {
    // Without the flag the style is 0, so BorderSide treats that side as absent and it is written
    // as "0px none".
    int bs = bottomPage ? adornment.getBottomStyle() : 0;
    int rs = rightPage ? adornment.getRightStyle() : 0;
    @SuppressWarnings("synthetic-access")
    BorderSide top = new BorderSide( adornment.getTopStyle(), adornment.getTopLineWidth(), adornment.getTopBorderColor() );
    @SuppressWarnings("synthetic-access")
    BorderSide left = new BorderSide( adornment.getLeftStyle(), adornment.getLeftLineWidth(), adornment.getLeftBorderColor() );
    @SuppressWarnings("synthetic-access")
    BorderSide bottom = new BorderSide( bs, adornment.getBottomLineWidth(), adornment.getBottomBorderColor() );
    @SuppressWarnings("synthetic-access")
    BorderSide right = new BorderSide( rs, adornment.getRightLineWidth(), adornment.getRightBorderColor() );
    @SuppressWarnings("synthetic-access")
    BiFunction<BorderSide, Integer, Integer> extension = ( k, v ) -> v == null ? Integer.valueOf( 1 ) : Integer.valueOf( v.intValue() + 1 );
    // Equal sides share one entry. For example, top, left and bottom identical with right absent
    // gives {X:3, none:1}.
    Map<BorderSide, Integer> borders = new HashMap<>();

    borders.compute( top, extension );
    borders.compute( left, extension );
    borders.compute( bottom, extension );
    borders.compute( right, extension );
    page.writeASCII( " style='" );
    if( padding != null ) {
      // Equal opposite sides allow the two-value form (top/bottom, then left/right); otherwise all
      // four values are written clockwise from top.
      if( padding.left == padding.right && padding.top == padding.bottom ) {
        page.writeASCII( "padding: " );
        page.writeIntAsString( HtmlUtils.twipsToPixel( padding.top ) );
        page.writeASCII( "px " );
        page.writeIntAsString( HtmlUtils.twipsToPixel( padding.left ) );
        page.writeASCII( "px;" );
      } else {
        page.writeASCII( "padding: " );
        page.writeIntAsString( HtmlUtils.twipsToPixel( padding.top ) );
        page.writeASCII( "px " );
        page.writeIntAsString( HtmlUtils.twipsToPixel( padding.right ) );
        page.writeASCII( "px " );
        page.writeIntAsString( HtmlUtils.twipsToPixel( padding.bottom ) );
        page.writeASCII( "px " );
        page.writeIntAsString( HtmlUtils.twipsToPixel( padding.left ) );
        page.writeASCII( "px;" );
      }
    }
    // Four entries mean no side repeats, so a shorthand would save nothing and every side is
    // written explicitly.
    if( borders.size() == 4 ) {
      page.writeASCII( "border-top:" );
      top.write( page );
      page.writeASCII( ";border-left:" );
      left.write( page );
      page.writeASCII( ";border-bottom:" );
      bottom.write( page );
      page.writeASCII( ";border-right:" );
      right.write( page );
      page.write( '\'' );
      return;
    }
    // the most frequent border is written as shorthand, the other sides override it
    List<BorderSide> sortedBorders = borders.entrySet().stream().sorted( Comparator.comparing( Map.Entry::getValue, Comparator.reverseOrder() ) ).map( Map.Entry::getKey ).collect( Collectors.toList() );
    page.writeASCII( "border:" );
    // The shorthand covers all four sides, and its entry is removed so it is not written again.
    sortedBorders.remove( 0 ).write( page );
    while( !sortedBorders.isEmpty() ) {
      @SuppressWarnings("null")
      BorderSide border = sortedBorders.remove( 0 );
      if( Objects.equals( border, top ) ) {
        page.writeASCII( ";border-top:" );
        border.write( page );
      }
      if( Objects.equals( border, left ) ) {
        page.writeASCII( ";border-left:" );
        border.write( page );
      }
      if( Objects.equals( border, bottom ) ) {
        page.writeASCII( ";border-bottom:" );
        border.write( page );
      }
      if( Objects.equals( border, right ) ) {
        page.writeASCII( ";border-right:" );
        border.write( page );
      }
    }
    page.write( '\'' );
  }

  /**
   * A defined border with zero width is drawn as 1 pixel instead of disappearing. In write, such a
   * side also gets a restricted color alpha.
   */
  private static int toPixels( int twips ) {
    if( twips == 0 ) {
      return 1;
    }
    return HtmlUtils.twipsToPixel( twips );
  }

  private static class BorderSide {
    private int style;
    private int width;
    private int color;

    BorderSide( int style, int width, int color ) {
      // Every side with style 0 or color -1 collapses to one canonical "none" value regardless of
      // its width, so all absent sides compare equal and are counted together.
      if( style == 0 || color == -1 ) {
        // no border defined
        this.style = 0;
        this.width = 0;
        this.color = -1;
      } else {
        this.style = style;
        this.width = width;
        this.color = color;
      }
    }

    void write( MemoryStream page ) {
      if( style == 0 || color == -1 ) {
        // no border defined
        page.writeASCII( "0px none" );
        return;
      }
      page.writeIntAsString( toPixels( width ) );
      page.writeASCII( "px " );
      // Codes 2, 3 and 4 map to double, dashed and dotted; any other nonzero code is written as
      // solid.
      switch( style ) {
        case 2:
          page.writeASCII( "double " );
          break;
        case 3:
          page.writeASCII( "dashed " );
          break;
        case 4:
          page.writeASCII( "dotted " );
          break;
        default:
          page.writeASCII( "solid " );
          break;
      }
      if( width == 0 ) {
        // zero width: restrict the minimum alpha of the color
        ColorUtils.appendHtmlColor( page, ColorUtils.setMinTransparenceLevel( color, 0.3f ) );
      } else {
        ColorUtils.appendHtmlColor( page, color );
      }
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + color;
      result = prime * result + style;
      result = prime * result + width;
      return result;
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
      if( this == obj ) {
        return true;
      }
      if( obj == null ) {
        return false;
      }
      if( getClass() != obj.getClass() ) {
        return false;
      }
      @SuppressWarnings("synthetic-access")
      BorderSide other = (BorderSide)obj;
      // The class is private, so only BorderSide instances built by the constructor are compared,
      // all of them already normalized.
      if( color != other.color ) {
        return false;
      }
      if( style != other.style ) {
        return false;
      }
      if( width != other.width ) {
        return false;
      }
      return true;
    }

  }
}
