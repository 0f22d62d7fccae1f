/*
 * Exports comparison results as a report through the reporting Engine, either for one comparison
 * or in batch mode, which only the public constructor turns on. onComparisonDone checks its
 * preconditions and normalises the export format. It adjusts the shared current configuration and
 * registers the report's data under session keys in ReportDataProvider. It then sets the engine
 * prompts through setEngineOptions and writes the result to the provider's stream, which it
 * closes. The two public static setPropertiesToEngine methods can be called without a presenter
 * instance, and the single-result one takes an isPreview flag that switches off the disclaimer.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.core.OS;
import com.inet.lib.util.ColorUtils;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ArrayPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.impl.datasource.ReportDataProvider;
import com.inet.pdfc.print.DisclaimerPrinter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.structure.PdfcStructureProvider;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.pdfc.util.VersionData;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.StorageEntry;
import com.inet.report.Engine;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.output.DocumentOutputStream;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.awt.Color;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Presenter that exports the comparison result as a report.
 */
public class ReportPDFPresenterImpl extends BasePresenter implements Cloneable {

  /**
   * These three flags reach the report only as the ShowDiagrams, showDifferences and
   * addCmpSettings prompts.
   */
  private boolean showDiagrams;
  private boolean showDifferences;
  private boolean appendSettings;

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName() {
    return "Presenter_Report";
  }

  /**
   * Only the batch constructor can change this. In single mode setEngineOptions always sends false
   * for the OnlyComparisonsWithDiffs prompt.
   */
  private boolean onlyComparisonsWithDiffs = true;
  /**
   * Session key for a result model that carries only the comparison profile; both the single and
   * batch setup register it.
   */
  public static final String BATCH_PROFILE_KEY = "BatchProfile";
  /**
   * Registered with a null provider in batch setup; the key itself marks the session as batch.
   */
  public static final String BATCH_FLAG = "BatchFlag";

  private OutputStreamProvider outputStreamProvider;

  /**
   * Overwritten in place by onComparisonDone with the normalised lowercase format, so later runs
   * see the normalised value.
   */
  private String exportFormat;

  private String password;

  /**
   * True only when the public constructor was used; spawn copies it explicitly.
   */
  private boolean batchMode;

  /**
   * Used only in batch mode, where they become the batchFolder1 and batchFolder2 prompts; the
   * package-private constructor leaves them null.
   */
  private String batchFolder1, batchFolder2;

  private IProfile profile;

  static {
    // Runs once when the class loads, so the creator string is set even when the presenter is
    // built without the factory.
    Engine.setCreator( VersionData.getCreatorString( true ) );
  }

  /**
   * @param showDiagrams true for contains diagrams
   * @param showDifferences true for contains details (differences)
   * @param appendSettings true for contains settings
   * @param outputStreamProvider the provider for the output stream
   * @param exportFormat the format of the exported report
   * @param password password for opening the PDF
   */
  ReportPDFPresenterImpl( boolean showDiagrams, boolean showDifferences, boolean appendSettings,
                          OutputStreamProvider outputStreamProvider, String exportFormat, @Nullable String password ) {
    // Package-private single-comparison constructor: batchMode stays false, and the batch folders
    // and profile stay null.
    this.showDiagrams = showDiagrams;
    this.showDifferences = showDifferences;
    this.appendSettings = appendSettings;
    this.outputStreamProvider = outputStreamProvider;
    this.exportFormat = exportFormat;
    this.password = password;
  }

