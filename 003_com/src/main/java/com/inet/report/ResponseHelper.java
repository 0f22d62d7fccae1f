package com.inet.report;

import java.util.Properties;

/**
 * Helper methods for HTTP response.
 *
 */
public class ResponseHelper
{
    private ResponseHelper()
    {
    }

    /**
     * Creates an error response that is compatible with the viewer.
     * 
     * @param ex the error
     * @param exportProperties for parsing the compatibility hint to the viewer
     * @return the response suitable for the viewer
     */
    public static final byte[] renderError( Throwable ex, Properties exportProperties )
    {
        // The viewer value "java2" selects ErrorResponses. Any other value, or none, gets the
        // default error report. getContentType makes the same choice.
        if( "java2".equals( exportProperties.getProperty( "viewer" ) ) )
        {
            return ErrorResponses.buildErrorReport( ex, exportProperties );
        }
        else
        {
            return EngineUtils.buildDefaultErrorReport( ex, exportProperties );
        }
    }

    public static final String getContentType( Properties exportProperties )
    {
        // Must follow the same viewer switch as renderError so the body and its content type
        // agree.
        if( "java2".equals( exportProperties.getProperty( "viewer" ) ) )
        {
            return "application/crystalclear";
        }
        else
        {
            return "text/html; charset=UTF-8";
        }
    }
}
