/*
 * Writes a report or data file for a finished comparison into the Drive, in the format the client
 * chose. handleReportDrive checks the Drive permission and loads the persistence through
 * ExportBase, which rejects unknown comparisons and ones without a result. It then builds the
 * settings from the current user and fills an ExportSetting from the request.
 * ExportBase.exportPersistence writes the file. The call returns a ResponseData only when the
 * target already existed and overwriting was not requested.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DrivePermission;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;

/**
 * Exports a Report or data file to the drive
 * 
 */
public class ReportToDrive extends ExportBase<ReportToDrive.ReportData>
{
    /**
     * Request payload filled from JSON. guid, drivePath and overwrite come from ExportBaseData.
     */
    @JsonData
    public static class ReportData extends ExportBase.ExportBaseData
    {
        /**
         * Name of the report format, mapped by ExportSetting.ExportFormat.getReportFormat.
         */
        private String reportformat;

        /**
         * Base64 of a URL-encoded owner password, used only for the PDF report format.
         */
        private String password;

        private boolean adddetails;

        private boolean addprofile;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "report.drive";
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
     * 
     * @throws IOException if any case of an IOException
     */
    public ResponseData handleReportDrive( HttpServletRequest request, HttpServletResponse response, ReportData data )
            throws IOException
    {
        // ExportBase leaves the Drive permission check to each subclass, so it has to happen here
        // before anything is written.
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            throw new AccessDeniedException( DrivePermission.DRIVE_PERMISSION );
        }
        ComparePersistence persistence = loadPersistence( data.getGuid() );
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        // The report uses the current user's settings, not the comparison's. Without a logged-in
        // account the settings are created with a null ID.
        Settings settings = new UserSettingsImpl( currentAccount != null ? currentAccount.getID() : null );
        ExportSetting setting = new ExportSetting();
        ExportSetting.ExportFormat exportFormat = ExportSetting.ExportFormat.getReportFormat( data.reportformat );
        setting.setReportDetailed( data.adddetails );
        setting.setReportAppendSetting( data.addprofile );
        setting.setExportFormat( exportFormat );
        // The content type follows the chosen format's MIME type.
        response.setContentType( exportFormat.getMimeType() );
        if( exportFormat == ExportSetting.ExportFormat.REPORTPDF )
        {
            String password = data.password;
            if( password != null )
            {
                // Base64 is decoded first, then URL decoding runs. For example, "YSUyMGI=" becomes
                // "a%20b" and then "a b".
                setting.setOwnerPass( URLDecoder.decode( new String( Base64.getDecoder().decode( password ) ),
                                                         "UTF-8" ) );
            }
        }
        // Drive path resolution, the existence and overwrite handling and the actual writing all
        // happen in ExportBase.
        return exportPersistence( data, persistence, settings, setting );
    }

    @Override
    public ExportBase.ResponseData invoke( HttpServletRequest request, HttpServletResponse response, ReportData requestData )
            throws IOException
    {
        return handleReportDrive( request, response, requestData );
    }
}
