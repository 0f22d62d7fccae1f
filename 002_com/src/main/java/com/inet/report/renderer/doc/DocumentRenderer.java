package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.list.PageStore;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the base interface to render a report into a document. The report data is received with
 * {@link #setOutput(PageStore)}.
 */
public interface DocumentRenderer {

  /**
   * Sets the report data to render.
   *
   * @param responseData the report data
   * @throws ReportException if the input can not be associated to the renderer implementation or the parsing of it is
   *           not possible.
   */
  void setOutput(@Nonnull PageStore responseData) throws ReportException;

  /**
   * Sets the renderer properties.
   *
   * @param rendererProperties the renderer properties
   */
  void setUserProperties(@Nullable Properties rendererProperties);

  /**
   * Sets the meta data.
   *
   * @param metaData the new meta data
   */
  void setMetaData(@Nonnull DocumentMetaData metaData);

  /**
   * All paper definitions.
   *
   * @param pageWidth the width of the page ins points
   * @param pageHeight the height of the page ins points
   * @param landscape true if the page is printed as landscape, otherwise false
   * @param leftMarging the left margins in points
   * @param topMarging the top margins in points
   * @param rightMarging the right margins in points
   * @param bottomMarging the bottom margins in points
   * @throws ReportException if the page layout is not valid
   */
  void setPageLayout(final int pageWidth,
                     final int pageHeight,
                     final boolean landscape,
                     final int leftMarging,
                     final int topMarging,
                     final int rightMarging,
                     final int bottomMarging) throws ReportException;

  /**
   * Start the document.
   *
   * @throws ReportException if the document reading is not possible
   */
  void startDocument() throws ReportException;

  /**
   * Start a single page.
   *
   * @throws ReportException thrown if something happens during execution
   */
  void startPage() throws ReportException;

  /**
   * End a single page.
   *
   * @throws ReportException thrown if something happens during execution
   */
  void endPage() throws ReportException;

  /**
   * End the document.
   *
   * @throws ReportException thrown if something happens during execution
   */
  void endDocument()throws ReportException;

  /**
   * returns the associated layout.
   *
   * @return the layout
   */
  @Nonnull
  RenderBase getLayout();

  /**
   * Returns the given properties and options of this renderer.
   *
   * @return the capabilities
   */
  @Nonnull
  FontMetricsSource getCapabilities();

  /**
   * Clean any resources like file handles.
   */
  void clean();

}
