package com.inet.report;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.prompt.HtmlPromptDialog;
import com.inet.report.renderer.java.ErrorDataWriter;
import com.inet.report.util.ClearReportsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Some utility functions for creating error data.
 */
public class RuntimeUtilities {

    /**
     * The error kinds from getErrorKind. getErrorData and getErrorDataMimeType must map each kind
     * consistently.
     */
    private static final int JAVA_VIEWER          = 0;

    private static final int CLEAR_REPORTS        = 1;

    private static final int CLEAR_REPORTS_VERIFY = 2;

    private static final int JSP_ERROR_WRITER     = 3;

    private static final int PROMPT_REQUEST       = 4;

    /**
     * PlugIn which allows handling of HTML prompts.
     */
    private static HtmlPromptDialog htmlPromptDialog = ServerPluginManager.getInstance().getOptionalInstance( HtmlPromptDialog.class );
    static {
        if( htmlPromptDialog == null ) {
            BaseUtils.info( "No html prompt dialog available" );
        }
    }

    /**
     * Private constructor to prevent instance creation.
     */
    private RuntimeUtilities() {
        // do nothing
    }

    /**
     * Creates the error data for the given throwable depending on the kind of the request.
     *
     * @param exception the throwable
     * @param props the report properties
     * @return the error data
     */
    public static final byte[] getErrorData( final Throwable exception, final Properties props ) {
        switch( getErrorKind( exception, props ) ) {
        case JAVA_VIEWER:
            return ErrorDataWriter.getErrorData( exception, props );
        case CLEAR_REPORTS:
            return getClearReportsData( exception, props );
        case CLEAR_REPORTS_VERIFY:
            try {
                // The ClearReports JSON is emitted as a script assigning a JSON string to
                // groupTreeJson, matching the application/javascript mime type.
                String jsString = BaseUtils.getStringUTF8( getClearReportsData( exception, props ) );
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter( baos, StringFunctions.UTF8 );
                writer.append( "var groupTreeJson=" );
                new Json().toJson( jsString, writer );
                // Closing flushes the writer; without it the byte array could be incomplete.
                writer.close();
                return baos.toByteArray();
            } catch( IOException exv ) {
                BaseUtils.error( exv );
                throw new RuntimeException( exv );
            }
        case PROMPT_REQUEST:
            if (htmlPromptDialog != null) {
                return htmlPromptDialog.getPromptRequest( (PromptRequestWarning)exception, props ).getBytes( StringFunctions.UTF8 );
            } else {
                // The replacement is not a PromptRequestWarning, so the recursive call does not
                // come back to this branch.
                Throwable ex = new ReportException( "No HTML prompt plugin available and the report has prompts.", 0 )
                        .initCause( exception );
                return getErrorData( ex, props );
            }
            // JSP_ERROR_WRITER falls through to the HTML error page.
            default: // go on
        }
        return getHtmlError( exception, props );
    }

    /**
     * Get the code of the error data data writer method.
     *
     * @param t the throwable
     * @param props the report properties
     * @return the code of the error data data writer method.
     */
    private static int getErrorKind( final Throwable t, final Properties props ) {
        // The java2 viewer takes precedence over every other kind, prompt requests included.
        if( "java2".equals( props.getProperty( "viewer" ) ) ) {
            return JAVA_VIEWER;
        } else {
            if( t instanceof PromptRequestWarning ) {
                return PROMPT_REQUEST;
            }

            // With an init parameter set, the result is always JSP_ERROR_WRITER.
            if( props.getProperty( "init" ) == null ) {
                String exportFmt = props.getProperty( "export_fmt" );
                // For example, export_fmt "html" with page "3.js" gives CLEAR_REPORTS_VERIFY,
                // while any other page value gives CLEAR_REPORTS.
                if( exportFmt != null && exportFmt.startsWith( "htm" ) ) {
                    String page = props.getProperty( "page" );
                    if( page != null ) {
                        // we are in a ClearReports page situation
                        if( page.endsWith( ".js" ) ) {
                            return CLEAR_REPORTS_VERIFY;
                        } else {
                            return CLEAR_REPORTS;
                        }
                    }
                }

                if( "export".equals( props.getProperty( "cmd" ) ) ) { // we are ClearReports ...
                    return CLEAR_REPORTS;
                }
            }

            return JSP_ERROR_WRITER;
        }
    }

    /**
     * Creates an ClearReports error document from the Exception
     *
     * @param t the throwable.
     * @param props report properties
     * @return the resulting data
     */
    private static byte[] getClearReportsData( Throwable t, Properties props ) {
        return ClearReportsUtils.createErrorData( t, props );
    }

    /**
     * Return the mime type of the returned generated error page.
     *
     * @param t the throwable.
     * @param props report properties
     * @return the mime type.
     */
    public static final String getErrorDataMimeType( final Throwable t, final Properties props ) {
        switch( getErrorKind( t, props ) ) {
        case JAVA_VIEWER:
            return "application/crystalclear";
        case CLEAR_REPORTS:
            return "application/json";
        case CLEAR_REPORTS_VERIFY:
            return "application/javascript";
        // JSP_ERROR_WRITER and PROMPT_REQUEST are both served as HTML.
        default:
            return "text/html; charset=UTF-8";
        }
    }

    /**
     * Get the html error.
     *
     * @param throwable the throwable that occurred
     * @param props Properties map with parameters that will be written into an error docuemnt
     * @return the html html error
     */
    static byte[] getHtmlError( final Throwable throwable, final Properties props ) {
        // Prompt requests reaching this method directly still get the prompt page when the plugin
        // is present.
        if( htmlPromptDialog != null && throwable instanceof PromptRequestWarning ) {
            return htmlPromptDialog.getPromptRequest( (PromptRequestWarning)throwable, props ).getBytes( StringFunctions.UTF8 );
        } else {
            return ClearReportsUtils.getHtmlError( throwable, props );
        }
    }

}
