/*
 * Serves one page of a cached report rendering, or a byte range of it given by offset and size, as
 * a task planner file result. Page bytes are read from the cache with getPageAndWait on each call
 * rather than held in memory. A negative size is replaced by the page's full length on the first
 * call to getFileSize or getFileContent, and later calls reuse that value.
 */
package com.inet.report.taskplanner;

import com.inet.error.ErrorCode;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link Result} for the server task planner system
 */
class CachePageFileResult extends ReportCacheResult implements FileResult {

    private String fileName;

    private int pageIndex;

    private int offset;

    private int size;

    CachePageFileResult( @Nonnull ReportCacheKey cacheKey, @Nonnull String fileName, int pageIndex, int offset, int size ) {
        super( cacheKey );
        this.fileName = fileName;
        this.pageIndex = pageIndex;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public @Nonnull String getFileName() {
        return fileName;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public long getFileSize() {
        // Example: size -1 with a 2048-byte page sets size to 2048; the page is fetched here only
        // for sizing, and getFileContent fetches it again for the stream.
        if (size < 0) {
            try {
                size = Cache.getCache().getPageAndWait( cacheKey, pageIndex ).length;
            } catch (Exception e1) {
                // Cache failures are rethrown, so the caller gets the exception rather than a
                // size.
                ErrorCode.throwAny( e1 );
            }
        }
        return size;
    }

    @Override
    public @Nonnull InputStream getFileContent() throws ReportException {
        byte[] data = Cache.getCache().getPageAndWait( cacheKey, pageIndex );
        if (size < 0) {
            size = data.length;
        }
        // The stream covers size bytes starting at offset within the page bytes.
        return new FastByteArrayInputStream(data, offset, size);
    }

    @Override
    public String getFileContentType() throws IOException {
        // The MIME type comes from the file name given to the constructor, not from the page data.
        return MimeTypes.getMimeType(fileName);
    }
}
