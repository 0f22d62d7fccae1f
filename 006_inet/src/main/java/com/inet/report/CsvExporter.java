/*
 * Exports a report as delimited text, or as fixed-width text when column widths are configured.
 * During layout, each field or text value becomes an ExportCell appended to a singly linked list,
 * tagged with its section, column, group level and reporting step. onDataReady must run first: it
 * reads the user properties and attaches column data to elements, which addValueCell needs to
 * place a value. finishEngine, on the top-level engine only, pads missing columns, applies widths,
 * merges cells that share a position and links the cells into a header tree. writeCellRecursive
 * then walks that tree and writes one output line per path from the root to a leaf.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.base.DrawingObject;
import com.inet.report.renderer.base.LayoutContext;
import com.inet.report.renderer.base.LayoutObject;
import com.inet.report.renderer.base.PageTransaction;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Report export as CSV file
 */
class CsvExporter extends AbstractReportEngine {

  /**
   * Written after every row, and also as the only content of an otherwise empty export;
   * onDataReady replaces it with the "line.separator" user property, which defaults to CRLF.
   */
  private byte[] lineSeparator = "\r\n".getBytes();

  /**
   * Width per screen column from the "colswidth" property, with -1 meaning no fixed width; when
   * this is non-null, quote characters, delimiters and trailing-delimiter stripping are all
   * switched off.
   */
  private int[] fixedWidths;

  /**
   * Created in prepareRendering; used only by layoutFieldElement for fields whose text
   * interpretation is not zero.
   */
  private transient FieldRenderer fieldRenderer;

  /**
   * Child engines receive this same list instance from createChildEngine, not a copy.
   */
  private ArrayList<Object> pendingObjects = null;

  /**
   * Group level of the section being laid out, copied into every cell created until the next
   * section starts.
   */
  private int sectionLevel = 0;

  /**
   * Type code of the current section, stored in each cell; buildCellHierarchy reads it to decide
   * which cells open or close a level.
   */
  private int sectionType = 0;

  /**
   * The Engine/String constructor or the "delimiter" property can replace this; an empty property
   * value becomes a single space.
   */
  private String delimiter = ",";

  /**
   * Set to false when the "quotechar" property is present but empty, so values are written without
   * surrounding quotes.
   */
  private boolean quoteEnabled = true;

  private char quoteChar = '"';

  /**
   * Set in onSectionStart; addValueCell marks a column of this section visible whenever a value
   * lands in it.
   */
  private Section currentSection2;

  /**
   * Used only as the upper bound when addValueCell checks a column index.
   */
  private Element[] currentElements;

  /**
   * Head of the cell list; buildCellList, appendCell and buildCellHierarchy may all replace it
   * with a new front cell.
   */
  private ExportCell firstCell;

  /**
   * Tail used by addValueCell to append in layout order; the later passes work from firstCell
   * only.
   */
  private ExportCell lastCell;

  /**
   * Groups length minus one; sizes both levelHeaders and the per-level lists, so every cell level
   * must be below it.
   */
  private int levelCount;

  /**
   * Latest cell that opened each group level while buildCellHierarchy runs; new deeper cells
   * become its children.
   */
  private ExportCell[] levelHeaders;

  /**
   * Reused by layoutTextElement and cleared after each value is added, so text never carries into
   * the next element.
   */
  private StringBuilder textBuffer = new StringBuilder();

  /**
   * Built once by initCharEncoding; writeEscapedValue converts every code point through it.
   */
  private transient CharEncoding charEncoding;

  /**
   * Maps each section to an array from element index to global screen column; entries start at -1
   * and are filled only in fixed-width mode.
   */
  private HashMap<Section, int[]> sectionColumns = new HashMap<Section, int[]>();

  /**
   * Child-engine constructor; createChildEngine sets pendingObjects right after this.
   */
  private CsvExporter( AbstractReportEngine parent ) {
    super( parent );
  }

  public CsvExporter( Engine engine ) {
    // pendingObjects is created here; child engines get the parent's list instead.
    initEngine( engine );
    pendingObjects = new ArrayList<Object>();
  }

