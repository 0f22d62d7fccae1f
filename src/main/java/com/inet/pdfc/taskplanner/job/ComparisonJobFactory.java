package com.inet.pdfc.taskplanner.job;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.taskplanner.result.ComparisonResult;
import com.inet.pdfc.taskplanner.result.ConsoleTextResult;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FieldCondition.OP;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Compare multiple documents for differences
 *
 */
public abstract class ComparisonJobFactory extends JobFactory<AbstractComparisonJob>
{

  /**
   * Flavors offered when there is no job definition, or when no job can be created from it.
   */
  static final List<ResultFlavor> defaultFlavors;

  static
  {

    // Filled in order: FILE, then the console text flavors, then the comparison result flavors.
    defaultFlavors = new ArrayList<ResultFlavor>()
    {
      {

        add( ResultFlavor.FILE );
        addAll( ConsoleTextResult.TEXT_FLAVORS );
        addAll( ComparisonResult.FLAVORS );
      }
    };
  }

  /** Flavors of a single and of a batch comparison job */
  public static final List<ResultFlavor> FLAVORS = defaultFlavors, RESULT_FLAVORS = defaultFlavors;

  /**
   * Key for the profile key
   */
  public static final String KEY_PROFILE = "comparison.profile";

  /**
   * Key for the export format (pdf, images, report as xls, xlsx, ...)
   */
  public static final String KEY_EXPORT_FORMAT = "comparison.exportformat";

  /**
   * Key for the collapse boolean: true if only one result file should be created for a series
   */
  public static final String KEY_COLLAPSE_PAGES = "comparison.collapse";

  /**
   * A special key, if PDF Exports should be created only for results that have differences.
   */
  public static final String KEY_PDF_FOR_NO_DIFFS = "comparison.pdffornodiffs";

  /**
   * Key for the report detail boolean: true if every difference is reported
   */
  public static final String KEY_DETAILED_REPORT = "comparison.detailed";

  /**
   * Key for the report diagrams boolean: true if a diagrams needs to be created for the summary content of the report
   */
  public static final String KEY_REPORT_SHOW_DIAGRAMS = "comparison.showDiagrams";

  /**
   * Key for the append the compare settings to the report file boolean
   */
  public static final String KEY_APPEND_SETTINGS = "comparison.appendSettings";

  /**
   * Placeholder of the differences in the compare job.
   */
  public static final String PLACEHOLDER_DIFFERENCES = "comparison.differences";

  /**
   * Condition placeholder that indicates if differences are found
   */
  public static final String CONDITION_DIFFERENCES = "comparison.differences";

  /**
   * Key for the page format for PDF Export (A3, A4, ...)
   */
  public static final String KEY_EXPORT_PAGEFORMAT = "comparison.export.pageformat";

  /**
   * Key for the page orientation for PDF Export (Portrait, Landscape)
   */
  public static final String KEY_EXPORT_ORIENTATION = "comparison.export.orientation";

  /**
   * Key for the documents to export (both, left, right)
   */
  public static final String KEY_EXPORT_DOCUMENTS = "comparison.export.documents";

  /**
   * Key for the scale to fit option for PDF Export
   */
  public static final String KEY_EXPORT_SCALETOFIT = "comparison.export.scaletofit";

  /**
   * Key for the header / footer PDF Export
   */
  public static final String KEY_EXPORT_HEADERFOOTER = "comparison.export.headerfooter";

  /**
   * Key for the comments PDF Export
   */
  public static final String KEY_EXPORT_COMMENTS = "comparison.export.comments";

  /**
   * Key for the markup option of PDF Export
   */
  public static final String KEY_EXPORT_MARKUP = "comparison.export.markup";

  /**
   * Key for the format for Report Export
   */
  public static final String KEY_EXPORT_REPORT_FORMAT = "comparison.export.report.format";

  /**
   * Key for font embeds
   */
  public static final String KEY_EXPORT_PDF_FONT_EMBEDDING = "comparison.export.pdf.fontebedding";

  /**
   * Formats for output in the GUI
   */
  @PublicApi
  public enum EXPORT
  {
    /**
     * The input documents will be exported to pdf
     */
    pdf,
    /**
     * The input documents will be exported to images
     */
    images,
    /**
     * Compare results will be combined to a report
     */
    report,
    /**
     * The comparison json result
     */
    json,
    /**
     * Text of the comparison result
     */
    text,
  }

