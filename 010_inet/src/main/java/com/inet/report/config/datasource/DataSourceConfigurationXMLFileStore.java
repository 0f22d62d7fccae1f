package com.inet.report.config.datasource;

import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Class that is able to store and read DataSourceConfiguration(s) from a XML file
 */
public class DataSourceConfigurationXMLFileStore {

    /**
     * Target of both save and read; fixed at construction, so one store always reads back the file
     * it wrote.
     */
    private final File file;

    /**
     * The fixed XML fragments are pre-encoded once; names and values written between them go
     * through xmlEncode and are encoded as UTF-8 separately.
     */
    private static final byte[] xmlHeaderBytes = BaseUtils.getBytes(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<DataSourceConfigurations>\n");

    private static final byte[] xmlFooterBytes = BaseUtils.getBytes("</DataSourceConfigurations>");

    private static final byte[] configStartBytes = BaseUtils.getBytes("  <DataSourceConfiguration name=\"");

    private static final byte[] configNameEndBytes = BaseUtils.getBytes("\">\n");

    private static final byte[] configEndBytes = BaseUtils.getBytes("  </DataSourceConfiguration>\n");

    private static final byte[] propertyStartBytes = BaseUtils.getBytes("      <property name=\"");

    private static final byte[] propertyValueStartBytes = BaseUtils.getBytes("\" value=\"");

    private static final byte[] propertyEndBytes = BaseUtils.getBytes("\"/>\n");

    /** 
     * Construct a DataSourceConfigurationXMLFileStore for file.
     * 
     * If file is null then a file named datasource_configurations.xml in the current directory is used.
     * @param file the file that should be used as storage for the configuration 
     */
    public DataSourceConfigurationXMLFileStore( File file ) {
        // A relative name, so the file resolves against the working directory of the running
        // process.
        if( file == null ) {
            file = new File( "datasource_configurations.xml" );
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DataSourceConfigurationManager] config file is: " + file.getAbsolutePath() );
        }
        this.file = file;
    }

    /**
     * Save a DataSourceConfiguration directly as XML text to a StringBuilder instead of a file. 
     * @param dsc A DataSourceConfiguration.
     * @param fsb Gets the concatenated XML text in this StringBuilder
     * @param indentation The indentation depth of the configuration element.
     */
    public static void saveToReportXMLFile( DataSourceConfiguration dsc, StringBuilder fsb, int indentation ) {
        // This variant writes into an existing document, so indentation is supplied by the caller
        // and children are nested one level deeper.
        fsb.append( BaseUtils.ao( indentation ) );
        fsb.append( "<DataSourceConfiguration name=\"" ).append( xmlEncode( dsc.getConfigurationName() ) ).append( "\">\n" );
        Properties properties = dsc.getProperties();
        boolean savePassword = dsc.isSavePassword();
        Object[] os = properties.keySet().toArray();
        indentation++;
        for( int i = 0; i < os.length; i++ ) {
            String key = os[i].toString();
            String value = properties.getProperty( key );
            // The password key is matched case-insensitively; it is omitted entirely unless saving
            // is enabled, and otherwise stored encrypted.
            if( key.equalsIgnoreCase( "password" ) ) {
                if( !savePassword ) {
                    continue;
                }
                value = Encryption.encrypt( value );
            }
            // Encoding happens after encryption so the encrypted text is also escaped for the
            // attribute value.
            key = xmlEncode( key );
            value = xmlEncode( value );
            fsb.append( BaseUtils.ao( indentation ) );
            fsb.append( "<property name=\"" ).append( key ).append( "\" value=\"" ).append( value ).append( "\"/>" );
            fsb.append( "\n" );
        }
        indentation--;
        fsb.append( BaseUtils.ao( indentation ) );
        fsb.append( "</DataSourceConfiguration>\n" );
    }

