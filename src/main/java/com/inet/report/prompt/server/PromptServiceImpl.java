/*
 * A GWT RPC servlet mounted at "/prompt" that serves the prompt dialog. In service, paths under
 * "/static/" are answered from classpath resources, and all other requests go to GWT's RPC
 * dispatch, which calls getTime or getCascadingDefaultValues. A cascading lookup loads the report
 * into a fresh engine, applies the parent prompt values, then reads the named field's default
 * values. Subclasses may override createTemporaryEngine to change how that engine is built.
 */
package com.inet.report.prompt.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.inet.http.PluginServlet;
import com.inet.report.BaseUtils;
import com.inet.report.CascadingValueProvider;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.prompt.shared.PromptService;
import com.inet.report.util.PromptUtils;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of the {@link PromptService}.
 */
public class PromptServiceImpl extends RemoteServiceServlet implements PromptService, PluginServlet
{
    /**
     * This class's own loader is used to find the static dialog resources.
     */
    private static final ClassLoader LOADER = PromptServiceImpl.class.getClassLoader();

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/prompt";
    }

    @Override
    public Date getTime()
    {
        return new Date();
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        String pathInfo = req.getPathInfo();
        String prefix = "/static/";
        // pathInfo is null when the request targets the servlet path itself, so such requests go
        // to the RPC branch.
        if( pathInfo != null && pathInfo.startsWith( prefix ) )
        {
            // For example, "/static/app.js" becomes "app.js" and is looked up as
            // "com/inet/report/prompt/prompt/app.js".
            String resource = pathInfo.substring( prefix.length() );
            URL url = LOADER.getResource( "com/inet/report/prompt/prompt/" + resource );
            ServletUtils.sendStaticContent( url, req, res );
        }
        else
        {
            // use the plugin's class loader while handling the RPC call
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
            // RemoteServiceServlet decodes the RPC payload and invokes the matching PromptService
            // method on this instance.
            super.service( req, res );
        }
    }

    @Override
    public String[][] getCascadingDefaultValues( String reportLocation, String name, String[] parentValues, String[] parent )
    {
        try
        {
            Engine engine = createTemporaryEngine();
            engine.setReportFile( reportLocation );
            // parent and parentValues are paired by index; if parentValues is shorter, the index
            // error is caught below and an empty array is returned.
            for( int i = 0; i < parent.length; i++ )
            {
                String parentName = parent[i];
                PromptField pField = engine.getFields().getPromptField( parentName );
                // Parent values arrive as formula text and must be set before the child's default
                // values are read.
                pField.setPromptValueAsFormula( parentValues[i] );
            }
            PromptField pField = engine.getFields().getPromptField( name );
            // The field's provider is assumed to be a CascadingValueProvider; an unknown field or
            // any other provider type raises an exception that ends in the empty result.
            DefaultValue[] defaultValues = ( (CascadingValueProvider)pField.getDefaultValueProvider() ).getDefaultValues();
            String[][] result = new String[defaultValues.length][2];
            int index = 0;
            for( DefaultValue defaultValue : defaultValues )
            {
                Object defaultValueObj = defaultValue.getValue();
                // Cell 0 holds the value formatted for the prompt's type, and cell 1 holds its
                // description.
                result[index][0] = PromptUtils.parsePrompt( defaultValueObj, pField.getPromptType() );
                result[index++][1] = defaultValue.getDescription();
            }
            return result;
        }
        catch( Exception e )
        {
            // Any failure is logged and returns zero rows, so the client receives an empty list
            // instead of an RPC error.
            BaseUtils.error( e );
            return new String[0][];
        }
    }

    /**
     * Creates an engine instance when a request to a cascading prompt should be performed.
     *
     * @return a new engine
     * @throws ReportException thrown when anything is wrong
     */
    protected Engine createTemporaryEngine() throws ReportException
    {
        // Each call builds its own engine, so parent values set for one request do not carry over
        // to another.
        return new Engine( "java" );
    }

}
