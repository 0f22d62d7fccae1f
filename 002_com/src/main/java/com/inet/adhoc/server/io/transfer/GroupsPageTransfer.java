/*
 * Clears the group on each Summary-page entry whose group field no longer matches, by full name,
 * any field chosen on the Groups page. It reads the Summary choices through the TransferContext,
 * changes those entries in place, and always returns true.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.util.List;

/**
 * Removes the group from the entries of the Summary-Page whose group field is no longer selected on the Groups-Page.
 */
public class GroupsPageTransfer extends BaseTransfer {


    @Override
    public boolean applyChangesToPage( Page page, VO data, TransferContext context ) throws TransferException {
		VOList choices = (VOList)data;
        VO sumVO = context.getUserChoices( PageType.Summary );
		if( sumVO != null && ((VOList)sumVO).getVOList() != null ) {
			for( SumVO item: ((VOList<SumVO>)sumVO).getVOList() ) {
				if( item.getGroup() == null ) {
					continue;
				}
				boolean found = false;
				// A null choices list leaves found false, so every summary entry that has a group
				// loses it.
				outerFieldLoop: if( choices != null ) {
					for( GroupVO groupVO: (List<GroupVO>)choices.getVOList() ) {
                        // Matching uses the field's full name, not object identity, so a regrouped
                        // field that has the same full name keeps its summaries.
                        if( item.getGroup().getField().getFullName().equals( groupVO.getField().getFullName() ) ) {
							found = true;
							break outerFieldLoop;
						}
					}
				}
				if( !found ) {
					item.setGroup( null );
				}
			}
		}
		return true;
	}
}
