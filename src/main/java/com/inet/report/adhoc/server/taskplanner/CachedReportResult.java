/*
 * Wraps an export already stored in the report cache as a task planner result. The cache key's
 * format sets the file extension and MIME type, and decides whether the result is also offered as
 * text (csv, xml, json, txt). Every content read opens a new ReportCacheInputStream from offset 0.
 * cleanup deletes the cache entry and only logs a failure instead of throwing.
 */
package com.inet.report.adhoc.server.taskplanner;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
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
import javax.annotation.Nullable;

/**
 * Export result that is backed by a report cache file
 */
public class CachedReportResult implements FileResult, TextResult
{

    @Nonnull
    private ReportCacheKey cacheKey;

    @Nonnull
    private String baseName;

    /**
     * True only for the text formats listed in the constructor. It controls the flavors and
     * whether the text accessors return real content.
     */
    private boolean textual;

    /**
     * @param cacheKey cache key of the report result in the report cache
     * @param baseName The base name of the file without an extension.
     */
    public CachedReportResult(@Nonnull ReportCacheKey cacheKey, @Nonnull String baseName)
    {
        this.cacheKey = cacheKey;
        this.baseName = baseName;
        // The string switch matches exactly, so a format written as "CSV" would be treated as
        // non-text.
        switch (cacheKey.getFormat())
        {
            case "csv":
            case "xml":
            case "json":
            case "txt":
                textual = true;
                break;
            default:
                textual = false;
        }
    }

    @Override
    public String getText() throws IOException
    {
        if (textual)
        {
            try (InputStream content = getTextContent())
            {
                // The stream is closed after reading, and the bytes are decoded as UTF-8.
                return IOFunctions.readString(content, StandardCharsets.UTF_8);
            }
        }
        // Non-text formats return an empty string rather than null.
        return "";
    }

    @Override
    public InputStream getTextContent() throws IOException
    {
        if (textual)
        {
            return getFileContent();
        }
        // empty stream for non-textual formats
        return new FastByteArrayInputStream(new byte[0]);
    }

    @Override
    public @Nonnull InputStream getFileContent() throws IOException
    {
        // Offset 0 starts each new stream at the first byte of the cached result.
        return new ReportCacheInputStream(cacheKey, 0); // read from the beginning
    }

    @Override
    public String getTextContentType() throws Exception
    {
        // The MIME type is derived from the file name, so it follows the format extension, for
        // example "report.csv".
        return MimeTypes.getMimeType(getFileName());
    }

    @Override
    public @Nullable String getFileContentType() throws Exception
    {
        return getTextContentType();
    }

    @Override
    public List<ResultFlavor> getFlavors()
    {
        if (textual)
        {
            return Arrays.asList(ResultFlavor.TEXT, ResultFlavor.FILE);
        }
        return Arrays.asList(ResultFlavor.FILE);
    }

    @Override
    public long getFileSize() throws Exception
    {
        // The size is the cache's total page size for the key, not a count of bytes read from the
        // stream.
        return Cache.getCache().getTotalPageSizeAndWait(cacheKey);
    }

    @Override
    public @Nonnull String getFileName()
    {
        // For example, baseName "sales" and format "pdf" give "sales.pdf".
        return baseName + '.' + cacheKey.getFormat();
    }

    @Override
    public void cleanup() throws Exception
    {
        try
        {
            Cache.getCache().delete(cacheKey);
        }
        catch (Throwable e)
        {
            // Throwable is caught so that a failed deletion never propagates out of cleanup. The
            // key is logged to identify the entry that remains.
            AdHocJobFactory.logger.warn("Error while deleting report from cache: " + cacheKey);
            AdHocJobFactory.logger.warn(e);
        }
    }

}
