/*
 * Supplies fixed default answers to the WriterCapabilities queries, so a writer's capabilities
 * class overrides only the answers that differ. Most methods return constant flags and keep no
 * state. getBorderThickness delegates to BorderUtils, and getFontLayout asks the shared font cache
 * found through FontCacheLocator. createTextChunkSplitter builds a new splitter on every call.
 */
package com.inet.report.renderer.doc;

import com.inet.report.BorderUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontCacheLocator;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Default implementation of the {@link WriterCapabilities} interface.
 * Sub-classes should override the functions whose default values
 * do not fit their writer.
 */
public abstract class AbstractWriterCapabilities implements WriterCapabilities {

    @Override
    public boolean ignoreCrosstabGridLineWidth() {
        return false;
    }

    @Override
    public boolean supportMSO() {
    	return true;
    }

    @Override
    public int getBorderThickness(int lineWidth, boolean applyForShadow) {
    	// The bottom border height is used as the thickness for any side.
    	return BorderUtils.getBottomBorderHeight(lineWidth, applyForShadow);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSinglePage() {
        return false;
    }

    @Override
    public FontLayout getFontLayout(String fontName, int fontFlags, int fontSize, String userStatus) throws ReportException {
        // The font name, flags and size pass through unchanged and userStatus is ignored. The two
        // trailing flags are always false and true.
        return FontCacheLocator.get().getFontCache().getFontLayout(fontName, fontFlags, fontSize, false, true);
    }

    @Override
    public boolean needRowHeights() {
        return false;
    }

    @Override
    public boolean needsColumnWidths() {
        return false;
    }

    @Override
    public boolean isSupportsGroupTree() {
        return true;
    }

    @Override
    public  boolean writeLicenseWaterMarkBeforePage() {
    	// by default the water mark is written after the page
    	return false;
    }

    @Override
    public boolean needAbsoluteHyperlink() {
        return true;
    }

    @Override
    public NormalizeType getReportNormalizeType() {
        return NormalizeType.None;
    }

    @Override
    public boolean usesFractionalMetricsForHTML() {
        return true;
    }

    @Override
    public boolean processRightAlignedFromRight() {
        return true;
    }

    @Override
    public boolean isSupportsSignature() {
        return false;
    }

    @Override
    public boolean isSupportsFormField() {
        return false;
    }

    @Override
    public int getHeight( int h, int lineCount, String[] styles, FontContext context ) {
        // Returns 0 for any height, line count, styles or context.
        return 0;
    }

    @Override
    @Nonnull
    public TextChunkSplitter createTextChunkSplitter() {
        // Returns a new splitter each time, built with false and two null arguments, so callers
        // never share one instance.
        return new TextChunkSplitter( false, null, null );
    }

    @Override
    public boolean useGlyphIdAsCharCode() {
        return false;
    }

    /**
     * @return null by default
     */
    @Override
    public FontMetrics getFontMetrics( Font font ) {
        // Callers must handle the null result themselves.
        return null;
    }

    @Override
    public boolean supportsGraphics2D() {
        return true;
    }
}
