/*
 * Runs as a task planner job that loads an ad hoc report definition from a JSON file, renders it,
 * and returns a single result with the report name as metadata. run checks read permission, parses
 * the file, and chooses buildHtmlResult for the "AdHocHTML" format or buildExportResult for every
 * other format. Both paths also set up the job condition: the HTML path computes conditionMet from
 * the rendered results, while the export path attaches a trigger formula to the engine.
 * evaluateCondition reads that state, so it reflects the report only once run has completed;
 * before that it returns true.
 */
package com.inet.report.adhoc.server.taskplanner;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.Trigger;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.AdHocEngines;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.Result;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A task planner job that generates an Ad Hoc report
 *
 */
public class AdHocReportJob extends Job
{
    /**
     * Path of the definition file; it selects the file service and also yields the report name.
     */
    @Nonnull
    private String filePath;

    @Nonnull
    private String exportFormat;

    /**
     * Only the empty and not-empty condition values change the outcome; any other value, or null,
     * leaves the condition met.
     */
    @Nullable
    private String conditionType;

    /**
     * Set only by the export path, and only when an empty or not-empty condition is configured.
     */
    private Trigger trigger;

    // Used if no trigger was set
    private boolean conditionMet = true;

    /**
     * Constructor for this class
     *
     * @param filePath the path to the .adhoc-file that holds the definition for the report
     * @param exportFormat the format that should be used for rendering
     * @param conditionDef the condition definition
     */
    public AdHocReportJob( @Nonnull String filePath, @Nonnull String exportFormat, @Nullable ConditionDefinition conditionDef )
    {
        super( conditionDef );
        this.filePath = filePath;
        this.exportFormat = exportFormat;
        this.conditionType = conditionDef != null ? conditionDef.getProperty( "job.adhoc.condition" ) : null;
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        FileServiceForTaskPlanner fileService = FileServiceForTaskPlanner.getServiceFor( filePath );
        // A missing file service and a failed permission check both stop the job with the same
        // cannot-read message.
        if( fileService == null || !SystemPermissionChecker.checkAccess( fileService.getRequiredPermission() ) )
        {
            throw new TaskExecutionException( new RuntimeException(
                AdHocServerPlugin.TASKPLANNER_MSG.getMsg( "job.adhoc.path.cannotReadFile" ) ) );
        }

        // Any exception in this block, including the one for a missing stream, is rethrown wrapped
        // in a TaskExecutionException, and the stream is closed in every case.
        try( InputStream inputStream = fileService.readFile( filePath ) )
        {
            if( inputStream == null )
            {
                throw new TaskExecutionException( new RuntimeException(
                    AdHocServerPlugin.TASKPLANNER_MSG.getMsg( "job.adhoc.path.fileDoesNotExist" ) ) );
            }

            @Nonnull AdHocReport report = new Json().fromJson( inputStream, AdHocReport.class );

            var reportName = getReportName();

            var result = switch( exportFormat )
            {
                // "AdHocHTML" uses the Ad Hoc HTML renderers
                case "AdHocHTML" -> buildHtmlResult( reportName, report );

                // all other formats are delegated to the standard exporters
                default -> buildExportResult( reportName, report );
            };

            var results = new ArrayList<Result>();
            results.add( result );

            var metaData = new HashMap<String, Object>();
            metaData.put( "adhoc.reportname", reportName );

            return new ResultContainer( results, metaData );
        }
        catch( Exception e )
        {
            throw new TaskExecutionException( e );
        }
    }

    private Result buildHtmlResult( @Nonnull String reportName, @Nonnull AdHocReport report )
        throws Exception
    {
        var renderService =
            ServerPluginManager.getInstance().getSingleInstance( AdHocRenderService.class );

        var metaData = AdHocServerPlugin.TASKPLANNER_MSG.getMsg( "job.adhoc.name" ) + ' ' + reportName;

        // With the empty condition, a report whose only results are page headers counts as empty
        // because allMatch is true on an empty stream; anyMatch is false there, so the not-empty
        // condition is then not met.
        final CompletableFuture<List<RenderResult>> futures = renderService.renderAsync( metaData, report, 1000 );

        AdHocTheme theme = ThemeManager.getInstance().getThemeByName( report.getTheme() );

        // wait for the rendering
        var resultsHTML = futures.get();

        // we might modify the "conditionMet" based on the report
        if( "job.adhoc.condition.emptyReport".equals( conditionType ) )
        {
            // Note: "page header" results are ignored
            conditionMet = resultsHTML.stream()
                                      .filter( c -> !"pageheader".equals( c.getExtensionName() ) )
                                      .allMatch( c -> c.isEmpty() );
        }
        else if( "job.adhoc.condition.notEmptyReport".equals( conditionType ) )
        {
            // Note: "page header" results are ignored
            conditionMet = resultsHTML.stream()
                                      .filter( c -> !"pageheader".equals( c.getExtensionName() ) )
                                      .anyMatch( c -> !c.isEmpty() );
        }

        return new HtmlReportResult( reportName, theme, resultsHTML );
    }

