package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Writes and reads the configured datasource to/from an XML file.
 */
public class DataSourceConfigFile
{
  /** The configuration file. */
  private final File configFile;

  /** Some static fields, used to build the xml file. */
  private static final byte[] headerBytes = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSourceConfigurations>\n" );

  private static final byte[] footerBytes = BaseUtils.getBytes( "</DataSourceConfigurations>" );

  private static final byte[] configOpenBytes = BaseUtils.getBytes( "  <DataSourceConfiguration name=\"" );

  private static final byte[] nameCloseBytes = BaseUtils.getBytes( "\">\n" );

  private static final byte[] configCloseBytes = BaseUtils.getBytes(
      "  </DataSourceConfiguration>\n" );

  private static final byte[] propertyOpenBytes = BaseUtils.getBytes( "      <property name=\"" );

  private static final byte[] valueOpenBytes = BaseUtils.getBytes( "\" value=\"" );

  private static final byte[] propertyCloseBytes = BaseUtils.getBytes( "\"/>\n" );

  /** Node-name of the root-element in the XML structure. */
  private static final String DATASOURCECONFIGURATIONS = "DataSourceConfigurations";

  /**
   * This utility method creates XML fragments of one DataSourceConfiguration in
   * order to be used in other modules.
   *
   * @param configurationData The DataSourceConfigurations.
   * @param b the content will be added to this StringBuffer.
   * @param baseIndent base indent
   */
  public static void appendConfiguration(
      DataSourceConfiguration configurationData, StringBuffer b, int baseIndent )
  {
    b.append( BaseUtils.getSpaces( baseIndent ) );
    b.append( "<DataSourceConfiguration name=\"" ).append(
        escapeXml( configurationData.getConfigurationName() ) ).append( "\">\n" );
    Properties props = configurationData.getConfigProperties();
    boolean saveCredentials = configurationData.isSavePassword();
    // Properties are written in the key set's iteration order, which need not match the order they
    // were added in.
    Object[] keys = props.keySet().toArray();
    int indent = baseIndent + 1;
    for( int i = 0; i < keys.length; i++ )
    {
      String key = keys[i].toString();
      String value = props.getProperty( key );
      // A key named password in any letter case is written only if the configuration allows saving
      // it, and then only in encrypted form. load() decrypts it under the same case-insensitive
      // match.
      if( key.equalsIgnoreCase( "password" ) )
      {
        if( !saveCredentials )
        {
          continue;
        }
        value = BaseUtils.encrypt( value );
      }
      // Escaping runs after encryption, so the encrypted text is escaped as well. load() unescapes
      // before it decrypts, the reverse order.
      key = escapeXml( key );
      value = escapeXml( value );
      b.append( BaseUtils.getSpaces( indent ) );
      b.append( "<property name=\"" ).append( key ).append( "\" value=\"" ).append( value ).append(
          "\"/>" );
      b.append( "\n" );
    }
    // The closing tag goes back to baseIndent, one level less than the property lines.
    indent--;
    b.append( BaseUtils.getSpaces( indent ) );
    b.append( "</DataSourceConfiguration>\n" );
  }

