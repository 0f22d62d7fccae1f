/*
 * Gives page handlers access to the wizard session. It provides other pages' data and user choices
 * by PageType, the user's locale, custom properties, preview and data-view flags, and operations
 * to load, merge, clean or store pages and history. VisualLinkingPageTransfer uses setPageData to
 * push a recomputed field list into later pages.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.PageHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public interface TransferContext {

	void processChanges(Page phase, Page phases);

	PageHolder getPageHolder();
	
	void setPageData(PageType type, VO data);
	
	VO getPageData(PageType type);

	/**
	 * The handlers in this package treat a null result as meaning the page has no choices yet and
	 * guard against it before casting.
	 */
	VO getUserChoices(PageType type);

	Locale getUserLocale();

	void cleanPagesAfter(PageType type);

	void merge(List<Page> pages, List<Page> phases, final PageTransferManager pageTransferManager, final int index);

	Properties getCustomData();

	boolean isPreview();

	List<Page> getPages(int page);

	List<DataViewVO> getDBViews();

	boolean isDataViewMode();

	int getLayoutID(int page);

	List<Page> loadSession( int pageIndex, int configuration ) throws TransferException, PageLoadException;

	List<Page> loadHistory(int configuration) throws TransferException, PageLoadException;

	void checkLayout(int codeVersion, Map<String, ArrayList<ReportTypeVO>> treelayouts);

	void storeHistoryEntry();

	List<Page> loadPages(int uIPageChoiceIndex, List<Page> pages) throws TransferException, PageLoadException;

	boolean isUploadAvailable();

}
