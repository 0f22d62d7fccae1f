package com.inet.plugin.website;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.shared.utils.Version;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.HttpsURLConnection;

/**
 * Connector for loading download information from the vendor website.
 */
@InternalApi
public class WebsiteDownloadConnector {

    /**
     * Every request URL is built from this base, the product id, a version selector and the
     * ".chng" extension; subclasses can swap the base through getUpdateCheckBaseUrl.
     */
    private static final String WEBSITE_DOWNLOAD_BASE_URL = "https://download.vendor.example/";

    public static final String WEBSITE_DOWNLOAD_VERSION_EXTENSION = ".chng";

    private static final I18nMessages messages = new I18nMessages( "com.inet.plugin.structure.i18n.ConfigStructure", WebsiteDownloadConnector.class );

    private String product;

    private String majorVersion;

    private Version systemVersion;

    private static String userAgent = null;

    /**
     * @param majorVersion the requested major version, may be null
     * @return a connector to the product and major version
     */
    public static WebsiteDownloadConnector connectorFor( String product, String variant, String majorVersion )
    {
        // Each call builds a fresh connector, so the fallback in createConnection can ask for
        // another major version without touching this instance's fields.
        WebsiteDownloadConnector connector = new WebsiteDownloadConnector();
        connector.init( product, variant, majorVersion );
        return connector;
    }

    protected void init()
    {
        init( ServerPluginManager.getInstance().getCorePluginId(), null, null );
    }

    /**
     * The product id grows to "product-variant" when a variant is given, e.g. product "x" with
     * variant "y" gives "x-y", which becomes part of the requested file name.
     */
    protected void init( String product, String variant, String majorVersion )
    {
        this.product = product;
        this.majorVersion = majorVersion;
        if( !StringFunctions.isEmpty( variant ) )
        {
            this.product += "-" + variant;
        }
        // The system version is read once here; createConnection compares the configured version
        // against this value, not against its systemVersion parameter.
        systemVersion = ApplicationDescription.get().getVersion();
    }

    public Version getSystemVersion()
    {
        return systemVersion;
    }

    /**
     * Loads the download data from the vendor website.
     *
     * @return the downloaded information
     * @throws IOException if the download failed
     */
    public WebsiteDownloadResponseData getWebsiteDownloadResponseData() throws IOException
    {
        return getWebsiteDownloadResponseData( null, false );
    }

