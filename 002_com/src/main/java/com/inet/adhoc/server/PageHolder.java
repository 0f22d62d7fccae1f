package com.inet.adhoc.server;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.handler.ChartPageHandler;
import com.inet.adhoc.server.handler.ColumnPageHandler;
import com.inet.adhoc.server.handler.CrosstabPageHandler;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.DocumentPageHandler;
import com.inet.adhoc.server.handler.FieldLoader;
import com.inet.adhoc.server.handler.FilterPageHandler;
import com.inet.adhoc.server.handler.GroupsPageHandler;
import com.inet.adhoc.server.handler.MailingLabelPageHandler;
import com.inet.adhoc.server.handler.PageHandler;
import com.inet.adhoc.server.handler.PageInfo;
import com.inet.adhoc.server.handler.ReportPageHandler;
import com.inet.adhoc.server.handler.SummaryPageHandler;
import com.inet.adhoc.server.handler.VisualLinkingPageHandler;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * It loads a report or generated an inmemory report. Holds the pages in memory.
 */
public class PageHolder {

    /**
     * Holds one page per page type whose handler produced a page, in the order of
     * PageType.values().
     */
    private List<Page> pages;

    private PageInfo    pageInfo = new PageInfo();

    /**
     * Creates an inmemory engine.
     * 
     * @param loadDefaultSettings true to change the paper orientation
     * @throws ReportException if a error on creating the engine.
     */
    public PageHolder( boolean loadDefaultSettings ) throws ReportException {

        // An empty in-memory report; fillPages derives the initial state of all pages from it.
        Engine engine = RDC.createEmptyEngine( "java" ); //$NON-NLS-1$

        pageInfo.setState( PageInfo.State.EmptyReport );

        if( loadDefaultSettings ) {
            // set the paper orientation
            int paperFormat = engine.getReportProperties().getPaperFormat();
            // Orientation value 2 is applied with the current paper format, which stays unchanged.
            engine.getReportProperties().setPaperOrient( 2, paperFormat );
        }

        pages = new ArrayList<>();
        fillPages( engine );
    }

    /**
     * Creates a copy from the list.
     * 
     * @param source pages list
     */
    public PageHolder( List<Page> source ) {
        pages = new ArrayList<>();
        for( Page srcPage : source ) {
            // Each page is copied so that changes to this holder never reach the source list.
            pages.add( srcPage.copy() );
        }
        // The state is always EmptyReport, whatever state the source pages came from.
        pageInfo.setState( PageInfo.State.EmptyReport );
    }

    /**
     * Loads a report from the URL. If the <code>url</code> is null, then use a default
     * engine.
     * 
     * @param url to the report or <code>null</code>
     * @throws ReportException if a error on loading report.
     */
    public PageHolder( URL url ) throws ReportException {

        Engine engine = null;
        if( url == null ) {
            engine = RDC.createEmptyEngine( "java" ); //$NON-NLS-1$
            pageInfo.setState( PageInfo.State.EmptyReport );
        } else {
            engine = new Engine( "java" ); //$NON-NLS-1$
            engine.setReportFile( url );
            // Only the first data source decides whether the loaded file is a layout template or a
            // finished report.
            if( DatasourcePageHandler.isLayoutDatasource( engine.getDatabaseTables().getDatasource( 0 ) ) ) {
                pageInfo.setState( PageInfo.State.LayoutReport );
            } else {
                pageInfo.setState( PageInfo.State.ReadyReport );
            }
        }

        pages = new ArrayList<>();
        fillPages( engine );
    }

    /**
     * create an empty PageHolder
     */
    public PageHolder() {

        pages = new ArrayList<>();
    }

    /**
     * Creates the pages of all page types from the engine.
     */
    private void fillPages( Engine engine ) {

        for( PageType pageType : PageType.values() ) {
            PageHandler handler = createHandler( pageType );
            if( handler != null ) {
                // A handler may return null when its page does not apply to this engine; such
                // types are left out.
                Page pageData = handler.createPage( engine, pageInfo );
                if( pageData != null ) {
                    pages.add( pageData );
                }
            }
        }
    }

    /**
     * Create a {@link PageHandler} from the {@link PageType}.
     *
     * @param pageType type to create the handler from the enum.
     * @return the handler
     */
    private PageHandler createHandler( PageType pageType ) {

        PageHandler handler = null;
        // Page types without a case give null and therefore no page.
        switch( pageType ) {
            case Report:
                handler = new ReportPageHandler();
                break;
            case Datasource:
                handler = new DatasourcePageHandler();
                break;
            case VisualLinking:
                handler = new VisualLinkingPageHandler();
                break;
            case DataView:
                handler = new FieldLoader();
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
        }
        return handler;
    }

    /**
     * Returns a copy of the pages list, filtered for the remote designer or the adhoc client.
     * 
     * @param remoteDesigner true if this is a request from the designer
     * @param locale locale or null for default locale
     * @return the pages
     */
    public List<Page> getPages( boolean remoteDesigner, Locale locale ) {

        List<Page> filterList = new ArrayList<>();

        for( Page page : pages ) {
            PageType pageType = page.getPageType();
            // filter Datasource or Datasourceview
            if( (remoteDesigner && (pageType == PageType.Datasource || pageType == PageType.VisualLinking)) || (!remoteDesigner && pageType == PageType.DataView) ) {
                continue;
            }

            // Pages are copied so that callers cannot change the held pages.
            Page copyData = page.copy();

            filterList.add( copyData );
        }
        return filterList;
    }

    /**
     * @return The Pageinfo
     */
    public PageInfo getInfo() {

        return pageInfo;
    }

    /**
     * Creates the handler for the pagetype if such a page exists.
     * 
     * @param type PageType
     * @param remoteDesigner true if this is only a view for the designer
     * @return the handler
     */
    public PageHandler getHandler( PageType type, boolean remoteDesigner ) {

        Page page = null;
        List<Page> hd = getPages( remoteDesigner, null );
        for( int i = 0; i < hd.size(); i++ ) {
            if( hd.get( i ).getPageType() == type ) {
                page = hd.get( i );
                break;
            }
        }
        if( page != null ) {
            return createHandler( type );
        }
        return null;
    }
}
