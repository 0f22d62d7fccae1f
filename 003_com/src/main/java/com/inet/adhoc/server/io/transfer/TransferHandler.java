package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.Locale;
import java.util.Map;

/**
 * Per page type hooks for applying user changes, validating navigation, initialising page data and
 * filtering pages before they are sent.
 */
public interface TransferHandler {

    void prepareChanges( Page page, TransferContext context );

    /**
     * Returning false tells the caller not to store the changes as the page's user choices.
     */
    boolean applyChangesToPage( Page page, VO changes, TransferContext context ) throws TransferException, WrappedTransferException;

    void canAdvanceFromPage( Page page, Locale locale, TransferContext context ) throws TransferException, WrappedTransferException;

    void canChangeToPage( Page current, Page target, Locale locale ) throws TransferException, WrappedTransferException;

    void initPage( Page page, TransferContext context, boolean initial ) throws TransferException, WrappedTransferException;

    /**
     * This method is called immediately before a Page is transmitted to the
     * client.
     *
     * @param serverPage the page that is transmitted
     * @param params the map that is transmitted
     * @param locale the locale of the user
     */
    void finalFilter( Page serverPage, Map<String, XMLSerializable> params, Locale locale );
}
