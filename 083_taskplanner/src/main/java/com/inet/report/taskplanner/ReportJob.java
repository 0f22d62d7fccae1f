/*
 * Turns a task planner job definition into report request properties, renders the report through
 * the shared report cache, and packages the output as task results. The constructor and its
 * helpers translate format options, prompt values, report paths and the data source into the
 * properties. run builds a cache key whose properties checker hooks into each engine the cache
 * hands it, recording title, trigger formula, page count and prompt display values into the result
 * options. createResults waits for the page count, rethrows any recorded failure and picks a
 * result type per format. evaluateCondition reads the error message or trigger that run leaves
 * behind, while getTitle, needsPrompts and validate2 use a separately built generator.
 */
package com.inet.report.taskplanner;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.Trigger;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.DefaultValuesQuery;
import com.inet.report.prompt.Prompt;
import com.inet.report.prompt.PromptManager;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.RenderDataUtils;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.LazyInputStreamFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Class representing a report run in the taskplanner
 */
@InternalApi
public class ReportJob extends Job
{

  /**
   * Request properties handed to the cache and engine. They are filled only by the constructor and
   * its helpers, with each prompt value stored under "prompt" followed by the prompt key.
   */
  private final Properties properties;

  /**
   * Condition expression from the job's condition properties. When it is non-empty it takes
   * precedence over formula as the trigger formula, and evaluateCondition checks it.
   */
  private final String conditionFormula;

  /**
   * Trigger of the last engine the checker configured. It stays null when neither conditionFormula
   * nor formula is set, and then evaluateCondition falls through to true.
   */
  private Trigger trigger;

  /**
   * True when the condition's "template" property is "errorFree". run then turns any failure into
   * an empty result carrying report.error, and the condition passes only if no error was recorded.
   */
  private boolean errorFreeTemplate;

  /**
   * Set only by run, on failure with errorFreeTemplate; stays null after a successful run.
   */
  private String errorMessage;

  private String formula;

  /**
   * The first engine summary title that is not blank wins; when none is found, resolveTitle falls
   * back to the report file name.
   */
  private String title;

  /**
   * Every engine passed to the checker, collected so createResults can surface their errors and
   * stopRequested can stop them; entries are only ever added.
   */
  private List<Engine> engines = new ArrayList<>();

  /**
   * Built lazily by ensureGenerator and used only by getTitle, needsPrompts and validate2, not by
   * the rendering in run.
   */
  private ReportGenerator generator;

  /**
   * Set only when the configured name is known to the remote data source provider, then applied to
   * all data sources of each engine and its subreports.
   */
  private String dataSourceName;

  /**
   * Report structure messages.
   */
  public static final I18nMessages MSG =
      new I18nMessages( "com.inet.report.taskplanner.structure.i18n.ConfigStructure", ReportJobFactory.class );

  /**
   * Read by getPageCountWithRetry, which multiplies it by 60000 to get milliseconds and waits half
   * of that per attempt.
   */
  private static final ConfigValue<Double> cacheTimeout = new ConfigValue<>( ConfigKey.ENGINE_CACHE_TIMEOUT );

