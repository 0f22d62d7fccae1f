package com.inet.pdfc.plugin.defaultrunner;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * basis class for all {@link CompareRunner}s
 *
 */
@InternalApi
public abstract class BaseCompareRunner implements CompareRunner {

  private IProfile                  profile       = new DefaultProfile();

  private List<BasePresenter>       presenters    = new ArrayList<>();

  protected Settings                settings      = new DefaultSetting();

  private DataGeneratorListener     overrideListener;
  private ComparatorProperties      properties    = new ComparatorProperties();

  /**
   * notify the presenters that a second file is missing
   *
   * @param file1 the first file without corresponding second file
   * @param root2 the root directory of the second source
   */
  protected void notifySecondFileMissing( @Nonnull PdfSource file1, @Nonnull DirectoryPdfSource root2 )
  {
    // The first side holds the file and the second is null, so presenters see which side lacks a
    // counterpart.
    InfoData data1 = new InfoData( file1, null, profile );
    // The error names the directory searched and the unmatched file; the 0 and true are passed to
    // ErrorData as given.
    ErrorData data2 = new ErrorData( ExceptionDataFactory.createExceptionData( PdfcException.create( PdfcErrorCode.noCorrespondingFileFound,
                                                                                                      root2.getName(), file1.getName() ) ),
                                     0, true );
    notifyPresenters( data1, data2 );
  }

  /**
   * notify the presenters that a first file is missing
   *
   * @param file2 the second file without corresponding first file
   * @param root1 the root directory of the first source
   */
  protected void notifyFirstFileMissing( @Nonnull PdfSource file2, @Nonnull DirectoryPdfSource root1 )
  {
    // Mirror of the second-file case: the first side is null and the second holds the file.
    InfoData data1 = new InfoData( null, file2, profile );
    ErrorData data2 = new ErrorData( ExceptionDataFactory.createExceptionData( PdfcException.create( PdfcErrorCode.noCorrespondingFileFound,
                                                                                                      root1.getName(), file2.getName() ) ),
                                     0, true );
    notifyPresenters( data1, data2 );
  }

  /**
   * sends the messages to the override listener if one is set. Otherwise creates a new {@link ResultModel}, attaches it
   * to all {@link BasePresenter}s and adds the messages to it.
   *
   * @param messages all messages to send to the {@link ResultModel}
   */
  protected void notifyPresenters( @Nonnull Chunk... messages )
  {
    // An override listener replaces the presenters entirely; when it is set, no ResultModel is
    // built and presenters get nothing.
    if( this.overrideListener != null )
    {
      // use the listener
      for( Chunk chunk : messages )
      {
        this.overrideListener.addData( chunk );
      }
    }
    else
    {
      // use the presenters
      ResultModel model = new ResultModel();
      ResultModelUpdater updater = new ResultModelUpdater( model );
      // Every call builds a fresh model and hands it to all presenters, so each notification
      // replaces whatever model they showed before.
      presenters.forEach( p -> p.setModel( model ) );
      for( Chunk chunk : messages )
      {
        // Chunks go through the updater in the given order; an empty array leaves the presenters
        // with an empty model.
        updater.addData( chunk );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPresenters( List<BasePresenter> presenters )
  {
    // Null becomes an empty list, so getPresenters never returns null; a non-null list is kept as
    // is, not copied.
    this.presenters = presenters != null ? presenters : new ArrayList<>();
  }

  /**
   * @return the presenters
   */
  protected @Nonnull List<BasePresenter> getPresenters()
  {
    return this.presenters;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setProfile( IProfile profile )
  {
    // The given profile is wrapped in a new DefaultProfile, so later changes through this runner
    // go to that wrapper; null falls back to defaults.
    this.profile = profile != null ? new DefaultProfile( profile ) : new DefaultProfile();
  }

  /**
   * @return the profile
   */
  protected @Nonnull IProfile getProfile()
  {
    return profile;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSettings( Settings settings )
  {
    // Unlike presenters and profile, null is stored as given, replacing the default settings.
    this.settings = settings;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void overrideDataGeneratorListener( DataGeneratorListener listener )
  {
    this.overrideListener = listener;
  }

  /**
   * @return the overrideListener
   */
  protected DataGeneratorListener getOverrideListener()
  {
    return overrideListener;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setComparerProperty( ComparatorProperty key, String value )
  {
    // Values accumulate in one ComparatorProperties instance for the runner's lifetime; setting
    // the same key again goes to that same instance.
    this.properties.setComparerProperty( key, value );
  }

  /**
   * @return the properties
   */
  protected ComparatorProperties getProperties()
  {
    return properties;
  }

}
