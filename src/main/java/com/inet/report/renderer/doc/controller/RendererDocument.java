package com.inet.report.renderer.doc.controller;

import com.inet.config.ConfigValue;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.FormFieldElement;
import com.inet.report.Group;
import com.inet.report.GroupTreeNode;
import com.inet.report.Hack;
import com.inet.report.InteractiveSorting;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.PaintLater;
import com.inet.report.PicturePropertiesUtils;
import com.inet.report.PropertiesUtils;
import com.inet.report.RDC;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.SignatureForm;
import com.inet.report.SignatureFormUtils;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TotalPageException;
import com.inet.report.Utils;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.config.ConfigKey;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.formula.VariableReferences;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.InteractiveSortingState;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.base.TextState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelDrawer;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.crosstab.CrosstabModelWriter;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BufferedGraphics2D;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.doc.TextChunkSplitter;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.txt.TXTNormalizer;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This renderer writes the report to a destination document. It implements the
 * methods specified in RendererBase.
 */
public class RendererDocument extends RendererBase<RendererDocument> implements CrosstabModelIteratorFactory, TextChunkSplitter.TextChunkHandler
{
  @Nonnull
  private final DocumentWriterFactory writerFactory;

  /**
   * The destination report to write to
   */
  private transient DocumentWriter writer;

  private transient WriterCapabilities capabilities;

  /**
   * Document clean up and spooling
   */
  private transient LayoutSpooler spooler;

  private transient LayoutStrategy strategy;

  /**
   * The list of operations to write to the destination document
   */
  @Nullable
  private transient OperationList operations;

  /**
   * Reference to a Graphics Operation that can arrive from a JavaBean element
   */
  private transient DrawGraphics drawGraphics;

  /**
   * Image cache
   */
  private transient HashMap<String, byte[]> imageCache;

  /**
   * Strategy for distributing excel cells, leads to more or less merging of cells
   */
  private transient CellDistribution cellDistribution;

  /**
   * Set after a section was written, so that the next section reset also resets the strategy
   */
  private transient boolean resetSectionInit;

  private transient String genericBaseURL;

  private static final Adornment BLANK_ADORNMENT = new Adornment(-1);

  private static final ConfigValue<String> CELLDISTRIBUTION = new ConfigValue<String>( ConfigKey.XLS_CELLDISTRIBUTION );

  private static final String START_ONDEMAND_URL = "&subreport_ondemand=";

  private static final String START_REORDER_URL = "&reorder=";

  private static final String NO_BASE_URL = "no_base_url";

  private transient boolean isNotFirstInBundle;

  private transient boolean isNotLastInBundle;

  /**
   * Create the Renderer and set the necessary variables
   *
   * @param sParamFormat Defines the new format to write to
   */
  public RendererDocument( String sParamFormat )
  {
    this( new DocumentWriterFactory( sParamFormat ), null );
  }

  /**
   * Creates this as main renderer
   * 
   * @param writerFactory the factor to create a {@link DocumentWriter} from
   * @param ref reference to other variables
   */
  public RendererDocument( @Nonnull DocumentWriterFactory writerFactory, VariableReferences ref )
  {
    super( ref );
    this.writerFactory = writerFactory;
  }

