package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.report.exportwebui.api.data.ExportReportRequest;

/**
 * Class representing a JSON Model of an AdHoc report
 */
@JsonData
public class AdHocExportReportRequest extends ExportReportRequest<AdHocReportDescription>
{

    private AdHocReportDescription reportData;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private AdHocExportReportRequest()
    {
    }

    /**
     * @return the reportData
     */
    @Override
    public AdHocReportDescription getReportData()
    {
        return reportData;
    }
}
