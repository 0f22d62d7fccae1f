/*
 * Creates report presenters. Each call stamps the engine's creator string and returns a new
 * ReportPDFPresenterImpl built from the display flags, output stream provider, export format and
 * user password.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.pdfc.util.VersionData;
import com.inet.report.Engine;

public class ReportPDFPresenterFactoryImpl implements ReportPDFPresenterFactory {

  /**
   * {@inheritDoc}
   */
  @Override
  public BasePresenter createPresenter( boolean showDiagrams, boolean showDifferences, boolean appendSettings,
                                        OutputStreamProvider outputStreamProvider, String format, String upass )
                                                                                                                 throws IllegalStateException {
    Engine.setCreator( VersionData.getCreatorString( true ) );

    // Uses the package-private constructor, so the presenter runs in single-comparison mode and
    // onlyComparisonsWithDiffs keeps its default of true.
    return new ReportPDFPresenterImpl( showDiagrams, showDifferences, appendSettings, outputStreamProvider, format,
                                       upass );
  }

}
