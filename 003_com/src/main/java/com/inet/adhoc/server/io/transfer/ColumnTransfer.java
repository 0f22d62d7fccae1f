package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines how the data of {@link ColumnVO} become applied.
 */
public class ColumnTransfer extends BasePageTransfer {

    /** 
     * {@inheritDoc} 
     */
    @Override
    public boolean applyChangesToPage( Page page, VO changes, TransferContext context ) throws TransferException, WrappedTransferException {
        // Only Column pages are handled here; any other page type leaves the user choices
        // untouched because false is returned.
        if( page.getPageType() != PageType.Column ) {
            return false;
        }
        ColumnVO pageSettings = (ColumnVO)page.getUserChoices();
        ColumnVO newSettings = (ColumnVO)changes;
        if( newSettings != null ) {
            if( newSettings.getLayoutVO() != null ) {
                // An existing layout wins over the incoming one, so edits of widths and margins
                // survive a new column selection.
                if( pageSettings != null && pageSettings.getLayoutVO() != null ) {
                    // the user choices have a layout; take it over together with its active state
                    newSettings.getLayoutVO().changeLayout( pageSettings.getLayoutVO() );
                    newSettings.getLayoutVO().setActive( pageSettings.getLayoutVO().isActive() ); 
                } else {
                    // the user choices have no layout; inactive new value
                    newSettings.getLayoutVO().setActive( false );
                }
            } else if( pageSettings != null && pageSettings.getLayoutVO() != null ) {
                // the new value has no layout; use the layout of the user choices
                LayoutVO layoutVO = pageSettings.getLayoutVO();
                // The page's layout object itself is shared into the new settings and then
                // rescaled in place, so the old user choices see the new widths too.
                newSettings.setLayoutVO( layoutVO );
                // set the size and position of all columns
                if( newSettings.getColumns().size() >= 2 ) {
                    List<Integer> columnWeights = new ArrayList<>();
                    for( int i = 0; i < newSettings.getColumns().size(); i++ ) {
                        // Every column gets the same weight of ten times the minimum width, so the
                        // scaling spreads the printable width evenly; e.g. three columns with
                        // minimum 20 each weigh 200.
                        columnWeights.add( new Integer( layoutVO.getMinWidth() * 10 ) );
                    }
                    // The available width is the page width minus both margins; scaling keeps each
                    // column at least at the minimum width.
                    layoutVO.scaleWidth( columnWeights, layoutVO.getMinWidth(), layoutVO.getPageWidth() - ( layoutVO.getLeftMargin() + layoutVO.getRightMargin() ) );
                    layoutVO.setMarkerAsWidth( columnWeights );
                }
            }
        }
        // Always true for Column pages, so the dispatcher stores the changes even when they are
        // null.
        return true;
    }
}
