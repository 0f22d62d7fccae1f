package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableLong;
import com.inet.adhoc.server.cache.LayoutCache;

import java.util.Locale;
import java.util.Map;

/**
 * This class defines how the data of {@link NumberVO} become applied.
 */
public class ReportTransfer extends BasePageTransfer {

    /**
     * Source of the layout tree and its last update number sent to the client.
     */
    private final LayoutCache.LayoutSession reportCache;

    public ReportTransfer( LayoutCache.LayoutSession reportCache ) {
        this.reportCache = reportCache;
    }

    /**
     * {@inheritDoc} Overwritten to check the user choices for null data.
     * <p>
     * If no <b>page template</b> is selected and the page isn't the report page,
     * an error is thrown.
     * 
     * @see BasePageTransfer#initPage(com.inet.adhoc.base.page.Page,
     *      TransferContext, boolean)
     */
    @Override
    public void initPage( Page page, TransferContext context, boolean initial ) throws TransferException {
        NumberVO choices = (NumberVO)page.getUserChoices();
        // The Report page itself may be entered without a template; every other page served by
        // this handler needs one.
        if( choices == null && page.getPageType() != PageType.Report ) {
            throw new TransferException( context.getUserLocale(), ErrorCodes.requiresTemplate );
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void finalFilter( Page page, Map<String, XMLSerializable> params, Locale locale ) {
        XMLSerializable serialized = params.get( "KEY_LAST_UPDATE" );
        // A client that sent no update number counts as 0, so it always receives the tree.
        long clientUpdateNr = 0;
        if( serialized != null ) {
            clientUpdateNr = ((XMLSerializableLong)serialized).getValue();
        }
        ReportTypesMapVO reportTypesMap = null;
        long serverUpdateNr = reportCache.getLastUpdated();
        // The tree is sent only when the client's number is not newer than the server's; otherwise
        // the page data is set to null so the client keeps its copy.
        if( clientUpdateNr <= serverUpdateNr ) {
            reportTypesMap = new ReportTypesMapVO();
            reportTypesMap.setReportTypesMap( reportCache.getLayoutTree() );
        }
        page.setPageData( reportTypesMap );
        // The server number is written back so the next request can skip an unchanged tree.
        params.put( "KEY_LAST_UPDATE", new XMLSerializableLong( serverUpdateNr ) );
    }
}
