/*
 * Offers a whole rendered document from the report cache as one file, named from the title and the
 * key's export format. Text access reads the same cache stream, but only subclasses that add the
 * TEXT flavor and a text content type expose it, as the job does for text and e-mail output.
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
 * Result for a rpt document.
 */
public class ReportDocumentResult extends CacheKeyResult implements FileResult, TextResult {

    private final String title;

    /**
     * Creates a new rpt document result.
     *
     * @param key the cache key with the document data
     * @param title the title of the document
     */
    public ReportDocumentResult( @Nonnull ReportCacheKey key, @Nonnull String title ) {
        super( key );
        this.title = title;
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
     * @throws ReportException
     */
    @Override
    public long getFileSize() throws ReportException {
        // Waits until the cache knows the total size of all pages.
        return Cache.getCache().getTotalPageSizeAndWait( key );
    }

    /**
     * {@inheritDoc}
     * @throws ReportException
     */
    @Override
    @Nonnull
    public InputStream getFileContent() throws ReportException {
        // Streams the cached pages from offset 0.
        return new ReportCacheInputStream( key, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentType() {
        return MimeTypes.getMimeType( key.getFormat() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getFileName() {
        // Maps cache formats to file extensions: "data" becomes "csv", "ps3" becomes "ps" and
        // "email" becomes "htm", so a title "Sales" with format "data" gives "Sales.csv"; other
        // formats are used as they are.
        String format = key.getFormat();
        switch( format ) {
        case "data":
            format = "csv";
            break;
        case "ps3":
            format = "ps";
            break;
        case "email":
            format = "htm";
            break;
        default:
        }
        return title + "." + format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText() throws IOException {
        // Reads the whole stream as one UTF-8 string.
        return IOFunctions.readString( getTextContent(), StandardCharsets.UTF_8 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getTextContent() throws IOException {
        // A ReportException is wrapped in an IOException to fit the text interface.
        try {
            return getFileContent();
        } catch( ReportException ex ) {
            throw new IOException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTextContentType() throws Exception {
        // No text type by default; subclasses supply one.
        return null;
    }
}