  /**
   * @param showDiagrams boolean
   * @param showDifferences boolean
   * @param appendSettings boolean
   * @param onlyComparisonsWithDiffs boolean
   * @param outputStreamProvider OutputStreamProvider
   * @param exportFormat String
   * @param password String
   * @param batchFolder1 String
   * @param batchFolder2 String
   * @param profile IProfile
   */
  public ReportPDFPresenterImpl( boolean showDiagrams, boolean showDifferences, boolean appendSettings,
                                 boolean onlyComparisonsWithDiffs, OutputStreamProvider outputStreamProvider,
                                 String exportFormat, @Nullable String password, String batchFolder1,
                                 String batchFolder2, IProfile profile ) {
    this.showDiagrams = showDiagrams;
    this.showDifferences = showDifferences;
    this.appendSettings = appendSettings;
    this.outputStreamProvider = outputStreamProvider;
    this.exportFormat = exportFormat;
    this.password = password;
    this.batchFolder1 = batchFolder1;
    this.batchFolder2 = batchFolder2;
    this.onlyComparisonsWithDiffs = onlyComparisonsWithDiffs;
    this.profile = profile;
    // Every presenter built through this constructor is in batch mode, including those created by
    // spawn.
    this.batchMode = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BasePresenter spawn( boolean withOutputStreamProvider ) {
    // Spawning always goes through the batch constructor and shares the same output stream
    // provider.
    ReportPDFPresenterImpl spawned = new ReportPDFPresenterImpl( showDiagrams, showDifferences, appendSettings,
                                                                 onlyComparisonsWithDiffs, outputStreamProvider,
                                                                 exportFormat, password, batchFolder1, batchFolder2,
                                                                 profile );
    // Restores the original mode; without this line a spawned single-comparison presenter would
    // wrongly run the batch path.
    spawned.batchMode = batchMode;
    return spawned;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onComparisonDone() throws Exception {
    ResultModel model = getModel();
    if( batchMode ) {
      // Batch mode needs session result providers registered beforehand; if none exist, it logs a
      // warning and exits without touching the output stream.
      if( !ReportDataProvider.hasResultProvider() ) {
        PDFCCore.LOGGER_PRESENTER.warn( "Cannot run report presenter since no report data provider is set for batch" );
        return;
      }
    } else {
      // A single run needs a model; on null it returns silently and no stream is opened.
      if( model == null ) {
        return;
      }
      // A run with zero differences still exports unless the ONLY_ON_DIFFERENCES export setting is
      // enabled.
      if( model.getDifferencesCount( true ) == 0 ) {
        if( model.getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) ) {
          LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffsReport",
                                   model.getComparisonParameters().getFirstFile().getName(),
                                   model.getComparisonParameters().getSecondFile().getName() ) );
          return;
        }
      }
    }

    // Null defaults to pdf. Otherwise the value is lowercased and mapped: for example "HTML"
    // becomes "html" and then "html.zip", while an unknown format such as "docx" falls to the
    // default and becomes "pdf".
    exportFormat = exportFormat != null ? exportFormat.toLowerCase() : "pdf";
    switch( exportFormat ) {
      case "pdf":
      case "ods":
      case "rtf":
      case "xls":
      case "xlsx":
      case "html.zip":
      case "png":
        break;
      case "html":
        exportFormat = "html.zip";
        break;
      default:
        exportFormat = "pdf";
    }

