/*
 * Adapts the abstract document renderer to XLSX output. Options come from user properties or
 * config fallbacks, together with metadata, page layout, column widths and the output stream.
 * startDocument copies them into a new XlsxWriter and initializes the layout. Each startPage
 * advances the writer's page number and sets up fresh per-page state and a new XlsxTable.
 * endDocument lets the writer write the remaining workbook parts and close the ZIP. Metadata,
 * output and options must therefore be set before startDocument, and getWriter returns null until
 * then.
 */
package com.inet.report.renderer.xlsx;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.opendocument.DocumentPageStream;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provide core configs plus AbstractDocumentRenderer inheritance
 */
public class XlsxDocumentWriter extends AbstractDocumentRenderer
{
  /**
   * Fallback used when the user properties carry no "celldistribution" key; the string must name a
   * CellDistribution constant.
   */
  private static final ConfigValue<String> cellDistributionConfig = new ConfigValue<>(
      ConfigKey.XLS_CELLDISTRIBUTION );

  /**
   * Fallback used when the user properties carry no "celltruncate" key.
   */
  private static final ConfigValue<Boolean> cellTruncateConfig = new ConfigValue<>( ConfigKey.XLS_CELLTRUNCATE );

  private XlsxWriter writer;
  private boolean firstGroupAsSheets;
  private int groupLevel;
  private boolean truncateCells;
  private CellDistribution cellDistribution;
  /**
   * Built with this renderer as owner and initialized in startDocument.
   */
  private @Nonnull GroupLayout layout = new GroupLayout( this );
  private XlsxCapabilities capabilities = new XlsxCapabilities();
  /**
   * Passed to the XlsxWriter constructor, which reads the locale and title from it, so it must be
   * set before startDocument.
   */
  private DocumentMetaData metaData;
  private DocumentPageStream outputDocument;
  private int pageWidth;
  private int pageHeight;
  private int topMargin;
  private int leftMargin;
  private int bottomMargin;
  private int rightMargin;
  private boolean landscape;
  /**
   * Kept as the caller's array reference; XlsxWriter reads it back through getColumnWidths.
   */
  private int[] columnWidths;

  @Override
  @Nonnull
  public DocLayout getLayout()
  {
    return layout;
  }

  @Override
  @Nonnull
  public DocCapabilities getCapabilities()
  {
    return capabilities;
  }

  @Override
  public void setMetaData( DocumentMetaData metaData )
  {
    super.setMetaData( metaData );
    this.metaData = metaData;
  }

  /**
   * Set Xls options
   *
   * @param props data
   */
  @Override
  public void setUserProperties( Properties props )
  {
    super.setUserProperties( props );

    // With no properties, the option fields keep whatever values they already had.
    if( props == null )
    {
      return;
    }

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.setUserProperties" );
      Set<Map.Entry<Object, Object>> entries = props.entrySet();
      for( Map.Entry<Object, Object> entry : entries )
      {
        BaseUtils.debug( entry.getKey() + " = " + entry.getValue() );
      }
    }

