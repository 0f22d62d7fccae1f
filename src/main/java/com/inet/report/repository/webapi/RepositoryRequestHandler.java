/*
 * Web API handler that answers a repository path with JSON. A path that ends in a folder lists the
 * folder's subfolders and resources, and a path whose last segment names a resource returns that
 * single entry. handle delegates to browseRepository, which first requires an active repository
 * and repository browser permission, and only then walks the path from the root. The static
 * register method adds the handler to the "reporting" WebAPIExtension when that extension is
 * available.
 */
package com.inet.report.repository.webapi;

import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler that provides the RestAPI for the reporting repository
 *
 */
public class RepositoryRequestHandler extends RequestHandlerBase<Void, Void>
{
    /**
     * Registration of webapi
     */
    public RepositoryRequestHandler()
    {
        // Registers the handler under the name "repository" with RequestHandlerBase.
        super( "repository" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.reporting.repository";
    }
    
    /**
     * Request to get a entry from the repository
     *
     * @param request HttpRequest
     * @param response HttpResponse
     * @param notUsed No content used
     * @param pathParameter The path to the data, relative to the repository root
     * @param isWriteRequest false
     * @throws IOException if we could not write in the response
     * @throws ClientMessageException ClientMessageException
     * @throws AccessDeniedException AccessDeniedException
     */
    public void browseRepository( HttpServletRequest request, HttpServletResponse response, Void notUsed,
                                     List<String> pathParameter, boolean isWriteRequest)
            throws IOException
    {
        RepositoryManager rm = RepositoryManager.getInstance();
        Repository repository = rm.getActiveRepository();
        if( repository == null )
        {
            throw new ClientMessageException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "repositoryDisabled" ) );
        }
        // The current user needs any permission of the repository browser module; otherwise the
        // request fails before any path is read.
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(), RepositoryServerPlugin.MODULE_REPOSITORYBROWSER ) )
        {
            throw new AccessDeniedException( RepositoryServerPlugin.MODULE_REPOSITORYBROWSER );
        }

        CCFolder parent = repository.getRoot();
        // Works on a copy so that pathParameter stays whole for the error message below.
        List<String> copyPathParameter = new ArrayList<>( pathParameter );
        // An empty path lists the root. For ["a", "b", "x.rpt"], a and b descend as folders; x.rpt
        // is not a folder and is the last segment, so its resource entry is written. A folder wins
        // over a resource with the same name.
        while( parent != null && !copyPathParameter.isEmpty() )
        {
            String section = copyPathParameter.remove( 0 );
           CCFolder sub = parent.getFolder( section );
           if( sub != null )
           {
               parent = sub;
           }
           else
           {
               if(copyPathParameter.size() > 0)
               {
                   // Setting parent to null also ends the while loop, so the not-exist error below
                   // is thrown.
                   parent = null; // a folder in the middle of the path does not exist
                   break;
               }
               CCResource resource = parent.getResource( section );
               if (resource != null) {
                   ResponseWriter.json( response, ReportingRepositoryEntry.from( resource ) );
                   return;
               }
               parent = null; // the last segment names neither a folder nor a resource
           }
        }
        if( parent == null )
        {
            throw new ClientMessageException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.webapi.resource.notexist", String.join("/", pathParameter) ) );
        }

        // Folder entries are listed first, then resource entries, each in the order the parent
        // returns them.
        List<ReportingRepositoryEntry> repositoryEntries = new ArrayList<>();
        List<CCFolder> folders = parent.getFolders();
        for( CCFolder folder : folders )
        {
            repositoryEntries.add( ReportingRepositoryEntry.from( folder ) );
        }
        List<CCResource> files = parent.getResources();
        for( CCResource file : files )
        {
            repositoryEntries.add( ReportingRepositoryEntry.from( file ) );
        }
        ResponseWriter.json( response, repositoryEntries );
    }

    /**
     * Register requesthandler.
     *
     * @param pluginManager {@link ServerPluginManager}
     */
    public static void register(ServerPluginManager pluginManager)
    {
        WebAPIExtension webAPIExtension = null;
        try
        {
            webAPIExtension = pluginManager.getSingleInstanceByName( WebAPIExtension.class, "reporting", false);
        }
        catch( IllegalArgumentException | IllegalStateException ex )
        {
            // ignore web api not available
        }
        if(webAPIExtension != null)
        {
            webAPIExtension.registerRequestHandler( new RepositoryRequestHandler() );
        }
    }

    @Override
    public Object handle( HttpServletRequest req, HttpServletResponse response, Object notUsed, List<String> pathParameter, boolean isWriteRequest )
            throws IOException
    {
        // Writes its response directly, so handle always returns null.
        browseRepository(req, response, (Void)notUsed, pathParameter, isWriteRequest);
        return null;
    }

}
