package com.inet.report.renderer.base;

/**
 * A listener to get updates from {@link ListenerRegistry#addListener(UpdateListener)}.
 */
public interface UpdateListener
{

    /**
     * called if the progress of the registry was updated.
     *
     * @param progress the progress
     */
    public void onUpdate( int progress );

}
