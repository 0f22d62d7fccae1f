/*
 * Turns a task planner job definition into request properties for the report engine, renders the
 * report through the shared report cache and wraps the output as task planner results. The
 * constructor fills props from export options, prompt values and report paths. run() obtains a
 * cache key with an inner properties checker that, for each engine it is handed, sets the title
 * and trigger and records page count, trigger result and prompt values in the result map.
 * createResults then waits for the page count and chooses result types by format. computeTitle,
 * getPrompts and validate2 instead use a lazily built generator.
 */
package com.inet.report.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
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
import com.inet.report.util.EngineUtils;
import com.inet.report.util.RenderDataUtils;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * The report job.
 */
public class ReportJob extends Job {

    /**
     * Request properties for the report engine, filled once in the constructor and later handed
     * both to the cache key lookup and to the lazily built generator; keys starting with "prompt"
     * carry prompt values.
     */
    private final Properties props;
    /**
     * Condition formula taken from the job's condition properties; when non-null it gates the job
     * in evaluateCondition and must check to type 8 in validate2.
     */
    private final String conditionFormula;
    /**
     * Set by the properties checker in createCacheKey when a condition or formula is present; it
     * stays null otherwise, which makes evaluateCondition return true.
     */
    private Trigger trigger;
    /**
     * Optional formula from the "formula" option; it becomes the trigger only when no condition
     * formula exists, and its result then only goes to the "report.formula" map entry.
     */
    private String formula;
    /**
     * Report title, taken from the report summary by the checker or computeTitle, and otherwise
     * derived by resolveTitle from the report file name.
     */
    private String title;
    /**
     * Engines seen by the properties checker, kept so their page counts can be read after
     * rendering and so stopRequested can stop them.
     */
    private List<Engine> engines = new ArrayList<>();
    public static final I18nMessages messages = new I18nMessages( "com.inet.report.taskplanner.structure.i18n.ConfigStructure",
            ReportJobFactory.class );

    /**
     * Built once by initGenerator for prompt listing, title lookup and validation; run() works
     * through the cache key instead.
     */
    private ReportGenerator generator;

    /**
     * Cache timeout setting; loadPageCount multiplies it by 60000, so it is read as minutes.
     */
    private static final ConfigValue<Double> cacheTimeout = new ConfigValue<>( ConfigKey.ENGINE_CACHE_TIMEOUT);

    /**
     * Creates a new report job.
     *
     * @param def the job definition with all properties.
     * @param replacePlaceholders when {@code true} no exception will be thrown
     *            when placeholder were detected instead of a prompt value.
     */
    public ReportJob( JobDefinition def, boolean replacePlaceholders ) {
        // Options are applied first so the export keys exist before prompts and report paths are
        // added; the cache key marker and the refresh command are put last.
        super( def.getCondition() );
        this.props = new Properties();
        Map<String, String> opt = def.getProperties();
        applyOptions( opt );
        String prompts = opt.get( "prompts" );
        if( prompts != null ) {
            Json json = new Json();
            // The "prompts" option holds a JSON array of key/value descriptions; each becomes a
            // property named "prompt" plus its key.
            PromptDescription[] promptDescriptions = json.fromJson( prompts, PromptDescription[].class, new HashMap<>() );
            for( PromptDescription description : promptDescriptions ) {
                String value = description.getValue();
                // A missing value is sent as "formula:null". A value with a "{" followed later by
                // a "}", such as "from {date}", counts as a placeholder: it aborts construction,
                // or is also replaced by "formula:null" when replacePlaceholders is true.
                if( value == null ) {
                    value = "formula:null";
                } else if( value.matches( "(?s).*[{].*[}].*" ) ) { // test if placeholders are used for the parameter
                    if( !replacePlaceholders ) {
                        throw new IllegalStateException( messages.getMsg( "no.placeholder.value", value ) );
                    }
                    value = "formula:null";
                }
                props.put( "prompt" + description.getKey(), value );
            }
        }
        // Without a condition the factory receives null properties.
        conditionFormula =  ReportJobFactory.getConditionFormula( def.getCondition() != null ? def.getCondition().getProperties() : null );
        String reports = opt.get( "reports" );
        if( reports != null ) {
            // A single path such as "a.rpt" goes to "report", while "a.rpt;b.rpt" splits into two
            // parts and is stored whole under "reports".
            if( reports.split( ";" ).length == 1 ) {
                props.setProperty( "report", reports);
            } else {
                props.setProperty( "reports", reports );
            }
        }
        // makes the cache key unique for this run
        props.put( "taskplanner", Long.toString( System.currentTimeMillis() ) );
        // refresh the report data
        props.put( "cmd", "rfsh" );
    }