  public ReportJob( JobDefinition jobDefinition, boolean isValidation )
  {
    super( jobDefinition.getCondition() );
    properties = new Properties();

    Map<String, String> mapProperties = jobDefinition.getProperties();
    // Runs first so that export_fmt and the format-specific keys, plus the formula field, are set
    // before prompts and reports are added.
    applyFormatOptions( mapProperties );

    String prompts = mapProperties.get( "prompts" );
    if( prompts != null )
    {
      Json json = new Json();
      // The prompts option is a JSON array of prompt descriptions, each giving a key and a value.
      PromptDescription[] pds = json.fromJson( prompts, PromptDescription[].class, new HashMap<>() );
      for( PromptDescription promptDescription : pds )
      {
        String value = promptDescription.getValue();
        if( value == null )
        {
          // A prompt without a value is passed to the engine as the literal "formula:null".
          value = "formula:null";
        }
        else if( value.matches( "(?s).*[{].*[}].*" ) )
        {
          // A value with an opening brace followed later by a closing brace, such as "{region}",
          // still holds an unreplaced placeholder. Validation swaps it for "formula:null" so
          // checking can continue; at run time it aborts construction.
          if( isValidation )
          {
            value = "formula:null";
          }
          else
          {
            throw new IllegalStateException( MSG.getMsg( "no.placeholder.value", value ) );
          }
        }

        // For example, key "Region" becomes property "promptRegion"; validate2 later strips the
        // six-character prefix again.
        properties.put( "prompt" + promptDescription.getKey(), value );
      }
    }

    Map<String, String> conditionProperties =
        jobDefinition.getCondition() != null ? jobDefinition.getCondition().getProperties() : null;
    this.conditionFormula = ReportJobFactory.getConditionExpression( conditionProperties );
    // A null conditionProperties map means no condition, so the template check yields false.
    this.errorFreeTemplate = conditionProperties != null && "errorFree".equals( conditionProperties.get( "template" ) );

    String reports = mapProperties.get( "reports" );
    if( reports != null )
    {
      // Reports are separated by ';'. A single entry goes to "report"; several keep the whole
      // string under "reports". For example, "a.rpt;b.rpt" yields two entries and is stored
      // unchanged as "reports".
      String[] reportArray = reports.split( ";" );
      if( reportArray.length == 1 )
      {
        properties.setProperty( "report", reports );
      }
      else
      {
        properties.setProperty( "reports", reports );
      }
    }

    //Add taskplanner property to indicate the context.
    properties.put( "taskplanner", Long.toString( System.currentTimeMillis() ) );

    properties.put( "cmd", "rfsh" );

    String dsConfig = mapProperties.get( "datasource" );
    // An empty or absent data source leaves each report's own data source configuration untouched.
    if( !StringFunctions.isEmpty( dsConfig ) )
    {
      if( RemoteDataSourceProvider.INSTANCE.getDataSourceNames().contains( dsConfig ) )
      {
        this.dataSourceName = dsConfig;
      }
      else
      {
        // An unknown name is rejected here through throwAny, so construction fails with a
        // ValidationException.
        ErrorCode.throwAny( new ValidationException( new String[]{ MSG.getMsg( "dataSourceDoesNotExists", dsConfig ) } ) );
      }
    }
  }

  private void applyFormatOptions( @Nonnull Map<String, String> mapProperties )
  {
    formula = mapProperties.get( "formula" );
    // Without an export_fmt option the job renders PDF. Any format not matched below gets no
    // further options copied.
    String format = getOptionOrDefault( mapProperties, "export_fmt", "pdf" );
    properties.put( "export_fmt", format );
    switch( format )
    {
      case "pdf":
        copyOptions( mapProperties, "navview", "pdftags" );
        String pdfExtended = getOptionOrDefault( mapProperties, "pdf_extended", "none" );
        // pdfa and fastwebview each become a boolean flag named after the value; encrypted copies
        // decoded passwords; any other value adds nothing.
        switch( pdfExtended )
        {
          case "pdfa":
          case "fastwebview":
            properties.put( pdfExtended, "true" );
            break;
          case "encrypted":
            copyDecodedPasswords( mapProperties, "upass", "opass" );
            break;
          default:
        }
        break;
      case "txt":
        copyOptions( mapProperties, "encoding" );
        applyNewlineOption( mapProperties );
        String pagebreakType = getOptionOrDefault( mapProperties, "pagebreak_type", "line" );
        // The default "line" adds no pagebreak property. "form_feed" sets a form feed character,
        // and "other" copies the user's own pagebreak string.
        switch( pagebreakType )
        {
          case "form_feed":
            properties.setProperty( "pagebreak", "\f" );
            break;
          case "other":
            copyOptions( mapProperties, "pagebreak" );
            break;
          case "line":
          default:
        }
        break;
      case "rtf":
      case "docx":
        copyOptions( mapProperties, "editable" );
        break;
      case "xls":
      case "xlsx":
      case "ods":
        copyOptions( mapProperties, "celltruncate", "celldistribution", "firstgroupassheets", "grouplevel" );
        break;
      case "csv":
        // Both data-only variants replace export_fmt with "data", so the cache key format later
        // differs from "csv" and falls to the default result branch.
        switch( getOptionOrDefault( mapProperties, "csv_type", "dataAndLabels" ) )
        {
          case "dataOnly":
            properties.put( "export_fmt", "data" );
            properties.put( "columnnames", "false" );
            break;
          case "dataOnlyColumnnames":
            properties.put( "export_fmt", "data" );
            properties.put( "columnnames", "true" );
            break;
          default:
            break;
        }
        copyOptions( mapProperties, "quotechar", "encoding" );
        applyNewlineOption( mapProperties );
        String delimiterType = getOptionOrDefault( mapProperties, "delimiter_type", "other" );
        // "other", the default, copies the delimiter option and "fix" copies colswidth. Any other
        // value is itself used as the delimiter; for example, delimiter_type "," sets delimiter to
        // ",".
        switch( delimiterType )
        {
          case "other":
            copyOptions( mapProperties, "delimiter" );
            break;
          case "fix":
            copyOptions( mapProperties, "colswidth" );
            break;
          default:
            properties.setProperty( "delimiter", delimiterType );
            break;
        }
        break;
      case "html":
      case "html.zip":
        copyOptions( mapProperties, "layout" );
        break;
      case "jpg":
      case "png":
      case "bmp":
      case "gif":
        // The value of zoom_type names a further option to copy. For example, zoom_type "zoom"
        // copies the "zoom" entry if it is present.
        copyOptions( mapProperties, "background", getOptionOrDefault( mapProperties, "zoom_type", "" ) );
        break;
    }
  }

