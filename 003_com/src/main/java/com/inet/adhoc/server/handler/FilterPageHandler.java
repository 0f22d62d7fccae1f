/*
 * Offers the filter page and writes the report's record filter. For ready reports, the page
 * carries all report fields, and no page is offered when there are none. fillEngine wraps the
 * engine's current getSF value, the page settings name and the FilterVO formula each in
 * parentheses, joins the non-empty ones with AND, and stores the result with setSF.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Page handler for the filter settings.
 */
public class FilterPageHandler implements PageHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState state )
    {
        Page page = new Page( PageType.Filter ); 
        if( state.isReadyReport() )
        {
            // A ready report with no fields has nothing to filter on, so it gets no page.
            VOList allFields = PageHandlerUtilities.getAllFields( engine );
            if( allFields.getSize() == 0 )
            {
                return null;
            }
            page.setPageData( allFields );
        }
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO pageData, ReportState state, PageSettings pageSettings )
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[AdHoc] set filter properties" );
        }
        FilterVO data = (FilterVO)pageData;
        // The record filter of the loaded report, the external filter and the filter of the page
        // are combined with AND.
        try
        {
            StringBuilder recFilter = new StringBuilder();

            // For example, an existing "{a}>1" with a settings name "{b}=2" and a page filter
            // "{c}<3" gives "({a}>1) AND ({b}=2) AND ({c}<3)".
            if( engine.getSFField() != null && !engine.getSFField().isEmpty() )
            {
                recFilter.append( '(' ).append( engine.getSF() ).append( ')' );
            }
            if( pageSettings != null && pageSettings.getName() != null )
            {
                if( recFilter.length() > 0 )
                {
                    recFilter.append( " AND " );
                }
                recFilter.append( '(' ).append( pageSettings.getName() ).append( ')' );
            }
            // Even without a page filter, the combined filter is written back. A lone existing
            // filter is stored again wrapped in parentheses.
            if( data == null || data.toFormulaString().trim().length() <= 0 )
            {
                engine.setSF( recFilter.toString() );
                return engine;
            }
            if( recFilter.length() > 0 )
            {
                recFilter.append( " AND " );
            }
            recFilter.append( '(' ).append( data.toFormulaString() ).append( ')' );
            engine.setSF( recFilter.toString() );

        }
        catch( ReportException e )
        {
            // The method declares no checked exceptions, so a ReportException is rethrown
            // unchecked.
            throw new IllegalStateException( e );
        }
        return engine;
    }
}
