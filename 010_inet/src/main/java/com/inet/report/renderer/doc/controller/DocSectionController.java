/*
 * Builds an ordered list of document operations as report sections and elements are rendered:
 * bands, text boxes, typed value cells, rectangles, graphic parts, images, subreport groups,
 * page-break markers and column-repeat markers. The controller tracks the current band and the
 * lowest row bottom reached (maxCellY). When the output cannot clip, it inserts filler bands
 * wherever sections leave vertical gaps or repeated columns, so that elements spanning several
 * sections can be cut into one piece per band. A subreport controller reuses the layout engine and
 * fallback renderer of its top-level parent. The operation list must be set through pushOperation
 * before any drawing call that touches it.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.ElementWriterHelper;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.LineItemList;
import com.inet.report.Line;
import com.inet.report.ReportElementIo;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderState;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextInterpretationUtil;
import com.inet.report.TextLineLayout;
import com.inet.report.TextProperties;
import com.inet.report.TotalPageCountException;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.ValueRenderUtils;
import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.base.RenderItem;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.FontFallbackRenderer;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.HtmlSink;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.StyledSink;
import com.inet.report.renderer.doc.ValueSink;

import java.awt.Image;
import java.awt.Rectangle;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link DocSectionController} collects the operations of sections, lines and elements for document output.
 */
class DocSectionController extends RenderTarget
{
  /**
   * Style with the color -1, used for text boxes without an own style
   */
  private static final DocStyle transparentStyle = new DocStyle( -1 );

  /**
   * Supplies positions, cell styles, line items, the layout-pass flag and the value source. Most
   * decisions below read from it.
   */
  private final DocumentRenderer renderContext;

  /**
   * Its capability queries (supportsClipping, supportsFonts, supportsGroups) decide whether bands
   * are padded, whether page breaks are emitted and how the layout engine is built.
   */
  private final FontMetricsProvider docOutput;

  /**
   * Null for the top-level controller. drawAbstractLine reads the parent's open subreport
   * operation to know where its scan starts.
   */
  @Nullable
  private final DocSectionController parentController;

  /**
   * The three output flags are fixed once from the sink's runtime type. Graphics output enables
   * repeat markers, text output enables HTML chunking and table output enables typed value cells.
   */
  private final boolean isGraphicsOutput;

  private final boolean isTextOutput;

  private final boolean isTableOutput;

  /**
   * The operation list every draw method appends to or scans. It is replaced on each
   * pushOperation.
   */
  @Nullable
  private OperationStack elementList;

  /**
   * The most recent band. Element coordinates are made relative to its x and y, and filler bands
   * are sized from its bottom.
   */
  private BandOperation currentCell;

  /**
   * The gap-filler band added by the latest drawCell, or null. finishPage removes it in preference
   * to currentCell.
   */
  private BandOperation pendingCell;

  /**
   * The largest band bottom reached by drawRow. Padding is extended down to it, and popOperation
   * resets it to 0.
   */
  private int maxCellY;

  /**
   * The StartBandOp that is still open, or null. endPageBreak closes it and moves the cursor below
   * it.
   */
  private StartBandOp pendingPageBreak;

  /**
   * Reused by drawSpan for as long as the report origin x is unchanged, so repeated spans share
   * one offsets operation.
   */
  private ColumnOffsetsOp repeatBand;

  /**
   * Set by drawSpan and cleared by flush, so flush does nothing when no span was drawn since the
   * last flush.
   */
  private boolean hasRepeat;

  /**
   * Opened by drawSubreport and cleared by skipHeight. drawAbstractLine looks it up on the parent
   * to find where the subreport's bands begin.
   */
  private StartSubReportOp subreportBand;

  /**
   * True if a cell has been started and not yet finished by {@link #finishLayout()}
   */
  private boolean cellOpen;

  /**
   * The band that was current before the latest drawCell. finishPage restores it.
   */
  private BandOperation previousCell;

  /**
   * Set in layoutElement when the text rotation is 180. drawChart reads it to shift text chunks.
   */
  private boolean rotatedText;

  /**
   * Shared with every subreport controller, so all element writes go through one engine.
   */
  private ElementWriterHelper layoutEngine;

  private FontFallbackRenderer contentSink;

  DocSectionController( DocumentRenderer renderContext, FontMetricsProvider docOutput,
                               DocSectionController parentController, LayoutSink sink )
  {
    // The flags are derived before the parent link so that they do not depend on whether this is a
    // subreport controller.
    this.renderContext = renderContext;
    this.docOutput = docOutput;
    this.isGraphicsOutput = sink instanceof StyledSink;
    this.isTextOutput = sink instanceof HtmlSink;
    this.isTableOutput = sink instanceof ValueSink;
    this.parentController = parentController;
    // first create a layout engineer for the top level section
    if( parentController == null )
    {
      // The top-level engine is configured with whether the output supports groups.
      layoutEngine = ElementWriterHelper.create( renderContext, new TextLineLayout( docOutput.supportsGroups(), false ) );
      contentSink = docOutput.getFallbackRenderer();
    }
    else
    {
      // in subreports the layout engine/sink is shared from the top
      layoutEngine = parentController.layoutEngine;
      // Sharing the parent's instances means that rotation set on contentSink by one controller
      // stays in effect for the others.
      contentSink = parentController.contentSink;
    }
  }

  @Override
  void pushOperation( @Nonnull OperationStack elementList )
  {
    this.elementList = elementList;
  }

