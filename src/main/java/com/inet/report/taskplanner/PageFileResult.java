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
 * Page result, represents a page of the result.
 */
class PageFileResult extends CacheKeyResult implements FileResult {

    private String fileName;
    private int pageIndex;
    private int offset;
    private int length;

    /**
     * Creates a page result for a file in the cache pages data.
     *
     * @param key the key that represents the result. It contains all information how the data was generated or displayed
     * @param fileName the relative file path with file name in the new result
     * @param pageIndex the page index in the cache
     * @param offset the offset of this file in the page data
     * @param length the length of this file in the page data, or a negative value for the whole page
     */
    PageFileResult( @Nonnull ReportCacheKey key, @Nonnull String fileName, int pageIndex, int offset, int length ) {
        super( key );
        this.fileName = fileName;
        this.pageIndex = pageIndex;
        this.offset = offset;
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getFileName() {
        return fileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.FILE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFileSize() {
        // A negative length means the file is the whole page; it is fetched once and then cached
        // in the field.
        if ( length < 0 ) {
            // length not known yet, take it from the whole page
            try {
                length = Cache.getCache().getPageAndWait( key, pageIndex ).length;
            } catch( Exception e ) {
                // Rethrows the checked exception unchanged, since this method declares none.
                ErrorCode.throwAny( e );
            }
        }
        return length;
    }

    /**
     * {@inheritDoc}
     * @throws ReportException
     */
    @Override
    @Nonnull
    public InputStream getFileContent() throws ReportException {
        byte[] data = Cache.getCache().getPageAndWait( key, pageIndex );
        if ( length < 0 ) {
            length = data.length;
        }
        // Serves only the slice from offset of this file's length out of the shared page data.
        return new FastByteArrayInputStream( data, offset, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentType() throws IOException {
        // The content type follows the file name's extension.
        return MimeTypes.getMimeType( fileName );
    }
}