  /**
   * Creates a new instance of DataSourceConfigFile with the specific File
   * object set as configuration file's source. The actual physical file will be
   * created when calling save(DataSourceConfiguration[]).
   *
   * @param configFile the file where the settings will be saved to.
   */
  public DataSourceConfigFile( File configFile )
  {
    // Without a file, the name is resolved against the current working directory.
    if( configFile == null )
    {
      configFile = new File( "datasource_configurations.xml" );
    }
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[DataSourceConfigurationManager] config file is: "
          + configFile.getAbsolutePath() );
    }
    this.configFile = configFile;
  }

  /**
   * Saves a given set of DataSourceConfiguration objects to the configuration
   * file.
   *
   * @param configurationData the DataSourceConfiguration objects
   * @throws ReportException if storing of any or all DataSourceConfiguration
   *           objects fails
   */
  public void save( DataSourceConfiguration[] configurationData ) throws ReportException
  {
    try
    {
      // Opening the stream truncates any existing file. The whole file is rewritten from
      // headerBytes to footerBytes.
      FileOutputStream fos = new FileOutputStream( configFile );
      fos.write( headerBytes );
      for( int i = 0; i < configurationData.length; i++ )
      {
        // Null entries are skipped, so the file can hold fewer configurations than the array has.
        if( configurationData[i] == null )
        {
          continue;
        }
        DataSourceConfiguration conf = configurationData[i];
        String name = conf.getConfigurationName();
        // The name is escaped before UTF-8 encoding, so quotes and angle brackets cannot end the
        // attribute early.
        name = escapeXml( name );

        fos.write( configOpenBytes );
        // treat configuration name to be UTF-8
        fos.write( BaseUtils.toUtf8Bytes( name ) );
        fos.write( nameCloseBytes );

        Properties props = conf.getConfigProperties();
        boolean saveCredentials = conf.isSavePassword();
        Object[] keys = props.keySet().toArray();
        for( int j = 0; j < keys.length; j++ )
        {
          String key = keys[j].toString();
          String value = props.getProperty( key );
          if( key.equalsIgnoreCase( "password" ) )
          {
            if( !saveCredentials )
            {
              continue;
            }
            value = BaseUtils.encrypt( value );
          }
          key = escapeXml( key );
          value = escapeXml( value );
          fos.write( propertyOpenBytes );
          fos.write( BaseUtils.toUtf8Bytes( key ) );
          fos.write( valueOpenBytes );
          fos.write( BaseUtils.toUtf8Bytes( value ) );
          fos.write( propertyCloseBytes );
        }

        fos.write( configCloseBytes );
      }
      fos.write( footerBytes );
      fos.flush();
      fos.close();
    }
    catch( Exception e )
    {
      // Any failure, including one from encrypt, is rethrown as a ReportException with code 2323
      // and the original exception as its cause.
      ReportException rex = new ReportException( e.getMessage(), 2323 );
      rex.initCause( e );
      throw rex;
    }
  }

  /**
   * Reads all available DataSourceConfiguration objects from the configuration
   * file.
   *
   * @return {@link DataSourceConfiguration}[]
   * @throws ReportException if configuration file cannot be read or has an
   *           invalid XML structure.
   */
  public synchronized DataSourceConfiguration[] load() throws ReportException
  {

    try
    {
      ConfigXmlReader reader = new ConfigXmlReader();
      FileInputStream fis = new FileInputStream( configFile );
      ConfigElement root = reader.parse( fis );
      // A file whose root is missing or not named DataSourceConfigurations is rejected.
      if( root == null || !DATASOURCECONFIGURATIONS.equals( root.getName() ) )
      {
        throw ReportExceptionFactory.createReportException(
            ErrorCode.invalidDataSourceFile, configFile );
      }

      ConfigElementList list = root.getChildren();
      // Every child of the root is taken as a configuration, and every grandchild as a property,
      // whatever their tag names.
      DataSourceConfiguration[] result = new DataSourceConfiguration[list.size()];
      for( int i = 0; i < result.length; i++ )
      {
        ConfigElement dataSourceElem = list.get( i );
        String name = dataSourceElem.getAttribute( "name" );
        name = unescapeXml( name );
        DataSourceConfiguration dsConf = new DataSourceConfiguration( name );
        result[i] = dsConf;
        ConfigElementList children = dataSourceElem.getChildren();
        for( int j = 0; j < children.size(); j++ )
        {
          ConfigElement propElem = children.get( j );
          String key = propElem.getAttribute( "name" );
          String value = propElem.getAttribute( "value" );
          // Values are unescaped before a password is decrypted, mirroring save().
          key = unescapeXml( key );
          value = unescapeXml( value );
          if( key.equalsIgnoreCase( "password" ) )
          {
            value = BaseUtils.decrypt( value );
          }
          dsConf.addProperty( key, value );
        }
      }
      return result;

    }
    catch( Exception ex )
    {
      // Every failure is rewrapped under invalidDataSourceFile, including the rejection thrown
      // above.
      throw ReportExceptionFactory.createReportExceptionWithCause( ex,
          ErrorCode.invalidDataSourceFile, new Object[] { configFile } );
    }
  }

  /**
   * Escape XML symbols in the given string.
   *
   * @param expected The string before escaping.
   * @return A new string object containing the escaped symbols.
   */
  public static String escapeXml( String expected )
  {
    // A null argument throws NullPointerException. Only & > < and " are replaced, so single quotes
    // pass unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
    StringBuffer returnStr = new StringBuffer( expected.length() );
    char[] buffer = expected.toCharArray();
    char prev;
    for( int i = 0; i < buffer.length; i++ )
    {
      prev = buffer[i];
      switch( prev )
      {
        case '&' :
        {
          returnStr.append( "&amp;" );
          break;
        }
        case '>' :
        {
          returnStr.append( "&gt;" );
          break;
        }
        case '<' :
        {
          returnStr.append( "&lt;" );
          break;
        }
        case '\"' :
        {
          returnStr.append( "&quot;" );
          break;
        }
        default :
        {
          returnStr.append( prev );
        }
      }
    }
    return returnStr.toString();
  }

  /**
   * Converts XML escapes into symbols
   *
   * @param expected A string before unescaping.
   * @return A new string object containing the unescaped string.
   */
  public static String unescapeXml( String expected )
  {
    String s = expected.replace( "&quot;", "\"" );
    s = s.replace( "&gt;", ">" );
    s = s.replace( "&lt;", "<" );
    // &amp; is replaced last so an escaped entity survives as text. For example, &amp;lt; becomes
    // &lt;, not <.
    s = s.replace( "&amp;", "&" );
    return s;
  }

}