  @Override
  void popOperation()
  {
    // A break is closed only during the layout pass, because startPageBreak opens breaks only in
    // that pass.
    if( renderContext.isLayoutPass() )
    {
      endPageBreak();
    }
    // Each pushed list starts measuring row bottoms from 0 again.
    maxCellY = 0;
  }

  @Override
  void addElement( RenderElementRef ref )
  {
    // addElement restores the band state saved into a reference, and appendElement saves it.
    // Together they let a caller resume at an earlier band.
    maxCellY = ref.maxCellY;
    currentCell = ref.currentCell;
  }

  @Override
  void appendElement( RenderElementRef ref )
  {
    // Stores the current band and row bottom so that a later addElement can return to them.
    ref.maxCellY = maxCellY;
    ref.currentCell = currentCell;
  }

  @Override
  void finishPage()
  {
    // remove the last cell
    elementList.removeOperation( pendingCell != null ? pendingCell : currentCell );
    // The filler, if any, has been removed above. Clearing it makes a second finishPage remove the
    // band instead.
    pendingCell = null;
    // Steps back to the band from before the removed one. A cell counts as open again only if such
    // a band exists.
    currentCell = previousCell;
    cellOpen = currentCell != null;
  }

  private void startPageBreak( boolean force )
  {
    // Page-break markers are written only in the layout pass and only for outputs that support
    // fonts.
    if( !renderContext.isLayoutPass() || !(docOutput.supportsFonts()) )
    {
      return;
    }
    // A new break opens if the call is forced or no repeat band exists. It also needs either no
    // open break, or a cursor at or below maxCellY with operations already written after the open
    // break. Example: with an open break that is still the last operation, nothing new opens.
    if( (force || repeatBand == null) //
        && (pendingPageBreak == null || (renderContext.getCurrentY() >= maxCellY && !elementList.isLast( pendingPageBreak ))) )
    {
      // If the cursor has moved below the last row bottom, the current band is padded down to the
      // cursor. fitBandBelow returns the index of the filler, or the band's own index when nothing
      // was inserted, so currentCell stays unchanged in that case.
      if( renderContext.getCurrentY() > maxCellY )
      {
        int index = fitBandBelow( currentCell, renderContext.getCurrentY(), elementList.lastIndexOf( currentCell ) );
        currentCell = (BandOperation)elementList.get( index );
      }
      endPageBreak();
      // The new break starts at the cursor y and records the current cell distribution.
      pendingPageBreak = new StartBandOp( renderContext.getCurrentY(), elementList, renderContext.getCellDistribution() );
      elementList.add( pendingPageBreak );
    }
  }

  private void endPageBreak()
  {
    if( pendingPageBreak != null )
    {
      // Appending the end marker before clearing the field keeps every opened break paired with
      // one end.
      elementList.add( EndPageBreakOperation.INSTANCE );
      // advance the y position to the end of the page break
      int endY = pendingPageBreak.calcHeight() + pendingPageBreak.getY();
      if( renderContext.getCurrentY() < endY )
      {
        renderContext.advanceTo( endY );
      }
      pendingPageBreak = null;
    }
  }

  private void addCrossSectionElements( BandOperation band, List<Operation> list, @Nullable Section section )
  {
    if( docOutput.supportsClipping() )
    {
      // do not need to clip any element
      return;
    }
    // Index of the last graphic part inserted after the band. It stays -1 until the first part,
    // then the band's index is looked up once.
    int textIndex = -1;
    // Horizontal allowance added to the band width when deciding whether an element lies outside
    // the band.
    int horizontal = renderContext.getReportProperties().getHorizontal();
    LineItemList lineItems = renderContext.getLineItems();
    for( int lineIndex = 0, size = lineItems.size(); lineIndex < size; lineIndex++ )
    {
      LineElementEntry entry = lineItems.getItem( lineIndex );
      AbstractLineElement element = entry.getElement();
      // skip elements that end in the given section or that are already fully placed
      if( element.getEndSection() != section && element.isMultiSectionElement() && !entry.isFullyPlaced() )
      {
        // When the target section has type 1, only elements whose parent section has type 0 or 1
        // are carried into it. All others are skipped.
        if( section != null && section.getType() == 1 )
        {
          int type = ((Section)element.getParent()).getType();
          if( type != 1 && type != 0 )
          {
            continue;
          }
        }
        int x = element.getX();
        int y = entry.getStartY();
        int width = element.getX2() - x;
        // skip if the element was not printed
        if( y < 0 || entry.getEndY() < 0 )
        {
          continue;
        }
        // Converts the element x to band-relative coordinates by adding the x of its own section
        // and subtracting the band x.
        x += ((Section)element.getParent()).getX() - band.getX();
        //Skip elements that completely out of current band
        if( x < 0 || x > band.getWidth() + horizontal )
        {
          continue;
        }
        int height;
        boolean startPart;
        //If element started in current band
        if( y >= band.getY() )
        {
          //Height between current y and band bottom
          height = band.getY() + band.getHeight() - y;
          int diff = y - band.getY();
          y = diff;
          startPart = true;
        }
        else
        {
          y = 0;
          height = band.getHeight();
          startPart = false;
        }
        if( element.getType() == 37 )
        {
          // Boxes of type 37 are repeated as plain rectangles in each band they cross.
          DocStyle style = renderContext.getCellStyle( element );
          if( ColorUtils.getAlpha( style.getBorderColor() ) != 0 )
          {
            // duplicate the box in this band unless its border color is fully transparent
            list.add( new RectangleOperation( x, y, width, height, style ) );
          }
        }
        else if( element.getType() == 38 )
        {
          // The style is built for a middle or start part, never for an end part. The final band
          // gets its bottom edge later in drawAbstractLine through the part stored on the entry.
          DocStyle style = renderContext.buildCellStyle( element, startPart, false );
          String hyperlink = RenderingHelper.getHyperlinkUrl( element );
          String toolTip = RenderingHelper.getToolTipsText( element );
          GraphicPartOperation part = new GraphicPartOperation( x, y, width, height, style, hyperlink, toolTip, true );
          // The part is kept on the entry so drawAbstractLine can later set its bottom style when
          // the element closes exactly at a band bottom.
          entry.setPart( part );
          if( textIndex < 0 )
          {
            // Parts are inserted right after the band in order, the first at band+1 and the next
            // at band+2. Rectangles are appended at the list end instead.
            textIndex = list.lastIndexOf( band );
          }
          textIndex++;
          list.add( textIndex, part );
        }
      }
    }
  }