  /**
   * Standard Constructor.
   *
   * @param extensionName the extension name
   */
  ComparisonJobFactory( @Nonnull String extensionName )
  {
    // The extension name is passed straight to JobFactory.
    super( extensionName );
  }

  /**
   * Get the possible result types. When a JobDefinition is given it will change if result types that needs a print
   * module
   *
   */
  public List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition )
  {
    // A set, so a flavor offered by both the job and the PRINT step below appears once. The order
    // of the returned list is not defined.
    Set<ResultFlavor> flavors = new HashSet<>();
    if( jobDefinition == null )
    {
      flavors.addAll( defaultFlavors );
    }
    else
    {
      // Builds a throwaway job with no task ID only to ask for its flavors. If no job can be
      // built, the defaults are used instead.
      AbstractComparisonJob job = createInstanceFrom( jobDefinition, null );
      if( job != null )
      {
        flavors.addAll( job.getResultFlavors() );
      }
      else
      {
        flavors.addAll( defaultFlavors );
      }

      // add PRINT for pdf and images exports
      try
      {
        // valueOf throws for a null or unrecognised format. The catch below then skips only the
        // PRINT flavor, and the flavors gathered so far are still returned.
        EXPORT format = EXPORT.valueOf( jobDefinition.getProperty( KEY_EXPORT_FORMAT ) );
        switch( format )
        {
          case images :
          case pdf :
            flavors.add( ResultFlavor.PRINT );
            break;
        }
      }
      catch( Exception e )
      {
        // ignore any exception !
        // printing should not fail the job loading
      }
    }
    // Copies the set into a fresh list on every call.
    return new ArrayList<>( flavors );
  }

  /**
   * Validates the condition of the job definition.
   */
  protected void validateCondition( JobDefinition jobDefinition ) throws ValidationException
  {
    AbstractComparisonJob job = createInstanceFrom( jobDefinition, null );
    // Validation here means actually executing a job built without a task ID. Anything execute
    // throws reaches the caller.
    job.execute();
  }

  /**
   * Validates the job definition by creating a job instance.
   */
  @Override
  protected void validate( JobDefinition jobDefinition, GUID taskID ) throws ValidationException
  {
    // Unlike the other helpers, this passes the real task ID into the job instance before
    // validating it.
    final AbstractComparisonJob compareJob = createInstanceFrom( jobDefinition, taskID );
    compareJob.validate();
  }

  /*
   *(non-Javadoc)
   * @see com.inet.taskplanner.server.api.job.JobFactory#getSummary(com.inet.taskplanner.server.api.job.JobDefinition)
   */
  @Override
  public JobSummaryInfo getSummary( JobDefinition jobDefinition )
  {
    // The summary comes from a job instance built with no task ID.
    return createInstanceFrom( jobDefinition, null ).getSummaryInfo();
  }

  /*
   *(non-Javadoc)
   * @see com.inet.taskplanner.server.api.job.JobFactory#updateValues(com.inet.taskplanner.server.api.job.JobDefinition, com.inet.taskplanner.server.api.job.JobDefinition, com.inet.taskplanner.server.api.series.SeriesDefinition, com.inet.id.GUID)
   */
  @Override
  public Map<String, String> updateValues( JobDefinition jobDefinition, final JobDefinition oldDefinition,
                                           SeriesDefinition seriesDefinition, GUID oid )
  {
    String collapse = jobDefinition.getProperty( KEY_COLLAPSE_PAGES );
    String collapsePrint = jobDefinition.getProperty( KEY_COLLAPSE_PAGES + ".print" );
    // Nothing to sync when the visible and hidden collapse values already agree; a null on both
    // sides also counts as agreement. Returning null here means no field update.
    if( collapse != null ? collapse.equals( collapsePrint ) : collapsePrint == null )
    {
      return null;
    }
    // distribute a change of the results property to the hidden field
    String format = jobDefinition.getProperty( KEY_EXPORT_FORMAT );
    // A missing or unknown format falls back to pdf, because valueOf throws on null or on a name
    // outside EXPORT.
    EXPORT export = EXPORT.pdf;
    try
    {
      export = EXPORT.valueOf( format );
    }
    catch( Exception e )
    {
    }
    Map<String, String> update = new HashMap<>();
    switch( export )
    {
      // For pdf and images the visible checkbox wins and is copied into the hidden ".print" key.
      // For any other format the hidden value is copied back into the visible key, so the two keys
      // end up equal either way.
      case images :
      case pdf :
        // update hidden field
        update.put( KEY_COLLAPSE_PAGES + ".print", collapse );
        break;
      default :
        update.put( KEY_COLLAPSE_PAGES, collapsePrint );
    }
    return update;
  }

  /**
   * Export options
   *
   * @return generate a select field
   */
  @Nonnull
  protected SelectField createExportField()
  {
    ArrayList<LocalizedKey> options = new ArrayList<>();
    for( EXPORT export : EXPORT.values() )
    {
      // The label is looked up under "format." plus the enum name, e.g. "format.pdf".
      options.add( new LocalizedKey( export.name(), TaskPlannerMessages.getMessage( "format." + export ) ) );
    }
    SelectField exportField = new SelectField( KEY_EXPORT_FORMAT, TaskPlannerMessages.getMessage( "export.format" ),
                                               options );
    // The export select starts on pdf, the same fallback that updateValues uses for an unknown
    // format.
    exportField.setValue( EXPORT.pdf.name() );
    return exportField;
  }

  /**
   * Generate the collaps chekbox.
   *
   * @param export the select field for the export format. The collabse chekbox is visible if PDF or images is selected
   *          else not.
   * @param forPrintModule false if the user input format must be used, or 'true' if the intern format must be used.
   */
  protected BooleanField createBtnCollapsePages( SelectField export, boolean forPrintModule )
  {
    // The print variant uses its own property key and label key, e.g. "comparison.collapse.print"
    // and "export.collapsePages.print". This keeps it separate from the user-facing checkbox that
    // updateValues keeps in step with it.
    BooleanField collapsePages = new BooleanField( forPrintModule ? KEY_COLLAPSE_PAGES + ".print" : KEY_COLLAPSE_PAGES,
                                                   "",
                                                   TaskPlannerMessages.getMessage( "export.collapsePages"
                                                                                   + ( forPrintModule ? ".print"
                                                                                                      : "" ) ) );
    // Changing the checkbox requests a value update, which is how updateValues gets to align the
    // two collapse keys.
    collapsePages.setUpdateValuesOnChange( true );
    List<FieldCondition> conditions = new ArrayList<>();
    // The print variant gets an empty condition list. The user variant gets one visibility
    // condition each for pdf and images.
    if( !forPrintModule )
    {
      conditions.add( FieldCondition.visible( export, OP.equals, EXPORT.pdf.name() ) );
      conditions.add( FieldCondition.visible( export, OP.equals, EXPORT.images.name() ) );
    }
    collapsePages.setConditions( conditions );
    return collapsePages;
  }

  /**
   * This method will create the input field for selecting a profile
   *
   * @param inputFields list of fields that should be filled up with this one
   */
  protected void createSelectProfile( List<Field> inputFields )
  {
    ArrayList<LocalizedKey> profileOptions = new ArrayList<>();

    ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance()
                                                                             .getSingleInstance( ProfilePersistenceManager.class );

    try
    {
      List<ProfilePersistence> allProfiles = profilePersistenceManager.getAllProfiles( UserManager.getInstance()
                                                                                                  .getCurrentUserAccountID() );
      for( ProfilePersistence persistencedProfile : allProfiles )
      {
        // The option key is the profile GUID as a string, which is what ends up stored under
        // KEY_PROFILE. The label is the profile name.
        profileOptions.add( new LocalizedKey( persistencedProfile.getGUID().toString(), persistencedProfile.getName() ) );
      }

      SelectField profileField = new SelectField( KEY_PROFILE, TaskPlannerMessages.getMessage( "profile" ),
                                                  profileOptions );

      // The first profile returned for the current user becomes the preselected option.
      if( !allProfiles.isEmpty() )
      {
        profileField.setValue( allProfiles.get( 0 ).getGUID().toString() );
      }
      inputFields.add( profileField );
    }
    catch( IOException e1 )
    {
      // On an IOException the profile field is logged and left out of inputFields entirely.
      TaskPlannerServerPlugin.LOGGER.error( e1 );
    }
  }

  /**
   * This method will create the forms for selecting export options
   * 
   * @param export The export select option with the input format enum
   * @param inputFields list of fields that should be filled up with this one
   */
  protected void createExportOptions( SelectField export, List<Field> inputFields )
  {
    // This one condition list is shared by page format, documents to export, header/footer and
    // comments, so all of them show only for pdf.
    List<FieldCondition> exportSettingsConditions = new ArrayList<>();
    exportSettingsConditions.add( FieldCondition.visible( export, OP.equals, EXPORT.pdf.name() ) );

    ArrayList<LocalizedKey> pageOptions = new ArrayList<>();
    pageOptions.add( new LocalizedKey( "auto", TaskPlannerMessages.getMessage( "export.pageFormat.auto" ) ) );
    pageOptions.add( new LocalizedKey( "a3", "A3 (ISO/DIN & JIS)" ) );
    pageOptions.add( new LocalizedKey( "a4", "A4 (ISO/DIN & JIS)" ) );
    pageOptions.add( new LocalizedKey( "a5", "A5 (ISO/DIN & JIS)" ) );
    pageOptions.add( new LocalizedKey( "b4", "B4 (JIS)" ) );
    pageOptions.add( new LocalizedKey( "b5", "B5 (JIS)" ) );
    pageOptions.add( new LocalizedKey( "legal", "Legal" ) );
    pageOptions.add( new LocalizedKey( "letter", "Letter" ) );
    SelectField pageFormat = new SelectField( KEY_EXPORT_PAGEFORMAT,
                                              TaskPlannerMessages.getMessage( "export.pageFormat" ), pageOptions );
    // Default page format is "a4", which is one of the option keys above.
    pageFormat.setValue( "a4" );
    pageFormat.setConditions( exportSettingsConditions );
    inputFields.add( pageFormat );

    List<FieldCondition> orientationConditions = new ArrayList<>();
    orientationConditions.add( FieldCondition.visible( export, OP.equals, EXPORT.pdf.name() ) );
    // Orientation is shown only for pdf and is disabled while the page format is "auto".
    orientationConditions.add( FieldCondition.disabled( pageFormat, OP.equals, "auto" ) );

    ArrayList<LocalizedKey> orientationOptions = new ArrayList<>();
    orientationOptions.add( new LocalizedKey( "landscape",
                                              TaskPlannerMessages.getMessage( "export.orientation.landscape" ) ) );
    orientationOptions.add( new LocalizedKey( "portrait",
                                              TaskPlannerMessages.getMessage( "export.orientation.portrait" ) ) );
    SelectField orientation = new SelectField( KEY_EXPORT_ORIENTATION,
                                               TaskPlannerMessages.getMessage( "export.orientation" ),
                                               orientationOptions );
    orientation.setConditions( orientationConditions );
    // Default orientation is "landscape".
    orientation.setValue( "landscape" );
    inputFields.add( orientation );

    ArrayList<LocalizedKey> documents = new ArrayList<>();
    SelectField documentsToExport = new SelectField( KEY_EXPORT_DOCUMENTS,
                                                     TaskPlannerMessages.getMessage( "export.documents" ), documents );
    documents.add( new LocalizedKey( "both", TaskPlannerMessages.getMessage( "export.documents.both" ) ) );
    documents.add( new LocalizedKey( "left", TaskPlannerMessages.getMessage( "export.documents.left" ) ) );
    documents.add( new LocalizedKey( "right", TaskPlannerMessages.getMessage( "export.documents.right" ) ) );
    documentsToExport.setConditions( exportSettingsConditions );
    documentsToExport.setValue( "both" );
    inputFields.add( documentsToExport );

    BooleanField headerFooter = new BooleanField( KEY_EXPORT_HEADERFOOTER, "",
                                                  TaskPlannerMessages.getMessage( "export.headerFooter" ) );
    headerFooter.setValue( "true" );
    headerFooter.setConditions( exportSettingsConditions );
    inputFields.add( headerFooter );

    BooleanField scaleToFit = new BooleanField( KEY_EXPORT_SCALETOFIT, "",
                                                TaskPlannerMessages.getMessage( "export.scaleToFit" ) );
    scaleToFit.setValue( "true" );
    ArrayList<FieldCondition> scaleToFitCondition = new ArrayList<>();
    // Scale to fit depends only on the page format not being "auto", with no direct check on the
    // export format.
    scaleToFitCondition.add( FieldCondition.visible( pageFormat, OP.notequal, "auto" ) );
    scaleToFit.setConditions( scaleToFitCondition );
    inputFields.add( scaleToFit );

    BooleanField comments = new BooleanField( KEY_EXPORT_COMMENTS, "",
                                              TaskPlannerMessages.getMessage( "export.comments" ) );
    comments.setValue( "true" );
    comments.setConditions( exportSettingsConditions );
    inputFields.add( comments );

    BooleanField markup = new BooleanField( KEY_EXPORT_MARKUP, "", TaskPlannerMessages.getMessage( "export.markup" ) );
    markup.setValue( "true" );
    ArrayList<FieldCondition> markupCondition = new ArrayList<>();
    // Markup is shown only when both documents are exported.
    markupCondition.add( FieldCondition.visible( documentsToExport, OP.equals, "both" ) );
    markup.setConditions( markupCondition );
    inputFields.add( markup );

    BooleanField fontEmbeding = new BooleanField( KEY_EXPORT_PDF_FONT_EMBEDDING, "",
                                                  TaskPlannerMessages.getMessage( "export.fontembedding" ) );
    fontEmbeding.setValue( "true" );
    // Font embedding reuses the markup condition list, so it follows the same "both" rule.
    fontEmbeding.setConditions( markupCondition );
    inputFields.add( fontEmbeding );
  }

  /**
   * Generate the detailed report checkbox.
   * 
   * @param export the select field for the export format.
   */
  protected BooleanField createBtnDetailedReport( SelectField export )
  {
    BooleanField detailedReport = new BooleanField( KEY_DETAILED_REPORT, "",
                                                    TaskPlannerMessages.getMessage( "export.appendDetails" ) );
    List<FieldCondition> detailedReportConditions = new ArrayList<>();
    // Detailed report is shown only for the report export format.
    detailedReportConditions.add( FieldCondition.visible( export, OP.equals, EXPORT.report.name() ) );
    detailedReport.setConditions( detailedReportConditions );
    return detailedReport;
  }

  /**
   * Generate the append settings checkbox.
   *
   * @param export the select field for the export format.
   */
  protected BooleanField createBtnAppendSettings( SelectField export )
  {
    BooleanField appendSettings = new BooleanField( KEY_APPEND_SETTINGS, "",
                                                    TaskPlannerMessages.getMessage( "export.appendSettings" ) );
    List<FieldCondition> appendSettingsCondition = new ArrayList<>();
    // Append settings is shown only for the report export format.
    appendSettingsCondition.add( FieldCondition.visible( export, OP.equals, EXPORT.report.name() ) );
    appendSettings.setConditions( appendSettingsCondition );
    return appendSettings;
  }

  /**
   * Gerenerate the select input for teh report format
   * 
   * @param documentsToExport the select options to test with
   * @return the select field for the report format
   */
  protected SelectField createSelectReportFormat( SelectField documentsToExport )
  {
    ArrayList<LocalizedKey> formatOptions = new ArrayList<>();
    // Option keys are the upper-case format names, e.g. "XLSX". The second argument is the text
    // shown to the user.
    formatOptions.add( new LocalizedKey( "PDF", "PDF - Portable Document Format" ) );
    formatOptions.add( new LocalizedKey( "XLS", "XLS - Microsoft Excel (97 - 2003)" ) );
    formatOptions.add( new LocalizedKey( "XLSX", "XLSX - Microsoft Excel (2007 - )" ) );
    formatOptions.add( new LocalizedKey( "ODS", "ODS - Open Document Spreadsheet" ) );
    formatOptions.add( new LocalizedKey( "RTF", "RTF - Rich Text Format" ) );
    SelectField selectFormat = new SelectField( KEY_EXPORT_REPORT_FORMAT,
                                                TaskPlannerMessages.getMessage( "export.reportFormat" ),
                                                formatOptions );
    // PDF is the preselected report format.
    selectFormat.setValue( "PDF" );
    List<FieldCondition> documentsToExportConditions = new ArrayList<>();
    documentsToExportConditions.add( FieldCondition.visible( documentsToExport, OP.equals, EXPORT.report.name() ) );
    selectFormat.setConditions( documentsToExportConditions );

    return selectFormat;
  }

  /**
   * Add the default placeholder and add additional ones
   * 
   * @return a list of all placeholder for the export options field group
   */
  protected List<String> createPlaceholders( String... additional )
  {
    // The export format and profile keys always come first, followed by any extra placeholders in
    // the order given. With no arguments the list holds just these two.
    List<String> pleaceholders = new ArrayList<String>();
    pleaceholders.add( ComparisonJobFactory.KEY_EXPORT_FORMAT );
    pleaceholders.add( ComparisonJobFactory.KEY_PROFILE );
    pleaceholders.addAll( Arrays.asList( additional ) );
    return pleaceholders;
  }
}
