/*
 * Static helpers for a Datasource and an Engine. Name resolution and parsing hand the work to the
 * engine's table registry or to the datasource's database. The two image methods form one cycle:
 * backupImages detaches the blob image maps of a report and each of its subreports into copies
 * keyed by report id, and restoreImages merges them back into the same tree. Both calls resolve a
 * subreport engine to its parent, so the keys line up whichever engine is passed.
 */
package com.inet.report;

import com.inet.report.encode.BlobImage;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatasourceUtils {
    public static String resolveTableName(Datasource datasource, String str) throws ReportException {
        if (datasource == null) {
            throw new IllegalArgumentException("Parameter 'datasource' is null.");
        }
        if (str == null) {
            throw new IllegalArgumentException("Parameter 'tableName' is null.");
        }
        return datasource.getEngine().getDatabaseTables().resolveName(str, datasource.getDatabase());
    }

    public static String[] parseSourceName(Datasource datasource, String str) {
        return datasource.resolveDatabase(false).parseSourceName(str);
    }

    /**
     * Moves the images of the main report and all its subreports into a map keyed by report id (0 for the main report).
     */
    public static Map<Integer, Map<String, BlobImage>> backupImages(Engine str) {
        if (str == null) {
            return null;
        }
        try {
            Engine engine = str;
            if (str.isSubEngine()) {
                engine = str.getParent();
            }
            Map<Integer, Map<String, BlobImage>> hashMap = new HashMap<>();
            Map<String, BlobImage> images = engine.getCurrentContext().getBlobImages();
            // The copy is taken before clear(), since the live map is emptied right after and the
            // backup must keep its entries.
            hashMap.put(0, new HashMap(images));
            images.clear();
            int n = 0;
            while (true) {
                int i = n;
                if (i < engine.getSubReportCount()) {
                    Engine subReport = engine.getSubReport(i);
                    Map<String, BlobImage> subImages = subReport.getCurrentContext().getBlobImages();
                    hashMap.put(Integer.valueOf(subReport.getReportID()), new HashMap(subImages));
                    subImages.clear();
                    n = i + 1;
                } else {
                    return hashMap;
                }
            }
        } catch (ReportException e) {
            if (BaseUtils.isError()) {
                BaseUtils.error(e);
            }
            return null;
        }
    }

    public static void restoreImages(Engine engine, Map<Integer, Map<String, BlobImage>> map) throws ReportException {
        if (map == null || engine == null) {
            return;
        }
        Engine engine2 = engine;
        if (engine.isSubEngine()) {
            engine2 = engine.getParent();
        }
        // putAll merges rather than replaces, so images added since the backup remain and keys
        // present in both get the backed-up image.
        engine2.getCurrentContext().getBlobImages().putAll(map.get(0));
        int n = 0;
        while (true) {
            int i = n;
            if (i < engine2.getSubReportCount()) {
                Engine subReport = engine2.getSubReport(i);
                Map<String, BlobImage> map2 = map.get(Integer.valueOf(subReport.getReportID()));
                // A subreport without an entry in the map, such as one whose id was not seen at
                // backup time, keeps its current images.
                if (map2 != null) {
                    subReport.getCurrentContext().getBlobImages().putAll(map2);
                }
                n = i + 1;
            } else {
                return;
            }
        }
    }

    /**
     * Maps type code 1 to index 0, 2 to 2, 3 to 3 and anything else to -1; z picks getTypeValue
     * instead of getType as the source of the code.
     */
    public static int getSourceTypeIndex(TableSource tableSource, boolean z) throws SQLException, ReportException {
        int result = -1;
        switch (z ? tableSource.getTypeValue() : tableSource.getType()) {
            case 1:
                result = 0;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
        }
        return result;
    }
}
