package com.inet.report.renderer.crosstab;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.CrossTab;
import com.inet.report.GroupedRowAccess;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRenderState;
import com.inet.report.Section;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.crosstab.CrossTabDataSource;

/**
 * The renderer to render the crosstab.
 *
 */
public class CrosstabRenderer {

    /**
     * Renders a part of a crosstab.
     * 
     * @param crossTabState
     *            the context of the crosstab
     * @param height
     *            the height to render the crosstab
     * @param callbackReadonly
     *            the callbackAccess for the crosstab
     * @param layoutFactory
     *            to create the layout serializer
     * @param crossTabContext
     *            the context of the crosstab
     * @return the rendered height
     * @throws ReportException
     *             if rendering failed
     */

    public int renderPart( CrossTabState crossTabState, int height, ReportContext2 callbackReadonly, CrossTabLayoutFactory layoutFactory, CrossTabContext crossTabContext ) throws ReportException {
        CrossTab crossTab = crossTabState.getCrossTab();

        RenderSession session = SessionLocator.getCurrent();

        // Save session position
        GroupedRowAccess holder = session.getDataProvider( callbackReadonly );
        // The data provider and its row are restored in the finally block, also when rendering
        // throws, so the report's row position is unchanged.
        int saveRow = holder.getRowSource().getCurrentRowIndex();
        int contentHeight = 0;
        try {
            CrossTabDataSource crossTabEngine = crossTabState.getCrossTabEngine();
            session.setDataProvider( crossTabEngine );

            // Create renderer
            CrossTabLayout crossTabLayout = crossTabState.getCrossTabRenderer();
            boolean needsToCreateTable = false;
            // The layout is created once and kept in the state so later calls continue where the
            // previous part stopped; it is dropped once finished.
            if ( crossTabLayout == null ) {
                crossTabLayout = layoutFactory.createLayout( crossTab, crossTabEngine.render( crossTabContext ), crossTabContext );
                crossTabState.setFontLayout( crossTabLayout );
                needsToCreateTable = true;
            }

            // Get the table position
            final int tableDx;
            // Outer x is used only for a part at column 0 without keepRows, or when the original
            // position is requested; otherwise x is inside the border.
            if ( ( crossTabLayout.isNextColumnZero() && !crossTabState.isKeepRows() ) || crossTabContext.isOriginalPosition() ) {
                tableDx = crossTab.getX();
            } else {
                tableDx = BorderRenderUtils.getInnerX( crossTab );
            }
            int tableDy;
            if ( crossTabLayout.isNextRowZero() && !crossTabState.isKeepColumns() ) {
                tableDy = crossTab.getY();
            } else {
                tableDy = BorderRenderUtils.getInnerY( crossTab );
                // Shifts the height by the offset between outer and inner y; for example, y 40 and
                // inner y 43 reduce it by 3.
                height += ( crossTab.getY() - tableDy );
            }
            final boolean wrapIsEnabled = crossTab.getOptions().getWrapEnabled();
            final int sectionParentY = ( (Section)crossTab.getParent() ).getY();
            // The first column part stores its height and absolute y in the state; later column
            // parts read them back so they line up with it.
            if ( crossTabLayout.isNextColumnZero() ) {
                crossTabState.setRowCount( height );
                crossTabState.setColumnCount( sectionParentY + tableDy );
            } else if ( !crossTabLayout.isNextRowZero() || crossTabLayout.isLastResult() || !wrapIsEnabled ) {
                // if we have a wrapping situation the acutal crosstab which situated on the left side shall be rendered again
                // due to this we must not take the values from the state but from the given status
                // otherwise the values from the state have to be taken.
                height = crossTabState.getRowCount();
                tableDy = crossTabState.getColumnCount() - sectionParentY;
            }
            int tableStartY = tableDy;
            // Calculate the width without the right border. For crosstab only the left border is allowed. If crosstab is wider as
            // section don't fix and render out of section. But if height is reached then the crosstab is wrapped in same area, but
            // the top area was removed already.
            int width = ColumnQueryFactory.getSectionWidth( (Section)crossTab.getParent() ) - tableDx;
            boolean isCrossTabRendered = false;
            boolean wrapAgain;
            do {
                // Border height is subtracted again on every pass.
                int _height = height - BorderRenderUtils.getBorderHeight( crossTab );
                int usedHeight = 0;
                final int tableHeight = crossTabLayout.layout( tableDx, tableDy, width, _height );
                if ( tableHeight > 0 ) {
                    isCrossTabRendered = true;
                    // tableStartY, the y of the first pass, is added on every pass.
                    usedHeight = tableHeight + tableStartY;
                    contentHeight += usedHeight;
                }
                // If the crosstab if finished to render and the wrap mode is set then try to make a wrap cut in the crosstab. If no wrap
                // mode is allow a clip is made to fit the height of the section. Because it is no possible to know if the serializer is
                // finished yet it also be tested if it is the first row. If no rows are finished in the crosstab must not be wrapped.
                if ( wrapIsEnabled && height - usedHeight >= tableHeight && crossTabLayout.isNextRowZero()
                    && !crossTabLayout.isCrosstabToWideError() && !crossTabLayout.isCrosstabToHeightError() ) {
                    wrapAgain = true;
                    // The remaining height shrinks and the next pass starts below the area just
                    // used.
                    height -= usedHeight;
                    tableDy += usedHeight;
                } else {
                    wrapAgain = false;
                }
            } while ( wrapAgain );
            // Each axis gets one retry: the first failure sets keepRows or keepColumns, and a
            // second failure with that flag set throws CrosstabTooLarge.
            if ( !isCrossTabRendered ) {
                if ( crossTabLayout.isCrosstabToWideError() ) {
                    if ( crossTabState.isKeepRows() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabTooLarge );
                    } else {
                        crossTabState.setKeepRows( true );
                    }
                }
                if ( crossTabLayout.isCrosstabToHeightError() ) {
                    if ( crossTabState.isKeepColumns() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabTooLarge );
                    } else {
                        crossTabState.setKeepColumns( true );
                    }
                }
            }
            boolean isFinishedRendering = crossTabLayout.isFinished();
            ReportRenderState.setFinished( crossTab, isFinishedRendering );
            if ( isFinishedRendering ) {
                // Dropping the layout makes the next render of this crosstab build a new one.
                crossTabState.setFontLayout( null );
            }
        } finally {
            session.setDataProvider( holder );
            holder.getRowSource().seekRow( saveRow );
        }
        return contentHeight;
    }

}
