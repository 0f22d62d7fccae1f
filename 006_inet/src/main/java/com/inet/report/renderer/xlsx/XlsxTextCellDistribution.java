package com.inet.report.renderer.xlsx;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.LayoutMode;
import com.inet.report.renderer.rtf.RtfColorMap;

import java.util.ArrayList;

/**
 * Distributes a ShapeTextWriter representing a text (or image) block over one or multiple cells depending on the layout type.
 */
class XlsxTextCellDistribution {

  /**
   * XlsxTable cell grid.
   */
  private XlsxTable cellGrid;

  /**
   * Layout type.
   */
  private LayoutMode layoutType = LayoutMode.none;

  private CellStyle cellFormat;

  private ShapeTextWriter cellRows;

  private GroupLayout sheetLayout;

  private int[] cellBounds;

  /**
   * Start cell index
   */
  private int firstRow = 0;

  private int firstColumn = 0;

  /**
   * Last cell index
   */
  private int lastRow = 0;

  private int lastColumn = 0;

  /**
   * Number of rows and columns covered by the bounds
   */
  private int rowCount = 0;

  private int columnCount = 0;

  /**
   * Turns the bounds [x, y, width, height] into first and last row and column indexes on the
   * current page. Non-null bounds also need a non-null writer, which is dereferenced here. The
   * layout falls back to staticlayout only when a writer is given; without one it stays none, and
   * distribute() refuses.
   */
  XlsxTextCellDistribution( GroupLayout sheetLayout, ShapeTextWriter cellRows, int[] cellBounds,
                            CellStyle cellFormat, XlsxWriter cellWriter ) {
    this.sheetLayout = sheetLayout;
    this.cellRows = cellRows;
    this.cellFormat = cellFormat;
    if( cellWriter != null ) {
      this.cellGrid = cellWriter.getCurrentPage();
      this.layoutType = cellWriter.getCellDistribution();
      if( this.layoutType == null ) {
        layoutType = LayoutMode.staticlayout;
      }
    }
    this.cellBounds = cellBounds;
    if( cellBounds != null ) {
      int x = cellBounds[0];
      int y = cellBounds[1];
      // Right and bottom edges are origin plus size, e.g. x=10 and width=30 give r=40.
      int r = cellBounds[0] + cellBounds[2];
      int b = cellBounds[1] + cellBounds[3];
      firstRow = cellWriter.getCurrentPage().findBlockIndex( y );
      firstColumn = cellWriter.getCurrentPage().findColumnIndexClamped( x );
      lastRow = cellWriter.getCurrentPage().findBlockIndex( b );
      lastColumn = cellWriter.getCurrentPage().findColumnIndexClamped( r );
      // Clamped so rowCount is never negative.
      if( lastRow < firstRow ) {
        lastRow = firstRow;
      }
      columnCount = lastColumn - firstColumn;
      // A box with real width that falls inside a single column still covers one column, e.g.
      // firstColumn = lastColumn = 3 with r > x gives columnCount 1. Rows follow the same rule
      // below.
      if( columnCount == 0 && r > x ) {
        columnCount = 1;
      }
      rowCount = lastRow - firstRow;
      if( rowCount == 0 && b > y ) {
        rowCount = 1;
      }
    }
  }

  /**
   * Is this TextBlock possible for transformation to an Excel sheet distribution.
   *
   * @return true when these conditions are met
   */
  private boolean isDistributable() {
    // All three checks must hold: rows present, a format of value type 35, and a layout other than
    // none.
    boolean ret = true;
    ret &= ( cellRows != null );
    ret &= ( cellFormat != null && cellFormat.getValueType() == 35 );
    ret &= ( layoutType != LayoutMode.none );
    return ret;
  }