    private Result buildExportResult( @Nonnull String filenamePrefix, @Nonnull AdHocReport report )
        throws Exception
    {
        // Create engine from json-definition
        var reportEngine = AdHocEngines.buildEngineForExport( filenamePrefix, report, exportFormat );

        // get engine export format
        var renderer = RendererFactoryManager.getInstance().getDocumentRenderer( exportFormat );
        // The renderer maps the requested format to the engine's export format name, which the
        // cloned engine below is set to.
        String engineExportFormat = renderer.getEngineExportFormat( exportFormat );

        // engine with the engine export format set
        Engine engine = AdHocEngines.cloneEngine( reportEngine, engineExportFormat, filenamePrefix, report );

        // Add trigger
        String formulaString = null;

        // Both conditions become formulas over RecordCount for the engine's trigger to evaluate;
        // other condition types set no trigger.
        if( "job.adhoc.condition.emptyReport".equals( conditionType ) )
        {
            formulaString = "RecordCount = 0"; //$NON-NLS-1$
        }
        else if( "job.adhoc.condition.notEmptyReport".equals( conditionType ) )
        {
            formulaString = "RecordCount > 0"; //$NON-NLS-1$
        }

        if( formulaString != null )
        {
            FormulaField formulaField = engine.getFields().addFormulaField( "trigger", formulaString, //$NON-NLS-1$
                3 );
            // The trigger is kept in the field so that evaluateCondition can read its value after
            // the export has run.
            trigger = engine.getTrigger();
            trigger.setFormula( formulaField );
        }

        // create a cache store
        String randomID = GUID.generateNew().toString();

        // the random id keeps the cache key unique
        Cache cache = Cache.getCache();
        // A null cache fails fast here with a NullPointerException instead of failing later in
        // createKey.
        Objects.requireNonNull( cache );
        var cacheKeyProperties = new Properties();
        cacheKeyProperties.put( "report", filenamePrefix );
        cacheKeyProperties.put( "export_fmt", exportFormat );
        // The fresh GUID gives every run its own cache key, so two runs of the same report and
        // format never share a cached engine.
        cacheKeyProperties.put( "exportreportid", randomID );
        ReportCacheKey cacheKey = cache.createKey( cacheKeyProperties, Cache.getPropertiesChecker(), null );

        // add the engine to the cache with the key we created
        cache.addEngine( engine, cacheKey );

        // wait for engine to complete computation
        cache.getPageCountAndWait( cacheKey );

        // The result refers to the cache entry by key, which the blocking wait above has let
        // finish.
        return new CachedReportResult( cacheKey, filenamePrefix );
    }

    @Nonnull
    private String getReportName()
    {
        // Use the file path and attempt to make a file name for the export
        String reportName = filePath.replace( '\\', '/' );
        // Backslashes are turned into slashes first so both separator styles split the same way;
        // for example, "reports\Sales%20Q1.adhoc" becomes "Sales%20Q1.adhoc", which decodes to
        // "Sales Q1.adhoc" before getParentName receives it.
        int nameIdx = reportName.lastIndexOf( '/' );
        if( nameIdx >= 0 )
        {
            reportName = reportName.substring( nameIdx + 1 );
        }
        try
        {
            // URL decoding also turns '+' into a space; if decoding fails, the undecoded name is
            // kept.
            reportName = URLDecoder.decode( reportName, StandardCharsets.UTF_8 );
        }
        catch( Exception e )
        {
            // swallow exception
        }
        return RendererHelper.getParentName( reportName );
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition conditionDef )
    {
        if( trigger != null )
        {
            // A null trigger value counts as not met.
            Boolean returnVal = trigger.getValue();
            return returnVal != null && returnVal;
        }
        // Used for the HTML path and for jobs without a trigger; it stays true unless
        // buildHtmlResult changed it.
        return conditionMet;
    }
}
