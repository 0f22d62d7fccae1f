/*
 * Turns each rendered report page into a JSON-serialized RenderedPage. Page layout and page start
 * calls go both to the base writer and to an HtmlDesignerLayouter, and getLayout hands out that
 * same layouter, so the page's content is gathered there. On endPage the layouter's finished page
 * is converted to JSON, encoded as UTF-8 and appended to the page store, giving one byte array per
 * page in page order. startDocument first starts image downloading for the current session and
 * then lets the base class begin the document.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.json.Json;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.adhoc.designer.RenderedPage;
import com.inet.report.adhoc.designer.RenderedStyleCache;
import com.inet.report.layout.richhtml.ImageDownloader;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Document writer that stores every page as a JSON serialized RenderedPage.
 */
public class RenderedPageWriter extends AbstractDocumentWriter {

  @Nonnull
  private final HtmlDesignerLayouter layouter = new HtmlDesignerLayouter();

  @Nonnull
  private final DesignerWriterCapabilities capabilities = new DesignerWriterCapabilities();

  @Override
  public void setUserProperties( @Nullable Properties props ) {
    super.setUserProperties( props );
    if( props != null ) {
      // The style cache is taken from the user properties under this key and installed statically
      // on RenderedElementStyle. If the key is absent, null is installed; if props itself is null,
      // the earlier cache stays in place.
      RenderedElementStyle.setRenderingCache( (RenderedStyleCache)props.get( "RenderedElementStyle.cache" ) );
    }
  }

  @Override
  public void startDocument() throws ReportException {
    ImageDownloader.startForCurrentSession();
    super.startDocument();
  }

  @Override
  public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin ) {
    super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
    // Both receive identical dimensions, so the layouter sizes its pages exactly like the base
    // writer.
    layouter.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
  }

  @Override
  public void startPage() throws ReportException {
    super.startPage();
    layouter.startPage();
  }

  @Override
  public void endPage() throws ReportException {
    super.endPage();
    // The base class finishes its page first, then the layouter's collected content is serialized;
    // one entry is added per endPage call.
    RenderedPage rpage = layouter.finishPage();
    byte[] data = new Json().toJson( rpage ).getBytes( StandardCharsets.UTF_8 );
    getPages().addPage( data );
  }

  @Override
  public void endDocument() throws ReportException {
    super.endDocument();
  }

  @Override
  public @Nonnull Layout getLayout() {
    return layouter;
  }

  @Override
  public @Nonnull WriterCapabilities getCapabilities() {
    return capabilities;
  }

}
