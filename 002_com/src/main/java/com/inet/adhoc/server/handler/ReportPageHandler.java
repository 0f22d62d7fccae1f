/*
 * Provides the Report page for any engine. For empty reports only, fillEngine gives every section
 * a starting height: 400 for sections of type 2 and 800 for all others.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

public class ReportPageHandler implements PageHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, PageInfo info )
    {
        // The page is created regardless of the engine's content.
        return new Page( PageType.Report );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO pageVO, PageInfo info, DataInfo dataInfo )
    {
        if( info.isEmptyReport() )
        {
            try
            {
                // Only Section instances from getSections() are resized. A ReportException stops
                // the loop and is logged only when BaseUtils.gk() is true.
                for( Object s : engine.getSections() )
                {
                    if( s instanceof Section )
                    {
                        Section section = ( (Section)s );
                        if( section.getType() == 2 )
                        {
                            section.setHeight( 400 );
                        }
                        else
                        {
                            section.setHeight( 800 );
                        }
                    }
                }
            }
            catch( ReportException e )
            {
                if( BaseUtils.gk() )
                {
                    BaseUtils.warning( e );
                }
            }
        }
        return engine;
    }

}
