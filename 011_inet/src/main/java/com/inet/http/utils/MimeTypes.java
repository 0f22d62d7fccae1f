package com.inet.http.utils;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Static class to get the mime type from an extension or a filename.
 *
 */
@InternalApi
public class MimeTypes {

	/**
	 * Representation of an unknown mime type.
	 */
	public final static String UNKNOWN = "application/octet-stream";

	/**
	 * Mime type constant.
	 */
	public final static String BIN = "application/crystalclear";

	/**
	 * Mime type constant.
	 */
	public static final String PDF = "application/pdf";

	/**
	 * Mime type constant.
	 */
	public static final String PS = "application/ps";

	/**
	 * Mime type constant.
	 */
	public static final String RTF = "application/msword";

	/**
	 * Mime type constant.
	 */
	public static final String XLS = "application/vnd.ms-excel";

	/**
	 * Mime type constant.
	 */
	public static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	/**
	 * Mime type constant.
	 */
	public static final String CSV = "text/x-comma-separated-values";

	/**
	 * Mime type constant.
	 */
	public static final String XML = "text/xml; charset=utf-8";

	/**
	 * Mime type constant.
	 */
	public static final String TXT = "text/plain; charset=utf-8";

	/**
	 * Mime type constant.
	 */
	public static final String HTM = "text/html; charset=utf-8";

	/**
	 * Mime type constant.
	 */
	public static final String JPEG = "image/jpeg";

	/**
	 * Mime type constant.
	 */
	public static final String JPG = "image/jpeg";

	/**
	 * Mime type constant.
	 */
	public static final String JP2 = "image/jp2";

	/**
	 * Mime type constant.
	 */
	public static final String PNG = "image/png";

	/**
	 * Mime type constant.
	 */
	public static final String GIF = "image/gif";

	/**
	 * Mime type constant.
	 */
	public static final String BMP = "image/bmp";

	/**
	 * Mime type constant.
	 */
	public static final String SVG = "image/svg+xml";

	/**
	 * Mime type constant.
	 */
	public static final String ICO = "image/x-icon";

	/**
	 * Mime type constant.
	 */
	public static final String WEBP = "image/webp";

	/**
	 * Mime type constant.
	 */
	public static final String AVIF = "image/avif";

	/**
	 * Mime type constant.
	 */
	public static final String CSS = "text/css";

	/**
	 * Mime type constant.
	 */
	public static final String ODS = "application/vnd.oasis.opendocument.spreadsheet";

	/** Mime type constant. */
	public static final String JSON = "application/json";

	/** Mime type constant. */
	public static final String JAVASCRIPT = "application/javascript; charset=utf-8";

	/** Mime type constant. */
	public static final String WOFF = "application/font-woff";

	/**
	 * Mime type constant.
	 */
	public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	/** Mime type constant. */
	public static final String JRA = "application/jra";

	/** Mime type constant. */
	public static final String JAR = "application/java-archive";

	/** Mime type constant. */
	public static final String ZIP = "application/zip";

	/** Mime type constant. */
	public static final String JSON_BINARY = "application/binary-json";

	/** Mime type constant. */
	public static final String JSON_ERROR = "application/error-json";

	/** Mime type constant. */
	public static final String JSON_HELPDESK = "application/helpdesk-json";

	/** Mime type constant. */
	public static final String JSON_HELPDESK_ERROR = "application/helpdesk-error-json";

	/** Mime type constant. */
	public static final String MSI = "application/x-msi";

	/** Mime type constant. */
	public static final String DMG = "application/x-apple-diskimage";

	/** Mime type constant. */
	public static final String RPM = "application/x-redhat-package";

	/** Mime type constant. */
	public static final String DEB = "application/vnd.debian.binary-package";

	private static final HashMap<String, String> MAP;

	static
	{
		MAP = new HashMap<>();
		// Keys are lower-case extensions; getMimeType lowercases before lookup.
		MAP.put( "pdf", PDF );
		MAP.put( "ps", PS );
		MAP.put( "rtf", RTF );
		MAP.put( "pdf", PDF );
		MAP.put( "xls", XLS );
		MAP.put( "xlsx", XLSX );
		MAP.put( "csv", CSV );
		MAP.put( "xml", XML );
		MAP.put( "txt", TXT );
		// Several keys may share one type, so getFileFilters can return more than one pattern.
		MAP.put( "html", HTM );
		MAP.put( "htm", HTM );
		MAP.put( "jpg", JPEG );
		MAP.put( "jpeg", JPEG );
		MAP.put( "jp2", JP2 );
		MAP.put( "png", PNG );
		MAP.put( "gif", GIF );
		MAP.put( "bmp", BMP );
		MAP.put( "ico", ICO );
		MAP.put( "webp", WEBP );
		MAP.put( "avif", AVIF );
		MAP.put( "css", CSS );
		MAP.put( "svg", SVG );
		MAP.put( "ods", ODS );
		MAP.put( "json", JSON );
		MAP.put( "js", JAVASCRIPT );
		MAP.put( "woff", WOFF );
		MAP.put( "jra", JRA );
		MAP.put( "jar", JAR );
		MAP.put( "zip", ZIP );
		MAP.put( "docx", DOCX );
		MAP.put( "msi", MSI );
		MAP.put( "dmg", DMG );
		MAP.put( "rpm", RPM );
		MAP.put( "deb", DEB );
	}