  /**
   * Only options that are present are copied, so absent ones keep the engine's defaults; an empty
   * string is still copied.
   */
  private void copyOptions( Map<String, String> mapProperties, String... ids )
  {
    for( String id : ids )
    {
      String value = mapProperties.get( id );
      if( value != null )
      {
        properties.setProperty( id, value );
      }
    }
  }

  private void copyDecodedPasswords( Map<String, String> mapProperties, String... ids )
  {
    for( String id : ids )
    {
      String value = mapProperties.get( id );
      // Empty values are skipped both before and after decoding; a decoding failure is logged
      // and rejects the job definition.
      if( !StringFunctions.isEmpty( value ) )
      {
        try
        {
          value = PasswordField.decodePassword( value );
          if( !StringFunctions.isEmpty( value ) )
          {
            properties.setProperty( id, value );
          }
        }
        catch( IOException e )
        {
          ReportTaskPlannerServerPlugin.LOGGER.error( e );
          throw new IllegalStateException( e );
        }
      }
    }
  }

  private static @Nonnull String getOptionOrDefault( @Nonnull Map<String, String> mapProperties,
                                                     String option,
                                                     @Nonnull String def )
  {
    String val = mapProperties.get( option );
    // Only a missing key yields the default; an empty string is returned unchanged.
    return val == null ? def : val;
  }

  private void applyNewlineOption( @Nonnull Map<String, String> mapProperties )
  {
    // A missing or unrecognized newline option sets no newline property at all.
    switch( getOptionOrDefault( mapProperties, "newline", "" ) )
    {
      case "windows":
        properties.setProperty( "newline", "\r\n" );
        break;
      case "macos":
        properties.setProperty( "newline", "\r" );
        break;
      case "unix":
        properties.setProperty( "newline", "\n" );
        break;
      default:
        //newline has no effect
    }
  }