    // The puts change the current shared configuration, not a copy, so these values stay in effect
    // for later work in the same configuration.
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    configuration.put( ConfigKey.ROWSOURCE_CACHE_ENABLED, "false" );
    configuration.put( ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS, "true" );
    configuration.put( ConfigKey.PDF_REPLACE_MISSING_CHAR, "true" );
    // The font path is filled in only when it is null or blank. If windir is unset on Windows, the
    // result is "C:\Windows\Fonts\". On an OS matching none of the three checks, the value stays
    // as it was and is written back.
    String fontDirectory = configuration.get( ConfigKey.FONT_PATH );
    if( fontDirectory == null || fontDirectory.isBlank() ) {
      if( OS.isWindows() ) {
        String env = System.getenv( "windir" );
        if( env == null ) {
          env = "C:\\Windows";
        }
        fontDirectory = env + "\\Fonts\\";
      } else if( OS.isLinux() ) {
        fontDirectory = "/usr/share/fonts";
      } else if( OS.isMac() ) {
        fontDirectory = "/System/Library/Fonts";
      }
      configuration.put( ConfigKey.FONT_PATH, fontDirectory );
    }
    // Appends the DisclaimerPrinter class with a semicolon separator unless its name already
    // appears. For example, "x.A" becomes "x.A;" followed by that class name. The check is a
    // substring match.
    String existingExpanders = configuration.get( ConfigKey.FORMULA_EXPANDER_CLASS );
    if( existingExpanders == null ) {
      existingExpanders = DisclaimerPrinter.class.getName();
    } else if( !existingExpanders.contains( DisclaimerPrinter.class.getName() ) ) {
      existingExpanders += ";" + DisclaimerPrinter.class.getName();
    }
    configuration.put( ConfigKey.FORMULA_EXPANDER_CLASS, existingExpanders );
    // The engine is created only after normalisation, so it always receives one of the accepted
    // format names.
    Engine engine = new Engine( exportFormat );
    if( batchMode ) {
      setPropertiesToEngineBatchResult( engine, profile, showDiagrams, showDifferences, appendSettings,
                                        onlyComparisonsWithDiffs, batchFolder1, batchFolder2 );
    } else {
      setPropertiesToEngineSingleResult( engine, model, showDiagrams, showDifferences, appendSettings, false );
    }
    // A password is applied only to PDF output and only when it is non-empty; other formats ignore
    // it.
    if( exportFormat.equalsIgnoreCase( "pdf" ) ) {
      if( password != null && password.length() > 0 ) {
        Properties userprops = new Properties();
        userprops.setProperty( "upass", password );
        engine.setUserProperties( userprops );
      }
    }
    engine.getSummaryInfo().setAuthor( VersionData.getProductName() );
    // The stream is fetched only after all setup has succeeded, and the finally block closes it on
    // every path, including the early png return and exceptions.
    OutputStream exportStream = outputStreamProvider.getExportStream();
    try {
      // These formats are copied page by page from the engine's page data; all other formats
      // stream straight into the output.
      if( exportFormat.equals( "xls" ) || exportFormat.equals( "rtf" ) || "png".equals( exportFormat ) ) {
        engine.execute();
        for( int i = 1; i <= engine.getPageCount(); i++ ) {
          exportStream.write( engine.getPageData( i ) );
          // For png only the first page is written: the engine is stopped and the method returns,
          // and the finally block still closes the stream.
          if( i == 1 && "png".equals( exportFormat ) ) {
            engine.stop();
            return;
          }
        }
      } else {
        engine.setDocumentOutput( new DocumentOutputStream( exportStream, false ) );
        engine.execute();
        engine.getPageCount();
      }
    } finally {
      exportStream.close();
    }
  }

  /**
   * Sets the necessary properties to an intance of {@link Engine} for generating a report based on a single
   * comparison
   *
   * @param engine {@link Engine}
   * @param model the model with the comparison data
   * @param showDiagrams boolean
   * @param showDifferences boolean
   * @param appendSettings boolean
   * @param isPreview whether we currently render a preview
   * @throws Exception when something goes wrong
   */
  public static void setPropertiesToEngineSingleResult( @Nonnull final Engine engine,
                                                        @Nonnull final ResultModel model, boolean showDiagrams,
                                                        boolean showDifferences, boolean appendSettings,
                                                        boolean isPreview ) throws Exception {
    // Insertion order is kept, so the comparison entry comes before the profile entry.
    Map<String, ReportDataProvider.ComparisonDataProvider> map = new LinkedHashMap<>();
    // The throwaway presenter exists only to give FileNameUtil the extension name "report" for
    // building the default export name.
    String defaultExportName = FileNameUtil.getDefaultExportName( "report", model, new BasePresenter() {
      @Override
      public @Nonnull String getExtensionName() {
        return "report";
      }

      @Override
      protected void onComparisonDone() throws Exception {
      }
    } );
    // A fresh GUID is used as the key for the single comparison's provider, so the key differs on
    // each call.
    map.put( GUID.generateNew().toString(), new ReportDataProvider.ResultModelDataProvider( defaultExportName, model ) );
    ResultModelData resultModelData = new ResultModelData();
    // Builds a model that holds only the profile: both sources are empty byte arrays with zero
    // sizes and the counts are 0, and the profile is taken from the comparison parameters.
    resultModelData.setInfo( new InfoData( new ArrayPdfSource( "", 0L, new byte[0] ),
                                           new ArrayPdfSource( "", 0L, new byte[0] ), 0, 0,
                                           model.getComparisonParameters().getProfile() ) );
    ResultModel profileModel = new ResultModel( resultModelData );
    map.put( BATCH_PROFILE_KEY, new ReportDataProvider.ResultModelDataProvider( "Profile", profileModel ) );
    // The whole map is registered for the session at once. The batch path instead adds entries to
    // providers that must already exist.
    ReportDataProvider.setResultProviderForSession( map );
    // Single-result prompts: isBatch and onlyComparisonsWithDiffs are false, and there are no
    // batch folders. Chart colours come from the real comparison model.
    setEngineOptions( engine, false, showDiagrams, showDifferences, false, appendSettings, isPreview, null, null,
                      getModificationColors( model ) );
  }

  /**
   * An comma separated list of the crystal color encoding to the users modification colors.
   * 
   * @param model the model to get the modification colors from
   * @return the color string like [ 1644803,15658820... ]
   */
  private static @Nonnull String getModificationColors( @Nonnull final ResultModel model ) {
    // Walks every ModificationType in declaration order and rebuilds each colour from RGB only, so
    // alpha is dropped before toCcColor. The comma is skipped while out is still just "[". With
    // two types the result is "[c1,c2]", and with none it is "[]".
    String out = "[";
    for( Modification.ModificationType type : Modification.ModificationType.values() ) {
      Color color = model.getSettings().getColor( type );
      if( out.length() <= 1 ) {
        out += ColorUtils.toCcColor( new Color( color.getRed(), color.getGreen(), color.getBlue() ) );
      } else {
        out += "," + ColorUtils.toCcColor( new Color( color.getRed(), color.getGreen(), color.getBlue() ) );
      }
    }
    return out + "]";
  }

  /**
   * Set {@link #BATCH_FLAG} to indicate that we are in a "batch" scenario. Current session's result data provider has
   * to be already set in order to be able to persist the data and retrieve it with {@link ReportDataProvider} when
   * rendering the report.
   *
   * @param engine {@link Engine}
   * @param profile {@link IProfile}
   * @param showDiagrams boolean
   * @param showDifferences boolean
   * @param appendSettings boolean
   * @param onlyComparisonsWithDiffs boolean
   * @param batchFolder1 String
   * @param batchFolder2 String
   * @throws Exception when something goes wrong
   */
  public static void setPropertiesToEngineBatchResult( @Nonnull Engine engine, @Nonnull IProfile profile,
                                                       boolean showDiagrams, boolean showDifferences,
                                                       boolean appendSettings, boolean onlyComparisonsWithDiffs,
                                                       @Nonnull String batchFolder1,
                                                       @Nonnull String batchFolder2 ) throws Exception {
    // Unlike onComparisonDone, which logs and returns, a direct caller without session providers
    // gets an exception here.
    if( !ReportDataProvider.hasResultProvider() ) {
      throw new IllegalStateException( "A result data provider "
                                       + "has to be set to the current session in order for the report to be generated!" );
    }

    // A profile-only model with empty zero-size sources and zero counts. It is registered under
    // BATCH_PROFILE_KEY alongside the already registered results.
    ResultModelData resultModelData = new ResultModelData();
    resultModelData.setInfo( new InfoData( new ArrayPdfSource( "", 0L, new byte[0] ),
                                           new ArrayPdfSource( "", 0L, new byte[0] ), 0, 0,
                                           profile ) );
    ResultModel model = new ResultModel( resultModelData );
    ReportDataProvider.addResultProviderForSession( BATCH_PROFILE_KEY,
                                                    new ReportDataProvider.ResultModelDataProvider( "Profile", model ) );
    ReportDataProvider.addResultProviderForSession( BATCH_FLAG, null );
    // Chart colours are read from this profile-only model's settings, not from any individual
    // comparison.
    setEngineOptions( engine, true, showDiagrams, showDifferences, onlyComparisonsWithDiffs, appendSettings, false,
                      batchFolder1, batchFolder2, getModificationColors( model ) );
  }

  private static void setEngineOptions( @Nonnull Engine engine, boolean isBatch, boolean showDiagrams,
                                        boolean showDifferences, boolean onlyComparisonsWithDiffs,
                                        boolean appendSettings, boolean isPreview, @Nullable String batchFolder1,
                                        @Nullable String batchFolder2, String chartColor ) throws Exception {
    // The data source entry is created and saved only if it is missing, with the factory class
    // name serving as both the entry name and the database class.
    if( DataSourceConfigurationManager.getDataSource( "com.inet.pdfc.presenter.impl.datasource.ComparisonResultDataFactory" ) == null ) {
      DataSourceConfiguration dataSourceConfiguration =
                                                      DataSourceConfigurationManager.createDataSourceConfiguration( "com.inet.pdfc.presenter.impl.datasource.ComparisonResultDataFactory",
                                                                                                                    4 );
      dataSourceConfiguration.setDatabaseClassname( "com.inet.pdfc.presenter.impl.datasource.ComparisonResultDataFactory" );
      dataSourceConfiguration.save( 4 );
    }
    // The bundled report is the default; a non-empty PDFCReport.rpt in persistence under report/
    // replaces it and is logged.
    URL report = ReportPDFPresenterImpl.class.getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" );
    PersistenceEntry f = Persistence.getInstance().resolve( "report/PDFCReport.rpt" );
    if( f.exists() && f.size() > 0 ) {
      PDFCCore.LOGGER_PRESENTER.info( "ReportPresenter: Using external report file 'PDFCReport.rpt'" );
      report = f.toURL();
    }
    engine.setReportFile( report );
    // The report locale follows the calling thread's client locale.
    engine.setLocale( ClientLocale.getThreadLocale() );
    engine.setPrompt( "ShowDiagrams", Boolean.toString( showDiagrams ) );
    engine.setPrompt( "showDifferences", Boolean.toString( showDifferences ) );
    engine.setPrompt( "addCmpSettings", Boolean.toString( appendSettings ) );
    engine.setPrompt( "isBatch", Boolean.toString( isBatch ) );
    // Non-batch runs still get every batch prompt: empty folders and false, so the report never
    // falls back to leftover values.
    if( isBatch ) {
      engine.setPrompt( "batchFolder1", batchFolder1 );
      engine.setPrompt( "batchFolder2", batchFolder2 );
      engine.setPrompt( "OnlyComparisonsWithDiffs", Boolean.toString( onlyComparisonsWithDiffs ) );
    } else {
      engine.setPrompt( "batchFolder1", "" );
      engine.setPrompt( "batchFolder2", "" );
      engine.setPrompt( "OnlyComparisonsWithDiffs", Boolean.toString( false ) );
    }
    engine.setPrompt( "FooterText",
                      ConfigurationManager.getInstance().getCurrent().get( PdfcStructureProvider.KEY_EXPORT_FOOTER ) );
    // Previews never get a disclaimer. Otherwise the disclaimer URL is resolved under a privileged
    // user scope, and a missing or nonexistent entry disables it.
    URL disclaimerURL = isPreview ? null : DisclaimerPrinter.getDisclaimerURL();
    if( disclaimerURL != null ) {
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        StorageEntry entry = StorageEntry.resolve( disclaimerURL );
        if( entry == null || !entry.exists() ) {
          disclaimerURL = null;
        }
      }
    }
    // Passed as the string "true" or "false", like every other boolean prompt here.
    engine.setPrompt( "Disclaimer", Boolean.toString( disclaimerURL != null ) );
    engine.setPrompt( "ProductName", VersionData.getProductName() );
    // Receives the bracketed colour list built by getModificationColors.
    engine.setPrompt( "ChartColor", chartColor );
  }
}
