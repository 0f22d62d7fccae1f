/*
 * Serves JNLP launch files built from the descriptors in JnlpRegistry. service sets the thread's
 * locale and resolves the user, then answers 403 unless the configuration is enabled and the user
 * has the remote designer permission. It then takes the application name from a "<name>.jnlp" path
 * segment and turns the query string into program arguments and "jnlp." properties. Finally it
 * adds codebase, icon and library class path and writes the descriptor's XML, answering 404 for
 * unknown names. The descriptor is the registry's single instance and is changed on each request,
 * so every setter must run before toXml.
 */
package com.inet.report.jnlp;

import com.inet.report.BaseUtils;
import com.inet.report.ConfigurationState;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.PermissionChecker2;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.WebUserInfoOptions;
import com.inet.report.servlet.ProxyHttpServletRequest;
import com.inet.report.util.ServletConfigLoader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Provides a JNLP file that allows remote starting java applications.
 */
public class JnlpServlet extends HttpServlet
{

    /**
     * Used when authentication is not activated and the session has no user.
     */
    public final static WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo()
    {
        // Every role check fails, and there is no user name and no administrator flag.
        public boolean isWebUserInRole( String role )
        {
            return false;
        }
        public java.lang.String getWebUserName()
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
        // super.init must run first because getServletContext, used by getLibraryClassPath,
        // depends on the stored config; configuration and cross-tab colour settings are loaded
        // once before any request.
        super.init( config );
        ServletConfigLoader.initConfiguration( config );
        CrossTabColorUtil.init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // Sets this thread's locale from the "locale" parameter or the accept-language header
        // before anything can produce messages.
        LocalizedMessages.setLocaleFromRequest( req );
        WebUserInfo userInfo;
        if( isAuthenticationActivated() )
        {
            // When the factory returns false the method stops without writing a response of its
            // own.
            if( !WebUserInfoFactory.createWebUserInfo( req, resp, new WebUserInfoOptions( CrossTabColorUtil.DEFAULT_AUTH_SETTING ) ) )
            {
                return;
            }
            userInfo = WebUserInfoFactory.getSessionWebUserInfo();
            // A remote user info without a user name gets requestLoginData with empty properties,
            // and the request ends there.
            if( userInfo.getWebUserName() == null && userInfo instanceof RemoteWebUserInfo )
            {
                final Properties properties = new Properties();
                ( ( RemoteWebUserInfo ) userInfo ).requestLoginData( req, resp, properties, null );
                return;
            }
        }
        else
        {
            // Falls back to DUMMY_WEBUSERINFO when the session has no user, so in this branch
            // userInfo is never null.
            userInfo = WebUserInfoFactory.getSessionWebUserInfo();
            if( userInfo == null )
            {
                userInfo = DUMMY_WEBUSERINFO;
            }
        }

        // The 403 body is a fixed HTML snippet whose content length is taken from its byte array.
        if( !ConfigurationState.isEnabled()
            || !PermissionChecker2.hasPermission( userInfo, PermissionDefinition.INTERFACE_REMOTEDESIGNER ) )
        {
            resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
            final byte[] data = "<h1>403 FORBIDDEN</h1>".getBytes();
            resp.setContentType( "text/html" );
            resp.setContentLength( data.length );
            resp.getOutputStream().write( data );
            return;
        }

        // From here on the URI, query, headers, URL and session are read through the
        // ProxyHttpServletRequest wrapper, not req.
        final HttpServletRequest request = new ProxyHttpServletRequest( req );

        String appName = null;
        String path = request.getRequestURI();
        if( path != null )
        {
            // The name is the last path segment up to its last ".jnlp", found case-insensitively:
            // "/app/jnlp/designer.JNLP" gives "designer". Without ".jnlp" appName stays null and
            // the request ends in 404.
            final int idx = path.lastIndexOf( '/' );
            if( idx != -1 )
            {
                String fileName = path.substring( idx + 1 );
                final int idxJnlp = fileName.toLowerCase().lastIndexOf( ".jnlp" );
                if( idxJnlp != -1 )
                {
                    appName = fileName.substring( 0, idxJnlp );
                }
            }
        }

        if( appName != null )
        {
            final JnlpDescriptor jnlp = JnlpRegistry.getInstance().getDescriptor( appName );
            if( jnlp != null )
            {
                // Get arguments for application and set it to the jnlp application descriptor
                final List<PropertyElement> properties = new ArrayList<PropertyElement>();
                final ApplicationDescriptor appDesc = jnlp.getApplication();
                if( appDesc != null )
                {
                    final List<String> arguments = new ArrayList<String>();
                    String queryString = request.getQueryString();
                    if( queryString != null )
                    {
                        // Each "&" item is split on "=" and every piece is URL-decoded. A name
                        // starting with "jnlp." becomes a property valued by the next piece; other
                        // items are rejoined with "=". E.g.
                        // "report=a%20b&jnlp.debug=true&context=x" gives argument "report=a b" and
                        // property jnlp.debug=true, while context is dropped as reserved.
                        final String[] queryItems = queryString.split( "&" );
                        for( String queryItem : queryItems )
                        {
                            String[] part = queryItem.split( "=" );
                            for( int i = 0; i < part.length; i++ )
                            {
                                if( i == 0 )
                                {
                                    queryItem = URLDecoder.decode( part[i], "UTF-8" );
                                }
                                else if( queryItem != null && queryItem.startsWith( "jnlp." ) )
                                {
                                    properties.add( new PropertyElement( queryItem, URLDecoder.decode( part[i], "UTF-8" ) ) );
                                    queryItem = null;
                                }
                                else
                                {
                                    queryItem += "=" + URLDecoder.decode( part[i], "UTF-8" );
                                }
                            }
                            // A null item was consumed as a property; the rest are kept unless
                            // they equal a reserved name or start with one followed by "=".
                            if( queryItem != null )
                            {
                                boolean contain = false;
                                for( String name : reservedParameterNames )
                                {
                                    if( queryItem.equals( name ) || queryItem.startsWith( name + "=" ) )
                                    {
                                        contain = true;
                                        break;
                                    }
                                }
                                if( !contain )
                                {
                                    arguments.add( queryItem );
                                }
                            }
                        }
                    }
                    // The raw Cookie header, if present, is added as the last argument in the form
                    // "Cookie=<header>".
                    String cookie = request.getHeader( "Cookie" );
                    if( cookie != null )
                    {
                        arguments.add( "Cookie=" + cookie );
                    }

                    // setArguments clears and refills the shared descriptor's list, so arguments
                    // from an earlier request are replaced, not merged.
                    appDesc.setArguments( arguments );
                }

                String requestUrl = request.getRequestURL().toString();
                int questionMark = requestUrl.lastIndexOf( '/' );
                if( questionMark != -1 )
                {
                    requestUrl = requestUrl.substring( 0, questionMark + 1 );
                }
                jnlp.setCodebase( requestUrl );
                jnlp.setIconHref( "../client/favicon.ico" );
                // Query properties come first, then jnlp.codebase and jnlp.libraries. They are set
                // on every request because toXml resets the stored properties to null after
                // rendering.
                final List<PropertyElement> jnlpProperties = new ArrayList<PropertyElement>();
                jnlpProperties.addAll( properties );
                jnlpProperties.add( new PropertyElement( "jnlp.codebase", requestUrl ) );
                jnlpProperties.add( new PropertyElement( "jnlp.libraries", getLibraryClassPath() ) );
                jnlp.setProperties( jnlpProperties );

                // getSession() with no argument creates a session when none exists. Its id reaches
                // each element's toXml as ";jsessionid=<id>", which ExtensionElement appends to
                // its href and JarElement and J2seElement ignore.
                HttpSession session = request.getSession();
                String sessionExt = "";
                if( session != null )
                {
                    sessionExt = ";jsessionid=" + session.getId();
                }
                String xml = jnlp.toXml( sessionExt );
                if( xml != null )
                {
                    // The content length is taken from the UTF-8 bytes, matching the encoding
                    // declared in the XML header, not from the string's character count.
                    byte[] content = xml.getBytes( "UTF-8" );
                    resp.setContentType( "application/x-java-jnlp-file" );
                    resp.setContentLength( content.length );
                    resp.setStatus( HttpServletResponse.SC_OK );
                    resp.getOutputStream().write( content );
                }
                return;
            }
        }
        sendNotFound( resp, path );
    }