    /**
     * Loads the download data from the vendor website.
     * 
     * @param systemVersion the current version of the system or null if to fetch the newest available
     * @param forceNewestMajorVersion true if the configured version should not be used to select the major version
     * @return the downloaded information
     * @throws IOException if the download failed
     */
    protected WebsiteDownloadResponseData getWebsiteDownloadResponseData( Version systemVersion, boolean forceNewestMajorVersion )
                    throws IOException
    {
        // The connection is always disconnected in finally, so the returned data must be fully
        // parsed before this method returns.
        HttpsURLConnection connection = null;
        try
        {
            connection = createConnection( systemVersion, forceNewestMajorVersion );
            if( connection == null )
            {
                // A null connection means no file could be fetched after retries and fallback;
                // callers get null rather than an exception.
                return null;
            }
            Json json = new Json();
            return json.fromJson( connection.getInputStream(), WebsiteDownloadResponseData.class );
        }
        finally
        {
            if( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns an open connection with response code 200, or null when the server answered with a
     * non-redirect code or an unusable redirect. Throws IOException once five attempts are used
     * up.
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "No client input is used" )
    protected HttpsURLConnection createConnection( Version systemVersion, boolean forceNewestMajorVersion ) throws IOException
    {
        LogManager.getApplicationLogger().debug( "Requesting data from the vendor website." );

        // The selector defaults to "latest"; an explicit major version gives e.g. "5-latest".
        // Without one, the configured "version" attribute is used only when it is higher than the
        // running system; otherwise the system's own major is used.
        String version = "latest";
        Version configurdVersion = null;
        if( !StringFunctions.isEmpty( majorVersion ) )
        {
            version = majorVersion + "-" + version;
        }
        else if( !forceNewestMajorVersion )
        {
            String configuredMajorVersonString = (String)ConfigKeyParser.getCurrent().getAttributes().get( "version" );
            if( !StringFunctions.isEmpty( configuredMajorVersonString ) )
            {
                configurdVersion = new Version( configuredMajorVersonString );
                if( configurdVersion.isHigherThan( this.systemVersion ) )
                {
                    version = configurdVersion.getMajor() + "-" + version;
                }
                else
                {
                    version = this.systemVersion.getMajor() + "-" + version;
                }
            }
        }

        // Example: base + "prod" + "-" + "5-latest" + ".chng" gives ".../prod-5-latest.chng".
        URL url = new URL( getUpdateCheckBaseUrl() + product + "-" + version + WEBSITE_DOWNLOAD_VERSION_EXTENSION );

        // Five attempts in total; each redirect that is followed uses one, which bounds redirect
        // chains.
        int tries = 5;
        HttpsURLConnection connection;
        while( true )
        {
            if( tries-- <= 0 )
            {
                throw new IOException( "Retries exceeded." );
            }
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty( "User-Agent", getUserAgent() );
            // With a system version the request is a POST of "version=..." asking for markdown
            // change notes; without one it is a plain GET for the JSON download data.
            connection.setRequestMethod( systemVersion == null ? "GET" : "POST" );
            connection.setConnectTimeout( 10000 );
            // Redirects are followed by the connection itself only for POST; for GET they are
            // handled by the loop below, which only accepts locations with the same protocol.
            connection.setInstanceFollowRedirects( systemVersion != null );
            if( systemVersion != null )
            {
                connection.setDoOutput( true );
                connection.setRequestProperty( "Accept", "text/x-markdown" ); // return markdown
                byte[] postData = ( "version=" + systemVersion.toString() ).getBytes( StandardCharsets.UTF_8 ); // the version as form data
                try (DataOutputStream out = new DataOutputStream( connection.getOutputStream() ))
                {
                    out.write( postData );
                }
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            if( responseCode == 200 )
            {
                return connection;
            }
            if( responseCode < 300 || responseCode >= 400 )
            {
                // no redirect
                break;
            }
            String location = connection.getHeaderField( "Location" );
            // A missing Location, or one that does not start with the current protocol (e.g. https
            // to http), ends the loop and is treated as a failure.
            if( location == null || location.length() <= 0 || !location.startsWith( url.getProtocol() ) )
            {
                break;
            }
            url = new URL( location );
        }
        // Reached only after a non-200 answer; the last connection is released before any
        // fallback.
        connection.disconnect();
        // the configured version could not be loaded, fall back to the major version of the system
        if( StringFunctions.isEmpty( this.majorVersion ) && !forceNewestMajorVersion && configurdVersion != null
                        && configurdVersion.isHigherThan( this.systemVersion ) )
        {
            // Retries with the system's own major version, set explicitly so that this branch
            // cannot run again in the nested call.
            return connectorFor( product, null, "" + this.systemVersion.getMajor() ).createConnection( systemVersion, forceNewestMajorVersion );
        }
        LogManager.getApplicationLogger().debug( "Could not fetch information from vendor website: " + url.toExternalForm() );
        return null;
    }

    /**
     * @return the User-Agent String for HTTP requests. It contains information about the product and the system.
     */
    public static String getUserAgent()
    {
        // The result is cached in a static field after the first success; on failure it stays null
        // and is computed again on the next call, and null is returned.
        if( userAgent == null )
        {
            try
            {
                ApplicationDescription applicationDescription = ApplicationDescription.get();
                String user = applicationDescription.getApplicationName() + '/' + applicationDescription.getVersion().toString() + " (";
                String osName = System.getProperty( "os.name" ).trim();
                if( !osName.isEmpty() )
                {
                    String osVersion = System.getProperty( "os.version" ).trim();
                    if( !osVersion.isEmpty() )
                    {
                        osName += "/" + osVersion;
                    }
                    user += osName + "; ";
                }
                // Example: "App/1.2.3 (Linux/5.4; Java/17)"; the OS part is left out when os.name
                // is empty.
                userAgent = user + "Java/" + System.getProperty( "java.version" ) + ')';
            }
            catch( Exception e)
            {
                LogManager.getApplicationLogger().error( "Could not determine user agent for conncetion." );
            }
        }
        return userAgent;
    }

    /**
     * Get the changes for the version of the system from the vendor server.
     *
     * @param forceNewestMajorVersion true if the configured version should not be used to select the major version
     * @return the changes from the vendor server or a message if they could not be loaded
     * @throws IOException if the download failed
     */
    protected String getChangesDocument( boolean forceNewestMajorVersion ) throws IOException
    {
        // Uses the instance system version, so this is always a POST for markdown change notes.
        HttpsURLConnection connection = createConnection( systemVersion, forceNewestMajorVersion );
        if( connection != null )
        {
            // The connection is not disconnected here; the stream is read to the end and left to
            // the connection's own handling.
            return IOFunctions.readString( connection.getInputStream(), StandardCharsets.UTF_8 );
        }
        return messages.getMsg( "website.download.couldNotLoadChanges" );
    }

    protected String getUpdateCheckBaseUrl()
    {
        return WEBSITE_DOWNLOAD_BASE_URL;
    }

}
