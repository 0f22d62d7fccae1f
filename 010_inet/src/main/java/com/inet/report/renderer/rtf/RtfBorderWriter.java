/*
 * Writes RTF border, shading and bounds control words into a MemoryStream. writeBorders builds the
 * group for a drawn object: background pattern colour, one border keyword set per side (with sides
 * rotated to match the object's rotation), then rotation, start and bounds through
 * ReportErrorFactory and the RtfRenderer's writer. writeBorderLines writes the same per-side
 * keywords for cells without any bounds. Both paths turn a style code into keywords through
 * writeBorderLine and writeBorderStyle, and record each side's width in the shared borderWidths
 * field, which writeBorders uses to widen the bounds.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

/**
 * Contains all methods needed to write cell border format.
 * 
 */
public class RtfBorderWriter {

  private final static byte[] rectKeyword             = BaseUtils.getBytes( "\\dprect" );
  private final static byte[] fillBackRedKeyword      = BaseUtils.getBytes( "\\dpfillbgcr" );
  private final static byte[] fillBackGreenKeyword    = BaseUtils.getBytes( "\\dpfillbgcg" );
  private final static byte[] fillBackBlueKeyword     = BaseUtils.getBytes( "\\dpfillbgcb" );
  private final static byte[] fillPatternKeyword      = BaseUtils.getBytes( "\\dpfillpat1" );
  private final static byte[] lineKeyword             = BaseUtils.getBytes( "\\dpline" );
  private final static byte[] lineWidthKeyword        = BaseUtils.getBytes( "\\dplinew" );
  private final static byte[] lineRedKeyword          = BaseUtils.getBytes( "\\dplinecor" );
  private final static byte[] lineGreenKeyword        = BaseUtils.getBytes( "\\dplinecog" );
  private final static byte[] lineBlueKeyword         = BaseUtils.getBytes( "\\dplinecob" );
  private static final byte[] lineDashKeyword         = BaseUtils.getBytes( "\\dplinedash" );
  private static final byte[] lineDotKeyword          = BaseUtils.getBytes( "\\dplinedot" );
  private static final byte[] topBorderKeyword        = BaseUtils.getBytes( "\\brdrt" );
  private static final byte[] rightBorderKeyword      = BaseUtils.getBytes( "\\brdrr" );
  private static final byte[] bottomBorderKeyword     = BaseUtils.getBytes( "\\brdrb" );
  private static final byte[] leftBorderKeyword       = BaseUtils.getBytes( "\\brdrl" );
  /**
   * Indexed by output side k: 0 top, 1 right, 2 bottom, 3 left, the same order used by border_ and
   * borderWidths.
   */
  private static final byte[][] borderSideKeywords    = { topBorderKeyword, rightBorderKeyword, bottomBorderKeyword, leftBorderKeyword };
  private final static byte[] borderDashKeyword       = BaseUtils.getBytes( "\\brdrdash" );
  private final static byte[] borderDotKeyword        = BaseUtils.getBytes( "\\brdrdot" );
  private final static byte[] borderSingleKeyword     = BaseUtils.getBytes( "\\brdrs" );
  private final static byte[] borderDoubleKeyword     = BaseUtils.getBytes( "\\brdrdb" );
  private final static byte[] borderWidthKeyword      = BaseUtils.getBytes( "\\brdrw" );
  private final static byte[] borderThickKeyword      = BaseUtils.getBytes( "\\brdth" );
  private final static byte[] borderThickThinKeyword  = BaseUtils.getBytes( "\\brdrth" );
  private final static byte[] borderColorKeyword      = BaseUtils.getBytes( "\\brdrcf" );
  private final static byte[] borderNoneKeyword       = BaseUtils.getBytes( "\\brdrnone" );
  private final static byte[] borderShadowKeyword     = BaseUtils.getBytes( "\\brdrsh" );
  private final static byte[] lineHollowKeyword       = BaseUtils.getBytes( "\\dplinehollow" );
  
  /**
   * When true, borderWidth doubles the width reported for single, dashed and dotted sides.
   */
  private static boolean doubleLineWidth = false;

  private RtfWriteContext writer;

  private RtfColorTable colorTable;
  
  /**
   * Width of each output side, filled by the side loops; writeBorders reads the top and bottom
   * entries to move and enlarge the bounds.
   */
  private int[] borderWidths = new int[4];
  /**
   * Set to true in writeBorders once any side with a non-zero style is written.
   */
  private boolean hasBorders;
  
  private boolean pendingFlag=false;
  /**
   * Subtracted from the right edge only in the cell branch of writeBorders.
   */
  private int cellMarginOffset=0;

  RtfBorderWriter(RtfWriteContext writer) {
    this.writer = writer;
    // Colour indices for background and border colours are looked up in the table returned by
    // getPictureWriter.
    this.colorTable = writer.getPictureWriter();
  }

