/*
 * Writes an export of a stored comparison straight into the HTTP response for the "report" service
 * method. invoke delegates to exportReport, which reads the comparison id and options from request
 * parameters, fetches the comparison from the PersistenceFactory plugin and fills an
 * ExportSetting. With the preview flag set, only a PNG preview image is written. Otherwise the
 * response gets a download file name and the full export in the requested format.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.server.model.ExportSetting.ExportFormat;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Handler for generation of the report.
 */
public class ReportHandler extends ServiceMethod<Void, Void>
{
    @Override
    public String getMethodName()
    {
        return "report";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * Generates an export of the requested comparison.
     *
     * @param request  the original HTTP servlet request for the GET request
     * @param response the original HTTP servlet response
     * @param rawData  the body data of the GET request
     * @return null, because the export is written to the given servlet response as content
     * @throws IOException if any exception occurs
     */
    public Void exportReport( HttpServletRequest request, HttpServletResponse response, Void rawData ) throws IOException
    {
        GUID id;
        try
        {
            id = GUID.valueOf( request.getParameter( "guid" ) );
        }
        catch( IllegalArgumentException e )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDinvalid );
        }

        if( id == null )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, "<none>" );
        }
        // Boolean.parseBoolean yields false for a missing parameter, so the full export is the
        // default.
        boolean isPreview = Boolean.parseBoolean( request.getParameter( "preview" ) );
        ComparePersistence persistence =
            ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ).getPersistence( id );
        if( persistence == null )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, id );
        }
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user account the user settings get a null id.
        UserSettingsImpl userSettings = new UserSettingsImpl( currentUser != null ? currentUser.getID() : null );
        ExportSetting setting = new ExportSetting();

        ExportFormat format = ExportFormat.getReportFormat( request.getParameter( "reportformat" ) );
        setting.setReportDetailed( Boolean.parseBoolean( request.getParameter( "adddetails" ) ) );
        setting.setReportAppendSetting( Boolean.parseBoolean( request.getParameter( "addprofile" ) ) );
        setting.setExportFormat( format );
        // The format's MIME type is replaced by image/png in the preview branch.
        response.setContentType( format.getMimeType() );

        if( isPreview )
        {
            response.setContentType( "image/png" );
            Preview preview = PluginManager.getSingleInstance( Preview.class );
            try
            {
                // Returning here skips the content disposition and exportComparePersistence; any
                // exception from rendering or writing the image becomes a reportError.
                ImageIO.write( preview.getPreview( persistence.getResult(), false ), "png", response.getOutputStream() );
            }
            catch( Exception e )
            {
                throw new ComparisonException( ComparisonErrorCode.reportError, e );
            }
            return null;
        }
        else
        {
            if( format == ExportFormat.REPORTPDF )
            {
                // Only PDF reports take an owner password, sent as Base64 of a URL-encoded string:
                // "YSUyMGI=" decodes to "a%20b", which URL-decoding as UTF-8 turns into "a b".
                String password = request.getParameter( "password" );
                if( password != null )
                {
                    byte[] passwordData = Base64.getDecoder().decode( password );
                    password = new String( passwordData );
                    setting.setOwnerPass( URLDecoder.decode( password, "UTF-8" ) );
                }
            }

            ServletUtils.setContentDisposition( response, ServerUtil.getFileName( persistence, format.getFileSuffix() ),
                                                false );
        }

        // The export goes directly to the response stream, so the content type and disposition
        // must be set before this call.
        ServerUtil.exportComparePersistence( persistence, response.getOutputStream(), setting, userSettings );
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void rawData )
        throws IOException
    {
        return exportReport( request, response, rawData );
    }

}