    /**
     * Saves DataSourceConfigurations to a XML file.
     * 
     * @param configs the configurations to save, null entries are skipped
     * @throws ReportException if the file could not be written
     */
    public void saveDataSourceConfigurationToXML( DataSourceConfiguration[] configs ) throws ReportException {
        try {
            // The file is truncated at once, so a failure midway leaves a partial file; the stream
            // is closed only on success.
            FileOutputStream out = new FileOutputStream( file );
            out.write( xmlHeaderBytes );
            // A null array throws here and is reported as a ReportException like any write error.
            for( int i = 0; i < configs.length; i++ ) {
                DataSourceConfiguration config = configs[i];
                if( config == null ) {
                    continue;
                }

                String configName = xmlEncode( config.getConfigurationName() );

                out.write( configStartBytes );
                out.write( BaseUtils.getBytesUTF8( configName ) );
                out.write( configNameEndBytes );
                Properties properties = config.getProperties();
                boolean savePassword = config.isSavePassword();

                Object[] os = properties.keySet().toArray();
                for( int j = 0; j < os.length; j++ ) {
                    String key = os[j].toString();
                    String value = properties.getProperty( key );
                    // Same password rule as saveToReportXMLFile;
                    // readDataSourceConfigurationFromXML decrypts this key case-insensitively too.
                    if( key.equalsIgnoreCase( "password" ) ) {
                        if( !savePassword ) {
                            continue;
                        }
                        value = Encryption.encrypt( value );
                    }
                    key = xmlEncode( key );
                    value = xmlEncode( value );

                    out.write( propertyStartBytes );
                    out.write( BaseUtils.getBytesUTF8( key ) );
                    out.write( propertyValueStartBytes );
                    out.write( BaseUtils.getBytesUTF8( value ) );
                    out.write( propertyEndBytes );
                }
                out.write( configEndBytes );
            }
            out.write( xmlFooterBytes );
            out.flush();
            out.close();
        } catch( Exception e ) {
            // Wraps every failure, including a null configuration name, and keeps the original as
            // cause.
            ReportException ex = new ReportException( e.getMessage(), 2323 );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * Read the DataSourceConfigurations from a XML file.
     * 
     * @return the configurations read from the file
     * @throws ReportException if the file could not be read or is not a valid configuration file
     */
    public synchronized DataSourceConfiguration[] readDataSourceConfigurationFromXML() throws ReportException {
        try {
            XmlElement rootElement = new XmlParser().parse( new FileInputStream( file ) );
            // Only the root name is checked; every direct child is then treated as a configuration
            // regardless of its element name.
            if( rootElement == null || !"DataSourceConfigurations".equals( rootElement.getName() ) ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.invalidDataSourceFile, file );
            }
            XmlElementList xmlElements = rootElement.getChildren();
            DataSourceConfiguration[] dscs = new DataSourceConfiguration[xmlElements.size()];
            for( int i = 0; i < dscs.length; i++ ) {
                XmlElement e = xmlElements.get( i );
                String configName = e.getAttribute( "name" );
                // The parser already resolves entities, so decoding again turns a literal
                // "&amp;lt;" in the data into "<".
                configName = xmlDecode( configName );
                dscs[i] = new DataSourceConfiguration( configName );
                XmlElementList xmlProperties = e.getChildren();
                for( int j = 0; j < xmlProperties.size(); j++ ) {
                    e = xmlProperties.get( j );
                    String key = e.getAttribute( "name" );
                    String value = e.getAttribute( "value" );
                    key = xmlDecode( key );
                    value = xmlDecode( value );
                    // Every stored password is expected to be encrypted, since save always
                    // encrypts it.
                    if( key.equalsIgnoreCase( "password" ) ) {
                        value = Encryption.decrypt( value );
                    }

                    dscs[i].addProperty( key, value );
                }
            }
            return dscs;
        } catch( Exception e ) {
            // Any exception, including a missing name attribute giving null, becomes an
            // invalid-file error naming the file.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.invalidDataSourceFile, new Object[] { file } );
        }
    }

    /**
     * Replace all ", &, <, > with &quot;, &amp;, &lt;, &gt; 
     */
    public static String xmlEncode( String s ) {
        // Only the four characters are escaped; apostrophes and control characters pass through,
        // which suffices inside double-quoted attributes.
        StringBuffer sb = new StringBuffer( s.length() );
        char[] cs = s.toCharArray();
        for( int i = 0; i < cs.length; i++ ) {
            char c = cs[i];
            switch( c ) {
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                default:
                    sb.append( c );
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Replace all &quot;, &amp;, &lt;, &gt; with ", &, <, >
     */
    public static String xmlDecode( String s ) {
        // "&amp;" is replaced last so that "&amp;lt;" decodes to "&lt;" rather than "<".
        s = s.replace( "&quot;", "\"" );
        s = s.replace( "&gt;", ">" );
        s = s.replace( "&lt;", "<" );
        s = s.replace( "&amp;", "&" );
        return s;
    }
}
