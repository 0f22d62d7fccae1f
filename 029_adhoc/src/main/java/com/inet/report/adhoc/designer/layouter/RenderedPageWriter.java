/*
 * Turns each finished report page into a JSON-encoded RenderedPage and stores it as one page of
 * the written document. Page geometry and page starts are forwarded both to the superclass and to
 * a DesignerLayout that gathers the page content. At endPage that layout yields a RenderedPage,
 * which is serialized to UTF-8 JSON bytes and added to the page store from getPages(). getLayout
 * returns the same layout instance, so content placed through it ends up in the page built at the
 * next endPage.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.json.Json;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.RenderedPage;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writer that renders a page into a {@link RenderedPage}. See the {@link DesignerLayout} for more details regarding the layouting part.
 */
public class RenderedPageWriter extends AbstractDocumentWriter {

  @Nonnull
  private final DesignerLayout layout;

  @Nonnull
  private final DesignerWriterCapabilities capabilities;

  /**
   * Creates a new writer that renders a document
   */
  public RenderedPageWriter() {
    super();
    // The layout and capabilities are created once per writer and reused for every page it
    // renders.
    this.layout = new DesignerLayout();
    this.capabilities = new DesignerWriterCapabilities();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setUserProperties( @Nullable Properties props ) {
    super.setUserProperties( props );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
    throws ReportException {
    super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
    // The layout receives the same dimensions and margins as the superclass, so both agree on the
    // page geometry.
    layout.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startPage() throws ReportException {
    super.startPage();
    // The superclass page start runs before the layout's, keeping both in the same order as in
    // endPage.
    layout.startPage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endPage() throws ReportException {
    super.endPage();

    // The superclass end-of-page handling runs first, and only then is the layout's collected
    // content turned into a RenderedPage.
    RenderedPage page = layout.finishPage();
    // Json text is encoded as UTF-8 bytes because the page store takes raw byte arrays.
    byte[] json = new Json().toJson( page ).getBytes( StandardCharsets.UTF_8 );
    getPages().addPage( json );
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
  public Layout getLayout() {
    return layout;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  public WriterCapabilities getCapabilities() {
    return capabilities;
  }
}
