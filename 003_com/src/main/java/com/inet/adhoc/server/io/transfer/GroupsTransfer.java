package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.util.List;

/**
 * This class defines how the data of {@link GroupVO} become applied.
 */
public class GroupsTransfer extends BasePageTransfer {

    /**
     * Runs before the dispatcher stores the new group list, so the summary page is pruned against
     * the incoming groups passed as changes.
     */
    @Override
    public boolean applyChangesToPage( Page page, VO changes, TransferContext context ) throws TransferException {
        VOList pageSettings = (VOList)changes;
        // remove the group of every summary whose group field is no longer selected
        VO sumSettings = context.getUserChoices( PageType.Summary );
        if( sumSettings != null ) {
            VOList sumSettingList = (VOList)sumSettings;
            if( sumSettingList.getVOList() != null ) {
                // Summaries are changed in place inside the summary page's user choices; no copy
                // is made.
                for( SumVO sumVO : (List<SumVO>)sumSettingList.getVOList() ) {
                    // Summaries without a group are not affected by a group change.
                    if( sumVO.getGroup() == null ) {
                        continue;
                    }
                    boolean found = false;
                    // With no group list at all, every grouped summary loses its group.
                    if( pageSettings != null ) {
                        for( GroupVO group : (List<GroupVO>)pageSettings.getVOList() ) {
                            // Groups are matched by the full field name, not by object identity.
                            if( sumVO.getGroup().getField().getFullName().equals( group.getField().getFullName() ) ) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if( !found ) {
                        sumVO.setGroup( null );
                    }
                }
            }
        }
        return true;
    }
}
