/*
 * Fills the summary page's data object with the fields a summary can use and, outside data view
 * mode, with the currently selected groups. In data view mode the fields come from the column
 * page's page data. Otherwise they come from the columns the user chose, and the groups come from
 * the groups page's user choices. Nothing happens while the summary page has no page data, and
 * each source that is null leaves the matching value unchanged.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines how the data of {@link com.inet.adhoc.base.model.SumVO} become applied.
 */
public class SummaryTransfer extends BasePageTransfer {

    /**
     * {@inheritDoc} Builds the available pageData.
     * 
     * @see BasePageTransfer#initPage(com.inet.adhoc.base.page.Page,
     *      TransferContext, boolean)
     */
    @Override
    public void initPage( Page page, TransferContext context, boolean initial ) throws TransferException {
        // JoinTransfer creates this data object when the tables change; this method only updates
        // it.
        SumPageDataVO pageData = (SumPageDataVO)page.getPageData();
        if( pageData != null ) {
            if( context.getPageHolder().getInfo().isDataViewMode() ) {
                VOList fieldsList = (VOList)context.getPageData( PageType.Column );
                if( fieldsList != null ) {
                    // init the fields into the sumPageDataVO
                    List<FieldVO> fields = new ArrayList<>();
                    // An empty column field list still yields an empty, non-null field list.
                    if( fieldsList.getSize() > 0 ) {
                        for( FieldVO vo : (List<FieldVO>)fieldsList.getVOList() ) {
                            fields.add( vo );
                        }
                    }
                    pageData.setFields( fields );
                }
            } else {
                // init the fields into the sumPageDataVO
                ColumnVO columnSettings = (ColumnVO)context.getUserChoices( PageType.Column );
                if( columnSettings != null ) {
                    List<FieldVO> list = new ArrayList<>();
                    if( columnSettings.getColumns() != null ) {
                        // Only the underlying field of each formatted column is taken; a null
                        // column list gives an empty field list.
                        for( FormattedFieldVO vo : columnSettings.getColumns() ) {
                            list.add( vo.getField() );
                        }
                    }
                    pageData.setFields( list );
                }

                // init the groups into the sumPageDataVO
                VOList groupListVO = (VOList)context.getUserChoices( PageType.Groups );
                // Groups are set only outside data view mode; a missing group choice keeps the
                // previous groups.
                if( groupListVO != null ) {
                    pageData.setGroups( groupListVO.getVOList() );
                }
            }
        }
    }
}
