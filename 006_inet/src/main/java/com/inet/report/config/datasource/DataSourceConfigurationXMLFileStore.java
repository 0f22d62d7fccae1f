package com.inet.report.config.datasource;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DataSourceConfigurationXMLFileStore {

	/**
	 * Writes one DataSourceConfiguration element with a property child per entry, one indent level
	 * deeper than the element itself. An IOException from the Appendable is handed to
	 * ErrorCode.throwAny instead of being declared.
	 */
	public static void saveToReportXMLFile( DataSourceConfiguration p_ds, Appendable sb, int indentlevel )
	{
		try
		{
			sb.append( BaseUtils.getIndent( indentlevel ) ); // indentlevel
			sb.append( "<" ).append( "DataSourceConfiguration" ).append( " " );
			sb.append( "name" ).append( "=\"" ).append( xmlEncode( p_ds.getConfigurationName() ) ).append( "\">\n" );

			Properties prop = p_ds.getProperties();

			// Do not save password when p_ds.isSavePassword() is false!
			boolean savePassword = p_ds.isSavePassword();

			// Properties keys come out in hash order, so the written property order is not the
			// order in which properties were added.
			Object[] propNames = prop.keySet().toArray();
			indentlevel++;
			for( int j = 0; j < propNames.length; j++ )
			{
				String name = propNames[j].toString();
				String value = prop.getProperty( name );
				// getProperty yields null for non-String values, and those are written as an empty
				// value attribute.
				if( value == null )
					value = "";

				// the password is stored encrypted
				if( name.equalsIgnoreCase( "password" ) )
				{
					// Without savePassword the password property is left out entirely, so a
					// reloaded configuration has no password.
					if( savePassword == false )
						continue;
					// The name match ignores case, like the decrypt step in
					// parseDataSourceConfiguration, so both sides treat PASSWORD the same way.
					value = Encryption.encrypt( value );
				}
				name = xmlEncode( name );
				value = xmlEncode( value );

				sb.append( BaseUtils.getIndent( indentlevel ) ); // indentlevel
				sb.append( "<" ).append( "property" ).append( " " );
				sb.append( "name" ).append( "=\"" ).append( name ).append( "\" " );
				sb.append( "value" ).append( "=\"" ).append( value ).append( "\"" ).append( "/>" );
				sb.append( "\n" );
			}

			indentlevel--;
			sb.append( BaseUtils.getIndent( indentlevel ) ); // indentlevel
			sb.append( "</" ).append( "DataSourceConfiguration" ).append( ">\n" );
		}
		catch( IOException e )
		{
			ErrorCode.throwAny( e );
		}
	}

	/**
	 * Changes the given data source configurations into XML format and stores it
	 * into the given file stream
	 * 
	 * @param dscs the data source configurations
	 * @param os the file where the configurations should be stored
	 */
	public void saveDataSourceConfigurationToXML( DataSourceConfiguration[] dscs, OutputStream os ) throws ReportException
	{
		try( UTF8StreamWriter sb = new UTF8StreamWriter( os ) )
		{
			sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
			sb.append( "<DataSourceConfigurations>\n" );

			for( int i = 0; i < dscs.length; i++ )
			{
				DataSourceConfiguration p_dataSourceConfiguration = dscs[i];
				// Null entries are skipped, so reading the file back can give fewer configurations
				// than were passed in.
				if( p_dataSourceConfiguration != null )
					DataSourceConfigurationXMLFileStore.saveToReportXMLFile( p_dataSourceConfiguration, sb, 1 );
			}
			sb.append( "</DataSourceConfigurations>" );
		}
		catch( Exception e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}

	/**
	 * Creates data source configurations from the XML file stored in the given
	 * input stream
	 * 
	 * @param is the stream which contains the XML, it will be closed!
	 * @param scope Scope of datasource TUsersettings.USERSETTINGSSLOT_XXXX
	 * @return an array with all configured data source configurations
	 */
	public DataSourceConfiguration[] readDataSourceConfigurationFromXML( InputStream is, int scope ) throws ReportException
	{
		try
		{
			// XmlParser.parse closes the stream, also when parsing fails.
			XmlElement doc = new XmlParser().parse( is );

			if( doc == null || !"DataSourceConfigurations".equals( doc.getName() ) )
				throw ReportExceptionFactory.createReportException( ReportErrorCode.invalidDataSourceFile, "" );

			// select all the data source configurations
			XmlElementList dsList = doc.getChildren();

			// Every child of the root must be a DataSourceConfiguration element, or the whole read
			// fails with invalidDataSourceFile. An empty root gives an empty array.
			DataSourceConfiguration[] dsa = new DataSourceConfiguration[dsList.size()];
			for( int i = 0; i < dsa.length; i++ )
			{
				dsa[i] = parseDataSourceConfiguration( dsList.get( i ), scope, null );
			}

			return dsa;
		}
		catch( Exception x )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( x, ReportErrorCode.invalidDataSourceFile, "" );
		}
	}

	/**
	 * creates data source configurations from the XML file which
	 * represents a single configuration
	 * 
	 * @param is the file which contains the XML
	 * @param scope Scope of datasource TUsersettings.USERSETTINGSSLOT_XXXX
	 * @param owningSessionID GUID for the session that owns that datasource, null for global datasources
	 * @return the configuration
	 */
	DataSourceConfiguration readDataSourceConfiguration( InputStream is, int scope, @Nullable GUID owningSessionID ) throws ReportException
	{
		// read the XML
		try
		{
			XmlElement doc = new XmlParser().parse( is );

			// select the data source configuration
			return parseDataSourceConfiguration( doc, scope, owningSessionID );
		}
		catch( Exception x )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( x, ReportErrorCode.invalidDataSourceFile, "" );
		}
	}

	@Nonnull
	private DataSourceConfiguration parseDataSourceConfiguration( XmlElement dsEl, int scope, @Nullable GUID owningSessionID ) throws ReportException
	{
		if( dsEl == null || !"DataSourceConfiguration".equals( dsEl.getName() ) )
			throw ReportExceptionFactory.createReportException( ReportErrorCode.invalidDataSourceFile, "" );

		String configurationName = dsEl.getAttribute( "name" );
		configurationName = xmlDecode( configurationName );

		DataSourceConfiguration ds = new DataSourceConfiguration( configurationName, scope, owningSessionID );

		// select all properties for the data source configuration
		XmlElementList props = dsEl.getChildren();
		for( int j = 0; j < props.size(); j++ )
		{
			XmlElement prop = props.get( j );
			// A property without a name or value attribute makes xmlDecode fail, and the callers
			// report that as invalidDataSourceFile.
			String key = prop.getAttribute( "name" );
			String value = prop.getAttribute( "value" );

			key = xmlDecode( key );
			value = xmlDecode( value );

			// the password is stored encrypted
			if( key.equalsIgnoreCase( "password" ) )
			{
				// Uses the same case-insensitive match as saving, so only the value that was
				// encrypted is decrypted.
				value = Encryption.decrypt( value );
			}
			ds.addProperty( key, value );
		}
		return ds;
	}

	public static String xmlEncode( String source )
	{
		// Escapes only the characters needed inside a double-quoted attribute, so single quotes
		// are kept. For example, a<b&"c becomes a&lt;b&amp;&quot;c.
		StringBuffer ret = new StringBuffer( source.length() );
		char[] chars = source.toCharArray();
		for( int i = 0; i < chars.length; i++ )
		{
			char c = chars[i];
			switch( c )
			{
				case '"':
					ret.append( "&quot;" );
					break;
				case '&':
					ret.append( "&amp;" );
					break;
				case '<':
					ret.append( "&lt;" );
					break;
				case '>':
					ret.append( "&gt;" );
					break;
				default:
					ret.append( c );
					break;
			}
		}
		return ret.toString();
	}

	public static String xmlDecode( String target )
	{
		String retval = target;
		retval = retval.replace( "&quot;", "\"" );
		retval = retval.replace( "&gt;", ">" );
		retval = retval.replace( "&lt;", "<" );
		// &amp; is replaced last so an escaped entity survives one round: &amp;lt; becomes &lt;,
		// not <.
		retval = retval.replace( "&amp;", "&" );
		return retval;
	}

}
