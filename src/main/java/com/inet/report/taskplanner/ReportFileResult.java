/*
 * Presents a cached report rendering, identified by its cache key, both as a downloadable file
 * result and as a text result. The content is streamed from the report cache, and the size is the
 * total page size the cache reports for the key. The file name is the title plus an extension
 * derived from the export format. The text accessors read the same stream as the file content.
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
 * The file result for a {@link ReportJob}
 */
public class ReportFileResult extends CachedReportResult implements FileResult, TextResult {

    /**
     * The base name of the file, without an extension.
     */
    private final String title;

    /**
     * Create the result for the key.
     *
     * @param key the cache key
     * @param title the file title
     */
    public ReportFileResult(@Nonnull ReportCacheKey key, @Nonnull String title) {
        super(key);
        this.title = title;
    }

    @Nonnull
    @Override
    public List<ResultFlavor> getFlavors() {
        // Only the FILE flavor is reported, even though the class also implements TextResult.
        return Arrays.asList(ResultFlavor.FILE);
    }

    @Override
    public long getFileSize() throws ReportException {
        // The method name indicates that it may wait until the cache knows the total page size for
        // this key.
        return Cache.getCache().getTotalPageSizeAndWait(key);
    }

    @Nonnull
    @Override
    public InputStream getFileContent() throws ReportException {
        // Each call opens a new stream over the cached data for the key, passing 0 as the second
        // argument.
        return new ReportCacheInputStream(key, 0);
    }

    @Override
    public String getFileContentType() {
        return MimeTypes.getMimeType(key.getFormat());
    }

    @Nonnull
    @Override
    public String getFileName() {
        String format = key.getFormat();
        // Two format keys are mapped to other extensions. For example, the title "Sales" with
        // format "ps3" gives "Sales.ps", and format "data" gives "Sales.csv". Any other format is
        // used unchanged, so "pdf" gives "Sales.pdf".
        switch (format) {
            case "data":
                format = "csv";
                break;
            case "ps3":
                format = "ps";
                break;
            default:
                break;

        }
        return title+'.'+format;
    }

    @Override
    public String getText() throws IOException {
        // The content is decoded as UTF-8 whatever the export format is.
        return IOFunctions.readString(getTextContent(), StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getTextContent() throws IOException {
        // The ReportException is wrapped in an IOException so that it fits the signature that
        // TextResult declares.
        try {
            return getFileContent();
        } catch (ReportException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getTextContentType() throws Exception {
        return null;
    }
}
