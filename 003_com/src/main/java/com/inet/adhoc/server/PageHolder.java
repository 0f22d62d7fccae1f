/*
 * Builds the list of wizard pages from a report engine, which is either empty or loaded from a
 * URL, and records the report mode in a ReportState. One handler is created for each PageType that
 * has one, and each handler's page is built from the engine and the shared state. getPages filters
 * these pages by mode and returns copies, and getHandler uses the same filter to decide whether to
 * return a fresh handler.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.handler.ChartPageHandler;
import com.inet.adhoc.server.handler.ColumnPageHandler;
import com.inet.adhoc.server.handler.CrosstabPageHandler;
import com.inet.adhoc.server.handler.DataViewPageHandler;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.DefaultPageHandler;
import com.inet.adhoc.server.handler.DocumentPageHandler;
import com.inet.adhoc.server.handler.FilterPageHandler;
import com.inet.adhoc.server.handler.GroupsPageHandler;
import com.inet.adhoc.server.handler.MailingLabelPageHandler;
import com.inet.adhoc.server.handler.PageHandler;
import com.inet.adhoc.server.handler.ReportState;
import com.inet.adhoc.server.handler.SummaryPageHandler;
import com.inet.adhoc.server.handler.TablePageHandler;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page wrapper for non ad hoc requests.
 */
public class PageHolder {

    /**
     * Holds the original pages. getPages returns copies of them, never these objects.
     */
    private List<Page> pages;

    /**
     * Passed to every handler's createPage. The constructors set its report mode before
     * createPages runs, so the handlers see that mode.
     */
    private ReportState info = new ReportState();

    public PageHolder(boolean isLandscape) throws ReportException {
        Engine engine = RDC.createEmptyEngine();
        // A holder built this way is always in EmptyReport mode, whatever the orientation.
        info.setReportMode(ReportState.ReportMode.EmptyReport);
        if (isLandscape) {
            int format = engine.getReportProperties().getPaperFormat();
            // switch the paper orientation, keeping the format
            engine.getReportProperties().setPaperOrient(2, format);
        }
        pages = new ArrayList<Page>();
        createPages(engine);
    }

    public PageHolder(URL reportURL) throws ReportException {
        Engine engine = null;
        // A null URL behaves like the empty-report constructor without landscape. Otherwise the
        // report is loaded, and it becomes LayoutReport if its first datasource is a layout
        // datasource, or ReadyReport if not.
        if (reportURL == null) {
            engine = RDC.createEmptyEngine();
            info.setReportMode(ReportState.ReportMode.EmptyReport);
        } else {
            // init state
            engine = new Engine();
            engine.setReportFile(reportURL);
            if (DatasourcePageHandler.isLayoutDatasource(engine.getDatabaseTables().getDatasource(0))) {
                info.setReportMode(ReportState.ReportMode.LayoutReport);
            } else {
                info.setReportMode(ReportState.ReportMode.ReadyReport);
            }
        }
        pages = new ArrayList<Page>();
        createPages(engine);
    }

    /**
     * Creates an empty holder.
     */
    public PageHolder() {
        // No pages are built and the report mode stays at ReportState's default, so getPages
        // returns an empty list.
        pages = new ArrayList<Page>();
    }

    /**
     * Creates the pages for all page types that have a handler.
     *
     * @param engine the engine the pages are created from
     */
    private void createPages(Engine engine) {
        // Pages follow the declaration order of PageType. A type with no handler, or whose handler
        // returns a null page, is skipped.
        PageType[] types = PageType.values();
        for (PageType type : types) {
            PageHandler handler = createHandler(type);
            if (handler != null) {
                Page page = handler.createPage(engine, info);
                if (page != null) {
                    pages.add(page);
                }
            }
        }
    }

    /**
     * Creates the handler for the given page type.
     *
     * @param type the page type
     * @return the handler or null if there is none for the type
     */
    private PageHandler createHandler(PageType type) {
        // A new handler is created on every call. Types not listed here return null.
        PageHandler handler = null;
        switch (type) {
            case Report:
                handler = new DefaultPageHandler();
                break;
            case Datasource:
                handler = new DatasourcePageHandler();
                break;
            case VisualLinking:
                handler = new TablePageHandler();
                break;
            case DataView:
                handler = new DataViewPageHandler();
                break;
            case Column:
                handler = new ColumnPageHandler();
                break;
            case Filter:
                handler = new FilterPageHandler();
                break;
            case Groups:
                handler = new GroupsPageHandler();
                break;
            case Summary:
                handler = new SummaryPageHandler();
                break;
            case Chart:
                handler = new ChartPageHandler();
                break;
            case Crosstab:
                handler = new CrosstabPageHandler();
                break;
            case MailingLabel:
                handler = new MailingLabelPageHandler();
                break;
            case Document:
                handler = new DocumentPageHandler();
                break;
            default:
                //no page
        }
        return handler;
    }

    /**
     * Gets pages. Returns a list of copies of pages
     * 
     * @param isReportMode
     * @param locale not used here
     * @return List of Pages
     */
    public List<Page> getPages(boolean isReportMode, Locale locale) {
        List<Page> result = new ArrayList<Page>();
        for (Page srcPage : pages) {
            PageType type = srcPage.getPageType();
            // In report mode, Datasource and VisualLinking pages are hidden. Otherwise DataView is
            // hidden. The locale plays no part.
            if ((isReportMode && (type == PageType.Datasource || type == PageType.VisualLinking))
                    || (!isReportMode && type == PageType.DataView)) {
                // hide
            } else {
                result.add(srcPage.copy());
            }
        }
        return result;
    }

    /**
     * @return the info
     */
    public ReportState getInfo() {
        return info;
    }

    /**
     * @param pageType
     * @param isReportMode
     * @return a PageHandler with the willed page
     */
    public PageHandler getHandler(PageType pageType, boolean isReportMode) {
        // The page list only shows whether the type is visible in this mode. The handler returned
        // is new and not linked to that page. For example, asking for Datasource with isReportMode
        // true returns null.
        List<Page> pageList = getPages(isReportMode, null);
        Page page = null;
        for (int i = 0; i < pageList.size(); i++) {
            if (pageList.get(i).getPageType() == pageType) {
                page = pageList.get(i);
                break;
            }
        }
        if (page != null) {
            return createHandler(pageType);
        }
        return null;
    }

}
