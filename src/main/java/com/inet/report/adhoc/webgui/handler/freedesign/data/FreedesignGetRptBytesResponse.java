package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Response with Base64 encoded rpt bytes.
 */
@JsonData
public class FreedesignGetRptBytesResponse {

    /**
     * Holds the rpt bytes already encoded as Base64, so they fit into a JSON string.
     */
    @Nonnull
    private String rptBase64;

    /**
     * Private no-argument constructor, kept for deserialization.
     */
    private FreedesignGetRptBytesResponse() {
    }

    /**
     * Create response.
     *
     * @param rptBase64 rpt bytes as Base64
     */
    public FreedesignGetRptBytesResponse(@Nonnull String rptBase64) {
        this.rptBase64 = rptBase64;
    }

    /**
     * Get the rpt bytes as Base64.
     *
     * @return Base64 encoded rpt
     */
    @Nonnull
    public String getRptBase64() {
        return rptBase64;
    }
}
