/*
 * Runs a report as a task planner job. The constructor turns job definition properties (export
 * format options, prompt values, report list) into engine properties. run builds a cache key whose
 * properties checker records each engine, the title and an optional trigger formula, then waits
 * for the cached pages and wraps them into results chosen by the export format. The engines list,
 * title and trigger are shared state: they are filled while the key is built and read later by
 * createResults, evaluateCondition and stopRequested. getTitle, createPrompts and validate instead
 * use a report generator created lazily through ensureReportGenerator.
 */
package com.inet.report.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.FormulaField;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.Trigger;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.Prompt;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

public class ReportJob extends Job {

    /**
     * Engine request properties built by the constructor and applyFormatOptions; passed to the
     * cache to build the key and to create the report generator.
     */
    private final Properties props;

    /**
     * Properties of the condition definition, or null when the job has none; the trigger formula
     * expression is derived from them.
     */
    private final Map<String, String> conditionProperties;

    /**
     * Set only when a non-empty condition expression was installed into an engine; while it is
     * null, evaluateCondition always passes.
     */
    private Trigger trigger;

    /**
     * Report title, taken from the first engine with a non-blank summary title or otherwise
     * derived from the report path in resolveTitle, then sanitized for use in file names.
     */
    private String title;

    /**
     * Every engine passed through the cache key's properties checker; createResults calls
     * getPageCount on each and stopRequested stops them.
     */
    private List<Engine> engines = new ArrayList<>();

    /**
     * Created lazily by ensureReportGenerator for title, prompt and validation queries; run does
     * not use it.
     */
    private ReportGenerator reportGenerator;

    /**
     * language resources
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.taskplanner.structure.i18n.ConfigStructure",
                                                             ReportJobFactory.class );

    /**
     * Read as minutes, since waitForPageCount multiplies it by 60 * 1000 to get milliseconds.
     */
    private static final ConfigValue<Double> cacheTimeout = new ConfigValue<>( ConfigKey.ENGINE_CACHE_TIMEOUT );

    /**
     * Create a new instance based on the provided definition
     *
     * @param definition the job definition
     */
    public ReportJob( JobDefinition definition ) {
        super( definition.getCondition() );
        this.props = new Properties();
        Map<String, String> properties = definition.getProperties();
        // Format options are copied before prompts and the report keys; export_fmt is always set,
        // defaulting to pdf.
        applyFormatOptions( properties );
        String s = properties.get( "prompts" );
        if( s != null ) {
            Json json = new Json();
            // The prompts property holds a JSON array of prompt descriptions. Each one with a
            // non-null value becomes a property named prompt plus its key, so key Year with value
            // 2020 gives promptYear=2020.
            PromptDescription[] prompts = json.fromJson( s, PromptDescription[].class, new HashMap<>() );
            for( PromptDescription p : prompts ) {
                if( p.getValue() != null ) {
                    props.put( "prompt" + p.getKey(), p.getValue() );
                }
            }
        }
        conditionProperties = definition.getCondition() != null ? definition.getCondition().getProperties() : null;
        String reports = properties.get( "reports" );
        if( reports != null ) {
            // One report is stored under report and several semicolon-separated reports under
            // reports; for example "a.rpt;b.rpt" keeps the whole string under reports.
            String[] allReports = reports.split( ";" );
            if( allReports.length == 1 ) {
                props.setProperty( "report", reports );
            } else {
                props.setProperty( "reports", reports );
            }
        }
        // Stamps the properties with the job's creation time in milliseconds, and adds the fixed
        // cmd value alongside it.
        props.put( "taskplanner", Long.toString( System.currentTimeMillis() ) );
        props.put( "cmd", "rfsh" );
    }