	@Nonnull
	public static Set<@Nonnull String> getFileFilters( String mimeType )
	{
		HashSet<@Nonnull String> filters = new HashSet<>();
		// Values are compared with equals, so a type with a charset suffix only matches the exact
		// same string.
		for( Map.Entry<String, String> entry : MAP.entrySet() )
		{
			if( entry.getValue().equals( mimeType ) )
			{
				filters.add( "*." + entry.getKey() );
			}
		}
		return filters;
	}

	/**
	 * Return the mime type from an extension or filename.
	 *
	 * @param filename name of the file or the extension.
	 * @return the mime type.
	 */
	@Nonnull
	@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No file access")
	public static String getMimeType( String filename )
	{
		if( filename == null || filename.isEmpty() )
		{
			return UNKNOWN;
		}
		// With no dot, lastIndexOf gives -1 and the whole name is treated as the extension;
		// "a.tar.gz" yields "gz".
		String type = filename.substring( filename.lastIndexOf( '.' ) + 1 );
		type = MAP.get( type.toLowerCase() );
		if( type == null )
		{
			// fall back to the platform's file type detection
			try
			{
				if( !filename.contains( "." ) )
				{
					// Gives probeContentType a file name with an extension so it can guess from a
					// bare extension like "mp4".
					filename = "x." + filename;
				}
				// Only the name is inspected here; the file does not need to exist.
				type = Files.probeContentType( new File( filename ).toPath() );
			}
			catch( Exception ignore )
			{
			}
		}
		return type != null ? type : UNKNOWN;
	}

	/**
	 * @param data the first bytes of the file.
	 * @return the mime type.
	 * @see #getMimeType(String)
	 */
	@Nonnull
	public static String getMimeTypeFromData( byte[] data )
	{
		return getMimeTypeFromData( data, 0 );
	}

	/**
	 * Detects the type from the leading magic bytes, skipping leading whitespace and markup comments.
	 */
	@Nonnull
	private static String getMimeTypeFromData( byte[] data, int start )
	{
		// At least five bytes from start are required because some checks read up to data[start +
		// 4]; shorter input returns UNKNOWN.
		while( data != null && data.length >= 5 + start )
		{
			switch( (int)data[start] )
			{
				case (int)'\r':
				case (int)'\n':
				case (int)' ':
				{
					start++;
					continue;
				}

				case (int)'{':
				case (int)'[':
					// Any leading brace or bracket is taken as JSON without further checks.
					return "application/json";

				case 0:
				{
					if( data[start + 4] == 'j' )
					{
						return JP2;
					}
					return UNKNOWN;
				}

				case -119:
				{
					if( data[start + 1] == 80 && data[start + 2] == 78 && data[start + 3] == 71 )
					{
						return PNG;
					}
					return UNKNOWN;
				}

				case -1:
				{
					if( data[start + 1] == -40 && data[start + 2] == -1 )
					{
						return JPEG;
					}
					return UNKNOWN;
				}

				case 'G':
				{
					if( data[start + 1] == 'I' && data[start + 2] == 'F' && data[start + 3] == '8' )
					{
						return GIF;
					}
					return UNKNOWN;
				}

				case 'R':
				{
					if( data[start + 1] == 'I' && data[start + 2] == 'F' && data[start + 3] == 'F' )
					{
						return WEBP;
					}
					return UNKNOWN;
				}

				case 'P':
				{
					if( data[start + 1] == 'K' && data[start + 2] == 0x03 && data[start + 3] == 0x04 )
					{
						return ZIP;
					}
					return UNKNOWN;
				}

				case '<':
				{
					switch( (int)data[start + 1] )
					{
						case '!':
						{
							if( data[start + 2] == '-' )
							{
								// Skips past the comment to the next '>' and restarts detection
								// after it; a comment running past the end falls out of the loop
								// as UNKNOWN.
								start += 3;
								while( data.length > start && data[start] != '>' )
								{
									start++;
								}
								start++;
								continue;
							}
						} // HTM
						// Reached both directly and by fall-through from "<!" not followed by '-',
						// such as a doctype.
						case 'h':
						case 'H':
							return HTM;

						case '?':
						{
							// Skips the processing instruction and detects what follows it, so an
							// XML declaration before an svg root yields SVG.
							while( data.length > start && data[start] != '>' )
							{
								start++;
							}
							start++;
							String subType = getMimeTypeFromData( data, start );
							// Reference comparison works because the recursive call returns the
							// UNKNOWN constant itself.
							if( subType == UNKNOWN )
							{
								return XML; // nothing recognizable after the XML declaration
							}
							return subType;
						}

						case 's':
							return SVG;

					}
				}
				// Also reached by fall-through for '<' followed by any character not handled
				// above.
				default:
					return UNKNOWN;
			}
		}
		return UNKNOWN;
	}
}