  /**
   * Write Borders to the stream.
   * 
   * @param x the x-coordinate of the object
   * @param y the y-coordinate of the object
   * @param width the width of the object
   * @param height the height of the object
   * @param style the style that describes borders
   * @param rotation the rotation of the object
   * @param border the stream to write to, or null to create and add a new one
   * @return true if the border are written
   */
  protected boolean writeBorders(
      int x, int y, int width, int height, DocStyle style, int rotation, MemoryStream border) {
    hasBorders = false;
    // These flags select branches below; with their values here the non-cell path runs with top
    // and bottom kept.
    boolean isCell = false;
    boolean keepTop = true;
    boolean writeTop = true;
    boolean keepBottom = true;
    int l = x;
    int t = y;
    int r = width;

    // A fresh array per call keeps widths from a previous object out of this object's bounds
    // adjustment.
    borderWidths = new int[4];
    // A value of -1 means no colour; with a null style everything stays empty, so only the bounds
    // are written.
    int color = -1;
    int back = -1;
    boolean shadow = false;
    int line = 0;
    if( style != null )
    {
      color = style.getBorderColor();
      back = style.getBackColor();
      // A shadow needs a border colour, because the shadow keywords follow sides drawn in that
      // colour.
      shadow = style.hasShadow() && (color != -1);
      line = style.getLineWidth();
    }
    int[] border_ = new int[4];
    if( style != null )
    {
      border_[0] = style.getTopStyle();
      border_[1] = style.getRightStyle();
      border_[2] = style.getBottomStyle();
      border_[3] = style.getLeftStyle();
    }
    // Style code 0 means the side has no line.
    boolean hasBottom = (border_[2] != 0 );
    boolean hasBorder = color != -1
        && (border_[0] != 0 || border_[1] != 0
        || border_[2] != 0 || border_[3] != 0);

    // Without a caller-supplied stream, a new one is registered through addObject so its content
    // becomes part of the output.
    if( border == null )
    {
      border = new MemoryStream();
      writer.addObject( 0, border );
    }

    // Nothing visible to draw: only start, bounds and rotation are written and the method still
    // reports true.
    if( !hasBorder && !shadow && back == -1 )
    {
      if (isCell)
      {
        return false;
      }
      // nothing to draw: write only the bounds
      ReportErrorFactory.writeStart( border, writer.getRtfWriter());
      ((RtfRenderer) writer.getLayoutWriter()).getWriter().writeBounds(
          border, l, t, r, height, keepTop & writeTop, keepBottom );
      ReportErrorFactory.writeRotation( border, rotation );
      return true;
    }

    if( back != -1 )
    {
      // The pattern tag followed by a colour-table index sets the background shading colour.
      border.write( RtfColorTable.cbpatTag );
      border.writeIntAsString( colorTable.getColorIndex( back ) );
    }

    if( color != -1 )
    {
      int i = colorTable.getColorIndex( color );
      int scan;
      // scan is the source side feeding output side 0; for rotation 90 the output reads left, top,
      // right, bottom (scan 3, then wraps to 0, 1, 2).
      switch( rotation )
      {
        case 270:
          scan = 1;
          break;

        case 90:
          scan = 3;
          break;

        default:
          scan = 0;
          break;
      }
      for( int k = 0; k < 4; k++ )
      {
        if( scan > 3 )
        {
          scan = 0;
        }

        int style_ = border_[scan];
        borderWidths[k] = borderWidth( style_, line );

        if( style_ == 0 )
        {
          // Right and bottom always carry the shadow, plus left at 90 and top at 270; a side
          // without a line gets a single 40-wide line so the shadow keyword has a border to
          // follow.
          if( shadow
              && (k == 1 || k == 2 || (k == 3 && rotation == 90) || (k == 0 && rotation == 270)) )
          {
            border.write( borderSideKeywords[k] );
            writeBorderLine( border, 1, i, 40 );
            border.write( borderShadowKeyword );
          }
        }
        else
        {
          border.write( borderSideKeywords[k] );
          writeBorderLine( border, style_, i, line );
          hasBorders = true;
          if( shadow
              && (k == 1 || k == 2 || (k == 3 && rotation == 90) || (k == 0 && rotation == 270)) )
          {
            border.write( borderShadowKeyword );
          }
        }
        scan++;
      }
    }

    // In this path rotation is written before the start sequence, the reverse of the empty case
    // above.
    ReportErrorFactory.writeRotation( border, rotation );
    ReportErrorFactory.writeStart( border, writer.getRtfWriter() );
    if( width != 0 && height != 0 )
    {
      // Bounds grow outward by the border widths, e.g. top and bottom width 15 with t=100,
      // height=200 give t=85, height=230.
      t -= borderWidths[0];
      height += borderWidths[0] + borderWidths[2];
      if( isCell )
      {
        l += line / 2;
        r -= cellMarginOffset + line / 2;
        if( shadow )
        {
          height += line;
        }
      }
      else if( keepTop && hasBottom )
      {
        int pitch = 0;
      }
      // When both remainders modulo 15 lie in 8..14 and sum below 23, r grows by 8; e.g. l=23,
      // r=38 gives mx=8, my=8 and r becomes 46.
      int mx = l % 15;
      int my = r % 15;
      if( mx > 7 && my > 7 && (mx + my) < 23 )
      {
        r += 8;
      }
    }
    ((RtfRenderer) writer.getLayoutWriter()).getWriter().writeBounds(
        border, l, t, r, height, writeTop, keepBottom );
    // A bottom border drawn in a colour is followed by the default font size tag.
    if( hasBottom && color != -1 )
    {
      border.write( ReportErrorFactory.defaultFontSizeTag );
    }
    if( isCell )
    {
      border.write( ReportErrorFactory.parTag );
    }

    return true;
  }

