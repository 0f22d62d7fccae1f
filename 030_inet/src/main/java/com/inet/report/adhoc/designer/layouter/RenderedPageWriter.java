/*
 * Turns the renderer's page stream into JSON pages for the designer. The renderer draws each page
 * into the RenderedPageLayouter returned by getLayout. Page setup and page starts go to the base
 * class first and then to the layouter. On each endPage, the layouter's finished RenderedPage is
 * serialized with Json, encoded as UTF-8 and appended to the inherited page list. Measuring rules
 * come from the DesignerWriterCapabilities held here.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.json.Json;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.RenderedPage;
import com.inet.report.layout.richhtml.ImageDownloader;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RenderedPageWriter extends AbstractDocumentWriter {

    /**
     * One layouter is reused for every page of the document, with startPage and endPage bracketing
     * each page's content.
     */
    @Nonnull
    private final RenderedPageLayouter pageLayouter;

    @Nonnull
    private final DesignerWriterCapabilities capabilities;

    /**
     * Creates a new Instance of the class.
     */
    public RenderedPageWriter() {
        pageLayouter = new RenderedPageLayouter();
        capabilities = new DesignerWriterCapabilities();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties(@Nullable Properties props) {
        super.setUserProperties(props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException {
        // Runs before the base class starts the document, and so ahead of any page being laid out.
        ImageDownloader.startForCurrentSession();
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void setPageLayout(int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin) throws ReportException {
        super.setPageLayout(width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin);
        pageLayouter.setPageLayout(width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        pageLayouter.startPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException {
        super.endPage();
        RenderedPage renderedPage = pageLayouter.endPage();
        // Each page becomes one JSON document stored as UTF-8 bytes.
        byte[] pageData = new Json().toJson(renderedPage).getBytes(StandardCharsets.UTF_8);
        getPages().addPage(pageData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Layout getLayout() {
        return pageLayouter;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public WriterCapabilities getCapabilities() {
        return capabilities;
    }

}
