package com.inet.pdfc.presenter.impl;

import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.results.ResultModel;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.Engine;
import com.inet.report.output.DocumentOutputStream;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *  Presenter that uses the report engine to export the comparison result as a report. 
 */
public class ReportPresenter extends BasePresenter implements Cloneable {

  static {
    // Runs once when the class loads, so a preview or presenter built without the factory still
    // sets the creator.
    Engine.setCreator( "Acme Compare " + PDFC.getVersion( true, false ) );
  }

  private boolean detailed;

  private boolean appendSettings;

  private OutputStreamProvider provider;

  private String exportFormat;

  /**
   * ModificationEntry - to collect required data from DiffGroup
   */
  private static class ModificationEntry {

    private DiffGroup.GroupType type;

    private int pageIndex;

    private String message;

    public ModificationEntry( DiffGroup.GroupType type, int pageIndex, String message ) {
      this.type = type;
      this.pageIndex = pageIndex;
      this.message = message;
    }
  }

  @Override
  public String getExtensionName() {
    return "Presenter_Report";
  }

  ReportPresenter( boolean detailed, boolean appendSettings, OutputStreamProvider provider, String type ) {
    this.detailed = detailed;
    this.appendSettings = appendSettings;
    this.provider = provider;
    this.exportFormat = type;
  }

  /**
   * The copy shares the same provider, so both write to whatever stream that provider returns.
   */
  @Override
  public BasePresenter spawn( boolean spawnWithParent ) {
    return new ReportPresenter( this.detailed, this.appendSettings, this.provider, this.exportFormat );
  }

