package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DifferenceImageCache;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.structure.PdfcStructureProvider;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.VersionData;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Paints the complete output for printing or export on a Graphics2D.
 */
@InternalApi
public class PrintPainter
{

  public final static byte PAINT_LEFT  = 1;

  public final static byte PAINT_RIGHT = 2;

  /**
   * Bit union of both sides (1 | 2 = 3); updatePageMetrics tests single sides with a bitwise and.
   */
  public final static byte PAINT_BOTH  = PAINT_LEFT + PAINT_RIGHT;

  private Painter painter;

  @Nonnull
  private ScrollController scrollController;

  private PrintViewInfoProvider viewInfoProvider;

  private DifferenceImageCache imageCache;

  @Nonnull
  private ResultModel model;

  /**
   * -1 means the layout must be recomputed. setPaintSides, setPaintOverlap and
   * setScaleToFitPageHeight reset it, and isDataChanged reports it.
   */
  private double totalHeight = -1, contentWidth, scale;

  private boolean exportMode = true;

  private int pageDrawHeight, pageDrawWidth;

  private int pageCount;

  /**
   * Tallest page on either side, including placeholder pages; set to -1 before each layout.
   */
  private double maxPageHeight;

  public static final int GAP_BETWEEN_PAGES = 30;

  private boolean showHeader = true;

  private boolean showFooter = true;

  private boolean scaleToPageHeight = false;

  private boolean autoPageSize = false;

  private Color backgroundColor = Color.white;

  private byte paintSides = PAINT_BOTH;

  private boolean paintOverlap = false;

  private float overlapAlpha = 0;

  /**
   * Set by print before painting, and read by the view position methods.
   */
  private int currentPage;

  /**
   * Built only when calculatePages uses full paint; null otherwise.
   */
  private List<PagePair> pageList;

  private String footerText;

  private FontRenderContext fontRenderContext;

  private Font footerFont = new Font( "Serif", Font.PLAIN, 10 );

  /**
   * -1 while a footer text still needs to be measured.
   */
  private int footerHeight = 0;

  /**
   * null lets the license decide on the next print.
   */
  private Boolean trialWatermark = null;

  /**
   * Set whether a trial watermark is painted. If null, the current license decides on printing.
   * 
   * @param trialWatermark true to draw a watermark, false to not draw a watermark
   */
  public void setTrialWatermark( Boolean trialWatermark )
  {
    this.trialWatermark = trialWatermark;
  }

  /**
   * Supplies the painter with view positions, gaps and offsets for the print layout. Bounds and
   * gaps are kept in unscaled layout units.
   */
  private class PrintViewInfoProvider implements IViewInfoProvider
  {
    /**
     * Cumulative gap in front of each page index, per side.
     */
    private Pair<int[]> pageGaps;

    /**
     * Top and bottom of each page in pairs, ascending, as required by Arrays.binarySearch.
     */
    private int[] leftBounds;

    private int[] rightBounds;

    /** Maximum widths of the real pages on each side. */
    private int maxLeftWidth = 0, maxRightWidth = 0;

    @Override
    public double getViewScale()
    {
      return scale;
    }

    @Override
    public ViewInfo computeCurrentViewPosition( boolean left )
    {
      // Side by side, each side uses its widest real page, scaled; otherwise the whole draw width
      // is used.
      int width = paintSides == PAINT_BOTH ? (int)( ( left ? maxLeftWidth : maxRightWidth ) * scale ) : pageDrawWidth;
      if( scaleToPageHeight )
      {
        if( autoPageSize && pageList != null )
        {
          // There is one output page per PagePair, so currentPage indexes pageList.
          PagePair pg = pageList.get( currentPage );
          int y = left ? pg.leftY : pg.rightY;
          ResultPage page = left ? pg.leftPage : pg.rightPage;
          // A missing left page borrows the right page's width; a missing right page keeps the
          // column width.
          if( page == null && left )
            page = pg.rightPage;
          if( page != null )
            width = (int)Math.round( page.getWidth() * scale );
          return new ViewInfo( 0, (int)( y * scale ), width, (int)Math.round( pg.height * scale ), 0 );
        }
        else
        {
          int topBound;
          int bottomBound;
          if( autoPageSize )
          {
            // With auto page size each output page shows exactly one content page, whose top and
            // bottom sit at indices 2n and 2n + 1.
            topBound = left ? leftBounds[currentPage * 2] : rightBounds[currentPage * 2];
            bottomBound = left ? leftBounds[( currentPage * 2 ) + 1] : rightBounds[( currentPage * 2 ) + 1];
          }
          else
          {
            // With a fixed page size, output page n covers the slot from n to n + 1 times
            // maxPageHeight. With 842, page 2 spans 1684 to 2526.
            topBound = (int)Math.round( maxPageHeight * currentPage );
            bottomBound = (int)Math.round( maxPageHeight * ( 1 + currentPage ) );
          }
          // The last ViewInfo value is the top minus its adjustForGaps value, scaled.
          int y = (int)Math.round(
              ( topBound - adjustForGaps( topBound, left ) ) * scale );
          return new ViewInfo( 0, (int)Math.round( topBound * scale ), width,
                               (int)Math.round( ( bottomBound - topBound ) * scale ), y );
        }
      }
      else
      {
        // Without scaling to page height, pages are cut at pageDrawHeight in coordinates that are
        // already scaled.
        return new ViewInfo( 0, pageDrawHeight * currentPage, width, pageDrawHeight, 0 );
      }
    }

    /**
     * This gives a rectangle describing the current print range of the document
     * 
     * @param left true for left side selection
     * @return rectangle describing the available space
     */
    @Override
    public Rectangle computeCurrentDocumentPosition( boolean left )
    {
      // The scaled view is turned back into layout units before both edges are mapped to document
      // offsets; x and width stay 0.
      ViewInfo info = computeCurrentViewPosition( left );
      info.y = (int)( info.y / scale );
      info.height = (int)( info.height / scale );
      int topDocumentBound = findDocumentOffset( info.y, left );
      int bottomDocumentBound = findDocumentOffset( info.y + info.height, left );
      return new Rectangle( 0, topDocumentBound, 0, bottomDocumentBound - topDocumentBound );
    }

    /**
     * Maps a y position of the print layout to the y offset in the document.
     * 
     * @param y the y position in the print layout
     * @param left true for the left side
     * @return the document offset
     */
    private int findDocumentOffset( int y, boolean left )
    {
      int[] bounds = left ? leftBounds : rightBounds;
      // Bounds alternate between top and bottom per page: an even index is a page top and an odd
      // index a page bottom. Example with bounds {0, 100, 130, 230}: y 50 lies inside page 0 and
      // gives its offset plus 50; y 115 lies in the gap and maps to the top of page 1; y 300 lies
      // past the end and maps to the bottom of the last page.
      int idx = Arrays.binarySearch( bounds, y );
      int threshold = 0;
      boolean thresholdTop = true;
      if( idx < 0 )
      {
        // Turns binarySearch's -(insertion point) - 1 back into the insertion point.
        idx = -( idx + 1 );
        if( idx % 2 == 1 )
        {
          threshold = y - bounds[idx - 1];
        }
        else
        {
          if( idx >= bounds.length )
            thresholdTop = false;
          idx++;
        }
      }
      else
      {
        if( idx % 2 == 1 )
          thresholdTop = false;
      }

      // The clamp makes a position past the last bound resolve to the last page.
      int page = Math.min( idx / 2, model.getPageCount( left ) - 1 );
      ResultPage p = model.getPage( page, left );
      int height = thresholdTop ? 0 : p.getHeight();
      return p.getPageOffset() + height + threshold;
    }