  @Override
  void finishLayout()
  {
    cellOpen = false;
  }

  @Override
  void drawCell( RenderCell cell, int applyPageFormatting )
  {
    Section section = cell.getSection();
    // Cleared on every call so finishPage removes only a filler created by the latest cell.
    pendingCell = null;
    if( !docOutput.supportsClipping() )
    {
      // The local shadows the field. Without an earlier band, a zero-height band of section width
      // at 0,0 is used, so a gap is measured from the top.
      BandOperation currentCell;
      if( this.currentCell != null )
      {
        currentCell = this.currentCell;
      }
      else
      {
        currentCell = new BandOperation();
        currentCell.setSize( section.getWidth(), 0 );
      }
      int bottom = currentCell.getY() + currentCell.getHeight();
      int sectionY = section.getY();
      // Fills a gap only within the same column x. Example: a previous band at y 0 with height
      // 1000 and a section at y 1400 give a filler at y 1000 with height 400.
      if( bottom < sectionY && currentCell.getX() == section.getX() )
      {
        // Add a band to fill the gap before starting the next section.
        pendingCell = new BandOperation();
        pendingCell.setBounds( currentCell.getX(), bottom, -1, false );
        pendingCell.setSize( currentCell.getWidth(), sectionY - bottom );
        elementList.add( pendingCell );
        // The filler receives pieces of elements that cross it and is closed at once with its own
        // EndSection.
        addCrossSectionElements( pendingCell, elementList, null );
        elementList.add( EndSectionOperation.INSTANCE );
      }
    }
    // start a new band
    startPageBreak( false );
    previousCell = this.currentCell;
    this.currentCell = new BandOperation();
    // The band takes the section position and the cell size. It stays open until drawRow appends
    // the EndSection.
    this.currentCell.setBounds( section.getX(), section.getY(), cell.getWidth(), cell.getHeight() );
    elementList.add( this.currentCell );
    cellOpen = true;
  }

  @Override
  void drawCellRange( RenderCell cell, int x, int y )
  {
    // Replaces the band size with the given values before cross-section pieces are cut against it,
    // so those pieces use the new bounds.
    currentCell.setSize( x, y );
    addCrossSectionElements( currentCell, elementList, cell.getSection() );
  }

  @Override
  void drawSpan( int offset, int lastOffset, int y )
  {
    int originX = renderContext.getOriginX();
    // Forced, so a break opens even though a repeat band may already exist.
    startPageBreak( true );
    if( isGraphicsOutput )
    {
      // reuse the column offsets as long as the origin has not changed
      if( repeatBand == null || repeatBand.getOffset() != originX )
      {
        // A new offsets operation is created only when the origin x changed. Otherwise the same
        // instance is appended again.
        repeatBand = new ColumnOffsetsOp( originX, offset, lastOffset, y, renderContext.getReportProperties().isAcrossThenDown() );
      }
      elementList.add( repeatBand );
      hasRepeat = true;
    }
  }

  @Override
  void flush()
  {
    if( !hasRepeat )
    {
      return;
    }
    // A repeat marker that is still the last operation has no content, so it is dropped rather
    // than closed.
    if( elementList.isLast( repeatBand ) )
    {
      // drop the last repeat
      elementList.remove( elementList.size() - 1 );
    }
    else
    {
      // Padding across the repeat is needed only when the output cannot clip and elements may
      // still span sections.
      if( !docOutput.supportsClipping() && renderContext.getLineItems().size() > 0 )
      {
        extendBandsAcrossRepeat();
      }
      elementList.add( EndRepeatOperation.INSTANCE );
      // Forced break after the repeat, so following content starts a new break region.
      startPageBreak( true );
    }
    hasRepeat = false;
  }

