package com.inet.report.config.datasource;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Writes data source configurations as XML to one file and reads them back. Escaping and password
 * encoding in the writers are undone in the reverse order by load().
 */
public final class DataSourceConfigurationWriter
{
    private final File configFile;

    /**
     * Fixed markup pieces are converted to bytes once. save() writes the escaped name, key and
     * value between them.
     */
    private static final byte[] rootStartBytes = ReportViewerSupport.stringToBytes( "<DataSourceConfigurations>\r\n" );
    private static final byte[] rootEndBytes = ReportViewerSupport.stringToBytes( "</DataSourceConfigurations>" );
    private static final byte[] configStartBytes = ReportViewerSupport.stringToBytes( "  <DataSourceConfiguration name=\"" );
    private static final byte[] configStartEndBytes = ReportViewerSupport.stringToBytes( "\">\r\n" );
    private static final byte[] configEndBytes = ReportViewerSupport.stringToBytes( "  </DataSourceConfiguration>\r\n" );
    private static final byte[] propertyStartBytes = ReportViewerSupport.stringToBytes( "      <property name=\"" );
    private static final byte[] valueAttrBytes = ReportViewerSupport.stringToBytes( "\" value=\"" );
    private static final byte[] propertyEndBytes = ReportViewerSupport.stringToBytes( "\"/>\r\n" );
    
    /**
     * Lines end with CRLF, like the byte pieces above.
     */
    private static final String lineEnd = "\r\n";

    
    /**
     * Creates a new instance of DataSourceConfigurationWriter for the given file. 
     *
     * @param file The file to store the configurations.
     */
    public DataSourceConfigurationWriter( File file )
    {
        // A null file means a file with this name relative to the working directory.
        if( file == null )
        {
            file = new File( "datasource_configurations.xml" );
        }

        if( ReportViewerSupport.isDetailEnabled() )
        {
            ReportViewerSupport.logDebug( "[DataSourceConfigurationManager] config file is: " + 
                    file.getAbsolutePath() );
        }

        configFile = file;
    }

    
    /**
     * Appends the XML content of the given configuration to the buffer.
     *
     * @param configuration The configuration to write.
     * @param buffer The buffer to append to.
     * @param level The indent level of the configuration element.
     */
    public static void appendConfiguration(DataSourceConfiguration configuration, StringBuffer buffer, int level)
    {        
        // The closing tag below uses the same level, so it lines up with this opening tag.
        buffer.append(XmlWriter.indent(level));

        buffer.append( "<DataSourceConfiguration name=\"" ).append( escapeXml( configuration.getConfigurationName() )).append( "\">") ;
        buffer.append( lineEnd );
        Properties props = configuration.getProperties();
        boolean savePassword = configuration.isSavePassword();
        Object[] pkeys = props.keySet().toArray();
        // Properties are nested one level deeper. The level is restored after the loop.
        level++;
        for( int e = 0; e < pkeys.length; e++ )
        {
            String key = pkeys[e].toString();
            String value = props.getProperty( key );

            // The key match ignores case, so "Password" and "PASSWORD" are treated the same way.
            if( key.equalsIgnoreCase( "password" ))
            {
                // If passwords are not to be saved, the property is left out entirely instead of
                // being written empty.
                if( !savePassword )
                {
                    continue;
                }
                // The password is encoded before XML escaping. load() unescapes first and then
                // decodes.
                value = ReportViewerSupport.encodeValue( value );
            }

            key = escapeXml( key );
            value = escapeXml( value );

            buffer.append(XmlWriter.indent(level));
            buffer.append( "<property name=\"" ).append( key ).append( "\" value=\"" )
                      .append( value ).append( "\"/>" );
            buffer.append( lineEnd );
        }
        level--;
        buffer.append(XmlWriter.indent(level));
        buffer.append( "</DataSourceConfiguration>");
        buffer.append( lineEnd );
    }
    
    
    /**
     * Saves the given configurations to the file specified in the constructor.
     *
     * @param dsc                       The configurations to save
     * @throws ReportException  If it's not possible to write to the file.
     */
    public final void save( DataSourceConfiguration[] dsc ) throws ReportException
    {
        try
        {
            FileOutputStream fout;
            // The file is written from the start, so earlier content is replaced by this array.
            fout = new FileOutputStream( configFile );
            fout.write( rootStartBytes );
            for( int e = 0; e < dsc.length; e++ )
            {
                // Null entries are skipped and produce no element.
                if( dsc[e] == null )
                {
                    continue;
                }
                DataSourceConfiguration config = dsc[e];

                String name = escapeXml( config.getConfigurationName() );
                fout.write( configStartBytes );
                fout.write( name.getBytes( ) );
                fout.write( configStartEndBytes );

                Properties props = config.getProperties();
                boolean savePassword = config.isSavePassword();
                Object[] pkeys = props.keySet().toArray();
                for( int i = 0; i < pkeys.length; i++ )
                {
                    String key = pkeys[i].toString();
                    String value = props.getProperty( key );

                    if( key.equalsIgnoreCase( "password" ))
                    {
                        if( !savePassword )
                        {
                            continue;
                        }
                        value = ReportViewerSupport.encodeValue( value );
                    }

                    key = escapeXml( key );
                    value = escapeXml( value );

                    fout.write( propertyStartBytes );
                    fout.write( key.getBytes( ) );
                    fout.write( valueAttrBytes );
                    fout.write( value.getBytes( ));
                    fout.write( propertyEndBytes );
                }
                fout.write( configEndBytes );
            }
            fout.write( rootEndBytes );
            fout.flush();
            fout.close();
        }
        catch( Exception ex )
        {
            // Any failure becomes a ReportException with code 2323, and the original exception is
            // kept as its cause.
            ReportException re = new ReportException( ex.getMessage( ), 2323 );
            re.initCause( ex );
            throw re;
        }
    }

    
    /**
     * Reads all DataSourceConfigurations from the specified XML File.
     *
     * @return An array of <code>DataSourceConfiguration</code> objects which are defined in the XML file.
     * @throws ReportException  If an error occurred while reading the file (e.g. invalid format).
     */
    public final synchronized DataSourceConfiguration[] load( ) throws ReportException
    {
        try
        {
            XmlParser parser = new XmlParser();
            XmlNode document = parser.parse( new FileInputStream( configFile ) );
            // The root element must be DataSourceConfigurations. A different or missing root is
            // reported as an invalid data source file.
            if (document == null || !"DataSourceConfigurations".equals( document.getTagName() ) )
            {
                throw ReportExceptionFactory.createReportException( null, "invalidDataSourceFile", configFile );
            }

            // the root node contains all configurations
            XmlNodeList xconfigs = document.getChildren( );
            // Every child of the root becomes one configuration, so the array length equals the
            // child count and no entry is null.
            DataSourceConfiguration[] configs = new DataSourceConfiguration[xconfigs.size( )];
            for( int c = 0; c < configs.length; c++ )
            {
                XmlNode xconfig = xconfigs.get( c );
                String xname = xconfig.getAttribute( "name" );

                String name = unescapeXml( xname );
                DataSourceConfiguration config = configs[c] = new DataSourceConfiguration( name );

                // and each configuration contains all properties
                XmlNodeList xprops = xconfig.getChildren( );
                // Every child of a configuration is read as a property, whatever its tag name.
                for( int p = 0; p < xprops.size( ); p++ )
                {
                    XmlNode xprop = xprops.get( p );
                    String xkey = xprop.getAttribute( "name" );
                    String xvalue = xprop.getAttribute( "value" );

                    String key = unescapeXml( xkey );
                    String value = unescapeXml( xvalue );

                    // passwords are stored encoded
                    if( key.equalsIgnoreCase( "password" ))
                    {
                        value = ReportViewerSupport.decodeValue( value );
                    }

                    config.addProperty( key, value );
                }
            }

            return configs;
        }
        catch( Exception ex )
        {
            throw ReportExceptionFactory.createWrapException( null, ex );
        }
    }

