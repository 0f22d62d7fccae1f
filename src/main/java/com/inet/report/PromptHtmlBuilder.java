/*
 * Produces the prompt dialog page as UTF-8 bytes from the Prompt.html template, read from the
 * classpath next to this class. It replaces the template's HTML comment placeholders with the
 * prompts as a JSON array, the report location, the locale, a localized loading message, the
 * server address and the AJAX peer path. All of these except the prompts and the loading message
 * come from the server properties. Property values placed in script text pass through
 * escapeScriptText. A missing template or a read error yields null.
 */
package com.inet.report;

import com.inet.lib.json.Json;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.prompt.Prompt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Builds the prompt dialog for passing the hml to the client.
 */
final class PromptHtmlBuilder
{

    static final byte[] buildPromptHtml( PromptRequestWarning warning, Properties serverProperties )
    {
        InputStream htmlStream = PromptHtmlBuilder.class.getResourceAsStream( "prompts/Prompt.html" );
        if( htmlStream == null )
        {
            BaseUtils.error( "could not find Prompt.html!" );
            return null;
        }
        try
        {
            BufferedReader reader = new BufferedReader( new InputStreamReader( htmlStream ) );
            StringBuilder html = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so the whole template is joined into a single line.
            while( ( line = reader.readLine() ) != null )
                html.append( line );
            String htmlString = html.toString();

            Prompt[] prompts = warning.getPrompts();
            String promptData = "var jsonData = [ ";
            Json json = new Json();
            StringBuilder sb = new StringBuilder();
            for( Prompt p : prompts )
            {
                json.toJson( p, sb );
                sb.append( "," );
            }
            // Drops the comma after the last prompt, so two prompts give "{..},{..}". With no
            // prompts the builder is empty, Math.max keeps the end index at 0, and the result is
            // "var jsonData = [ ];".
            promptData += sb.substring( 0, Math.max( 0, sb.length() - 1 ) );
            promptData += "];";
            htmlString = htmlString.replace( "<!-- %PROMPTDATA% -->", promptData );
            String reportLoc = serverProperties.getProperty( "report" );
            if( reportLoc == null )
                reportLoc = "";
            htmlString = htmlString.replace( "<!-- %REPORTLOCATION% -->", escapeScriptText( reportLoc ) );
            String locale = serverProperties.getProperty( "locale" );
            if( locale == null )
                locale = "en";
            htmlString = htmlString.replace( "<!-- %LOCALE% -->", escapeScriptText( locale ) );
            // replaceAll treats the placeholder as a regular expression and the message as a
            // replacement string, in which '$' and '\' have a special meaning.
            htmlString = htmlString.replaceAll( "<!-- %LOADINGMESSAGE% -->", LocalizedMessages.getMsg( "PromptDialog.LoadingMessage" ) );
            String hostPort = serverProperties.getProperty( "http_server_port" ) + serverProperties.getProperty( "application_context", "" );
            // Only one trailing slash is removed; for example "host:8080" with context "/app/"
            // becomes "host:8080/app".
            if( hostPort.endsWith( "/" ) )
                hostPort = hostPort.substring( 0, hostPort.length() - 1 );
            htmlString = htmlString.replaceAll( "<!-- %HOST:PORT% -->", hostPort );

            String ajaxpeer = serverProperties.getProperty( "ajaxpeer" );
            if( ajaxpeer == null )
                ajaxpeer = "prompt/";
            htmlString = htmlString.replace( "<!-- %AJAXPEER% -->", escapeScriptText( ajaxpeer ) );

            return htmlString.getBytes( "UTF-8" );
        }
        catch( IOException ioe )
        {
            BaseUtils.printStackTrace( ioe );
        }

        return null;
    }

    /**
     * Replaces the characters with a markup or script meaning by unicode escape sequences.
     * @param value the text to insert into the page
     * @return the escaped text
     */
    private static String escapeScriptText( String value )
    {
        // value must not be null; the callers substitute defaults for missing properties before
        // calling.
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            if( c == '<' || c == '>' || c == '&' || c == '"' || c == '\'' || c == '\\' || c == '\n' || c == '\r' || c == 0x2028 || c == 0x2029 )
                sb.append( String.format( "\\u%04x", Integer.valueOf( c ) ) );
            else
                sb.append( c );
        }
        return sb.toString();
    }

}
