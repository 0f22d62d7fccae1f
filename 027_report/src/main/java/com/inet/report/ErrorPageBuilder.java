package com.inet.report;

import java.util.Properties;

/**
 * A factory for generating error page responses according the expected client type.
 */
public final class ErrorPageBuilder {
    private ErrorPageBuilder(){}
    
    /**
     * Builds an error page according to the viewer settings in the given properties.
     *
     * @param reOtErr the original report generation exception
     * @param p the properties used for the report generation including the viewer property
     * (value 'java', 'java2' or any other)
     * @return a byte array with the error response
     */
    public static final byte[] errorPage( Throwable reOtErr, Properties p ) {
        String viewer = p.getProperty( "viewer" );
        if( "java".equals(viewer) ) {
            // 'java' viewer
            return JavaErrorPage.buildErrorPage(reOtErr);
        } else if( "java2".equals(viewer) ) {
            // 'java2' viewer
            return ReportEncoder.encodeError(reOtErr, p);
        } else {
            // any other viewer
            return ReportLogger.buildErrorPage(reOtErr, p);
        }
    }

    /**
     * Returns the required mime type for error responses according the viewer setting in the given properties.
     *
     * @param p the properties used for the report generation including the viewer property
     * @return the mime type of the error response
     */
    public static final String getContentType( Properties p ) {
        String viewer = p.getProperty("viewer");
        if( "java".equals(viewer) ) {
            return "application/crystalclear";
        } else if( "java2".equals(viewer) ) {
            return "application/crystalclear";
        } else {
            return "text/html; charset=UTF-8";
        }
    }
}
