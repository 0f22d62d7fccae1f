/*
 * Exports the report of a designer session and writes the bytes to a Drive path, creating a new
 * entry or replacing the content of an existing file entry. Unlike the websocket events, an
 * unknown session here is reported as a thrown client message, not as a pushed event. The response
 * carries the id, name and path of the entry that received the data.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.EncodingFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.handler.data.SaveFileInDriveResponse;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignSaveInDriveRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Serializes the report of the given designer session and stores it in the Drive.
 */
public class FreedesignSaveInDriveService
        extends ServiceMethod<FreedesignSaveInDriveRequest, SaveFileInDriveResponse> {

    /**
     * Save the designer session document in the Drive.
     *
     * @param request  the http servlet request
     * @param response the http servlet response
     * @param param    the provided session id and target path
     * @return the drive entry of the saved report file
     * @throws IOException if the report cannot be stored
     */
    public SaveFileInDriveResponse saveInDrive(@Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response,
                                               @Nullable FreedesignSaveInDriveRequest param) throws IOException {
        // A missing session id and a missing path are reported with different messages, so the
        // client can tell the two errors apart.
        if (param == null
                || param.getSessionId() == null
                || param.getSessionId().isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        if (param.getPath() == null || param.getPath().isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.savepathrequired"));
        }
        final ReportDesignerSession session;
        // The session manager signals an unknown session id with IllegalArgumentException, which
        // is mapped to the session-expired message.
        try {
            session = DesignerSessionManager.getInstance().get(param.getSessionId());
        } catch (IllegalArgumentException e) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.sessionexpired"));
        }

        String drivePath = param.getPath();
        // A path in "drive:" form loses its six-character prefix, and the rest is
        // URL-path-decoded; for example "drive:/Reports/x" becomes "/Reports/x".
        if (drivePath.startsWith("drive:")) { //$NON-NLS-1$
            drivePath = EncodingFunctions.decodeUrlPath(drivePath.substring(6));
        }

        // The report is exported before the target is resolved, so a failing export leaves the
        // Drive untouched.
        byte[] reportData = session.exportReport();
        try (FastByteArrayInputStream in = new FastByteArrayInputStream(reportData)) {
            // An unresolved path creates a new entry; an existing entry with a Content feature has
            // its data replaced in place, so it keeps its id. Any other entry is rejected.
            DriveEntry driveEntry = Drive.getInstance().resolve(drivePath);
            if (driveEntry == null) {
                driveEntry = Drive.getInstance().createOrReplace(drivePath, in);
            } else if (driveEntry.hasFeature(Content.class)) {
                Content contentFeature = driveEntry.getFeature(Content.class);
                if (contentFeature != null) {
                    contentFeature.setInputStream(in, null);
                }
            } else {
                throw new ClientMessageException(RendererHelper.messages.getMsg("err.drive.isfolder"));
            }

            // Catches the case where createOrReplace produced no entry.
            if (driveEntry == null) {
                throw new ClientMessageException(RendererHelper.messages.getMsg("err.drive.notsaveable"));
            }
            return new SaveFileInDriveResponse(driveEntry.getID(), driveEntry.getName(), driveEntry.getPath());
        }
    }

    /**
     * Returns the service-method name to register for report design sessions.
     *
     * @return the service-method name
     */
    @Override
    public String getMethodName() {
        return "adhoc.freedesign.saveindrive";
    }

    /**
     * Returns the service-method type.
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public SaveFileInDriveResponse invoke(@Nonnull HttpServletRequest request,
                         @Nonnull HttpServletResponse response,
                         @Nullable FreedesignSaveInDriveRequest parameter) throws IOException {

        // The framework calls this override; it only forwards to saveInDrive.
        return saveInDrive(request,
                           response,
                           parameter);
    }
}