  private void extendBandsAcrossRepeat()
  {
    // Across-then-down: bands are copied to the right, one repeat width at a time, until the x of
    // currentCell reaches the last column offset. Example: x 0, width 3000 and last offset 6000
    // add bands at 3000 and 6000.
    if( renderContext.getReportProperties().isAcrossThenDown() )
    {
      // Add extra necessary bands across the repeat to move them by repeatBand size.
      while( currentCell.getX() < repeatBand.getLastColumnOffset() )
      {
        BandOperation nextBand = new BandOperation();
        nextBand.setBounds( currentCell.getX() + repeatBand.getWidth(), currentCell.getY(), -1, false );
        nextBand.setSize( currentCell.getWidth(), currentCell.getHeight() );
        currentCell = nextBand;
        //Add new band
        elementList.add( nextBand );
        addCrossSectionElements( nextBand, elementList, null );
        // Each copied band is closed right away and becomes currentCell, so the loop condition
        // advances.
        elementList.add( EndSectionOperation.INSTANCE );
      }
    }
    else
    {
      // Add extra necessary bands to move them by repeatBand size.
      BandOperation lastBand = null;
      // Down-then-across: scans the bands after the repeat marker. A band to the right of the
      // previous one marks a new column, and the previous column is padded down to maxCellY. The
      // scan resumes from the index fitBandBelow returns.
      int x = elementList.lastIndexOf( repeatBand ) + 1;
      for( ; x < elementList.size(); x++ )
      {
        // An exact class comparison, so subclasses of BandOperation are not treated as bands here.
        if( elementList.get( x ).getClass() == BandOperation.class )
        {
          BandOperation checkBand = (BandOperation)elementList.get( x );
          if( lastBand == null )
          {
            lastBand = checkBand;
            continue;
          }
          //Going down to the next column
          if( checkBand.getX() > lastBand.getX() )
          {
            //Check if need extra bands
            x = fitBandBelow( lastBand, maxCellY, x );
          }
          lastBand = checkBand;
        }
      }
      //check last column band find cursor position
      int firstPos = fitBandBelow( currentCell, maxCellY, --x );
      if( firstPos != x )
      {
        currentCell = (BandOperation)elementList.get( firstPos );
      }
    }
  }

  private int fitBandBelow( BandOperation lastBand, int yPos, int x )
  {
    // Pads lastBand with a filler of its width from its bottom down to yPos. Example: a band at y
    // 0 with height 800 and yPos 1200 give a filler at y 800 with height 400. Without a gap it
    // returns x unchanged.
    int lastY;
    // insert a filler band if the last band ends above yPos
    if( (lastY = lastBand.getY() + lastBand.getHeight()) < yPos )
    {
      int pos = x;
      BandOperation nextBand = new BandOperation();
      nextBand.setBounds( lastBand.getX(), lastY, -1, false );
      nextBand.setSize( lastBand.getWidth(), yPos - lastY );
      // The filler goes right after the first EndSection found at or after index x. Without one,
      // nothing is inserted and x is returned.
      int end = elementList.subList( pos, elementList.size() ).indexOf( EndSectionOperation.INSTANCE );
      if( end < 0 )
      {
        return x;
      }
      pos += end;
      elementList.add( ++pos, nextBand );
      //This band was not in section operation list, so we added empty section for this band
      elementList.add( ++pos, EndSectionOperation.INSTANCE );
      // The one-element sublist holds only the filler, so cross-section pieces land between it and
      // its EndSection. The filler stays at pos - 1, which is returned.
      addCrossSectionElements( nextBand, elementList.subList( pos - 1, pos ), null );
      x = pos - 1;
    }
    return x;
  }

  @Override
  void drawRow( RenderCell cell, int height )
  {
    // Closes the band opened by drawCell. maxCellY grows to its bottom. Example: a band at y 2000
    // and a row height of 300 raise it to at least 2300.
    elementList.add( EndSectionOperation.INSTANCE );
    maxCellY = Math.max( maxCellY, currentCell.getY() + height );
  }

  /**
   * Draws a graphical element
   * 
   * @param x1 the start x-position
   * @param y1 the start y-position
   * @param x2 the end x-position
   * @param y2 the end y-position
   * @param element Element
   * @param clipped Clip
   */
  @Override
  void drawLineElement( int x1, int y1, int x2, int y2, AbstractLineElement element, boolean clipped )
  {
    int yOffset = currentCell == null ? 0 : currentCell.getY();
    // x becomes relative to the band by subtracting the band x less the report origin x.
    int x = x1 - (currentCell == null ? 0 : (currentCell.getX() - renderContext.getOriginX()));
    int width = x2 - x1;
    // multi section elements and elements extended to the bottom are inserted into the last band

    int insertIndex;
    boolean multi = element.isMultiSectionElement();
    if( multi || element.isExtendToBottomOfSectionWhenPrinting() )
    {
      // Such elements go at the end of the last band's own operations: its index plus its
      // operation count. With no band in the list, the element is dropped.
      int indexOf = elementList.lastIndexOfOperation( BandOperation.class );
      if( indexOf < 0 )
      {
        return;
      }
      insertIndex = indexOf + ((BandOperation)elementList.get( indexOf )).getOperationCount();
    }
    else
    {
      insertIndex = elementList.size();
    }
    int height;
    int y;
    DocStyle style;
    // Without clipping, a multi-section piece runs from the band top down to y2. Its style marks
    // the start only when y1 equals the band top. Example: band y 1000, y1 1200 and y2 1600 give y
    // 0 and height 600.
    if( !docOutput.supportsClipping() && multi )
    {
      height = y2 - yOffset;
      y = 0;
      style = renderContext.buildCellStyle( element, y1 == yOffset, true );
    }
    else
    {
      y = y1 - yOffset;
      height = y2 - y1;
      style = renderContext.getCellStyle( element );
    }
    String hyperlink = RenderingHelper.getHyperlinkUrl( element );
    String toolTip = RenderingHelper.getToolTipsText( element );
    GraphicPartOperation part = new GraphicPartOperation( x, y, width, height, style, hyperlink, toolTip, multi );
    elementList.add( insertIndex, part );
  }