    /*
     * <ul>
     *   <li>Replaces '"' by '&quot;'
     *   <li>Replaces '>' by '&gt;' 
     *   <li>Replaces '<' by '&lt;' 
     * </ul>
     */
    public static String escapeXml( String text )
    {
        // The capacity is only a starting size, because each escaped character grows the text. For
        // example, 'a<"b' becomes 'a&lt;&quot;b'. The text must not be null.
        StringBuffer ret = new StringBuffer( text.length( ));
        char[] chars = text.toCharArray();
        for( int i = 0; i < chars.length; i++ )
        {
            char ch = chars[i];
            switch( ch )
            {
                case '>':
                    ret.append( "&gt;" );
                    break;
                case '<':
                    ret.append( "&lt;" );
                    break;
                case '"':
                    ret.append( "&quot;" );
                    break;
                case '&':
                    ret.append( "&amp;" );
                    break;
                default:
                    ret.append( ch );
                    break;
            }
        }

        return ret.toString();
    }

    /*
     * <ul>
     *   <li>Replaces '&quot;' by '"' 
     *   <li>Replaces '&gt;' by '>' 
     *   <li>Replaces '&lt;' by '<' 
     * </ul>
     */
    public static String unescapeXml( String text )
    {
        // Text without '&' cannot contain an entity and is returned as is.
        if( text.indexOf( '&' ) != -1 ) // so we don't have to do the costly rebuild in the next section if no replacement is required
        {
            StringBuffer ret = new StringBuffer( text.length( ));
            char[] chars = text.toCharArray();
            for( int i = 0; i < chars.length; i++ )
            {
                char ch = chars[i];
                switch( ch )
                {
                    case '&':
                        // At least four characters from i are needed so that i+3 stays in range
                        // for "&lt;" or "&gt;".
                        if( chars.length - i > 3 )
                        {
                            if( ( chars[i + 2] ) == 't' && chars[i + 3] == ';' )
                            {
                                if( chars[i + 1] == 'l' )
                                {
                                    ret.append( '<' );
                                    // The three added here plus the loop increment skip all four
                                    // characters. For example, "a&lt;b" becomes "a<b".
                                    i += 3;
                                    break;
                                }
                                else if( chars[i + 1] == 'g' )
                                {
                                    ret.append( '>' );
                                    i += 3;
                                    break;
                                }
                            }
                            // "&quot;" needs six characters, so i+5 must still be in range.
                            if( chars.length - i > 5 )
                            {
                                if( chars[i + 1] == 'q' && chars[i + 2] == 'u' && chars[i + 3] == 'o' && chars[i + 4] == 't' && chars[i + 5] == ';' )
                                {
                                    ret.append( '"' );
                                    i += 5;
                                    break;
                                }
                            }
                            if( chars.length - i > 4 && chars[i + 1] == 'a' && chars[i + 2] == 'm' && chars[i + 3] == 'p' && chars[i + 4] == ';' )
                            {
                                ret.append( '&' );
                                i += 4;
                                break;
                            }
                        }
                    // The '&' case falls through to here when no entity matched, so the '&' itself
                    // is kept unchanged.
                    default:
                        ret.append( ch );
                }
            }
            return ret.toString();
        }
        return text;
    }

}