  /**
   * Distribute this with the given layout mode.
   *
   * @return true when successful.
   */
  boolean distribute() {
    if( !isDistributable() || cellGrid == null || sheetLayout == null ) {
      return false;
    }
    if( cellRows == null ) {
      return false;
    }
    // A zero width or height leaves no cell area to fill.
    if( cellBounds == null || cellBounds[2] == 0 || cellBounds[3] == 0 ) {
      return false;
    }

    // get list of lines
    ArrayList<ShapeTextWriter.ParagraphItem> aLines = cellRows.getItems();
    // visual elements
    ArrayList<LayoutChunk> aVisualItems = cellRows.getElements();
    if( aLines == null || aLines.isEmpty() || aVisualItems == null || aVisualItems.isEmpty() ) {
      return false;
    }
    CellStyle aCellFormat;

    // start distribution
    if( layoutType == LayoutMode.singlecell || layoutType == LayoutMode.oneline
        || layoutType == LayoutMode.multicells ) {

      //------------------------------------------------------------------------------------------
      // write each line as own cell

      ArrayList<LayoutChunk> aSubCells = new ArrayList<LayoutChunk>();

      Cell aCell = null;
      int nRowOffset = 0;

      // Type 1 chunks collect into the current cell and type 2 breaks close it. Other types are
      // skipped and never reach a cell.
      for( LayoutChunk aItem : aVisualItems ) {
        // create cells
        switch( aItem.getType() ) {
          case 1: {
            // text portions
            aSubCells.add( aItem );
            break;
          }
          case 2: {
            // line break: ends the current cell, except inline breaks outside of the multicells mode
            if( layoutType == LayoutMode.multicells || !( (BlockChunk) aItem ).isInline() ) {
              // only if there is content
              if( aSubCells.size() <= 0 ) {
                // Consecutive breaks with no collected text create no cell and use no row.
                break; // nothing to do?
              }
              // create cell
              aCell = cellGrid.getCell( firstRow + nRowOffset, firstColumn );
              if( aCell == null ) {
                return false; // out of range?!
              }
              // Works on a copy so setting the font for one cell leaves the shared format
              // unchanged.
              aCellFormat = cellFormat.copy();
              // look for first font
              for( LayoutChunk aVisualItem : aSubCells ) {
                if( aVisualItem.getType() != 1 ) {
                  continue;
                }
                TextStyle aFont = ( (TextChunk) aVisualItem ).getFont();
                if( aFont != null ) {
                  aCellFormat.setFont( aFont );
                  break;
                }
              }
              aCell.setWidth( columnCount );
              aCell.setHeight( 1 );
              aCell.addAllSubCells( aSubCells );
              cellGrid.applyBorderStyle( aCell, aCellFormat, firstRow, lastRow - 1, columnCount, 1 );
              cellGrid.addMergeCell( aCell );
              nRowOffset++;
              // are all lines processed already?
              if( nRowOffset >= rowCount ) {
                return true;
              }
              // write an empty line after it?
              if( ( (BlockChunk) aItem ).isEndOfParagraph() || nRowOffset >= rowCount - 1 ) {
                aSubCells = new ArrayList<LayoutChunk>();
                break;
              }
              // create empty row
              aCell = cellGrid.getCell( firstRow + nRowOffset, firstColumn );
              if( aCell == null ) {
                break; // out of range?!
              }
              aCell.setWidth( columnCount );
              aCell.setHeight( 1 );
              // The spacer holds a single space with no font.
              aCell.addSubCell( new TextChunk( " ", null ) );
              cellGrid.applyBorderStyle( aCell, aCellFormat, firstRow, lastRow - 1, columnCount, 1 );
              cellGrid.addMergeCell( aCell );
              nRowOffset++;
              if( nRowOffset >= rowCount ) {
                return true;
              }
              // create new subcell list
              aSubCells = new ArrayList<LayoutChunk>();
            } else {
              // inline break: append a space with the font of the first text portion
              for( LayoutChunk aVisualItem : aSubCells ) {
                if( aVisualItem.getType() == 1 ) {
                  TextStyle aFont = ( (TextChunk) aVisualItem ).getFont();
                  if( aFont != null ) {
                    // The add is followed directly by break, so the loop never continues over the
                    // list it just changed. If no text portion has a font, no space is added.
                    aSubCells.add( new TextChunk( " ", aFont ) );
                    break;
                  }
                }
              }
            }
            break;
          }
        }
      }

      // last chunk
      if( aSubCells.size() > 0 ) {
        // create cell
        aCell = cellGrid.getCell( firstRow + nRowOffset, firstColumn );
        // A last chunk beyond the grid fails the distribution only when no cell was written before
        // it.
        if( aCell == null ) {
          if( nRowOffset == 0 ) {
            return false; // out of range?!
          }
          return true;
        }
        aCellFormat = cellFormat.copy();
        // look for first font
        for( LayoutChunk aVisualItem : aSubCells ) {
          if( aVisualItem.getType() != 1 ) {
            continue;
          }
          TextStyle aFont = ( (TextChunk) aVisualItem ).getFont();
          if( aFont != null ) {
            aCellFormat.setFont( aFont );
            break;
          }
        }
        aCell.setWidth( columnCount );
        // The last cell takes all remaining rows, e.g. rowCount=5 and nRowOffset=2 give height 3.
        aCell.setHeight( rowCount - nRowOffset ); // all remaining rows
        aCell.addAllSubCells( aSubCells );
        cellGrid.applyBorderStyle( aCell, aCellFormat, firstRow, lastRow - 1, columnCount, rowCount - nRowOffset );
        cellGrid.addMergeCell( aCell );
      }

      return true;

    } else if( layoutType == LayoutMode.linebreak || layoutType == LayoutMode.staticlayout ) {

      //------------------------------------------------------------------------------------------
      // linebreak, layout mode

      int nCellSpan = 1; // merge span

      // common properties for each line
      int nAlign = 1;
      // Ends true when any break follows a text line; breaks before the first text line leave it
      // false.
      boolean bWrapped = false;
      boolean bJustFirstLine = true;
      for( ShapeTextWriter.ParagraphItem aLine : aLines ) {
        switch( aLine.getElement().getType() ) {
          // Each text line overwrites nAlign, so the alignment of the last text line is used.
          case 1: {
            bJustFirstLine = false;
            // take the cell alignment from the text lines
            nAlign = aLine.getAlignment();
            break;
          }
          case 2: {
            // ignore empty first line
            bWrapped = !bJustFirstLine;
          }
        }
      }

      // The whole block goes into one cell at the top-left of its bounds, merged over columnCount
      // by rowCount.
      Cell aCell = cellGrid.getCell( firstRow, firstColumn );
      if( aCell == null ) {
        return false;
      }

      // get default format
      aCellFormat = cellFormat.copy();
      // set row attributes
      if( aCellFormat.getAlignment() != nAlign ) {
        aCellFormat.setAlignment( nAlign );
      }
      // set wrapped
      if( bWrapped ) {
        if( layoutType != LayoutMode.oneline && layoutType != LayoutMode.singlecell ) {
          aCellFormat.setWrapped( bWrapped );
        }
      }
      // set first font
      for( LayoutChunk aVisualItem : aVisualItems ) {
        if( aVisualItem.getType() != 1 ) {
          continue;
        }
        TextStyle aFont = ( (TextChunk) aVisualItem ).getFont();
        if( aFont != null ) {
          aCellFormat.setFont( aFont );
          break;
        }
      }
      // analyse cellbounds
      if( aCell.getSubCells() != null && !aCell.getSubCells().isEmpty() ) {
        // not allowed!
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "XlsxTextCellDistribution.createCellDistribution design error:"
                           + " element overlapping cell row: " + aCell.getRowTop()
                           + " column: " + ( aCell.getIndex() + 1 ) );
        }
        // remove all subcells
        aCell.getSubCells().clear();
      }