    private int adjustForGaps( int y, boolean left )
    {
      if( paintSides != PAINT_BOTH && !paintOverlap )
        return y;

      int[] bounds = left ? leftBounds : rightBounds;

      int searchResult = Arrays.binarySearch( bounds, y );
      int idx = searchResult;
      // A searchResult of 0 (y on the first bound) and of -1 (y above it) both map to 0.
      if( searchResult <= 0 )
      {
        if( searchResult < -1 )
          idx = -( searchResult + 1 );
        else
          return 0;
      }

      int page = Math.min( idx / 2, pageGaps.get( left ).length - 1 );
      // An even insertion point means y falls between the bottom of one page and the top of the
      // next.
      boolean isOnGap = idx % 2 == 0 && searchResult < 0;

      if( isOnGap && !scaleToPageHeight )
      {
        // use the end of the previous page including the gap of the next page
        page = Math.min( page - 1, bounds.length / 2 - 1 );
        ResultPage p = model.getPage( page, left );
        if( p != null )
          return p.getPageOffset() + p.getHeight() + pageGaps.get( left )[page + 1];
      }
      return y;
    }

    @Override
    public int getPageGap( int pageIndex, boolean left )
    {
      int[] gaps = pageGaps.get( left );
      return pageIndex < gaps.length ? gaps[pageIndex] : 0;
    }

    private void computeLayout()
    {
      // Arrays are sized by the longer side, and getPage must return null past the shorter side's
      // end, which the loops below check.
      int pageCount = Math.max( model.getPageCount( true ), model.getPageCount( false ) );
      pageGaps = new Pair<>( new int[pageCount], new int[pageCount] );
      // maxPageHeight includes placeholder pages; the widths count only real pages.
      maxPageHeight = -1;
      maxLeftWidth = 0;
      maxRightWidth = 0;
      ResultPage p;
      for( int i = 0; i < model.getPageCount( true ); i++ )
      {
        p = model.getPage( i, true );
        maxPageHeight = Math.max( maxPageHeight, p.getHeight() );
        if( CollapsePagesModelData.isRealPage( p ) )
          maxLeftWidth = Math.max( maxLeftWidth, p.getWidth() );
      }
      for( int i = 0; i < model.getPageCount( false ); i++ )
      {
        p = model.getPage( i, false );
        maxPageHeight = Math.max( maxPageHeight, p.getHeight() );
        if( CollapsePagesModelData.isRealPage( p ) )
          maxRightWidth = Math.max( maxRightWidth, p.getWidth() );
      }
      Pair<int[]> offsets;
      int leftYCount = 0, rightYCount = 0, i = 0, j = 0, h;

      // calculate gap offsets
      if( paintSides == PAINT_BOTH )
      {
        // Starting offsets per page on each side; the loop below merges them.
        offsets = new PageAlignment( model ).computePageOffsets();

        int leftY = 0, rightY = 0; // not scaled
        while( i < model.getPageCount( true ) && j < model.getPageCount( false ) )
        {
          int lOffset = offsets.get( true )[i];
          int rOffset = offsets.get( false )[j];
          boolean increaseLeft = false, increaseRight = false;

          final ResultPage lPage = model.getPage( i, true );
          final ResultPage rPage = model.getPage( j, false );
          // Placeholder pages and non-positive heights add nothing to the running y; only the
          // offsets do.
          int leftPageHeight = CollapsePagesModelData.isRealPage( lPage ) && lPage.getHeight() > 0 ? lPage.getHeight() : 0;
          int rightPageHeight = CollapsePagesModelData.isRealPage( rPage ) && rPage.getHeight() > 0 ? rPage.getHeight() : 0;

          // If one side's current y lies at or below the other side's y plus its pending offset,
          // the gaps do not coincide. Then the side that is further up advances alone, or both
          // advance when they are level.
          if( leftY >= rightY + rOffset || rightY >= leftY + lOffset )
          {
            if( leftY == rightY )
            {
              increaseLeft = true;
              increaseRight = true;
            }
            else if( leftY < rightY )
            {
              increaseLeft = true;
            }
            else
            {
              increaseRight = true;
            }
          }
          else
          {
            // Gaps that coincide on both sides are merged: the smaller offset is subtracted from
            // the larger and set to zero, and only that side advances. Example: lOffset 50 and
            // rOffset 20 leave left with 30 and right with 0. The reduced left offset is read
            // again in the next round.
            if( lOffset > 0 && lOffset >= rOffset )
            {
              lOffset -= rOffset;
              rOffset = 0;
              increaseRight = true;
            }
            else if( rOffset > 0 && rOffset >= lOffset )
            {
              rOffset -= lOffset;
              lOffset = 0;
              increaseLeft = true;
            }
            else
            {
              increaseLeft = true;
              increaseRight = true;
            }
          }

          // The offsets are written back in place, so the bound and gap passes below see the
          // merged values.
          offsets.get( true )[i] = lOffset;
          offsets.get( false )[j] = rOffset;

          // advance by the real page heights
          if( increaseLeft )
          {
            leftY += leftPageHeight + lOffset;
            i++;
          }
          if( increaseRight )
          {
            rightY += rightPageHeight + rOffset;
            j++;
          }
        }

        if( scaleToPageHeight )
        {
          leftBounds = new int[pageCount * 2];
          rightBounds = new int[pageCount * 2];
          leftYCount = 0;
          rightYCount = 0;
          for( i = 0; i < pageCount; i++ )
          {
            ResultPage lPage = model.getPage( i, true );
            ResultPage rPage = model.getPage( i, false );
            if( lPage != null )
            {
              leftYCount += offsets.get( true )[i];
              leftBounds[i * 2] = leftYCount;
              leftYCount += Math.max( 0, lPage.getHeight() );
              leftBounds[( i * 2 ) + 1] = leftYCount;
            }
            if( rPage != null )
            {
              rightYCount += offsets.get( false )[i];
              rightBounds[i * 2] = rightYCount;
              rightYCount += Math.max( 0, rPage.getHeight() );
              rightBounds[( i * 2 ) + 1] = rightYCount;
            }
          }
          i = 0;
          j = 0;
          leftYCount = 0;
          rightYCount = 0;
          // The offsets are rebuilt from zero. Pages are paired by position, and a side without a
          // partner at a position gets a full maxPageHeight slot inserted instead.
          offsets = new Pair<>( new int[pageCount], new int[pageCount] );
          final int maxPages = Math.min( model.getPageCount( true ), model.getPageCount( false ) );

          // This only runs up to the smaller page count, so pages past it keep a zero offset. The
          // skip loops stop at a null page, so getPage must return null past the last page.
          while( i < maxPages && j < maxPages )
          {
            int lY = leftBounds[i * 2];
            int lYEnd = leftBounds[( i * 2 ) + 1];
            int rY = rightBounds[j * 2];
            int rYEnd = rightBounds[( j * 2 ) + 1];
            ResultPage lPage = model.getPage( i, true );
            ResultPage rPage = model.getPage( j, false );
            float gapToleranceFactor = 1.75F;
            // left starts above right and ends not more than 75% below right
            boolean totalOverlap = ( rY >= lY && ( rYEnd - lY ) <= gapToleranceFactor * ( lYEnd - lY ) ) ||
                                    // right starts above left and ends not more than 75% below left
                                    ( lY >= rY && ( lYEnd - rY ) <= gapToleranceFactor * ( rYEnd - rY ) ) ||
                                    // both pages are gap pages
                                    ( isGapPage( lPage ) && isGapPage( rPage ) );
            if( totalOverlap )
            {
              // When a left placeholder faces a right page followed by another placeholder, left
              // gets an empty slot and right advances past its zero-height pages.
              if( isGapPage( lPage ) && isGapPage( model.getPage( j + 1, false ) ) )
              {
                // insert empty block on left side
                int[] lo = offsets.get( true );
                // The compound assignment narrows the double to int and drops any fraction of
                // maxPageHeight.
                lo[i] += maxPageHeight;
                do
                {
                  j++;
                }
                while( ( rPage = model.getPage( j, false ) ) != null && rPage.getHeight() == 0 );
              }
              else if( isGapPage( rPage ) && isGapPage( model.getPage( i + 1, true ) ) )
              {
                int[] ro = offsets.get( false );
                ro[j] += maxPageHeight;
                do
                {
                  i++;
                }
                while( ( lPage = model.getPage( i, true ) ) != null && lPage.getHeight() == 0 );
              }
              else
              {
                do
                {
                  i++;
                }
                while( ( lPage = model.getPage( i, true ) ) != null && lPage.getHeight() == 0 );
                do
                {
                  j++;
                }
                while( ( rPage = model.getPage( j, false ) ) != null && rPage.getHeight() == 0 );
              }
            }
            else
            {
              // With no overlap, the side whose page starts lower is pushed down by one slot,
              // while the other side advances to its next non-empty page.
              if( rY > lY )
              {
                int[] ro = offsets.get( false );
                ro[j] += maxPageHeight;
                do
                {
                  i++;
                }
                while( ( lPage = model.getPage( i, true ) ) != null && lPage.getHeight() == 0 );
              }
              else
              {
                int[] lo = offsets.get( true );
                lo[i] += maxPageHeight;
                do
                {
                  j++;
                }
                while( ( rPage = model.getPage( j, false ) ) != null && rPage.getHeight() == 0 );
              }
            }
          }
        }
      }
      else
      {
        offsets = new Pair<>( new int[pageCount * 2], new int[pageCount * 2] );
      }

      int l = 0, r = 0;
      leftBounds = new int[pageCount * 2];
      rightBounds = new int[pageCount * 2];
      for( i = 0; i < pageCount; i++ )
      {
        int lPageGap = offsets.get( true )[i];
        int rPageGap = offsets.get( false )[i];
        int lAdditionalGap = 0;
        int rAdditionalGap = 0;
        // Each page is padded to maxPageHeight so every page fills an equal slot. The padding
        // moves this page's bounds down and is added to the next page's offset. Example:
        // maxPageHeight 842 and a page of 800 give 42. Pages must be handled in index order,
        // because round i writes offsets[i + 1] before round i + 1 reads it.
        if( scaleToPageHeight && ( !autoPageSize || paintSides == PAINT_BOTH ) )
        {
          ResultPage lPage = model.getPage( i, true );
          ResultPage rPage = model.getPage( i, false );
          int lPageHeight = lPage != null ? lPage.getHeight() : 0;
          int rPageHeight = rPage != null ? rPage.getHeight() : 0;

          // pad the left page to the maximum page height
          if( lPageHeight > 0 )
          {
            // add a page gap at the bottom of each page
            lAdditionalGap = (int)Math.ceil( maxPageHeight - lPageHeight );

            int[] lOffsets = offsets.get( true );
            if( lOffsets.length > i + 1 )
              lOffsets[i + 1] += lAdditionalGap;
          }

          // pad the right page to the maximum page height
          if( rPageHeight > 0 )
          {
            // add a page gap at the bottom of each page
            rAdditionalGap = (int)Math.ceil( maxPageHeight - rPageHeight );

            int[] rOffsets = offsets.get( false );
            if( rOffsets.length > i + 1 )
              rOffsets[i + 1] += rAdditionalGap;
          }
        }

        l += lPageGap;
        r += rPageGap;
        // pageGaps holds the running sum of offsets up to and including page i, plus one when full
        // paint is in use.
        pageGaps.get( true )[i] = l + ( needsFullPaint() ? 1 : 0 );
        pageGaps.get( false )[i] = r + ( needsFullPaint() ? 1 : 0 );

        ResultPage lPage = model.getPage( i, true );
        leftYCount += lPageGap;
        h = leftYCount;
        // Bounds are stored as [top, bottom] per page index in ascending order, which the binary
        // searches rely on. A missing page adds no height, so its top equals its bottom.
        leftBounds[i * 2] = h + lAdditionalGap;
        leftYCount += Math.max( 0, lPage != null ? lPage.getHeight() : 0 );
        leftBounds[( i * 2 ) + 1] = leftYCount + lAdditionalGap;

        ResultPage rPage = model.getPage( i, false );
        rightYCount += rPageGap;
        h = rightYCount;
        rightBounds[i * 2] = h + rAdditionalGap;
        rightYCount += Math.max( 0, rPage != null ? rPage.getHeight() : 0 );
        rightBounds[( i * 2 ) + 1] = rightYCount + rAdditionalGap;
      }
    }

