package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data for a get async value service method call.
 */
@JsonData
public class GetAsyncValueRequestData extends AbstractPostRequestData {

    /**
     * Key and filter default to empty so that reads of absent fields never see null; the handler
     * calls filter.isEmpty().
     */
    private String key = "";

    private String filter = "";

    /**
     * Defaults to 0 when omitted, which makes the returned block empty.
     */
    private int blocksize;

    /**
     * Offset into the full value list where the next block starts.
     */
    private int currentsize;

    /**
     * @return the configured key, which wants the dynamic values.
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the current filter for the select box.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the current blocksize, which will be set by the client.
     */
    public int getBlocksize() {
        return blocksize;
    }

    /**
     * @return the current size of resolved values for the key, which are already in the client.
     */
    public int getCurrentsize() {
        return currentsize;
    }
}
