package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.MarkDownChunks;
import com.inet.report.adhoc.server.ai.AdHocAiAssistant;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A request to get the conversation log of the current user.
 * 
 */
@JsonData
public class AiGetHistoryRequest
{

    private String clientId;

    /**
     * Do not remove
     */
    private AiGetHistoryRequest()
    {
    }

    /**
     * @return the clientId
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * The client model of a conversation message.
     */
    @JsonData
    public static class ConversationMessage
    {

        private boolean userinput;

        private String text;

        private boolean tool;

        /**
         * Add the messages of a conversation step to the list.
         * 
         * @param messages The list with message text chunks
         * @param step The conversation step infos
         */
        @SuppressWarnings("hiding")
        public static void appendTo(@Nonnull List<ConversationMessage> messages, @Nonnull ConversationStep step)
        {
            switch (step.getStepType())
            {
                case user:
                {
                    if (!StringFunctions.isEmpty(step.getText()))
                    {
                        ConversationMessage message = new ConversationMessage();
                        message.text = step.getText();
                        message.userinput = true;
                        messages.add(message);
                    }
                }
                    break;
                case assistant:
                    if (!StringFunctions.isEmpty(step.getText()))
                    {
                        ConversationMessage message = new ConversationMessage();
                        message.text = MarkDownChunks.CONVERTER.convert(step.getText());
                        messages.add(message);
                    }
                    step.calls((name, data) -> {
                        ConversationMessage message = new ConversationMessage();
                        message.text = AdHocAiAssistant.buildToolResponse(name, data);
                        message.tool = true;
                        messages.add(message);
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
