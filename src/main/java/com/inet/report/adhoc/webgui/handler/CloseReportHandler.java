package com.inet.report.adhoc.webgui.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.server.ai.AdHocAiAssistant;
import com.inet.report.adhoc.webgui.AdHocServlet;
import com.inet.report.adhoc.webgui.handler.data.CloseReportRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Releases what the server holds for the report of a client when the client closes it: the client leaves its free
 * designer session (the session ends with its last client) and its AI assistant is cancelled.
 */
public class CloseReportHandler extends ServiceMethod<CloseReportRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.closereport";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Unbinds the client from its designer session and cancels its AI requests.
     *
     * @param req the current request
     * @param resp the current response
     * @param param the client
     * @return null
     * @throws IOException never by this method
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, CloseReportRequest param ) throws IOException {
        String clientId = param == null ? null : param.getClientId();
        if( StringFunctions.isEmpty( clientId ) ) {
            throw new ClientMessageException( "The id of the client is missing." );
        }
        if( !AdHocServerPlugin.isFreedesignerDisabled() ) {
            DesignerSessionManager.getInstance().unregisterClient( clientId );
        }
        if( AdHocServlet.aiPluginLoaded ) {
            AdHocAiAssistant.cancelSession( req, clientId );
        }
        return null;
    }
}