  /**
   * Creates a new band below the current cell if the given y position lies below it
   * 
   * @param y1 the y position the band must reach
   * @param element Line element which causes the problem
   */
  private void ensureBandAt( int y1, AbstractLineElement element )
  {
    // Compares y1 with the current band's bottom, relative to its top. A missing or finished cell
    // always takes the padding path.
    int relativeY = y1 - (currentCell == null ? 0 : currentCell.getY());
    if( !cellOpen || relativeY > currentCell.getHeight() )
    {
      int width;
      BandOperation band = new BandOperation();
      if( currentCell != null )
      {
        // The padding band starts at the current band's bottom with its width. Without a band it
        // starts at 0,0 with the width of the element's parent section.
        band.setBounds( currentCell.getX(), currentCell.getY() + currentCell.getHeight(), -1, false );
        width = currentCell.getWidth();
      }
      else
      {
        band.setBounds( 0, 0, -1, false );
        width = ((Section)element.getParent()).getWidth();
      }
      int height = y1 - band.getY();
      // Nothing is added when y1 is not below the new band's top, and cellOpen then keeps its
      // previous value.
      if( height > 0 )
      {
        startPageBreak( false );
        band.setSize( width, height );
        currentCell = band;
        elementList.add( band );
        addCrossSectionElements( band, elementList, null );
        // The padding band is closed at once and becomes currentCell, so later elements are
        // measured from it.
        elementList.add( EndSectionOperation.INSTANCE );
        cellOpen = true;
      }
    }
  }

  @Override
  void drawAbstractLine( @Nonnull LineElementEntry entry, int x1, int y1, int x2, int y2, @Nonnull AbstractLineElement element )
          throws ReportException
  {
    if( !docOutput.supportsClipping() )
    {
      // An entry that is already fully placed, or has no end y yet, is cut retroactively into the
      // bands already written.
      if( entry.isFullyPlaced() || entry.getEndY() < 0 )
      {
        // place the element into the bands that have already been written
        int start = renderContext.isLayoutPass() ? 0 : elementList.indexOf( parentController.subreportBand );
        int lastCurrentX = currentCell != null ? currentCell.getX() : 0;
        bandLoop: while( true )
        {
          // Once no bands remain, y2 is recorded as the entry's end and control falls through to
          // ensureBandAt below.
          if( start >= elementList.size() )
          {
            entry.setEndY( y2 );
            break;
          }
          // For a band, x walks forward to the band's EndSection, skipping whole subreport groups
          // up to their EndGroup. Other operations advance start by one.
          if( elementList.get( start ).getClass() == BandOperation.class )
          {
            int x = start + 1;
            while( true )
            {
              if( x >= elementList.size() )
              {
                // The band's section is not closed yet, so the element is rendered normally.
                renderContext.renderLineEntry( entry, x1, y1, x2, y2, element );
                return;
              }
              Operation type = elementList.get( x );
              if( type == EndSectionOperation.INSTANCE )
              {
                BandOperation band = (BandOperation)elementList.get( start++ );
                int bandY = band.getY();
                int bandHeight = band.getHeight();
                int elementEndY = bandY + bandHeight;
                int bandX = band.getX();
                // The band overlaps the element when y1 is above the band bottom and the band is
                // not left of the current column.
                if( y1 < elementEndY && lastCurrentX <= bandX )
                {
                  // Stops at the first band starting at or after y2, or in a column to the right.
                  if( bandY >= y2 || lastCurrentX < bandX )
                  {
                    // band not in element region
                    return;
                  }
                  // mark the page break before the band as requiring reordering
                  if( elementList.get( start - 2 ).getClass() == StartBandOp.class )
                  {
                    ((StartBandOp)elementList.get( start - 2 )).reset();
                  }
                  // Example: band y 1000 with height 500, y1 1200 and y2 2000 give partY 200 and
                  // height min(300, 1000), which is 300.
                  int partY = Math.max( 0, y1 - bandY );
                  int height = Math.min( bandHeight - partY, y2 - band.getY() );
                  if( element.getType() == 37 )
                  {
                    DocStyle style = renderContext.getCellStyle( element );
                    // The rectangle goes before the EndSection, and x moves forward so it still
                    // points at that EndSection.
                    elementList.add( x++, new RectangleOperation( x1, partY, x2 - x1, height, style ) );
                  }
                  else
                  {
                    // The part is the end part when y2 lies inside this band. The scan stops after
                    // placing it.
                    boolean endPart = y2 <= elementEndY;
                    DocStyle style = renderContext.buildCellStyle( element, y1 >= bandY, endPart );
                    String hyperlink = RenderingHelper.getHyperlinkUrl( element );
                    String toolTip = RenderingHelper.getToolTipsText( element );
                    GraphicPartOperation part = new GraphicPartOperation( x1, partY, x2 - x1, height, style, hyperlink, toolTip, true );
                    elementList.add( start, part );
                    if( endPart )
                    {
                      // not duplicated any further
                      return;
                    }
                    x++; // the graphic part was inserted
                  }
                  // Resumes after this band's EndSection.
                  start = x + 1;
                }
                continue bandLoop;
              }
              if( type.getClass() == StartSubReportOp.class )
              {
                // Borders are not cut into a subreport, so its whole group is skipped. Without a
                // closing EndGroup the element is dropped.
                int end = elementList.subList( x, elementList.size() ).indexOf( EndGroupOperation.INSTANCE );
                if( end < 0 )
                {
                  // can not fit border to this subreport
                  return;
                }
                x += end;
              }
              x++;
            }
          }
          start++;
        }
      }
      // move start band as required
      ensureBandAt( y2, element );
      // prevent drawing the same box twice
      if( currentCell != null && y2 == currentCell.getY() + currentCell.getHeight() )
      {
        if( !elementList.containsBefore( EndSectionOperation.class, BandOperation.class ) )
        {
          renderContext.renderLineEntry( entry, x1, y1, x2, y2, element );
        }
        else if( element.getType() == 38 )
        {
          GraphicPartOperation part = entry.getPart();
          if( part != null )
          {
            entry.setPart( null );
            // For type 38, the part stored by addCrossSectionElements takes the end-part bottom
            // style. Clearing the part on the entry keeps this from happening twice.
            DocStyle style = renderContext.buildCellStyle( element, true, true );
            // only the bottom style of the existing part is updated
            part.getStyle().setBottomStyle( style.getBottomStyle() );
          }
        }
        return;
      }
    }
    renderContext.renderLineEntry( entry, x1, y1, x2, y2, element );
  }

