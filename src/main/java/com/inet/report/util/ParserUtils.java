package com.inet.report.util;

import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CoderXML;
import com.inet.report.Datasource;
import com.inet.report.ReportComponent;
import com.inet.report.Section;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.permissions.AccessDeniedException;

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
 * Parser tools
 */
public final class ParserUtils {

    /**
     * Constant number for Windows .net;
     */
    public static final int MIN_DOTNET_VERSION = 2;

    /**
     * Font charset numbers; getCodePage maps each one to a Java charset name.
     */
    private static final int CHARSET_ANSI = 0;

    private static final int CHARSET_MAC = 77;

    private static final int CHARSET_JOHAB = 130;

    private static final int CHARSET_GREEK = 161;

    private static final int CHARSET_TURKISH = 162;

    private static final int CHARSET_HEBREW = 177;

    private static final int CHARSET_ARABIC = 178;

    private static final int CHARSET_BALTIC = 186;

    private static final int CHARSET_RUSSIAN = 204;

    private static final int CHARSET_THAI = 222;

    private static final int CHARSET_EASTEUROPE = 238;

    /**
     * all Position properties of all objects
     */
    public enum PositionParameters {

                                    /**
                                     * position property "x_position"
                                     */
                                    x_position,
                                    /**
                                     * position property "y_position"
                                     */
                                    y_position,
                                    /**
                                     * position property "width"
                                     */
                                    width,
    /**
     * position property "height"
     */
    height,
    /**
     * position property "x2_position"
     */
    x2_position,
    /**
     * position property "y2_position"
     */
    y2_position;
    }

    private ParserUtils() {

    }

