/*
 * Renders the first page of the comparison report as a PNG image for previewing. It reuses
 * ReportPresenter.setupEngine, so the preview and the exported report get the same data and
 * prompts.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.results.ResultModel;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Report based implementation of the preview.
 */
public class ReportPreview implements Preview {

  /**
   * {@inheritDoc}
   */
  @Override
  public BufferedImage getPreview( ResultModel model, boolean detailed ) throws Exception {
    Engine engine = new Engine( "png" );
    ReportPresenter.setupEngine( engine, model, detailed );

    // The prompt addCmpSettings is always false here, whatever the caller's settings.
    engine.setPrompt( "addCmpSettings", String.valueOf( false ) );

    engine.execute();
    byte[] data = engine.getPageData( 1 );
    engine.stop();

    return ImageIO.read( new ByteArrayInputStream( data ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initEngine() throws ReportException {
    // The created engine is discarded; only the side effect of constructing it matters.
    new Engine( "png" ); // Initialize the report engine. 
  }
}
