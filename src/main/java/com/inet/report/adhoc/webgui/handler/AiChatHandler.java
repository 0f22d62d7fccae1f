package com.inet.report.adhoc.webgui.handler;

import com.inet.plugin.ai.api.ConversationStep;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.ai.AdHocAiAssistant;
import com.inet.report.adhoc.webgui.handler.data.AiGetHistoryRequest;
import com.inet.report.adhoc.webgui.handler.data.AiGetHistoryResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Loads the chat of a client with the AI assistant: the conversation history of its running assistant.
 */
public class AiChatHandler extends ServiceMethod<AiGetHistoryRequest, AiGetHistoryResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.ai.gethistory";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Returns the messages of the conversation, an empty list if the client has no assistant.
     *
     * @param request the current request
     * @param response the current response
     * @param param the request with the client id
     * @return the messages of the chat
     * @throws IOException never by this method
     */
    @Override
    public AiGetHistoryResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, AiGetHistoryRequest param ) throws IOException {
        List<ConversationStep> history = AdHocAiAssistant.getHistory( request, param.getClientId() );
        List<AiGetHistoryRequest.ConversationMessage> messages = new ArrayList<>();
        if( history != null ) {
            for( ConversationStep step : history ) {
                AiGetHistoryRequest.ConversationMessage.appendTo( messages, step );
            }
        }
        return new AiGetHistoryResponse( messages );
    }
}
