/*
 * Builds an export file name for a stored comparison given by its GUID. If persistence exists,
 * FileNameUtil combines the optional filename with the "first.name" and "second.name" metadata;
 * otherwise, or on IOException, the filename prefix plus the GUID is used.
 */
package com.inet.pdfc.taskplanner.utils;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.util.FileNameUtil;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExportFileNames {
    @Nonnull
    public static String getExportFilename(@Nonnull GUID guid, @Nullable String filename, @Nullable String extension) {
        // Both paths reuse this suffix: extension "pdf" gives ".pdf", and null adds nothing.
        String ext = extension != null ? "." + extension : "";
        try {
            ComparePersistence persistence =
                    AbstractComparisonJob.getPersistenceFactory().getPersistence(guid);
            if (persistence != null) {
                Properties metaData = persistence.getMetaData();
                return FileNameUtil
                        .createExportFilename(filename, metaData.getProperty("first.name"),
                                metaData.getProperty("second.name")) + ext;
            }
        } catch (IOException e) {
            // fall back to a name built from the GUID
        }
        // For example, filename "report" gives "report_" + GUID + ext, and a null filename gives
        // the GUID alone.
        return (filename != null ? filename + "_" : "") + guid.toString() + ext;
    }
}
