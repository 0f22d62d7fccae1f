package com.inet.report.adhoc.webgui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.ai.AdHocAiAssistant;
import com.inet.report.adhoc.webgui.handler.data.AiResetInputRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Resets the AI assistant of a client: drops its pending prompts and cancels its running request, so the next input
 * starts a new conversation.
 */
public class AiAssistantHandler extends ServiceMethod<AiResetInputRequest, Void> {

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
     * Cancels the assistant of the client given by the request.
     *
     * @param request the current request
     * @param response the current response
     * @param param the request with the client id
     * @return null
     * @throws IOException never by this method
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, AiResetInputRequest param ) throws IOException {
        AdHocAiAssistant.cancelSession( request, param.getClientId() );
        return null;
    }
}
