/*
 * Answers a report load in one of two shapes. The first public constructor fills the report
 * description and the migration flag, and the second fills a freedesign session ID and an initial
 * render instead. The fields of the unused shape stay null or false.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.designer.ReportRenderingUpdate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class LoadReportDataResponse
{
    private String id;
    private String filename;
    @Nullable
    private String filepath;
    private AdHocReportDescription report;
    private boolean migrated;
    /**
     * Set only by the freedesign constructor, which requires both this ID and the initial render
     * to be non-null.
     */
    @Nullable
    private String freedesignSessionId;
    @Nullable
    private ReportRenderingUpdate freedesignInitialRender;

    /**
     * Leaves every field at its default value.
     */
    private LoadReportDataResponse()
    {
    }

    public LoadReportDataResponse(String id, String filename, @Nullable String filepath, AdHocReportDescription report, boolean migrated)
    {
        this.id = id;
        this.filename = filename;
        this.filepath = filepath;
        this.report = report;
        this.migrated = migrated;
    }

    public LoadReportDataResponse(String id, String filename, @Nullable String filepath, @Nonnull String freedesignSessionId, @Nonnull ReportRenderingUpdate freedesignInitialRender)
    {
        this.id = id;
        this.filename = filename;
        this.filepath = filepath;
        this.freedesignSessionId = freedesignSessionId;
        this.freedesignInitialRender = freedesignInitialRender;
    }
}
