package com.inet.report.event;

import com.inet.report.Element;

import java.util.EventObject;

/**
 * An event object that describes the clipping of the content of an element. It holds the element, the value before
 * clipping and the result of the clipping process.
 */
public class ClippingEvent extends EventObject {

    private static final long serialVersionUID = -3755281359435414958L;

    /**
     * The element that is affected by a clipping process.
     */
    private Element           element;

    /**
     * The value that is being clipped.
     */
    private Object            valueToBeClipped;

    /**
     * The result of the clipping process.
     */
    private String            valueAfterClipped;

    /**
     * The constructor for the clipping event.
     *
     * @param source the source of the event, normally the {@link Element} the clipping event belongs to
     * @param valueBeforeClipped the value which should be clipped
     * @param valueAfterClipped the result of the clipping process
     */
    public ClippingEvent(Object source, Object valueBeforeClipped, String valueAfterClipped) {
        // The source must be an Element, otherwise the cast throws ClassCastException. EventObject
        // rejects a null source with IllegalArgumentException.
        this(source);
        this.element = (Element)source;
        this.valueToBeClipped = valueBeforeClipped;
        this.valueAfterClipped = valueAfterClipped;
    }

    /**
     * The constructor for the clipping event.
     *
     * @param source the source of the event, normally the {@link Element} the clipping event belongs to
     */
    public ClippingEvent(Object source) {
        // The source is stored both as the event source and as the typed element. A non-Element
        // source fails here.
        super(source);
        this.element = (Element)source;
    }

    /**
     * @return the element
     */
    public Element getElement() {
        return element;
    }

    /**
     * @return the content that will be clipped
     */
    public Object getValueBeforeClip() {
        return valueToBeClipped;
    }

    /**
     * Return the result of the clipping process for the given element's content.
     *
     * @return the result of the clipping process
     */
    public String getClippedResult() {
        return valueAfterClipped;
    }

}
