package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.exportwebui.api.data.ExportReportRequest;

/**
 * The request description for the export of a freedesign session report.
 *
 */
@JsonData
public class FreedesignExportReportRequest extends ExportReportRequest<FreedesignExportReportData> {

    /**
     * Overrides the generic report data of ExportReportRequest with the freedesign-specific type,
     * filled from JSON.
     */
    private FreedesignExportReportData reportData;

    private FreedesignExportReportRequest() {
    }

    @Override
    public FreedesignExportReportData getReportData() {
        return reportData;
    }
}
