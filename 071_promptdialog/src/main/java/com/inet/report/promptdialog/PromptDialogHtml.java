/*
 * Renders the HTML page that asks for the prompt values of a report. getPromptRequest gathers the
 * current value of each used prompt and of each report property whose key does not start with
 * "prompt". It turns both maps into JSON object text and puts them, with the report name, into the
 * promptapp.html template. That template loads the promptdialog-core.js and promptdialog-app.js
 * bundles registered by PromptDialogServerPlugin. The template is rendered through
 * AngularContentService for the request held by SessionStore and returned as a UTF-8 string.
 */
package com.inet.report.promptdialog;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.PromptRequestWarning;
import com.inet.report.prompt.HtmlPromptDialog;
import com.inet.report.prompt.Prompt;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the HTML
 */
public class PromptDialogHtml implements HtmlPromptDialog
{

    @Override
    public String getPromptRequest( PromptRequestWarning prw, Properties reportProps )
    {
        // The key is removed from the caller's Properties object itself, so the change remains
        // after this method returns.
        reportProps.remove( "promptonrefresh" );
        HttpServletRequest request = SessionStore.getHttpServletRequest();

        HashMap<String, String> promptValues = new HashMap<>();
        for( Prompt prompt : prw.getPrompts() )
        {
            if( prompt.isNotUsed() )
            {
                /* do not display in prompt */
                continue;
            }
            String value = prompt.getValue();
            // Null never reaches the JSON step, where replace is called on each value; a missing
            // value becomes either "formula:null" or the empty string.
            if( value == null )
            {
                // value type 11: a value explicitly set to null
                if( prompt.isValueSet() && prompt.getValueTypeNewProt() == 11 )
                {
                    value = "formula:null";
                }
                else
                {
                    value = "";
                }
            }

            // Keyed by prompt name, so a later prompt with the same name replaces an earlier one;
            // HashMap gives the JSON entries no fixed order.
            promptValues.put( prompt.getName(), value );
        }

        HashMap<String, String> engineProperties = new HashMap<>();
        for( Map.Entry<Object, Object> entry : reportProps.entrySet() )
        {
            // The check ignores case, so keys such as "Prompt0" or "PROMPTONREFRESH" are left out,
            // as are null keys.
            if( entry.getKey() != null && !entry.getKey().toString().toLowerCase().startsWith( "prompt" ) )
            {
                engineProperties.put( entry.getKey().toString(), entry.getValue() == null ? null : entry.getValue().toString() );
            }
        }

        ModuleMetaData md = new ModuleMetaData( "", getClass().getResource( "/com/inet/report/promptdialog/client/promptapp.html" ) );
        md.addJsPath( "promptdialog-core.js" );
        md.addJsPath( "promptdialog-app.js" );

        // Initialize the Map for template values
        HashMap<String, String> templateMap = new HashMap<>();

        // Set the Name for the prompt
        String report = reportProps.getProperty( "report" );
        // Falls back to the "reports" property when "report" is empty; the result is used both as
        // the module name and as REPORT_URL.
        if( StringFunctions.isEmpty( report ) )
        {
            report = reportProps.getProperty( "reports" );
        }
        md.setName( report );
        String reportUrl = report;
        templateMap.put( "REPORT_URL", reportUrl );

        StringBuilder json = new StringBuilder();
        json.append( "{" );
        for( Map.Entry<String, String> e : promptValues.entrySet() )
        {
            // A length above 1 means an entry already follows the opening brace, so a comma goes
            // before every entry except the first.
            if( json.length() > 1 )
            {
                json.append( "," );
            }
            json.append( "\"" );
            // Backslashes are escaped first so that the ones added for quotes and slashes are not
            // doubled again; for example a"b/c becomes a\"b\/c.
            json.append( e.getKey().replace( "\\", "\\\\" ).replace( "/", "\\/" ).replace( "\"", "\\\"" ) );
            json.append( "\":\"" );
            json.append( e.getValue().replace( "\\", "\\\\" ).replace( "/", "\\/" ).replace( "\"", "\\\"" ) );
            json.append( "\"" );
        }
        json.append( "}" );

        // Engine properties are written in the same flat object format and with the same escaping
        // as the prompt values.
        StringBuilder json2 = new StringBuilder();
        json2.append( "{" );
        for( Map.Entry<String, String> e : engineProperties.entrySet() )
        {
            if( json2.length() > 1 )
            {
                json2.append( "," );
            }
            json2.append( "\"" );
            json2.append( e.getKey().replace( "\\", "\\\\" ).replace( "/", "\\/" ).replace( "\"", "\\\"" ) );
            json2.append( "\":\"" );
            json2.append( e.getValue().replace( "\\", "\\\\" ).replace( "/", "\\/" ).replace( "\"", "\\\"" ) );
            json2.append( "\"" );
        }
        json2.append( "}" );

        templateMap.put( "INITIAL_PROMPT_VALUES", json.toString() );
        templateMap.put( "INITIAL_ENGINE_PROPERTIES", json2.toString() );
        try (InputStream stream = AngularContentService.createTemplate( request, templateMap, md.getInnerContentResource().openConnection(), md))
        {
            return IOFunctions.readString( stream, StandardCharsets.UTF_8 );
        }
        catch (Throwable ex)
        {
            // The failure is logged before it is handed to ErrorCode.throwAny; the null return is
            // reached only if that call comes back normally.
            LogManager.getApplicationLogger().error( ex );
            ErrorCode.throwAny( ex );
            return null;
        }
    }

}
