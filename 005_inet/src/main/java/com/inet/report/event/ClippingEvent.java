package com.inet.report.event;

import com.inet.annotations.PublicApi;
import com.inet.report.Element;

import java.util.EventObject;

/**
 * Event for an Element whose value has to be clipped.
 *
 */
@PublicApi
public class ClippingEvent extends EventObject {

    private Element element;

    private Object valueBeforeClip;

    private String clippedResult;

    /**
     * Create a new event.
     *
     * @param source set as source
     * @param value the value that will be clipped
     * @param clippedText the (already) clipped text
     */
    public ClippingEvent( Object source, Object value, String clippedText ) {
        // Chaining makes EventObject reject a null source with IllegalArgumentException.
        this( source );
        element = (Element)source;
        valueBeforeClip = value;
        clippedResult = clippedText;
    }

    /**
     * Create a new event.
     *
     * @param source set as source
     */
    public ClippingEvent( Object source ) {
        super( source );
        // A source that is not an Element fails here with ClassCastException.
        element = (Element)source;
    }

    /**
     * @return the element that is clipped
     */
    public Element getElement() {
        return element;
    }

    /**
     * @return the value that will be clipped
     */
    public Object getValueBeforeClip() {
        return valueBeforeClip;
    }

    /**
     * @return the clipped result
     */
    public String getClippedResult() {
        return clippedResult;
    }
}
