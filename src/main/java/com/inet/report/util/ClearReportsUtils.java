package com.inet.report.util;

import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.DataSourceImportTableModel;
import com.inet.config.ConfigKey;
import com.inet.error.HasErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;

public class ClearReportsUtils {

    private static final String STARTPAGE_BASENAME = "startpage/";

    private static boolean startPageIsFile;

    /**
     * initial value of cache type from configuration
     */
    private static int cacheType = 0;

    final static ConfigValue<String> STARTPAGE_LOCATION = new ConfigValue<String>(ConfigKey.STARTPAGE_LOCATION) {
        @Override
        protected void setValue(@Nullable String startPageLocation) throws IllegalArgumentException {
            if (startPageLocation == null || startPageLocation.length() == 0) {
                ResourceFile baseFolder = BaseLocator.getBaseDirectory();
                if (baseFolder != null && baseFolder.createChild(STARTPAGE_BASENAME).exists()) {
                    startPageLocation = baseFolder.createChild(STARTPAGE_BASENAME).getAbsolutePath();
                } else {
                    startPageLocation = STARTPAGE_BASENAME;
                }
            }
            startPageLocation = startPageLocation.replace('\\', '/').trim();
            try {
                startPageIsFile = new URL(startPageLocation).getProtocol().equals("file");
            } catch (MalformedURLException e) {
                startPageIsFile = true;
            }
            if (startPageIsFile && new File(startPageLocation).isDirectory() && !startPageLocation.endsWith("/")) {
                startPageLocation = startPageLocation + "/";
            }
            super.setValue(startPageLocation);
        }
    };

    /**
     * support mail
     */
    public static final ConfigValue<String> SUPPORT_EMAIL = new ConfigValue<String>(ConfigKey.SUPPORT_EMAIL) {

        /**
         * {@inheritDoc}
         */
        @Override
        protected String convert( String value ) throws IllegalArgumentException
        {
            return value;
        }
    };

    /**
     * Imports the properties that are set in the ConfigString
     * 
     * @param clearReportsParameter either a file (starts with file:/) or an URL (starts with http) or a classpath resource (starts
     *            with /)
     */
    public static void importClearReportsProperties( String clearReportsParameter )
    {
        if( clearReportsParameter == null )
        {
            return;
        }

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        URL url = BaseUtils.getURL( clearReportsParameter );
        if( url != null )
        {
            try
            {
                BaseUtils.info( "manually importing " + clearReportsParameter + " and using as configuration..." );
                configManager.importFromStream( 4, "<imported config>",
                    url.openStream() );
                Configuration configuration = configManager.get( 4, "<imported config>" );
                importDatasourceProperties( configuration );
                configManager.setCurrent( configuration );
            }
            catch( IOException ioex )
            {
                BaseUtils.printStackTrace( ioex );
            }
            catch( SecurityException sex )
            {
                BaseUtils.printStackTrace( sex );
            }
        }
        else
        {
            BaseUtils.warning( "could not find properties file at location given: " + clearReportsParameter );
        }
    }

    /**
     * Creates the data sources of the given configuration.
     * 
     * @param configToImport the imported configuration
     */
    private static void importDatasourceProperties( Configuration configToImport )
    {
        ConfigurationImportChecker ci = new ConfigurationImportChecker( true, configToImport.getScope(), configToImport.getName(),
            configToImport.getDescription() );
        ci.checkForDLLs( configToImport );
        DataSourceImportTableModel model = ci.initTableModel();
        model.selectDrivers(2);
        model.selectScopes(4);
        ci.createDataSources();
    }

    /**
     * Returns whether the start page location is a file location.
     * 
     * @return true, if the start page location is a file
     */
    public static boolean isStartPageIsFile()
    {
        return startPageIsFile;
    }

    /**
     * Creates the URL for the location.
     * 
     * @param location the location, if null it will be used the location from {@link #STARTPAGE_LOCATION}
     * @param fileName the file name
     * @return the URL, which may also come from a servlet resource, or null if it cannot be created
     * @throws MalformedURLException if location is malformed
     */
    public static URL createFileUrl( String location, String fileName ) throws MalformedURLException
    {
        if( location == null )
        {
            location = STARTPAGE_LOCATION.get();
        }
        String pathname = location + fileName;
        File f;
        if( pathname.startsWith( "file:" ) )
        {
            f = new File( pathname.substring( 5 ) );
        }
        else
        {
            f = new File( pathname );
        }
        boolean exists = false;
        try
        {
            exists = f.exists();
        }
        catch( Exception ex )
        {
            // ignore, treated as not existing
        }
        if( !exists )
        {
            ServletContext servletContext = ServletUtils.getServletContext();
            if( servletContext != null )
            {
                return servletContext.getResource( "/" + pathname );
            }
            return null;
        }
        return IOFunctions.getFileURL( f );
    }

