package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * Progress listener for documents.<br/>
 * This listener is called during the load of pages from a {@link Document}.
 *
 */
@InternalApi
public interface DocumentProgressListener {

    /**
     * Called when a progress is done.
     *
     * @param progress
     *            value from 0 - init to 1 - complete
     */
    void progress( double progress );
}
