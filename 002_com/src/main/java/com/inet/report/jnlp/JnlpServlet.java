/*
 * Serves the JNLP launch files of the Java client plus two helper lists, and service hands each
 * request to ServletDispatcher with this servlet as the filter chain. Before any user check,
 * doFilter answers the getjnlplibrarylist and getlibpackages queries from the jars found by
 * getJnlpLibraries. Otherwise it builds the web user info and asks unnamed remote users to log in
 * when authentication is on. It then requires the plus license and the remote designer permission.
 * Finally it takes the descriptor named by the URL's .jnlp file, fills it with query arguments,
 * cookie, codebase and icons, and writes its XML.
 */
package com.inet.report.jnlp;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.EngineInfo;
import com.inet.report.LicenseManager;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SystemPermissionChecker;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionChecker2;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.servlets.ServletDispatcher;
import com.inet.report.util.ApplicationLocator;
import com.inet.report.util.EngineErrorPages;
import com.inet.report.util.RequestProperties;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that delivers the JNLP files of the Java client as well as the list of the client libraries and their
 * packages.
 *
 */
public class JnlpServlet extends HttpServlet implements FilterChain {

	/**
	 * Used when authentication is off and the session has no user: it has no name, is in no role
	 * and is not a system administrator.
	 */
	public static final WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo()
	{
		@Override
		public boolean isWebUserInRole( String role )
		{
			return false;
		}

		@Override
		public String getWebUserName()
		{
			return null;
		}

		@Override
		public boolean isSystemAdministrator()
		{
			return false;
		}
	};

