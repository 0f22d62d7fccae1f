/*
 * Exports a stored configuration as a text download. It first checks that a user is logged in and
 * holds the configuration permission. It then writes the configuration identified by scope and
 * name into a byte buffer and returns those bytes as the body of a text file named after the
 * configuration. Unlike the other handlers, it uses the global ConfigurationManager rather than
 * one chosen by servlet path.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.DownloadServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.ExportConfigurationRequestData;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for the Export Action
 */
public class ConfigExportHandler extends DownloadServiceMethod<ExportConfigurationRequestData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] invokeDownload( HttpServletRequest req, HttpServletResponse response, ExportConfigurationRequestData requestData )
        throws IOException
    {
        // Anonymous callers are refused before the permission check, which then names the missing
        // permission in its exception.
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            throw new AccessDeniedException();
        }

        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
        {
            throw new AccessDeniedException( Permission.CONFIGURATION );
        }
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        Configuration config = configManager.get( requestData.getConfigScope(), requestData.getConfigName() );
        if( config == null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationDoesNotExists" ) );
        }

        try
        {
            // Double quotes are dropped because the name goes into the Content-Disposition header,
            // e.g. my"conf becomes myconf.properties.
            String escapedName = (config.getName() + ".properties").replace( "\"", "" );
            // The header is set before the export runs, so it is in place when the returned bytes
            // are sent.
            ServletUtils.setContentDisposition( response, escapedName, false );

            FastByteArrayOutputStream content = new FastByteArrayOutputStream();
            // The whole export is buffered in memory and returned as one array.
            configManager.exportToStream( requestData.getConfigScope(), requestData.getConfigName(), content );

            return content.toByteArray();
        }
        catch( Throwable t )
        {
            // Any failure while naming or exporting becomes a client message that carries the
            // cause's text.
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeExported", t.getMessage() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType()
    {
        return "text/plain; charset=utf-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "config_exportaction";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }
}
