/*
 * Serves the current report of an open designer session as one base64 string. The session id is
 * checked first, and an unknown or expired id is reported as an expired session. The session's
 * exported bytes are then encoded for the JSON response.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignGetRptBytesRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignGetRptBytesResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Route {@code adhoc.freedesign.getrptbytes}. Returns the open Freedesign session's report as
 * base64-encoded {@code .rpt} bytes.
 *
 * @see com.inet.report.adhoc.designer.ReportDesignerSession#exportReport()
 */
public class FreedesignGetRptBytesHandler extends ServiceMethod<FreedesignGetRptBytesRequest, FreedesignGetRptBytesResponse> {

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.getrptbytes";
    }

    public FreedesignGetRptBytesResponse getRptBytes( @Nonnull HttpServletRequest req,
            @Nonnull HttpServletResponse res, @Nullable FreedesignGetRptBytesRequest requestData ) {
        // A null request, or a null or empty session id, is rejected before the manager is
        // consulted.
        if( requestData == null || requestData.getSessionId() == null || requestData.getSessionId().isEmpty() ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        ReportDesignerSession session;
        try {
            // IllegalArgumentException from the manager is how an unknown or expired session is
            // signalled; it is mapped to the session-expired message.
            session = DesignerSessionManager.getInstance().get( requestData.getSessionId() );
        } catch( IllegalArgumentException e ) {
            throw new ClientMessageException(
                    AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.sessionexpired" ) );
        }
        byte[] reportBytes = session.exportReport();
        // The basic base64 encoder produces a single line without line breaks. For example, 3
        // report bytes become 4 characters and 4 bytes become 8 characters with padding.
        return new FreedesignGetRptBytesResponse( Base64.getEncoder().encodeToString( reportBytes ) );
    }

    @Override
    public FreedesignGetRptBytesResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
            @Nullable FreedesignGetRptBytesRequest requestData ) throws IOException {
        // The framework entry point delegates unchanged to getRptBytes.
        return getRptBytes( req, res, requestData );
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