    /**
     * Copy all properties representing an export format to the props object
     *
     * @param map a map of all JobDefinition properties
     */
    private void applyFormatOptions( @Nonnull Map<String, String> map ) {
        // A missing export_fmt means pdf. The value is stored at once and may be replaced further
        // down for the csv data modes.
        String format = getValueOrDefault( map, "export_fmt", "pdf" );
        props.put( "export_fmt", format );
        switch( format ) {
            case "pdf":
                copyParameters( map, "navview", "pdftags" );
                // pdfa and fastwebview are set as flags named after the option itself; encrypted
                // copies upass and opass instead; none or any unknown value adds nothing.
                String pdfOptions = getValueOrDefault( map, "pdf_extended", "none" );
                switch( pdfOptions ) {
                    case "pdfa":
                    case "fastwebview":
                        props.put( pdfOptions, "true" );
                        break;
                    case "encrypted":
                        copyParameters( map, "upass", "opass" );
                        break;
                    default:
                        break;
                }
                break;
            case "htm":
                copyParameters( map, "layout" );
                break;
            case "txt":
                applyNewline( map );
                copyParameters( map, "encoding" );
                String pagebreak_type = getValueOrDefault( map, "pagebreak_type", "line" );
                switch( pagebreak_type ) {
                    case "form_feed":
                        // form_feed stores the single form feed character (code 12) as the page
                        // break, other copies a custom pagebreak value, and line or any unknown
                        // type leaves pagebreak unset.
                        props.setProperty( "pagebreak", "" + (char)12 );
                        break;
                    case "other":
                        copyParameters( map, "pagebreak" );
                        break;
                    default:
                        break;
                }
                break;
            case "rtf":
                copyParameters( map, "editable" );
                break;
            case "xls":
            case "xlsx":
            case "ods":
                copyParameters( map, "celltruncate", "celldistribution", "firstgroupassheets", "grouplevel" );
                break;
            case "csv":
                // dataOnly and dataOnlyColumnnames both switch export_fmt from csv to data and
                // differ only in columnnames; dataAndLabels and unknown values keep csv.
                String cvs_type = getValueOrDefault( map, "csv_type", "dataAndLabels" );
                switch( cvs_type ) {
                    case "dataOnly":
                        props.put( "export_fmt", "data" );
                        props.put( "columnnames", "false" );
                        break;
                    case "dataOnlyColumnnames":
                        props.put( "export_fmt", "data" );
                        props.put( "columnnames", "true" );
                        break;
                    case "dataAndLabels":
                    default:
                        break;
                }
                copyParameters( map, "quotechar", "encoding" );
                applyNewline( map );
                // A missing delimiter_type means other, which copies a custom delimiter; fix
                // copies colswidth; any other value becomes the delimiter itself, so ";" gives
                // delimiter=;.
                String delimiter_type = getValueOrDefault( map, "delimiter_type", "other" );
                switch( delimiter_type ) {
                    case "other":
                        copyParameters( map, "delimiter" );
                        break;
                    case "fix":
                        copyParameters( map, "colswidth" );
                        break;
                    default:
                        props.setProperty( "delimiter", delimiter_type );
                        break;
                }
                break;
            case "jpg":
            case "png":
            case "bmp":
            case "gif":
                // The value of zoom_type is used as the name of a further property to copy; for
                // example zoom_type=scale also copies scale.
                copyParameters( map, "background", getValueOrDefault( map, "zoom_type", "" ) );
                break;
            default:
                break;
        }
    }

    /**
     * Copy each property with the provided name to the props parameter
     *
     * @param map the map of all JobDefinition properties
     * @param individualParameters a list of property names
     */
    private void copyParameters( Map<String, String> map, String... individualParameters ) {
        // Keys missing from the map are skipped, so values already in props stay untouched.
        for( String key : individualParameters ) {
            String value = map.get( key );
            if( value != null ) {
                props.setProperty( key, value );
            }
        }
    }

    /**
     * Retrieve the value of a key or a default value if no value could be found.
     *
     * @param map the map of all JobDefinition properties
     * @param key the key to read
     * @param defaultValue the defaultValue to use when no value exists for the provided key
     * @return the value or the default value.
     */
    @Nonnull
    private static String getValueOrDefault( @Nonnull Map<String, String> map, String key, @Nonnull String defaultValue ) {
        String value = map.get( key );
        return value == null ? defaultValue : value;
    }

