package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * The freedesign specific export data.
 *
 */
@JsonData
public class FreedesignExportReportData {

    /**
     * Only deserialization sets this; the private constructor leaves it unset.
     */
    @Nonnull
    private String sessionId;

    private FreedesignExportReportData() {
    }

    /**
     * Get the session id.
     *
     * @return session id
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

}
