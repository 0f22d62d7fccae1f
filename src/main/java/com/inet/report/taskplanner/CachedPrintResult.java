package com.inet.report.taskplanner;

import com.inet.report.CacheRenderData;
import com.inet.report.ReportException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.taskplanner.server.api.result.PrintResult;
import com.inet.viewer.PrinterJobProgress;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Result for printing a cached report.
 */
public class CachedPrintResult extends CachedReportResult implements PrintResult {

    /**
     * Created in updateAttributes; print depends on that call having happened first.
     */
    private PrinterJobProgress printerJobProgress;

    /**
     * Creates a new print result using the provided key.
     *
     * @param key the key to use
     */
    public CachedPrintResult( ReportCacheKey key ) {
        super( key );
    }

    /**
     * Create a new {@link PrinterJobProgress} for the provided job and initialize the print request attributes.
     */
    @Override
    public void updateAttributes( @Nonnull PrinterJob printer, @Nonnull PrintRequestAttributeSet awtAttr ) {
        // Overrides the key lookup so rendering reads the already cached report instead of
        // building a new key from the empty properties.
        CacheRenderData data = new CacheRenderData( new Properties(), null, null ) {

            @Override
            protected ReportCacheKey getKey( Properties props ) throws ReportException {
                return key;
            }
        };
        printerJobProgress = new PrinterJobProgress( null, printer, awtAttr, data );
        printerJobProgress.initPrintRequestAttributes();
    }

    /**
     * Prints the requested page with the {@link PrinterJobProgress}.
     */
    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) throws PrinterException {
        return printerJobProgress.print( graphics, pageFormat, pageIndex );
    }
}
