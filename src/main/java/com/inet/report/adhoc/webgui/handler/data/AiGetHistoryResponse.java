package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The response for {@link AiGetHistoryRequest}
 */
@JsonData
public class AiGetHistoryResponse
{

    private List<AiGetHistoryRequest.ConversationMessage> messages;

    /**
     * Creates a new instance
     * 
     * @param list the list of messages, not null
     */
    public AiGetHistoryResponse(List<AiGetHistoryRequest.ConversationMessage> list)
    {
        messages = list;
    }

}
