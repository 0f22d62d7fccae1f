package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportMessageBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * This class offers a configuration file for the XML format of the data source
 * configurations. The data source configurations are held in the Preferences
 * (e.g. the registry under Windows). Such configurations can be written and read
 * from files with the configuration manager. The following listing shows the
 * xml format:
 * <pre>
 * &lt;DataSourceConfigurations&gt;
 *   &lt;DataSourceConfiguration name=&quot;Firebird Databases&quot;&gt;
 *       &lt;property name=&quot;classpath&quot; value=&quot;&quot;/&gt;
 *       &lt;property name=&quot;jdbcdriver&quot; value=&quot;org.firebirdsql.jdbc.FBDriver&quot;/&gt;
 *       &lt;property name=&quot;password&quot; value=&quot;&quot;/&gt;
 *       &lt;property name=&quot;datasourcename&quot; value=&quot;JDBC&quot;/&gt;
 *       &lt;property name=&quot;alias&quot; value=&quot;Firebird Databases&quot;/&gt;
 *       &lt;property name=&quot;server&quot; value=&quot;jdbc:firebirdsql:&quot;/&gt;
 *   &lt;/DataSourceConfiguration&gt;
 * &lt;/DataSourceConfigurations&gt;
 * </pre>
 * <p>
 * The &lt;DataSourceConfiguration&gt; xml tag define the start of one data source
 * configuration. In the attribute name the name of the application
 * specific data source configuration is stored. All &lt;property/&gt; tags
 * define one property. Such a property defines in the name attribute the
 * specific name of a setting. In the value attribute the specific setting is
 * defined.
 * </p>
 */
public class DataSourceConfigurationFile
{

    private final File file;

    /**
     * Fixed byte fragments of the file format; writeConfigurations joins them around the escaped
     * names and values.
     */
    private static final byte[] rootStartTag = BaseUtils.toBytes( "<DataSourceConfigurations>\n" );

    private static final byte[] rootEndTag = BaseUtils.toBytes( "</DataSourceConfigurations>" );

    private static final byte[] configStartTag = BaseUtils.toBytes( "  <DataSourceConfiguration name=\"" );

    private static final byte[] configNameEnd = BaseUtils.toBytes( "\">\n" );

    private static final byte[] configEndTag = BaseUtils.toBytes( "  </DataSourceConfiguration>\n" );

    private static final byte[] propertyStartTag = BaseUtils.toBytes( "      <property name=\"" );

    private static final byte[] propertyValueStart = BaseUtils.toBytes( "\" value=\"" );

    private static final byte[] propertyEnd = BaseUtils.toBytes( "\"/>\n" );

    /**
     * Initialize constructor
     *
     * @param file if the given <code>file</code> param is null, then initalize with:
     *   a new File("datasource_configurations.xml");
     */
    public DataSourceConfigurationFile( File file )
    {
        if( file == null )
        {
            // Relative default name, resolved against the process working directory.
            file = new File( "datasource_configurations.xml" );
        }
        if( BaseUtils.isDebugEnabled() )
        {
            BaseUtils.debug( "[DataSourceConfigurationManager] config file is: "
                                      + file.getAbsolutePath() );
        }
        this.file = file;
    }

    /**
     * Writes the given data source configuration to the StringBuffer
     *
     * @param dsc data source configuration to write
     * @param buffer used to add the configuration
     * @param level the indent level
     */
    public static void writeConfiguration( DataSourceConfiguration dsc, StringBuffer buffer, int level )
    {
        // Builds the same element layout as writeConfigurations, but with indentation taken from
        // the level.
        buffer.append( BaseUtils.indent( level ) ).append( "<DataSourceConfiguration name=\"" ).append(
              escapeXml( dsc.getConfigurationName() ) ).append( "\">\n" );

        Properties properties = dsc.getPropertiesInternal();
        boolean savePassword = dsc.isSavePassword();

        Object[] keys = properties.keySet().toArray();

        level++;
        // set the values
        for( int i = 0; i < keys.length; i++ )
        {
            String propName = keys[i].toString();
            String propVal = properties.getProperty( propName );
            // check for save password
            if( propName.equalsIgnoreCase( "password" ) )
            {
                // Matches "password" ignoring case, so any case form of the key is left out when
                // saving passwords is off.
                if( !savePassword )
                    continue;
                propVal = BaseUtils.encodePassword( propVal );
            }
            // escape the property name and value
            String escapedPropName = escapeXml( propName );
            String escapedPropVal = escapeXml( propVal );
            buffer.append( BaseUtils.indent( level ) );
            buffer.append( "<property name=\"" ).append( escapedPropName ).append( "\" value=\"" ).append(
                  escapedPropVal ).append( "\"/>" );
            buffer.append( "\n" );
        }
        level--;
        buffer.append( BaseUtils.indent( level ) );
        buffer.append( "</DataSourceConfiguration>\n" );
    }

