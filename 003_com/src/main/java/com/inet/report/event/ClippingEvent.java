package com.inet.report.event;

import com.inet.report.Element;

import java.util.EventObject;

/**
 * This event will be fired, when a text element will clip
 *
 * @see Element
 * @noextend This class is not intended to be extended by clients.
 *
 */
public class ClippingEvent extends EventObject
{
    private static final long serialVersionUID = -3755281359435414958L;

    private Element           element;

    /**
     * Stays null when the one-argument constructor is used, as does clippedResult.
     */
    private Object            valueBeforeClip;

    private String            clippedResult;

    /**
     * @param source the source of the event.
     * @param valueBeforeClip value before clipping
     * @param clippedResult clipped result
     */
    public ClippingEvent(Object source, Object valueBeforeClip, String clippedResult)
    {
        this(source);
        // The source is cast to Element, so a source of another type throws ClassCastException;
        // the one-argument constructor already set the same field.
        this.element = (Element)source;
        this.valueBeforeClip = valueBeforeClip;
        this.clippedResult = clippedResult;
    }

    /**
     * @param source the source of the event.
     */
    public ClippingEvent(Object source)
    {
        super(source);
        // Passing a non-Element source fails here with ClassCastException; a null source is
        // rejected earlier by EventObject.
        this.element = (Element)source;
    }

    /**
     * returns the text element, which will or has clip.
     *
     * @return the text element, which will or has clip.
     */
    public Element getElement()
    {
        return element;
    }

    /**
     * @return value before clipping
     */
    public Object getValueBeforeClip()
    {
        return valueBeforeClip;
    }

    /**
     * @return clipped result
     */
    public String getClippedResult()
    {
        return clippedResult;
    }
}
