package com.inet.plugin.webapi.core;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.angular.JakartaServletBridge;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletConfig;

/**
 * Serves the web API at <code>/api</code>: a request of <code>/api/&lt;extension name&gt;/&lt;path tokens&gt;</code> goes to
 * the {@link WebAPIExtension} of that name, if the current user has the permission of the web API and the permission the
 * extension requires. <code>/api</code> itself lists the extensions the user can use as JSON. A ClientMessageException of a
 * handler is sent as JSON <code>{"message": ...}</code>, with the error status the handler has set or else 400.
 */
public class WebAPIServlet implements PluginServlet
{
    /** the request attribute with which Jetty reads multipart requests */
    private static final String MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/api";
    }

    @Override
    public void init( ServletConfig config )
    {
        // nothing to prepare
    }

    @Override
    public void destroy()
    {
        // nothing to release
    }

    @Override
    public void service( javax.servlet.http.HttpServletRequest javaxRequest, javax.servlet.http.HttpServletResponse javaxResponse ) throws IOException
    {
        String contentType = javaxRequest.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/form-data" ) && javaxRequest.getAttribute( MULTIPART_CONFIG ) == null )
        {
            javaxRequest.setAttribute( MULTIPART_CONFIG, new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        }
        HttpServletRequest request = JakartaServletBridge.wrap( javaxRequest );
        HttpServletResponse response = JakartaServletBridge.wrap( javaxResponse );
        checkAccess( WebAPIServerPlugin.PERMISSION_WEBAPI );

        List<String> pathTokens = new ArrayList<>();
        String pathInfo = request.getPathInfo();
        if( pathInfo != null )
        {
            for( String token : pathInfo.split( "/" ) )
            {
                if( !token.isEmpty() )
                {
                    pathTokens.add( token );
                }
            }
        }
        if( pathTokens.isEmpty() )
        {
            listExtensions( request, response );
            return;
        }
        WebAPIExtension extension = findExtension( pathTokens.get( 0 ) );
        if( extension == null )
        {
            ResponseWriter.notFound( response );
            return;
        }
        List<String> tokens = Collections.unmodifiableList( pathTokens.subList( 1, pathTokens.size() ) );
        checkAccess( extension.getRequiredPermission( request, tokens ) );
        try
        {
            extension.handleRequest( request, response, tokens );
        }
        catch( ClientMessageException e )
        {
            if( response.isCommitted() )
            {
                throw e;
            }
            if( response.getStatus() < 400 )
            {
                response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            }
            ResponseWriter.json( response, Collections.singletonMap( "message", e.getMessage() ) );
        }
    }

    /**
     * Throws if the current user lacks a permission.
     *
     * @param permission the permission, null if none is needed
     * @throws AccessDeniedException if the user lacks it
     */
    private static void checkAccess( Permission permission )
    {
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) )
        {
            throw new AccessDeniedException( permission );
        }
    }

    /**
     * Finds a registered extension.
     *
     * @param name the extension name
     * @return the extension, null if none has the name
     */
    private static WebAPIExtension findExtension( String name )
    {
        for( WebAPIExtension extension : ServerPluginManager.getInstance().get( WebAPIExtension.class ) )
        {
            if( name.equals( extension.getExtensionName() ) )
            {
                return extension;
            }
        }
        return null;
    }

    /**
     * Sends the extensions the current user has the permission for: name, display name, description and help page key of
     * each.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if writing fails
     */
    private static void listExtensions( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        List<Map<String, String>> list = new ArrayList<>();
        for( WebAPIExtension extension : ServerPluginManager.getInstance().get( WebAPIExtension.class ) )
        {
            Permission permission = extension.getRequiredPermission( request, Collections.emptyList() );
            if( permission == null || SystemPermissionChecker.checkAccess( permission ) )
            {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put( "name", extension.getExtensionName() );
                entry.put( "displayName", extension.extensionDisplayName() );
                entry.put( "description", extension.extensionDescription() );
                entry.put( "helpPageKey", extension.getHelpPageKey() );
                list.add( entry );
            }
        }
        ResponseWriter.json( response, list );
    }
}