    /**
     * Write the given data source configurations to the configurationFile.
     *
     * @param dscs data source configurations to write
     * @throws ReportException thrown if an unexpected error occur during
     *         writing the configurations to the file
     */
    public void writeConfigurations( DataSourceConfiguration[] dscs ) throws ReportException
    {
        try
        {
            // The existing file is overwritten. On an exception the stream is not closed and the
            // file may hold a partial document.
            FileOutputStream bo = new FileOutputStream( this.file );
            bo.write( rootStartTag );
            for( int index = 0; index < dscs.length; index++ )
            {
                // Null entries are skipped without writing an element.
                if( dscs[index] == null )
                    continue;

                DataSourceConfiguration dsc = dscs[index];

                String escapedName = escapeXml( dsc.getConfigurationName() );
                bo.write( configStartTag );
                // getBytes uses the platform default charset, so non-ASCII names depend on the
                // platform that writes and reads the file.
                bo.write( escapedName.getBytes() );
                bo.write( configNameEnd );
                // now write properties of the current data source configuration
                Properties properties = dsc.getPropertiesInternal();
                boolean savePassword = dsc.isSavePassword();

                Object[] keys = properties.keySet().toArray();
                // set the values
                for( int i = 0; i < keys.length; i++ )
                {
                    String propName = keys[i].toString();
                    String propVal = properties.getProperty( propName );
                    // check for save password
                    if( propName.equalsIgnoreCase( "password" ) )
                    {
                        if( !savePassword )
                            continue;
                        propVal = BaseUtils.encodePassword( propVal );
                    }
                    // escape the property name and value
                    String escapedPropName = escapeXml( propName );
                    String escapedPropVal = escapeXml( propVal );
                    bo.write( propertyStartTag );
                    bo.write( escapedPropName.getBytes() );
                    bo.write( propertyValueStart );
                    bo.write( escapedPropVal.getBytes() );
                    bo.write( propertyEnd );
                }
                // write end tag of the current data source configuration
                bo.write( configEndTag );
            }
            // write end tag of the configuration file
            bo.write( rootEndTag );
            bo.flush();
            bo.close();
        }
        catch( Exception e )
        {
            // Every failure, including I/O, is wrapped in a ReportException carrying the original
            // exception as cause.
            ReportException re = new ReportException( e.getMessage(), 2323 );
            re.initCause( e );
            throw re;
        }
    }

    /**
     * Reads all data source configurations from the file of this instance.
     *
     * @return a filled array of {@link DataSourceConfiguration} objects.
     * @throws ReportException thrown if an error occur during
     *          reading the configurations from the file
     */
    public synchronized DataSourceConfiguration[] readConfigurations() throws ReportException
    {
        try
        {
            XmlReader reader = new XmlReader();
            // could be a corrupt or a wrong file, so check the root element
            XmlElement rootElement = reader.parse( new FileInputStream( this.file ) );
            // Guards against a readable XML file that is not a configuration file.
            if( rootElement == null || !"DataSourceConfigurations".equals( rootElement.getName() ) )
            {
                throw ReportExceptions.createExceptionWithArg( (ReportMessageBundle) null, "invalidDataSourceFile", this.file );
            }
            XmlElementList dscElements = rootElement.getChildren();
            // Every child of the root is taken as a configuration element, regardless of its tag
            // name.
            DataSourceConfiguration[] configurations = new DataSourceConfiguration[dscElements.size()];
            // go through all childs of the current XmlElement
            for( int dscCnt = 0; dscCnt < configurations.length; dscCnt++ )
            {
                XmlElement currentDSCElement = dscElements.get( dscCnt );
                // fill the current data source configuration,
                // at first the data source configuration name
                String dscName = unescapeXml( currentDSCElement.getAttribute("name") );
                DataSourceConfiguration dsc = new DataSourceConfiguration( dscName );
                configurations[dscCnt] = dsc;
                // and now the properties of the current data source configuration
                XmlElementList childsOfCurrentDSC = currentDSCElement.getChildren();
                for( int childCnt = 0; childCnt < childsOfCurrentDSC.size(); childCnt++ )
                {
                    XmlElement currentProperty = childsOfCurrentDSC.get( childCnt );
                    // get name and value from the current
                    String name = currentProperty.getAttribute("name");
                    String value = currentProperty.getAttribute("value");
                    // unescape the property name and value
                    name = unescapeXml( name );
                    value = unescapeXml( value );
                    // decode password if available
                    if( name.equalsIgnoreCase( "password" ) )
                    {
                        // The stored value is decoded back, reversing the encoding done when
                        // writing.
                        value = BaseUtils.decodePassword( value );
                    }
                    dsc.addProperty( name, value );
                }
            }
            return configurations;
        }
        catch( Exception e )
        {
            // Any failure, including a missing attribute or an unreadable file, becomes one
            // invalidDataSourceFile exception with the cause attached.
            throw ReportExceptions.createExceptionWithCauseArg( (ReportMessageBundle) null, "invalidDataSourceFile", this.file, e );
        }
    }

