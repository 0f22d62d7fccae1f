/*
 * Exposes a complete cached report rendering as a file and also as text. The file name is the base
 * name plus an extension taken from the cache key's export format. The size is the total of all
 * cached pages, and the content is streamed from the cache starting at page 0. The text view reads
 * that same stream as UTF-8 and wraps a ReportException in an IOException.
 */
package com.inet.report.taskplanner;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheInputStream;
import com.inet.report.cache.ReportCacheKey;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link Result} for the server task planner system
 */
public class ReportCacheFileResult extends ReportCacheResult implements FileResult, TextResult {

    private final String baseName;

    /**
     * @param cacheKey the cache key
     * @param baseName the base name without extension
     */
    public ReportCacheFileResult(@Nonnull ReportCacheKey cacheKey, @Nonnull String baseName) {
        super(cacheKey);
        this.baseName = baseName;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors() {
        return Arrays.asList(ResultFlavor.FILE);
    }

    @Override
    public long getFileSize() throws ReportException {
        // Asks the cache for the summed size of all pages, waiting for them as the method name
        // states.
        return Cache.getCache().getTotalPageSizeAndWait(cacheKey);
    }

    @Override
    public @Nonnull InputStream getFileContent() throws ReportException {
        // Page index 0 makes the stream start at the first cached page.
        return new ReportCacheInputStream(cacheKey, 0);
    }

    @Override
    public String getFileContentType() {
        // Uses the raw format string, not the remapped extension from getFileName, so "data",
        // "email" and "ps3" are looked up under those keys.
        return MimeTypes.getMimeType(cacheKey.getFormat());
    }

    @Override
    public @Nonnull String getFileName() {
        String format = cacheKey.getFormat();
        // Some format keys are not usable extensions and are mapped. For example, base name
        // "sales" with format "data" gives "sales.csv", "email" gives ".html" and "ps3" gives
        // ".ps"; any other format is used as is.
        switch (format) {
        case "data":
            format = "csv";
            break;
        case "email":
            format = "html";
            break;
        case "ps3":
            format = "ps";
            break;
        default:
            break;
        }
        return baseName + "." + format;
    }

    @Override
    public String getText() throws IOException {
        // Reads the whole rendering into memory and decodes it as UTF-8.
        return IOFunctions.readString(getTextContent(), StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getTextContent() throws IOException {
        try {
            return getFileContent();
        } catch (ReportException e1) {
            // Converts the checked ReportException into an IOException to fit the TextResult
            // signature.
            throw new IOException(e1);
        }
    }

    @Override
    public String getTextContentType() throws Exception {
        // No text content type is reported for this result.
        return null;
    }
}
