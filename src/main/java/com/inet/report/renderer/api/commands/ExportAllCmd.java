/*
 * Streams a report's whole rendered output from the cache: it resolves the key, locks it, waits up
 * to ten minutes (600000 ms) for the page count, rethrows any render failure, sets the content
 * type, then writes every page's bytes in order.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.SupplierWithException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends the whole exported document of a report from the cache, all its pages one after the other.
 */
public class ExportAllCmd implements ToClientCmd {

    /** The maximal time in milliseconds to wait for the rendering. */
    private static final int MAX_WAIT = 600000;

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( @Nonnull Cache cache, @Nullable HttpServletRequest request, @Nullable HttpServletResponse response, @Nonnull OutputStream outputStream,
                        @Nonnull SupplierWithException<ReportCacheKey> cacheKey, @Nonnull Properties params, @Nullable String contentType,
                        @Nullable PropertiesChecker reportSecurity ) throws Exception {
        // The key supplier runs before locking, so a failure here leaves nothing locked.
        ReportCacheKey key = cacheKey.get();
        cache.lock( key );
        try {
            int count = cache.getPageCountAndWait( key, MAX_WAIT );
            // An Exception cause is rethrown as is; any other Throwable becomes a ReportException
            // with its message, or "null" if it has none.
            Throwable failure = cache.getFailureCause( key );
            if( failure instanceof Exception ) {
                throw (Exception)failure;
            }
            if( failure != null ) {
                throw new ReportException( String.valueOf( failure.getMessage() ), 0 );
            }
            // An explicit contentType wins over the "content" property, which falls back to
            // application/octet-stream.
            if( response != null && !response.isCommitted() ) {
                response.setContentType( contentType != null ? contentType : params.getProperty( "content", "application/octet-stream" ) );
            }
            // Pages are numbered from 1; PageOutOfRangeException ends the loop early without
            // error.
            for( int i = 1; i <= count; i++ ) {
                try {
                    outputStream.write( cache.getPageAndWait( key, i, MAX_WAIT ) );
                } catch( PageOutOfRangeException e ) {
                    break;
                }
            }
            outputStream.flush();
        } finally {
            cache.unlock( key );
        }
    }
}
