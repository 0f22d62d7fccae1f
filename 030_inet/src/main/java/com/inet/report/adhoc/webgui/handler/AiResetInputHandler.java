package com.inet.report.adhoc.webgui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.ai.AdHocAiSession;
import com.inet.report.adhoc.webgui.handler.data.AiResetInputRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Resets all input of the current AI request.
 */
public class AiResetInputHandler extends ServiceMethod<AiResetInputRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.ai.resetinput";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, AiResetInputRequest param) throws IOException {
        return resetInput(request, response, (AiResetInputRequest)param);
    }

    /**
     * Cancels the AI session of the given client.
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param param the request data that is received from the client
     * @return null
     * @throws IOException in case of an error parsing or sending the request data
     */
    public Void resetInput( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                            AiResetInputRequest param ) throws IOException {
        String clientId = param.getClientId();
        // The session for this request and clientId is cancelled, which drops whatever input is
        // pending for that client.
        AdHocAiSession.cancelSession(request, clientId);

        // The HTTP response carries nothing.
        return null;
    }
}
