package com.inet.pdfc.rpc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * Verbosity of the results sent to the client, for transmission via JSON.
 */
@JsonData
@InternalApi
public enum ResultVerbosity {
    /** Simply sends the difference count with the done event. */
    differenceCount,

    /** Sends a list of differences for each page, but no images. */
    differencesList,

    /** Sends a final model for each page, including highlighted difference areas. */
    finalModel,

    /** Sends a model for each page, highlighting difference areas as far as known for the current results. */
    progressiveModel,
}