    /**
     * Checks whether the page is a placeholder page (no real page) with a height.
     * 
     * @param p the page, can be null
     * @return true for a gap page
     */
    protected boolean isGapPage( ResultPage p )
    {
      return p != null && !CollapsePagesModelData.isRealPage( p ) && p.getHeight() > 0;
    }

    @Override
    public Rectangle updateMarkerRect( Rectangle drawArea, boolean left )
    {
      if( drawArea == null )
        return null;

      // getBounds returns a new Rectangle, so the caller's rectangle is not changed.
      drawArea = drawArea.getBounds();

      int y1 = drawArea.y;
      int y2 = drawArea.y + drawArea.height;

      Point posY1 = new Point( 1, y1 );
      Point posY2 = new Point( 1, y2 );

      int pageY1 = model.getPageAt( posY1, left ).getPageIndex();
      // Pages are looked up at x = 1. An area of zero height reuses the top page instead of a
      // second lookup.
      int pageY2 = drawArea.height > 0 ? model.getPageAt( posY2, left ).getPageIndex() : pageY1;

      int startPageGap = getPageGap( pageY1, left );
      int endPageGap = pageY2 != pageY1 ? getPageGap( pageY2, left ) : startPageGap;

      // The area is moved by the gaps above its first page and stretched by the gaps between its
      // first and last page, so a range that crosses pages still covers the same content.
      drawArea.y += startPageGap;
      drawArea.height += endPageGap - startPageGap;

      if( scale != 1 )
      {
        drawArea.x = (int)Math.round( drawArea.x * scale );
        drawArea.y = (int)Math.round( drawArea.y * scale );
        drawArea.width = (int)Math.round( drawArea.width * scale );
        drawArea.height = (int)Math.round( drawArea.height * scale );
      }

      return drawArea;
    }