    // Set option flag
    groupLevel = Integer.parseInt( props.getProperty( "grouplevel", "0" ) );
    // A present key wins over the config; Boolean.parseBoolean turns anything other than "true"
    // (any case) into false, e.g. "yes" gives false.
    String currentTruncateValue = props.getProperty( "celltruncate" );
    if( currentTruncateValue != null )
    {
      truncateCells = Boolean.parseBoolean( currentTruncateValue );
    }
    else
    {
      truncateCells = cellTruncateConfig.get();
    }
    firstGroupAsSheets = Boolean.parseBoolean( props.getProperty( "firstgroupassheets", "false" ) );
    // valueOf needs an exact constant name and throws IllegalArgumentException for any other
    // string, including a bad config value.
    if( props.getProperty( "celldistribution" ) != null )
    {
      cellDistribution = CellDistribution.valueOf( props.getProperty( "celldistribution" ) );
    }
    else
    {
      cellDistribution = CellDistribution.valueOf( cellDistributionConfig.get() );
    }
  }

  /**{@inheritDoc}*/
  @Override
  public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin,
                             int bottomMargin, int rightBottom )
      throws ReportException
  {
    // The parameter named rightBottom is the right margin and is stored in rightMargin.
    super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightBottom );
    pageWidth = width;
    pageHeight = height;
    this.landscape = landscape;
    this.topMargin = topMargin;
    this.leftMargin = leftMargin;
    this.bottomMargin = bottomMargin;
    this.rightMargin = rightBottom;
  }

  /**
   * set target client columnWidths Update
   */
  @Override
  public void setColumnWidths( int[] widths )
  {
    this.columnWidths = widths;
  }
  
  int[] getColumnWidths()
  {
    return columnWidths;
  }

  /**
   * Wrap the document output in a page stream
   */
  @Override
  public void setOutput( DocumentOutput pages )
      throws ReportException
  {
    super.setOutput( pages );
    // The XlsxWriter created in startDocument writes its ZIP archive into this wrapped stream.
    outputDocument = new DocumentPageStream( pages );

  }

  /**{@inheritDoc}*/
  @Override
  public void startDocument()
      throws ReportException
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.startDocument" );
    }
    // Options are copied into the writer here, so later property changes do not reach it. Example:
    // grouplevel 12 becomes outline level 0, because setOutlineLevel resets values outside 0 to 9.
    writer = new XlsxWriter( this, this.outputDocument, metaData );
    writer.setFirstGroupAsSheets( firstGroupAsSheets );
    writer.setOutlineLevel( groupLevel );
    writer.setTruncateCells( truncateCells );
    writer.setCellDistribution( cellDistribution );

    // Create the drawing factory
    writer.createDrawing();

    // Initialize the layout
    layout.init();

    super.startDocument();
  }

  @Override
  public void endDocument()
      throws ReportException
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.endDocument" );
    }
    // Writes styles, shared strings, workbook and relationships, then closes the ZIP, before the
    // base class ends the document.
    writer.finish();

    super.endDocument();
  }

  /**{@inheritDoc}*/
  @Override
  public void startPage()
      throws ReportException
  {
    super.startPage();
    if( BaseUtils.isDebug() )
    {
      // Prints the number the page is about to receive, since the increment follows.
      BaseUtils.debug( "XlsxDocumentWriter.startPage: " + (writer.getPageNumber() + 1) );
    }
    // Pages count from 1. The writer stores page n's cells at rowCells index n-1, so this
    // increment and addRowList must stay paired.
    writer.incrementPageNumber();

    //Set Global Grid State
    writer.setPageRowFlag( false, writer.getPageNumber() );
    //Declare new grid
    writer.addRowList();

    //Reset the image flag of the page
    writer.setPageMergeFlag( false, writer.getPageNumber() );

    // Grouping Option
    if( writer.isFirstGroupAsSheets() )
    {
      // The trimmed name is cut to 25 characters before " - 1" is appended. For example, a
      // 30-character title yields a 29-character name, within Excel's 31-character sheet-name
      // limit.
      String sheetName = writer.getSheetName();
      sheetName = sheetName.trim();
      if( sheetName.length() > 25 )
      {
        sheetName = sheetName.substring( 0, 25 );
      }
      writer.addSheetName( sheetName + " - 1" );
    }

    //New table for this page
    writer.setCurrentPage( new XlsxTable( writer ) );
  }

  @Override
  public void endPage()
      throws ReportException
  {
    super.endPage();
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.endPage" );
    }
  }

  /**
   * Null until startDocument has run.
   */
  protected XlsxWriter getWriter()
  {
    return writer;
  }

  @Nonnull
  CellDistribution getCellDistribution()
  {
    return cellDistribution;
  }

  boolean isTruncateCells()
  {
    return truncateCells;
  }
  
  
  /**
   * This and the following getters return the values from the last setPageLayout call, or 0 and
   * false before it.
   */
  public int getPageWidth()
  {
    return pageWidth;
  }

  public int getPageHeight()
  {
    return pageHeight;
  }

  public boolean isLandscape()
  {
    return landscape;
  }

  public int getLeftMargin()
  {
    return leftMargin;
  }
  
  public int getTopMargin()
  {
    return topMargin;
  }
  
  public int getRightMargin()
  {
    return rightMargin;
  }
  
  public int getBottomMargin()
  {
    return bottomMargin;
  }
  
}
