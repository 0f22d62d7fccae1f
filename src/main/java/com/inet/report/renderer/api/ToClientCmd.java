package com.inet.report.renderer.api;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.util.SupplierWithException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A command that sends the data of a report from the report cache to the client, e.g. the whole exported document.
 */
public interface ToClientCmd {

    /**
     * Answers a request with the data of the report.
     *
     * @param cache the report cache
     * @param request the request, null if the data goes to a stream only
     * @param response the response, null if the data goes to a stream only
     * @param outputStream the stream for the data
     * @param cacheKey creates or finds the key of the report in the cache
     * @param params the request properties
     * @param contentType the content type of the data, null for the "content" property
     * @param reportSecurity the checker of the report properties, can be null
     * @throws Exception if the report fails or the data can not be sent
     */
    void handle( @Nonnull Cache cache, @Nullable HttpServletRequest request, @Nullable HttpServletResponse response, @Nonnull OutputStream outputStream,
                 @Nonnull SupplierWithException<ReportCacheKey> cacheKey, @Nonnull Properties params, @Nullable String contentType,
                 @Nullable PropertiesChecker reportSecurity ) throws Exception;

    /**
     * Returns the data that {@link #handle} would send, without a request, e.g. for the result of a scheduled job.
     *
     * @param cache the report cache
     * @param cacheKey creates or finds the key of the report in the cache
     * @param params the report properties
     * @param contentType the content type of the data, null for the "content" property
     * @param reportSecurity the checker of the report properties, can be null
     * @return the data
     * @throws Exception if the report fails
     */
    default InputStream contentStream( @Nonnull Cache cache, @Nonnull SupplierWithException<ReportCacheKey> cacheKey, @Nonnull Properties params,
                                       @Nullable String contentType, @Nullable PropertiesChecker reportSecurity ) throws Exception {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        handle( cache, null, null, out, cacheKey, params, contentType, reportSecurity );
        return new ByteArrayInputStream( out.toByteArray() );
    }
}