	@Override
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );
		RequestProperties.initConfiguration( config );

		EngineInfo.initialize();
	}

	@Override
	public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
	{
		ServletDispatcher.doFilter( request, response, this );
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response ) throws ServletException, IOException
	{
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;

		// Also resets the LogContext; the locale comes from the locale parameter when given, else
		// from the request.
		Msg.setThreadLocale( req );

		// Answers with the library keys joined by single spaces as UTF-8 plain text; the order
		// follows the HashMap and is not fixed.
		if( req.getParameter( "getjnlplibrarylist" ) != null )
		{
			HashMap<String, File> files = getJnlpLibraries();
			StringBuilder sb = new StringBuilder();
			for( String name : files.keySet() )
			{
				if( sb.length() > 0 )
				{
					sb.append( ' ' );
				}
				sb.append( name );
			}
			byte[] data = sb.toString().getBytes( "UTF-8" );
			EngineErrorPages.setCacheHeaders( req, res, System.currentTimeMillis() );
			res.setContentType( "text/plain" );
			res.setContentLength( data.length );
			res.setStatus( HttpServletResponse.SC_OK );
			ServletOutputStream outputStream = res.getOutputStream();
			outputStream.write( data );
			outputStream.flush();
			return;
		}
		// Writes a properties XML that maps each package name to the ../lib key of the jar holding
		// it.
		if( req.getParameter( "getlibpackages" ) != null )
		{
			Properties packages = getLibPackages();
			EngineErrorPages.setCacheHeaders( req, res, System.currentTimeMillis() );
			res.setContentType( "text/xml; charset=UTF-8" );
			res.setStatus( HttpServletResponse.SC_OK );
			ServletOutputStream outputStream = res.getOutputStream();
			packages.storeToXML( outputStream, null, "UTF-8" );
			outputStream.flush();
			return;
		}

		try
		{
			// A false result ends the request here without further output from this servlet.
			if( !WebUserInfoFactory.createWebUserInfo( req, res, new PermissionChecker2() ) )
			{
				return;
			}

			WebUserInfo userInfo = WebUserInfoFactory.getSessionWebUserInfo();
			// With authentication off, a session without a user falls back to DUMMY_WEBUSERINFO.
			// With it on, a RemoteWebUserInfo without a user name is sent the login request and
			// gets no JNLP file.
			if( !isAuthenticationActivated() )
			{
				if( userInfo == null )
				{
					userInfo = DUMMY_WEBUSERINFO;
				}
			}
			else
			{
				if( userInfo.getWebUserName() == null && userInfo instanceof RemoteWebUserInfo )
				{
					Properties sessionProperties = new Properties();
					( (RemoteWebUserInfo)userInfo ).requestLoginData( req, res, sessionProperties, null );
					// the login data were requested, so this request ends here
					return;
				}
			}

			// Both the plus license and the remote designer permission are required; otherwise a
			// 403 error page with the forbidden error code is sent.
			if( !LicenseManager.getInstance().isPlusVersion()
			    || !SystemPermissionChecker.checkAccess( userInfo, Permission.INTERFACE_REMOTEDESIGNER ) )
			{
				res.setStatus( HttpServletResponse.SC_FORBIDDEN );
				ServletOutputStream outputStream = res.getOutputStream();
				ReportException ex = ReportExceptionFactory.createReportException( ErrorCode.forbidden );
				Properties props = new Properties();
				RequestProperties.fillServerProperties( req, props );
				EngineErrorPages.sendEngineErrorPage( req, res, ex, outputStream, props );
				return;
			}

			req = new ContextPathRequestWrapper( req );

			String jarName = null;
			// Example: a URI ending in /designer.jnlp gives jarName designer; a last segment
			// without .jnlp, or a URI without a slash, leaves jarName null and leads to a 404.
			String url = req.getRequestURI();
			if( url != null )
			{
				int pos = url.lastIndexOf( '/' );
				if( pos != -1 )
				{
					jarName = url.substring( pos + 1 );
					String lowerCase = jarName.toLowerCase();
					pos = lowerCase.lastIndexOf( ".jnlp" );
					if( pos != -1 )
					{
						jarName = jarName.substring( 0, pos );
					}
					else
					{
						jarName = null;
					}
				}
			}

			if( jarName != null )
			{
				// ActionMenuButton supplies the descriptor for that name; an unknown name also
				// gives a 404.
				JnlpDescriptor descriptor = ActionMenuButton.getInstance().getDescriptor( jarName );
				if( descriptor != null )
				{
					List<JnlpProperty> properties = new ArrayList<JnlpProperty>();
					ApplicationDescriptor applicationDescriptor = descriptor.getApplicationDescriptor();
					if( applicationDescriptor != null )
					{
						List<String> arguments = new ArrayList<String>();
						String queryString = req.getQueryString();
						if( queryString != null )
						{
							// Each & part is split on =, and its pieces are URL-decoded. Example:
							// jnlp.foo=a%20b&sEngine=connect&field=some+string gives the property
							// jnlp.foo with value a b and the arguments sEngine=connect and
							// field=some string.
							String[] parameters = queryString.split( "&" );
							boolean nextIsFilename = false;
							for( String p : parameters )
							{
								String[] keyValue = p.split( "=" );
								String key = p;
								for( int i = 0; i < keyValue.length; i++ )
								{
									if( i == 0 )
									{
										// Old style: --open&C%3A%5Ctest.rpt gives the arguments
										// --openUTF8encoded and C%3A%5Ctest.rpt. The second stays
										// encoded because skipping its first piece leaves key as
										// the raw part.
										if( nextIsFilename )
										{
											nextIsFilename = false;
											continue; // old style filename
										}
										if( "--open".equals( keyValue[i] ) )
										{
											// as jnlp we need the file in one string with encoding done on the server
											nextIsFilename = true;
											keyValue[i] = "--openUTF8encoded";
										}
										key = URLDecoder.decode( keyValue[i], "UTF-8" );
									}
									else
									{
										if( key != null && key.startsWith( "jnlp." ) )
										{
											properties.add( new JnlpProperty( key, URLDecoder.decode( keyValue[i], "UTF-8" ) ) );
											key = null;
										}
										else
										{
											// Example: "--openUTF8encoded=C%3A%5Ctest.rpt=report=E%3D3&x=1"
											key += '=' + URLDecoder.decode( keyValue[i], "UTF-8" );
										}
									}
								}
								if( key != null )
								{
									// reserved server parameters are not passed to the client
									boolean add = true;
									// A reserved name is dropped both bare and with a value, such
									// as context or context=/x.
									for( String element : RESERVED_PARAMS )
									{
										if( key.equals( element ) || key.startsWith( element + '=' ) )
										{
											add = false;
											break;
										}
									}
									if( add )
									{
										// for instance: sEngine=connect&field=some+string
										arguments.add( key );
									}
								}
							}
						}

						// The request's Cookie header reaches the client as one Cookie= argument
						// after the query arguments.
						String cookie = req.getHeader( "Cookie" );
						if( cookie != null )
						{
							arguments.add( "Cookie=" + cookie );
						}

						applicationDescriptor.setArguments( arguments );
					}

					// Cuts after the last slash, so a request URL ending in /jnlp/designer.jnlp
					// gives a codebase ending in /jnlp/, which is also sent as the jnlp.codebase
					// property.
					String codebase = req.getRequestURL().toString();
					int pos = codebase.lastIndexOf( '/' );
					if( pos != -1 )
					{
						codebase = codebase.substring( 0, pos + 1 );
					}

					descriptor.setCodebase( codebase );
					descriptor.setIcons( "../client/favicon.ico", "../client/favicon.icns" );
					// Request properties come first, then jnlp.codebase; toXml writes them in this
					// order.
					List<JnlpProperty> props = new ArrayList<JnlpProperty>();
					// first all user specific in this request
					props.addAll( properties );
					props.add( new JnlpProperty( "jnlp.codebase", codebase ) );

					descriptor.setProperties( props );

					// getSession() creates a session when there is none, so the jsessionid suffix
					// is built on every call.
					HttpSession session = req.getSession();
					String suffix = "";
					if( session != null )
					{
						suffix = ";jsessionid=" + session.getId();
					}
					String xml = descriptor.toXml( suffix );
					if( xml != null )
					{
						byte[] data = xml.getBytes( "UTF-8" );
						res.setContentType( "application/x-java-jnlp-file" );
						res.setContentLength( data.length );
						res.setStatus( HttpServletResponse.SC_OK );
						res.getOutputStream().write( data );
					}
				}
				else
				{
					send404( res, url );
				}
			}
			else
			{
				send404( res, url );
			}
		}
		finally
		{
			// Runs for every return inside the try, including the login, forbidden and 404 paths.
			WebUserInfoFactory.destroyWebUserInfo();
		}
	}

	/**
	 * Server-side query parameters that doFilter keeps out of the client arguments.
	 */
	private static final String[] RESERVED_PARAMS = new String[] { "http_server_port", "http_server", "application_context", "context", };

	/**
	 * A list of the clear Reports jars that are provided the the java client.
	 */
	private HashMap<String, File> getJnlpLibraries()
	{
		//prepare libdir
		File appDir = ApplicationLocator.getApplicationDirectory();
		// e.g. WebContent/./ or /Tomcat/webapps/crviewer
		String appDirPath = appDir != null ? appDir.getAbsolutePath() + File.separatorChar : "";

		// 1. priority
		String libdir = "";
		// lib is looked for under the application directory first and, if absent there, through
		// the servlet context's real path; when neither is a directory this stage adds nothing.
		File libDirFile = new File( appDirPath + "lib" );
		if( !libDirFile.isDirectory() )
		{
			String realPath = getServletContext().getRealPath( "lib" );
			if( realPath != null )
			{
				libDirFile = new File( realPath );
			}
		}
		if( libDirFile.isDirectory() )
		{
			libdir = libDirFile.getAbsolutePath();
		}
		HashMap<String, File> libMap = new HashMap<String, File>();
		if( libdir.length() > 0 )
		{
			String libRegex = libdir;
			// Each file URL found is keyed by its path relative to lib with forward slashes, so
			// a.jar in lib becomes ../lib/a.jar.
			URL[] ld = BaseUtils.getFileUrls( libRegex );
			for( int i = 0; i < ld.length; i++ )
			{
				URL url = ld[i];
				if( "file".equalsIgnoreCase( url.getProtocol() ) )
				{
					File file = IOFunctions.getFile( url );
					String ls = file.getPath();
					if( ls.startsWith( libdir ) )
					{
						ls = ls.substring( libdir.length() );
						if( ls.startsWith( File.separator ) )
						{
							ls = ls.substring( 1 );
						}
						libMap.put( "../lib/" + ls.replace( File.separatorChar, '/' ), file );
					}
				}
			}
		}

		// 2. priority
		String libJarDir = "";
		File libJarDirFile = new File( appDirPath + "WEB-INF/lib" );
		if( !libJarDirFile.isDirectory() )
		{
			String realPath = getServletContext().getRealPath( "WEB-INF/lib" );
			if( realPath != null )
			{
				libJarDirFile = new File( realPath );
			}
		}
		if( libJarDirFile.isDirectory() )
		{
			libJarDir = libJarDirFile.getAbsolutePath();
		}
		if( libJarDir.length() > 0 )
		{
			HashSet<String> excludeList = null;
			// The Class-Path of ClearReports.jar in WEB-INF/lib names the jars to leave out.
			// Without that jar or that attribute, excludeList stays null and no WEB-INF/lib file
			// is listed.
			File clearReportsFile = new File( libJarDirFile, "ClearReports.jar" );
			if( clearReportsFile.isFile() )
			{
				try
				{
					JarFile clearReportsJar = new JarFile( clearReportsFile );
					Attributes mainAttributes = clearReportsJar.getManifest().getMainAttributes();
					if( mainAttributes != null )
					{
						String classPath = mainAttributes.getValue( "Class-Path" );
						if( classPath != null )
						{
							// Removes line breaks followed by indentation, so a value wrapped over
							// several lines is joined before splitting on spaces.
							classPath = classPath.replaceAll( "\\r*\\n\\s+", "" );
							excludeList = new HashSet<String>();
							for( String entry : classPath.split( " " ) )
							{
								if( entry.length() == 0 )
								{
									continue;
								}
								// use only file names, not paths in manifest
								int pos = entry.lastIndexOf( '/' );
								// Example: lib/a.jar keeps only a.jar, and an entry ending in a
								// slash stays whole. Names are lowercased so the check below
								// ignores case, and the entry . is never excluded.
								if( pos >= 0 && pos < entry.length() - 1 )
								{
									entry = entry.substring( pos + 1 );
								}
								if( !entry.equals( "." ) )
								{
									excludeList.add( entry.toLowerCase() );
								}
							}
						}
					}
					clearReportsJar.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}

			if( excludeList != null )
			{
				String libJarRegex = libJarDir;
				URL[] ld = BaseUtils.getFileUrls( libJarRegex );
				for( int i = 0; i < ld.length; i++ )
				{
					URL url = ld[i];
					if( "file".equalsIgnoreCase( url.getProtocol() ) )
					{
						// name without dir path
						File file = IOFunctions.getFile( url );
						String ls = file.getPath();
						if( ls.startsWith( libJarDir ) )
						{
							ls = ls.substring( libJarDir.length() );
							if( ls.startsWith( File.separator ) )
							{
								ls = ls.substring( 1 );
							}
							// skip the jars that are listed in the class path of ClearReports.jar
							if( excludeList.contains( ls.toLowerCase() ) )
							{
								continue;
							}
							libMap.put( "../lib/" + ls.replace( File.separatorChar, '/' ), file );
						}
					}
				}
			}
		}
		return libMap;
	}

	/**
	 * Every non-directory entry outside META-INF of each listed .jar contributes its folder as a
	 * dotted package name, so a/b/C.class gives a.b and a root entry gives the empty name. When
	 * jars share a package, the one read last wins.
	 */
	private Properties getLibPackages()
    {
        HashMap<String, File> libMap = getJnlpLibraries();
        Properties pkgs = new Properties();
        for( Map.Entry<String, File> en : libMap.entrySet() )
        {
            String path = en.getKey();
            if( path.endsWith( ".jar" ) )
            {
                try( ZipFile zipFile = new ZipFile( en.getValue() ) )
                {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while( entries.hasMoreElements() )
                    {
                        ZipEntry entry = entries.nextElement();
                        String entryName = entry.getName();
                        if( !entryName.startsWith( "META-INF/" ) && !entry.isDirectory() )
                        {
                            int pos = entryName.lastIndexOf( '/' );
                            String pkgName = pos >= 0 ? entryName.substring( 0, pos ) : "";
                            pkgName = pkgName.replace( '/', '.' );
                            pkgs.setProperty( pkgName, path );
                        }
                    }
                }
                catch( IOException e )
                {
                    // A jar that cannot be opened is only logged and skipped, and the others are
                    // still read.
                    if( BaseUtils.isWarnEnabled() )
                    {
                        BaseUtils.warning( e );
                    }
                }
            }
        }

        return pkgs;
    }

    private boolean isAuthenticationActivated()
    {
        // Reads the system permission flag from the current configuration; a missing value parses
        // as false.
        String enabled = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() );
        return Boolean.parseBoolean( enabled );
    }

	private void send404( HttpServletResponse res, String url ) throws IOException
	{
		byte[] data = ( "<h1>404 NOT FOUND " + escapeHtml( url ) + "</h1>" ).getBytes();
		res.setContentType( "text/html" );
		res.setContentLength( data.length );
		res.setStatus( HttpServletResponse.SC_NOT_FOUND );
		res.getOutputStream().write( data );
	}

	/**
	 * Escapes the characters that have a special meaning in HTML.
	 */
	private static String escapeHtml( String text )
	{
		// Replaces & first so the entities added for <, > and quotes are not escaped again; null
		// stays null.
		if( text == null )
		{
			return null;
		}
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

}