  @Override
  public void onComparisonDone() throws Exception {
    ResultModel model = getModel();
    if( model == null ) {
      return;
    }

    // With export only on differences enabled, a result with no differences writes nothing, and
    // the stream is never opened.
    if( model.getDifferencesCount( true ) == 0 && model.getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) ) {
      LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffsReport", new Object[]{
        model.getComparisonParameters().getFirstFile().getName(),
        model.getComparisonParameters().getSecondFile().getName()} ) );
      return;
    }

    // check supported export type
    exportFormat = exportFormat != null ? exportFormat.toLowerCase() : "pdf";
    // A null or unknown format falls back to pdf; the format is lowercased first, so "PDF" is
    // accepted.
    switch( exportFormat ) {
      case "pdf":
      case "ods":
      case "rtf":
      case "xls":
      case "xlsx":
      case "htm.zip":
        // supported formats
        break;
      case "html":
      case "htm":
        exportFormat = "htm.zip"; // special case the Report Engine will generate a zip file which contains the htm data. 
        break;
      default:
        exportFormat = "pdf"; // default value
    }

    Engine engine = new Engine( exportFormat );
    setupEngine( engine, model, detailed );
    engine.setPrompt( "addCmpSettings", String.valueOf( appendSettings ) );

    OutputStream os = provider.getExportStream();
    try {
      // xls and rtf are written page by page from the engine's page data, while every other format
      // streams into the output directly.
      if( exportFormat.equals( "xls" ) || exportFormat.equals( "rtf" ) ) {
        engine.execute();
        for( int i = 1; i <= engine.getPageCount(); ++i ) {
          os.write( engine.getPageData( i ) );
        }
      } else {
        engine.setDocumentOutput( new DocumentOutputStream( os, false ) );
        engine.execute();
        // The page count is asked for after execute, and its result is not used.
        engine.getPageCount();
      }
    } finally {
      // The stream is closed even when the engine fails.
      os.close();
    }
  }

  /**
   * Setup a given engine to contain the data of the compare.
   * @param engine to setup, must be initialized with the correct output format to write a document.
   * @param model of the compare result
   * @param detailed true if all differences should be added to the report, false if only the summary page should be added.
   * @throws Exception on error
   */
  static void setupEngine( Engine engine, ResultModel model, boolean detailed ) throws Exception {
    // The bundled report is used unless a non-empty report/PDFCReport.rpt exists in persistence,
    // which then takes priority.
    URL url = ReportPresenter.class.getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" );
    PersistenceEntry pe = Persistence.getInstance().resolve( "report/PDFCReport.rpt" );
    if( pe.exists() && pe.size() > 0 ) {
      PDFCCorePlugin.LOGGER_PRESENTER.info( "ReportPresenter: Using external report file 'PDFCReport.rpt'" );
      url = pe.toURL();
    }
    engine.setReportFile( url );

    // Collect the required Modifications.
    List<ModificationEntry> modifications = collectModifications( model );

    // generate table
    List<Object> table = new ArrayList<>();
    // Filler rows for pages without changes reuse the type of the first modification, or Replaced
    // when there is none.
    DiffGroup.GroupType type = DiffGroup.GroupType.Replaced;
    if( !modifications.isEmpty() ) {
      type = modifications.get( 0 ).type;
    }
    // Rows are numbered by 1-based pages. Gaps before a modification get filler rows with a null
    // message; for modifications on page indices 0 and 3, pages 2 and 3 are filled and pages 1 and
    // 4 hold messages.
    int lastPage = 0;
    for( ModificationEntry list : modifications ) {
      int page = list.pageIndex + 1;
      // This assumes the modifications arrive in ascending page order; a smaller page adds no
      // filler but still lowers lastPage.
      while( lastPage < page - 1 ) {
        table.add( new Object[]{++lastPage, type.getLocalizedName(), type.ordinal(), null} );
      }
      lastPage = page;
      table.add( new Object[]{page, list.type.getLocalizedName(), list.type.ordinal(), list.message} );
    }

    // complete the empty pages at the end.
    int last = Math.max( model.getComparisonParameters().getFirstPageCount(), model.getComparisonParameters().getSecondPageCount() );
    while( lastPage < last ) {
      table.add( new Object[]{++lastPage, type.getLocalizedName(), type.ordinal(), null} );
    }

    // The column names must match the fields used in the report file.
    engine.setData( new String[]{"PageNumber", "Type", "TypeID", "Message"}, table.toArray( new Object[0][0] ) );
    engine.setLocale( ClientLocale.getThreadLocale() );

    // Add all prompts 
    PdfSource first = model.getComparisonParameters().getFirstFile();
    PdfSource second = model.getComparisonParameters().getSecondFile();
    engine.setPrompt( "DocName1", first.getName() );
    engine.setPrompt( "DocName2", second.getName() );
    engine.getPromptField( "DocMod1" ).setPromptValue( new Date( first.getLastModified() ) );
    engine.getPromptField( "DocMod2" ).setPromptValue( new Date( second.getLastModified() ) );
    // The size is passed in KiB as a decimal; 2048 bytes gives "2.0".
    engine.setPrompt( "DocSize1", String.valueOf( first.getSize() / 1024.0 ) );
    engine.setPrompt( "DocSize2", String.valueOf( second.getSize() / 1024.0 ) );
    engine.setPrompt( "DocPageCount1", String.valueOf( model.getComparisonParameters().getFirstPageCount() ) );
    engine.setPrompt( "DocPageCount2", String.valueOf( model.getComparisonParameters().getSecondPageCount() ) );
    engine.setPrompt( "OnlyOverview", Boolean.toString( !detailed ) );

    engine.setPrompt( "TotalDiffCountUnfiltered", String.valueOf( model.getDifferencesCount( false ) ) );

    // The filter prompt lists the hidden visible-types, comma separated and in quotes, or is empty
    // when none are hidden.
    StringBuilder filter = new StringBuilder();
    for( DiffGroup.GroupType t : DiffGroup.GroupType.valuesVisible() ) {
      if( !model.isVisible( t ) ) {
        if( filter.length() > 0 ) {
          filter.append( ", " );
        }
        filter.append( t.getLocalizedName() );
      }
    }
    engine.setPrompt( "Filter", filter.length() > 0 ? ("\"" + filter.toString() + "\"") : "" );

    // set profile prompts
    setProfilePrompts( model.getComparisonParameters().getProfile(), engine );
  }

  /**
   * Set all prompt values for the compare profile to the report.
   * @param profile containing the settings of the compare.
   * @param engine to setup. 
   * @throws Exception on error
   */
  static void setProfilePrompts( IProfile profile, Engine engine ) throws Exception {
    // add settings
    boolean isContinuousCompare = "CONTINUOUS".equalsIgnoreCase( profile.getString( PDFCProperty.CONTINUOUS_COMPARE ) );
    // Continuous compare also forces the position tolerances below to -1.
    engine.setPrompt( "CmpConti", String.valueOf( isContinuousCompare ) );
    boolean headerFooter = containsValue( PDFCProperty.FILTERS, "HEADERFOOTER", profile );
    engine.setPrompt( "CmpHeadFoot", String.valueOf( headerFooter ) );
    int fixedHeaderSize = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
    engine.setPrompt( "CmpHeadFootFixedHeader", String.valueOf( fixedHeaderSize ) );
    int fixedFooterSize = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
    engine.setPrompt( "CmpHeadFootFixedFooter", String.valueOf( fixedFooterSize ) );
    // Header and footer auto detection is reported as true only in continuous mode when either
    // fixed size is negative.
    engine.setPrompt( "CmpHeadFootAutoDetect",
                      String.valueOf( (fixedFooterSize < 0 || fixedHeaderSize < 0) && isContinuousCompare ) );
    boolean multiColumnDetection = containsValue( PDFCProperty.FILTERS, "MULTICOLUMN", profile );
    engine.setPrompt( "CmpMultiColumn", String.valueOf( multiColumnDetection ) );
    boolean invisibleElements = containsValue( PDFCProperty.FILTERS, "INVISIBLEELEMENTS", profile );
    engine.setPrompt( "CmpInvisibleElements", String.valueOf( invisibleElements ) );

    boolean text = containsValue( PDFCProperty.COMPARE_TYPES, CompareType.TEXT, profile );
    engine.setPrompt( "CmpText", String.valueOf( text ) );
    engine.setPrompt( "CmpTextAlignRatio", String.valueOf( profile.getDouble( PDFCProperty.TEXT_ALIGN_RATIO ) ) );
    if( isContinuousCompare ) {
      engine.setPrompt( "CmpTextLocationTolerance", "-1" ); // no tolerance in text location.
    } else {
      engine.setPrompt( "CmpTextLocationTolerance",
                        String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_TEXT_LOCATION ) ) );
    }

    boolean line = containsValue( PDFCProperty.COMPARE_TYPES, CompareType.LINE, profile );
    engine.setPrompt( "CmpLine", String.valueOf( line ) );
    engine.setPrompt( "CmpLineSizeTolerance", String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) ) );
    engine.setPrompt( "CmpLineThicknessTolerance",
                      String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_LINE_THICKNESS ) ) );
    if( isContinuousCompare ) {
      engine.setPrompt( "CmpLinePositionTolerance", "-1" ); // no tolerance in line position.
    } else {
      engine.setPrompt( "CmpLinePositionTolerance",
                        String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_LINE_POSITION ) ) );
    }

    boolean image = containsValue( PDFCProperty.COMPARE_TYPES, CompareType.IMAGE, profile );
    engine.setPrompt( "CmpImage", String.valueOf( image ) );
    engine.setPrompt( "CmpImagePixelTolerance",
                      String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE ) ) );
    engine.setPrompt( "CmpImageSizeTolerance", String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_SIZE ) ) );
    if( isContinuousCompare ) {
      engine.setPrompt( "CmpImageDistanceTolerance", "-1" ); // no tolerance in image position.
    } else {
      engine.setPrompt( "CmpImageDistanceTolerance",
                        String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_IMAGE_DISTANCE ) ) );
    }
  }

  /**
   * Collect all modifications of all DiffGroups. 
   * @param model containing the groups.
   * @return list of the collected entries.
   */
  static List<ModificationEntry> collectModifications( ResultModel model ) {
    List<ModificationEntry> modifications = new ArrayList<>();
    // Groups with no modification list are skipped.
    for( DiffGroup group : model.getDifferences( true ) ) {
      List<Modification> list = group.getModifications();
      if( list == null ) {
        continue;
      }
      for( Modification modification : list ) {
        List<PagedElement> elementsToRemove = modification.getAffectedElements( true );
        List<PagedElement> elementsToAdd = modification.getAffectedElements( false );

        // get page index of first element of element list.
        int pageIndex = 0;
        if( elementsToRemove.size() > 0 ) {
          pageIndex = elementsToRemove.get( 0 ).getPageIndex();
        } else if( elementsToAdd.size() > 0 ) {
          pageIndex = elementsToAdd.get( 0 ).getPageIndex();
        }

        modifications.add( new ModificationEntry( group.getType(), pageIndex, modification.getMessage() ) );
      }
    }

    return modifications;
  }

  /**
   * Check if a given profile list value contains a given string.
   * @param property The property which contains a list, separated by ',' or ';'.
   * @param value to look for in the list.
   * @param profile to be used for the configuration.
   * @return true if the list contains the value. false if the list not containing the value or the property or value is null.
   */
  private static boolean containsValue( PDFCProperty property, Object value, IProfile profile ) {
    if( property == null || value == null ) {
      return false;
    }
    String list = profile.getString( property );
    if( list == null || list.length() == 0 ) {
      return false;
    }

    String mycheck = value.toString();
    // Separators are ',' or ';' with any whitespace around them; the match is exact and
    // case-sensitive.
    String[] values = list.split( "\\s*[,;]\\s*" );
    for( String v : values ) {
      if( v.trim().equals( mycheck ) ) {
        return true;
      }
    }
    return false;
  }
}