  /**
   * Write Border lines to the stream.
   * 
   * @param style the style that describes the border
   * @param rotation the rotation of the object
   * @param out the stream to write the lines to
   * @param cell true for cells
   */
  void writeBorderLines( DocStyle style, int rotation, MemoryStream out, boolean cell )
  {
    // Without a style nothing, not even background shading, is written.
    if( style == null )
    {
      return;
    }
    int back = style.getBackColor();
    if( back != -1 )
    {
      out.write( RtfColorTable.cbpatTag );
      out.writeIntAsString( colorTable.getColorIndex( back ) );
    }
    // The colour is made opaque before the -1 test; for cells the method continues even without a
    // colour and asks the table for an index of -1.
    final int color = RtfColorTable.toOpaqueRgb( style.getBorderColor() );
    if( (color == -1) && !cell )
    {
      return;
    }

    int i = writer.getPictureWriter().getColorIndex( color );
    int line = style.getLineWidth();
    // Stays false here, so cell borders never receive the shadow keyword.
    boolean shadow = false;

    int[] border_ = new int[4];
    border_[0] = style.getTopStyle();
    border_[1] = style.getRightStyle();
    border_[2] = style.getBottomStyle();
    border_[3] = style.getLeftStyle();

    // Same side rotation as in writeBorders; any rotation other than 90 or 270 starts at the top.
    int scan = 0;
    switch( rotation )
    {
      case 270:
        scan = 1;
        break;

      case 90:
        scan = 3;
        break;
    }
    for( int k = 0; k < 4; k++ )
    {
      if( scan > 3 )
      {
        scan = 0;
      }

      int style_ = border_[scan];
      // Writes into the shared borderWidths without resetting it first, so sides not reached keep
      // their last values.
      borderWidths[k] = borderWidth( style_, line );

      if( style_ != 0 )
      {
        out.write( borderSideKeywords[k] );
        writeBorderLine( out, style_, i, line );
        if( shadow && (k == 1 || k == 2) )
        {
          out.write( borderShadowKeyword );
        }
      }
      scan++;
    }
  }

  /**
   * Always passes wordMode false, so thick lines get the non-Word thick keyword.
   */
  static void writeBorderLine( MemoryStream out, int style_, int color, int line )
  {
    writeBorderStyle( out, style_, color, line, false );
  }

  /**
   * Style codes: -1 writes the none keyword and stops, 0 writes nothing, 1 single, 2 double, 3
   * dash, 4 dot, any other code single; the colour index and width keywords follow.
   */
  public static void writeBorderStyle( MemoryStream out, int style_, int color, int line, boolean wordMode )
  {
    boolean thik = false;
    switch( style_ )
    {
      case -1:
        out.write( borderNoneKeyword );
        return;
      case 0:
        return;
      case 1:
        out.write( borderSingleKeyword );
        break;
      case 2:
        out.write( borderDoubleKeyword );
        break;
      case 3:
        out.write( borderDashKeyword );
        break;
      case 4:
        out.write( borderDotKeyword );
        break;
      default:
        out.write( borderSingleKeyword );
        break;
    }
    out.write( borderColorKeyword );
    out.writeIntAsString( color );
    boolean thin = false;
    // a width other than 15 is written explicitly; widths above 75 are halved and written as thick lines
    if( line != 15 )
    {
      if( line > 75 )
      {
        if( line > 150 )
        {
          line = 150;
        }
        line /= 2;
        thin = true;
      }
      thik = true;
    }

    if( thik )
    {
      out.write( borderWidthKeyword );
      out.writeIntAsString( line );
      if( thin )
      {
        if( wordMode )
        {
          out.write( borderThickThinKeyword );
        }
        else
        {
          out.write( borderThickKeyword );
        }
      }
    }
  }

  private static int borderWidth( int type, int line )
  {
    switch( type )
    {
      case 1:
      case 4:
      case 3:
        return (doubleLineWidth) ? line * 2 : line;
      case 2:
        return line * 5 / 2;
      default:
        return 0;
    }
  }

}