    /**
     * Sets the actual cache type
     * 
     * @param type the actual cache type
     */
    public static void setCacheType(int type)
    {
        cacheType = type;
    }

    /**
     * Gets the JSON error data as byte array
     * 
     * @param throwable the exception
     * @param errorParameterList an optional list with parameter
     * @return byte array of error response
     */
    public static byte[] getJsonError( Throwable throwable, Properties errorParameterList )
    {
        return getErrorData( throwable, errorParameterList, "error.json", false );
    }

    /**
     * Gets the simple html error data as byte array
     * 
     * @param throwable the exception
     * @param errorParameterList an optional list with parameter
     * @return byte array of error response
     */
    public static byte[] getHtmlError( Throwable throwable, Properties errorParameterList )
    {
        return getErrorData( throwable, errorParameterList, "error.html", true );
    }

    /**
     * Gets the error data as byte array
     * 
     * @param throwable the exception
     * @param errorParameterList an optional list with parameter
     * @param resourceTemplate template for the error response, needs a properties "error.html" or "error.json"
     * @param simpleHtml if use simple patterns or long patterns. Only for html patterns
     * @return byte array of error response
     */
    public static byte[] getErrorData( Throwable throwable, Properties errorParameterList, String resourceTemplate, boolean simpleHtml )

    {
        String html;
        try
        {
            InputStream htmlIn;
            try
            {
                htmlIn = createFileUrl( null, resourceTemplate ).openStream();
            }
            catch( Throwable t )
            {
                BaseUtils.error( t );
                htmlIn = BaseUtils.UTILS_CLASS.getResourceAsStream( resourceTemplate );
            }
            byte[] data = IOFunctions.readBytes( htmlIn );
            htmlIn.close();
            html = BaseUtils.getStringUTF8( data );
            if( simpleHtml )
            {
                String port = errorParameterList.getProperty( "http_server_port" );
                String appContext = errorParameterList.getProperty( "application_context", "" );

                int headIndex = 0;
                Matcher headMatch = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( html );
                if( headMatch.find() )
                {
                    headIndex = headMatch.end();
                }

                // add a startpage base so that relative paths on the html page resolve correctly
                html = html.substring( 0, headIndex ) + "\n<base href='" + port + appContext + "/" + STARTPAGE_BASENAME + "'>\n"
                    + html.substring( headIndex );
            }
            String[] errorArgs = new String[] {
                StringFunctions.encodeHTML( StringFunctions.getUserFriendlyErrorMessage( throwable ) ), // 0
                throwable instanceof HasErrorCode ? String.valueOf( ( (HasErrorCode)throwable ).getErrorCode() ) : "0", // 1
                errorParameterList.getProperty( "format", errorParameterList.getProperty( "init", "" ) ), // 2
                BaseUtils.getVersion(), // 3
                "", // 4
                "", // 5
                String.valueOf( cacheType ), // 6
                "", // 7
                "" // 8
            };
            try
            {
                errorArgs[4] = System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; "
                    + System.getProperty( "java.vendor" );
            }
            catch( Throwable t )
            {
                //ignore
            }
            try
            {
                errorArgs[5] = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
            }
            catch( Throwable t )
            {
                //ignore
            }
            if( ReportExceptionFactory.isHideStackTraceToUser( throwable ) )
            {
                errorArgs[7] = "";
            }
            else
            {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace( new PrintWriter( sw ) );
                errorArgs[7] = sw.toString();
            }
            errorArgs[8] = SUPPORT_EMAIL.get();
            for (int i = 0; i < errorArgs.length; i++) {
                final String value;
                if (simpleHtml) {
                    // the message at index 0 is already HTML encoded
                    value = i == 0 ? errorArgs[i] : StringFunctions.encodeHTML( errorArgs[i] );
                } else {
                    final StringBuilder sb = new StringBuilder();
                    new Json().toJson(errorArgs[i], sb);
                    value = sb.toString();
                }
                html = html.replace("{" + i + "}", value);
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
            // fall back to the plain error text
            html = throwable.toString();
        }

        if( BaseUtils.isWarning() )
        {
            BaseUtils.warning( "sending HTML error: " + throwable.toString() );
        }

        return BaseUtils.getBytesUTF8( html );
    }
}
