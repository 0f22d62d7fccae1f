/*
 * Static helpers that the template parser calls one at a time: they resolve a referenced template
 * URL and open it to check that it is a report, map report type codes, copy position and size
 * attributes from SAX `Attributes` onto sections and components, build data source configurations
 * from a connection property string, detect installed framework folders and map an output type and
 * export format to a code. The methods keep no state of their own. Number parsing errors are
 * swallowed, so an attribute that is missing or malformed leaves its value at 0 or -1 instead of
 * stopping the parse. Existing data source configurations are looked up through
 * `DataSourceConfigurationManager`.
 */
package com.inet.report.util;

import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportComponent;
import com.inet.report.ReportXmlWriter;
import com.inet.report.Section;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * Static helper methods used while parsing report templates.
 *
 */
public final class ReportParsingUtils
{

    /**
     * The constant names are used through `name()` as the XML attribute names that the parsing
     * helpers read, so renaming a constant changes which attribute is read.
     */
    public enum ElementAttribute {
        x_position, y_position, width, height, x2_position, y2_position;
    }

    /**
     * Resolve and check the URL for the given path and base URL. This is needed for subreport like situations
     *
     * @param base the base parameter should be the URL of the current report template
     * @param url a relative or absolute URL
     * @return null for a missing or invalid URL<br>
     *         or for a file that is not a report file
     */
    @Nullable
    public static URL resolveUrl( String base, String url )
    {
        // A missing url returns null at once, before any URL parsing or connection attempt.
        if( url == null || url.length() == 0 )
        {
            return null;
        }
        URL u;
        try
        {
            // Without a base the url must be absolute, otherwise `MalformedURLException` leads to
            // the catch below.
            if( base == null )
            {
                u = new URL( url );
            }
            else
            {
                // The path is first encoded by `EncodingFunctions.encodeUrlPath` and then resolved
                // against the base, so a relative name like `sub/x.rpt` against `file:/r/main.rpt`
                // resolves into `file:/r/sub/`.
                u = new URL( new URL( base ), EncodingFunctions.encodeUrlPath( url ) );
            }
        }
        catch( MalformedURLException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Could not create URL from '" + base + "' and '" + url + "' : " + e );
            }
            // With no base there is nothing to concatenate, so an unparseable absolute url ends
            // here with null.
            if( base == null )
            {
                return null;
            }

            // fall back to a plain concatenation of base and url
            try
            {
                // Plain string concatenation as a second try, e.g. base `file:/r/` plus `x.rpt`
                // gives `file:/r/x.rpt`.
                u = new URL( base + url );
            }
            catch( MalformedURLException e2 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Could not create URL from '" + base + url + "' : " + e2 );
                }
                return null;
            }
        }
        InputStream is = null;
        try
        {
            URLConnection connection = u.openConnection();
            // Only HTTP connections get the 3000 ms connect and read timeouts; other protocols use
            // their default behaviour.
            if( connection instanceof HttpURLConnection )
            {
                ( (HttpURLConnection)connection ).setConnectTimeout( 3000 );
                ( (HttpURLConnection)connection ).setReadTimeout( 3000 );
            }
            is = connection.getInputStream();
            // Only the report type is needed from the content, so the stream is closed right after
            // reading it.
            int type = BaseUtils.readReportType( is );
            is.close();
            // Type 0 means the content was not recognised; clearing `is` makes the final return
            // give null although the URL opened.
            if( type == 0 )
            { // a report file?
                BaseUtils.warning( "Open okay but this is not a report file: " + u );
                is = null;
            }
        }
        catch( AccessDeniedException ade )
        {
            // read access was denied, the URL is returned anyway
            return u;
        }
        catch( Throwable e )
        {
            is = null;
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Could not open: " + u );
            }
        }
        // `is` is non-null only when the stream opened and had a nonzero type; any other failure
        // while opening or reading leaves it null.
        return is == null ? null : u;
    }

    /**
     * Reads the whole template into a byte buffer and lets `BaseUtils` detect the type from the
     * bytes; read errors propagate as `IOException`.
     */
    public static int detectFileType( URL templateURL ) throws IOException
    {
        byte[] buffer = IOFunctions.getFileBuffer( templateURL );
        return BaseUtils.detectReportType( buffer );
    }

    /**
     * -1 passes through unchanged, any code below 6 is raised to 6, and 12 and 13 are folded into
     * 11; e.g. 3 gives 6, 12 gives 11, 7 stays 7.
     */
    public static int normalizeReportType( int type )
    {
        if( type == -1 )
        {
            return -1;
        }

        if( type < 6 )
        {
            return 6;
        }

        if( type == 13 || type == 12 )
        {
            type = 11;
        }

        return type;
    }

    /**
     * Returns -1 when the type attribute is absent or `lookupSymbol` throws.
     */
    public static int parseTypeAttribute( @Nonnull Attributes atts )
    {
        int reporttype = -1;
        try
        {
            String type = atts.getValue( "type" );
            if( type != null )
            {
                reporttype = ReportXmlWriter.lookupSymbol( type );
            }
        }
        catch( Exception e )
        {
            // ignore
        }
        return reporttype;
    }

    /**
     * Both sizes default to 0 and share one try block, so a malformed width also leaves height at
     * 0. Only the Section tag applies the values, and it casts the parser to `Section`, so for
     * that tag the parser must be a `Section`.
     */
    public static void applySectionSize( @Nonnull NodeParser parser, @Nonnull XMLTag xmlElement,
            @Nonnull Attributes attributes )
    {
        int width = 0;
        int height = 0;
        try
        {
            String s;
            s = attributes.getValue( ElementAttribute.width.name() );
            if( s != null )
            {
                width = Integer.parseInt( s );
            }
            s = attributes.getValue( ElementAttribute.height.name() );
            if( s != null )
            {
                height = Integer.parseInt( s );
            }
        }
        catch( Exception e )
        {
            // ignore
        }

        switch( xmlElement )
        {
            case Section :
                ( (Section)parser ).setWidth( width );
                ( (Section)parser ).setHeight( height );
                break;
            default :
                // nothing
        }
    }

    /**
     * Returns `[x, y, width, height]` with 0 for missing attributes; the first non-integer aborts
     * the rest, e.g. x="5", y="abc", width="10" gives {5,0,0,0}.
     */
    public static int[] parsePositionAttributes( Attributes atts )
    {
        int[] values = new int[4];
        try
        {
            String s = null;
            s = atts.getValue( ElementAttribute.x_position.name() );
            if( s != null )
            {
                values[0] = Integer.parseInt( s );
            }
            s = atts.getValue( ElementAttribute.y_position.name() );
            if( s != null )
            {
                values[1] = Integer.parseInt( s );
            }
            s = atts.getValue( ElementAttribute.width.name() );
            if( s != null )
            {
                values[2] = Integer.parseInt( s );
            }
            s = atts.getValue( ElementAttribute.height.name() );
            if( s != null )
            {
                values[3] = Integer.parseInt( s );
            }
        }
        catch( Exception e )
        {
            // ignore
        }
        return values;
    }

    /**
     * All four values are set even when attributes are absent, so a missing attribute resets that
     * property of the component to 0.
     */
    public static void applyComponentAttributes( ReportComponent component, Attributes atts )
    {
        final int[] coordinates = parsePositionAttributes( atts );
        component.setX( coordinates[0] );
        component.setY( coordinates[1] );
        component.setWidth( coordinates[2] );
        component.setHeight( coordinates[3] );

        // Only line elements have end points; if x2 fails to parse, y2 is skipped as well.
        if( component instanceof AbstractLineElement )
        {
            try
            {
                String s = null;
                s = atts.getValue( ElementAttribute.x2_position.name() );
                if( s != null )
                {
                    ( (AbstractLineElement)component ).setX2( Integer.parseInt( s ) );
                }
                s = atts.getValue( ElementAttribute.y2_position.name() );
                if( s != null )
                {
                    ( (AbstractLineElement)component ).setY2( Integer.parseInt( s ) );
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }
    }

    /**
     * An empty array returns true.
     */
    public static boolean allNonNegative( int[] values )
    {
        for( int i = 0; i < values.length; i++ )
        {
            if( values[i] < 0 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the data source configuration described by a connection property string.
     *
     * @param dataSourceName the connection properties, separated by ";;"
     * @param datasource the data source to configure
     * @param templateURL the URL of the report template, used to resolve relative database files
     */
    public static void applyDataSourceProperties( @Nonnull String dataSourceName, @Nonnull Datasource datasource,
                                                  @Nonnull URL templateURL )
    {
        // The regex splits on two semicolons not followed by a third, so in `A=1;;B=x;;;C` the
        // split falls after the second and third semicolons, giving `A=1`, `B=x;` and `C`.
        String pairs[] = dataSourceName.split( "(;){2}(?!;)" );
        Properties props = new Properties();
        for( String pair : pairs )
        {
            // `idx > 0` skips pairs without `=` or with an empty key; the value runs from the
            // first `=`, so it may contain further `=` signs, and later duplicate keys overwrite
            // earlier ones.
            int idx = pair.indexOf( '=' );
            if( idx > 0 )
            {
                props.put( pair.substring( 0, idx ), pair.substring( idx + 1 ) );
            }
        }

        String useJDBC = props.getProperty( "Use JDBC" );
        // The JDBC flag accepts "-1" or "true" in any case.
        if( "-1".equals( useJDBC ) || "True".equalsIgnoreCase( useJDBC ) )
        {
            String databaseName = props.getProperty( "Connection URL" );
            String dsName = props.getProperty( "JNDI Datasource Name" );
            if( dsName == null || dsName.length() == 0 )
            {
                // Without a JNDI name, the name is derived by dropping the first five characters
                // of the connection URL, e.g. `jdbc:mydb` gives `mydb`; URLs of five characters or
                // fewer are used whole.
                dsName = databaseName.length() > 5 ? databaseName.substring( 5 ) : databaseName;
            }
            DataSourceConfiguration dsc;
            // Only a new configuration is filled from the properties; an existing one with that
            // name is reused unchanged.
            if( !DataSourceConfigurationManager.exists( dsName ) )
            {
                dsc = new DataSourceConfiguration( dsName );
                dsc.setUrl( databaseName );
                dsc.setDriverClassname( props.getProperty( "Database Class Name" ) );
                dsc.setUser( props.getProperty( "User ID" ) );
                String pw = props.getProperty( "Password" );
                dsc.setPassword( pw );
                // The password is marked as saved only when it is non-empty.
                dsc.setSavePassword( pw != null && pw.length() > 0 );
                String catalog = props.getProperty( "Database" );
                if( catalog != null && catalog.length() > 0 )
                {
                    dsc.setCatalog( catalog );
                }
            }
            else
            {
                dsc = DataSourceConfigurationManager.getDataSourceConfiguration( dsName, 3 );
            }
            datasource.setDataSourceConfiguration( dsc );
        }
        else if( "pdbdao.dll".equalsIgnoreCase( props.getProperty( "PreQEServerType" ) ) )
        {
            // The server name serves as the database name for the file-based configuration.
            String dbName = props.getProperty( "PreQEServerName" );
            datasource.setDataSourceConfiguration( createDataSourceConfiguration( props, templateURL, dbName ) );
        }
        else
        {
            // This branch acts only when the data source's current configuration name is `dao.dll`
            // and a database name is given; otherwise the data source is left as it was.
            String datasourceName = datasource.getDataSourceConfigurationName();
            String dbName = props.getProperty( "Database Name" );
            if( "dao.dll".equalsIgnoreCase( datasourceName ) && dbName != null )
            {
                datasource.setDataSourceConfiguration( createDataSourceConfiguration( props, templateURL, dbName ) );
            }
        }
    }

    /**
     * Builds a configuration for a database file, reusing an existing configuration with the same
     * name instead of creating one.
     */
    private static DataSourceConfiguration createDataSourceConfiguration( Properties props, URL templateURL,
            String databaseName )
    {
        DataSourceConfiguration dsc;
        if( !DataSourceConfigurationManager.exists( databaseName ) )
        {
            dsc = new DataSourceConfiguration( databaseName );
            // The `{file}` placeholder in this URL is filled from the `file` property added below.
            dsc.setUrl( "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};" );

            // try to resolve relative path for the database file
            String dbUrlStr = databaseName;
            try
            {
                // Names without `:` are treated as relative and resolved against the template URL,
                // e.g. template `file:/r/main.rpt` and `db/x.mdb` give `/r/db/x.mdb`. Names
                // containing `:` and any resolution failure keep the name as given.
                if( databaseName.indexOf( ':' ) < 0 )
                {
                    // resolve the file relative to the report
                    URL uml = new URL( templateURL, databaseName );
                    File db = new File( uml.toURI().getSchemeSpecificPart() );
                    dbUrlStr = db.toString();
                }
            }
            catch( Throwable t )
            {
                // seems to be no relative URL or no file: URL
            }

            // this is the key to replace
            dsc.addProperty( "file", dbUrlStr );
            dsc.setDriverClassname( "sun.jdbc.odbc.JdbcOdbcDriver" );
            dsc.setUser( props.getProperty( "UserId" ) );
            // The user comes from the `UserId` key here, not from `User ID` as in the JDBC branch,
            // and the password is never saved.
            dsc.setSavePassword( false );
        }
        else
        {
            dsc = DataSourceConfigurationManager.getDataSourceConfiguration( databaseName, 3 );
        }
        return dsc;
    }

    /**
     * Is a .Net Version installed on the server
     *
     * @param version only major version numbers supported
     * @return <code>true</code> if a version is installed with the same major version or higher as the given parameter
     */
    public static boolean isDotNetVersionInstalled( int version )
    {
        // the installed frameworks are detected from the folder structure
        try
        {
            // If WINDIR is unset the path starts with "null", the folder does not exist, and the
            // method returns false.
            String path = System.getenv( "WINDIR" ) + "\\Microsoft.NET\\Framework";
            File folder = new File( path );
            if( folder.exists() && folder.isDirectory() )
            {
                File[] dirs = folder.listFiles( new FilenameFilter()
                {
                    @Override
                    public boolean accept( File dir, String name )
                    {
                        // Keeps entries whose names start with "v" and contain a dot, the form the
                        // version parsing below expects.
                        return name.startsWith( "v" ) && dir.isDirectory() && name.contains( "." );
                    }
                } );

                for( File dir : dirs )
                {
                    String file = dir.getName();
                    // The major version is the text between the leading "v" and the first dot,
                    // e.g. `v4.0.30319` gives 4. A non-numeric part throws, and the catch then
                    // returns false for the whole check, even if a later folder would match.
                    int idObg = Integer.valueOf( file.substring( 1, file.indexOf( '.' ) ) );
                    if( idObg >= version )
                    {
                        return true;
                    }
                }
            }
        }
        catch( Throwable t )
        {
            return false;
        }
        return false;
    }

    /**
     * Returns the format code for the given exportFormat parameter passed to the exporter.
     *
     * @param outputType The output mode
     * @param exportFormat The export format to convert
     * @return Returns one of the export codes, or 0 if there is none.
     */
    public static int getFormatCode( int outputType, int exportFormat )
    {
        // Output types 1 to 3 accept only export formats 0 and 1, each pair with its own code,
        // e.g. (2, 1) gives 28. Type 4 returns 34 for every format, and other output types return
        // 0.
        switch( outputType )
        {
            case 1 :
                if( exportFormat == 0 )
                {
                    return 26;
                }

                if( exportFormat == 1 )
                {
                    return 25;
                }
                break;
            case 2 :
                if( exportFormat == 0 )
                {
                    return 29;
                }
                if( exportFormat == 1 )
                {
                    return 28;
                }
                break;
            case 3 :
                if( exportFormat == 0 )
                {
                    return 32;
                }
                if( exportFormat == 1 )
                {
                    return 31;
                }
                break;
            case 4 :
                return 34;
            default :
                return 0;
        }
        // Reached only through a `break`, when types 1 to 3 get an export format other than 0 or
        // 1, e.g. (1, 5) returns 0.
        return 0;
    }
}
