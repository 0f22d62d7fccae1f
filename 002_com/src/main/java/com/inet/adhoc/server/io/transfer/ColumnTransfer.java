package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.util.ArrayList;
import java.util.List;

public class ColumnTransfer extends BaseTransfer {

    /**
     * {@inheritDoc}
     * <p>
     * When setting this page, the layout must be set correctly.
     */
    @Override
    public boolean applyChangesToPage( Page changed, VO store, TransferContext transferContext )
            throws TransferException, PageLoadException {
        // Only Column pages are handled; any other page type is reported as not applied.
        if (changed.getPageType() != PageType.Column) {
            return false; // applyChangesToPage is only for column pages
        }

        ColumnVO dstVO = (ColumnVO)changed.getUserChoices();
        ColumnVO srcVO = (ColumnVO)store;

        // A null stored value leaves the page alone but still counts as applied.
        if (srcVO != null) {
            if (srcVO.getLayoutVO() != null) // the saved view has a layoutVO, so it is not a screen copy
            {
                if (dstVO != null && dstVO.getLayoutVO() != null) // the current view has a layoutVO, so it is not a
                                                                  // screen copy
                {
                    // A saved layout takes over the current layout settings and active state;
                    // without a current layout it becomes inactive.
                    srcVO.getLayoutVO().changeLayout(dstVO.getLayoutVO());
                    srcVO.getLayoutVO().setActive(dstVO.getLayoutVO().isActive());
                } else {
                    srcVO.getLayoutVO().setActive(false);
                }
            } else if (dstVO != null && dstVO.getLayoutVO() != null) // the saved view has a no layoutVO, so it is a
                                                                     // screen copy
            {
                LayoutVO layoutVO = dstVO.getLayoutVO();
                srcVO.setLayoutVO(layoutVO);
                // with two or more columns all widths are standard widths and are scaled to their correct width
                if (srcVO.getColumns().size() >= 2) {
                    List<Integer> widths = new ArrayList<Integer>();
                    for (int i = 0; i < srcVO.getColumns().size(); i++) {
                        widths.add(new Integer(layoutVO.getMinWidth() * 10));
                    }
                    layoutVO.scaleWidth(widths, layoutVO.getMinWidth(), layoutVO.getPageWidth() - layoutVO.getLeftMargin()
                        - layoutVO.getRightMargin());
                    layoutVO.setMarkerAsWidth(widths);
                }
            }
        }

        return true;
    }

}
