package com.inet.pdfc.presenter.impl;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.results.ResultModelUpdater;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Creates report previews for comparisons.
 */
@InternalApi
public class ReportPreviewImpl {

  /**
   * Create a preview report for a comparison
   *
   * @param comparison the comparison to create the preview for
   * @param output the stream to write the preview to
   * @throws Exception if we fail to create a preview
   */
  public void createPreview( @Nonnull ComparePersistence comparison, @Nonnull OutputStream output ) throws Exception {
    // The preview is a png of the first page, with diagrams only and no password.
    ReportPDFPresenterImpl presenter =
                                     new ReportPDFPresenterImpl( true, // show diagrams
                                                                 false, // show differences
                                                                 false, // append settings
                                                                 () -> output, "png", // export format,
                                                                 null // password
                                     );
    // Works on a copy so that the comparison's stored settings are not changed.
    Settings settings = comparison.getSettings().copy();
    // -1 is written to the diff limit setting for the preview run.
    settings.setSetting( -1, ResultModelUpdater.DIFF_LIMIT.name() );
    // Turned off so a comparison without differences still produces a preview instead of returning
    // early.
    settings.setEnabled( false, Settings.EXPORT.ONLY_ON_DIFFERENCES );
    comparison.executeImmediatelyPresenters( settings, presenter );
  }
}
