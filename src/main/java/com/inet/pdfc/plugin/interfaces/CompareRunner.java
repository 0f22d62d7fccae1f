package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * a runner for comparing two {@link PdfSource} and notifying multiple {@link BasePresenter}
 *
 */
@InternalApi
public interface CompareRunner {
  
  /**
   * @param presenters the presenters to set
   */
  void setPresenters( @Nullable List<BasePresenter> presenters );

  /**
   * @param profile the profile to set
   */
  void setProfile( @Nullable IProfile profile );

  /**
   * 
   * @param settings the settings
   */
  void setSettings( Settings settings );

  /**
   * overrides the {@link DataGeneratorListener}. Usually {@link BasePresenter} would be used to display the data
   * 
   * @param listener the {@link DataGeneratorListener} to override the default
   */
  void overrideDataGeneratorListener( DataGeneratorListener listener );

  /**
   * compares all {@link PdfSource} in <code>source1</code> to all {@link PdfSource} in <code>source2</code>
   * 
   * @param source1 the {@link DirectoryPdfSource}
   * @param source2 the {@link DirectoryPdfSource}
   */
  void batchCompare( @Nonnull DirectoryPdfSource source1, @Nonnull DirectoryPdfSource source2 );

  /**
   * compares the {@link PdfSource} <code>source1</code> to the {@link PdfSource} <code>source2</code>
   * 
   * @param source1 the first {@link PdfSource}
   * @param source2 the second {@link PdfSource}
   * @return a {@link CompletableFuture this task} with the rendered {@link ResultModel}
   */
  CompletableFuture<ResultModel> compare( @Nonnull PdfSource source1, @Nonnull PdfSource source2 );

  /**
   * set a properties value for the generator.
   * 
   * @param key the key which is identifies the property
   * @param value the property value
   */
  void setComparerProperty( ComparatorProperty key, String value );

  /**
   * cancel everything and clean up.
   */
  void cancel();

}
