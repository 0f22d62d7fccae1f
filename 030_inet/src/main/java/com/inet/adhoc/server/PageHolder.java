package com.inet.adhoc.server;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.handler.ChartPageHandler;
import com.inet.adhoc.server.handler.ColumnPageHandler;
import com.inet.adhoc.server.handler.CrosstabPageHandler;
import com.inet.adhoc.server.handler.DataViewPageHandler;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.DocumentPageHandler;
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
 * This class is responsible for creating pages and returning copies of them as well as creating the page handler for a page type.
 */
public class PageHolder
{

    /**
     * List of page objects in this class. This class either contains information about empty report or report that is loaded from file. The main purpose
     * of this pages is being the state of report.
     */
    private List<Page> pages;

    /**
     * Utility class which provides info to page handlers about current environment.
     */
    private PageInfo pageInfo = new PageInfo();

    /**
     * Constructor for producing pages from an empty report.
     *
     * @param landscape initialize report orientation landscape
     * @throws ReportException on unexpected error
     */
    public PageHolder( boolean landscape ) throws ReportException
    {
        // A new empty engine each time; pages start in the EmptyReport state.
        Engine engine = RDC.createEmptyEngine( "java" );
        pageInfo.setState( PageInfo.PageState.EmptyReport );

        if( landscape )
        {
            // The current paper format is read first so only the orientation changes.
            int pageFormat = engine.getReportProperties().getPaperFormat();
            // 2 = landscape orientation
            engine.getReportProperties().setPaperOrient( 2, pageFormat );
        }

        pages = new ArrayList<>();
        createPages( engine );
    }


    /**
     * Constructor for file based pages.
     *
     * @param sessionReport report that the user has selected from start page, or null for an empty report.
     * @throws ReportException on unexpected error
     */
    public PageHolder( URL sessionReport ) throws ReportException
    {

        Engine engine = null;
        if( sessionReport == null )
        {
            engine = RDC.createEmptyEngine( "java" );
            pageInfo.setState( PageInfo.PageState.EmptyReport );
        }
        else
        {
            engine = new Engine( "java" );
            engine.setReportFile( sessionReport );
            // check whether the report uses a layout data source
            if( !DatasourcePageHandler.isLayoutDatasource( engine.getDatabaseTables().getDatasource( 0 ) ) )
            {
                // switch to ready report
                pageInfo.setState( PageInfo.PageState.ReadyReport );
            }
            else
            {
                pageInfo.setState( PageInfo.PageState.LayoutReport );
            }
        }

        pages = new ArrayList<>();
        createPages( engine );
    }

    /**
     * Constructor for pages that will come later from other pageHolder object.
     */
    public PageHolder()
    {
        pages = new ArrayList<>();
    }

    /**
     * Constructor for restoring pages
     *
     * @param pages to set
     */
    public PageHolder( List<Page> pages )
    {
        this.pages = new ArrayList<>();
        for( Page page : pages )
        {
            // Every page is copied so changes to the restored list do not reach the given pages;
            // all restored pages are treated as EmptyReport state.
            this.pages.add( page.copy() );
        }
        pageInfo.setState( PageInfo.PageState.EmptyReport );
    }

    private void createPages( Engine engine )
    {
        // Pages are added in PageType declaration order; a type with no handler or whose handler
        // returns null adds no page.
        for( PageType pageType : PageType.values() )
        {
            PageHandler handler = createHandler( pageType );
            if( handler != null )
            {
                Page page = handler.createPage( engine, pageInfo );

                if( page != null )
                {
                    pages.add( page );
                }
            }
        }
    }

    private PageHandler createHandler( PageType pageType )
    {
        PageHandler p = null;
        // Page types not listed here get no handler, so createPages skips them.
        switch( pageType )
        {
            case Report:
                p = new ReportPageHandler();
                break;
            case Datasource:
                p = new DatasourcePageHandler();
                break;
            case DataView:
                p = new DataViewPageHandler();
                break;
            case VisualLinking:
                p = new VisualLinkingPageHandler();
                break;
            case Filter:
                p = new FilterPageHandler();
                break;
            case Column:
                p = new ColumnPageHandler();
                break;
            case Groups:
                p = new GroupsPageHandler();
                break;
            case Summary:
                p = new SummaryPageHandler();
                break;
            case Chart:
                p = new ChartPageHandler();
                break;
            case Crosstab:
                p = new CrosstabPageHandler();
                break;
            case MailingLabel:
                p = new MailingLabelPageHandler();
                break;
            case Document:
                p = new DocumentPageHandler();
                break;
        }
        return p;
    }

    /**
     * Gets copied pages.
     *
     * @param validPages true for data view mode, which skips the data source and visual linking pages; false skips the data view page
     * @param userLocale locale of user, not used
     * @return list of copied page objects.
     */
    public List<Page> getPages( boolean validPages, Locale userLocale )
    {
        List<Page> pages = new ArrayList<>();
        for( Page p : this.pages )
        {
            PageType type = p.getPageType();
            // Data view mode hides Datasource and VisualLinking; otherwise DataView is hidden.
            // Every other page appears in both modes.
            if( (validPages && (type == PageType.Datasource || type == PageType.VisualLinking))
                || (!validPages && type == PageType.DataView) )
            {
                continue;
            }
            pages.add( p.copy() );
        }
        return pages;
    }

    /**
     * Get utility object providing info about this page.
     *
     * @return the utility info object
     */
    public PageInfo getInfo()
    {
        return pageInfo;
    }

    /**
     * Creates a new handler for the given page type if the pages contain a page of that type, otherwise returns <code>null</code>.
     *
     * @param pageType type of the page
     * @param validPages true for data view mode, see {@link #getPages(boolean, Locale)}
     * @return the corresponding handler, or <code>null</code>
     */
    public PageHandler getHandler( PageType pageType, boolean validPages )
    {
        Page currentPage = null; // depending on PageType page will be set
        // Copies all visible pages only to test whether the type is present; the copies are then
        // discarded.
        List<Page> pages = getPages( validPages, null );
        for( int i = 0; i < pages.size(); i++ )
        {
            if( pages.get( i ).getPageType() == pageType )
            {
                currentPage = pages.get( i );
                break;
            }
        }

        if( currentPage != null )
        {
            // Always a new handler; the page found is not passed to it.
            return createHandler( pageType );
        }

        return null;
    }
}