    /**
     * The export format defaults to "pdf", and each format copies only its own option keys, so
     * options meant for other formats are ignored; an unknown format keeps just export_fmt.
     */
    private void applyOptions( @Nonnull Map<String, String> opt ) {
        formula = opt.get( "formula" );
        String type = getOption( opt, "export_fmt", "pdf" );
        // Stored before the switch so the csv branch can overwrite it with "data".
        props.put( "export_fmt", type );
        switch( type ) {
        case "txt":
            applyNewlineOption( opt );
            copyProperties( opt, "encoding" );
            // Page break style defaults to "line", which sets nothing; "form_feed" uses a form
            // feed character and "other" copies the user's own "pagebreak" text.
            String pagesep = getOption( opt, "pagebreak_type", "line" );
            switch( pagesep ) {
            case "line":
                // default format
                break;
            case "form_feed":
                props.setProperty( "pagebreak", "\f" );
                break;
            case "other":
                copyProperties( opt, "pagebreak" );
            }
            break;
        case "htm":
            copyProperties( opt, "layout" );
            break;
        case "xls":
        case "ods":
        case "xlsx":
            copyProperties( opt, "celltruncate", "celldistribution", "firstgroupassheets", "grouplevel" );
            break;
        case "email":
            break;
        case "pdf":
            copyProperties( opt, "navview", "pdftags" );
            // Only one extended PDF mode applies: passwords are copied for "encrypted", while
            // "fastwebview" or "pdfa" set a property of that same name to "true".
            String pdfMode = getOption( opt, "pdf_extended", "none" );
            switch( pdfMode ) {
            case "none":
                // do nothing by default
                break;
            case "encrypted":
                copyProperties( opt, "upass", "opass" );
                break;
            case "fastwebview":
            case "pdfa":
                props.put( pdfMode, "true" );
                break;
            }
            break;
        case "rtf":
            copyProperties( opt, "editable" );
            break;
        case "jpg":
        case "png":
        case "bmp":
        case "gif":
            // Copies "background" plus whichever option key the "zoom_type" value names, so the
            // zoom type selects which zoom setting is passed on.
            copyProperties( opt, new String[]{ "background", getOption( opt, "zoom_type", "" ) } );
            break;
        case "csv":
            // For the data-only variants the format becomes "data" and "columnnames" is set to
            // false or true; "dataAndLabels" keeps "csv".
            String csv_type = getOption( opt, "csv_type", "dataAndLabels" );
            switch( csv_type ) {
            case "dataAndLabels":
                // default format
                break;
            case "dataOnly":
                props.put( "export_fmt", "data" );
                props.put( "columnnames", "false" );
                break;
            case "dataOnlyColumnnames":
                props.put( "export_fmt", "data" );
                props.put( "columnnames", "true" );
                break;
            }
            copyProperties( opt, "quotechar", "encoding" );
            applyNewlineOption( opt );

            // Delimiter type defaults to "other", which copies the user's "delimiter"; "fix"
            // copies column widths instead, and any other value is used directly as the delimiter.
            String delimiter_type = getOption( opt, "delimiter_type", "other" );
            switch( delimiter_type ) {
            case "other":
                copyProperties( opt, "delimiter" );
                break;
            case "fix":
                copyProperties( opt, "colswidth" );
                break;
            default:
                props.setProperty( "delimiter", delimiter_type );
                break;
            }
            break;
        case "ps3":
            break;
        case "data":
            // default format
            break;
        }
    }