      aCell.setWidth( columnCount );
      if( nCellSpan != 0 ) {
        aCell.setHeight( rowCount );
      } else {
        aCell.setHeight( 1 );
      }
      aCell.addAllSubCells( aVisualItems );
      cellGrid.applyBorderStyle( aCell, aCellFormat, firstRow, lastRow - 1, columnCount, rowCount );
      if( nCellSpan != 0 ) {
        cellGrid.addMergeCell( aCell );
      }
    } else if( layoutType == LayoutMode.none || layoutType == LayoutMode.mergecells ) {

      //------------------------------------------------------------------------------------------
      // free layout mode

      Cell aCell = sheetLayout.createCell();
      // Free layout takes its cell from the group layout, not from the grid, so the bounds are not
      // used here.
      if( aCell == null ) {
        return false;
      }

      if( layoutType == LayoutMode.mergecells ) {
        // text should be wrapped for this layout mode
        aCell.getFormat().setWrapped( true );
      }
      aCell.addAllSubCells( aVisualItems );
    } else {
      return false;
    }

    return true;
  }

  /**
   * Write a RPR element to the ExcelWriter.
   *
   * @param aBlock the TextItem containing font information
   * @param dialect   the dialect we need
   * @throws ReportException if writing fails
   */
  private static void writeRunProperties( TextChunk aBlock,
                                          XlsxWriter dialect )
    throws ReportException {

    // A missing chunk or writer, or empty text, writes no rPr element at all. Beyond that, the
    // chunk's font metrics and font must be non-null.
    if( aBlock == null || dialect == null ) {
      return;
    }

    // font
    String sText = aBlock.getText();
    if( sText == null || sText.length() == 0 ) {
      return;
    }

    AbstractFontLayout aFNT = aBlock.getFontMetrics();
    TextStyle aFont = aBlock.getFont();
    String sFontName = XlsxFont.mapFontName( aFNT.getName() );
    int nColor = RtfColorMap.toArgb( aFont.getColor() );
    int nStyle = aFont.getStyle();
    // The style is a java.awt.Font bit mask, so bold and italic can both be set.
    boolean bBold = ( ( nStyle & java.awt.Font.BOLD ) != 0 );
    boolean bItalic = ( ( nStyle & java.awt.Font.ITALIC ) != 0 );
    int nSize = aFNT.getPointSize();
    boolean bUnderline = aFont.isUnderline();
    boolean bStrikeThru = aFont.isStrikeout();

    // rPr properties for run
    dialect.startElement( "rPr" ); // request run properties
    dialect.writeEmptyElement( "sz" );
    // font size
    dialect.writeAttribute( "val", String.valueOf( nSize ) );
    // bold
    if( bBold ) {
      dialect.writeEmptyElement( "b" );
    }
    // italic
    if( bItalic ) {
      dialect.writeEmptyElement( "i" );
    }
    // underline
    if( bUnderline ) {
      dialect.writeEmptyElement( "u" );
    }
    // strike through
    if( bStrikeThru ) {
      dialect.writeEmptyElement( "strike" );
    }
    // font color
    int nAlpha = ColorUtils.getAlpha( nColor );
    int nRGB = nColor & 0x00FFFFFF;  // mask out the alpha bits
    // Pure black (RGB 0) gets no color element and falls back to the font's default color.
    if( nRGB > 0 ) {
      // write color for non-black text only
      dialect.startElement( "color" );
      String sAlpha = XlsxShapeStyleWriter.toHexByte( nAlpha );
      String sRed = XlsxShapeStyleWriter.toHexColor( nRGB );
      // The rgb value is the alpha part followed by the RGB part.
      dialect.writeAttribute( "rgb", sAlpha + sRed );
      dialect.endElement();
    }
    dialect.writeEmptyElement( "rFont" );
    dialect.writeAttribute( "val", sFontName );
    // end of run properties
    dialect.endElement();
  }

  /**
   * Write multiple run elements to the ExcelWriter.
   *
   * @param aItems  the TextItems to write
   * @param dialect the dialect type
   * @throws ReportException when anything went wrong in writeRunProperties
   */
  static void writeRuns( ArrayList<LayoutChunk> aItems, XlsxWriter dialect )
    throws ReportException {
    // A null writer writes nothing; an empty or null list still writes an empty text node.
    if( dialect == null ) {
      return;
    }
    if( aItems == null || aItems.isEmpty() ) {
      dialect.writeText( "" );
      return;
    }
    // The distribution mode decides whether soft breaks become newlines inside one cell and
    // whether whitespace-only text is kept.
    LayoutMode layoutMode = dialect.getCellDistribution();
    int nCount = 0;
    int nListen = 0;
    int nLine = 0;
    String sText = "";
    String sSpace = "";
    // Marks the first text chunk. Its font becomes the reference, and the run it starts gets no
    // rPr of its own.
    boolean bFollowing = true;
    boolean bRPRRunning = false;//flag, if we have an open RPR element
    TextStyle aFont = null;
    for( LayoutChunk aItem : aItems ) {
      switch( aItem.getType() ) {
        case 1: {
          // text
          TextChunk aBlock = (TextChunk) aItem;
          TextStyle aCurrentFont = aBlock.getFont();
          // A change of font flushes the pending text as its own run, then opens a new run with
          // the new chunk's rPr. The reference font is updated to the new chunk's font.
          if( bFollowing ) {
            // initialize first text block
            bFollowing = false;
            aFont = aCurrentFont;
          } else if( aFont != null && !aFont.equals( aCurrentFont ) ) {
            // save old font, if we have any text to it
            if( sText.length() > 0 ) {
              if( !bRPRRunning ) {
                dialect.startElement( "r" );
              }
              dialect.startElement( "t" );
              // Leading or trailing spaces and newlines survive only with xml:space="preserve".
              if( sText.startsWith( " " ) || sText.endsWith( " " ) || sText.indexOf( '\n' ) != -1 ) {
                dialect.writeAttribute( "xml:space", "preserve" );
              }
              dialect.writeText( sText );
              // close T element
              dialect.endElement();
              // close R element
              dialect.endElement();
              sText = "";
            }
            aFont = aCurrentFont;
            dialect.startElement( "r" ); // new run element
            writeRunProperties( aBlock, dialect ); // and RPR properties
            bRPRRunning = true;
          } else {
            // a run is open, but has no visible text yet: write the properties of this text block
            if( bRPRRunning ) {
              // Properties go into an already open run only while its pending text is empty or
              // holds whitespace with no space character, such as a lone newline.
              if( sText.length() == 0 || ( sText.trim().length() == 0 && !sText.contains( " " ) ) ) {
                writeRunProperties( aBlock, dialect );
                bRPRRunning = true;
              }
            }
          }
          sText += aBlock.getText();
          break;

        } // case text
        case 2: {
          // new line
          BlockChunk aLB = (BlockChunk) aItem;
          // A blank break that is not inline adds nothing. An inline break adds its inline text
          // and never flushes the pending text.
          boolean aInline = aLB.isInline();
          String aInlineText = aLB.getInlineText();
          boolean aBlank = aLB.isBlank();
          boolean aEOP = aLB.isEndOfParagraph();
          // ignore: paragraph is empty AND this is not an inline line
          if( aBlank && !aInline ) {
            break;
          }
          // handle next line
          if( !aEOP && layoutMode == LayoutMode.linebreak ) {
            // multiple lines in an EXCEL cell
            sText += '\n';
          }
          if( aInline ) {
            sText += aInlineText;
          } else if( !aInline && !aBlank ) {
            // A visible non-inline break adds one newline, plus one more when it is not a
            // paragraph end. In linebreak mode a mid-paragraph break therefore adds three newlines
            // in total.
            sText += '\n';
            // and this is another empty line
            if( !aEOP ) {
              sText += '\n';
            }
            // write the runs to the converter, as it seems that we have a normal line
            if( sText.length() > 0 && sText.trim().length() > 0 ) {
              // Whitespace-only text is not flushed here; it stays pending for the next run.
              if( !bRPRRunning ) {
                dialect.startElement( "r" ); // new run element
              }
              dialect.startElement( "t" ); // text
              if( sText.startsWith( " " ) || sText.endsWith( " " ) ||
                  sText.indexOf( '\n' ) != -1 ) {
                dialect.writeAttribute( "xml:space", "preserve" );
              }
              dialect.writeText( sText );
              // close T element
              dialect.endElement();
              // close R element
              dialect.endElement();
              bRPRRunning = false;
              sText = "";
            }
          }
        } // linebreak
      } // switch
    } // for

    // normal ending
    if( sText.length() > 0 && ( sText.trim().length() > 0 || layoutMode == LayoutMode.multicells ) ) {
      // write the runs to the converter, as it seems that we have a normal line

      if( !bRPRRunning ) {
        // Leftover text that is only whitespace is written only in multicells mode.
        dialect.startElement( "r" ); // new run element
      }
      dialect.startElement( "t" ); // text
      if( sText.startsWith( " " ) || sText.endsWith( " " ) ||
          sText.indexOf( '\n' ) != -1 ) {
        dialect.writeAttribute( "xml:space", "preserve" );
      }
      dialect.writeText( sText );
      // close T element
      dialect.endElement();
      // close R element
      dialect.endElement();
      bRPRRunning = false;
    } else if( bRPRRunning ) {
      // the last properties have no text attached,
      // so we close the run with an empty text element
      dialect.startElement( "t" ); // text
      // An open run holding properties but no text is closed with an empty t element, so no r
      // element is left open.
      dialect.endElement();
      // close R element
      dialect.endElement();
      bRPRRunning = false;
    }
  }
}
