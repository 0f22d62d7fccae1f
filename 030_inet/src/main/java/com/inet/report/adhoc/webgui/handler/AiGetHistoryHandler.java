package com.inet.report.adhoc.webgui.handler;

import com.inet.plugin.ai.api.ConversationStep;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.ai.AdHocAiSession;
import com.inet.report.adhoc.webgui.handler.data.AiGetHistoryRequest;
import com.inet.report.adhoc.webgui.handler.data.AiGetHistoryResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Loads the conversation history for a given client session.
 */
public class AiGetHistoryHandler extends ServiceMethod<AiGetHistoryRequest, AiGetHistoryResponse> {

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
     * {@inheritDoc}
     */
    @Override
    public AiGetHistoryResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, AiGetHistoryRequest param) throws IOException {
        return loadHistory(request, response, (AiGetHistoryRequest)param);
    }

    /**
     * Load all conversation history.
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param param the request data that is received from the client
     * @return the response data that will be send to the client
     * @throws IOException in case of an error loading the history
     */
    public AiGetHistoryResponse loadHistory( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                             AiGetHistoryRequest param ) throws IOException {
        // History is looked up per request and clientId, and may be null when nothing is stored.
        List<ConversationStep> history = AdHocAiSession.getHistory(request, param.getClientId());
        List<AiGetHistoryRequest.ConversationMessage> serializableHistory = new ArrayList<>();
        // A null history is answered with an empty list rather than null.
        if(history != null) {
            for(ConversationStep step : history) {
                // appendTo adds to the list itself, converting each step into serializable
                // messages.
                AiGetHistoryRequest.ConversationMessage.appendTo(serializableHistory, step);
            }
        }
        return new AiGetHistoryResponse(serializableHistory);
    }
}
