package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DrivePermission;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;

/**
 * Exports a document to the drive
 * 
 */
public class ExportToDrive extends ExportBase<ExportToDrive.ExportData>
{
    /**
     * Request fields are bound by name from the JSON body, so renaming them changes the client
     * protocol.
     */
    @JsonData
    public static class ExportData extends ExportBase.ExportBaseData
    {
        private String paperformat;

        private String documents;

        private String password;

        private int paperwidth;

        private int paperheight;

        private boolean headerandfooter;

        private boolean scalepage;

        private boolean hidewithoutdiffs;

        private boolean comments;

        private boolean outlinemarker;

        private boolean fontembedding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "export.drive";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Handles the {@link #getMethodName()} result request
     * 
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param data the data send with the request
     * @return the {@link ResponseData} if the target file already exists, {@code null} otherwise
     * @throws IOException if any case of an IOException
     */
    public ResponseData handleExportDrive( HttpServletRequest request, HttpServletResponse response, ExportData data )
            throws IOException
    {
        // Enforces the drive permission that ExportBase requires of its subclasses, before any
        // persistence is loaded or written.
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            throw new AccessDeniedException( DrivePermission.DRIVE_PERMISSION );
        }
        ComparePersistence persistence = loadPersistence( data.getGuid() );
        // These flags change the settings object taken from the stored result, so the chosen
        // options apply to the comparison's own settings, not a copy made here.
        final Settings settings = persistence.getResult().getSettings();
        settings.setEnabled( data.headerandfooter, Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER );
        settings.setEnabled( data.scalepage, Settings.EXPORT.SCALETOPAGEHEIGHT );
        settings.setEnabled( data.hidewithoutdiffs, Settings.OPTION.ONLYPAGESWITHDIFFS );
        settings.setEnabled( data.comments, Settings.EXPORT.COMMENTS );
        settings.setEnabled( data.outlinemarker, Settings.METAOPTION.ALLOUTLINEMARKER );
        ExportSetting setting = new ExportSetting();
        // "auto" sizes each page from the document and forces scaling to page height on,
        // overriding the scalepage flag set above; any other value uses the explicit width and
        // height.
        if( "auto".equals( data.paperformat ) )
        {
            setting.setPageFormat( ExportSetting.PageFormat.AUTO );
            settings.setEnabled( true, Settings.EXPORT.AUTOPAGESSIZE, Settings.EXPORT.SCALETOPAGEHEIGHT );
        }
        else
        {
            setting.setPaperWidth( data.paperwidth );
            setting.setPaperHeight( data.paperheight );
            settings.setEnabled( false, Settings.EXPORT.AUTOPAGESSIZE );
        }

        setting.setExportPage( ExportSetting.ExportPage.getValue( data.documents ) );
        response.setContentType( "application/pdf" );
        setting.setExportFormat( ExportSetting.ExportFormat.PDF );

        // The password arrives Base64 encoded on top of URL encoding, so it is decoded in that
        // order; a missing password leaves the export without an owner password.
        String password = data.password;
        if( password != null )
        {
            setting.setOwnerPass(
                                 URLDecoder.decode( new String( Base64.getDecoder().decode( password ) ), "UTF-8" ) );
        }
        setting.setReplaceSystemFonts( data.fontembedding );

        return exportPersistence( data, persistence, settings, setting );
    }

    @Override
    public ExportBase.ResponseData invoke( HttpServletRequest request, HttpServletResponse response, ExportData requestData )
            throws IOException
    {
        return handleExportDrive( request, response, requestData );
    }
}
