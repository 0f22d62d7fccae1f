package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.repository.RepositoryServerPlugin;

import java.io.IOException;
import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Control the HTML output. This is done by angular in this case so this servlet only add the description and angular file
 * path to the page.
 */
public class RepositoryBrowserServlet extends AngularApplicationServlet
{
    /**
     * Initialize.
     * 
     * @param path the path to the module.
     */
    public RepositoryBrowserServlet( String path )
    {
        super( path );
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path,
                           HashMap<String, String> parameter ) throws IOException
    {
        // in case the path is not the base path send no information
        if( path != null && !path.trim().isEmpty() && !path.trim().equals( "/" ) )
        {
            return;
        }

        ModuleMetaData metaData = new ModuleMetaData( getPath(),
                                                      getClass().getResource( "/com/inet/remote/gui/modules/repositorybrowser/moduleembedder.html" ) );
        metaData.setName( RepositoryServerPlugin.MODULE_MSG.getMsg( "gui.label.moduletitle" ) );
        metaData.addJsPath( "repositorybrowsermodule.js" );
        AngularContentService.serveTemplate( req, resp, null, metaData );
    }

}