    @Override
    public int getCenterOffset( int pageIndex, boolean left, boolean vertical )
    {
      // There is no centering for vertical offsets, negative indices, or a single side without
      // overlap. With auto page size each side fills its own page, so only the right side gets
      // half the gap.
      if( vertical || pageIndex < 0 || ( paintSides != PAINT_BOTH && !paintOverlap ) )
        return 0;
      else if( scaleToPageHeight && autoPageSize )
        return left ? 0 : GAP_BETWEEN_PAGES / 2;

      ResultPage page = model.getPage( pageIndex, left );
      double width = page.getWidth();
      // A narrower page is centered in its column, and the right column also includes the gap.
      // Example: column 600, page 500 and scale 0.5 give 25. Negative results are clamped to 0.
      double offset = left ? ( ( maxLeftWidth - width ) * scale / 2 ) : ( ( maxRightWidth + GAP_BETWEEN_PAGES - width )
                                                                          * scale / 2 );
      return Math.max( 0, (int)offset );
    }

  }

  /**
   * Holds the pages of both sides that are printed on one output page, together with their positions.
   */
  public static class PagePair
  {
    private ResultPage leftPage;

    private ResultPage rightPage;

    /** Y offset of the top edge of the left page in print painter coordinates */
    private int        leftY;

    /** Y offset of the top edge of the right page in print painter coordinates */
    private int        rightY;

    /** The common page height of the two pages of this pair */
    private int        height;

    /**
     * Creates a page pair.
     * 
     * @param leftPage the left page, can be null
     * @param rightPage the right page, can be null
     * @param leftY y offset of the left page
     * @param rightY y offset of the right page
     * @param height common page height
     */
    public PagePair( ResultPage leftPage, ResultPage rightPage, int leftY, int rightY, int height )
    {
      this.leftPage = leftPage;
      this.rightPage = rightPage;
      this.leftY = leftY;
      this.rightY = rightY;
      this.height = height;
    }

    @Override
    public String toString()
    {
      return ( leftPage != null ? "Page " + leftPage.getPageIndex() : "<none>" ) + " : "
             + ( rightPage != null ? "Page " + rightPage.getPageIndex() : "<none>" ) + " @ " + leftY + " : " + rightY;
    }

  }

  /**
   * Creates a print painter for the given model.
   * 
   * @param markerManager the marker manager
   * @param layerManager the scroll controller
   * @param model the result model
   * @param differenceImageCache the difference image cache
   */
  public PrintPainter( @Nonnull MarkerManager markerManager, @Nonnull ScrollController layerManager, @Nonnull ResultModel model,
                       DifferenceImageCache differenceImageCache )
  {
    scrollController = layerManager;
    this.model = model;
    this.imageCache = differenceImageCache;
    viewInfoProvider = new PrintViewInfoProvider();
    // The painter must exist before setSettings, which forwards the settings to it.
    painter = new Painter( viewInfoProvider, model, imageCache, markerManager, backgroundColor );
    setSettings( model.getSettings() );
    // check for a footer text, its height is calculated later
    footerText = ConfigurationManager.getInstance().getCurrent().get( PdfcStructureProvider.KEY_EXPORT_FOOTER );
    // -1 marks a footer text that still needs measuring; print refuses to run until calculatePages
    // has measured it.
    if( footerText != null && !footerText.isBlank() )
      footerHeight = -1;
  }

  private int measureWrappedTextHeight( int width, Font font, String text )
  {
    // This checks the footer text field rather than the text argument, so it returns 0 whenever
    // there is no footer text.
    if( footerText == null || footerText.isBlank() )
      return 0;
    AttributedString styledFooter = new AttributedString( text );
    styledFooter.addAttribute( TextAttribute.FONT, font );
    // Needs fontRenderContext, which calculatePages sets before the first call.
    LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( styledFooter.getIterator(), fontRenderContext );
    int startOfLine = 0;
    lineMeasurer.setPosition( startOfLine );
    int lines = 0;
    while( lineMeasurer.getPosition() < text.length() )
    {
      startOfLine = lineMeasurer.nextOffset( width );
      lines++;
      lineMeasurer.setPosition( startOfLine );
    }
    // Line count times one line height rounded up; 3 lines of 11.5 give 36.
    return lines * (int)Math.ceil( font.getLineMetrics( text, fontRenderContext ).getHeight() );
  }

  /**
   * Set the settings for this print painter.
   * 
   * @param settings the settings to apply
   */
  public void setSettings( Settings settings )
  {
    painter.setSettings( settings );
    showHeader = settings.isEnabled( Settings.EXPORT.HEADER );
    showFooter = settings.isEnabled( Settings.EXPORT.FOOTER );
    scaleToPageHeight = settings.isEnabled( Settings.EXPORT.SCALETOPAGEHEIGHT );
    autoPageSize = settings.isEnabled( Settings.EXPORT.AUTOPAGESSIZE );
    // Auto page size implies scaling to page height; the layout paths for auto size assume both
    // are set.
    if( autoPageSize )
      scaleToPageHeight = true;
  }

  /**
   * Set the scale. This is only valid if auto page size is set, otherwise the call is ignored. If the layout is not
   * calculated yet, it is calculated first.
   * 
   * @param scale the scale to use
   */
  public void setScale( double scale )
  {
    if( autoPageSize )
    {
      // If the layout is not computed yet, it is built first so the page metrics exist for this
      // scale.
      if( totalHeight < 0 )
      {
        viewInfoProvider.computeLayout();
        updatePageMetrics();
      }
      this.scale = scale;
    }
    else
      PDFCCore.LOGGER_PRESENTER.debug( "WARNING: setScale() was called on an export instance while no 'scale to fit' was set. This call is invalid and will be ignored." );
  }

  /**
   * Print a page on the given graphics and the given page index. The page number has to be in range 0..(number of pages - 1) as returned from
   * {@link #calculatePages(int, int, FontRenderContext)}. The header and footer of the page is painted as defined in the export settings.
   * 
   * @param g2 graphics to draw on
   * @param pageNr number of the page to print
   */
  public void print( @Nonnull Graphics2D g2, int pageNr )
  {
    // An empty model never gets a layout, so it may only print outside export mode. The footer
    // must be measured in every case.
    boolean emptyModel = !exportMode && model.isEmpty();
    if( ( totalHeight == -1 && !emptyModel ) || footerHeight < 0 )
      throw new IllegalStateException( "You must call calculatePages(int, int, FontRenderContext) before you can print!" );

    // The painter's sides are restored here, because paintOverlapPage may have narrowed them for
    // the previous page.
    painter.setPaintSides( paintSides );
    // The value is read from the license once and kept until the next calculatePages resets it.
    if( trialWatermark == null )
    {
      trialWatermark = PDFCLicenseChecker.getCurrentLicenseModel().isTrial();
    }
    // The watermark is painted before the content, and again after it unless the model is empty.
    paintTrialWatermark( g2 );
    if( model.isEmpty() )
    {
      // Paint empty record on the left side
      Rectangle bounds = new Rectangle( 0, pageNr * pageDrawHeight, pageDrawWidth, pageDrawHeight );
      painter.paintContent( g2, bounds, true, false );
      return;
    }
    else
    {
      currentPage = pageNr;

      // paint header and footer

      if( !model.isEmpty() )
      {
        paintHeader( g2 );
        paintFooter( g2, pageNr );
        if( showHeader )
          g2.translate( 0, 25 );
      }

      // Paint the page

      if( !paintOverlap && paintSides != PAINT_BOTH && scaleToPageHeight )
      {
        // The single-page path is used only for one side scaled to page height without overlap;
        // everything else goes side by side.
        paintSinglePage( g2, pageNr, scale );
      }
      else if( paintOverlap )
      {
        paintOverlapPage( g2, pageNr, scale, false );
      }
      else
      {
        paintSideBySide( g2, pageNr, scale, false );
      }

      if( showHeader || showFooter )
        g2.translate( 0, -25.0 / scale );
    }
    paintTrialWatermark( g2 );
  }

