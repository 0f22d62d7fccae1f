package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;

/**
 * ButtonStates class
 * Manages the two states of a button field.
 * The button may be toggled between On and Off states.
 * <p>
 */

public class ButtonStates {

    /**
     * on state
     */
    private AppearanceStream onState;

    /**
     * off state
     */
    private AppearanceStream offState;

    /**
     * @return the on state stream
     */
    public AppearanceStream getOnState()
    {
        // Null until set. CheckBox and InteractiveMeasures create the stream on first paint and
        // reuse it afterwards, so one stream can serve several widgets.
        return onState;
    }
    /**
     * @param onState the stream to describe and paint the on state.
     */
    public void setOnState(AppearanceStream onState)
    {
        this.onState = onState;
    }
    /**
     * @return the off state stream.
     */
    public AppearanceStream getOffState()
    {
        return offState;
    }
    /**
     * @param offState the stream to describe and paint the off state of the button.
     */
    public void setOffState(AppearanceStream offState)
    {
        this.offState = offState;
    }


}
