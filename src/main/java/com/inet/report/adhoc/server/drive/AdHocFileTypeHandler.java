/*
 * Marks drive entries whose names end in "adhoc" as Ad Hoc reports and supplies their metadata.
 * getFileTypeHandler returns a handler per entry that loads metadata lazily on first use and
 * caches it. The handler reads the entry content as a JSON AdHocReport and takes its title from
 * the page header. No thumbnail and no file-specific diff are provided.
 */
package com.inet.report.adhoc.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.report.BaseUtils;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AdHocFileTypeHandler implements DriveFileTypeHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName() {
        return "handler.adhoc";
    }

    @Override
    public boolean acceptFileTyp(@Nonnull DriveEntry entry) {
        // The suffix is matched exactly, so an entry is accepted only when its suffix equals
        // "adhoc".
        String fileType = DriveFileTypeHandler.getSuffix(entry.getName());
        switch (fileType) {
            case "adhoc":
                return true;
            default:
                return false;
        }
    }

    /**
     * Null values and the empty string are left out. A non-String value never equals "" and is
     * always stored.
     */
    private static void putMetaIfPresent(@Nonnull Map<MetaKey<?>, Object> metaDataMap, @Nonnull MetaKey<?> key, @Nullable Object value) {
        if (value != null && !"".equals(value)) {
            metaDataMap.put(key, value);
        }
    }

    @Override
    @Nonnull
    public FileTypeDriveEntryHandler getFileTypeHandler(@Nonnull PersistenceEntry contentEntry, @Nonnull DriveEntry entry) {
        return new FileTypeDriveEntryHandler() {

            // Null until the first successful load. After that it is reused, so the content stream
            // is read at most once per handler once loading succeeds.
            private Map<MetaKey<?>, Object> metaDataMap;

            private String textForSearch;

            // Returns true once the map exists. If opening the content stream throws, the map
            // stays null and false is returned, so the next call tries again. Parse errors inside
            // do not count as failures: the map then just holds the file type.
            private boolean ensureMetaLoaded() {
                if (metaDataMap != null) {
                    return true;
                }

                // sets metaDataMap if possible
                try (InputStream in = contentEntry.getInputStream()) {
                    metaDataMap = new HashMap<>();
                    // The file type is stored before any parsing, so it is present even when the
                    // content is missing or unreadable.
                    putMetaIfPresent(metaDataMap, MetaData.FILETYPE, "adhoc");

                    // stream may be null
                    if (in != null) {
                        // enrich the metaDataMap with some additional infos
                        try {
                            // load the report as a json
                            AdHocReport reportData = new Json().fromJson(in, AdHocReport.class);
                            AdHocDefinition pageHeader = reportData.getPageHeader();
                            // grab title and set as title for the map
                            if (pageHeader != null) {
                                // A title property that is not a String throws ClassCastException
                                // here. The inner catch below handles it, and the title is simply
                                // not set.
                                String reportTitle = (String) pageHeader.getProperties().get(PageHeaderRendererFactory.titleKey);
                                if (!StringFunctions.isEmpty(reportTitle)) {
                                    putMetaIfPresent(metaDataMap, MetaData.TITLE, reportTitle);
                                }
                            }
                        } catch (Throwable t) {
                            // Invalid JSON or an unexpected report structure is ignored, except
                            // for debug output, and the metadata keeps only what was stored before
                            // the failure.
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug(t);
                            }
                        }
                    }
                    return true;
                } catch (Throwable t) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(t);
                    }
                }
                return false;
            }

            @Override
            @Nullable
            public String getTextForSearch() {
                if (ensureMetaLoaded()) {
                    return textForSearch;
                }
                return null;
            }

            @Override
            @Nullable
            public Map<MetaKey<?>, Object> getMetaData() {
                if (ensureMetaLoaded()) {
                    return metaDataMap;
                }
                return null;
            }
        };
    }

    @Override
    @Nullable
    public PreviewGenerator.ImagePreview getThumbnail(@Nonnull DriveEntry entry, @Nonnull Thumbnail.Size size, boolean exactSize) throws IOException {
        return null;
    }

    @Override
    @Nullable
    public Object getFileSpecificDiff(@Nonnull DriveEntry original, @Nonnull DriveEntry changed) {
        return null;
    }

}
