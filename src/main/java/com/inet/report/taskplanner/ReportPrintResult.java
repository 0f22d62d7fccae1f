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
 * Print result that prints the report data of a cache key with the viewer's print classes.
 */
public class ReportPrintResult extends CacheKeyResult implements PrintResult {

    private PrinterJobProgress printerJobProgress;

    /**
     * Creates a new entry with the cache key that knows the report config.
     *
     * @param key the cache key with information about the report
     */
    public ReportPrintResult( ReportCacheKey key ) {
        super( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAttributes( @Nonnull PrinterJob job, @Nonnull PrintRequestAttributeSet attributeSet ) {
        // The render data ignores its properties and always uses this result's key, so printing
        // reads the already rendered cache entry.
        CacheRenderData renderData = new CacheRenderData( new Properties(), null, null ) {
            @Override
            protected ReportCacheKey getKey( Properties props ) throws ReportException {
                return ReportPrintResult.this.key;
            }
        };
        // Must be called before print, which relies on the progress object created here.
        printerJobProgress = new PrinterJobProgress( null, job, attributeSet, renderData );
        printerJobProgress.initPrintRequestAttributes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) throws PrinterException {
        return printerJobProgress.print( graphics, pageFormat, pageIndex );
    }
}
