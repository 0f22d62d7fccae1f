/*
 * Builds the parameter prompt as a full HTML page. It loads the Prompt.html template from the
 * classpath and fills its comment placeholders with the prompts as a JavaScript array, the report
 * location, the client locale, a localized loading message, the server address and the ajax peer
 * path. encodeHtml escapes the request values that are placed into the markup. If the template is
 * missing or cannot be read, the error is logged and null is returned.
 */
package com.inet.report.prompt.server;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.PromptRequestWarning;
import com.inet.report.i18n.Msg;
import com.inet.report.prompt.HtmlPromptDialog;
import com.inet.report.prompt.Prompt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Creates a HTML page version of the parameter prompt
 *
 * @see Prompt
 */
final class PromptRequestHtmlPage implements HtmlPromptDialog {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPromptRequest( PromptRequestWarning warning, Properties requestProps ) {
        // The caller's properties object is changed in place, so the removal is also seen by the
        // code that passed it in.
        requestProps.remove( "promptonrefresh" );

        InputStream stream = PromptRequestHtmlPage.class.getResourceAsStream( "Prompt.html" );
        if( stream != null ) {
            try {
                byte[] data = IOFunctions.readBytes( stream );
                String dataString = new String( data, StandardCharsets.UTF_8 );

                Prompt[] prompts = warning.getPrompts();
                String jsonFields = "var jsonData = [ ";

                Json json = new Json();
                StringBuilder sw = new StringBuilder();
                for( Prompt p : prompts ) {
                    json.toJson( p, sw );
                    sw.append( "," );
                }
                // Cuts the trailing comma the loop leaves after the last prompt. Math.max covers
                // an empty prompt array, which gives "var jsonData = [ ];".
                jsonFields += sw.substring( 0, Math.max( 0, sw.length() - 1 ) );
                jsonFields += "];";
                // Every slash in the generated script becomes "\/", so a sequence such as "</" in
                // prompt data is written as "<\/". JavaScript still reads "\/" as "/".
                jsonFields = jsonFields.replace( "/", "\\/" );

                dataString = dataString.replace( "<!-- %PROMPTDATA% -->", jsonFields );
                String location = requestProps.getProperty( "report" );
                dataString = dataString.replace( "<!-- %REPORTLOCATION% -->", location != null ? encodeHtml( location ) : "" );
                String localeString = ClientLocale.getThreadLocale().toString();
                if( localeString == null ) {
                    localeString = "en";
                }
                // replaceAll treats "$" and "\" in the replacement as special, so quoteReplacement
                // keeps such characters in the value literal.
                dataString = dataString.replaceAll( "<!-- %LOCALE% -->", Matcher.quoteReplacement( localeString ) );
                dataString = dataString.replaceAll( "<!-- %LOADINGMESSAGE% -->", Matcher
                        .quoteReplacement( Msg.getMsg( "PromptDialog.LoadingMessage" ) ) );

                String serverAddress = requestProps.getProperty( "http_server_port" )
                        + requestProps.getProperty( "application_context", "" );
                // Strips a single trailing slash. For example, "srv:9000" plus "/report/" becomes
                // "srv:9000/report".
                if( serverAddress.endsWith( "/" ) ) {
                    serverAddress = serverAddress.substring( 0, serverAddress.length() - 1 );
                }
                dataString = dataString.replaceAll( "<!-- %HOST:PORT% -->", Matcher.quoteReplacement( serverAddress ) );

                String ajaxPeer = requestProps.getProperty( "ajaxpeer" );
                // If the request has no ajaxpeer property, the relative default "prompt/" is used
                // instead.
                dataString = dataString.replaceAll( "<!-- %AJAXPEER% -->", Matcher
                        .quoteReplacement( ajaxPeer != null ? encodeHtml( ajaxPeer ) : "prompt/" ) );

                return dataString;
            } catch( IOException e ) {
                LogManager.getApplicationLogger().error( e );
            }
        } else {
            BaseUtils.error( "could not find Prompt.html!" );
        }
        // Null is returned both when the template is missing and when reading it failed.
        return null;
    }

    /**
     * Encodes the HTML special characters of the given text.
     * @param text the text
     * @return the encoded text
     */
    private static String encodeHtml( String text ) {
        // Only the five HTML-special characters are replaced; for example a'b becomes a&#39;b. The
        // result fits both element text and quoted attributes.
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                // Every other character, including non-ASCII text, is copied unchanged.
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

}
