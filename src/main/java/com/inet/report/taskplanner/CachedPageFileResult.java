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
 * A {@link FileResult} using a cache page to get the file content.
 */
class CachedPageFileResult extends CachedReportResult implements FileResult {

    /**
     * A file result backed by a slice of one cached page, read again from the cache on each
     * access.
     */
    private String name;

    private int pageIndex;

    private int offset;

    /**
     * A negative value means the whole page; it is replaced by the real page length the first time
     * the page is read.
     */
    private int length;

    /**
     * Creates a result using the information inside the cache.
     *
     * @param key       cache key
     * @param name      name of the file
     * @param pageIndex index of the cache page with the data
     * @param offset    offset into the cache page
     * @param length    length of the file, use -1 to calculate the length of the cache page
     */
    CachedPageFileResult( @Nonnull ReportCacheKey key, @Nonnull String name, int pageIndex, int offset, int length ) {
        super( key );
        this.name = name;
        this.pageIndex = pageIndex;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public @Nonnull String getFileName() {
        return name;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public long getFileSize() {
        if( length < 0 ) {
            try {
                length = Cache.getCache().getPageAndWait( key, pageIndex ).length;
            } catch( Exception e ) {
                // Rethrows the checked exception without declaring it, because getFileSize
                // declares none.
                ErrorCode.throwAny( e );
            }
        }
        return length;
    }

    @Override
    public @Nonnull InputStream getFileContent() throws ReportException {
        byte[] pageBytes = Cache.getCache().getPageAndWait( key, pageIndex );
        if( length < 0 ) {
            length = pageBytes.length;
        }
        // Offset and length select this file's bytes inside a page that may hold several files.
        return new FastByteArrayInputStream( pageBytes, offset, length );
    }


    @Override
    public String getFileContentType() throws IOException {
        return MimeTypes.getMimeType( name );
    }

}