  @Override
  void drawLine( int x1, int y1, int x2, int y2, @Nonnull Line line, boolean isSection )
  {
    int yOffset = currentCell == null ? 0 : currentCell.getY();
    // The x offset is the band x less the report origin x, the same as in drawLineElement.
    int xOffset = currentCell == null ? 0 : (currentCell.getX() - renderContext.getOriginX());
    DocStyle style = renderContext.getCellStyle( line );
    if( ColorUtils.getAlpha( style.getBorderColor() ) == 0 )
    {
      // Skip this line because border color is transparent
      return;
    }
    int x = x1 - xOffset;
    int width = x2 - x1;
    int lineInsert = elementList.size();
    int height;
    int y;
    // A multi-section line drawn without clipping runs from the band top to y2.
    if( !docOutput.supportsClipping() && line.isMultiSectionElement() )
    {
      height = y2 - yOffset;
      y = 0;
    }
    else
    {
      y = y1 - yOffset;
      height = y2 - y1;
    }
    if( lineInsert > 0 )
    {
      // Lines normally go at the list end. Depending on containsBefore, they go instead before the
      // last EndSection, and a list ending in an EndRepeat drops the line.
      if( elementList.containsBefore( EndSectionOperation.class, BandOperation.class ) )
      {
        // insert the line before the end of the last section
        lineInsert = elementList.lastIndexOf( EndSectionOperation.INSTANCE );
      }
      else if( elementList.isLast( EndRepeatOperation.INSTANCE ) )
      {
        return;
      }
    }
    // A line with neither height nor width produces no rectangle.
    if( height > 0 || width > 0 )
    {
      RectangleOperation rectangle = new RectangleOperation( x, y, width, height, style );
      elementList.add( lineInsert, rectangle );
    }
  }

  @Override
  void drawSubreport( Subreport element )
  {
    String toolTip = RenderingHelper.getToolTipsText( element );
    // The subreport group stays open until skipHeight gives it a height and appends the EndGroup
    // that drawAbstractLine skips up to.
    subreportBand = new StartSubReportOp( element.getX(), element.getY(), element.getWidth(), renderContext.getCellStyle( element ),
      toolTip );
    elementList.add( subreportBand );
  }

  @Override
  void skipHeight( int height )
  {
    // Clearing the field afterwards means a later endTable has no group left to remove.
    subreportBand.setHeight( height );
    subreportBand = null;
    elementList.add( EndGroupOperation.INSTANCE );
  }

  @Override
  void endTable()
  {
    elementList.removeOperation( subreportBand );
  }

  @Override
  int layoutBlock( RenderContext ctx, int startY, LayoutContext layout ) throws ReportException
  {
    // Table output writes typed values. A null value means the field was suppressed as a
    // duplicate, so it takes no height.
    if( isTableOutput )
    {
      Object value;
      value = formatFieldValue( ctx );
      if( value == null )
      {
        return 0;
      }
      if( !(value instanceof String ) )
      {
        FieldElement element = ctx.getElement();
        // Strings, and dates from a field of type 12, fall through to normal text layout, as do
        // types addFormattedField rejects with -1.
        if( !(value instanceof Date & element.getField().getType() == 12) )
        {
          int height = addFormattedField( ctx, value, layout );
          if( height >= 0 )
          {
            return height;
          }
        }
      }
    }
    return layoutElement( ctx, startY, layout );
  }

