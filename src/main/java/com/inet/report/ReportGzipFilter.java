/*
 * Extends the Jetty gzip servlet filter so that its response wrapper swallows an
 * IllegalStateException raised by setStatus.
 */
package com.inet.report;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.servlet.GzipFilter;

/**
 * A GzipFilter whose response wrapper ignores an IllegalStateException when the status is set.
 */
public class ReportGzipFilter extends GzipFilter
{

    @Override
    protected GZIPResponseWrapper newGZIPResponseWrapper( HttpServletRequest request, HttpServletResponse response )
    {
        // Both setStatus overloads delegate to the standard wrapper and drop only
        // IllegalStateException, so other exceptions still propagate.
        return new GZIPResponseWrapper( request, response )
        {
            @Override
            public void setStatus( int sc )
            {
                try
                {
                    super.setStatus( sc );
                }
                catch( IllegalStateException ex )
                {
                    // ignore
                }
            }

            @Override
            public void setStatus( int sc, String sm )
            {
                try
                {
                    super.setStatus( sc, sm );
                }
                catch( IllegalStateException ex )
                {
                    // ignore
                }
            }

        };
    }
}