    /**
     * Copies each given key that is present in the options; absent keys leave props untouched, so
     * the engine's defaults apply.
     */
    private void copyProperties( Map<String, String> opt, String... keys ) {
        for( String key : keys ) {
            String value = opt.get( key );
            if( value != null ) {
                props.setProperty( key, value );
            }
        }
    }

    /**
     * Returns the option, or the default when the key is absent; an empty value is returned as it
     * is.
     */
    @Nonnull
    private static String getOption( @Nonnull Map<String, String> opt, String key, @Nonnull String defaultValue ) {
        String value = opt.get( key );
        return value == null ? defaultValue : value;
    }

    /**
     * Translates "windows", "unix" and "macos" into CR LF, LF and CR; any other or missing value
     * sets no newline property.
     */
    private void applyNewlineOption( @Nonnull Map<String, String> opt ) {
        String newline = getOption( opt, "newline", "" );
        switch( newline ) {
        case "windows":
            props.setProperty( "newline", "\r\n" );
            break;
        case "unix":
            props.setProperty( "newline", "\n" );
            break;
        case "macos":
            props.setProperty( "newline", "\r" );
            break;
        }
    }

    /**
     * Gets the cache key for props with a checker that hooks into each engine it receives: it
     * fills the title, installs the trigger, registers a finish listener and records prompt
     * display values. The map is filled in place and becomes the job's result properties.
     */
    private ReportCacheKey createCacheKey( @Nonnull Map<String, String> map ) throws ReportException {
        Cache cache = Cache.getCache();
        PropertiesChecker checker = new PropertiesChecker() {
            // The cache's regular checker, called first by both checker methods when present.
            private PropertiesChecker delegate = Cache.getPropertiesChecker();

            @Override
            public void checkProperties( Engine engine, Properties reportOptions, Object request ) throws ReportException {
                if( delegate != null ) {
                    delegate.checkProperties( engine, reportOptions, request );
                }
                // The first non-blank report title wins, so later engines of a bundle do not
                // replace it.
                if( title == null || title.trim().isEmpty() ) {
                    title = engine.getSummaryInfo().getReportTitle();
                }

                // The condition formula takes priority; the plain formula is only used when no
                // condition exists.
                String condition = conditionFormula;
                if( StringFunctions.isEmpty( condition ) ) {
                    condition = formula;
                }
                if( !StringFunctions.isEmpty( condition ) ) {
                    // Adds a formula field named "trigger" and makes it the engine's trigger, so
                    // its result can be read after rendering.
                    FormulaField addFormulaField = engine.getFields().addFormulaField( "trigger", condition, 3 );
                    trigger = engine.getTrigger();
                    trigger.setFormula( addFormulaField );
                }
                // When the engine finishes, the listener stores the document page count and the
                // trigger result as text in the map, logging a ReportException at debug level;
                // progress updates are passed on to setProgress.
                engine.addFinishListener( new EngineFinishListener() {
                    @Override
                    public void engineFinish( EngineFinishEvent evt ) {
                        try {
                            map.put( "report.pages", Integer.toString( engine.getDocumentPageCount() ) );
                            if( trigger != null ) {
                                Object result = trigger.getResult();
                                if( result != null ) {
                                    map.put( "report.formula", result.toString() );
                                }
                            }
                        } catch( ReportException e ) {
                            ReportTaskPlannerServerPlugin.LOGGER.debug( e );
                        }
                    }

                    @Override
                    public void updateProgress( int totalPercentageProgress ) {
                        setProgress( totalPercentageProgress );
                    }
                } );
                // Collected so createResults and stopRequested can reach this engine.
                engines.add( engine );

                Fields fields = engine.getFields();
                // Records each prompt's display value as "prompt.<name>"; password prompts are
                // always shown as four asterisks.
                for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
                    PromptField field = fields.getPromptField( i );
                    String value;
                    if( field.isPasswordField() ) {
                        value = "****";
                    } else {
                        value = PromptManager.getInstance().getDisplayValue( field.getPromptValue(), engine, field );
                    }
                    map.put( "prompt." + field.getName(), value );
                }
            }

            @Override
            public void checkProperties( Properties reportOptions, Object request ) throws ReportException {
                if( delegate != null ) {
                    delegate.checkProperties( reportOptions, request );
                }
            }
        };
        return cache.getKey( props, checker, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JobResultContainer run() throws TaskExecutionException {
        // The key is created before resolveTitle so that a report title found by the checker takes
        // priority over the file name. Any failure, including a render failure rethrown by
        // createResults, becomes a TaskExecutionException.
        try {
            Map<String, String> map = new HashMap<>();
            ReportCacheKey key = createCacheKey( map );
            resolveTitle();
            map.put( "report.title", title );
            // Falls back to the "reports" list when no single report is set.
            map.put( "report.path", props.getProperty( "report", props.getProperty( "reports" ) ) );
            return new ResultContainer( createResults( key ), map );
        } catch( Throwable ex ) {
            throw new TaskExecutionException( ex );
        }
    }

    /**
     * Waits for rendering, then wraps the cached output by format. Text and e-mail results also
     * offer a TEXT flavor with their own content type, "java" gives a print result, and any format
     * without a case gets a plain document result.
     */
    private List<Result> createResults( ReportCacheKey key ) throws Throwable {
        List<Result> result = new ArrayList<>();
        Cache cache = Cache.getCache();
        String format = key.getFormat();
        int pageCount = loadPageCount( cache, key );
        for( Engine engine : engines ) {
            engine.getPageCount();
        }

        // A failure recorded for the key is thrown here, so run() reports it instead of returning
        // results.
        Throwable cause = cache.getFailureCause( key );
        if( cause != null ) {
            throw cause;
        }

        switch( format ) {
        case "txt":
            result.add( new ReportDocumentResult( key, title ) {
                @Override
                @Nonnull
                public List<ResultFlavor> getFlavors() {
                    return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
                }

                @Override
                public String getTextContentType() throws Exception {
                    return "text/plain";
                }
            } );
            break;
        case "htm":
            // With a "single" or "concat" layout only page 1 is read and no viewer file is added;
            // otherwise the viewer page comes first and pages 0 through pageCount are read, so a
            // count of 3 reads four cache pages.
            boolean singleLayout = isSingleOrConcatLayout();
            int i = 0;
            if( singleLayout ) {
                i = 1;
                pageCount = 1;
            } else {
                byte[] viewerData = RenderDataUtils.getHtmlViewerData();
                result.add( new ByteArrayFileResult( title + ".html", viewerData ) );
            }
            for( ; i <= pageCount; i++ ) {
                // Each page buffer is a list of entries: a 4-byte little-endian name length, the
                // UTF-8 name, a 4-byte data length and the data. A name length of -1 ends the
                // list, as does reaching the end of the buffer.
                byte[] pageData = cache.getPageAndWait( key, i );
                int index = 0;
                while( pageData.length > index ) {
                    int nameLen = readLittleEndianInt( pageData, index );
                    index += 4;
                    if( nameLen == -1 ) {
                        break;
                    }
                    String name = new String( pageData, index, nameLen, StandardCharsets.UTF_8 );
                    index += nameLen;
                    int dataLen = readLittleEndianInt( pageData, index );
                    index += 4;
                    // Only offset and length are kept; PageFileResult reads the bytes from the
                    // cache again when needed.
                    int dataOffset = index;
                    index += dataLen;
                    if( singleLayout ) {
                        // In single layout the .html entry is decoded into a text result under
                        // "<title>/page.html"; other entries stay file results.
                        if( name.endsWith( ".html" ) ) {
                            result.add( new HtmlPageResult( title + "/page.html", new String( pageData, dataOffset, dataLen, StandardCharsets.UTF_8 ), "text/html; charset=utf-8" ) );
                        } else {
                            result.add( new PageFileResult( key, title + "/" + name, i, dataOffset, dataLen ) );
                        }
                    } else {
                        result.add( new PageFileResult( key, title + "/" + name, i, dataOffset, dataLen ) );
                    }
                }
            }
            break;
        case "java":
            result.add( new ReportPrintResult( key ) );
            break;
        case "email":
            result.add( new ReportDocumentResult( key, title ) {
                @Override
                @Nonnull
                public List<ResultFlavor> getFlavors() {
                    return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
                }

                @Override
                public String getTextContentType() throws Exception {
                    return "text/html; charset=utf-8";
                }
            } );
            break;
        case "jpg":
        case "png":
        case "bmp":
        case "gif":
            // One file per page, starting at page 1 and named like "Title/page2.png"; length -1
            // makes PageFileResult use the whole page.
            for( int i2 = 1; i2 <= pageCount; i2++ ) {
                result.add( new PageFileResult( key, title + "/page" + i2 + "." + format, i2, 0, -1 ) );
            }
            break;
        default:
            result.add( new ReportDocumentResult( key, title ) );
            break;
        }
        // Progress reaches 100 only after all results are built.
        setProgress( 100 );
        return result;
    }

    /**
     * Waits for the page count in slices of half the configured timeout: a setting of 2.0 gives 2
     * * 1000 * 60 / 2 = 60000 ms. A Timeout error just starts another slice, so the loop ends only
     * with a count or another ReportException, which is rethrown.
     */
    private static int loadPageCount( Cache cache, ReportCacheKey key ) throws ReportException {
        int timeout = (int)(cacheTimeout.get() * 1000 * 60) / 2;
        while( true ) {
            try {
                // The entry's cache timeout is reset before every wait.
                cache.resetCacheTimeout( key );
                return cache.getPageCountAndWait( key, timeout );
            } catch( ReportException e ) {
                if( e.getErrorCode() != ReportErrorCode.Timeout.getErrorCodeNumber() ) {
                    throw e;
                }
                // timeout reached ... run again and keep the user waiting
            }
        }
    }

    private boolean isSingleOrConcatLayout() {
        String layout = props.getProperty( "layout" );
        return ("single".equals( layout )) || ("concat".equals( layout ));
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "only file name operations" )
    private void resolveTitle() {
        if( StringFunctions.isEmpty( title )) {
            String report = props.getProperty( "report", props.getProperty( "reports", ""));
            URL url = IOFunctions.getURLFromString( report );
            String path = EncodingFunctions.decodeUrlPath( url.getPath() );
            File name = new File( path );
            String reportName = name.getName();
            if( reportName.toLowerCase().endsWith( ".rpt" ) ) {
                reportName = reportName.substring( 0, reportName.length() - 4 );
            }
            title = reportName;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean evaluateCondition( ConditionDefinition condition ) {
        // Passes when there is no condition formula or no trigger was installed; otherwise the
        // trigger value from rendering decides. A plain formula without a condition never blocks
        // the job.
        return conditionFormula == null || trigger == null || trigger.getValue();
    }

    /**
     * Finds the title without running the job: takes the first non-blank summary title among the
     * generator's engines and falls back to the report file name; a title already known is
     * returned unchanged.
     */
    String computeTitle() throws ReportException {
        if( title == null ) {
            initGenerator();
            List<Engine> engs;
            if( generator instanceof EngineBundle ){
                engs = ((EngineBundle)generator).getEngines();
            } else {
                engs = new ArrayList<>();
                engs.add( (Engine)generator );
            }

            for( Engine eng : engs ) {
                if( title == null || title.trim().isEmpty() ) {
                    title = eng.getSummaryInfo().getReportTitle();
                }
            }
            resolveTitle();
        }
        return title;
    }

    /**
     * Creates a list of prompts with all values included.
     *
     * @return list of prompts with set values.
     * @throws ReportException if prompts could not be create (e.g. report not
     *             found)
     */
    public Prompt[] getPrompts() throws ReportException {
        // Shares the generator with computeTitle and validate2, so it is built at most once per
        // job.
        initGenerator();
        return EngineUtils.createSerializablePrompts( generator );
    }

    /**
     * The condition must check to type 8, a formula may not be combined with a condition, and
     * prompt values must pass the prompt manager. Formulas are checked against the bundle's
     * getEngine0 engine. Any ReportException becomes a ValidationException with the original as
     * cause.
     */
    void validate2() throws ValidationException {
        try {
            initGenerator();
            Engine engine;
            if( generator instanceof EngineBundle ) {
                engine = ((EngineBundle)generator).getEngine0();
            } else {
                engine = (Engine)generator;
            }
            if( conditionFormula != null ) {
                int conditionType = FormulaField.checkFormula( conditionFormula, false, engine, null, null, 3, 0 );
                if( conditionType != 8 ) {
                    throw new ValidationException( new String[]{ messages.getMsg( "conditionWrongType" ) } );
                }
            }
            if( !StringFunctions.isEmpty( formula ) ) {
                if( conditionFormula != null ) {
                    throw new ValidationException( new String[]{ messages.getMsg( "noFormulaWithCondition" ) } );
                }
                FormulaField.checkFormula( formula, false, engine, null, null, 3, 0 );
            }
            HashMap<String, String> promptValues = new HashMap<>();
            HashMap<String, String> reportProps = new HashMap<>();
            // Keys starting with "prompt" lose that 6-letter prefix and become prompt values, so
            // "promptRegion" gives "Region"; "promptonrefresh" is skipped, and all other keys,
            // including export settings, go to the report properties.
            for( Map.Entry<Object, Object> e : props.entrySet() ) {
                if( e.getKey() == null ) {
                    continue;
                }
                if( e.getKey().toString().startsWith( "prompt" ) ) {
                    if( "promptonrefresh".equalsIgnoreCase( e.getKey().toString() ) ) {
                        continue;
                    }
                    promptValues.put( e.getKey().toString().substring( 6 ), e.getValue() == null ? null : e.getValue().toString() );
                } else {
                    reportProps.put( e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString() );
                }
            }
            DefaultValuesQuery query = new DefaultValuesQuery();
            query.promptValues = promptValues;
            query.reportProps = reportProps;
            Map<String, String> errors = PromptManager.getInstance().validate( query );
            // Throws on the first error, so only one message reaches the caller.
            for( Map.Entry<String, String> e : errors.entrySet() ) {
                throw new ValidationException( new String[] { e.getKey() + ": " + e.getValue() } );
            }
        } catch( ReportException e ) {
            String reports = (String)props.get( "reports" );
            String msg = e.getMessage();
            // When a missing report comes from a list containing ";", the message adds a hint that
            // a path containing ";" must encode it as %3B.
            if( reports != null && reports.contains( ";" ) && e.getErrorCode() == ReportErrorCode.RptNotFound.getErrorCodeNumber() ) {
                msg += " (notice that ';' is used as separator between multiple reports, replace with %3B if your path contains ';')";
            }
            ValidationException ex = new ValidationException( new String[] { msg } );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * Builds the generator from props once; later calls return at once. createKey is called on
     * props before the generator is created.
     */
    private void initGenerator() throws ReportException {
        if( generator != null ) {
            return;
        }
        Cache.getCache().createKey( props );

        generator = EngineUtils.createReportGenerator( props, Cache.getPropertiesChecker(), Cache.getEngineFactory(), null );
    }

    /**
     * Reads four bytes with the lowest first; the top byte keeps its sign, so FF FF FF FF gives
     * -1, the end marker, and 05 00 00 00 gives 5. Throws when fewer than four bytes remain.
     */
    private static int readLittleEndianInt( byte[] buffer, int offset ) throws IllegalStateException {
        if( offset + 4 > buffer.length ) {
            throw new IllegalStateException( "Invalid HTML data: length=" + buffer.length +" at " + offset );
        }
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8) | ((buffer[offset + 2] & 0xFF) << 16) | (buffer[offset + 3] << 24);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested() {
        // Stops only engines already collected by the checker; before run() the list is empty and
        // nothing happens.
        for( Engine e : engines ){
            e.stop( "Taskplanner.stopRequested" );
        }
    }
}