    /**
     * Builds a space-separated list of "../lib/<relative path>" entries. It takes every file URL
     * BaseUtils.parseUrls yields for "lib", then those for "WEB-INF/lib" minus the files named in
     * CrystalClear.jar's Class-Path. WEB-INF/lib entries are added only when that jar and
     * attribute exist, and the result is empty when neither directory is found.
     */
    private String getLibraryClassPath()
    {
        String parentDirectory = "";
        // "lib" is tried relative to the working directory first, then through the servlet
        // context's real path; a null real path leaves parentDirectory empty unless the relative
        // directory exists.
        File extLibDirectory = new File( "lib" );
        if( !extLibDirectory.isDirectory() )
        {
            String path = getServletContext().getRealPath( extLibDirectory.getPath() );
            if( path != null )
            {
                extLibDirectory = new File( path );
            }
        }
        if( extLibDirectory.isDirectory() )
        {
            parentDirectory = extLibDirectory.getAbsolutePath();
        }

        StringBuilder buffer = new StringBuilder();
        if( parentDirectory.length() > 0 )
        {
            URL[] urls = BaseUtils.parseUrls( parentDirectory );
            for( URL url : urls )
            {
                // Only file URLs inside parentDirectory count. The prefix and a leading separator
                // are removed and separators become '/', so "/srv/lib/x/a.jar" under "/srv/lib"
                // gives "../lib/x/a.jar".
                if( "file".equalsIgnoreCase( url.getProtocol() ) )
                {
                    String path;
                    try
                    {
                        path = new File( url.toURI() ).getAbsolutePath();
                    }
                    catch( URISyntaxException ex )
                    {
                        path = url.getPath();
                    }
                    if( path.startsWith( parentDirectory ) )
                    {
                        path = path.substring( parentDirectory.length() );
                        if( path.startsWith( File.separator ) )
                        {
                            path = path.substring( 1 );
                        }
                        if( buffer.length() > 0 )
                        {
                            buffer.append( " " );
                        }
                        buffer.append( "../lib/" ).append( path.replace( File.separatorChar, '/' ) );
                    }
                }
            }
        }

        parentDirectory = "";
        // The WEB-INF/lib entries are also written with the "../lib/" prefix.
        extLibDirectory = new File( "WEB-INF/lib" );
        if( !extLibDirectory.isDirectory() )
        {
            String path = getServletContext().getRealPath( extLibDirectory.getPath() );
            if( path != null )
            {
                extLibDirectory = new File( path );
            }
        }
        if( extLibDirectory.isDirectory() )
        {
            parentDirectory = extLibDirectory.getAbsolutePath();
        }

        if( parentDirectory.length() > 0 )
        {
            // get CrystalClear.jar classpath attribute
            HashSet<String> greppedFiles = null;
            File cc = new File( extLibDirectory, "CrystalClear.jar" );
            if( cc.isFile() )
            {
                try
                {
                    JarFile jar = new JarFile( cc );
                    Manifest manifest = jar.getManifest();
                    Attributes attributes = manifest.getMainAttributes();
                    if( attributes != null )
                    {
                        String cp = attributes.getValue( "Class-Path" );
                        if( cp != null )
                        {
                            // Removes line breaks followed by whitespace so names wrapped across
                            // manifest lines are joined before the split on spaces.
                            cp = cp.replaceAll( "\\r*\\n\\s+", "" );
                            greppedFiles = new HashSet<String>();
                            for( String part : cp.split( " " ) )
                            {
                                if( part.length() == 0 )
                                {
                                    continue;
                                }
                                // Keeps only the name after the last '/' unless the '/' ends the
                                // entry, skips ".", and stores names lowercase, so "lib/A.jar
                                // b.jar ." gives a.jar and b.jar.
                                int pos = part.lastIndexOf( '/' );
                                if( pos >= 0 && pos < part.length() - 1 )
                                {
                                    part = part.substring( pos + 1 );
                                }
                                if( part.equals( "." ) )
                                {
                                    continue;
                                }
                                greppedFiles.add( part.toLowerCase() );
                            }
                        }
                    }
                    jar.close();
                }
                catch( IOException e )
                {
                    // On a read failure the stack trace is printed and greppedFiles keeps what was
                    // collected so far, possibly null.
                    e.printStackTrace();
                }
            }
            if( greppedFiles != null )
            {
                URL[] urls = BaseUtils.parseUrls( parentDirectory );
                for( URL url : urls )
                {
                    if( "file".equalsIgnoreCase( url.getProtocol() ) )
                    {
                        String path;
                        try
                        {
                            path = new File( url.toURI() ).getAbsolutePath();
                        }
                        catch( URISyntaxException ex )
                        {
                            path = url.getPath();
                        }
                        if( path.startsWith( parentDirectory ) )
                        {
                            path = path.substring( parentDirectory.length() );
                            if( path.startsWith( File.separator ) )
                            {
                                path = path.substring( 1 );
                            }
                            // The relative path is compared lowercase with the manifest names, so
                            // only files directly in WEB-INF/lib can be excluded.
                            if( greppedFiles.contains( path.toLowerCase() ) )
                            {
                                continue;
                            }

                            if( buffer.length() > 0 )
                            {
                                buffer.append( " " );
                            }
                            buffer.append( "../lib/" ).append( path.replace( File.separatorChar, '/' ) );
                        }
                    }
                }
            }
        }
        return buffer.toString();
    }

    private boolean isAuthenticationActivated()
    {
        // parseBoolean yields false for a missing value or anything other than "true" in any
        // letter case.
        final String activated = ConfigurationManager.getInstance().getCurrent().get( "systempermission.enabled" );
        return Boolean.parseBoolean( activated );
    }

    private void sendNotFound( HttpServletResponse resp, String path ) throws IOException
    {
        // the path comes from the request and is escaped before it is written into the HTML page
        final String text = String.valueOf( path ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
        // A null path shows as "null" through String.valueOf; the content length comes from the
        // bytes in the platform default charset.
        final byte[] data = ( "<h1>404 NOT FOUND " + text + "</h1>" ).getBytes();
        resp.setContentType( "text/html" );
        resp.setContentLength( data.length );
        resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
        resp.getOutputStream().write( data );
    }

    /**
     * An item matches a reserved name when it equals it or starts with it followed by "=", so
     * "context" and "context=x" are dropped but "contextual=x" is kept.
     */
    private final static String[] reservedParameterNames = new String[]{
            "http_server_port",
            "http_server",
            "application_context",
            "context" };

}
