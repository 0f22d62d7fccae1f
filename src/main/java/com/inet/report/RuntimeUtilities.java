package com.inet.report;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.prompt.shared.HtmlPromptDialog;
import com.inet.report.util.ClearReportsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Utility methods for the engine runtime
 */
public class RuntimeUtilities {


    private static final int JAVA = 0;
    private static final int JSON = 1;
    private static final int JS = 2;
    private static final int HTML = 3;
    private static final int PROMPT = 4;
    /**
     * null when no plugin supplies an HtmlPromptDialog; the lookup's IllegalStateException is
     * logged and swallowed.
     */
    private static HtmlPromptDialog HTML_PROMPT;
    static {
        try {
            HTML_PROMPT = ServerPluginManager.getInstance().getSingleInstance(HtmlPromptDialog.class);
        } catch (IllegalStateException e) {
            BaseUtils.info("No html prompt dialog available");
        }
    }

    private RuntimeUtilities() {
    }

    /**
     * Gets the data for the exception.
     * @param e the exception
     * @param properties the properties of the current request.
     * @return the binary data of the exception
     */
    public static final byte[] getErrorData(Throwable e, Properties properties) {
        // Uses the same classification as getErrorDataMimeType, so the body and its content type
        // stay consistent.
        switch(getType(e, properties)) {
            case JAVA:
                return RendererJava2.getErrorData(e, properties);
            case JSON:
                return getJsonErrorData(e, properties);
            case JS:
                try {
                    String json = BaseUtils.getStringUTF8(getJsonErrorData( e, properties));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter( out, StringFunctions.UTF8 );
                    // The result is a script that assigns the JSON error, written through
                    // Json.toJson, to groupTreeJson.
                    writer.append("var groupTreeJson=");
                    new Json().toJson(json, writer);
                    writer.close();
                    return out.toByteArray();
                } catch( IOException ex ) {
                    BaseUtils.error( ex );
                    throw new RuntimeException(ex);
                }
            case PROMPT:
                if(HTML_PROMPT != null) {
                    return HTML_PROMPT.getPromptRequest((PromptRequestWarning)e, properties).getBytes(StringFunctions.UTF8);
                }
                // The replacement is a ReportException with the warning as its cause; since it is
                // not a PromptRequestWarning, the recursive call cannot come back here.
                return getErrorData(new ReportException("No HTML prompt plugin available and the report has prompts.", 0).initCause(e), properties);

        default:
                return getHtmlError(e, properties);
        }
    }

    /**
     * Order matters: the java2 viewer wins even over prompt requests, and export checks apply only
     * when "init" is absent.
     */
    public static int getType(Throwable e, Properties properties) {
        String viewer = properties.getProperty( "viewer" ); // do not check for lcase
        if(viewer!=null && viewer.equals( "java2" )) {
            return JAVA;
        }
        if(e instanceof PromptRequestWarning) {
            return PROMPT;
        }
        if(properties.getProperty("init") == null)
        {
            String export_fmt = properties.getProperty("export_fmt");
            // An export format starting with "htm" plus a page name gives JS when the page ends in
            // ".js", otherwise JSON.
            if( export_fmt != null && export_fmt.startsWith("htm")) {
                String pageName = properties.getProperty( "page" );
                if(pageName != null) {
                    if(pageName.endsWith( ".js" )) {
                        return JS;
                    }
                    return JSON;
                }
            }
            if("export".equals( properties.getProperty( "cmd" ) )) {
                return JSON;
            }
        }
        return HTML;
    }

    /**
     * Gets the data for the exception.
     * @param e the exception
     * @param properties the properties of the current request.
     * @return the binary data of the exception
     */
    private static byte[] getJsonErrorData(Throwable e, Properties properties) {
        return ClearReportsUtils.getJsonError(e, properties);
    }

    /**
     * Gets the mime type to use for the exception when directly forwarded to the client.
     * @param e the exception
     * @param properties the properties of the current request.
     * @return mime type
     */
    public static final String getErrorDataMimeType(Throwable e, Properties properties) {
        // PROMPT and HTML both fall to the default, matching the HTML bytes they produce.
        switch(getType(e, properties)) {
            case JAVA:
                return "application/crystalclear";
            case JSON:
                return "application/json";
            case JS:
                return "application/javascript";
        default:
                return "text/html; charset=UTF-8";
        }
    }

    /**
     * Gets the html data for the exception or an HTML prompt request for a {@code PromptRequestWarning}.
     * @param e the exception
     * @param properties the properties of the current request.
     * @return HTML data for the error
     */
    static byte[] getHtmlError(Throwable e, Properties properties) {
        // Handles prompt warnings too when called directly with one.
        boolean isPromptRequest = HTML_PROMPT != null && e instanceof PromptRequestWarning;
        if(isPromptRequest) {
            return HTML_PROMPT.getPromptRequest((PromptRequestWarning)e, properties).getBytes(StringFunctions.UTF8);
        } else {
            return ClearReportsUtils.getHtmlError(e, properties);
        }
    }

}