  /**
   * The checker fills the caller's options map when the cache sets up engines and again when each
   * engine finishes, so the map keeps growing after this method returns.
   */
  private ReportCacheKey createCacheKey( @Nonnull Map<String, String> options ) throws ReportException
  {
    Cache cache = Cache.getCache();
    PropertiesChecker checker = new PropertiesChecker()
    {
      // The globally registered checker is captured when this one is created and is called first
      // in both overloads, so its checks still apply.
      private PropertiesChecker previous = Cache.getPropertiesChecker();

      /**
       * {@inheritDoc}
       */
      @Override
      public void checkProperties( Engine engine, Properties callProperties, Object cacheObject )
          throws ReportException
      {
        if( previous != null )
        {
          previous.checkProperties( engine, callProperties, cacheObject );
        }

        // The title is taken from the first engine whose summary title is not blank; later engines
        // are skipped once a title is set.
        if( title == null || title.trim().isEmpty() )
        {
          title = engine.getSummaryInfo().getReportTitle();
        }

        String cond = !StringFunctions.isEmpty( conditionFormula ) ? conditionFormula : formula;
        if( !StringFunctions.isEmpty( cond ) )
        {
          // Each engine gets a formula field named "trigger" holding the condition or formula. The
          // field is then installed as the engine's trigger, and the outer field keeps only the
          // last engine's trigger.
          FormulaField trigger = engine.getFields().addFormulaField( "trigger", cond, 3 );
          ReportJob.this.trigger = engine.getTrigger();
          ReportJob.this.trigger.setFormula( trigger );
        }

        engine.addFinishListener( new EngineFinishListener()
        {
          @Override
          public void engineFinish( EngineFinishEvent evt )
          {
            try
            {
              // Runs when the engine finishes rendering. A ReportException here is logged only at
              // debug level, so the options simply lack report.pages or report.formula.
              options.put( "report.pages", Integer.toString( engine.getDocumentPageCount() ) );
              if( trigger != null )
              {
                Object triggerResult = trigger.getResult();
                if( triggerResult != null )
                {
                  options.put( "report.formula", triggerResult.toString() );
                }
              }
            }
            catch( ReportException e )
            {
              ReportTaskPlannerServerPlugin.LOGGER.debug( e );
            }
          }

          @Override
          public void updateProgress( int totalProgress )
          {
            //update tp task progress
            setProgress( totalProgress );
          }
        } );

        if( dataSourceName != null )
        {
          setDataSourceConfiguration( engine, dataSourceName );
        }

        //remember the engine for the page count and for stop requests
        engines.add( engine );

        Fields fields = engine.getFields();
        // Each prompt is exposed as "prompt.<name>", with password prompts masked as "****"
        // instead of showing their display value.
        for( int parameterNumber = 0; parameterNumber < fields.getPromptFieldsCount(); parameterNumber++ )
        {
          PromptField promptField = fields.getPromptField( parameterNumber );
          String displayValue;
          if( promptField.isPasswordField() )
          {
            displayValue = "****";
          }
          else
          {
            displayValue =
                PromptManager.getInstance().getDisplayValue( promptField.getPromptValue(), engine, promptField );
          }
          options.put( "prompt." + promptField.getName(), displayValue );
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void checkProperties( Properties callProperties, Object cacheObject ) throws ReportException
      {
        if( previous != null )
        {
          previous.checkProperties( callProperties, cacheObject );
        }
      }
    };
    // The engine setup callbacks above run when the cache creates engines for this key, not while
    // the anonymous class is being built.
    return cache.getKey( properties, checker, null );
  }

  /**
   * Recurses into every subreport so that nested reports use the same named data source as the
   * main report.
   */
  private static void setDataSourceConfiguration( @Nonnull Engine engine, @Nonnull String dataSourceName )
      throws ReportException
  {
    DatabaseTables databaseTables = engine.getDatabaseTables();
    int datasourceCount = databaseTables.getDatasourceCount();
    for( int j = 0; j < datasourceCount; j++ )
    {
      databaseTables.getDatasource( j ).setDataSourceConfigurationName( dataSourceName );
    }
    int subReportCount = engine.getSubReportCount();
    for( int j = 0; j < subReportCount; j++ )
    {
      setDataSourceConfiguration( engine.getSubReport( j ), dataSourceName );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    try
    {
      // The options map must exist before createCacheKey because the checker and the finish
      // listeners write into it.
      Map<String, String> options = new HashMap<>();
      ReportCacheKey key = createCacheKey( options );
      // Called after the key is created, so a summary title already recorded by the checker is
      // kept and only an empty title falls back to the file name.
      resolveTitle();
      options.put( "report.title", title );
      // Falls back to the "reports" list when the job has several reports.
      options.put( "report.path", properties.getProperty( "report", properties.getProperty( "reports" ) ) );
      List<Result> results = createResults( key );
      return new ResultContainer( results, options );
    }
    catch( Throwable e )
    {
      // With the errorFree template, failures are logged at info level and returned as an empty
      // result list with report.error. Without it, every failure is rethrown wrapped in
      // TaskExecutionException.
      if( errorFreeTemplate )
      {
        errorMessage = StringFunctions.getUserFriendlyErrorMessage( e );
        ReportTaskPlannerServerPlugin.LOGGER.info( e );

        Map<String, String> options = new HashMap<>();
        options.put( "report.error", errorMessage );

        return new ResultContainer( new ArrayList<>(), options );
      }
      throw new TaskExecutionException( e );
    }
  }

  private List<Result> createResults( ReportCacheKey key ) throws Throwable
  {
    List<Result> results = new ArrayList<>();
    Cache cache = Cache.getCache();
    // Blocks until rendering yields a page count, retrying on timeouts.
    int pageCount = getPageCountWithRetry( cache, key );
    for( Engine engine : engines )
    {
      // Asking every engine for its page count makes an engine that failed throw its error here.
      engine.getPageCount(); //query the page count so that errors of every engine are thrown
    }
    // A failure the cache recorded for the key is rethrown as is, so run sees the original cause.
    Throwable throwable = cache.getFailureCause( key );
    if( throwable != null )
    {
      throw throwable; //rethrow a failure that was recorded by the cache
    }
    // The switch uses the key's format, which for the CSV data-only variants is "data" and so
    // reaches the default branch.
    switch( key.getFormat() )
    {
      case "java":
        results.add( new PrintJobResult( key ) );
        break;
      case "txt":
        results.add( new ReportCacheFileResult( key, title )
        {
          @Override
          public @Nonnull List<ResultFlavor> getFlavors()
          {
            return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
          }

          @Override
          public String getTextContentType() throws Exception
          {
            return "text/plain";
          }
        } );
        break;
      case "email":
        results.add( new ReportCacheFileResult( key, title )
        {
          @Override
          public @Nonnull List<ResultFlavor> getFlavors()
          {
            return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
          }

          @Override
          public String getTextContentType() throws Exception
          {
            return "text/html; charset=utf-8";
          }
        } );
        break;
      case "svg":
      case "png":
      case "jpg":
      case "bmp":
      case "gif":
        // One result per rendered page, named from the title. For example, title "Sales" with 2
        // PNG pages gives "Sales/page1.png" and "Sales/page2.png".
        for( int i = 1; i <= pageCount; i++ )
        {
          results.add( new CachePageFileResult( key, title + "/page" + i + "." + key.getFormat(), i, 0, -1 ) );
        }
        break;
      case "html.zip":
        ToClientCmd factory = RendererFactoryManager.getInstance().getToClientHandlerByCommand( "html.zip" );
        Objects.requireNonNull( factory );
        // The zip content is produced only when the result's stream is requested, through the
        // html.zip client handler.
        LazyInputStreamFileResult.InputStreamSupplier streamSupplier =
            () -> factory.contentStream( cache, () -> key, properties, null, null );
        results.add( new LazyInputStreamFileResult( getReportBaseName( key ) + "." + key.getFormat(), streamSupplier ) );
        break;
      case "html":
        int i = 0;
        // Single and concat layouts read page 1 only. Other layouts add the viewer page and loop
        // from index 0 through pageCount.
        boolean isSingleLayout = isSingleOrConcatLayout();
        if( isSingleLayout )
        {
          i = 1; //single and concat layout: only page 1 is read
          pageCount = 1;
        }
        else
        {
          byte[] htmlViewerData = RenderDataUtils.getHtmlViewerData();
          results.add( new ByteArrayFileResult( title + ".html", htmlViewerData ) );
        }
        for( ; i <= pageCount; i++ )
        {
          byte[] html = cache.getPageAndWait( key, i );
          // Each page holds records of a 4-byte name length, the UTF-8 name, a 4-byte file length
          // and the file bytes. For example, lengths 9 and 120 advance p by 4+9+4+120=137 per
          // record.
          for( int p = 0; html.length > p; )
          {
            int nameLen = readInt32( html, p );
            p += 4;
            if( nameLen == -1 )
            {
              //The HTML is terminated by a fake file with a length of -1
              break;
            }
            String name = new String( html, p, nameLen, StandardCharsets.UTF_8 );
            p += nameLen;
            int fileLen = readInt32( html, p );
            p += 4;
            CachePageFileResult result;
            if( isSingleLayout )
            {
              // In single layout the HTML file becomes an inline string result named page.html,
              // while other files are referenced by page, offset and length.
              if( name.endsWith( ".html" ) )
              {
                result = null;
                results.add( new StringFileResult( title + "/page.html", new String( html, p, fileLen, StandardCharsets.UTF_8 ),
                                                   "text/html; charset=utf-8" ) );
              }
              else
              {
                result = new CachePageFileResult( key, title + "/" + name, i, p, fileLen );
              }
            }
            else
            {
              result = new CachePageFileResult( key, title + "/" + name, i, p, fileLen );
            }
            if( result != null )
            {
              results.add( result );
            }
            p += fileLen;
          }
        }
        break;
      default:
        results.add( new ReportCacheFileResult( key, title ) );
    }

    setProgress( 100 );

    return results;
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Report name is provided by user and checked before rendering. Also we're just reading the file name")
  private String getReportBaseName( ReportCacheKey key )
  {
    // Strips the directory and the last extension. For example, "/reports/sales.rpt" gives
    // "sales".
    String name = new File( key.getReport() ).getName();
    return name.substring( 0, name.lastIndexOf( "." ) );
  }

  private static int getPageCountWithRetry( Cache cache, ReportCacheKey key ) throws ReportException
  {
    // The cast happens before halving. For example, a config value of 10 gives 600000 ms, and the
    // wait per attempt is 300000 ms.
    int timeout = (int)( cacheTimeout.get() * 60000.0 ) / 2;

    while( true )
    {
      try
      {
        // The cache timeout is reset on every attempt, and only timeout errors loop; any other
        // ReportException propagates.
        cache.resetCacheTimeout( key );
        return cache.getPageCountAndWait( key, timeout );
      }
      catch( ReportException e )
      {
        if( e.getErrorCode() != ReportErrorCode.Timeout.getErrorCodeNumber() )
        {
          throw e;
        }
      }
    }
  }

  private boolean isSingleOrConcatLayout()
  {
    String layout = properties.getProperty( "layout" );
    return "single".equals( layout ) || "concat".equals( layout );
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "only file name operations")
  private void resolveTitle()
  {
    // The report path is decoded from URL form and stripped of a case-insensitive ".rpt" suffix.
    // For example, "file:/reports/My%20Sales.RPT" becomes "My Sales".
    if( StringFunctions.isEmpty( title ) )
    {
      String pathname =
          EncodingFunctions.decodeUrlPath( IOFunctions
                                               .getURLFromString( properties.getProperty( "report",
                                                                                          properties.getProperty( "reports",
                                                                                                                  "" ) ) )
                                               .getPath() );
      String name = new File( pathname ).getName();
      if( name.toLowerCase().endsWith( ".rpt" ) )
      {
        name = name.substring( 0, name.length() - 4 );
      }
      this.title = name;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean evaluateCondition( ConditionDefinition condition )
  {
    // In the errorFree case, only errorMessage matters and any trigger result is ignored.
    if( errorFreeTemplate )
    {
      return errorMessage == null;
    }
    if( this.conditionFormula != null && this.trigger != null )
    {
      Boolean value = this.trigger.getValue();
      // A null trigger value counts as false.
      return value != null && value.booleanValue();
    }
    return true;
  }

  String getTitle() throws ReportException
  {
    // Only a null title triggers lookup; the engines come from the lazily built generator, not
    // from the rendering run.
    if( this.title == null )
    {
      ensureGenerator();
      List<Engine> engines;
      if( this.generator instanceof EngineBundle )
      {
        engines = ( (EngineBundle)this.generator ).getEngines();
      }
      else
      {
        engines = new ArrayList<Engine>();
        engines.add( (Engine)this.generator );
      }
      for( Engine engine : engines )
      {
        if( this.title != null && !this.title.trim().isEmpty() )
        {
          continue;
        }
        title = engine.getSummaryInfo().getReportTitle();
      }
      // Falls back to the report file name when no engine has a non-blank summary title.
      resolveTitle();
    }
    return title;
  }

  public Prompt[] needsPrompts() throws ReportException
  {
    // Builds the generator if needed and converts its prompts into serializable form.
    ensureGenerator();
    return EngineUtils.createSerializablePrompts( generator );
  }

  void validate2() throws ValidationException
  {
    try
    {
      ensureGenerator();
      Engine engine;
      if( this.generator instanceof EngineBundle )
      {
        // Formulas are checked only against the first engine of a bundle.
        engine = ( (EngineBundle)this.generator ).getEngine0();
      }
      else
      {
        engine = (Engine)this.generator;
      }
      if( this.conditionFormula != null )
      {
        // The condition must be a formula whose checkFormula result equals 8; any other result is
        // rejected as conditionWrongType.
        if( FormulaField.checkFormula( this.conditionFormula, false, engine, null, null, 3, 0 ) != 8 )
        {
          throw new ValidationException( new String[]{ MSG.getMsg( "conditionWrongType" ) } );
        }
      }
      // A formula and a condition are mutually exclusive. The formula's checkFormula result is
      // ignored, so only a ReportException raised by the check rejects it.
      if( !StringFunctions.isEmpty( formula ) )
      {
        if( this.conditionFormula != null )
        {
          throw new ValidationException( new String[]{ MSG.getMsg( "noFormulaWithCondition" ) } );
        }
        FormulaField.checkFormula( formula, false, engine, null, null, 3, 0 );
      }
      Map<String, String> promptValues = new HashMap<>();
      Map<String, String> reportProps = new HashMap<>();
      // Splits properties into prompt values, with the "prompt" prefix removed, and all other
      // report properties; "promptonrefresh" is left out, compared case-insensitively.
      for( Map.Entry<Object, Object> entry : this.properties.entrySet() )
      {
        if( entry.getKey() == null )
        {
          continue;
        }
        if( entry.getKey().toString().startsWith( "prompt" ) )
        {
          if( "promptonrefresh".equalsIgnoreCase( entry.getKey().toString() ) )
          {
            continue;
          }
          promptValues.put( entry.getKey().toString().substring( 6 ),
                            entry.getValue() == null ? null : entry.getValue().toString() );
        }
        else
        {
          reportProps.put( entry.getKey().toString(), entry.getValue() == null ? null : entry.getValue().toString() );
        }
      }
      DefaultValuesQuery query = new DefaultValuesQuery();
      query.promptValues = promptValues;
      query.reportProps = reportProps;
      Map<String, String> errors = PromptManager.getInstance().validate( query );
      // Only the first error returned by the prompt manager is reported, because the loop throws
      // on its first entry.
      for( Map.Entry<String, String> entry : errors.entrySet() )
      {
        throw new ValidationException( new String[]{ entry.getKey() + ": " + entry.getValue() } );
      }
    }
    catch( ReportException e )
    {
      String reports = (String)this.properties.get( "reports" );
      String message = e.getMessage();
      // A missing-report error with several ';'-separated reports gets a hint about escaping ';'
      // inside a path.
      if( reports != null && reports.contains( ";" )
          && e.getErrorCode() == ReportErrorCode.RptNotFound.getErrorCodeNumber() )
      {
        message += " (notice that ';' is used as separator between multiple reports, replace with %3B if your path contains ';')";
      }
      ValidationException ve = new ValidationException( new String[]{ message } );
      ve.initCause( e );
      throw ve;
    }
  }

  private void ensureGenerator() throws ReportException
  {
    // The generator is built only once and reused by getTitle, needsPrompts and validate2.
    if( this.generator != null )
    {
      return;
    }
    Cache cache = Cache.getCache();
    cache.createKey( properties );
    this.generator = EngineUtils.createReportGenerator( this.properties, Cache.getPropertiesChecker(),
                                                        Cache.getEngineFactory(), null );
  }

  private static int readInt32( byte[] data, int p ) throws IllegalStateException
  {
    if( p + 4 > data.length )
    {
      throw new IllegalStateException( "Invalid HTML data: length=" + data.length + " at " + p );
    }
    // Reads a little-endian signed int. The top byte is not masked, so bytes FF FF FF FF give -1
    // (the end marker) and 05 00 00 00 gives 5.
    return ( data[p] & 0xff ) | ( ( data[p + 1] & 0xff ) << 8 ) | ( ( data[p + 2] & 0xff ) << 16 )
        | ( data[p + 3] << 24 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopRequested()
  {
    // Stops every engine collected by the checker; before run has created engines the list is
    // empty and nothing happens.
    for( Engine engine : engines )
    {
      engine.stop( "Taskplanner.stopRequested" );
    }
  }
}
