package com.inet.report.adhoc.server.migration;

import com.inet.id.GUID;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;

import java.io.InputStream;

/**
 * Reads an old Ad Hoc xml file.
 *
 */
public class ReportMigrator {

    /**
     * Reads an ad hoc xml file and returns an Ad Hoc report.
     *
     * @param xml the xml content.
     * @return a Ad Hoc report
     */
    public static AdHocReport convert(InputStream xml) {
        ReportPageMigrator migrator = new ReportPageMigrator(xml);
        // create report with ID
        AdHocDefinition repDef = new AdHocDefinition(GUID.generateNew(), "pageheader", migrator.getPageHeaderProperties());

        return new AdHocReport(migrator.getTheme(), migrator.getLayout(), migrator.isLandscape(), repDef, migrator.getPages());
    }
}
