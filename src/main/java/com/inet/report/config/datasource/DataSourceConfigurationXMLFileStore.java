package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A persister for the DataSourceConfiguration to an xml file.
 */
public class DataSourceConfigurationXMLFileStore
{

    private final File xmlFile;

    private InputStream in;

    private OutputStream out;

    /**
     * Header and root start are written once before any configuration; the file is always written
     * as UTF-8 bytes, matching this declaration.
     */
    private final static byte[] XML_DATASOURCECONFIGURATIONS_START = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                                                                             + "<DataSourceConfigurations>\n" );

    private final static byte[] XML_DATASOURCECONFIGURATIONS_END = BaseUtils.getBytes( "</DataSourceConfigurations>" );

    /**
     * Each configuration element is split around its name so the encoded name can be written
     * between PART1 and PART2.
     */
    private final static byte[] XML_DATASOURCECONFIGURATION_START_PART1 = BaseUtils.getBytes( "  <DataSourceConfiguration name=\"" );

    private final static byte[] XML_DATASOURCECONFIGURATION_START_PART2 = BaseUtils.getBytes( "\">\n" );

    private final static byte[] XML_DATASOURCECONFIGURATION_END = BaseUtils.getBytes( "  </DataSourceConfiguration>\n" );

    /**
     * A property line is assembled as PART1, key, PART2, value, PART3; the key and value must be
     * xmlEncode'd first or a quote would end the attribute.
     */
    private final static byte[] XML_PROPERTY_PART1 = BaseUtils.getBytes( "      <property name=\"" );

    private final static byte[] XML_PROPERTY_PART2 = BaseUtils.getBytes( "\" value=\"" );

    private final static byte[] XML_PROPERTY_PART3 = BaseUtils.getBytes( "\"/>\n" );

    // xml elements and attributes
    private final static String DATASOURCECONFIGURATIONS = "DataSourceConfigurations";

    /**
     * Create a new instance that store and load the configurations with the given xml file. When
     * the file is null, "datasource_configurations.xml" relative to the working directory is used.
     *
     * @param xmlFile the xml file or null
     */
    public DataSourceConfigurationXMLFileStore( File xmlFile )
    {
        // A null file falls back to a name relative to the working directory, so the location
        // depends on where the process was started.
        if (xmlFile == null) {
            xmlFile = new File( "datasource_configurations.xml" ); //$NON-NLS-1$
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug( "[DataSourceConfigurationManager] config file is: " + xmlFile.getAbsolutePath() ); //$NON-NLS-1$
        }
        this.xmlFile = xmlFile;
    }

    /**
     * Create a new instance that reads the configurations from the given stream.
     *
     * @param in the XML stream
     */
    public DataSourceConfigurationXMLFileStore( InputStream in )
    {
        this( new File( "datasource_configurations.xml" ) ); //$NON-NLS-1$
        this.in = in;
    }

    /**
     * Create a new instance that writes the configurations to the given stream.
     *
     * @param out the stream for the XML, closed after writing
     */
    public DataSourceConfigurationXMLFileStore( OutputStream out )
    {
        this( new File( "datasource_configurations.xml" ) ); //$NON-NLS-1$
        this.out = out;
    }

    /**
     * Append the given configuration as XML to the given builder.
     *
     * @param config the configuration
     * @param sb the builder to append to
     * @param indent the indent level of the configuration element
     */
    public static void saveToReportXMLFile( DataSourceConfiguration config, StringBuilder sb, int indent )
    {
        // The post-increment makes the property lines one level deeper than the element; the
        // pre-decrement near the end restores the level for the closing tag.
        sb.append( BaseUtils.getIndent( indent++ ) );
        sb.append( "<DataSourceConfiguration name=\"" ).append( xmlEncode( config.getConfigurationName() ) ).append( "\">\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        Properties props = config.getPropertiesForSave_simplyproperties();
        boolean savePassword = config.isSavePassword();
        // The keys are copied to an array first, so the loop reads a fixed snapshot of the
        // properties.
        Object[] keys = props.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i].toString();
            String value = props.getProperty( key );
            // The password key is matched without regard to case. When saving passwords is off it
            // is dropped, otherwise only its encrypted form is written.
            if (key.equalsIgnoreCase( "password" )) { //$NON-NLS-1$
                if (!savePassword) {
                    continue;
                }
                value = BaseUtils.encrypt( value );
            }

            key = xmlEncode( key );
            value = xmlEncode( value );
            sb.append( BaseUtils.getIndent( indent ) );
            sb.append( "<property name=\"" ).append( key ).append( "\" value=\"" ).append( value ).append( "\"/>" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            sb.append( "\n" ); //$NON-NLS-1$
        }

        sb.append( BaseUtils.getIndent( --indent ) );
        sb.append( "</DataSourceConfiguration>\n" ); //$NON-NLS-1$
    }

    /**
     * Save the given config array.
     *
     * @param configs the config
     * @throws ReportException if some exceptions or I/O errors occurs
     */
    public void saveDataSourceConfigurationToXML( DataSourceConfiguration[] configs ) throws ReportException
    {
        try {
            // The stream is opened without append, so an existing file is truncated and the whole
            // array is written again.
            OutputStream fos = out != null ? out : new FileOutputStream( this.xmlFile );
            fos.write( XML_DATASOURCECONFIGURATIONS_START );

            // Null entries are skipped, so the file may hold fewer configurations than the array.
            for (int x = 0; x < configs.length; x++) {
                if (configs[x] == null) {
                    continue;
                }
                DataSourceConfiguration config = configs[x];
                String name = config.getConfigurationName();
                name = xmlEncode( name );

                fos.write( XML_DATASOURCECONFIGURATION_START_PART1 );
                fos.write( BaseUtils.getBytesUTF8( name ) );
                fos.write( XML_DATASOURCECONFIGURATION_START_PART2 );

                Properties props = config.getPropertiesForSave_simplyproperties();
                boolean savePassword = config.isSavePassword();
                Object[] keys = props.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i].toString();
                    String value = props.getProperty( key );
                    if (key.equalsIgnoreCase( "password" )) { //$NON-NLS-1$
                        if (!savePassword) {
                            continue;
                        }
                        value = BaseUtils.encrypt( value );
                    }
                    key = xmlEncode( key );
                    value = xmlEncode( value );

                    fos.write( XML_PROPERTY_PART1 );
                    fos.write( BaseUtils.getBytesUTF8( key ) );
                    fos.write( XML_PROPERTY_PART2 );
                    fos.write( BaseUtils.getBytesUTF8( value ) );
                    fos.write( XML_PROPERTY_PART3 );
                }
                fos.write( XML_DATASOURCECONFIGURATION_END );
            }
            fos.write( XML_DATASOURCECONFIGURATIONS_END );

            fos.flush();
            fos.close();
        } catch( Exception e ) {
            // Every failure, including a null array, is rethrown as a ReportException with code
            // 2323, keeping the original as its cause.
            ReportException reportException = new ReportException( e.getMessage(), 2323 );
            reportException.initCause( e );
            throw reportException;
        }
    }

    /**
     * Read the DataSourceConfiguration from the xml file.
     *
     * @return the config or empty array
     * @throws ReportException if some exceptions or I/O errors occurs
     */
    public synchronized DataSourceConfiguration[] readDataSourceConfigurationFromXML() throws ReportException
    {
        try {
            XMLParser parser = new XMLParser();
            InputStream fis = in != null ? in : new FileInputStream( this.xmlFile );
            XMLNode node = parser.parseXML( fis );
            // An empty parse result or a root element with any other name is rejected as an
            // invalid data source file.
            if (node == null || !DATASOURCECONFIGURATIONS.equals( node.getName() )) {
                throw ReportExceptionFactory.createReportException( ErrorCode.invalidDataSourceFile, this.xmlFile );
            } else {
                XMLNodeList dsConfigNodes = node.getSubNodes();
                int size = dsConfigNodes.getNodeCount();
                // Every direct child of the root is read as one configuration, whatever its
                // element name.
                DataSourceConfiguration[] configs = new DataSourceConfiguration[size];
                for (int x = 0; x < configs.length; x++) {
                    node = dsConfigNodes.getNode( x );
                    String name = node.getAttributeValue( "name" ); //$NON-NLS-1$
                    name = xmlDecode( name );
                    DataSourceConfiguration dsConfig = new DataSourceConfiguration( name );
                    configs[x] = dsConfig;
                    XMLNodeList propNodes = node.getSubNodes();
                    for (int y = 0; y < propNodes.getNodeCount(); y++) {
                        XMLNode propNode = propNodes.getNode( y );
                        String key = propNode.getAttributeValue( "name" ); //$NON-NLS-1$
                        String value = propNode.getAttributeValue( "value" ); //$NON-NLS-1$
                        key = xmlDecode( key );
                        value = xmlDecode( value );
                        // A password read with any letter case is decrypted, mirroring the
                        // encryption done when saving.
                        if (key.equalsIgnoreCase( "password" )) { //$NON-NLS-1$
                            value = BaseUtils.decrypt( value );
                        }
                        dsConfig.addProperty( key, value );
                    }
                }
                return configs;
            }
        } catch( Exception e ) {
            // Any failure, including a missing file or missing attributes, is reported as
            // invalidDataSourceFile for this file.
            Object[] p = { this.xmlFile };
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.invalidDataSourceFile, p );
        }
    }

    /**
     * Replace some characters for xml-compability.
     *
     * @param str the source string
     * @return the encoded string
     */
    public static String xmlEncode( String str )
    {
        // Only four characters are escaped; each one becomes an entity, so the result may be
        // longer than the initial capacity.
        StringBuffer sb = new StringBuffer( str.length() );
        char[] cs = str.toCharArray();
        for (int x = 0; x < cs.length; x++) {
            char c = cs[x];
            switch( c ){
                case '<':
                    sb.append( "&lt;" ); //$NON-NLS-1$
                    break;
                case '>':
                    sb.append( "&gt;" ); //$NON-NLS-1$
                    break;
                case '&':
                    sb.append( "&amp;" ); //$NON-NLS-1$
                    break;
                case '\"':
                    sb.append( "&quot;" ); //$NON-NLS-1$
                    break;
                default:
                    sb.append( c );
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * revert the xmlEncode
     *
     * @param str the encoded string
     * @return the decoded string
     */
    public static String xmlDecode( String str )
    {
        // The &amp; replacement must run last. Run first, "&amp;lt;" would turn into "&lt;" and
        // then into "<", not the encoded "&lt;".
        return str.replace( "&quot;", "\"" ).replace( "&gt;", ">" ).replace( "&lt;", "<" ).replace( "&amp;", "&" ); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
    }
}
