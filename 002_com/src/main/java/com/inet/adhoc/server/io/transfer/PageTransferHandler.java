/*
 * Declares the per-page hooks a wizard page handler implements: preparing and applying user
 * choices, checking moves away from or to a page, initializing or preparing a page, and a final
 * step that can read and write a map of custom parameters. PageTransferManager implements it and
 * forwards each call to a handler chosen by page type.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.Locale;
import java.util.Map;

public interface PageTransferHandler {

	void prepareChanges(Page page, TransferContext context);

	boolean applyChangesToPage(Page page, VO data, TransferContext context) throws TransferException, PageLoadException;

	void canAdvanceFromPage(Page page, Locale locale, TransferContext context) throws TransferException, PageLoadException;

	void canChangeToPage(Page page,Page destinationPage, Locale locale) throws TransferException, PageLoadException;

	void initPage(Page page, TransferContext context, boolean invalidate) throws TransferException, PageLoadException;

    void preparePage( Page page, TransferContext context, boolean invalidate ) throws TransferException, PageLoadException;

	void finalFilter(Page page, Map<String, XMLSerializable> customParameter, Locale locale);
}