  @Override
  int layoutElement( RenderItem<? extends Element> e2, int startY, LayoutContext layout ) throws ReportException
  {
    Element element = e2.getElement();
    HtmlChunker chunker;
    int height;
    // Text output with text interpretation 3 is laid out as HTML chunks. Their height is reserved
    // first and the chunk is added later.
    if( isTextOutput && element instanceof FieldElement
        && TextInterpretationUtil.resolveTextInterpretation( (FieldElement) element, renderContext ) == 3 )
    {
      RenderContext ctx = (RenderContext)e2;
      String value = (String)formatFieldValue( ctx );
      chunker = HtmlChunker.getOrCreate( renderContext, value, docOutput, ctx, startY );
      height = chunker.reserveHeight( startY );
    }
    else
    {
      height = layoutEngine.writeElement( element, startY, true );
      chunker = null;
    }
    String hyperLink = RenderingHelper.getHyperlinkUrl( element );
    String toolTip = RenderingHelper.getToolTipsText( element );

    // With no height and no layout box, only a hyperlink keeps a zero-content text box, so the
    // link still appears.
    if( height <= 0 && layout == null )
    {
      // add hyperlink elements even if height is 0
      if( hyperLink != null )
      {
        elementList.add( new StartTextbox( element.getX(), element.getY(), element.getWidth(), element.getHeight(), false,
          transparentStyle, 0, 0, hyperLink, null ) );
        elementList.add( EndTextboxOperation.INSTANCE );
      }
      return 0;
    }

    Operation op;
    int x = element.getX();
    int y = element.getY();
    int width = element.getWidth();
    final DocStyle style;
    int textDirection;
    if( layout != null )
    {
      // The layout box itself is the start operation. A zero height or suppression makes it
      // transparent and empties it.
      op = layout;

      if( height == 0 || RenderingHelper.isSuppress( element ) )
      {
        height = 0;
        layout.setStyle( transparentStyle );
      }
      style = layout.getStyle();
      textDirection = 0;
    }
    else
    {
      style = renderContext.getCellStyle( (BorderProperties)element );
      boolean grow = RenderingHelper.canGrow( element );
      textDirection = ReportElementIo.resolveTextRotation( (TextProperties)element );
      rotatedText = textDirection == 180;
      int glyphPosition = ReportElementIo.resolveGlyphOrientation( (TextProperties)element );
      op = new StartTextbox( x, y, width, height, grow, style, textDirection, glyphPosition, hyperLink, toolTip, chunker != null );
      // The rotation is set on the shared sink before finishElement renders the text.
      contentSink.setRotation( textDirection );
    }
    // add box start element
    elementList.add( op );
    // Marks where the element's content starts, to detect what finishElement or the chunker
    // appended.
    int pos = elementList.size();
    int curY = renderContext.computeHeight( (BorderProperties)element, element.getY(), height );
    // only render element if there is a height left
    if( height > 0 )
    {
      if( chunker != null )
      {
        TextElement chunk = chunker.nextChunk();
        elementList.add( chunk );
      }
      else
      {
        layoutEngine.finishElement( element );
      }
    }
    // if a render part was added then set it up with the bounds of the element
    if( elementList.size() > pos && elementList.get( pos ) instanceof RenderPart )
    {
      ((RenderPart)elementList.get( pos )).setup( x, y, width, height, style, textDirection, hyperLink, toolTip );
      if( layout == null )
      {
        // remove the just added start box
        elementList.remove( pos - 1 );
        // update the coordinates for elements
        for( int i = pos; i < elementList.size(); i++ )
        {
          Operation op2 = elementList.get( i );
          if( op2.getClass() == StartTextbox.class )
          {
            StartTextbox start = (StartTextbox)op2;
            start.setX( start.getX() + x );
            start.setY( start.getY() + y );
          }
        }
      }
      else
      {
        elementList.add( EndBoxOperation.INSTANCE );
      }
    }
    else
    {
      // Otherwise the box is closed with the end operation matching the start operation.
      elementList.add( layout != null ? EndBoxOperation.INSTANCE : EndTextboxOperation.INSTANCE );
    }
    return curY;
  }

  /**
   * Adds a normal field value to the output after formatting.
   * 
   * @param ctx the context
   * @param value the value
   * @param layout the layout box to fill, or null to add a new text box
   * @return the reserved height for the element, or -1 if the value type is not handled
   * @throws ReportException if formatting fails
   */
  private int addFormattedField( RenderContext ctx, Object value, LayoutContext layout ) throws ReportException
  {
    FieldElement element = ctx.getElement();
    // Stores the current value on the context. formatFieldValue compares against it to suppress
    // the next duplicate.
    ctx.clearValue();
    ctx.setValue( value );
    String text = ReportRenderState.formatElementValue( element, renderContext, value );
    boolean grow = RenderingHelper.canGrow( element );
    int height = element.getHeight();
    if( grow )
    {
      // be sure that we have at least one line
      height = Math.max( height, element.getFontSizeTwips() );
    }
    int currentY = renderContext.computeHeight( element, element.getY(), height );
    int hAlign = RenderingHelper.getHorAlign( element );
    int textDirection = ReportElementIo.resolveTextRotation( element );
    int glyphPosition = ReportElementIo.resolveGlyphOrientation( element );

    StyledFontKey fontLayout = renderContext.getFontLayout( ctx, text );
    ValueElement valueElement = null;
    if( value instanceof Number )
    {
      NumberFormatter numberFormat = ctx.getFormatter( renderContext );
      // With the leading-zero setting and no layout box, a zero number is omitted entirely and
      // takes no height.
      if( layout == null && numberFormat.isLeadingZero() )
      {
        boolean skip;
        if( value instanceof FormulaNumber )
        {
          skip = ((FormulaNumber)value).isZero();
        }
        else
        {
          skip = ((Number)value).doubleValue() == 0;
        }
        if( skip )
        {
          return 0;
        }
      }
      Number number = numberFormat.formatNumber( (Number)value );
      valueElement = new NumberValueOperation( number, text, numberFormat, fontLayout, hAlign );
    }
    else if( value instanceof java.sql.Date )
    {
      valueElement = new DateElement( (java.sql.Date)value, text, ctx.getDateFormat(), fontLayout, hAlign );
    }
    else if( value instanceof Time )
    {
      valueElement = new TimeValueElement( (Time)value, text, ctx.getTimeFormat(), fontLayout, hAlign );
    }
    else if( value instanceof java.util.Date )
    {
      valueElement = new DateValueElement( (java.util.Date)value, text, ctx.getDateTimeFormat(), ctx.getDateFormat(),
          ctx.getTimeFormat(), fontLayout, hAlign );
    }
    else if( value instanceof Boolean )
    {
      valueElement = new BooleanValueOperation( (Boolean)value, text,
                                                new BooleanFormat( ValueRenderUtils.getBooleanFormatOutputType( element ) ),
                                                fontLayout, hAlign );
    }
    // Without a layout box, the value is wrapped in its own text box with the element's style,
    // position and link.
    if( valueElement != null && layout == null )
    {
      DocStyle style = renderContext.getCellStyle( element );
      String hyperLink = RenderingHelper.getHyperlinkUrl( element );
      String toolTip = RenderingHelper.getToolTipsText( element );
      elementList.add( new StartTextbox( element.getX(), element.getY(), element.getWidth(), height, grow, style, textDirection,
        glyphPosition, hyperLink, toolTip ) );
      elementList.add( valueElement );
      elementList.add( EndTextboxOperation.INSTANCE );
      return currentY;
    }
    if( layout != null )
    {
      elementList.add( layout );
      // With a layout box, a suppressed or unhandled value leaves the box empty and transparent.
      if( valueElement != null && !RenderingHelper.isSuppress( element ) )
      {
        elementList.add( valueElement );
      }
      else
      {
        layout.setStyle( transparentStyle );
      }
      elementList.add( EndBoxOperation.INSTANCE );
      return currentY;
    }
    // Only reached for an unhandled type with no layout box. The caller then falls back to text
    // layout.
    return -1;
  }

