/*
 * Lays out the part of a crosstab that fits into the height left on the current page. The renderer
 * is kept on the stage between calls. The method works out the start position, the first placement
 * or a continuation, and stores the height and row offsets on the first column page. Later column
 * pages of the same rows reuse those offsets. With wrapping on, it renders more parts below one
 * another while they fit. When nothing fits, it first marks the row or column as suppressed, and
 * throws if that was already done. The session's data provider and cursor position are always
 * restored.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.ChangeNotifier;
import com.inet.report.CrossTab;
import com.inet.report.DataProvider;
import com.inet.report.DataProviderSource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.crosstab.CrossTabEngine;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.LayoutUtils;
import com.inet.report.renderer.base.CrossTabStage;
import com.inet.report.renderer.base.RenderSession;

/**
 * This class handles pagination of a crosstab.
 */
public class CrossTabPaginator
{
  /**
   * Lays out the CrossTab in the available height.
   *
   * @param stage               the pipeline stage that is laying out the Crosstab
   * @param height              the available height
   * @param provider            current DataProviderSource
   * @param factory             used to create CrossTabRenderer instances if a new layout needs to be created
   * @param crossTabRenderState the current render state
   * @return the actual height used
   * @throws ReportException thrown on errors
   */
  public int layoutCrossTab( CrossTabStage stage,
                             int height,
                             DataProviderSource provider,
                             CrossTabLayoutFactory factory,
                             CrossTabRenderState crossTabRenderState ) throws ReportException
  {
    CrossTab crossTab = stage.getCrossTab();
    RenderSession session = RenderSession.getCurrent();

    DataProvider dataProvider = session.getDataProvider( provider );
    // Saved so the finally block can put the report cursor back after the engine was used as data
    // provider.
    int oldDocumentNumber = dataProvider.getCursor().getDocumentNumber();
    int heightUsed = 0;
    try
    {
      CrossTabEngine engine = stage.getCrossTabEngine();
      session.setDataProvider( engine );

      CrossTabRenderer layout = stage.getLayout();
      boolean emptyFirst = false;
      // A null layout on the stage starts a new crosstab, so a renderer is created from a fresh
      // engine layout.
      if(layout == null)
      {
        layout = factory.createRenderer( crossTab, engine.createLayout( crossTabRenderState ), crossTabRenderState );
        stage.setLayout( layout );
        emptyFirst = true;
      }

      int x;
      // The crosstab's own x is used only on its first column page while the row is not
      // suppressed, or when the position is fixed; otherwise the continuation x is used.
      if((layout.isFirstColumn() && !stage.isSuppressedRow()) || crossTabRenderState.isFixedPosition())
      {
        x = crossTab.getX();
      }
      else
      {
        x = LayoutUtils.getContinuationX( crossTab );
      }
      int y;
      if(layout.isFirstRow() && !stage.isSuppressedColumn())
      {
        y = crossTab.getY();
      }
      else
      {
        y = LayoutUtils.getContinuationY( crossTab );
        // The height grows by the gap between the crosstab's y and the continuation y; with y =
        // 100 and a continuation y of 20, height grows by 80.
        height += crossTab.getY() - y;
      }

      boolean addOverflow = crossTab.getOptions().getWrapEnabled();

      int reportHeight = ((Section)crossTab.getParent()).getY();

      // The first column page records its height and absolute row position. Later horizontal pages
      // restore them below, so they line up with it.
      if(layout.isFirstColumn())
      {
        stage.setColumnOffset( height );
        stage.setRowOffset( reportHeight + y );
      }
      else if(!layout.isFirstRow() || layout.hasOverflow() || !addOverflow)
      {
        height = stage.getColumnOffset();
        y = stage.getRowOffset() - reportHeight;
      }
      int originY = y;
      int width = SummaryFieldUtils.getSectionWidth( (Section)crossTab.getParent() ) - x;

      boolean rendered = false;
      boolean retry;
      do
      {
        // The bottom spacing below the crosstab is kept free and not given to the table.
        int availableHeight = height - LayoutUtils.getBottomSpacing( crossTab );
        int consumed = 0;
        int h = layout.renderTable( x, y, width, availableHeight );
        if(h > 0)
        {
          rendered = true;
          // Consumed counts the table height plus the starting offset; with originY 30 and h 200,
          // consumed is 230.
          consumed = h + originY;
          heightUsed += consumed;
        }

        // Renders again below while wrapping is on, the first row is still current, nothing
        // errored, and the rest still fits as much as the last part used. With height 600,
        // consumed 230 and h 200, 370 >= 200, so the next try has height 370 and y + 230.
        if(addOverflow && height - consumed >= h && layout.isFirstRow() && !layout.hasWidthError() && !layout.hasHeightError())
        {
          retry = true;
          height -= consumed;
          y += consumed;
        }
        else
        {
          retry = false;
        }
      }
      while(retry);

      // When nothing fit, the first width or height error only marks the row or column as
      // suppressed for the next attempt. A second error of the same kind throws CrosstabTooLarge.
      if(!rendered)
      {
        if(layout.hasWidthError())
        {
          if(stage.isSuppressedRow())
          {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CrosstabTooLarge );
          }
          else
          {
            stage.setSuppressedRow( true );
          }
        }
        if(layout.hasHeightError())
        {
          if(stage.isSuppressedColumn())
          {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CrosstabTooLarge );
          }
          else
          {
            stage.setSuppressedColumn( true );
          }
        }
      }

      boolean isFinished = layout.isFinished();
      ChangeNotifier.setFinished( crossTab, isFinished );
      if(isFinished)
      {
        // Clearing the stored layout makes the next call start a new renderer.
        stage.setLayout( null );
      }
    }
    finally
    {
      // Runs even when an exception is thrown, so the report keeps its own provider and document
      // position.
      session.setDataProvider( dataProvider );
      dataProvider.getCursor().setDocumentNumber( oldDocumentNumber );
    }
    return heightUsed;
  }
}
