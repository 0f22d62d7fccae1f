package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Websocket message if the current comparison is finished
 *
 */
@JsonData
public class ComparisonFinished
{

    /**
     * Carries no fields; the event type itself is the message.
     */
    public ComparisonFinished()
    {
    }
}