  /**
   * creates an Export obect
   *
   * @param engine report engine
   * @param delimiter the column delimiter
   */
  public CsvExporter( Engine engine, String delimiter ) {
    this( engine );
    this.delimiter = delimiter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractReportEngine createChildEngine() {
    // The child shares the parent's list rather than starting a new one.
    CsvExporter child = new CsvExporter( this );
    child.pendingObjects = pendingObjects;
    return child;
  }

  /**
   * set unlimited paper size
   */
  private void setUnlimitedPaperSize() {
    try {
      // Maximum width and height so layout never starts a new page; the export writes rows, not
      // pages.
      getReportProperties().setPaperWidth( Integer.MAX_VALUE );
      getReportProperties().setPaperHeight( Integer.MAX_VALUE );
    } catch( ReportException ex ) {
      BaseUtils.printStackTrace( ex );
    }
  }

  @Override
  protected boolean isOnDemandPaging() {
    return true;
  }

  private void setSectionLevel( Section section ) {
    sectionLevel = section.getGroupLevel();
  }

  /**
   * Inserts value-less cells for every visible column that received no value in a row. A run is a
   * series of cells sharing one section and reporting step. Fillers are placed before each cell
   * for the gap since the previous column, and after the run up to the section's column count.
   * Example: visibleElements [true,true,false,true] with one cell at column 1 gives an inserted
   * cell at column 0, the original at 1, and an inserted cell at 3.
   */
  private void buildCellList() {
    // build cellList: insert cells for the visible columns without a value
    ExportCell oNext = firstCell, oBefore = null;
    ExportCell oLastHeader = null;
    Section oLast = null;
    int nLastHeader = -1;
    int section_column = -1;
    while( oNext != null ) {
      Section oSecond = oNext.getSection();

      // A new run starts when the section or the reporting step changes; the previous run must be
      // closed first.
      if( oSecond != oLast || oNext.getRow() != nLastHeader ) {
        if( oLast != null ) {
          // Trailing fillers of the finished run use the row and level of its last cell so they
          // stay in that run.
          oBefore = addCellsForSection( section_column + 1, oLast.visibleElements.length, oBefore, oLast,
                                        oLastHeader.getRow(), oLastHeader.getLevel() );
          section_column = -1;
        }
        oLast = oSecond;
        nLastHeader = oNext.getRow();
      }
      // The fillers go between oBefore and the current cell; the returned cell is not needed
      // because oBefore moves to the current cell next.
      addCellsForSection( section_column + 1, oNext.getColumn(), oBefore, oSecond, oNext.getRow(),
                          oNext.getLevel() );
      oLastHeader = oNext;
      oBefore = oNext;
      section_column = oNext.getColumn();
      oNext = oNext.getNext();
    }
    // The last run has no following cell to trigger its trailing fillers, so they are added here.
    if( oLast != null ) {
      //add the last visible section: 
      addCellsForSection( section_column + 1, oLast.visibleElements.length, oBefore, oLast,
                          oLastHeader.getRow(), oLastHeader.getLevel() );
    }
  }

  /**
   * add cells of section to list
   *
   * @param start first column
   * @param end column limit: loop goes as long as i<end
   * @param oBefore previous cell
   * @param oSecond section for next cells
   * @param nRow row of the cells
   * @param nLevel group level of the cells
   * @return last cell
   */

  private ExportCell addCellsForSection( int start, int end, ExportCell oBefore, Section oSecond, int nRow, int nLevel ) {
    // Columns whose visibleElements flag is false get no cell; with no insertions the given
    // oBefore comes back unchanged.
    for( int i = start; i < end; i++ ) {
      if( oSecond.visibleElements[i] ) {
        oBefore = appendCell( oBefore, i, oSecond, nRow, nLevel );
      }
    }
    return oBefore;
  }

  /**
   * append a cell to list
   *
   * @param oBefore previous cell
   * @param i column of cell
   * @param oSecond section of cell
   * @param nRow reporting step (row of cell)
   * @param nLevel group level of cell
   * @return new cell
   */
  private ExportCell appendCell( ExportCell oBefore, int i, Section oSecond, int nRow, int nLevel ) {
    // Inserts directly after oBefore, or at the head when oBefore is null. The new cell has no
    // value, so it writes only a delimiter, or spaces in fixed-width mode.
    ExportCell oNext = new ExportCell();
    if( oBefore == null ) {
      if( firstCell != null ) {
        oNext.setNext( firstCell );
      }
      firstCell = oNext;
    } else {
      oNext.setNext( oBefore.getNext() );
      oBefore.setNext( oNext );
    }
    initCell( i, oSecond, nRow, nLevel, oNext );
    oBefore = oNext;
    return oBefore;
  }

  private void initCell( int i, Section oSecond, int nRow, int nLevel, ExportCell oNext ) {
    oNext.setColumn( i );
    oNext.setSection( oSecond );
    oNext.setRow( nRow );
    oNext.setLevel( nLevel );
  }

  /**
   * Folds each run of consecutive cells that share level and row into the run's first cell. That
   * cell's value is rendered into its own stream, the stream of every following cell is appended,
   * and those cells are unlinked. Example: three cells at level 1, row 5 holding a, b, c become
   * one cell whose stream holds all three values with their delimiters.
   */
  private void mergeDuplicateCells() {
    ExportCell oNext;// merge all cells with same position
    int nLevel = -1;
    int nRow = -1;
    ExportCell oBefore = null;
    oNext = firstCell;
    while( oNext != null ) {
      int nLevel2 = oNext.getLevel();
      if( nLevel2 != nLevel || oNext.getRow() != nRow ) {
        nLevel = nLevel2;
        nRow = oNext.getRow();
        oBefore = oNext;
      } else {
        // The stream is created only once per run, on the first duplicate.
        if( oBefore.getStream() == null ) {
          writeCellToNewStream( oBefore );
        }
        writeCell( oNext, oBefore.getStream() );
        oBefore.setNext( oNext.getNext() );
      }
      // Reading next from oBefore skips the cell just unlinked, so the loop continues with the one
      // after it.
      oNext = oBefore.getNext();
    }
  }

  /**
   * find the last header of a level<br>
   * if non is found, create a header
   *
   * @param nLevel level to search for a header
   * @return header of level
   */
  private ExportCell findLevelHeader( int nLevel ) {
    // Looks for the nearest header below nLevel, checking nLevel-1 down to 0, except that level 0
    // returns its own header. If none exists, a level-0, row-0 cell that is not in the list is
    // created and registered as the level-0 header.
    while( true ) {
      //find the last header for this level: 
      if( nLevel == 0 && levelHeaders[nLevel] != null ) {
        return levelHeaders[nLevel];
      }
      if( --nLevel < 0 ) {
        break;
      }
      if( levelHeaders[nLevel] != null ) {
        return levelHeaders[nLevel];
      }
    }
    //create a new header: 
    ExportCell badHeader = new ExportCell();
    badHeader.setLevel( 0 );
    badHeader.setRow( 0 );
    levelHeaders[0] = badHeader;
    return badHeader;
  }

  private void buildCellHierarchy() {
    ExportCell oNext;
    // build cell hierarchy: 
    levelCount = getGroups().length - 1;
    // levelHeaders and list are indexed by cell level, so these arrays also bound the levels
    // buildCellHierarchy can accept.
    levelHeaders = new ExportCell[levelCount];
    ArrayList[] list = new ArrayList[levelCount];
    for( int i = 0; i < levelCount; i++ ) {
      list[i] = new ArrayList();
    }
    int nLevel = -1;
    int nRow = -1;
    ExportCell oBefore = null;
    oNext = firstCell;
    while( oNext != null ) {
      int nLevel2 = oNext.getLevel();
      int nRow2 = oNext.getRow();
      if( nLevel2 == nLevel && nRow2 == nRow ) {
        //same position twice: 
        if( BaseUtils.isWarning() ) {
          BaseUtils.warning( "csv export : level and row coincide " + nLevel + " : " + nRow );
        }
      } else {
        // A higher reporting step means a new row. The previous cell's chain is cut here, and that
        // cell is remembered under its level so a later closing section can link it onward.
        if( nRow2 > nRow ) {
          //newer level: 
          if( oBefore != null ) {
            // finish last cell: 
            oBefore.setNext( null );
            list[oBefore.getLevel()].add( oBefore );
            // Dropping its children leaves the cut cell a leaf, so the walk goes on only through a
            // next link set later.
            oBefore.setChildren( null );
            ExportCell oLastHeader = findLevelHeader( nLevel2 );
            if( oLastHeader != null ) {
              if( oLastHeader.getChildren() == null ) {
                oLastHeader.setChildren( new ArrayList<ExportCell>() );
              }
              oLastHeader.getChildren().add( oNext );
            } else {
              BaseUtils.info( "csv export : last header null" );
            }
            levelHeaders[nLevel2] = oNext;
          } else {
            // add a header: 
            if( oNext.getSectionType() == 25 || oNext.getSectionType() == 28 ) {
              // For the first cell, section types 25 and 28 make it the level-0 header directly.
              levelHeaders[0] = oNext;
            } else if( oNext.getSectionType() != 26 && oNext.getSectionType() != 29 ) {
              // Other first cells, except types 26 and 29, get a hidden synthetic root in front;
              // writeCell skips hidden cells, so the root adds no text.
              firstCell = new ExportCell();
              firstCell.setNext( oNext );
              firstCell.setLevel( 0 );
              firstCell.setHidden( true );
              levelHeaders[0] = firstCell;
              // The bookkeeping below records the synthetic root, so the next pass visits the
              // original first cell again with the root as its predecessor.
              oNext = firstCell;
            }
          }
        } else if( nLevel2 > nLevel ) {
          // Same row but a deeper level: the cell becomes a child of the nearest shallower header
          // and the new header for its own level.
          ExportCell oLastHeader = findLevelHeader( nLevel2 );
          if( oLastHeader != null ) {
            if( oLastHeader.getChildren() == null ) {
              oLastHeader.setChildren( new ArrayList<ExportCell>() );
            }
            oLastHeader.getChildren().add( oNext );
          } else if( BaseUtils.isWarning() ) {
            BaseUtils.warning( "csv: last_header==null" );
          }
          levelHeaders[nLevel2] = oNext;
        } else //equal: 
        {
          int section_type = oNext.getSectionType();
          switch( section_type ) {
            // Section types 26, 29 and 32 close the previous cell's level. The previous cell and
            // every remembered cut cell of that level are linked to this cell, so each branch
            // continues through it.
            case 26:
            case 29:
            case 32: {
              //close this level: 
              if( oBefore != null ) {
                oBefore.setNext( oNext );
              }
              //add children of last level:
              ArrayList l1 = list[nLevel];
              if( l1 != null ) {
                int s1 = l1.size();
                for( int i = 0; i < s1; i++ ) {
                  ExportCell oChild = (ExportCell)l1.get( i );
                  if( oChild != null ) {
                    oChild.setNext( oNext );
                  }
                }
                l1.clear();
              }
              break;
            }
            default: {
              if( BaseUtils.isInfo() ) {
                BaseUtils.info( "csv : section type=" + oNext.getSectionType() );
              }
              break;
            }
          }
        }
      }
      oBefore = oNext;
      nLevel = nLevel2;
      nRow = oNext.getRow();
      oNext = oNext.getNext();
    }
  }

  /**
   * Depth-first writer; memoryStream holds the line prefix built from the cells above. A cell with
   * children branches and each child writes its own lines. Otherwise the walk follows next, and
   * when next is null the line is complete. Example: a header writing A, with children X and Y
   * yields lines beginning A,X and A,Y.
   */
  private void writeCellRecursive( ExportCell oCurrent, MemoryStream memoryStream,
                                   MemoryStream outputMemoryStream ) throws ReportException {
    if( oCurrent == null ) {
      BaseUtils.info( "csv error : current cell null" );
      return;
    }
    writeCell( oCurrent, memoryStream );
    ArrayList to = oCurrent.getChildren();
    if( to != null && to.size() > 0 ) {
      int j = to.size();
      // write child cells recursively
      for( int k = 0; k < j; k++ ) {
        MemoryStream memoryStream2;
        // Every child except the last gets a copy of the prefix so siblings do not see each
        // other's text; the last child reuses the original stream.
        if( k < j - 1 ) {
          memoryStream2 = new MemoryStream();
          memoryStream.writeTo( memoryStream2 );
        } else //last child to process
        {
          memoryStream2 = memoryStream;
        }
        writeCellRecursive( (ExportCell)to.get( k ), memoryStream2, outputMemoryStream );
      }
      // Children take precedence, so a cell with children never follows its own next link.
      return;
    }
    // write next cell
    ExportCell oChild = oCurrent.getNext();
    // Recursion depth grows with the length of the chain, one frame per cell.
    if( oChild != null ) {
      writeCellRecursive( oChild, memoryStream, outputMemoryStream );
      return;
    }
    // end of row, we are a the last cell
    // setting this row to output
    writeRow( memoryStream, outputMemoryStream );
    // Once more than 100000 bytes are pending they go to writeOutput and the buffer is reset,
    // which bounds memory for long exports.
    if( outputMemoryStream.size() > 100000 ) {
      writeOutput( outputMemoryStream, 0 );
      outputMemoryStream.setLength( 0 );
    }
  }

  private void writeRow( MemoryStream memoryStream, MemoryStream outputMemoryStream ) {
    // Removes the delimiter after the last cell before the row and then the line separator are
    // appended.
    stripTrailingSeparator( memoryStream );
    memoryStream.writeTo( outputMemoryStream );
    outputMemoryStream.write( lineSeparator );
  }

  private void writeCell( ExportCell oCurrent, MemoryStream memoryStream ) {
    // Hidden cells, such as the synthetic root, write nothing.
    if( oCurrent == null || oCurrent.isHidden() ) {
      return;
    }
    // Merged cells already hold their rendered text and the text of the cells folded into them.
    if( oCurrent.getStream() != null ) {
      oCurrent.getStream().writeTo( memoryStream );
    } else {
      writeCellValue( oCurrent, memoryStream );
    }
  }

  /**
   * write a cell value to a new stream
   *
   * @param cell exportCell
   */
  private void writeCellToNewStream( ExportCell cell ) {
    MemoryStream memoryStream = new MemoryStream();
    cell.setStream( memoryStream );
    writeCellValue( cell, memoryStream );
  }

  private void addValueCell( Element element, String value ) {
    // The column comes from the column data set in markSectionElements; elements without it give
    // -1 and are only logged.
    int column = element.exportData != null ? ((ColumnInfo2)element.exportData).getColumnIndex() : -1;
    if( column >= 0 && column < currentElements.length ) {
      // Marking the column visible makes buildCellList pad that column with an empty cell in rows
      // where it has no value.
      currentSection2.visibleElements[column] = true;
      ExportCell oNext = new ExportCell();
      oNext.setValue( value );
      oNext.setColumn( column );
      oNext.setLevel( sectionLevel );
      // The reporting step is the row key that later passes compare to group and split cells.
      oNext.setRow( getDataEngine().getReportingStep() );
      oNext.setSection( currentSection2 );
      oNext.setSectionType( sectionType );
      if( lastCell == null ) {
        firstCell = oNext;
      } else {
        lastCell.setNext( oNext );
      }
      lastCell = oNext;
    } else if( BaseUtils.isWarning() ) {
      BaseUtils.warning( "csv invalid index: " + column );
    }
  }

  /**
   * Compares the last delimiter.length() bytes with the delimiter's characters and truncates on a
   * match. Example: delimiter ";" turns "a";"b"; into "a";"b".
   */
  private void stripTrailingSeparator( MemoryStream memoryStream ) {
    if( memoryStream.size() == 0 ) {
      return;
    }
    if( fixedWidths != null ) {
      // Fixed-width rows have no delimiters to strip.
      return;
    }

    byte[] buffer = memoryStream.getBuffer();

    // if the last chars are a delimiter -> remove them
    if( delimiter == null ) {
      return;
    }
    int length = delimiter.length();
    int k = memoryStream.size() - length;

    // k should now point to start of presumed delimiter field
    for( int x = 0; x < length; x++ ) {
      if( buffer[k + x] != delimiter.charAt( x ) ) {
        // no delimiter -> return
        return;
      }
    }
    //we have a trailing delimeter -> cut it off
    memoryStream.setLength( k );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writePage( boolean lastPage ) {
    // we do not write pages
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDataReady() throws ReportException {
    // These settings apply to every engine, including subreport engines, before the top-level
    // check below.
    setExportMode( true );
    setPagingMode( 1 );
    setUnlimitedPaperSize();
    if( subreportLevel != 0 ) {
      return;
    }
    try {
      Properties userProperties = getEngine().getUserProperties();

      if( userProperties != null ) {
        String delimiterProp = userProperties.getProperty( "delimiter" );
        if( delimiterProp != null ) {
          // An empty delimiter value becomes a single space, not no delimiter.
          if( delimiterProp.length() != 0 ) {
            setDelimiter( delimiterProp );
          } else {
            setDelimiter( " " );
          }
        }
        String quoteChar = userProperties.getProperty( "quotechar" );
        if( quoteChar != null ) {
          // Only the first character of the property counts as the quote character.
          if( quoteChar.length() != 0 ) {
            setQuoteChar( quoteChar.charAt( 0 ) );
          } else {
            quoteEnabled = false;
          }
        }
        lineSeparator = getEngine().getUserProperties().getProperty( "line.separator", "\r\n" ).getBytes();
        String colsWidth = userProperties.getProperty( "colswidth" );
        if( colsWidth != null ) {
          // Comma-separated widths; empty, negative or non-numeric entries become -1. Example:
          // "10,,abc,-3" gives [10,-1,-1,-1], with errors logged for abc and -3.
          String[] values = colsWidth.split( "," );
          int l = values.length;
          fixedWidths = new int[l];
          for( int i = 0; i < l; i++ ) {
            values[i] = values[i].trim();
            if( values[i].length() == 0 ) {
              //no fixed width
              fixedWidths[i] = -1;
            } else {
              try {
                fixedWidths[i] = Integer.parseInt( values[i] );
                if( fixedWidths[i] < 0 ) {
                  if( BaseUtils.isError() ) {
                    BaseUtils.error( "csv export: fixed column width can not be negative: " + fixedWidths[i] );
                  }
                  fixedWidths[i] = -1;
                }
              } catch( NumberFormatException e ) {
                if( BaseUtils.isError() ) {
                  BaseUtils.error( "csv export: fixed column width can not be determined from "
                                   + values[i] + " : " + e.getMessage() );
                }
                fixedWidths[i] = -1;
              }
            }
          }
        }
      } else {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "user properties are not set" );
        }
      }
    } catch( Throwable e ) {
      // Any failure while reading properties is logged, and the export continues with whatever was
      // set before the failure.
      BaseUtils.warning( "csv export properties could not be set:" );
      BaseUtils.printStackTrace( e );
    }

    if( fixedWidths != null ) {
      // Runs outside the try, so an IllegalArgumentException for an oversized total width leaves
      // onDataReady.
      checkTotalWidth( fixedWidths );
    }

    //create charEncoding: 
    initCharEncoding();
    // Must run before layout, since addValueCell drops values from elements that have no column
    // data.
    markVisibleSections();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void prepareRendering() throws ReportException {
    fieldRenderer = FieldRenderer.create( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void finishEngine() throws ReportException {
    // Subreport engines never write output; only the top-level engine runs these passes.
    if( subreportLevel != 0 ) {
      return;
    }
    buildCellList();
    // apply fixed width:
    if( fixedWidths != null ) {
      // Width handling runs after the fillers exist, so empty cells also get padding, and before
      // merging, which renders values into streams.
      applyColumnWidths( resolveColumnWidths( collectColumnIndices() ) );
    }
    // Merging must precede the hierarchy build, which expects at most one cell per level and row
    // in sequence.
    mergeDuplicateCells();
    buildCellHierarchy();

    MemoryStream outputMemoryStream = new MemoryStream();

    //write BOM-marks if present
    while( true ) {
      //writes the utf8 bom mark
      String cpage = charEncoding.getCodepage();
      if( !"UTF-8".equalsIgnoreCase( cpage ) && !"UTF8".equalsIgnoreCase( cpage ) ) {
        break;
      }
      outputMemoryStream.write( 0xef );
      outputMemoryStream.write( 0xbb );
      outputMemoryStream.write( 0xbf );
      break;
    }

    // Size after the optional byte order mark, used to detect that no row was written.
    int nAlt = outputMemoryStream.size();
    writeCellRecursive( firstCell, new MemoryStream(), outputMemoryStream );
    // With no rows and no pages, a single line separator is written so the output is not empty.
    if( outputMemoryStream.size() == nAlt && getOutput().getPageCount() == 0 ) {
      // dont let empty file when a single line is valid
      outputMemoryStream.write( lineSeparator );
    }

    // Writes whatever is left below the flush threshold used during the walk.
    if( outputMemoryStream.size() > 0 ) {
      writeOutput( outputMemoryStream, 0 );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleSubreport( AbstractReportEngine subEngine, Subreport subreport, int nLeft, boolean flag, byte[] data ) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLayoutStart( LayoutContext context, int nEu, int nLeft ) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLayoutEnd( LayoutContext context, int nEu ) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onSectionStart( LayoutContext context, int nWidth ) throws AccessDeniedException, ReportException {
    // The section is read before the superclass call, and the fields below are set only for the
    // top-level engine.
    Section oInfo = context.getSection();
    super.onSectionStart( context, nWidth );
    if( subreportLevel != 0 ) {
      return;
    }
    setSectionLevel( oInfo );
    currentSection2 = oInfo;
    currentElements = oInfo.getElements();
    sectionType = oInfo.type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int measureSpacing( LayoutObject object, int maxY ) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLineElement( int nLeft, int nTop, int nL100, int height, AbstractLineElement oLine, boolean synchRendering ) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int layoutFieldElement( FieldElement oField, int nWidth ) throws ReportException {
    // Fields with a non-zero text interpretation are passed to fieldRenderer and add no cell here.
    if( oField.getTextInterpretation() != 0 ) {
      prepareElement( oField );
      fieldRenderer.render( oField, this, true );
      fieldRenderer.finish( oField );
      return oField.layoutY + oField.getHeight();
    }
    Object value = null;
    String text;
    try {
      Field field = oField.getField();
      // Stored text is used directly; otherwise the value is fetched and manual formatting
      // applied, and strings are kept as they are while other values are formatted.
      if( !oField.hasTextValue ) {
        value = getDataEngine().getFieldValue( false, field );
        value = FormulaFormatter.applyManualFormat( oField.getManualFormatFormula(), value, oField.getField() );
        if( value == null ) {
          text = null;
        } else if( value instanceof String ) {
          text = (String)value;
        } else {
          text = oField.formatValue( this, value );
        }
      } else {
        text = oField.textValue;
      }
      // For field type 12 the condition check below compares the formatted text instead of the raw
      // value.
      if( field != null && field.type == 12 ) {
        value = text;
      }
    } catch( Throwable ex ) {
      // A failure is still exported: the exception message becomes the cell text and the engine's
      // error message.
      BaseUtils.printStackTrace( ex );
      text = String.valueOf( ex.getMessage() );
      getEngine().setErrorMsg( text );
    }
    if( ElementUtils.hasConditionFormula( oField ) ) {
      if( getFormulaContext() != null ) {
        // When the condition comparison returns 0, the element adds no cell and reports height 0.
        if( 0 == getFormulaContext().getFormulaHelper().compareValues( oField.conditionFormula, value ) ) {
          return 0;
        }
      } else if( 0 == FormulaValueHelper.compareValues( oField.conditionFormula, value ) ) {
        return 0;
      }
    }
    // An element suppressed without a suppress formula adds no cell; with a formula its value is
    // still exported.
    if( !oField.isSuppress() || oField.suppressFormula != null ) {
      addValueCell( oField, text );
    }
    return oField.layoutY + oField.getHeight();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int layoutTextElement( Text oText, int nWidth ) {

    // Joins all paragraphs into one value. Part type 59 adds its text, 60 adds a formatted field
    // value, and any other type adds "Error". Example: paragraphs ["Total"," "] and ["42"] give
    // "Total 42".
    Paragraph[] pList = oText.paragraphs;
    boolean isFirstP = true;
    for( int iP = 0; iP < pList.length; iP++ ) {
      Paragraph oParagraph = pList[iP];
      AbstractFontElement[] cpList = oParagraph.fontElements;
      boolean isFirstCpLast = true;
      for( int iC = 0; iC < cpList.length; iC++ ) {
        Element element = cpList[iC];
        String info = null;
        switch( element.type ) {
          case 59: {
            info = element.textValue;
            break;
          }
          case 60: {
            try {
              info = ((FieldPart)element).formatValue( this, getDataEngine().getFieldValue( false, element.getField() ) );
            } catch( ReportException ex ) {
              info = ex.getMessage();
            }
            break;
          }
          default: {
            info = "Error";
          }
        }
        //first element of a paragraph: separate it from the previous paragraph with a blank
        if( isFirstCpLast ) {
          // The first part of every paragraph after the first adds one space, even when that part
          // itself is blank.
          if( isFirstP == false ) {
            textBuffer.append( ' ' );
          } else {
            isFirstP = false;
          }
          isFirstCpLast = false;
        }
        // Blank parts are skipped, but their paragraph separator has already been added.
        if( info == null || info.trim().length() == 0 ) {
          continue;
        }
        textBuffer.append( info );
      }
    }
    // With no text at all, no cell is created and the reported height is just the element's top.
    if( textBuffer.length() == 0 ) {
      return oText.layoutY;
    }
    //add the text as value
    addValueCell( oText, textBuffer.toString() );
    textBuffer.setLength( 0 );
    return oText.layoutY + oText.getHeight();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLine( int nLeft, int nTop, int nWidth, int nHeight, Line s, boolean synchRendering ) {
    // lines are not exported
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int measureSpacer( LayoutObject object, int maxY ) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int measureChart( Chart2 oChart ) {
    return 0;
  }

  /**
   * Replaces line breaks with spaces and doubles quote characters. A CR sets a pending flag: an LF
   * after it writes one space, and any other character writes the pending space first, so CRLF, CR
   * and LF each become one space. Example: a CR LF b becomes "a b".
   */
  private void writeEscapedValue( MemoryStream memoryStream, String value ) {
    if( value == null ) {
      return;
    }

    boolean doubleQuoteTemp = false;
    int vLength = value.length();
    for( int i = 0; i < vLength; i++ ) {
      int ch = value.charAt( i );
      switch( ch ) {
        // A second CR in a row flushes the first one's space and keeps the flag set.
        case '\r': {
          if( doubleQuoteTemp ) {
            memoryStream.write( ' ' );
          } else {
            doubleQuoteTemp = true;
          }
          break;
        }
        case '\n': {
          //a single new-line character must be replaced by space:
          if( doubleQuoteTemp ) {
            doubleQuoteTemp = false;
          }
          memoryStream.write( ' ' );
          break;
        }
        // Falls through to default, so the double quote is written here and once more below.
        case '\"': { //no break!
          if( doubleQuoteTemp ) {
            memoryStream.write( ' ' );
            doubleQuoteTemp = false;
          }
          //the quote is doubled: written here and again below
          memoryStream.write( '\"' );
        }
        default: {
          if( doubleQuoteTemp ) {
            memoryStream.write( ' ' );
            doubleQuoteTemp = false;
          }
          //extract char value:
          if( (ch >= 0xD800) && (ch <= 0xDBFF) && (i + 1 < vLength) ) {
            // A high surrogate followed by another char is combined into one code point: ((hi &
            // 0x3FF) << 10 | (lo & 0x3FF)) + 0x10000. Example: D83D DE00 gives 0xF600 + 0x10000 =
            // 0x1F600.
            int a1 = value.charAt( ++i );
            ch = ((ch & 0x03FF) << 10) | (a1 & 0x03FF);
            ch += 65536;

          }
          //a set quote char other than the double quote is doubled too
          if( ch == quoteChar && ch != '\"' && quoteEnabled && fixedWidths == null ) {
            // A configured quote char other than the double quote is doubled, but only when
            // quoting is active.
            memoryStream.write( charEncoding.get( ch ) );
          }
          //write value
          memoryStream.write( charEncoding.get( ch ) );
        }
      }
    }
  }

  private void writeCellValue( ExportCell oCurrent, MemoryStream memoryStream ) {

    // A null value writes nothing, not even quotes, so an empty column shows only its delimiter.
    if( oCurrent.getValue() != null ) {
      //if quotes are enabled, write start-quote-char
      if( quoteEnabled && fixedWidths == null ) {
        memoryStream.write( quoteChar );
      }

      //write the element value and replace quotes, 
      //carriage returns and line breaks
      writeEscapedValue( memoryStream, oCurrent.getValue() );

      //if quotes are enabled, write end-quote-char
      if( quoteEnabled && fixedWidths == null ) {
        memoryStream.write( quoteChar );
      }
    }

    //adds the delimiter
    if( fixedWidths == null && delimiter != null ) {
      // Every cell ends with a delimiter; stripTrailingSeparator removes the last one of each row.
      memoryStream.writeASCII( delimiter );
    }
  }

  private void initCharEncoding() {
    // Built only once; later calls keep the first encoding.
    if( charEncoding != null ) {
      return;
    }
    Properties userProperties = getEngine().getUserProperties();
    // Fallback order: the "encoding" property, then the JVM's file.encoding, then Cp1252; if all
    // three fail, an IllegalArgumentException is thrown.
    String sDef = System.getProperty( "file.encoding" );
    String codepage = sDef;
    if( userProperties != null ) {
      codepage = userProperties.getProperty( "encoding", sDef );
    }
    try {
      charEncoding = new CharEncoding( codepage );
    } catch( Exception ex ) {
      BaseUtils.error( "csv export: code page is not supported: " + codepage );
      try {
        charEncoding = new CharEncoding( sDef );
      } catch( Exception exe ) {
        //the default should work
        BaseUtils.error( "csv export: code page is not supported: " + sDef );
        try {
          charEncoding = new CharEncoding( "Cp1252" );
        } catch( Exception rexe ) {
          //the default should work
          throw new IllegalArgumentException( "default code page Cp1252 id not supported" );
        }
      }
    }
    if( BaseUtils.isInfo() ) {
      BaseUtils.info( "csv export: code page = " + codepage );
    }
  }

  /**
   * Holds the output buffer size at a transaction point so applyTransaction can truncate back to
   * it.
   */
  static class RenderState extends PageTransaction {

    private int savedSize;

  }

  @Override
  protected PageTransaction createPageTransaction() {
    return new RenderState();
  }

  @Override
  protected void writeTransaction( PageTransaction pageTransaction ) {
    RenderState state = (RenderState)pageTransaction;
    state.savedSize = outputBuffer.size();
  }

  @Override
  protected void applyTransaction( PageTransaction pageTransaction ) {
    RenderState state = (RenderState)pageTransaction;
    // Restoring is only possible by truncation; a buffer already smaller than the saved size
    // cannot be restored.
    if( state.savedSize > outputBuffer.size() ) {
      throw new RuntimeException( "restore impossible, data lost" );
    }
    outputBuffer.setLength( state.savedSize );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean canRestore() {
    return false;
  }

  private void markVisibleSections() {
    //mark the elements of all sections that are not suppressed
    int nHeight = 0;
    // Headers of groups 0, 1 and the last group are always marked; groups in between need a group
    // field and a header area.
    for( int i = 0; i < getGroups().length; i++ ) {
      Group group = getGroups()[i];
      if( i > 1 && i < getGroups().length - 1 ) {
        if( group.getField() == null || group.headerArea == null ) {
          continue;
        }
      }
      nHeight = markAreaSections( i, group.headerArea, 0, nHeight );
    }
    //all footers must be analysed: 
    for( int i = getGroups().length - 2; i >= 0; i-- ) {
      // Footers are visited from the second-to-last group down; for groups above index 1 a field
      // and footer area are required.
      Group group = getGroups()[i];
      if( i > 1 ) {
        if( group.getField() == null || group.footerArea == null ) {
          continue;
        }
      }
      nHeight = markAreaSections( i, group.footerArea, 0, nHeight );
    }
  }

  private int markAreaSections( int nLevel, Area area, int nOffset, int nHeight ) {
    // Areas and sections suppressed without a formula are skipped; those with a formula are marked
    // since they may show at runtime.
    if( area.isSuppressed( this ) && area.getSuppressFormula() == null ) {
      return nHeight;
    }
    for( int i = 0; i < area.sections.length; i++ ) {
      Section section2 = area.sections[i];
      if( section2.isSuppress() && section2.getSuppressFormula() == null ) {
        continue;
      }
      nHeight += markSectionElements( nLevel, section2, nOffset, nHeight );
    }
    return nHeight;
  }

  /**
   * Allocates all-false visible flags for the section, later set by addValueCell. It attaches
   * column data to element types 35 and 36; other types are skipped and get none here.
   */
  private int markSectionElements( int nLevel, Section section, int nOffset, int h ) {
    section.setLayoutMode( 80 );
    Element[] oElements = section.getElements();
    if( oElements.length > 0 ) {
      section.visibleElements = new boolean[oElements.length];
      if( fixedWidths != null ) {
        //the screen column of each element, filled later: 
        int[] data = new int[oElements.length];
        for( int i = 0; i < data.length; i++ ) {
          data[i] = -1;
        }
        sectionColumns.put( section, data );
      }
    }
    for( int i = 0; i < oElements.length; i++ ) {
      Element element = oElements[i];
      if( element.isSuppress() && element.getSuppressFormula() == null ) {
        continue;
      }
      // Default value type when the element is not a field or its field is null.
      int valueType = 11;
      switch( element.type ) {
        case 35: {
          //we do not need a data type 
          break;
        }
        case 36: {
          FieldElement fieldElement = (FieldElement)element;
          Field target = fieldElement.getField();
          if( target != null ) {
            valueType = target.getValueType();
            // Types 6 and 7 are chosen by number format: format 6 gives 7, format 2 gives 7 only
            // with a currency symbol, other formats give 6. Example: type 6 with format 2 and no
            // currency symbol stays 6.
            if( valueType == 6 || valueType == 7 ) {
              //we must check if the value is a number or a date
              int validValueType = fieldElement.getNumberFormatType();
              if( validValueType == 6 ) {
                valueType = 7;
              } else if( validValueType == 2 ) {
                if( fieldElement.getCurrencySymbolType() != 0 ) {
                  valueType = 7;
                }
              } else {
                valueType = 6;
              }
            } else if( valueType == -1 ) {
              BaseUtils.error( "csv export: can not determine cvalue type: string will be taken" );
            }
          }
          break;
        }
        default:
          continue;
      }
      // The column index is the element's position in getElements(), the same array addValueCell
      // bounds-checks against.
      element.exportData = new ColumnInfo2( i, valueType );
    }
    return section.getHeight();
  }

  /**
   * not supported
   */
  @Override
  public boolean hasGroupTree() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean acceptsValueElement( AbstractValueElement element ) {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int measureDrawing( DrawingObject object, int maxY ) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void flushBuffer( MemoryStream memoryStream ) {
    //not supported
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onStreamFinish( MemoryStream memoryStream ) {
    //not needed
  }

  private void setDelimiter( String delimiter ) {
    this.delimiter = delimiter;
  }

  private void setQuoteChar( char quoteChar ) {
    this.quoteChar = quoteChar;
  }

  @Override
  public void onLayoutEntry( LayoutChunk chunk, int nHeight, int nLeft, int nTop ) {
    // Only chunks of type 1 are treated as text and become a cell for the current element.
    if( chunk.getType() == 1 ) {
      TextChunk text = (TextChunk)chunk;
      addValueCell( getCurrentElement(), text.getText() );
    }
  }

  /**
   * Assigns global screen column numbers in this order: headers of groups 1 then 0, headers from
   * group 2 on, then footers from the end back to group 0. Returns a default width per screen
   * column, taken from each column's value type.
   */
  private List<Integer> collectColumnIndices() {
    List<Integer> columnWidths = new ArrayList<Integer>();
    int nColumn = -1;
    for( int i = 1; i >= 0; i-- ) {
      Group oArea = getGroups()[i];
      nColumn = collectAreaColumns( i, oArea.headerArea, nColumn, columnWidths );
    }
    for( int i = 2; i < getGroups().length; i++ ) {
      Group group = getGroups()[i];
      if( i < getGroups().length - 1 ) {
        if( group.getField() == null || group.headerArea == null ) {
          continue;
        }
      }
      nColumn = collectAreaColumns( i, group.headerArea, nColumn, columnWidths );
    }
    for( int i = getGroups().length - 2; i >= 0; i-- ) {
      Group group = getGroups()[i];
      if( i > 1 ) {
        if( group.getField() == null || group.footerArea == null ) {
          continue;
        }
      }
      nColumn = collectAreaColumns( i, group.footerArea, nColumn, columnWidths );
    }
    // Each screen column adds exactly one list entry, so the count must equal the last column
    // number plus one.
    if( columnWidths.size() != nColumn + 1 ) {
      throw new RuntimeException( "invalid number of element found" );
    }
    return columnWidths;
  }

  private int[] resolveColumnWidths( List<Integer> columnWidths ) {
    int[] widths = new int[columnWidths.size()];
    for( int i = 0; i < widths.length; i++ ) {
      widths[i] = columnWidths.get( i );
    }
    // A user width replaces the default at the same position unless it is -1. Extra user entries
    // are ignored and missing ones keep defaults. Example: defaults [10,8,6] and user [20,-1] give
    // [20,8,6].
    for( int i = 0, s = Math.min( widths.length, fixedWidths.length ); i < s; i++ ) {
      if( fixedWidths[i] != -1 ) {
        widths[i] = fixedWidths[i];
      }
    }
    return widths;
  }

  private int collectAreaColumns( int nLevel, Area oArea, int nColumn, List<Integer> list ) {
    if( oArea.isSuppress() && oArea.getSuppressFormula() == null ) {
      return nColumn;
    }
    for( int i = 0; i < oArea.sections.length; i++ ) {
      Section oSection = oArea.sections[i];
      if( oSection.isSuppress() && oSection.getSuppressFormula() == null ) {
        continue;
      }
      // The running column number threads through all sections so numbering stays consecutive
      // across areas.
      nColumn = collectSectionColumns( nLevel, oSection, nColumn, list );
    }
    return nColumn;
  }

  private int collectSectionColumns( int nLevel, Section oSection, int nColumn, List<Integer> list ) {
    Element[] oElements = oSection.getElements();
    if( oElements.length == 0 ) {
      return nColumn;
    }
    if( oSection.visibleElements == null ) {
      BaseUtils.error( "csv export: visible elements not defined" );
    }
    // A section with no visible column, meaning it never received a value, contributes no screen
    // column.
    boolean hasVisible = false;
    for( int j = 0; j < oSection.visibleElements.length; j++ ) {
      if( oSection.visibleElements[j] ) {
        hasVisible = true;
        break;
      }
    }
    if( hasVisible == false ) {
      return nColumn;
    }
    int[] data = sectionColumns.get( oSection );
    if( data == null ) {
      return nColumn;
    }
    // Visible elements get consecutive numbers after nColumn. Example: nColumn 2 and flags
    // [true,false,true] give data [3,-1,4] and return 4.
    int nSectionColumnCount = 0;
    for( int i = 0; i < oSection.visibleElements.length; i++ ) {
      if( oSection.visibleElements[i] == true ) {
        //now we have a new screen column:
        nSectionColumnCount++;
        int screenColumnIndex = nColumn + nSectionColumnCount;
        data[i] = screenColumnIndex;
        list.add( Integer.valueOf( mapValueType( ((ColumnInfo2)oElements[i].exportData).getValueType() ) ) );
      }
    }
    return nColumn + nSectionColumnCount;
  }

  private void applyColumnWidths( int[] width ) {
    if( width == null ) {
      return;
    }
    // The section's column array is looked up again only when the section changes between
    // consecutive cells.
    ExportCell oCurrent = firstCell;
    int[] data = null;
    Section oSection = null;
    while( oCurrent != null ) {
      if( oCurrent.getSection() != oSection ) {
        oSection = oCurrent.getSection();
        data = sectionColumns.get( oSection );
      }
      int fixedWidth;
      // Maps the cell's element index to its screen column; an index past the width array falls
      // back to the default for type 11.
      int nIndex = data[oCurrent.getColumn()];
      if( nIndex < width.length ) {
        fixedWidth = width[nIndex];
      } else {
        BaseUtils.error( "csv export: invalid index: " + nIndex + ">=" + width.length );
        fixedWidth = mapValueType( 11 );
      }
      // Value-less filler cells become a string of spaces of the column width; cells with values
      // get the width set instead.
      if( oCurrent.getValue() == null ) { //empty field
        char[] fill = new char[fixedWidth];
        for( int p = 0; p < fill.length; p++ ) {
          fill[p] = ' ';
        }
        oCurrent.setValue( new String( fill ) );
      } else {
        oCurrent.setFixedWidth( fixedWidth );
      }

      oCurrent = oCurrent.getNext();
    }

  }

  /**
   * Default column widths by value type: 6 gives 10, 7 and 9 give 11, 8 gives 6, 10 gives 9, 15
   * gives 21, and anything else gives 8.
   */
  static int mapValueType( int valueType ) {
    switch( valueType ) {
      case 6:
        return 10;
      case 7:
        return 11;
      case 8:
        return 6;
      case 9:
        return 11;
      case 10:
        return 9;
      case 15:
        return 21;
    }
    return 8;
  }

  static void checkTotalWidth( int[] fixedWidths ) throws IllegalArgumentException {
    // Only explicit widths count; -1 entries are skipped.
    int total = 0;
    for( int i = 0; i < fixedWidths.length; i++ ) {
      if( fixedWidths[i] != -1 ) {
        total += fixedWidths[i];
      }
    }
    // The limit is 32768 characters. Example: [20000,-1,13000] sums to 33000 and throws.
    if( total > 0x8000 ) {
      throw new IllegalArgumentException( "The total width of fixed-width columns is greater then 32K: "
                                          + total + " characters" );
    }
  }

  /**
   * unsupported
   */
  @Override
  protected boolean hasDataFields() {
    return false;
  }

  /**
   * Stored in an element's exportData by markSectionElements; holds the element's index within its
   * section and the value type used for its default width.
   */
  private class ColumnInfo2 {

    private int columnIndex;

    private int valueType;

    private ColumnInfo2( int columnIndex, int valueType ) {
      this.columnIndex = columnIndex;
      this.valueType = valueType;
    }

    /**
     * column index of data
     *
     * @return column index
     */
    private int getColumnIndex() {
      return columnIndex;
    }

    /**
     * value type
     *
     * @return the value type
     */
    private int getValueType() {
      return valueType;
    }
  }

}