    /**
     * Try to open a URL.<br>
     * If baseName is not null, inputResource is resolved relative to baseName. If that URL can not be created,
     * baseName+inputResource is tried.
     *
     * @param baseName the base name or null
     * @param inputResource the resource name, maybe relative or absolute
     * @return the URL that succeeds to open, or null.
     */
    @Nullable
    public static URL tryResource( String baseName, String inputResource ) {
        // Null or empty input returns null without trying any URL.
        if( inputResource == null || inputResource.length() == 0 ) {
            return null;
        }

        URL url;
        try {
            // Without a base the resource must be an absolute URL. With a base, the resource path
            // goes through encodeUrlPath and is then resolved relative to the base.
            url = baseName == null ? new URL( inputResource )
                            : new URL( new URL( baseName ), EncodingFunctions.encodeUrlPath( inputResource ) );
        } catch( MalformedURLException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Could not create URL from '" + baseName + "' and '" + inputResource + "' : " + ex );
            }
            // With no base there is no second way to try.
            if( baseName == null ) return null;
            try {
                // Plain string concatenation without encoding, for example "file:/r/" + "x.rpt".
                url = new URL( baseName + inputResource );
            } catch( MalformedURLException ex2 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not create URL from '" + baseName + inputResource + "' : " + ex2 );
                }
                return null;
            }
        }

        URLConnection conn;
        InputStream in = null;
        try {
            conn = url.openConnection();
            // Timeouts are set only for HTTP, so an unreachable server fails after 3 seconds
            // instead of blocking.
            if( conn instanceof HttpURLConnection ) {
                ( (HttpURLConnection)conn ).setConnectTimeout( 3000 );
                ( (HttpURLConnection)conn ).setReadTimeout( 3000 );
            }
            in = conn.getInputStream();
            // Only the file signature is read, and the stream is closed right away. A result of 0
            // means the content is not a report, and the URL is rejected.
            int fileType = BaseUtils.checkSig( in );
            in.close();
            if( fileType == 0 ) {
                BaseUtils.warning( "Open okay but this is not a report file: " + url );
                in = null;
            }
        } catch( AccessDeniedException e ) {
            // accept the URL even if access is denied
            return url;
        } catch( Throwable ex ) {
            in = null;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Could not open: " + url );
            }
        }
        // A URL is returned only if it opened and its signature was recognized, or if access was
        // denied.
        return in == null ? null : url;
    }

    /**
     * Read the start of a file.
     *
     * @param u the URL of the file
     * @return the type of the file.
     * @throws IOException if reading the file fails.
     */
    public static int getFileType( URL u ) throws IOException {
        // The whole file is loaded into a buffer before its signature is checked.
        byte[] buffer = IOFunctions.getFileBuffer( u );
        return BaseUtils.checkSig( buffer );
    }

    /**
     * map summary types to cc types. These types have min(sr3) values of a normal field and are summary types.
     *
     * @param sr3type the Seagate value type
     * @return the mapped type
     */
    public static int mapSeagateValueTypeToCC( int sr3type ) {
        // -1 passes through unchanged. Values below 6 become 6, and 12 and 13 become 11. For
        // example 3 gives 6, 13 gives 11 and 7 gives 7.
        if( sr3type == -1 ) {
            return -1;
        }
        if( sr3type < 6 ) {
            return 6;
        }
        switch( sr3type ) {
            case 12:
            case 13:
                return 11;
            default:
                return sr3type;
        }
    }

    /**
     * Returns the type attribute of an AttributeList
     *
     * @param atts the attributes
     * @return the type or -1 if not exists.
     */
    public static int getType( @Nonnull Attributes atts ) {
        // Returns -1 when the attribute is missing or getSymbolsCode throws.
        int index = -1;
        try {
            String type = atts.getValue( "type" );
            if( type != null ) {
                index = CoderXML.getSymbolsCode( type );
            }
        } catch( Exception e ) {
            //nothing to read;
        }
        return index;
    }

    /**
     * Reads width and height.
     *
     * @param parser NodeParser
     * @param id the Tag
     * @param atts the Attributes with the values
     */
    public static void readWidthHeight( @Nonnull NodeParser parser, @Nonnull XMLTag id, @Nonnull Attributes atts ) {
        // A missing attribute leaves its value at 0. An invalid width ends the parsing, so height
        // also stays 0.
        int width = 0;
        int height = 0;
        try {
            String size = atts.getValue( PositionParameters.width.name() );
            if( size != null ) {
                width = Integer.parseInt( size );
            }
            size = atts.getValue( PositionParameters.height.name() );
            if( size != null ) {
                height = Integer.parseInt( size );
            }
        } catch( Exception e ) {
            //nothing to read;
        }
        // Only Section tags take the values; the parser must then be a Section. Other tags read
        // the values and ignore them.
        switch( id ) {
            case Section:
                ( (Section)parser ).setWidth( width );
                ( (Section)parser ).setHeight( height );
                break;
        }
    }

    /**
     * reads the XY position and the Width and Height values.
     *
     * @param attributes the attributes
     * @return an array with values for the x,y position and width,height
     */
    public static int[] readXYWidthHeight( Attributes attributes ) {
        // Order is [x, y, width, height]. The first invalid number stops reading: x="10" y="abc"
        // width="5" gives [10, 0, 0, 0].
        int[] ret = new int[4];
        try {
            String j = null;
            String i;
            i = attributes.getValue( PositionParameters.x_position.name() );
            if( i != null ) {
                ret[0] = Integer.parseInt( i );
            }
            i = attributes.getValue( PositionParameters.y_position.name() );
            if( i != null ) {
                ret[1] = Integer.parseInt( i );
            }
            i = attributes.getValue( PositionParameters.width.name() );
            if( i != null ) {
                ret[2] = Integer.parseInt( i );
            }
            i = attributes.getValue( PositionParameters.height.name() );
            if( i != null ) {
                ret[3] = Integer.parseInt( i );
            }
        } catch( Exception xmlError ) {
            // invalid values are ignored
        }
        return ret;
    }

    /**
     * reads size and position from the tags
     *
     * @param reportComponent the component to set position and size values
     * @param attributes the attributes
     */
    public static void readSizeAndPosition( ReportComponent reportComponent, Attributes attributes ) {
        int[] cords = readXYWidthHeight( attributes );
        reportComponent.setX( cords[0] );
        reportComponent.setY( cords[1] );
        reportComponent.setWidth( cords[2] );
        reportComponent.setHeight( cords[3] );
        // x2 and y2 are read only for line elements. An invalid x2 also skips y2.
        if( reportComponent instanceof AbstractLineElement ) {
            try {
                String j = null;
                j = attributes.getValue( PositionParameters.x2_position.name() );
                if( j != null ) {
                    ( (AbstractLineElement)reportComponent ).setX2( Integer.parseInt( j ) );
                }
                j = attributes.getValue( PositionParameters.y2_position.name() );
                if( j != null ) {
                    ( (AbstractLineElement)reportComponent ).setY2( Integer.parseInt( j ) );
                }
            } catch( Exception xmlError ) {
                // invalid values are ignored
            }
        }
    }

    /**
     * checks if no value is negative
     *
     * @param values the values to check
     * @return false if a value is smaller than zero
     */
    public static boolean isAllPositive( int[] values ) {
        // Zero passes, and an empty array returns true.
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] < 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * configure a Data source that is of very type or return the normal one
     *
     * @param connectionString the original connection String
     * @param datasource the data source
     * @param reportURL the main report URL
     */
    public static void setupDataSourceSpecialCases( @Nonnull String connectionString, @Nonnull Datasource datasource,
                                                    @Nonnull URL reportURL ) {
        Properties info = new Properties();
        // Splits on ";;" that is not followed by another ';'. With ";;;" the split falls on the
        // last two, so one ';' stays on the previous entry. For example "Use JDBC=-1;;User ID=sa"
        // gives two entries.
        String[] misc = connectionString.split( "(;){2}(?!;)" );
        for( String string : misc ) {
            int pos = string.indexOf( '=' );
            // Entries without '=' or with an empty key are skipped. The value keeps everything
            // after the first '=', including any further '='.
            if( pos > 0 ) {
                info.put( string.substring( 0, pos ), string.substring( pos + 1 ) );
            }
        }
        String useJdbc = info.getProperty( "Use JDBC" );
        // "-1" or "true" in any case selects the JDBC branch.
        if( "-1".equals( useJdbc ) || "True".equalsIgnoreCase( useJdbc ) ) {
            String jdbcURL = info.getProperty( "Connection URL" );
            String name = info.getProperty( "JNDI Datasource Name" );
            if( name == null || name.length() == 0 ) {
                // Without a JNDI name, the first five characters of the URL are dropped as the
                // "jdbc:" prefix, so "jdbc:odbc:sales" gives "odbc:sales".
                name = jdbcURL.length() > 5 ? jdbcURL.substring( "jdbc:".length() ) : jdbcURL;
            }
            DataSourceConfiguration dsc;
            // An existing configuration with this name is reused unchanged. Only a new one is
            // filled from the connection string.
            if( !DataSourceConfigurationManager.exists( name ) ) {
                dsc = new DataSourceConfiguration( name );
                dsc.setUrl( jdbcURL );
                dsc.setDriverClassname( info.getProperty( "Database Class Name" ) );
                dsc.setUser( info.getProperty( "User ID" ) );
                String password = info.getProperty( "Password" );
                dsc.setPassword( password );
                // The password is saved only when it is non-empty.
                dsc.setSavePassword( password != null && password.length() > 0 );
                String database = info.getProperty( "Database" );
                if( database != null && database.length() > 0 ) {
                    dsc.setCatalog( database );
                }
            } else {
                dsc = DataSourceConfigurationManager.getDataSource( name );
            }
            datasource.setDataSourceConfiguration( dsc );
        } else {
            // Only the PreQEServerType "pdbdao.dll" case, or a "dao.dll" configuration with a
            // Database Name, gets a file-based configuration. Otherwise the data source is left as
            // is.
            if( "pdbdao.dll".equalsIgnoreCase( info.getProperty( "PreQEServerType" ) ) ) {
                String fileName = info.getProperty( "PreQEServerName" );
                DataSourceConfiguration dsc = createAccessDSC( info, reportURL, fileName );
                datasource.setDataSourceConfiguration( dsc );
            } else {
                String dsTypeName = datasource.getDataSourceConfigurationName();
                String fileName = info.getProperty( "Database Name" );
                if( "dao.dll".equalsIgnoreCase( dsTypeName ) && fileName != null ) {
                    DataSourceConfiguration dsc = createAccessDSC( info, reportURL, fileName );
                    datasource.setDataSourceConfiguration( dsc );
                }
            }
        }
    }

    private static DataSourceConfiguration createAccessDSC( Properties info, URL reportURL, String fileName ) {
        DataSourceConfiguration dsc;
        if( !DataSourceConfigurationManager.exists( fileName ) ) {
            dsc = new DataSourceConfiguration( fileName );
            // The URL contains "{file}", matching the "file" property added below.
            dsc.setUrl( "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};" );
            String absoluteName;
            try {
                // A name without ':' is resolved against the report URL and turned into a file
                // path. For example, report "file:/r/main.rpt" and "db.mdb" give "/r/db.mdb". A
                // name with ':' is taken as is.
                if( fileName.indexOf( ':' ) < 0 ) {
                    URL fileURL = new URL( reportURL, fileName );
                    absoluteName = new File( fileURL.toURI().getSchemeSpecificPart() ).toString();
                } else {
                    absoluteName = fileName;
                }
            } catch( Throwable t ) {
                // Any failure while resolving falls back to the raw name.
                absoluteName = fileName;
            }
            dsc.addProperty( "file", absoluteName );
            dsc.setDriverClassname( "sun.jdbc.odbc.JdbcOdbcDriver" );
            dsc.setUser( info.getProperty( "UserId" ) );
            // Passwords are never saved for this kind of configuration.
            dsc.setSavePassword( false );
        } else {
            dsc = DataSourceConfigurationManager.getDataSource( fileName );
        }
        return dsc;
    }

    /**
     * Create a codepage String for casting a byte[] string into a String object.
     *
     * @param charset the number of the code set
     * @return the code of the codepage, defaults to Cp1252 if charset is undefined.
     */
    public static String getCodePage( int charset ) {
        switch( charset ) {
            // Unknown numbers fall through to the ANSI case and give Cp1252.
            default:
            case CHARSET_ANSI:
                return "Cp1252"; //WindowLatin1
            case CHARSET_MAC:
                return "MacCentralEurope";
            case CHARSET_JOHAB:
                return "Johab";
            case CHARSET_GREEK:
                return "Cp1253"; //WindowsGreek
            case CHARSET_TURKISH:
                return "Cp1254"; //WindowsTurkish
            case CHARSET_HEBREW:
                return "Cp1255"; //WindowsHebrew
            case CHARSET_ARABIC:
                return "Cp1256"; //WindowsArabic
            case CHARSET_BALTIC:
                return "Cp1257"; //WindowsBaltic
            case CHARSET_RUSSIAN:
                return "Cp1251"; //WindowsCyrillic
            case CHARSET_THAI:
                return "MS874";
            case CHARSET_EASTEUROPE:
                return "Cp1250"; //WindowsEastern European
        }
    }

    /**
     * Checks if the is the .net framework installed.
     *
     * @param minVersion minimum version required. Must be greater than 0.
     * @return {@code true} if .net framework found, {@code false} otherwise
     */
    public static boolean isNETFrameworkInstalled( int minVersion ) {
        try {
            // If WINDIR is unset, concatenation yields a path starting with "null", which does not
            // exist, so the result is false.
            String path = System.getenv( "WINDIR" ) + "\\Microsoft.NET\\Framework";
            File f = new File( path );
            if( !f.exists() || !f.isDirectory() ) {
                return false;
            }

            //list all sub-directories that start with v and contain a dot (ex: v1.1.1, v2.0.0 v4.5, ...)
            File[] fileList = f.listFiles( new FilenameFilter() {

                @Override
                public boolean accept( File dir, String name ) {
                    // Accepts names starting with 'v' that contain a dot.
                    return name.startsWith( "v" ) && dir.isDirectory() && name.contains( "." );
                }
            } );

            //search for the version required
            for( File file : fileList ) {
                String verName = file.getName();
                int firstDot = verName.indexOf( '.' );
                // Major version between 'v' and the first dot, so "v4.0.30319" gives 4. A name
                // whose major part is not a number throws, and the catch then ends the search with
                // false.
                int curMaxVersion = Integer.valueOf( verName.substring( 1, firstDot ) );

                if( curMaxVersion >= minVersion ) {
                    //version equal or greater than required found
                    return true;
                }
            }
        } catch( Throwable t ) {
            // any error means not installed
        }
        // Also reached when no folder meets minVersion.
        return false;
    }

    /**
     * Return correct area type the sub type
     *
     * @param topType top level type
     * @param sub sub-level
     * @return finale type or 0
     */
    public static int getTypeOfArea( int topType, int sub ) {
        // Only top types 1 to 3 with sub 0 or 1, and top type 4 with any sub, give a type. All
        // other pairs give 0.
        switch( topType ) {
            case 1:
                switch( sub ) {
                    case 0:
                        return 26;
                    case 1:
                        return 25;
                }
                break;
            case 2:
                switch( sub ) {
                    case 0:
                        return 29;
                    case 1:
                        return 28;
                }
                break;
            case 3:
                switch( sub ) {
                    case 0:
                        return 32;
                    case 1:
                        return 31;
                }
                break;
            case 4:
                return 34;
        }
        return 0;
    }
}