    /**
     * Escape the given property name
     *
     * @param name the name of the property
     * @return the escaped property name
     */
    public static String escapeXml( String name )
    {
        // The double quote, less-than, greater-than and ampersand are escaped.
        // Example: a<b"c becomes a&lt;b&quot;c.
        StringBuffer strBuffer = new StringBuffer( name.length() );
        char[] nameVals = name.toCharArray();
        for( int i = 0; i < nameVals.length; i++ )
        {
            char c = nameVals[i];
            switch( c )
            {
                case '"':
                    strBuffer.append( "&quot;" );
                    break;
                case '<':
                    strBuffer.append( "&lt;" );
                    break;
                case '>':
                    strBuffer.append( "&gt;" );
                    break;
                case '&':
                    strBuffer.append( "&amp;" );
                    break;
                default:
                    strBuffer.append( c );
            }
        }
        return strBuffer.toString();
    }

    /**
     * Unescape the given string
     * @param name the escaped string
     * @return the string representation
     */
    public static String unescapeXml( String name )
    {
        // Fast path: without an ampersand nothing can be an entity.
        if( name.indexOf( '&' ) == -1 )
            return name;

        StringBuffer strBuffer = new StringBuffer( name.length() );
        char[] nameVals = name.toCharArray();
        for( int i = 0; i < nameVals.length; i++ )
        {
            char c = nameVals[i];
            switch( c )
            {
                case '&':
                    // Needs at least four characters from this position for "&lt;" or "&gt;".
                    // Example: at index i of "&lt;" the length minus i is 4.
                    if( nameVals.length - i > 3
                        && ( nameVals[i + 2] == 't' && nameVals[i + 3] == ';' ) )
                    {
                        if( nameVals[i + 1] == 'l' )
                        {
                            strBuffer.append( '<' );
                            i += 3;
                            break;
                        }
                        else if( nameVals[i + 1] == 'g' )
                        {
                            i += 3;
                            strBuffer.append( '>' );
                            break;
                        }
                    }
                    // Needs six characters from this position for "&quot;".
                    if( nameVals.length - i > 5
                        && ( nameVals[i + 1] == 'q' && nameVals[i + 2] == 'u'
                            && nameVals[i + 3] == 'o' && nameVals[i + 4] == 't'
                            && nameVals[i + 5] == ';' ) )
                    {
                        strBuffer.append( '"' );
                        i += 5;
                        break;
                    }
                    // Needs five characters from this position for "&amp;".
                    if( nameVals.length - i > 4
                        && ( nameVals[i + 1] == 'a' && nameVals[i + 2] == 'm'
                            && nameVals[i + 3] == 'p' && nameVals[i + 4] == ';' ) )
                    {
                        strBuffer.append( '&' );
                        i += 4;
                        break;
                    }
                    // no known entity, keep the '&'
                default:
                    // Unknown entities keep their ampersand and the rest is copied as is.
                    strBuffer.append( c );
            }
        }
        return strBuffer.toString();
    }

}
