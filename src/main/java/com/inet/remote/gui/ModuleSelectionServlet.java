/*
 * Answers GET and HEAD requests at the web application root with the modules the current user may
 * open, leaving out internal modules; any other HTTP method gets 405 and an Allow header. The list
 * is sent as a JSON object with the user's display name and one entry per module, or as an HTML
 * page of links, depending on whether the Accept header mentions JSON. The static isRoot decides
 * whether a request targets the root, and getAccessibleModules applies the same permission rule as
 * ModuleManager.isModuleAllowed. Both forms get no-cache headers and an exact content length, and
 * a HEAD request gets the headers without a body.
 */
package com.inet.remote.gui;

import com.inet.annotations.InternalApi;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The module selection of the web interface: lists the registered {@link IModule}s that the current user may open, as
 * JSON if the client accepts <code>application/json</code>, else as a plain HTML page with a link to each module.
 */
@InternalApi
public class ModuleSelectionServlet implements PluginServlet
{
    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPathSpec()
    {
        return "/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config )
    {
        // nothing to set up
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // nothing to release
    }

    /**
     * Whether a request is for the root of the web application, the path of the module selection.
     *
     * @param request the request
     * @return true for the root
     */
    static boolean isRoot( @Nonnull HttpServletRequest request )
    {
        String path = request.getRequestURI();
        String contextPath = request.getContextPath();
        if( path == null )
        {
            return false;
        }
        // The context path is cut first, so the URI "/app/" under the context "/app" leaves "/".
        if( contextPath != null && path.startsWith( contextPath ) )
        {
            path = path.substring( contextPath.length() );
        }
        String servletPath = request.getServletPath();
        // The servlet path is removed only when there is path info; without path info the rest
        // stays as it is, so "/start" is not taken as root.
        if( request.getPathInfo() != null && servletPath != null && path.startsWith( servletPath ) )
        {
            path = path.substring( servletPath.length() );
        }
        // Both the bare context path ("/app" leaves "") and a trailing slash ("/app/" leaves "/")
        // count as the root.
        return path.isEmpty() || path.equals( "/" );
    }

    /**
     * The modules that the current user may open and that are listed in the menu, in the order of their registration.
     *
     * @return the modules
     */
    @Nonnull
    static List<IModule> getAccessibleModules()
    {
        List<IModule> modules = new ArrayList<>();
        for( IModule module : ServerPluginManager.getInstance().get( IModule.class ) )
        {
            // Internal modules are skipped before any permission check, so they never appear, even
            // for users who may open them.
            if( module.isInternal() )
            {
                continue;
            }
            boolean allowed;
            // An Angular module decides its access itself, and its required permission is not
            // consulted.
            if( module instanceof AngularModule )
            {
                allowed = ((AngularModule)module).isAccessAllowed();
            }
            else
            {
                Permission permission = module.getRequiredPermission();
                // A module without a required permission is listed for everyone.
                allowed = permission == null || SystemPermissionChecker.checkAccess( permission );
            }
            if( allowed )
            {
                modules.add( module );
            }
        }
        return modules;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        String method = request.getMethod();
        // HEAD goes through the same steps as GET and builds the full body, so its headers match;
        // only the write at the end is left out.
        if( !"GET".equals( method ) && !"HEAD".equals( method ) )
        {
            response.setHeader( "Allow", "GET, HEAD" );
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        List<IModule> modules = getAccessibleModules();
        // Without a current user account the "user" key or paragraph is left out, and the list is
        // still sent.
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        String accept = request.getHeader( "Accept" );
        byte[] data;
        // This is a substring test, so "application/json, text/plain" selects JSON, while a
        // missing Accept header selects HTML.
        if( accept != null && accept.contains( "application/json" ) )
        {
            List<Map<String, Object>> list = new ArrayList<>();
            for( IModule module : modules )
            {
                // LinkedHashMap keeps the keys in the order name, description, path, type in the
                // JSON output.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "name", module.getName() );
                entry.put( "description", module.getDescription() );
                entry.put( "path", module.getPath() );
                // The type is written as the name of its enum constant.
                entry.put( "type", module.getType().name() );
                list.add( entry );
            }
            Map<String, Object> result = new LinkedHashMap<>();
            if( user != null )
            {
                result.put( "user", user.getDisplayName() );
            }
            result.put( "modules", list );
            data = new Json().toJson( result ).getBytes( StandardCharsets.UTF_8 );
            response.setContentType( "application/json; charset=utf-8" );
        }
        else
        {
            StringBuilder html = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Modules</title></head>\n<body>\n" );
            if( user != null )
            {
                html.append( "<p>" ).append( StringFunctions.encodeHTML( user.getDisplayName(), false ) ).append( "</p>\n" );
            }
            html.append( "<ul>\n" );
            // A null context path is treated as empty, so a module "/start" under "/app" links to
            // "/app/start/", and at the root to "/start/".
            String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
            for( IModule module : modules )
            {
                // the slash makes the module page the base of its relative script paths
                html.append( "<li><a href=\"" ).append( StringFunctions.encodeHTML( contextPath + module.getPath() + '/', false ) ).append( "\">" )
                    .append( StringFunctions.encodeHTML( module.getName(), false ) ).append( "</a>" );
                // A module without a description gets no dash after its name.
                if( module.getDescription() != null )
                {
                    html.append( " &ndash; " ).append( StringFunctions.encodeHTML( module.getDescription(), false ) );
                }
                html.append( "</li>\n" );
            }
            html.append( "</ul>\n</body></html>\n" );
            data = html.toString().getBytes( StandardCharsets.UTF_8 );
            response.setContentType( "text/html; charset=utf-8" );
        }
        response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
        // The length is taken from the UTF-8 bytes, not from the characters, so it is also right
        // for non-ASCII names.
        response.setContentLength( data.length );
        if( "GET".equals( method ) )
        {
            response.getOutputStream().write( data );
        }
    }
}