  /**
   * Returns the original content pages that are used for the given output page.
   * 
   * @param pageIndex the output page index to query
   * @return the original content pages or null
   */
  public Pair<ResultPage> getPages( int pageIndex )
  {
    // fixed-size page or one-side output, but still auto-size
    if( pageList == null )
    {
      // With auto page size and one side, output page n is content page n; zero-height pages have
      // no output.
      if( autoPageSize && paintSides != PAINT_BOTH )
      {
        boolean left = paintSides == PAINT_LEFT;
        ResultPage page = model.getPage( pageIndex, left );
        if( page.getHeight() == 0 )
          return null;

        return new Pair<>( left ? page : null, left ? null : page );
      }
      return null;
    }

    // pageList exists only when calculatePages used full paint.
    PagePair pp = pageList.get( pageIndex );
    return pp != null ? new Pair<ResultPage>( pp.leftPage, pp.rightPage ) : null;
  }

  /**
   * Build a list of page pairs for every page of the output, if both sides are painted and scaled to the page height.
   * 
   * @return the list of page pairs or null if not both sides are scaled to the page height.
   */
  private List<PagePair> buildPageList()
  {
    if( scaleToPageHeight && paintSides == PrintPainter.PAINT_BOTH )
    {
      List<PagePair> list = new ArrayList<PagePair>();
      int leftHeightSum = 0, rightHeightSum = 0;
      int pageCountLeft = 0, pageCountRight = 0;
      int pageWidth = 0;
      int pairLeftY = 0, pairRightY = 0;
      ResultPage left, right;
      while( true )
      {
        // Each side's start y is its summed page heights plus its cumulative gap from the layout.
        int startLeftY = leftHeightSum + viewInfoProvider.getPageGap( pageCountLeft, true );
        int startRightY = rightHeightSum + viewInfoProvider.getPageGap( pageCountRight, false );
        left = model.getPage( pageCountLeft, true );
        right = model.getPage( pageCountRight, false );
        // The loop ends once both sides are past their last page, which relies on getPage
        // returning null there.
        if( left == null && right == null )
          break;
        int leftHeight = left != null ? left.getHeight() : 0;
        int rightHeight = right != null ? right.getHeight() : 0;
        // A pair of zero-height pages produces no output page.
        if( leftHeight == 0 && rightHeight == 0 )
        {
          if( left != null )
            pageCountLeft++;
          if( right != null )
            pageCountRight++;
          continue;
        }
        pageWidth = left != null ? left.getWidth() : pageWidth > 0 ? pageWidth : right != null ? right.getWidth() : 0;
        int bottomLeft = startLeftY + leftHeight;
        int bottomRight = startRightY + rightHeight;
        int pageHeight = Math.max( leftHeight, rightHeight );
        // This is parsed as (left ends above the right start and left exists) or no right page.
        if( bottomLeft <= startRightY && left != null || right == null )
        {
          // only left page
          pairLeftY = startLeftY;
          list.add( new PagePair( left, null, pairLeftY, pairRightY, pageHeight ) );
          leftHeightSum += leftHeight;
          pageCountLeft++;
        }
        else if( bottomRight > startLeftY && left != null )
        {
          // both pages
          pairLeftY = startLeftY;
          pairRightY = startRightY;
          list.add( new PagePair( left, right, pairLeftY, pairRightY, pageHeight ) );
          rightHeightSum += rightHeight;
          leftHeightSum += leftHeight;
          pageCountLeft++;
          pageCountRight++;
        }
        else
        {
          // only right page
          pairRightY = startRightY;
          list.add( new PagePair( null, right, pairLeftY, pairRightY, pageHeight ) );
          rightHeightSum += rightHeight;
          pageCountRight++;
        }
        // Both pair positions advance by the tallest page of this pair, including on the side that
        // was left out.
        pairLeftY += pageHeight;
        pairRightY += pageHeight;
      }
      return list;
    }
    return null;
  }

  private void paintOverlapPage( Graphics2D g2, int pageNr, double scale, boolean minimap )
  {
    Rectangle maxBounds = new Rectangle( 0, pageNr * pageDrawHeight, pageDrawWidth, pageDrawHeight );

    // The band of the output page is shifted to the origin and clipped to it.
    g2.translate( 0, -maxBounds.y );
    final Rectangle clip = g2.getClipBounds();
    g2.setClip( clip == null ? maxBounds : clip.intersection( maxBounds ) );

    painter.paintBackground( g2, maxBounds );

    boolean fullPaint = needsFullPaint();

    // Alpha is set both on the wrapper and as the composite of g2.
    MasterAlphaGraphics alphaGraphics = new MasterAlphaGraphics( g2 );
    // The side with the smaller weight is painted first and the other on top. Below 0.5 the right
    // side goes first at overlapAlpha, then the left side at 1 - overlapAlpha.
    if( overlapAlpha < 0.5 )
    {
      // Only in export mode does the first pass get its own alpha; otherwise it uses the current
      // composite.
      if( exportMode )
      {
        alphaGraphics.setMasterAlpha( overlapAlpha );
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );
        // Below 0.1 the painter is limited to the left side. print resets the sides before the
        // next page.
        if( overlapAlpha < 0.1 )
          painter.setPaintSides( PrintPainter.PAINT_LEFT );
      }

      painter.paintContent( alphaGraphics, maxBounds, false, false, exportMode, fullPaint );

      alphaGraphics.setMasterAlpha( 1 - overlapAlpha );
      g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );

