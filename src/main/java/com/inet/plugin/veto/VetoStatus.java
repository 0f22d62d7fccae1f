package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * @see VetoPower
 */
@InternalApi
public class VetoStatus
{
    /**
     * current progress
     */
    private int progress;

    /**
     * current message
     */
    private String message;

    /**
     * hrefs for message
     */
    private List<String> hrefs;

    /**
     * Create a new status instance.
     *
     * @param message the message of the status.
     * @param progress the progress of the status.
     */
    public VetoStatus( String message, int progress )
    {
        this.message = message;
        this.progress = progress;
    }
    
    /**
     * Sets the hrefs for the message
     * @param hrefs the hrefs
     */
    public void setHrefs( List<String> hrefs )
    {
        this.hrefs = hrefs;
    }

    /**
     * Get the status message.
     *
     * @return the message of the status
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Get the current progress.
     *
     * @return the progress of the current veto
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * Get the hrefs for this status message.
     *
     * @return the hrefs of the status
     */
    public List<String> getHrefs()
    {
        return hrefs;
    }
}
