/*
 * Builds the HTML page shown when a report needs prompt values during server processing. It loads
 * the Prompt.html template from the classpath and replaces its comment placeholders with the
 * serialized prompts, the report location, locale, a loading message, the host and context, and
 * the AJAX peer path. Values taken from the properties are XML-encoded before insertion. A missing
 * template or a read error yields null.
 */
package com.inet.report.prompt.server;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.PromptRequestWarning;
import com.inet.report.i18n.Msg;
import com.inet.report.prompt.HtmlPromptDialog;
import com.inet.report.prompt.Prompt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * This class is used for creating the HTML that is showed if a report is prompted during server processing.<br>
 * The prompts are passed as JSON data to the JavaScript code.
 */
final class PromptRequestHtmlPage implements HtmlPromptDialog
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPromptRequest( PromptRequestWarning prw, Properties props )
    {
        // The key is removed from the caller's Properties object itself, so the caller sees the
        // change after this method returns.
        props.remove( "promptonrefresh" );

        InputStream resource = PromptRequestHtmlPage.class.getResourceAsStream( "Prompt.html" );
        if( resource == null )
        {
            BaseUtils.error( "could not find Prompt.html!" );
            return null;
        }
        try
        {
            byte[] byteData = IOFunctions.readBytes( resource );
            String result = new String( byteData, StringFunctions.UTF8 );

            Prompt[] prompts = prw.getPrompts();

            String jsonData = "var jsonData = [ ";
            Json creator = new Json();
            StringBuilder writer = new StringBuilder();
            // Each prompt is written followed by a comma, and the comma after the last one is cut
            // off below; with prompts A and B, "A,B," becomes "A,B".
            for( Prompt p : prompts )
            {
                creator.toJson( p, writer );
                writer.append( "," );
            }
            // Math.max keeps the end index at zero when there are no prompts, which gives "var
            // jsonData = [ ];" instead of a negative substring index.
            jsonData += writer.substring( 0, Math.max( 0, writer.length() - 1 ) );
            jsonData += "];";
            // Every "/" becomes "\/", so a "</" inside a prompt value cannot close an enclosing
            // script element early, while JavaScript still reads "\/" as "/".
            jsonData = jsonData.replace( "/", "\\/" );
            // Plain replace takes the replacement literally, whereas the replaceAll calls below
            // need Matcher.quoteReplacement so that "$" or "\" in a value is not read as a group
            // reference.
            result = result.replace( "<!-- %PROMPTDATA% -->", jsonData );

            String reportLocation = props.getProperty( "report" );
            result = result.replace( "<!-- %REPORTLOCATION% -->", reportLocation != null ? StringFunctions.encodeXML( reportLocation ) : "" );

            String locale = props.getProperty( "locale" );
            if( locale == null )
            {
                locale = "en";
            }
            result = result.replaceAll( "<!-- %LOCALE% -->", Matcher.quoteReplacement( StringFunctions.encodeXML( locale ) ) );

            result = result.replaceAll( "<!-- %LOADINGMESSAGE% -->",
                                        Matcher.quoteReplacement( Msg.getMsg( "PromptDialog.LoadingMessage" ) ) );

            // A trailing slash on the context is dropped, so "host:8080" plus "/app/" becomes
            // "host:8080/app"; only one slash is removed.
            String hostAndContext = props.getProperty( "http_server_port" ) + props.getProperty( "application_context", "" );
            if( hostAndContext.endsWith( "/" ) )
            {
                hostAndContext = hostAndContext.substring( 0, hostAndContext.length() - 1 );
            }
            result = result.replaceAll( "<!-- %HOST:PORT% -->", Matcher.quoteReplacement( hostAndContext ) );

            String ajaxPeer = props.getProperty( "ajaxpeer" );
            // Without an "ajaxpeer" property, the page uses the relative path "prompt/".
            result = result.replaceAll( "<!-- %AJAXPEER% -->",
                                        Matcher.quoteReplacement( ajaxPeer != null ? StringFunctions.encodeXML( ajaxPeer ) : "prompt/" ) );
            return result;
        }
        catch( IOException e )
        {
            // The read failure is logged and the method falls through to return null, the same
            // result as a missing template.
            LogManager.getApplicationLogger().error( e );
        }
        return null;
    }

}
