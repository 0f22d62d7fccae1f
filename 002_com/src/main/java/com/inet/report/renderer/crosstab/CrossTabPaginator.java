package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabStatus;
import com.inet.report.PreviewContract;
import com.inet.report.PreviewPart;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.SectionUtils;
import com.inet.report.crosstab.CrossTabRunner;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.ElementLayout;
import com.inet.report.renderer.base.CrossTabRenderState;
import com.inet.report.renderer.base.RenderThreadState;
import com.inet.report.renderer.thread.ThreadContext;

/**
 * Pagination helper for cross-tab renderers, defers the renderer creation and the actual
 * rendering to a cross-tab renderer.
 */
public class CrossTabPaginator
{

    /**
     * Paginates a cross-tab by using the factory to create a cross-tab renderer and
     * rendering the cross-tab blocks with it.
     *
     * @param calc the calculation state of the cross-tab
     * @param height the available height
     * @param part the current part
     * @param factory the cross-tab renderer factory
     * @param preview the cross-tab controller
     * @return the actual vertical size required for rendering the cross-tab
     * @throws ReportException if an error during rendering occurs
     */
    public int paginate( CrossTabRenderState calc, int height, PreviewPart part,
                     CrossTabBlockFactory factory, CrossTabController preview )
        throws ReportException
    {
        int resultHeight = 0;
        CrossTab ct = calc.getCrossTab();
        RenderThreadState threadState = ThreadContext.current();
        PreviewContract previewContract = threadState.enterPart( part );
        int saveZ = previewContract.getLayer().getIndex();
        try
        {
            CrossTabRunner ctRunner = calc.getCrossTabRunner();
            threadState.setCrossTabRunner( ctRunner );
            CrossTabBlockRenderer renderer = calc.getBlockRenderer();
            // The renderer is kept in calc across calls so later pages continue from the same
            // block state; a new renderer marks the first call.
            boolean newRenderer = renderer == null;
            if( newRenderer )
            {
                CrossTabModel model = ctRunner.createModel( preview );
                renderer = factory.create( ct, model, preview );

                calc.setBlockRenderer( renderer );
            }

            int step = 0;
            int currentX;
            int currentY;
            int currentHeight;
            // The element's own X is used only for the first block without a prior horizontal
            // overflow, or when the controller fixes X; otherwise a layout offset applies.
            if( renderer.isFirstBlock() && !calc.isColumnsOverflow() || preview.isFixedX() )
            {
                currentX = ct.getX();
            }
            else
            {
                currentX = ElementLayout.getOffsetX( ct );
            }
            if( renderer.isColumnStart() && !calc.isRowsOverflow() )
            {
                currentY = ct.getY();
            }
            else
            {
                currentY = ElementLayout.getOffsetY( ct );
                // When the offset Y is used, the difference is added to the available height so
                // the element can still use the space above it.
                step = ct.getY() - currentY;
            }
            currentHeight = height + step;
            boolean wrapEnabled = ct.getOptions().getWrapEnabled();
            int sectionY = ((Section) ct.getParent()).getY();
            // The first block records its height and absolute Y, which is section Y plus offset,
            // so later blocks can return to the same vertical start.
            if( renderer.isFirstBlock() )
            {
                // remember the start position for the following blocks
                calc.setStartHeight( currentHeight );
                calc.setStartY( sectionY + currentY );
            }
            else if( !renderer.isColumnStart() || renderer.hasMoreRows() || !wrapEnabled )
            {
                // continue at the remembered start position
                currentHeight = calc.getStartHeight();
                // The stored absolute Y is turned back into a Y relative to the current section.
                currentY = calc.getStartY() - sectionY;
            }
            int row = currentY;
            int maxWidth = SectionUtils.getWidth( (Section) ct.getParent() );
            int width = maxWidth - currentX;
            boolean rendered = false;
            boolean keepRepeating;
            do
            {
                // The element's vertical insets are taken off before the height is passed to the
                // block renderer.
                int heightWithIns = currentHeight - ElementLayout.getHeightInset( ct );
                int usedHeight = 0;
                int blockHeight = renderer.renderNext( currentX, row, width, heightWithIns );
                if( blockHeight > 0 )
                {
                    rendered = true;
                    // Used height includes the Y offset, so repeated blocks stack below one
                    // another.
                    usedHeight = blockHeight + currentY;
                    resultHeight += usedHeight;
                }
                // we repeat this element for rows that would not fit
                if( wrapEnabled && currentHeight - usedHeight >= blockHeight
                        && renderer.isColumnStart() && !renderer.isColumnsOverflow() && !renderer.isRowsOverflow() )
                {
                    keepRepeating = true;
                    currentHeight -= usedHeight;
                    row += usedHeight;
                }
                else
                {
                    keepRepeating = false;
                }
            }
            while( keepRepeating );
            if( !rendered )
            {
                // no cross-tab block was rendered
                if( !newRenderer && !wrapEnabled )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabTooLarge );
                }
                // Overflow flags are saved in calc so the next call places the element at the
                // layout offset.
                if( renderer.isColumnsOverflow() )
                {
                    calc.setColumnsOverflow( true );
                }
                if( renderer.isRowsOverflow() )
                {
                    calc.setRowsOverflow( true );
                }
            }
            boolean finishedRendering = renderer.isFinished();
            CrossTabStatus.setFinished( ct, finishedRendering );
            if( finishedRendering )
            {
                // The renderer is dropped once finished so the next pagination of this state
                // builds a new model.
                calc.setBlockRenderer( null );
            }
        }
        finally
        {
            // The part and layer index are always restored, even when rendering throws.
            threadState.restore( previewContract );
            previewContract.getLayer().setIndex( saveZ );
        }
        return resultHeight;
    }
}
