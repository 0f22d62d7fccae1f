/*
 * Fills the Summary page's existing SumPageDataVO with the fields, and in one case the groups,
 * that can be summarized, taken from other pages through the TransferContext. For a ready report,
 * the fields come from the Column page's data. Otherwise the fields come from the Column page's
 * chosen formatted fields, and the groups come from the Groups page's choices. Nothing happens
 * when the page has no SumPageDataVO.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.util.ArrayList;
import java.util.List;

public class SummaryPageTransfer extends BaseTransfer {

    @Override
    public void initPage( Page page, TransferContext context, boolean invalidate ) throws TransferException {
        SumPageDataVO spv = ( SumPageDataVO )page.getPageData();
        if( spv != null ) {
            if( context.getPageHolder().getInfo().isReadyReport() ) {
				VOList<FieldVO> columns = (VOList<FieldVO>)context.getPageData( PageType.Column );
                if( columns != null ) {
                    List<FieldVO> fields = new ArrayList<FieldVO>();
                    // An empty column list still replaces the fields with an empty list; only null
                    // Column page data leaves the old fields in place.
                    if( columns.getSize() > 0 ) {
						for( FieldVO column: (List<FieldVO>)columns.getVOList() ) {
                            fields.add( column );
                        }
                    }
                    spv.setFields( fields );
                }
            } else {
                ColumnVO columns = (ColumnVO)context.getUserChoices( PageType.Column );
                if( columns != null ) {
                    List<FieldVO> fields = new ArrayList<FieldVO>();
                    if( columns.getColumns() != null ) {
						for( FormattedFieldVO column: columns.getColumns() ) {
                            // Only the underlying field is kept; the formatting chosen on the
                            // Column page is not passed to the Summary page.
                            fields.add( column.getField() );
                        }
                    }
                    spv.setFields( fields );
                }
                // Groups are refreshed only in this branch, so for a ready report the groups
                // already in the data stay as they were.
                VOList<GroupVO> groups = (VOList<GroupVO>)context.getUserChoices( PageType.Groups );
                if( groups != null ) {
                    spv.setGroups( groups.getVOList() );
                }
            }
        }
    }
}
