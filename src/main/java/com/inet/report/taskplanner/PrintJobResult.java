/*
 * Prints a cached report through a supplied PrinterJob by delegating page rendering to a
 * PrinterJobProgress. updateAttributes must run before print, because it creates the progress
 * object that print forwards every page to.
 */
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
 * {@link Result} that prints a report directly with a specified {@link PrinterJob}.
 */
public class PrintJobResult extends ReportCacheResult implements PrintResult {

    private PrinterJobProgress progress;

    /**
     * @param cacheKey the cache key that the job should be printed
     */
    public PrintJobResult(ReportCacheKey cacheKey) {
        super(cacheKey);
    }

    @Override
    public void updateAttributes(@Nonnull PrinterJob job, @Nonnull PrintRequestAttributeSet attributes) {
        // The anonymous CacheRenderData has empty properties, and its key lookup always returns
        // this result's cache key. The printer therefore reads pages from that cached rendering
        // whatever properties it is asked about.
        CacheRenderData renderData = new CacheRenderData(new Properties(), null, null) {

            @Override
            protected ReportCacheKey getKey(Properties properties) throws ReportException {
                return PrintJobResult.this.cacheKey;
            }
        };

        progress = new PrinterJobProgress(null, job, attributes, renderData);
        // Runs the progress object's attribute setup at once, on the attribute set passed in.
        progress.initPrintRequestAttributes();
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Returns whatever Printable result code the progress object produces for this page index.
        return progress.print(graphics, pageFormat, pageIndex);
    }
}
