package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.handler.DatasourcePageHandler;

import java.util.Locale;

/**
 * This class defines how the data of {@link DatasourceVO} become applied.
 */
public class DatasourceTransfer extends BasePageTransfer {

    /**
     * {@inheritDoc}
     * <p>
     * Returns false if the given parameter <code>changes</code> is null.
     */
    @Override
    public boolean applyChangesToPage( Page page, VO changes, TransferContext context ) throws TransferException {
        // Changing the data source invalidates every later page; nothing is cleaned when the
        // choice is unchanged or null.
        if( changes != null && !changes.equals( page.getUserChoices() ) ) {
            context.cleanPagesAfter( PageType.Datasource );
        }
        // A null change is rejected, so the dispatcher keeps the previous user choices.
        return changes != null;
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void canAdvanceFromPage( Page page, Locale locale, TransferContext context ) throws TransferException {
        // Leaving the page needs a chosen data source; no check is made on its content.
        DatasourceVO pageSettings = (DatasourceVO)page.getUserChoices();
        if( pageSettings == null ) {
            throw new TransferException( locale, ErrorCodes.requiresDatasource );
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void initPage( Page page, TransferContext context, boolean initial ) throws TransferException {
        // fill the page with all available datasources
        page.setPageData( DatasourcePageHandler.getAllDatasourceVOs( initial ) );
    }
}
