/*
 * Adapts the crosstab HTML layout to the report document-writer framework. User properties go to
 * both the base writer and the layout, the engine draws into the layout returned by getLayout, and
 * endDocument adds the HTML the layout has collected as one page. The layout and capabilities are
 * created with the writer and the same objects are returned on every call.
 */
package com.inet.report.adhoc.server.renderer.crosstab.layouter;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Document Layout for Crosstab HTML
 */
public class CrosstabDocumentWriter extends AbstractDocumentWriter
{
    private final @Nonnull CrosstabHtmlLayout layout = new CrosstabHtmlLayout();
    private final @Nonnull CrosstabWriterCapabilities capabilities = new CrosstabWriterCapabilities();

    @Override
    public void setUserProperties( @Nullable Properties props )
    {
        super.setUserProperties( props );
        // The layout reads its header counts, summary options, alignments and shared cell counter
        // from these properties.
        layout.setUserProperties( props );
    }

    @Override
    public void endDocument() throws ReportException
    {
        super.endDocument();

        // The whole crosstab becomes a single page, matching isSinglePage in the capabilities.
        byte[] bs = layout.getHtmlBytes();
        getPages().addPage( bs );
    }

    @Override
    public @Nonnull Layout getLayout()
    {
        return layout;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities()
    {
        return capabilities;
    }
}