    /**
     * set newline property if known value is available
     *
     * @param map the map of all JobDefinition properties
     */
    private void applyNewline( @Nonnull Map<String, String> map ) {
        // Maps windows, unix and macos to CRLF, LF and CR; an absent or unknown value leaves
        // newline unset.
        String newline = getValueOrDefault( map, "newline", "" );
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
            default:
                break;
        }
    }

    /**
     * Create a {@link ReportCacheKey}. When an engine finishes, the following key is added to the provided map:
     * <ul>
     *     <li>report.pages - the number of pages in the current document</li>
     * </ul>
     *
     * @param map a map that is filled with additional properties when an engine finishes.
     * @return the resulting {@link ReportCacheKey}
     * @throws ReportException when creating the key fails
     */
    private ReportCacheKey buildCacheKey( @Nonnull Map<String, String> map ) throws ReportException {
        Cache cache = Cache.getCache();
        // Computed once, outside the checker, so every engine created for the key gets the same
        // trigger expression.
        final String conditionExpression = ReportJobFactory.getConditionExpression( conditionProperties );
        PropertiesChecker localPropertiesChecker = new PropertiesChecker() {

            // The cache's global checker, if there is one, still runs first in each callback, so
            // its checks are kept.
            private PropertiesChecker delegate = Cache.getPropertiesChecker();

            @Override
            public void checkProperties( Engine engine, Properties props, Object req ) throws ReportException {
                if( delegate != null ) {
                    delegate.checkProperties( engine, props, req );
                }
                // Keeps the first non-blank title; titles from later engines are ignored.
                if( title == null || title.trim().isEmpty() ) {
                    title = engine.getSummaryInfo().getReportTitle();
                }
                if( conditionExpression != null && !conditionExpression.isEmpty() ) {
                    // The condition becomes a formula field named trigger and is installed as the
                    // engine trigger; evaluateCondition later reads its value.
                    FormulaField formulaField = engine.getFields().addFormulaField( "trigger", conditionExpression, 3 );
                    trigger = engine.getTrigger();
                    trigger.setFormula( formulaField );
                }
                engine.addFinishListener( new EngineFinishListener() {
                    @Override
                    public void engineFinish( EngineFinishEvent event ) {
                        try {
                            // Records the page count when an engine finishes. With several engines
                            // each finish overwrites report.pages, and a failure is only logged,
                            // which leaves the key unset.
                            map.put( "report.pages", Integer.toString( engine.getDocumentPageCount() ) );
                        } catch( ReportException e1 ) {
                            ReportTaskPlannerServerPlugin.LOGGER.debug( e1 );
                        }
                    }

                    @Override
                    public void updateProgress( int totalPercentageProgress ) {
                        // Forwards engine progress to the job's progress.
                        setProgress( totalPercentageProgress );
                    }
                } );
                // Registers the engine so createResults and stopRequested can reach it.
                engines.add( engine );
            }

            @Override
            public void checkProperties( Properties props, Object req ) throws ReportException {
                if( delegate != null ) {
                    delegate.checkProperties( props, req );
                }
            }

            @Override
            public void checkHtmlPageProperties( Properties props ) throws ReportException {
                if( delegate != null ) {
                    delegate.checkHtmlPageProperties( props );
                }
            }
        };
        // The cache calls the checker while it prepares engines for these properties, which fills
        // engines, title and trigger.
        return cache.getKey( props, localPropertiesChecker, null );
    }

    /**
     * Calculate the report job. This method should return the results provided by a "process" passed to a
     * processor task
     *
     * @return a list of {@link Result} in the state of a {@link ResultContainer}
     * @throws TaskExecutionException when the task execution failed
     */
    @Override
    protected JobResultContainer run() throws TaskExecutionException {
        try {
            Map<String, String> metadata = new HashMap<>();
            // The key must be built first, because it fills the engines, title and trigger that
            // resolveTitle and createResults rely on.
            ReportCacheKey key = buildCacheKey( metadata );
            resolveTitle();
            metadata.put( "report.title", title );
            metadata.put( "report.path", props.getProperty( "report", props.getProperty( "reports" ) ) );
            // The metadata holds report.title, report.path (report, else reports) and report.pages
            // once an engine has finished.
            return new ResultContainer( createResults( key ), metadata );
        } catch( Throwable e ) {
            // Any throwable, including errors, is wrapped, so the caller always gets a
            // TaskExecutionException.
            throw new TaskExecutionException( e );
        }
    }

    /**
     * Create all results of the report job, depending on the format and other options.
     *
     * @param key a cache key helping to receive cached resources
     * @return a list of result objects depending on the caching and export format
     * @throws Throwable when an error occured.
     */
    private List<Result> createResults( ReportCacheKey key ) throws Throwable {
        List<Result> results = new ArrayList<>();

        Cache cache = Cache.getCache();
        // Blocks until the cache knows the page count, retrying after timeouts.
        int pageCount = waitForPageCount( cache, key );
        for( Engine e : engines ) {
            // The result is ignored; it is called on every engine before the cache is checked for
            // a failure cause.
            e.getPageCount();
        }
        // check if report was successfully loaded
        Throwable cause = cache.getFailureCause( key );
        if( cause != null ) {
            throw cause;
        }
        // java gives a print result, txt a file that is also offered as plain text, htm one result
        // per fragment entry, image formats one file per page, and anything else a single report
        // file.
        switch( key.getFormat() ) {
            case "java":
                results.add( new CachedPrintResult( key ) );
                break;
            case "txt":
                ReportFileResult reportFileResult = new ReportFileResult( key, title ) {
                    @Override
                    public @Nonnull List<ResultFlavor> getFlavors() {
                        return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
                    }

                    @Override
                    public String getTextContentType() throws Exception {
                        return "text/plain";
                    }
                };
                results.add( reportFileResult );
                break;
            case "htm":
                // For single or concat layout only cache page 1 is read. Otherwise the HTML viewer
                // data is added as title.html and pages 0 through pageCount are read, so 3 pages
                // means indices 0 to 3.
                int startIndex = 0;
                boolean oneFile = isSingleOrConcatLayout();
                if( oneFile ) {
                    pageCount = 1;
                    startIndex = 1;
                } else {
                    byte[] htmlViewerData = RenderDataUtils.getHtmlViewerData();
                    results.add( new ByteArrayFileResult( title + ".html", htmlViewerData ) );
                }
                for( int i = startIndex; i <= pageCount; i++ ) {
                    int offset = 0;
                    // fragment format is header{length, concatenated filename UTF-8, length, concatenated bytes}+ -1
                    byte[] fragmentBytes = cache.getPageAndWait( key, i );
                    while( fragmentBytes.length > offset ) {
                        int nameLength = readInt( fragmentBytes, offset );
                        offset += 4;
                        if( nameLength == -1 ) {
                            break;
                        }
                        String fileName = new String( fragmentBytes, offset, nameLength, StandardCharsets.UTF_8 );
                        offset += nameLength;
                        int contentLength = readInt( fragmentBytes, offset );
                        offset += 4;
                        Result htmlResult;
                        // In one-file mode the .html entry is decoded to text and always named
                        // page.html, so it can serve as both text and file; other entries stay
                        // lazily read from the cache page through offset and length.
                        if( oneFile ) {
                            if( fileName.endsWith( ".html" ) ) {
                                htmlResult = new HtmlFileResult( title + "/page.html",
                                                                 new String( fragmentBytes, offset, contentLength, StandardCharsets.UTF_8 ),
                                                                 "text/html; charset=utf-8" );
                            } else {
                                htmlResult = new CachedPageFileResult( key, title + '/' + fileName, i, offset, contentLength );
                            }
                        } else {
                            htmlResult = new CachedPageFileResult( key, title + "/" + fileName, i, offset, contentLength );
                        }
                        results.add( htmlResult );
                        // Skips the content, so offset now points at the next entry's name length
                        // or at the -1 end marker.
                        offset += contentLength;
                    }
                }

                break;
            case "jpg":
            case "png":
            case "bmp":
            case "gif":
                for( int i = 1; i <= pageCount; i++ ) {
                    // Image pages are numbered from 1, so png page 2 becomes title/page2.png; a
                    // length of -1 takes the whole cache page.
                    results.add( new CachedPageFileResult( key, title + "/page" + i + '.' + key.getFormat(), i, 0, -1 ) );
                }
                break;
            default:
                results.add( new ReportFileResult( key, title ) );
        }
        setProgress( 100 );
        return results;
    }

    private static int waitForPageCount( Cache cache, ReportCacheKey key ) throws ReportException {
        // Converts minutes to milliseconds; for example a 10 minute timeout gives 600000 ms, so
        // each attempt waits 300000 ms.
        int totalWaitTime = (int)((double)cacheTimeout.get() * 60 * 1000);
        int timeout = totalWaitTime / 2; // wait half of the configured cache timeout per attempt
        while( true ) {
            try {
                // Resets the key's cache timeout before each wait. Only timeout errors lead to
                // another attempt; any other report error is rethrown.
                cache.resetCacheTimeout( key );
                return cache.getPageCountAndWait( key, timeout );
            } catch( ReportException e ) {
                if( e.getErrorCode() != ReportErrorCode.Timeout.getErrorCodeNumber() ) {
                    throw e;
                }
            }
        }
    }

    private boolean isSingleOrConcatLayout() {
        // The layout comes from the copied htm option; if it is absent, neither layout matches.
        String layout = props.getProperty( "layout" );
        return "single".equals( layout ) || "concat".equals( layout );
    }

    private void resolveTitle() {
        if( title == null || title.trim().isEmpty() ) {
            // Without a title, the file name from report (else reports, else empty) is URL-decoded
            // and loses a case-insensitive .rpt suffix; for example ".../Sales%20Q1.RPT" gives
            // "Sales Q1".
            String report = EncodingFunctions.decodeUrlPath( IOFunctions.getURLFromString( props.getProperty( "report", props.getProperty( "reports", "" ) ) ).getPath() );
            String name = new File( report ).getName();
            if( name.toLowerCase().endsWith( ".rpt" ) ) {
                name = name.substring( 0, name.length() - 4 );
            }
            title = name;
        }
        // Sanitizing runs on every call, also for titles taken from engines, because the title
        // becomes a file and folder name in results; for example "A/B: C?" becomes "A_B_ C_".
        title = title.trim();
        title = title.replace( '\\', '_' ); // Windows folder separator
        title = title.replace( '/', '_' ); // Linux/macOS folder separator
        title = title.replace( ':', '_' ); // Windows drive separator
        title = title.replace( '?', '_' ); // other characters not allowed in file names
        title = title.replace( '*', '_' );
        title = title.replace( '"', '_' );
        title = title.replace( '<', '_' );
        title = title.replace( '>', '_' );
        title = title.replace( '|', '_' );
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition conditionDefinition ) {
        // If no trigger was installed while the key was built, the condition passes; otherwise the
        // trigger formula's value decides.
        return trigger == null || trigger.getValue();
    }

    /**
     * @return the report title, taken from the engines if not yet known.
     * @throws ReportException if the report generator could not be created
     */
    String getTitle() throws ReportException {
        // Runs only while no title is known. A report generator is created, the first non-blank
        // summary title of its engines is taken, and resolveTitle then falls back to the report
        // path and sanitizes the result.
        if( title == null ) {
            ensureReportGenerator();
            List<Engine> engines;
            // An EngineBundle supplies its engines; any other generator is cast to a single
            // Engine.
            if( reportGenerator instanceof EngineBundle ) {
                engines = ((EngineBundle)reportGenerator).getEngines();
            } else {
                engines = new ArrayList<Engine>();
                engines.add( (Engine)reportGenerator );
            }
            for( Engine e : engines ) {
                if( title == null || title.trim().isEmpty() ) {
                    title = e.getSummaryInfo().getReportTitle();
                }
            }
            resolveTitle();
        }
        return title;
    }

    public Prompt[] createPrompts() throws ReportException {
        ensureReportGenerator();
        // Prompts come from the lazily created generator, not from the engines of a run.
        return EngineUtils.createSerializablePrompts( reportGenerator );
    }

    void validate() throws ValidationException {
        try {
            ensureReportGenerator();
            Engine firstEngine = reportGenerator instanceof EngineBundle ? ((EngineBundle)reportGenerator).getEngine0() : (Engine)reportGenerator;
            String expression = ReportJobFactory.getConditionExpression( conditionProperties );
            // checkFormula must return 8 for the expression, otherwise validation fails with
            // conditionWrongType; report errors are rethrown as validation errors that keep their
            // cause.
            if( expression != null && FormulaField.checkFormula( expression, false, firstEngine, null, null, 3, 0 ) != 8 ) {
                throw new ValidationException( MSG.getMsg( "conditionWrongType" ) );
            }
        } catch( ReportException e1 ) {
            ValidationException ex = new ValidationException( e1.getMessage() );
            ex.initCause( e1 );
            throw ex;
        }
    }

    private void ensureReportGenerator() throws ReportException {
        // The generator is created at most once per job; later calls reuse it.
        if( reportGenerator != null ) {
            return;
        }
        // A cache key is created for the properties before the generator, and the returned key is
        // discarded.
        Cache.getCache().createKey( props );
        this.reportGenerator = EngineUtils.createReportGenerator( props, Cache.getPropertiesChecker(), Cache.getEngineFactory(), null );
    }

    /**
     * Read an integer (little endian format) from the provided byte array beginning at the provided offset.
     *
     * @param data the byte array
     * @param offset the offset from where to start reading
     * @return the integer
     * @throws IllegalStateException if no int could be read
     */
    private static int readInt( byte[] data, int offset ) throws IllegalStateException {
        if( offset + 4 > data.length ) {
            throw new IllegalStateException( "Invalid HTML data: length=" + data.length + " at " + offset );
        }
        // Only the top byte keeps its sign, so FF FF FF FF gives -1 and 09 00 00 00 gives 9. All
        // four bytes from offset to offset+3 must be present.
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }

    /**
     * A stop request was received for this job. The job might have multiple engines, so all engines are stopped.
     */
    public void stopRequested() {
        // Stops every engine registered while the key was built; the report generator's engines
        // are not in this list.
        for( Engine e : engines ) {
            e.stop( "Taskplanner.stopRequested" );
        }
    }
}