  /**
   * Evaluates the value of the field element or returns null if the value should be suppressed.
   * 
   * @param ctx the element
   * @return the value; null if it is suppressed as a duplicate
   * @throws TotalPageCountException if the formula evaluation throws it
   * @throws ReportAccessDeniedException if a table or some other object is not readable
   * @throws ReportException if formula evaluation fails
   */
  private Object formatFieldValue( RenderContext ctx ) throws ReportException, TotalPageCountException
  {
    Object text = null;
    FieldElement element = ctx.getElement();
    Object value;
    try
    {
      Field field = element.getField();
      Object value2 = renderContext.getValueSource().getFieldValue( field );
      // The raw field value goes through the manual format formula, with the raw value used as the
      // default.
      value = FormulaEvaluator.evaluateWithDefault( element.getManualFormatFormula(), value2, field );
    }
    catch( TotalPageCountException tpce )
    {
      // The error is tied to the element and reported before being passed on.
      tpce.setElement( element );
      renderContext.reportFormulaError( element, tpce );
      throw tpce;
    }
    catch( ReportAccessDeniedException e )
    {
      // Rethrown as is, rather than handled by the error-message fallback below.
      throw e;
    }
    catch( ReportException e )
    {
      // formula has an error
      value = e.getMessage();
    }
    // check if value should be dropped
    if( RenderingHelper.isSuppressIfDuplicated( element ) )
    {
      // A value the comparator finds equal to the previously stored one is dropped. A null return
      // tells the caller to reserve no height.
      if( 0 == renderContext.getFormulaContext().getComparator().compare( ctx.getValue(), value ) )
      {
        return null;
      }
    }
    return value;
  }

  @Override
  void beginPage()
  {
    // no op for the doc controller
  }

  @Override
  void drawChart( LayoutElement element, int x, int y, int width )
  {
    // Text rotated by 180 is drawn from its right edge, so x is moved by the chunk width.
    if( rotatedText && element instanceof TextChunk )
    {
      // Convert coordinates based on rotated element.(chunk)
      x += element.getWidth();
    }
    // Text chunks are drawn at once through the shared sink. Other layout elements are queued as
    // boxes.
    if( element instanceof TextChunk )
    {
      // invoke layout manually
      contentSink.renderText( (TextChunk)element, x, y, width, renderContext );
    }
    else
    {
      ReportElementBox box = new ReportElementBox( element, x, y, width );
      elementList.add( box );
    }
  }

  @Override
  void beginLayout()
  {
    // no op
  }

  @Override
  void drawImage( Image image, byte[] img, String imageType, HashMap<String, byte[]> props, Rectangle position, Rectangle cropped,
      DocStyle style, String uri, String tooltip )
  {
    elementList.add( new ImageElement( image, img, imageType, props, position, cropped, style, uri, tooltip ) );
  }

  @Override
  RenderPart createGraphicsPart( int x, int y, int width, int height, DocStyle style, BufferedGraphics2D g2, String link,
      String toolTip )
  {
    // The part is queued before being returned, so content drawn into g2 later still appears at
    // this list position.
    RenderPart part = new RenderPart( x, y, width, height, style, g2, link, toolTip );
    elementList.add( part );
    return part;
  }

  @Override
  void drawText( int textX, int textY, int textWidth, int textHeight, String hyperLink, String toolTip )
  {
    // Every coordinate is multiplied by 15 before being stored. Example: textX 10 becomes 150.
    elementList.add( new StartTextbox( textX * 15, textY * 15,
        textWidth * 15, textHeight * 15, false, transparentStyle, 0, 0,
        hyperLink, toolTip ) );
    elementList.add( EndTextboxOperation.INSTANCE );
  }

  @Override
  void addElementPart( @Nonnull RenderPart bb, @Nonnull Element element, int height2 )
  {
    String hyperLink = RenderingHelper.getHyperlinkUrl( element );
    String toolTip = RenderingHelper.getToolTipsText( element );
    // Rotation is fixed at 0, unlike in layoutElement, which resolves the element's text rotation.
    bb.setup( element.getX(), element.getY(), element.getWidth(), height2, renderContext.getCellStyle( (BorderProperties)element ),
      0, hyperLink, toolTip );
  }

}
