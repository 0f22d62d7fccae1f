package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.Hack;
import com.inet.report.IDataProvider;
import com.inet.report.IFieldData;
import com.inet.report.InternalAPI;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.crosstab.CrosstabDataHandler;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.thread.SessionLocator;

/**
 * Writes the Crosstab pages from a model.
 */
public class CrosstabPageWriter {

    /**
     * Writes the crosstab pages
     * 
     * @param state a state object containing the model and the data handler to use
     * @param availableHeight the top spare space on the page
     * @param parentDS the data source to use
     * @param cmiFactory the {@link CrosstabModelIteratorFactory} to generate the the right iterator
     * @param adornmentProperties the adornment properties for the rendering model
     * @return the used height
     * @throws ReportException
     */
    public int writeCrossTab( CrossTabState state, int availableHeight, IFieldData parentDS,
            CrosstabModelIteratorFactory cmiFactory, AdornmentProperties adornmentProperties )
            throws ReportException {
        CrossTab crosstab = state.getModel(); // get the cross tab element
        //set data source
        RenderSession renderSession = SessionLocator.getCurrent();
        // The current provider and row position are saved here and restored in finally, even when
        // an error occurs.
        IDataProvider oldDS = renderSession.getDataProvider( parentDS );
        int oldPos = oldDS.getRowSource().getRowPosition();
        int usedHeight = 0;
        try {
            CrosstabDataHandler dataHandler = state.getDataHandler();
            renderSession.setDataProvider( dataHandler );

            CrosstabModelIterator crosstabModelIterator = state.getCrosstabModelIterator();
            boolean lastModelIterator = false;
            // Only the first call builds the model; later pages carry on with the iterator kept in
            // the state.
            if( crosstabModelIterator == null ) {
                // Get the layout information
                crosstabModelIterator = cmiFactory.createCrosstabModelIterator( crosstab, dataHandler.createRenderingModel( adornmentProperties ), adornmentProperties );
                state.setCrosstabModelIterator( crosstabModelIterator );
                lastModelIterator = true;
            }

            int xofs;
            if( (crosstabModelIterator.isLeftPage() && !state.isFirstPageWriteOnLeft())
                || adornmentProperties.isIgnoreCrosstabGridLineWidth() ) {
                // the X position of the element is used on the left page, unless the first page was already moved
                xofs = crosstab.getX();
            } else {
                // only the left border width of the crosstab
                xofs = BorderPropertiesUtils.evalLeftBorderSize( crosstab );
            }

            int yofs;
            if( crosstabModelIterator.isTopPage() && !state.isFirstPageWriteOnTop() ) {
                yofs = crosstab.getY();
            } else {
                // if we are not on the top of the crosstab we need always to add the bordersize, because for the
                // continuous lines together the border size matters.
                yofs = BorderPropertiesUtils.evalTopBorderSize( crosstab );

                // next pages have not the y offset but for the continuous lines the UsedHeight of the first page for
                // the top has involved the bordersize.
                availableHeight += crosstab.getY() - yofs;
            }

            boolean wrapAround = crosstab.getOptions().getWrapEnabled();
            // the first cross tab page uses the AbsoluteY, if necessary. The other pages are still on the AbsoluteY of
            // the first crosstab page.
            int yInSection = ((Section)crosstab.getParent()).getY();
            // The first column page records the height and Y position, so later column pages of
            // the same row band line up with it.
            if( crosstabModelIterator.isLeftPage() ) {
                state.setMaxHeight( availableHeight );
                state.setAbsoluteY( yInSection + yofs );
            } else if( !crosstabModelIterator.isTopPage() || crosstabModelIterator.hasMorePagesBottom() || !wrapAround ) {
                availableHeight = state.getMaxHeight();
                yofs = state.getAbsoluteY() - yInSection;
            }

            int oldUsedHeight = yofs;
            int availableWidth = InternalAPI.getWidth( (Section)crosstab.getParent() ) - xofs; // X offset
            boolean somethingWritten = false;
            boolean writeSubPages;

            do { // subpages
                // The bottom border needs room of its own, so it is taken from the height the
                // table may use.
                int crosstabHeight = availableHeight - BorderPropertiesUtils.evalBottomBorderHeight( crosstab );
                int renderedHeight = 0;
                int height = crosstabModelIterator.writeNextTableView( xofs, yofs, availableWidth, crosstabHeight );
                if( height > 0 ) { // only count the height if something was written
                    somethingWritten = true;
                    renderedHeight = height + oldUsedHeight;
                    usedHeight += renderedHeight;
                }
                // check if rest of crosstab can be written in free side space
                writeSubPages = false;
                // With wrap, further views are placed below the written one while they still fit,
                // e.g. 500 available, 200 rendered, view height 150 allows another view.
                if( wrapAround && (availableHeight - renderedHeight >= height) && crosstabModelIterator.isTopPage() && !crosstabModelIterator.isCrosstabToWideError()
                        && !crosstabModelIterator.isCrosstabToHeightError() ) {
                    writeSubPages = true;
                    availableHeight -= renderedHeight;
                    yofs += renderedHeight;
                }
            } while( writeSubPages );

            // If nothing fits, the first attempt marks a retry on a new page; a second failure
            // throws CrosstabTooLarge.
            if( !somethingWritten ) {
                // we do nothing only error handling
                if( crosstabModelIterator.isCrosstabToWideError() ) {
                    if( state.isFirstPageWriteOnLeft() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabTooLarge );
                    }
                    // retry once on the next page before giving up
                    state.setFirstPageWriteOnLeft( true );
                }

                if( crosstabModelIterator.isCrosstabToHeightError() ) {
                    if( state.isFirstPageWriteOnTop() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabTooLarge );
                    }
                    // retry once on the next page before giving up
                    state.setFirstPageWriteOnTop( true );
                }
            }

            boolean writeFinish = crosstabModelIterator.isWriteFinish();
            Hack.setWriteFinish( crosstab, writeFinish );

            if( writeFinish ) {
                // Remove the finished model iterator
                state.setCrosstabModelIterator( null );
            }
        } finally {
            renderSession.setDataProvider( oldDS );
            oldDS.getRowSource().setRowPosition( oldPos );
        }
        return usedHeight;
    }

}