      painter.paintContent( alphaGraphics, maxBounds, true, false, exportMode, fullPaint );
    }
    else
    {
      if( exportMode )
      {
        alphaGraphics.setMasterAlpha( 1 - overlapAlpha );
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );
        if( overlapAlpha > 0.9 )
          painter.setPaintSides( PrintPainter.PAINT_RIGHT );
      }

      painter.paintContent( alphaGraphics, maxBounds, true, false, exportMode, fullPaint );

      alphaGraphics.setMasterAlpha( overlapAlpha );
      g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );

      painter.paintContent( alphaGraphics, maxBounds, false, false, exportMode, fullPaint );
    }

    g2.translate( 0, maxBounds.y );
  }

  private void paintSideBySide( Graphics2D g2, int pageNr, double scale, boolean minimap )
  {
    boolean[] leftBoolean;
    if( paintSides == PrintPainter.PAINT_LEFT )
      leftBoolean = new boolean[]{ true };
    else if( paintSides == PrintPainter.PAINT_BOTH )
      leftBoolean = new boolean[]{ true, false };
    else
      leftBoolean = new boolean[]{ false };

    AffineTransform oldTr = g2.getTransform();
    for( boolean left : leftBoolean )
    {
      IViewInfoProvider.ViewInfo viewInfo = viewInfoProvider.computeCurrentViewPosition( left );
      g2.translate( 0, -viewInfo.y );

      // Add half of the gap between the pages to the paint width.
      double gap = GAP_BETWEEN_PAGES * scale;
      // Each side gets half the gap, with the left half rounded down and the right half rounded
      // up. Example: scale 0.75 gives 22.5, so 11 and 12.
      viewInfo.width += (int)( left ? gap / 2 : Math.ceil( gap / 2 ) );

      // The outer left edge gets 2 extra units of clip, and the content is shifted 1 unit right.
      boolean extendBounds = left || paintSides == PAINT_RIGHT;
      Rectangle maxBounds = new Rectangle( viewInfo.x - ( extendBounds ? 2 : 0 ), viewInfo.y - 2, viewInfo.width + ( extendBounds ? 3 : 1 ),
                                           viewInfo.height + 3 );
      if( extendBounds )
        g2.translate( 1, 0 );

      final Rectangle clip = g2.getClipBounds();
      if( clip != null )
        g2.setClip( maxBounds.intersection( clip ) );
      else
        g2.setClip( maxBounds );

      painter.paintBackground( g2, viewInfo );
      painter.paintContent( g2, viewInfo, left, paintSides == PrintPainter.PAINT_BOTH, exportMode, true );

      // Restore the clip and y, then move right by this side's width so the next side starts after
      // it. The full transform is restored after the loop.
      g2.setClip( clip );
      g2.translate( 0, viewInfo.y );
      g2.translate( viewInfo.width, 0 );
    }

    g2.setTransform( oldTr );
  }

  private void paintSinglePage( Graphics2D g2, int pageNr, double scale )
  {
    boolean left = paintSides == PAINT_LEFT;
    AffineTransform oldTr = g2.getTransform();
    IViewInfoProvider.ViewInfo viewInfo = viewInfoProvider.computeCurrentViewPosition( left );
    g2.translate( 0, -viewInfo.y );

    Rectangle maxBounds = new Rectangle( viewInfo.x, viewInfo.y, viewInfo.width, viewInfo.height );
    final Rectangle clip = g2.getClipBounds();
    if( clip != null )
      g2.setClip( maxBounds.intersection( clip ) );
    else
      g2.setClip( maxBounds );

    painter.paintBackground( g2, viewInfo );
    painter.paintContent( g2, viewInfo, left, false, exportMode, needsFullPaint() );

    g2.setClip( clip );
    g2.setTransform( oldTr );
  }

  /**
   * Paints the header with the profile name and the file names.
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Path is only resolved to be printed to the output document in well formed form" )
  private void paintHeader( Graphics2D g2 )
  {
    if( showHeader )
    {
      g2.setColor( Color.black );
      g2.setFont( new Font( "Arial", Font.PLAIN, 10 ) ); //$NON-NLS-1$
      g2.setStroke( new BasicStroke( 0.2f ) );

      PdfSource file1 = model.getComparisonParameters().getFirstFile();
      PdfSource file2 = model.getComparisonParameters().getSecondFile();

      // file names
      String leftFileName, rightFileName;
      // Full paths allow telling same-named files apart by their folders; otherwise the plain
      // names are used.
      if( file1.getPath() != null && file2.getPath() != null )
      {
        String[] fileNames = getDisplayNames( new File( file1.getPath() ), new File( file2.getPath() ) );
        leftFileName = fileNames[0];
        rightFileName = fileNames[1];
      }
      else
      {
        leftFileName = file1.getName();
        rightFileName = file2.getName();
      }

      String header = Msg.getMsg( "Export.file.header.right", leftFileName, rightFileName ); //$NON-NLS-1$

      // profile info
      String profileText;
      String profileName;
      profileName = model.getComparisonParameters().getProfile().getString( "PROFIL_NAME" ); //$NON-NLS-1$

      if( profileName != null && !profileName.isEmpty() )
        profileText = Msg.getMsg( "Export.file.header.left", profileName );
      else
        profileText = Msg.getMsg( "Export.file.header.left.default" );

      int borderWidth = 2;
      g2.drawString( profileText, borderWidth,
          (int)g2.getFontMetrics().getStringBounds( profileText, g2 ).getHeight() );

      // The file header gets the width left beside the profile text and is right-aligned.
      header = truncateToWidth( header, g2, borderWidth, g2.getFontMetrics().stringWidth( profileText ) );
      int headerWidth = g2.getFontMetrics().stringWidth( header );

      int yPos = (int)g2.getFontMetrics().getStringBounds( header, g2 ).getHeight();
      g2.drawString( header, pageDrawWidth - borderWidth - headerWidth, yPos );
      g2.drawLine( 0, yPos + 5, pageDrawWidth, yPos + 5 );

    }
  }

  private String truncateToWidth( String input, Graphics2D g2, int borderWidth, int excludeWidth )
  {
    // Example: width 500, border 2 and profile text 120 give 500 - 4 - 120 - 5 = 371.
    int maxWidth = pageDrawWidth - 2 * borderWidth - excludeWidth - 5;

    while( true )
    {
      int width = g2.getFontMetrics().stringWidth( input );
      if( width <= maxWidth )
        return input;
      if( input.isEmpty() )
        return "";
      // One character is dropped per round and the text is measured again. A negative maxWidth
      // ends with an empty string.
      input = input.substring( 0, input.length() - 1 );
    }
  }

  /**
   * Return the pretty filename for the given pair of files
   */
  private static String[] getDisplayNames( File file1, File file2 )
  {
    if( !file1.getName().equals( file2.getName() ) )
      return new String[]{ file1.getName(), file2.getName() };

    int numberOfMatches = 0;
    File parent1 = file1.getParentFile();
    File parent2 = file2.getParentFile();

    // Climb while the folder names match; the first differing folder names the file. Example:
    // a/x/doc.pdf and b/x/doc.pdf give a/.../doc.pdf and b/.../doc.pdf with the platform
    // separator.
    while( parent1 != null && parent2 != null && parent1.getName().equals( parent2.getName() ) )
    {
      parent1 = parent1.getParentFile();
      parent2 = parent2.getParentFile();
      numberOfMatches++;
    }

    // One path ran out of folders without finding a difference, so the plain names are used.
    if( parent1 == null || parent2 == null )
      return new String[]{ file1.getName(), file2.getName() };

    String separator = File.separator;
    if( numberOfMatches > 0 )
    {
      separator += "..." + separator; //$NON-NLS-1$
    }

    return new String[]{ parent1.getName() + separator + file1.getName(), parent2.getName() + separator + file2.getName() };
  }

  /**
   * Paints the footer with the optional footer text, the page number and the print date.
   */
  private void paintFooter( Graphics2D g2, int pageNr )
  {
    if( showFooter )
    {
      g2.setColor( Color.black );
      g2.setFont( footerFont );
      g2.setStroke( new BasicStroke( 0.2f ) );
      // The line sits below the content band, plus 25 for the header and 5 units of spacing.
      int lineY = pageDrawHeight + ( showHeader ? 30 : 5 );
      g2.drawLine( 0, lineY, pageDrawWidth, lineY );
      int cursorY = lineY;
      FontMetrics fontMetrics = g2.getFontMetrics();

      cursorY += fontMetrics.getDescent();

      // Text wraps at pageDrawWidth - 4, the same width used when measuring footerHeight, so the
      // lines fit the reserved space.
      if( footerHeight > 0 )
      {
        AttributedString styledFooter = new AttributedString( footerText );
        styledFooter.addAttribute( TextAttribute.FONT, footerFont );
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( styledFooter.getIterator(), g2.getFontRenderContext() );
        // Wrap the footer text to the page width.
        int startOfLine = 0;
        int wrappingWidth = pageDrawWidth - 4;
        lineMeasurer.setPosition( 0 );
        while( lineMeasurer.getPosition() < footerText.length() )
        {
          int endOfLine = lineMeasurer.nextOffset( wrappingWidth );
          cursorY += fontMetrics.getAscent();
          String linePart = footerText.substring( startOfLine, endOfLine );
          g2.drawString( linePart, 2, cursorY );
          cursorY += fontMetrics.getDescent() + fontMetrics.getLeading();

          // Move to the next line.
          startOfLine = endOfLine;
          lineMeasurer.setPosition( endOfLine );

        }
      }

      cursorY += fontMetrics.getAscent();
      // page number
      String pageNbText = Msg.getMsg( "Export.file.footer.right", pageNr + 1, pageCount ); //$NON-NLS-1$
      int pageNbWidth = fontMetrics.stringWidth( pageNbText );
      g2.drawString( pageNbText, pageDrawWidth - 2 - pageNbWidth, cursorY );

      // date
      Date now = getPrintDate();
      String footerText = VersionData.getProductName() + " " + Msg.getMsg( "Export.file.footer.left", now ); //$NON-NLS-1$ //$NON-NLS-2$
      g2.drawString( footerText, 2, cursorY );
    }
  }

  /**
   * Called for every printed page, so each footer shows the time it was painted.
   */
  protected Date getPrintDate()
  {
    return new Date();
  }

  private void paintTrialWatermark( Graphics2D g2 )
  {
    // Skipped until a page width is known.
    if( Boolean.TRUE.equals( trialWatermark ) && pageDrawWidth > 0 )
    {
      // The watermark covers the whole printed page, including the header and footer bands.
      int pageDrawFull = pageDrawHeight + ( showHeader ? 25 : 0 ) + ( showFooter ? 25 + footerHeight : 0 );
      if( pageDrawFull <= 0 )
        return;
      AffineTransform oldTransform = g2.getTransform();
      Composite oldComp = g2.getComposite();
      Color oldColor = g2.getColor();
      Font oldFont = g2.getFont();

      g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.2f ) );
      g2.setColor( Color.GRAY );
      Font font = new Font( "Arial", Font.BOLD, 42 ); //$NON-NLS-1$
      g2.setFont( font );
      String str = "i-net PDFC Trial"; //$NON-NLS-1$
      final int Y_MARGIN = 150;
      final int X_MARGIN = 320;
      final double ANGLE = -Math.PI / 4;
      // The grid starts at -50 and runs past both edges so the rotated text also covers the
      // corners.
      for( int y = -50; y < pageDrawFull + 150; y += Y_MARGIN )
      {
        for( int x = -50; x < pageDrawWidth + X_MARGIN + 30; x += X_MARGIN )
        {
          // Reset from the saved transform each time so translations and rotations do not add up.
          g2.setTransform( oldTransform );
          g2.translate( x, y );
          g2.rotate( ANGLE );
          g2.drawString( str, 0, 0 );
        }
      }
      g2.setTransform( oldTransform );
      g2.setComposite( oldComp );
      g2.setColor( oldColor );
      g2.setFont( oldFont );
    }
  }

  /**
   * Called to calculate the pages size and return the total number of pages.
   *
   * @param pageWidth page width in points
   * @param pageHeight page height in points (without any margins!)
   * @param frc font render context
   * @return page count
   */
  public int calculatePages( int pageWidth, int pageHeight, @Nonnull FontRenderContext frc )
  {
    // Any value from setTrialWatermark is discarded here, so it has to be set after this call.
    trialWatermark = null;
    // An empty model gets no layout, and totalHeight stays unset.
    if( model.isEmpty() )
      return 0;

    fontRenderContext = frc;
    if( footerText != null && !footerText.isBlank() )
      footerHeight = measureWrappedTextHeight( pageWidth - 4, footerFont, footerText );
    else
      footerHeight = 0;
    // The layout comes first because updatePageMetrics reads the page gaps it fills.
    viewInfoProvider.computeLayout();
    updatePageMetrics();

    // This may turn off the header or footer on a short page; the returned height excludes them.
    pageHeight = setPageSize( pageWidth, pageHeight );

    boolean needsFullPaint = needsFullPaint();
    // contains the amount of additional free space required for painting the edges
    double freeSpace = ( needsFullPaint && frc.getFractionalMetricsHint() != RenderingHints.VALUE_FRACTIONALMETRICS_ON ) ? 1 : 0;
    if( freeSpace > 0 )
      freeSpace = paintSides != PAINT_BOTH ? 2 : 1;
    else if( needsFullPaint )
      freeSpace = 0.8;

    if( scaleToPageHeight )
    {
      float totalImageHeight = 0;
      if( paintSides == PAINT_BOTH || paintOverlap )
      {
        for( int i = 0; i < model.getPageCount( true ); i++ )
          totalImageHeight = Math.max( totalImageHeight, model.getPage( i, true ).getHeight() );

        for( int i = 0; i < model.getPageCount( false ); i++ )
          totalImageHeight = Math.max( totalImageHeight, model.getPage( i, false ).getHeight() );
      }
      else
      {
        for( int i = 0; i < model.getPageCount( paintSides == PAINT_LEFT ); i++ )
          totalImageHeight = Math.max( totalImageHeight, model.getPage( i, paintSides == PAINT_LEFT ).getHeight() );
      }
      // The tallest page is fitted to the page height, then scaled down further if the width would
      // overflow. Example: height 800, free space 1 and tallest page 842 give 0.949. Content 1237
      // wide then needs about 1175 on a 1000-wide page, so the scale becomes 999 / 1237 = 0.808.
      scale = ( pageHeight - freeSpace ) / totalImageHeight;
      double totalWidth = scale * contentWidth + freeSpace;
      if( totalWidth > pageWidth )
        scale = ( pageWidth - freeSpace ) / contentWidth;
    }
    else
    {
      scale = ( pageWidth - freeSpace ) / contentWidth;
    }
    if( needsFullPaint )
    {
      pageList = buildPageList();
      // Scaled to page height, the count is the number of maxPageHeight slots; otherwise it is the
      // scaled total height cut into page heights.
      pageCount = scaleToPageHeight ? (int)Math.ceil( totalHeight / maxPageHeight ) : (int)Math.ceil( ( scale * totalHeight ) / pageHeight );
    }
    else
    {
      pageList = null;
      int count = 0;
      boolean showLeft;
      if( paintSides != PAINT_BOTH )
      {
        showLeft = paintSides == PrintPainter.PAINT_LEFT;
      }
      else
      {
        showLeft = overlapAlpha < 0.5;
      }
      // Without full paint there is one output page per non-empty content page of the shown side.
      int maxPages = Math.max( getModel().getPageCount( true ), getModel().getPageCount( false ) );
      for( int i = maxPages; i >= 0; i-- )
      {
        ResultPage page = model.getPage( i, showLeft );
        if( page != null && page.getHeight() > 0 )
        {
          count++;
        }
      }
      pageCount = count;
    }
    return pageCount;
  }

  /**
   * Set page size except header/footer height.
   * 
   * @see #calculatePages(int, int, FontRenderContext)
   * @param pageWidth the new page width
   * @param pageHeight the new page height
   * @return the page height without header/footer space
   */
  public int setPageSize( int pageWidth, int pageHeight )
  {

    // Header and footer can only be turned off here; setSettings turns them on again.
    if( showHeader )
      showHeader = pageHeight >= 25;
    if( showFooter )
    {
      footerHeight = measureWrappedTextHeight( pageWidth - 4, footerFont, footerText );
      // The footer needs 25 units plus its wrapped text.
      showFooter = pageHeight >= 25 + footerHeight;
    }
    pageHeight -= showHeader ? 25 : 0;
    pageHeight -= showFooter ? 25 + footerHeight : 0;
    pageDrawHeight = pageHeight;
    pageDrawWidth = pageWidth;
    return pageHeight;
  }

  private void updatePageMetrics()
  {
    byte paintSides = this.paintSides;
    // Overlap measures both sides even when only one side is selected.
    if( paintOverlap )
    {
      paintSides = PAINT_BOTH;
    }
    if( model.isEmpty() )
      return;
    int pageCountLeft = model.getComparisonParameters().getFirstPageCount() - 1;
    int pageCountRight = model.getComparisonParameters().getSecondPageCount() - 1;

    // a page count of -1 results in -2 here, use the first page instead
    pageCountLeft = pageCountLeft == -2 ? 0 : pageCountLeft;
    pageCountRight = pageCountRight == -2 ? 0 : pageCountRight;

    int leftHeight = scrollController.getTotalDrawHeight( ScrollController.Column.first );
    int rightHeight = scrollController.getTotalDrawHeight( ScrollController.Column.second );
    // Each side's height includes its cumulative gap at its last page.
    int leftTotal = leftHeight + viewInfoProvider.getPageGap( pageCountLeft, true );
    int rightTotal = rightHeight + viewInfoProvider.getPageGap( pageCountRight, false );
    // This is parsed as (both sides and left taller) or left only; the taller side sets the total.
    if( paintSides == PAINT_BOTH && leftTotal > rightTotal || paintSides == PAINT_LEFT )
    {
      // The total is one unit less when scaled to page height.
      totalHeight = leftTotal + ( scaleToPageHeight ? -1 : 0 );
    }
    else
    {
      totalHeight = rightTotal + ( scaleToPageHeight ? -1 : 0 );
    }

    double width1 = 0, width2 = 0;
    if( ( paintSides & PAINT_LEFT ) > 0 )
    {
      for( int i = 0; i < model.getComparisonParameters().getFirstPageCount(); i++ )
      {
        ResultPage page = model.getPage( i, true );
        if( page != null && page.getHeight() > 0 )
        {
          float w = page.getWidth();
          if( w > width1 )
            width1 = w;
        }
      }
    }
    if( ( paintSides & PAINT_RIGHT ) > 0 )
    {
      for( int i = 0; i < model.getComparisonParameters().getSecondPageCount(); i++ )
      {
        ResultPage page = model.getPage( i, false );
        if( page != null && page.getHeight() > 0 )
        {
          float w = page.getWidth();
          if( w > width2 )
            width2 = w;
        }
      }
    }
    // Overlap stacks the pages, so only the widest page counts. Side by side the widths add up,
    // plus the gap: 595 + 612 + 30 = 1237.
    if( paintOverlap )
      contentWidth = Math.max( width1, width2 );
    else
    {
      contentWidth = width1 + width2;
      if( paintSides == PAINT_BOTH )
        contentWidth += GAP_BETWEEN_PAGES;
    }
  }

  /**
   * Set whether the pages are scaled to fit the page height.
   * 
   * @param scaleToPageHeight true to scale to the page height
   */
  public void setScaleToFitPageHeight( boolean scaleToPageHeight )
  {
    // Only a real change invalidates the layout.
    if( this.scaleToPageHeight != scaleToPageHeight )
    {
      totalHeight = -1;
    }
    this.scaleToPageHeight = scaleToPageHeight;
  }

  /**
   * Set the background color used for all pages.
   *
   * @param backgroundColor the background color
   */
  public void setBackgroundColor( Color backgroundColor )
  {
    this.backgroundColor = backgroundColor;
    painter.setPageAreaBG( backgroundColor );
  }

  public Color getBackgroundColor()
  {
    return backgroundColor;
  }

  /**
   * Set which page sides are painted. Possible values are {@link #PAINT_LEFT}, {@link #PAINT_RIGHT} or {@link #PAINT_BOTH}.
   * 
   * @param paintSides the sides to use
   */
  public void setPaintSides( byte paintSides )
  {
    if( this.paintSides != paintSides )
    {
      this.paintSides = paintSides;
    }
    // Always invalidates, even for the same value.
    totalHeight = -1;
  }

  public void setPaintOverlap( boolean paintOverlap )
  {
    if( this.paintOverlap != paintOverlap )
    {
      this.paintOverlap = paintOverlap;
    }
    totalHeight = -1;
  }

  /**
   * Check if the {@link #setSettings(Settings) settings} have changes. In this case the results of {@link #getHeaderAndFooterSize(int)} and {@link #calculatePages(int, int, FontRenderContext)}
   * change. You have to recall this method to know the correct values.
   * 
   * @return true if the data are changed and must be recalculated.
   */
  public boolean isDataChanged()
  {
    return totalHeight < 0;
  }

  /**
   * Test if the autoSize is set in the settings.
   * 
   * @return true if autoSize is set
   */
  public boolean isAutoSize()
  {
    return autoPageSize;
  }

  /**
   * Test if scaleToPageHeight is set in the settings.
   * 
   * @return true if scaleToPageHeight is set
   */
  public boolean isScaleToFitPageHeight()
  {
    return scaleToPageHeight;
  }

  /**
   * Get the painter used to paint the page.
   * 
   * @return the painter
   */
  public Painter getPainter()
  {
    return painter;
  }

  /**
   * Set the alpha blend factor for overlap paint mode. If alpha==0 then the print follows the left side, if alpha==1 then the print follows the right side.
   *
   * @param alpha the blend factor starting with left side.
   */
  public void setOverlapAlpha( float alpha )
  {
    if( alpha > 1 || alpha < 0 )
      throw new IllegalArgumentException( "OverlapAlpha must be between 0.0 and 1.0 but was " + alpha );
    overlapAlpha = alpha;
  }

  /**
   * Test if only one side is drawn.
   * 
   * @return true if overlap is painted or only one side is painted.
   */
  public boolean isOneSideExport()
  {
    return paintOverlap || paintSides != PrintPainter.PAINT_BOTH;
  }

  /**
   * Provides the height of header and footer in points (depending on page width) using current settings.
   * 
   * @param pageWidth page width in points
   * @return page height for header and footer
   * @see #calculatePages(int, int, FontRenderContext)
   */
  public int getHeaderAndFooterSize( int pageWidth )
  {
    if( showFooter && footerText != null && !footerText.isBlank() )
      footerHeight = measureWrappedTextHeight( pageWidth - 4, footerFont, footerText );
    // 25 units each for header and footer, plus the wrapped footer text.
    return ( showHeader ? 25 : 0 ) + ( showFooter ? 25 + footerHeight : 0 );
  }

  /**
   * Check if we need a full paint.
   *
   * @return true for overlap with a blending alpha, for both sides or if the pages are not scaled to the page height
   */
  private boolean needsFullPaint()
  {
    // The 0.1 and 0.9 limits are the ones at which paintOverlapPage drops one side.
    return ( paintOverlap && overlapAlpha >= 0.1 && overlapAlpha <= 0.9 ) || paintSides == PAINT_BOTH || !scaleToPageHeight;
  }

  /**
   * @return the model
   */
  @Nonnull
  public ResultModel getModel()
  {
    return model;
  }

  /**
   * Set whether the painter is used for an export.
   * 
   * @param exportEnabled true for export mode
   */
  public void setExport( boolean exportEnabled )
  {
    exportMode = exportEnabled;
  }

}
