package com.inet.report.event;

import com.inet.report.Engine;

import java.util.EventListener;

/**
 * A listener that is told when the content of an element does not fit into the element and is clipped. Register it
 * with {@link Engine#addClippingListener(ClippingListener)}.
 */
public interface ClippingListener extends EventListener {

    /**
     * Is called when the value of an element was clipped while the text was laid out.
     *
     * @param event the event with the element, the value before and the text after clipping
     */
    void clippingOnElement( ClippingEvent event );

}
