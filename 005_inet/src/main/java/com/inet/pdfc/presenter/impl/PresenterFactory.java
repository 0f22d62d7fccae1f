/*
 * Sets the report engine's creator string with the product version, then returns a ReportPresenter
 * built from the given detail flag, settings flag, stream provider and export format.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.report.Engine;

/**
 * Implementation of a PresenterFactory.
 */
public class PresenterFactory implements ReportPDFPresenterFactory {

  @Override
  public BasePresenter createPresenter( boolean detailed, boolean appendSettings, OutputStreamProvider provider,
                                        String exportFormat ) throws IllegalStateException {
    Engine.setCreator( "Acme Compare " + PDFC.getVersion( true, false ) );
    return new ReportPresenter( detailed, appendSettings, provider, exportFormat );
  }
}