  /**
   * create as sub renderer
   * 
   * @param rendererDocument the paren renderer to create from
   */
  private RendererDocument( @Nonnull RendererDocument rendererDocument )
  {
    super( rendererDocument );
    this.writerFactory = getParent().writerFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  protected RendererBase createSubRenderer()
  {
    return new RendererDocument( this );
  }

  @Nonnull
  public DocumentWriterFactory getWriterFactory()
  {
    return writerFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void run()
  {
    super.run();
    if( isMain() && writer != null )
    {
      writer.clean();
    }
  }

  /**
   * Prepares this renderer to obtain product data from the documenting report
   * object.
   */
  @Override
  protected void rendererPreInit() throws ReportException
  {
    if( isMain() )
    {
      // The main renderer owns the writer, spooler, image cache and operation list; sub renderers
      // share them, see the else branch.
      writer = writerFactory.create();
      // In a bundle only the first report sets output and user properties on the writer.
      if( !isNotFirstInBundle )
      {
        writer.setOutput( getPages() );
        writer.setUserProperties( getEngine().getUserProperties() );
      }
      capabilities = writer.getCapabilities();
      spooler = writerFactory.createSpooler( writer );
      strategy = writerFactory.createStrategy( this, writer, null );
      imageCache = new HashMap<String, byte[]>();
      operations = new OperationList();
      strategy.setOperationList( operations );
      Properties props = getEngine().getUserProperties();
      if( props != null )
      {
        try
        {
          // A user property overrides the configured cell distribution; an unknown enum name is
          // ignored and the distribution stays unset.
          if( props.getProperty( "celldistribution" ) != null )
          {
            setCellDistribution( CellDistribution.valueOf( props.getProperty( "celldistribution" ) ) );
          }
          else
          {
            setCellDistribution( CellDistribution.valueOf( CELLDISTRIBUTION.get() ) );
          }
        }
        catch( Exception e )
        {
          // ignore an invalid cell distribution
        }
      }
    }
    else
    {
      RendererDocument majorRenderer = getParent();
      writer = majorRenderer.writer;
      spooler = majorRenderer.spooler;
      imageCache = majorRenderer.imageCache;
      operations = majorRenderer.operations;
      setCellDistribution( majorRenderer.getCellDistribution() );
      capabilities = majorRenderer.capabilities;
      // Each sub renderer gets its own strategy, chained to the parent's, but writes into the
      // shared operation list.
      strategy = writerFactory.createStrategy( this, writer, majorRenderer.strategy );
      strategy.setOperationList( operations );
    }
    // Depending on the writer, the report is adjusted before rendering starts.
    switch( capabilities.getReportNormalizeType() )
    {
      case Pixel:
        PixelPatchReport.patch( this );
        break;
      case ResetGroupIntendation:
        {
          Group[] gr = getAreaPairs();
          if( gr != null )
          {
            for( int i = 0; i < gr.length; i++ )
            {
              gr[i].setIndentation( 0 );
            }
          }
          break;
        }
      case Text:
        // This ensures that every valid X and Y Position is counted if the data is text
        TXTNormalizer dtxt = new TXTNormalizer( writer );
        dtxt.calcElementeRaster( getSections() );
        break;
      default:
        break;
    }
  }

  /**
   * Prepares this renderer to obtain product data from the documenting report
   * object.
   */
  @Override
  protected void rendererInit() throws ReportException
  {
    if( isMain() )
    {
      // In a bundle, metadata and the document start are only written by the first report; the
      // page layout is set for every report.
      if( !isNotFirstInBundle )
      {
        DocumentMetaDataImpl desc = new DocumentMetaDataImpl( this, cellDistribution, writerFactory.getFormat() );
        writer.setMetaData( desc );
      }
      ReportProperties props = getReportProperties();
      // A paper orientation value of 2 is passed as landscape.
      writer.setPageLayout( props.getPaperWidth(), props.getPaperHeight(), props.getPaperOrient() == 2, props.getMarginTop(),
                            props.getMarginLeft(), props.getMarginBottom(), props.getMarginRight() );
      if( !isNotFirstInBundle )
      {
        writer.startDocument();
      }
    }
  }

  @Override
  protected boolean getHasSinglePage()
  {
    return capabilities.isSinglePage();
  }

  /**
   * Paint the start of a page.
   */
  @Override
  protected void createPageImpl() throws ReportException
  {
    if( isMain() )
    {
      // Only the main renderer marks page starts; sub renderers share the parent's list and must
      // pick up the current one, because the main renderer creates a new list after each spooled
      // page.
      operations.add( StartPage.INSTANCE );
    }
    else
    {
      // The parent may have replaced its list since this sub renderer was initialised, so the
      // reference is refreshed on every page.
      operations = getParent().operations;
      strategy.setOperationList( operations );
    }
  }

  /**
   * Paint the end of a page.
   */
  @Override
  protected void finishPageImpl( boolean ir ) throws ReportException
  {
    strategy.finishPageImpl();
    if( isMain() )
    {
      operations.add( EndPage.INSTANCE );
      // When total page fields are used, all pages stay in memory until the end so their markers
      // can still be replaced; otherwise each finished page is spooled and a fresh list started.
      if( !isUsingTotalPage() )
      {
        spooler.spool( operations );
        operations = new OperationList();
        strategy.setOperationList( operations );
      }
    }
    else
    {
      // Sub renderers do not produce page bytes of their own; an empty page keeps the page
      // bookkeeping of the base class consistent.
      addPage( EMPTY_BYTES, getYOffset() );
    }
  }

  /**
   * Finishes a group tree.
   */
  @Override
  protected void finishGroupTree( boolean gt )
  {
    // The group tree is only finished by the last report of a bundle, so the passed flag is
    // ignored.
    super.finishGroupTree( !isNotLastInBundle );
  }

  /*
   * Cleans up this renderer after the report has been completed
   */
  @Override
  protected void rendererFinish() throws ReportException
  {
    if( operations != null )
    {
      if( isMain() )
      {
        // A page that was started but not finished must not reach the spooler.
        deleteIncompletePage();
        if( !isNotLastInBundle )
        {
          operations.add( EndDocument.INSTANCE );
        }
        // Must run before spooling so the TotalPage markers are still in the list.
        writeTotalPageElements();
        try
        {
          spooler.spool( operations );
        }
        finally
        {
          // Cleared even if spooling fails so that a second finish call does nothing.
          operations = null;
          strategy = null;
        }
      }
      else
      {
        writeTotalPageElements();
      }
    }
  }

  /**
   * Removes the operations of a page that has not been finished.
   */
  private void deleteIncompletePage()
  {
    // The last EndPage marks the end of the last complete page; a negative index means no page was
    // finished and every operation is dropped.
    int startIndex = operations.lastIndexOf( EndPage.INSTANCE );
    if( startIndex < 0 )
    {
      // page not finished
      operations.clear();
    }
    else
    {
      // remove operations between "finish" and "start" (note: remove from back
      // to front in order to retain indices)
      int endIndex = operations.size() - 1;
      if( startIndex >= 0 )
      {
        // Removes everything after the last EndPage, walking backwards so the remaining indices
        // stay valid while removing.
        for( int i = endIndex; i > startIndex; i-- )
        {
          operations.remove( i );
        }
      }
    }
  }

  /**
   * Writes total page fields at the end of the document.
   * 
   * @throws ReportException
   */
  private void writeTotalPageElements() throws ReportException
  {
    ObjectList v = getTotalPageElements();
    if( v == null )
    {
      return;
    }
    setRenderTotalPage( true );
    // The page number written into total page fields is the number of pages rendered by this
    // report, excluding the page offset.
    int pageNr = currentPage - pageOffset;
    // The main list is swapped out so that each TotalPageException writes its output into a fresh,
    // empty list which is then spliced in place of its marker.
    OperationList mainOps = operations;
    operations = new OperationList();
    strategy.setOperationList( operations );
    int cnt = v.size();
    try
    {
      for( int i = 0; i < cnt; i++ )
      {
        TotalPageException t = (TotalPageException)getTotalPageElements().elementAt( i );
        if( t.getElement() != null )
        {
          // The marker is the TotalPage operation stored as custom parameter by
          // handleTotalPageException; if it is no longer in the list, for example because its page
          // was deleted, the element is skipped.
          int pos = mainOps.indexOf( t.getCustomParameter() );
          if( pos >= 0 )
          {
            // replace marker operation with output operations created
            // currently
            t.write( pageNr );
            // remove marker tag
            mainOps.remove( pos );
            // add output operations
            mainOps.addAll( pos, operations );
            // Cleared so the next element starts with an empty list; the operations were already
            // copied into the main list.
            operations.clear();
            if( capabilities.needRowHeights() )
            {
              // if DrawText senses a change in the layout of a line, the height
              // may have changed after it has already been written to the document,
              // so the enclosing band must be reset and write its height again.
              do
              {
                // Walks backwards from the marker to the nearest StartBand; if none exists before
                // it, the loop stops at index zero without resetting anything.
                if( pos < 0 )
                {
                  break;
                }
                DocumentOperation dop = mainOps.get( pos-- );
                if( dop instanceof StartBand )
                {
                  ( (StartBand)dop ).reset();
                  break; // stop at the enclosing band
                }
              }
              while( true );
            }
          }
        }
      }
    }
    catch( ArrayIndexOutOfBoundsException e )
    {
      // ignore
    }

    // The main list and the strategy's list are restored even when an
    // ArrayIndexOutOfBoundsException ended the loop early.
    operations = mainOps;
    strategy.setOperationList( operations );
    setRenderTotalPage( false );
  }

  /**
   * This renderer gives no reasonable symbolic value for a totalPage.
   * It produces a TotalPage operation in order to display the numeric total
   * page count at the end of the document.
   */
  @Override
  protected Object handleTotalPageException( Element tp, TotalPageException f ) throws ReportException
  {
    // Placeholder operation that is later replaced with the rendered output once the total page
    // count is known in writeTotalPageElements.
    TotalPage total = new TotalPage();
    operations.add( total );
    f.setCustomParameter( total );
    return null;
  }

  @Override
  protected RendererSavePoint getSavePointInstance()
  {
    return new RendererDocumentSavePoint();
  }

  @Override
  protected boolean restoreSavePointAllowed()
  {
    return true;
  }

  @Override
  protected void restoreSavePointImpl( RendererSavePoint savePoint )
  {
    RendererDocumentSavePoint save = (RendererDocumentSavePoint)savePoint;
    save.restoreSavePoint( operations );
    strategy.restoreSavePointImpl( save );
  }

  @Override
  protected void updateSavePointImpl( RendererSavePoint savePoint )
  {
    RendererDocumentSavePoint save = (RendererDocumentSavePoint)savePoint;
    save.updateSavePoint( operations );
    strategy.updateSavePointImpl( save );
  }

  /**
   * Resets the given section state and, after a written section, the strategy.
   * 
   * @param sc the section state
   * @param translateOffsets passed to the base implementation
   * @throws ReportException
   */
  @Override
  protected void resetSectionImpl( SectionState sc, boolean translateOffsets ) throws ReportException
  {
    super.resetSectionImpl( sc, translateOffsets );
    // The strategy is only reset if a section was written since the last reset; writeSectionImpl
    // sets the flag.
    if( resetSectionInit )
    {
      strategy.resetSectionImpl();
      resetSectionInit = false;
    }
  }

  /**
   * Set some variables after writeSection
   * 
   * @param section the written section
   */
  @Override
  protected void writeSectionFinish( Section section )
  {
    super.writeSectionFinish( section );
    resetSectionInit = false;
  }

  /**
   * Inserts the lines and boxes spanning multiple sections into the operations of the given section.
   */
  private void insertMultiSectionLines( StartSection startSection, List<DocumentOperation> sectionOps,
                                        @Nullable Section trailingSuppressedSection )
  {
    // Writers that support multi-section objects handle these lines themselves.
    if( capabilities.supportMSO() )
    {
      return;
    }
    int insertAt = -1;
    int horOffset = getReportProperties().getHorizontal();
    PaintLater paintLater = getPaintLater();
    int c = paintLater.size();
    for( int i = 0; i < c; i++ )
    {
      PaintLaterState paintLaterState = paintLater.get( i );
      AbstractLineElement line = paintLaterState.getElement();
      // Lines ending in the suppressed trailing section were already removed with that section.
      if( line.getEndSection() == trailingSuppressedSection )
      {
        // Section has already been removed
        continue;
      }
      if( !line.isMultiSectionElement() || paintLaterState.fromHighLevelToLow() )
      {
        // No need for handling single section lines or lines from high-group-levels
        continue;
      }
      // If the suppressed trailing section has type 1, only lines from sections of type 0 or 1 are
      // inserted.
      if( trailingSuppressedSection != null && trailingSuppressedSection.getType() == 1 )
      {
        int sectionType = ( (Section)line.getParent() ).getType();
        if( sectionType != 1 && sectionType != 0 )
        {
          continue;
        }
      }
      // calculate borders of element
      int layoutx = line.getX();
      int layouty = paintLaterState.getLastY();
      int width = line.getX2() - layoutx;
      // A negative last Y means the line has no recorded position on this page yet.
      if( layouty < 0 || paintLaterState.getLastY2() < 0 )
      {
        continue;
      }

      Section baseSection = (Section)line.getParent();
      int x = layoutx + ( baseSection.getX() - startSection.getX() );
      // Lines whose X falls outside the section width plus the horizontal offset are not drawn.
      if( x < 0 || x > startSection.getWidth() + horOffset )
      {
        continue;
      }

      int y;
      int height;
      boolean top;
      // A line starting inside this section begins at its Y and runs to the section bottom;
      // otherwise it covers the full section height and has no top border.
      if( layouty >= startSection.getY() )
      {
        // element starts in start section
        y = layouty - startSection.getY();
        height = startSection.getHeight() - y;
        top = true;
      }
      else
      {
        // element started in previous section
        y = 0;
        height = startSection.getHeight();
        top = false;
      }

      // Type 37 is drawn as a line and type 38 as a box; a fully transparent line colour is not
      // drawn.
      if( line.getType() == 37 )
      {
        Adornment ador = createAdornment( line );
        if( ColorUtils.getAlpha( ador.getBorderColor() ) != 0 )
        {
          DrawLine l = new DrawLine( x, y, width, height, ador );
          sectionOps.add( l );
        }
      }
      else if( line.getType() == 38 )
      {
        Adornment ador = createAdornment( line, top, false );
        String sHref = GeneralPropertiesUtils.evalHyperlinkURL( line );
        String toolTip = GeneralPropertiesUtils.evalToolTip( line );
        DrawBox ds = new DrawBox( x, y, width, height, ador, sHref, toolTip, true );
        paintLaterState.setLastStartBox( ds );
        // boxes are inserted directly after the start of the section, in their order
        if( insertAt < 0 )
        {
          insertAt = sectionOps.lastIndexOf( startSection );
        }
        insertAt++;
        sectionOps.add( insertAt, ds );
      }
    }
  }

  @Override
  protected void handleSuppressSection( SectionState section ) throws ReportException
  {
    strategy.handleSuppressSection();
    super.handleSuppressSection( section );
  }

  /**
   * write a section for the start of a section
   * <p>
   * 
   * @param sectionState the Section to start
   */
  @Override
  protected void writeSectionImpl( SectionState sectionState, int offset )
  {
    super.writeSectionImpl( sectionState, offset );
    strategy.writeSectionImpl( sectionState, offset );
    resetSectionInit = true;
  }

  @Override
  protected void writeSectionHeader( SectionState sectionState, int sectionIndex, int yOffset ) throws ReportException
  {
    strategy.writeSectionHeader( sectionState, sectionIndex, yOffset );
  }

  @Override
  protected void startMultiColumnHook( int leftMargin, int rightMargin, int rightMarginEffective )
  {
    strategy.startMultiColumnHook( leftMargin, rightMargin, rightMarginEffective );
  }

  @Override
  protected void endMultiColumnHook()
  {
    strategy.endMultiColumnHook();
  }

  /**
   * write the footer and frame for a section
   * <p>
   * 
   * @param sectionState the Section to start
   */
  @Override
  protected void writeSectionFooter( SectionState sectionState, int sectionType )
  {
    strategy.writeSectionFooter( sectionState, sectionType );
  }

  /**
   * @param chunk Text for one line
   * @param x x position
   * @param y y position
   * @param width width of a text line.
   */
  @Override
  protected void drawChunk( Chunk chunk, int x, int y, int width )
  {
    strategy.drawChunk( chunk, x, y, width );
  }

  /**
   * @param chunk a chunk of text
   * @param x x position
   * @param y y position
   * @param width width of a text line.
   */
  @Override
  public void handleTextChunk( TextChunk chunk, int x, int y, int width )
  {
    operations.add( new DrawChunk( chunk, x, y, width ) );
  }

  /**
   * write a box into result
   * <p>
   * 
   * @param elementX x-coordinate of the box
   * @param elementY y-coordinate of the box
   * @param elementWidth width of the box
   * @param elementHeight height of the box
   * @param line the line to write
   */
  @Override
  protected void writeBox( int elementX, int elementY, int elementWidth, int elementHeight, AbstractLineElement line,
                           boolean isInDetails ) throws ReportException
  {
    strategy.writeBox( elementX, elementY, elementWidth, elementHeight, line, isInDetails );
  }

  /**
   * paint elements that were not painted in the creation process because they might overlap with subreports
   * <p>
   */
  @Override
  protected void writePaintLater( @Nonnull final PaintLaterState line, final int xOffset, final int box_height, final int neededHeight,
                                  final int yOffset, @Nonnull final AbstractLineElement element ) throws ReportException
  {
    strategy.writePaintLater( line, xOffset, box_height, neededHeight, yOffset, element );
  }

  /**
   * write a chart
   * <p>
   * 
   * @param chart the chart to draw
   */
  @Override
  protected int writeChart( Chart2 chart )
  {
    Adornment ador = createAdornment( chart );
    String sHref = GeneralPropertiesUtils.evalHyperlinkURL( chart );
    String toolTipText = GeneralPropertiesUtils.evalToolTip( chart );

    try
    {
      // The chart is first drawn as vector graphics; on any failure it is drawn again into a pixel
      // image.
      BufferedGraphics2D gc = new BufferedGraphics2D( capabilities );
      Utils.drawChart( chart, gc );
      strategy.drawGraphics( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight(), ador, gc, sHref, toolTipText );
    }
    catch( Throwable ex )
    {
      getEngine().setErrorMsg( ex.getMessage() );
      BaseUtils.printStackTrace( ex );
      try
      {
        // fall back to a pixel image of the chart (twips / 15)
        BufferedImage image = new BufferedImage( chart.getWidth() / 15, chart.getHeight() / 15,
                                                 BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2D = image.createGraphics();
        Utils.drawChart( chart, g2D );
        g2D.dispose();
        Rectangle rect = new Rectangle( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight() );
        strategy.drawImage( image, null, null, imageCache, rect, rect, ador, sHref, toolTipText );
      }
      catch( ReportException e )
      {
        BaseUtils.printStackTrace( e );
      }
    }
    // Returns the bottom of the chart plus the bottom border thickness.
    return neededHeight( chart );
  }

  @Override
  protected int writeCrossTab( CrossTabState crossTabCache, int yOffset ) throws ReportException
  {
    strategy.beforeWriteCrossTab();
    if( capabilities.isSinglePage() )
    {
      // Single page writers cannot split a crosstab over pages, so wrapping is enabled instead.
      crossTabCache.getModel().getOptions().setWrapEnabled( true );
    }
    CrosstabPageWriter writer = new CrosstabPageWriter();
    int y = writer.writeCrossTab( crossTabCache, yOffset, this, this, new AdornmentProperties()
    {

      @Override
      public boolean isIgnoreCrosstabGridLineWidth()
      {
        return capabilities.ignoreCrosstabGridLineWidth();
      }

      @Override
      public boolean isMixBackgroundColor()
      {
        return spooler.supportsLayout( TableLayout.class );
      }

      @Override
      public int getBorderThickness( int borderStyle, boolean vertical )
      {
        return capabilities.getBorderThickness( borderStyle, vertical );
      }
    } );
    strategy.afterWriteCrossTab();
    return y;
  }

  @Override
  public CrosstabModelIterator createCrosstabModelIterator( CrossTab ct, CrosstabModel orgModel, AdornmentProperties adornmentHandler )
  {
    // Writers with a table layout get the crosstab as cells; all others get it drawn.
    if( spooler.supportsLayout( TableLayout.class ) )
    {
      return new CrosstabModelWriter( ct, orgModel, new RendererDocumentCrosstabWriter( this, adornmentHandler ) );
    }
    return new CrosstabModelDrawer( ct, orgModel, new RendererDocumentCrosstabDrawer( this ) );
  }

  /**
   * write a signature form
   * <p>
   * 
   * @param state the state of the signature form to write
   * @return the needed height of the signature form
   * @throws IllegalStateException if element is null
   * @throws ReportException
   */
  @Override
  protected int writeSignature( @Nonnull ElementState state ) throws IllegalStateException, ReportException
  {
    if( capabilities.isSupportsSignature() )
    {
      SignatureForm signature = (SignatureForm)state.getModel();
      Adornment ador = createAdornment( signature );
      CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
      // Without a certificate factory, nothing is written and 0 is returned.
      if( certificateFactory == null )
      {
        BaseUtils.error( "There is no certificate in configuration or the configured certificate is invalid." );
        return 0;
      }
      operations.add( new StartSignatureForm( signature.getX(), signature.getY(), signature.getWidth(), signature.getHeight(), ador,
                                              certificateFactory.getCertificateInfo( getEngine() ) ) );
      List<TextState> readableTextFields = SignatureFormUtils.toElements( signature, this );
      for( TextState fieldState : readableTextFields )
      {
        Element textElement = fieldState.getModel();
        SignatureFormUtils.autoScaleFont( textElement, this );
        strategy.writeFieldOrText( fieldState, textElement.getHeight(), null );
      }
      operations.add( EndSignatureForm.INSTANCE );
      // Returns the bottom of the signature form.
      return signature.getY() + signature.getHeight();
    }
    return 0;
  }

  /**
   * write a form field
   * <p>
   * 
   * @param state the state of the form field to write
   * @return the needed height of the form field
   * @throws ReportException
   */
  @Override
  protected int writeFormField( @Nonnull ElementState state ) throws ReportException
  {
    if( capabilities.isSupportsFormField() )
    {
      FormFieldElement formField = (FormFieldElement)state.getModel();
      Adornment ador = createAdornment( formField );
      List itemLabels = formField.getItemLabels();
      String[] formFieldItemLabels =
          itemLabels == null ? null : (String[])itemLabels.toArray( new String[itemLabels.size()] );
      // the item labels formula can replace the static item labels
      Object labelsByFormula = PropertiesUtils.evalObjectProperty( formField.getItemLabelsFormula(), formFieldItemLabels, null );
      // A null formula result clears the labels; a String array replaces them directly.
      if( labelsByFormula == null || labelsByFormula instanceof String[] )
      {
        formFieldItemLabels = (String[])labelsByFormula;
      }
      else
      {
        // the formula may return another array type or a single value
        if( labelsByFormula.getClass().isArray() )
        {
          // one label for each item
          Object[] items = (Object[])labelsByFormula;
          formFieldItemLabels = new String[items.length];
          for( int i = 0; i < formFieldItemLabels.length; i++ )
          {
            formFieldItemLabels[i] = toStringOrNull( items[i] );
          }
        }
        else
        {
          //Else create a Array with one item
          formFieldItemLabels = new String[]{ toStringOrNull( labelsByFormula ) };
        }
      }
      boolean canGrow = GeneralPropertiesUtils.evalCanGrow( formField );
      int height = formField.getHeight();
      int type = formField.getFormFieldType();
      FontContext fc = getFontContext( state, "" );
      if( canGrow )
      {
        // A growing form field may need more height to show its item labels.
        height = capabilities.getHeight( height, type, formFieldItemLabels, fc );
      }
      operations.add( new DrawFormField( formField.getX(),
                                         formField.getY(),
                                         formField.getWidth(),
                                         height,
                                         ador,
                                         type,
                                         formFieldItemLabels,
                                         fc,
                                         formField.getName() ) );
      return formField.getY() + height;
    }
    return 0;
  }

  @Nullable
  private String toStringOrNull( final Object obj )
  {
    return obj == null ? null : obj.toString();
  }

  @Override
  protected int writeInteractiveSorting( InteractiveSortingState interactiveSortingState ) throws ReportException
  {
    initBaseUrl();
    // Identity comparison is intended: NO_BASE_URL is the sentinel set by initBaseUrl.
    if( genericBaseURL == NO_BASE_URL )
    {
      return 0;
    }
    String baseURL = genericBaseURL + START_REORDER_URL + interactiveSortingState.getReorder( this );
    InteractiveSorting interactiveSorting = interactiveSortingState.getModel();
    final Adornment adornment = createAdornment( interactiveSorting );
    final String toolTipText = GeneralPropertiesUtils.evalToolTip( interactiveSorting );
    final DrawInteractiveSorting drawSorting = new DrawInteractiveSorting( interactiveSorting.getX(), interactiveSorting.getY(),
                                                                           interactiveSorting.getWidth(), interactiveSorting.getHeight(),
                                                                           adornment, baseURL, toolTipText, interactiveSortingState.getDown(),
                                                                           interactiveSortingState.isAlphaNumeric() );
    operations.add( drawSorting );
    return interactiveSorting.getY() + interactiveSorting.getHeight();
  }

  private int neededHeight( Element elem )
  {
    return neededHeight( (BorderProperties)elem, elem.getY(), elem.getHeight() );
  }

  /**
   * get the space needed after the element end
   * 
   * @param bp a BorderProperties instance
   * @param y the y-coordinate of the start
   * @param height the height of the element
   * @return the space needed for frame
   */
  int neededHeight( BorderProperties bp, int y, int height )
  {
    int bdrBottom = BorderPropertiesUtils.evalBdrStyleBottom( bp );
    boolean dropShadow = BorderPropertiesUtils.evalDropShadow( bp );
    // The drop shadow flag is passed where a vertical flag is expected, so a shadow can change the
    // thickness added below.
    return y + height + capabilities.getBorderThickness( bdrBottom, dropShadow );
  }

  /**
   * Create adornment from the passed bp.
   */
  @Nonnull
  Adornment createAdornment( @Nonnull BorderProperties bp )
  {
    return createAdornment( bp, true, true );
  }

  @Nonnull
  Adornment createAdornment( @Nonnull BorderProperties bp, boolean top, boolean bottom )
  {
    int bdrTop = top ? BorderPropertiesUtils.evalBdrStyleTop( bp ) : 0;
    int bdrBottom = bottom ? BorderPropertiesUtils.evalBdrStyleBottom( bp ) : 0;
    int bdrLeft = BorderPropertiesUtils.evalBdrStyleLeft( bp );
    int bdrRight = BorderPropertiesUtils.evalBdrStyleRight( bp );
    int bdrWidth = BorderPropertiesUtils.getLineWidth( bp );
    int borderColor = BorderPropertiesUtils.evalForeColor( bp );
    int backColor = BorderPropertiesUtils.evalBackColor( bp );
    int dropShadow = BorderPropertiesUtils.evalDropShadow( bp ) ? 1 : 0;
    int cornerRadiusX = 0;
    int cornerRadiusY = 0;
    // The top and bottom flags of a box, for example both included gives 3.
    int openedSides = 0; // 1 if the top side is included, plus 2 if the bottom side is included
    if( bp instanceof Box )
    {
      cornerRadiusX = ( (Box)bp ).getCornerEllipseWidth();
      cornerRadiusY = ( (Box)bp ).getCornerEllipseHeight();
      if( top )
      {
        openedSides += 1;
      }
      if( bottom )
      {
        openedSides += 2;
      }

      // The drop shadow value encodes which sides of a split box are present: 5 top only, 6
      // neither, 7 bottom only; 1 stays for both.
      if( dropShadow == 1 )
      {
        if( top )
        {
          if( !bottom )
          {
            dropShadow = 5;
          }
        }
        else
        {
          if( bottom )
          {
            dropShadow = 7;
          }
          else
          {
            dropShadow = 6;
          }
        }
      }
    }
    return new Adornment( bdrTop, bdrLeft, bdrBottom, bdrRight, bdrWidth, borderColor, backColor, dropShadow,
                          cornerRadiusX, cornerRadiusY, openedSides );
  }

  int writeFieldOrText( ElementState<? extends Element> state, int anchorY, StartCell startCell ) throws ReportException
  {
    return strategy.writeFieldOrText( state, anchorY, startCell );
  }

  /**
   * write a field
   * <p>
   * 
   * @param field the field to write
   * @return the needed height of the field
   * @throws ReportException
   */
  @Override
  protected int writeField( FieldElementState field, int anchorY ) throws ReportException
  {
    return writeField( field, anchorY, null );
  }

  int writeField( FieldElementState field, int anchorY, StartCell startCell ) throws ReportException
  {
    return strategy.writeField( field, anchorY, startCell );
  }

  @Nonnull
  FontContext getFontContext( ElementState state, String text ) throws ReportException
  {
    // The font context is computed once per element state and cached there.
    FontContext fc = state.getFontContext();
    if( fc == null )
    {
      AbstractFontElement field = (AbstractFontElement)state.getModel();
      int style = FontPropertiesUtils.evalFontStyle( field );
      FontLayout fl = capabilities.getFontLayout( FontPropertiesUtils.evalFontName( field ), style,
                                                  FontPropertiesUtils.evalFontSizeTwips( field ), text );
      fc = new FontContext( fl, FontPropertiesUtils.evalFontColor( field ), style );
      state.setFontContext( fc );
    }
    return fc;
  }

  /**
   * write the label
   * <p>
   * 
   * @param label the text to write
   * @return the needed height of the label
   * @throws ReportException
   */
  @Override
  protected int writeLabel( TextState label, int anchorY ) throws ReportException
  {
    return writeFieldOrText( label, anchorY, null );
  }

  /**
   * writes a line into the document
   * 
   * @param elementX x-coordinate of the line
   * @param elementY y-coordinate of the line
   * @param elementWidth width of the line
   * @param elementHeight height of the line
   * @param line the LineElemet to write
   * @param forceHorizontal if true, only a horizontal line is painted
   */
  @Override
  protected void writeLine( int elementX, int elementY, int elementWidth, int elementHeight, Line line,
                            boolean forceHorizontal )
  {
    strategy.writeLine( elementX, elementY, elementWidth, elementHeight, line, forceHorizontal );
  }

  /**
   * draw image in blob
   * <p>
   * 
   * @param picture the PictureState of the blob to write
   * @return height needed for bottom frame of picture
   * @throws ReportException
   */
  @Override
  protected int writeBlob( PictureState picture, int yOffset ) throws ReportException
  {
    AbstractPictureElement we = picture.getModel();
    Decoder dec = picture.getDecoder();
    if( dec == null )
    {
      Object data = null;
      try
      {
        // A failing field read is treated as missing data, which ends with 0 if no decoder is
        // found.
        data = getDataProvider().getFieldValueByField( false, we.getField() );
      }
      catch( ReportException e )
      {
        // no data
      }
      dec = DecoderFactory.getDecoder( data );
      if( dec == null )
      {
        return 0;
      }
    }
    if( dec instanceof Decoder2 )
    {
      return writeDecoder2Picture( picture, yOffset, we, (Decoder2)dec );
    }
    // Element sizes are twips; dividing by 15 gives pixels.
    Image img = dec.getImage( we.getWidth() / 15, we.getHeight() / 15 );
    if( img == null )
    {
      String msg = Msg.getMsg( ErrorCode.UnknownBlobData.name() );
      img = DecoderFactory.getErrorImage( msg, we.getWidth() / 15, we.getHeight() / 15 );
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( msg );
      }
    }
    return writePicture( picture, img, dec, false );
  }

  private int writeDecoder2Picture( PictureState picture, int height, final AbstractPictureElement we, Decoder2 dec )
  {
    Adornment adornment = createAdornment( we );
    int x = we.getX();
    int y = we.getY();
    int w = we.getWidth();
    int h = we.getHeight();
    String sHref = GeneralPropertiesUtils.evalHyperlinkURL( we );
    String toolTipText = GeneralPropertiesUtils.evalToolTip( we );
    int drawnHeight;
    boolean finished;
    // Draws the picture in parts until the decoder is finished, nothing more is drawn, or the
    // remaining height is used up.
    do
    {
      BufferedGraphics2D gc = new BufferedGraphics2D( capabilities );
      gc.setDeviceClip( new Rectangle( w, h ) );
      ( (Section)we.getParent() ).getWidth();
      Point p = dec.draw( gc, we, ( (Section)we.getParent() ).getWidth() - x, height );
      int pw = p.x;
      drawnHeight = p.y;
      if( pw > 0 && drawnHeight > 0 )
      {
        strategy.drawGraphics( x, y, pw, drawnHeight, adornment, gc, sHref, toolTipText );
      }
      y += drawnHeight;
      height -= drawnHeight;
      finished = dec.isFinished();
    }
    while( !finished && drawnHeight > 0 && drawnHeight < height );
    // An unfinished decoder is kept in the state so drawing continues on the next page; a finished
    // one is reset and removed.
    Hack.setWriteFinish( we, finished );
    if( finished )
    {
      picture.setDecoder( null );
      dec.reset();
    }
    else
    {
      picture.setDecoder( dec );
    }
    // Returns the Y below the last drawn part.
    return y;
  }

  /**
   * draw scaled picture (File attached).
   * 
   * @param picture the PictureState of the picture to write
   * @return height needed for bottom frame of picture
   * @throws ReportException
   */
  @Override
  protected int writePicture( PictureState picture, int yOffset ) throws ReportException
  {
    AbstractPictureElement we = picture.getModel();
    Decoder dec = picture.createDecoder();
    if( dec == null )
    {
      if( BaseUtils.isWarning() )
      {
        BaseUtils.warning( "Could not create decoder for picture " + picture.getModel() );
      }
      dec = new ErrDecoder( null, 0, 0, ErrorCode.UnknownImage );
    }
    if( dec instanceof Decoder2 )
    {
      return writeDecoder2Picture( picture, yOffset, we, (Decoder2)dec );
    }
    Image img = PicturePropertiesUtils.getImage( dec, we.getWidth(), we.getHeight() );
    return writePicture( picture, img, dec, picture.isDynamicImageLocation() );
  }

  private int writePicture( PictureState picture, Image image, Decoder dec, boolean bDynamicLocation )
                                                                                                         throws ReportException
  {
    byte[] imageData = null;
    AbstractPictureElement we = picture.getModel();
    picture.setDecoder( dec );

    Rectangle dstRect = new Rectangle( we.getX(), we.getY(), we.getWidth(), we.getHeight() );

    Image croppedImage = PicturePropertiesUtils.cropImage( image, we );

    Rectangle rcClip = PicturePropertiesUtils.prepareImage( picture, croppedImage, dstRect );
    // The clip rectangle is limited to the element rectangle.
    rcClip.x = Math.max( rcClip.x, dstRect.x );
    rcClip.y = Math.max( rcClip.y, dstRect.y );
    rcClip.width = Math.min( rcClip.width, dstRect.width );
    rcClip.height = Math.min( rcClip.height, dstRect.height );

    Image adjustedImage = clipPageOverhang( croppedImage, dstRect, rcClip );

    final Adornment ador = createAdornment( we );
    String sHref = GeneralPropertiesUtils.evalHyperlinkURL( we );
    String toolTipText = GeneralPropertiesUtils.evalToolTip( we );
    // Images smaller than 15 twips, one pixel, in either direction are not drawn as image; only
    // their adornment is drawn if back and border colour are set.
    if( adjustedImage != null && dstRect.width >= 15 && dstRect.height >= 15 )
    {
      // Scaling options 0 and 6, and growing elements, keep the full image; all others are cropped
      // to the visible view port.
      final boolean bViewPort = we.getScalingOption() != 0
          && we.getScalingOption() != 6 && !GeneralPropertiesUtils.evalCanGrow( we );
      if( bViewPort )
      {
        adjustedImage = PicturePropertiesUtils.cropImageToViewPort( adjustedImage,
                                                                    (int)Math.round(dstRect.width / picture.getWidthRenderingFactor() / 15.0),
                                                                    (int)Math.round(dstRect.height / picture.getHeightRenderingFactor() / 15.0),
                                                                    GeneralPropertiesUtils.evalHorAlign( we ),
                                                                    PicturePropertiesUtils.evalVerticalAlign( we ) );
      }
      // the original data can only be used if the image was not changed
      if( dec instanceof GifJpegDecoder && adjustedImage == image && !bDynamicLocation )
      {
        imageData = dec.getBuffer();
      }
      strategy.drawImage( adjustedImage, imageData, PicturePropertiesUtils.evalImageKey( we ), imageCache, dstRect, rcClip,
                          ador, sHref, toolTipText );
    }
    else
    {
      if( ador.getBackColor() != -1 && ador.getBorderColor() != -1 )
      {
        strategy.drawImage( adjustedImage, null, null, imageCache, dstRect, rcClip, ador,
                            sHref, toolTipText );
      }
    }
    picture.setDecoder( null );
    return neededHeight( we );
  }

  /**
   * Returns a graphics context into which the destination document can draw, or null if the
   * destination document doesn't allow it.
   */
  @Override
  protected Graphics2D getGraphics()
  {
    if( !supportsGraphics2D() )
    {
      return null;
    }
    BufferedGraphics2D gc = new BufferedGraphics2D( capabilities );
    // The bounds are set later by writeJavaBeanImpl through strategy.setBounds.
    drawGraphics = new DrawGraphics( -1, -1, -1, -1, null, gc, null, null );
    operations.add( drawGraphics );
    return gc;
  }

  @Override
  public Graphics2D getGraphics2D( Element parent, int type )
  {
    return getGraphics();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean supportsGraphics2D()
  {
    return capabilities.supportsGraphics2D();
  }

  @Override
  protected void writeSubReportInit( RendererDocument subRenderer, Subreport subreport )
  {
    super.writeSubReportInit( subRenderer, subreport );
    strategy.writeSubreportStart( subreport );
  }

  /**
   * write a subreport into a box
   * <p>
   * 
   * @param subReportEngine the renderer of the subreport
   * @param subreport the report to write
   * @param offsetY the y-offset of the subreport
   * @param hasDefinedCalcs true, if the subreport has defined calc fields and renders layer by layer
   * @param bytes data from an serialisation
   * @throws ReportException
   */
  @Override
  protected void writeSubReportImpl( RendererBase subReportEngine, Subreport subreport, int offsetY, boolean hasDefinedCalcs,
                                     byte[] bytes ) throws ReportException
  {
    if( subreport.isOnDemand() )
    {
      Text text = getSubreportOnDemandLabel( subreport );
      initBaseUrl();
      if( genericBaseURL == NO_BASE_URL )
      {
        // no URI disable and set tooltip
        text.setHyperlinkUrl( null );
        text.setToolTipsText( Msg.getMsg( "NoSubReportLink" ) );
      }
      else
      {
        String postFix = "";
        if( subreport.getOnDemandTabLabel() != null )
        {
          String tabLabel = PropertiesUtils.evalStringProperty( subreport.getOnDemandTabLabel(), null, null );
          if( tabLabel != null && !tabLabel.isEmpty() )
          {
            postFix = "&tabname=" + tabLabel;
          }
        }
        text.setHyperlinkUrl( genericBaseURL + START_ONDEMAND_URL + subreport.getHyperlinkUrl() + postFix );
        text.setToolTipsText( GeneralPropertiesUtils.evalToolTip( subreport ) );
      }
      // The on demand label is written like a normal text label in place of the subreport.
      writeLabel( new TextState( null, text ), subreport.getHeight() );
    }
    else
    {
      strategy.writeSubreportFinish( offsetY );
    }
  }

  private void initBaseUrl() throws ReportException
  {
    // The base URL is computed once; NO_BASE_URL marks that no links can be created.
    if( genericBaseURL == null )
    {
      Properties engineProperties = getEngine().getUserProperties();
      if( engineProperties != null )
      {
        // base URL for subreport on demand and interactive sorting links
        String serverURL = engineProperties.getProperty( "http_server_port" );
        // No links are created for an export command or without a server address.
        if( serverURL != null && !"export".equals( engineProperties.get( "cmd" ) ) )
        {
          if( capabilities.needAbsoluteHyperlink() )
          {
            genericBaseURL = serverURL + engineProperties.getProperty( "application_context", "" )
                + engineProperties.getProperty( "context", "/" );
          }
          else
          {
            genericBaseURL = "";
          }
          // The copy is changed so the user properties stay unchanged.
          Properties baseURI = (Properties)engineProperties.clone();
          baseURI.remove( "export_fmt" );
          baseURI.remove( "reorder" ); // reorder is appended for each sorting element
          genericBaseURL =
              genericBaseURL + "?init=" + writerFactory.getFormat() + "&" + ReportKeyFactory.getRelevantParamsNoSort( baseURI );
        }
        else
        {
          genericBaseURL = NO_BASE_URL;
        }
      }
      else
      {
        genericBaseURL = NO_BASE_URL;
      }
    }
  }

  /**
   * break a subreport at the current writing position.
   * @param subRendererDocument the renderer of the subreport
   * @param subreport the report object definition
   */
  @Override
  protected void breakSubreport( RendererBase subRendererDocument, Subreport subreport )
  {
    strategy.breakSubreport();
  }

  /**
   * write a JavaBean into a box
   * <p>
   * 
   * @param javaBean the JavaBean to write
   */
  @Override
  protected void writeJavaBeanImpl( JavaBean javaBean )
  {
    if( !supportsGraphics2D() )
    {
      return;
    }
    super.writeJavaBeanImpl( javaBean );
    strategy.setBounds( drawGraphics, javaBean, javaBean.getHeight() );
    // Reset so that a later JavaBean without a graphics operation is not bound to this one.
    drawGraphics = null; // reset this, so next not found will be reported as
    // error
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isFixedCurrencySupported()
  {
    return !spooler.supportsValues();
  }

  /**
   * Forward call to the exporter
   * 
   * @return true if the writer supports a group tree
   */
  @Override
  public boolean isSupportsGroupTree()
  {
    return capabilities.isSupportsGroupTree();
  }

  /**
   * Forward call to the exporter
   * 
   * @param groupTree The group tree node
   */
  @Override
  protected void writeGroupTreeHeader( GroupTreeNode groupTree )
  {
    operations.add( new StartGroup( groupTree ) );
  }

  /**
   * Forward call to the exporter
   */
  @Override
  protected void writeGroupTreeFooter()
  {
    int index = operations.size();
    // The group end is put before a trailing EndPage so it belongs to the page that contains the
    // group.
    if( index > 0 && operations.get( index - 1 ) == EndPage.INSTANCE )
    {
      index--;
    }
    operations.add( index, EndGroup.INSTANCE );
  }

  public void setCellDistribution( @Nullable CellDistribution cellDistribution )
  {
    this.cellDistribution = cellDistribution;
  }

  @Nullable
  public CellDistribution getCellDistribution()
  {
    return cellDistribution;
  }

  void addOperation( DocumentOperation op )
  {
    operations.add( op );
  }

  @Override
  protected void writeWaterMarkBeforePage( MemoryStream page ) throws ReportException
  {
    if( capabilities.writeLicenseWaterMarkBeforePage() )
    {
      // This calls the after-page method of the base class because the watermark must be written
      // before the page when the writer asks for it.
      super.writeWaterMarkAfterPage( page );
    }
  }

  @Override
  protected void writeWaterMarkAfterPage( MemoryStream page ) throws ReportException
  {
    if( !capabilities.writeLicenseWaterMarkBeforePage() )
    {
      super.writeWaterMarkAfterPage( page );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FontLayout getFontLayout( String name, int style, int sizeTwips, String text ) throws ReportException
  {
    return capabilities.getFontLayout( name, style, sizeTwips, text );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean usesFractionalMetricsForHTML()
  {
    return capabilities.usesFractionalMetricsForHTML();
  }

  WriterCapabilities getCapabilities()
  {
    return capabilities;
  }

  @Override
  protected void writeRepeatGroupHeaders( int xPos, int yPos, boolean from ) throws ReportException
  {
    super.writeRepeatGroupHeaders( xPos, yPos, from );
    if( spooler.supportsLayout( StyledLayout.class ) )
    {
      operations.add( new RepeatGroupHeader() );
    }
  }

  @Override
  protected int getXOffset()
  {
    return super.getXOffset();
  }

  @Override
  protected int getYOffset()
  {
    return super.getYOffset();
  }

  @Override
  protected void setYOffset( int yOffset )
  {
    super.setYOffset( yOffset );
  }

  @Override
  protected PaintLater getPaintLater()
  {
    return super.getPaintLater();
  }

  /**
   * bypass the strategy and call {@link RendererBase#writePaintLater(PaintLaterState, int, int, int, int, AbstractLineElement)}
   */
  protected void superWritePaintLater( final @Nonnull PaintLaterState line, final int xOffset, final int box_height,
                                              final int neededHeight, final int yOffset,
                                              final @Nonnull AbstractLineElement element ) throws ReportException
  {
    super.writePaintLater( line, xOffset, box_height, neededHeight, yOffset, element );
  }

  public void setBundlePosition( boolean isFirstInBundle, boolean isLastInBundle )
  {
    // Stored negated so the default false values mean a single report that is first and last.
    this.isNotFirstInBundle = !isFirstInBundle;
    this.isNotLastInBundle = !isLastInBundle;
  }

}
