/*
 * Handles the data source page. preparePage loads every available source into the page data, and
 * initPage loads them on demand. initPage fails with a localized error when no source exists and
 * preselects the only source when there is exactly one. canAdvanceFromPage requires a choice, and
 * applyChangesToPage resets all later pages when the chosen source changes.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.handler.DatasourcePageHandler;

import java.util.Locale;

public class DatasourceTransfer extends BaseTransfer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyChangesToPage( Page changed, VO store, TransferContext transferContext )
            throws TransferException {
        // A different stored source invalidates everything built on the old one, so all later
        // pages are reset; an equal store leaves them alone. The return value reports only whether
        // a source was supplied, so null yields false without touching any page.
        if (store != null && !store.equals(changed.getUserChoices())) {
            // the user has changed that datasource, all pages are invalid and must be reloaded.
            transferContext.cleanPagesAfter(PageType.Datasource);
        }
        return store != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void canAdvanceFromPage( Page currentPage, Locale locale, TransferContext transferContext )
            throws TransferException {
        DatasourceVO vo = (DatasourceVO)currentPage.getUserChoices();
        if (vo == null) {
            throw new TransferException(locale, ErrorCodes.requiresDatasource);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initPage( Page previousPage, TransferContext transferContext, boolean isFinal )
            throws TransferException, PageLoadException {
        // Preview skips both loading and preselection.
        if (transferContext.isPreview()) {
            return;
        }
        VOList vo = (VOList)previousPage.getPageData();
        // The list is loaded here only if it is absent or empty. If it is still empty afterwards
        // there is nothing to pick, and the wizard-specific message is used when isFinal is set.
        if (vo == null || vo.getSize() == 0) {
            // the datasrouce was no initialized before, so do it now
            preparePage(previousPage, transferContext, isFinal);
            if (previousPage.getPageData() == null || ((VOList)previousPage.getPageData()).getSize() == 0) {
                // add error message
                String msg;
                if (isFinal) {
                    msg = Msg.getMsg(transferContext.getUserLocale(), "error.noDatasourceWizard");
                } else {
                    msg = Msg.getMsg(transferContext.getUserLocale(), "error.noDatasource");
                }
                throw new TransferException(new IllegalStateException(msg), transferContext.getUserLocale(),
                    ErrorCodes.noDatasource);
            }
            vo = (VOList)previousPage.getPageData();
        }

        // A single source is chosen automatically: a list of size 1 sets its only entry as the
        // user choice. With two or more sources the user must choose.
        if (vo.getSize() == 1) {
            // set correct user choice if only one datasource exists.
            previousPage.setUserChoices((VO)vo.getVOList().get(0));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preparePage( Page preparePage, TransferContext transferContext, boolean isFinal )
            throws TransferException {
        // isFinal is passed on to the handler that lists the sources.
        preparePage.setPageData(DatasourcePageHandler.getAllDatasourceVOs(isFinal));
    }
}
