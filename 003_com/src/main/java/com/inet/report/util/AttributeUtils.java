package com.inet.report.util;

import com.inet.lib.util.IOFunctions;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Datasource;
import com.inet.report.ReportComponent;
import com.inet.report.ReportXmlWriter;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * Parser utility methods.
 */
public final class AttributeUtils {

	/**
	 * Minimal version of .Net Framework.
	 */
	public static final int MIN_DOTNET_VERSION = 2;

	/**
	 * Numeric charset ids mapped by getCharsetName; an id without a case there, including
	 * CHARSET_ANSI, gives Cp1252.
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
	 * Constants for report element size and position
	 */
	public enum PositionAttribute {
		/**
		 * x position
		 */
		x_position,
		/**
		 * y position
		 */
		y_position,
		/**
		 * width
		 */
		width,
		/**
		 * height
		 */
		height,
		/**
		 * x2 position
		 */
		x2_position,
		/**
		 * y2 position
		 */
		y2_position
	}

	/**
	 * Prohibit the construction of a new Utility instance.
	 */
	private AttributeUtils() {
		//Utility classes should have a ...
	}

	/**
	 * Create an URL from the spec, relative to the base URL if given, and check that it can be opened as a report file.
	 * @param baseName base URL
	 * @param spec theUrl
	 * @return resolve URL, or null if it could not be created or opened
	 */
	public static URL resolveUrl( String baseName, String spec ) {
		if( spec == null || spec.length() < 1 ) {
			return null;
		}

		URL url = null;
		try {
			if( baseName == null ) {
				url = new URL( spec );
			} else {
				// A relative spec is resolved against the base; if that fails, the plain
				// concatenation of base and spec is tried, but only when a base is given.
				url = new URL( new URL( baseName ), spec );
			}
		} catch( MalformedURLException e ) {
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "Could not create URL from '" + baseName + "' and '" + spec + "' : " + e ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// may be it is a file
			if( baseName == null ) {
				return null;
			}
			try {
				url = new URL( baseName + spec );
			} catch( MalformedURLException ex ) {
				if( BaseUtils.isDebug() ) {
					BaseUtils.debug( "Could not create URL from '" + baseName + spec + "' : " + ex ); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return null;
			}
		}

		// check if we really can open the URL
		InputStream in = null;
		// Opening the connection proves the URL is readable; HTTP gets 3 second connect and read
		// timeouts, other protocols use their defaults.
		try {
			final URLConnection con = url.openConnection();
			if( con instanceof HttpURLConnection ) {
				( (HttpURLConnection)con ).setConnectTimeout( 3000 );
				( (HttpURLConnection)con ).setReadTimeout( 3000 );
			}
			in = con.getInputStream();
			int type = BaseUtils.detectStreamFileType( in );
			in.close();
			if( type == 0 ) {
				BaseUtils.warning( "Open okay but this is not a report file: " + url ); //$NON-NLS-1$
				in = null;
			}
		} catch( Throwable e ) {
			in = null;
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "Could not open: " + url ); //$NON-NLS-1$
			}
		}
		// in serves as the success flag: it is cleared when opening fails or the type is 0, and
		// then null is returned.
		return in == null ? null : url;
	}

	/**
	 * Returns the file type of filename
	 * @param urlSpec URL
	 * @return the file type
	 * @throws IOException if detection of the file type fails
	 */
	public static int getFileType( URL urlSpec ) throws IOException {
		return BaseUtils.detectFileType( IOFunctions.getFileBuffer( urlSpec ) );
	}

	/**
	 * Map a file format version to a version supported by the parser.
	 * @param version file version
	 * @return parsing compatible file version.
	 */
	public static int normalizeVersion( int version ) {
		// -1 is kept as is. Example: 3 becomes 6, 12 and 13 become 11, 14 stays 14.
		if( version == -1 ) {
			return -1;
		}
		if( version < 6 ) {
			return 6;
		} else if( version == 13 || version == 12 ) {
			return 11;
		}
		return version;
	}

	/**
	 * parse the resource "type" from an element.
	 * @param attrs attributes
	 * @return type or -1
	 */
	public static int parseTypeAttribute( Attributes attrs ) {
		// A missing attribute or a failing lookup both give -1.
		int type = -1;
		try {
			String value = attrs.getValue( "type" ); //$NON-NLS-1$
			if( value != null ) {
				type = ReportXmlWriter.lookupToken( value );
			}
		} catch( Exception ex ) {
			// ignore
		}
		return type;
	}

	/**
	 * Extract the width and height information from the tag and store it into the parser.
	 *
	 * @param parser
	 *            the parser
	 * @param type
	 *            the type
	 * @param attrs
	 *            the attrs
	 */
	public static void applySize( NodeParser parser, ReportElementType type, Attributes attrs ) {
		int width = 0;
		int height = 0;
		// A parse failure on width leaves both values 0; a failure on height keeps the width
		// already read.
		try {
			String value = attrs.getValue( PositionAttribute.width.name() );
			if( value != null ) {
				width = Integer.parseInt( value );
			}

			value = attrs.getValue( PositionAttribute.height.name() );
			if( value != null ) {
				height = Integer.parseInt( value );
			}
		} catch( Exception ex ) {
			//invalid width or height
			//means that the file seems to be damaged ..
			//keep the values read so far.
		}
		// parser must be of the class matching type or the cast fails; other element types are
		// ignored.
		switch( type ) {
		case Section: {
			( (com.inet.report.Section)parser ).setWidth( width );
			( (com.inet.report.Section)parser ).setHeight( height );
			break;
		}
		case CrosstabSection:
			( (CrossTabDescriptionSection)parser ).setWidth( width );
			( (CrossTabDescriptionSection)parser ).setHeight( height );
		}
	}

	/**
	 * Extract the position of an element
	 * @param attrs attributes
	 * @return int[] x, y, width, height
	 */
	public static int[] parsePosition( Attributes attrs ) {
		int pos[] = new int[4];
		// Order is x, y, width, height; the first bad value stops reading. Example: x=10, y=abc
		// gives [10, 0, 0, 0].
		try {
			String value = null;
			value = attrs.getValue( PositionAttribute.x_position.name() );
			if( value != null ) {
				pos[0] = Integer.parseInt( value );
			}

			value = attrs.getValue( PositionAttribute.y_position.name() );
			if( value != null ) {
				pos[1] = Integer.parseInt( value );
			}

			value = attrs.getValue( PositionAttribute.width.name() );
			if( value != null ) {
				pos[2] = Integer.parseInt( value );
			}

			value = attrs.getValue( PositionAttribute.height.name() );
			if( value != null ) {
				pos[3] = Integer.parseInt( value );
			}
		} catch( Exception ex ) {
			//invalid position
			//means that the file seems to be damaged ..
			//keep the values read so far, the others stay 0.
		}
		return pos;
	}

	/**
	 * Extract the bounds and store it into the component.
	 * @param comp the component
	 * @param attrs the attributes with the position and size
	 */
	public static void applyBounds( ReportComponent comp, Attributes attrs ) {
		int pos[] = AttributeUtils.parsePosition( attrs );
		comp.setX( pos[0] );
		comp.setY( pos[1] );
		comp.setWidth( pos[2] );
		comp.setHeight( pos[3] );

		// x2 and y2 apply only to line elements; a missing attribute leaves the existing value,
		// and a bad x2 also skips y2.
		if( comp instanceof AbstractLineElement ) {
			try {
				String value = null;
				value = attrs.getValue( PositionAttribute.x2_position.name() );
				if( value != null ) {
					( (AbstractLineElement)comp ).setX2( Integer.parseInt( value ) );
				}

				value = attrs.getValue( PositionAttribute.y2_position.name() );
				if( value != null ) {
					( (AbstractLineElement)comp ).setY2( Integer.parseInt( value ) );
				}
			} catch( Exception ex ) {
				//invalid position x2 and y2
			}
		}

	}

	/**
	 * Check if all array value are >= 0
	 * @param pos position array
	 * @return true, if all values are >= 0
	 */
	public static boolean allNonNegative( int pos[] ) {
		for( int i = 0; i < pos.length; i++ ) {
			if( pos[i] < 0 ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Take the connection string from .rpt file an provide a data source configuration inside the Datasource.
	 *
	 * @param connectionString
	 *            The connect ion string
	 * @param datasource
	 *            The data source
	 * @param baseUrl access path used to open connection
	 */
	public static void applyConnectionString( String connectionString, Datasource datasource, URL baseUrl ) {
		Properties p = new Properties();

		// split values
		final String conData[] = connectionString.split( "(;){2}(?!;)" ); //$NON-NLS-1$
		for( String entry : conData ) {
			final int i = entry.indexOf( '=' );
			// Entries without = or with an empty key are skipped; the value runs from the first =,
			// and a repeated key keeps its last value.
			if( i > 0 ) {
				String key = entry.substring( 0, i );
				String value = entry.substring( i + 1 );
				p.put( key, value );
			}
		}
		final String useJdbc = p.getProperty( "Use JDBC" );
		if( "-1".equals( useJdbc ) || "True".equalsIgnoreCase( useJdbc ) ) {
			final String url = p.getProperty( "Connection URL" );

			String name = p.getProperty( "JNDI Datasource Name" );
			if( name == null || name.length() == 0 ) {
				name = url.length() > 5 ? url.substring( 5 ) : url;
			}

			DataSourceConfiguration conf = null;
			// An existing configuration with that name is reused unchanged, ignoring the values in
			// the connection string.
			if( !DataSourceConfigurationManager.exists( name ) ) {
				conf = new DataSourceConfiguration( name );
				conf.setUrl( url );
				conf.setDriverClassname( p.getProperty( "Database Class Name" ) );
				conf.setUser( p.getProperty( "User ID" ) );
				final String defaultPassword = p.getProperty( "Password" );
				conf.setPassword( defaultPassword );
				// The password is only marked for saving when it is not empty.
				conf.setSavePassword( defaultPassword != null && defaultPassword.length() > 0 );

				String database = p.getProperty( "Database" );
				if( database != null && database.length() > 0 ) {
					conf.setCatalog( database );
				}
			} else {
				// the connection already exists
				conf = DataSourceConfigurationManager.getDataSourceConfiguration( name, 3 );
			}

			datasource.setDataSourceConfiguration( conf );
		} else {
			final String preQE = p.getProperty( "PreQEServerType" );
			// Only this server type is handled; any other non-JDBC connection string leaves the
			// datasource untouched.
			if( preQE != null && "pdbdao.dll".equalsIgnoreCase( preQE ) ) {
				String database = p.getProperty( "PreQEServerName" );

				DataSourceConfiguration conf;
				if( !DataSourceConfigurationManager.exists( database ) ) {
					conf = new DataSourceConfiguration( database );
					// The URL keeps a {file} placeholder; the database path is stored separately
					// under the property file.
					String file = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};";
					conf.setUrl( file );
					String path;
					try {
						// The database name is resolved against baseUrl and turned into a local
						// path, e.g. file:/r/x.rpt and data.mdb give /r/data.mdb; any failure
						// keeps the raw name.
						path = new File( new URL( baseUrl, database ).toURI().getSchemeSpecificPart() ).toString();
					} catch( Throwable t ) {
						path = database;
					}
					conf.addProperty( "file", path );
					conf.setDriverClassname( "sun.jdbc.odbc.JdbcOdbcDriver" );
					conf.setUser( p.getProperty( "UserId" ) );
					conf.setSavePassword( false );
				} else {
					// the connection already exists
					conf = DataSourceConfigurationManager.getDataSourceConfiguration( database, 3 );
				}

				datasource.setDataSourceConfiguration( conf );
			}
		}
	}

	/**
	 * Parse the charset value to a java name if it can be found
	 * @param charset the charset encoding
	 * @return the java name of the charset encoding.
	 */
	public static String getCharsetName( int charset ) {
		switch( charset ) {
		case CHARSET_JOHAB: {
			return "Johab";
		}
		case CHARSET_GREEK: {
			return "Cp1253";
		}
		case CHARSET_TURKISH: {
			return "Cp1254";
		}
		case CHARSET_HEBREW: {
			return "Cp1255";
		}
		case CHARSET_ARABIC: {
			return "Cp1256";
		}
		case CHARSET_BALTIC: {
			return "Cp1257";
		}
		case CHARSET_RUSSIAN: {
			return "Cp1251";
		}
		case CHARSET_MAC: {
			return "MacCentralEurope";
		}
		case CHARSET_EASTEUROPE: {
			return "Cp1250";
		}
		case CHARSET_THAI: {
			return "MS874";
		}
		}
		return "Cp1252";
	}

	/**
	 * checks if a .Net version is installed
	 * @param requiredVersion required version
	 * @return true, if a .Net of the requiredVersion or newer is installed
	 */
	public static boolean hasDotNetVersion( final int requiredVersion ) {
		try {
			// Without WINDIR the path starts with null and does not exist, giving false.
			String baseFolder = System.getenv( "WINDIR" ) + "\\Microsoft.NET\\Framework"; //$NON-NLS-1$ //$NON-NLS-2$
			File file = new File( baseFolder );
			if( file.exists() && file.isDirectory() ) {
				File[] versions = file.listFiles( new FilenameFilter() {

					@Override
					public boolean accept( File dir, String name ) {
						return name.startsWith( "v" ) && dir.isDirectory() && name.contains( "." ); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} );
				for( File version : versions ) {
					String name = version.getName();
					int index = name.indexOf( '.' );
					// The major version sits between v and the first dot, e.g. v4.0.30319 gives 4.
					// A name that does not parse ends the whole check with false.
					Integer v = Integer.valueOf( name.substring( 1, index ) );
					if( v.intValue() >= requiredVersion ) {
						return true;
					}
				}
				return false;
			}
		} catch( Throwable t ) {
			//ignore, maybe the target folder doesn't exists for example
		}
		return false;
	}

	/**
	 * @param resourceType the font resource type
	 * @param style the style of the font
	 * @return the charset index for the resource type and style, or 0 if there is none.
	 */
	public static int getCharsetIndex( int resourceType, int style ) {
		// Types 1 to 3 give a pair of consecutive indices for style 1 and 0, other styles 0; type
		// 4 ignores the style.
		switch( resourceType ) {
		case 1: {
			switch( style ) {
			case 1:
				return 25;
			case 0:
				return 26;
			}
			return 0;
		}
		case 2: {
			switch( style ) {
			case 1:
				return 28;
			case 0:
				return 29;
			}
			return 0;
		}
		case 3: {
			switch( style ) {
			case 1:
				return 31;
			case 0:
				return 32;
			}
			return 0;
		}
		case 4: {
			return 34;
		}
		}
		return 0;
	}

}
