/*
 * AdHocExecutor turns ad hoc definitions into renderers through a map of factories keyed by
 * extension name, and runs those renderers inside a RendererJob. The map is filled once by
 * registerFactories. Each lookup then goes through getFactory, which checks that a factory exists,
 * that it is available, and that it accepts the definition. render and renderAsync submit the job
 * to the JobManager, while renderPages runs it in the calling thread. writeOutput joins the
 * finished results into one themed HTML page, and prepare fills a given engine from a single
 * definition without a job.
 */
package com.inet.report.adhoc.server;

import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RenderListener;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.structure.AdHocConfigPage;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of the {@link AdHocRenderService}.
 */
public class AdHocExecutor implements AdHocRenderService
{
    /**
     * Keyed by each factory's extension name. A non-empty map is what marks the executor as
     * initialized.
     */
    private final Map<String, AdHocRendererFactory<? extends AdHocRenderer>> factories = new HashMap<>();

    /**
     * Registers all factories from the list in this renderer.
     * This can only be done once.
     *
     * @param registerFactories all factories that should be registered at startup
     */
    public void registerFactories( @Nonnull List<@Nonnull AdHocRendererFactory<? extends AdHocRenderer>> registerFactories )
    {
        // Registering an empty list leaves the map empty, so a later call is still accepted.
        if( !this.factories.isEmpty() )
        {
            throw new IllegalStateException( "AdHocExecutor is already initialized" );
        }
        // Factories that share an extension name overwrite each other, and the last one in the
        // list wins.
        registerFactories.stream().forEach( factory -> this.factories.put( factory.getExtensionName(), factory ) );
    }

    @Override
    public void render( @Nonnull AdHocDefinition definition, String themeName, int index,
            @Nullable RenderListener progressListener )
    {
        // The renderer is built before the job is submitted, so a missing, unavailable or rejected
        // factory throws here in the caller's thread.
        List<AdHocRenderer> createRendererList = List.of( createRenderer( definition ) );
        StringBuilder name = new StringBuilder( AdHocConfigPage.messages.getMsg( "plugin.id" ) );
        name.append( ' ' ).append( definition.getExtensionName() );
        RendererJob job =
            new RendererJob( createRendererList, themeName, index, progressListener, name.toString() );
        // The future from submitJob is not kept, so results and errors reach the caller only
        // through the listener.
        JobManager.instance().submitJob( job );
    }

    @Override
    public @Nonnull CompletableFuture<@Nonnull List<@Nonnull RenderResult>> renderAsync( @Nonnull String reportName,
            @Nonnull AdHocReport report, int index )
    {
        // No listener is passed, so renderAll rethrows a failure instead of reporting it to
        // onError.
        RendererJob job = createJob( reportName, report, index );
        return JobManager.instance().submitJob( job );
    }

    @Override
    public @Nonnull List<@Nonnull RenderResult> renderPages( @Nonnull AdHocReport report, int index ) throws Exception
    {
        // Runs synchronously in the calling thread with an empty job name, and exceptions
        // propagate to the caller.
        return createJob( "", report, index ).renderAll();
    }

    /**
     * Creates a renderer job.
     *
     * @param name the name of the job
     * @param report the report to render
     * @param index the render index
     * @return the create renderer job
     */
    private @Nonnull RendererJob createJob( @Nonnull String name, @Nonnull AdHocReport report, int index )
    {
        @Nonnull
        List<@Nonnull AdHocDefinition> list = new ArrayList<>();

        // The page header is added first, so its result comes before those of all page
        // definitions.
        AdHocDefinition pageHeader = report.getPageHeader();
        if( pageHeader != null )
        {
            // The properties are copied so that adding the inline-logo flag does not change the
            // report's own header definition.
            Map<RendererPropertyKey<?>, String> properties = new HashMap<>( pageHeader.getProperties() );
            properties.put( PageHeaderRendererFactory.inlineLogoDataKey, String.valueOf( true ) );
            list.add( new AdHocDefinition( pageHeader.getComponentId(), pageHeader.getExtensionName(), properties ) );
        }
        for( AdHocReportPage page : report.getPages() )
        {
            list.addAll( page.getDefinitions() );
        }
        // Every renderer is created before the job exists, so one invalid definition stops the
        // whole report from being rendered.
        List<AdHocRenderer> createRendererList =
            list.stream().map( definition -> createRenderer( definition ) ).collect( Collectors.toList() );
        return new RendererJob( createRendererList, report.getTheme(), index, null, name );
    }

    @Override
    public void writeOutput( @Nonnull List<@Nonnull RenderResult> results, @Nonnull AdHocTheme theme,
            @Nonnull OutputStream outputStream ) throws IOException, ReportException
    {
        UTF8StreamWriter writer = new UTF8StreamWriter( outputStream );
        writer.write( "<!doctype html><html><head><style>" );
        // Only extension names of non-empty results are passed in, so the theme emits CSS just for
        // renderers that produced output.
        Set<String> usedRenderers =
            results.stream().filter( renderResult -> !renderResult.isEmpty() )
                .map( RenderResult::getExtensionName ).collect( Collectors.toSet() );
        outputStream.write( theme.toCSS( usedRenderers ) );
        writer.write( "</style></head><body class='adhocthemedcontainer'>" );
        // the stream output of a result is written only once per extension name
        Set<String> rendererTemplates = new HashSet<>();
        // A separator goes before every written result except the first. For example, results A,
        // empty, B produce A, then a separator, then B.
        boolean addSectionSeparator = false;
        for( RenderResult renderResult : results )
        {
            if( renderResult.isEmpty() )
            {
                continue;
            }
            if( addSectionSeparator )
            {
                writer.write( "<div><br></div>" );
            }

            // The raw stream output for an extension name is written only before the first
            // non-empty result of that name. The writer output is written for every result.
            if( !rendererTemplates.contains( renderResult.getExtensionName() ) )
            {
                renderResult.writeTo( outputStream );
                rendererTemplates.add( renderResult.getExtensionName() );
            }
            renderResult.writeTo( writer );
            addSectionSeparator = true;
        }
        writer.write( "</body></html>" );
    }

    /**
     * Creates an {@link AdHocRenderer} from the given {@link AdHocDefinition}.
     *
     * @param definition the definition to create the renderer from
     * @return the created renderer, never null
     */
    private @Nonnull AdHocRenderer createRenderer( @Nonnull AdHocDefinition definition )
    {
        // Fails with the same exceptions as getFactory, so an invalid definition never yields a
        // renderer.
        AdHocRendererFactory<? extends AdHocRenderer> factory = getFactory( definition );
        return factory.createInstanceFrom( definition );
    }

    /**
     * Looks up the factory for the definition's extension name, then checks availability, then
     * calls validate. The first failing check ends the call with its exception.
     */
    private @Nonnull AdHocRendererFactory<? extends AdHocRenderer> getFactory( @Nonnull AdHocDefinition definition )
    {
        String extensionName = definition.getExtensionName();
        AdHocRendererFactory<? extends AdHocRenderer> factory = this.factories.get( extensionName );
        if( factory == null )
        {
            throw new IllegalArgumentException(
                "There is no factory registered for renderer with extension name \"" + extensionName + "\"." );
        }
        if( !factory.isAvailable() )
        {
            throw new IllegalArgumentException( "Factory registered for renderer with extension name \"" + extensionName
                + "\" is not available." );
        }
        factory.validate( definition );
        return factory;
    }

    @Override
    public void validate( @Nonnull AdHocDefinition rendererDef ) throws ValidationException
    {
        // Validation is exactly the factory lookup plus its checks. The returned factory is
        // discarded.
        getFactory( rendererDef );
    }

    @Override
    public void prepare( @Nonnull Engine engine, @Nonnull AdHocDefinition definition, String themeName )
    {
        // This is the path AdHocEngines.buildEngine uses for each definition. The renderer writes
        // into the given engine through a data view created for that engine, and the theme is
        // looked up by name.
        AdHocRenderer renderer = createRenderer( definition );
        renderer.createEngine( DataViewManager.getInstance().createDataView( renderer, engine ),
            ThemeManager.getInstance().getThemeByName( themeName ) );
    }

    /**
     * Job to execute the render process in seperate thread.
     */
    private static class RendererJob extends StoppableCallable<List<@Nonnull RenderResult>>
        implements Job<@Nonnull List<@Nonnull RenderResult>>
    {
        @Nonnull
        private List<AdHocRenderer> renderers;

        private final String themeName;

        /**
         * The same index is set on every renderer right before it renders.
         */
        private int index;

        @Nonnull
        private final RunnableSession session;

        @Nullable
        private final RenderListener progressListener;

        @Nonnull
        private String name;

        /**
         * New instance
         *
         * @param renderers all renderers to perform
         * @param themeName the name theme for theming
         * @param index the index for the renderers
         * @param progressListener optional listener for progress, results and errors
         * @param name the name to return when #name is called from Job API
         */
        public RendererJob( @Nonnull List<AdHocRenderer> renderers, String themeName,
                int index,
                @Nullable RenderListener progressListener,
                @Nonnull String name )
        {
            this.renderers = renderers;
            this.themeName = themeName;
            this.index = index;
            this.progressListener = progressListener;
            this.name = name;
            // An anonymous session is used only when a listener is present and no user account
            // scope is active. In every other case the session is bound to the current user
            // account ID.
            this.session = progressListener != null && !UserAccountScope.isInScope() ? new BaseRunnableSession()
                            : new BaseRunnableSession( UserManager.getInstance().getCurrentUserAccountID() );
        }

        @Override
        public @Nonnull List<@Nonnull RenderResult> call0() throws Exception
        {
            return renderAll();
        }

        @Override
        public @Nonnull RunnableSession getSession()
        {
            return session;
        }

        @Override
        public int estimatedMemory()
        {
            // This estimate and the other memory and handle counts below report zero.
            return 0;
        }

        @Override
        public long memorySize()
        {
            return 0;
        }

        @Override
        public long swapSize()
        {
            return 0;
        }

        @Override
        public void terminate( TerminatedBy reason )
        {
            // Only requests a stop. renderAll notices it before the next renderer, so a renderer
            // that is already running finishes.
            try
            {
                stop();
            }
            catch( InterruptedException e )
            {
                // An interrupt while waiting for the stop is logged at debug level and not
                // rethrown.
                AdHocServerPlugin.LOGGER.debug( e );
            }
        }

        @Override
        public long objectHandles()
        {
            return 0;
        }

        @Override
        public @Nonnull String name()
        {
            return name;
        }

        @Override
        public @Nonnull String jobType()
        {
            // Every job reports the same type, the localized plugin id.
            return AdHocConfigPage.messages.getMsg( "plugin.id" );
        }

        /**
         * Performs the render process of all renderers and signals progress via listener.
         *
         * @return the render results
         * @throws Exception if rendering fails and no listener is set
         */
        public @Nonnull List<@Nonnull RenderResult> renderAll() throws Exception
        {
            RenderListener listener = this.progressListener;
            List<RenderResult> result = new ArrayList<>();
            try
            {

                AdHocTheme theme = ThemeManager.getInstance().getThemeByName( this.themeName );
                // Without a listener, progress values go to a consumer that does nothing, so
                // renderers can always report progress.
                Consumer<Double> progress =
                    listener != null ? progressValue -> listener.onProgress( progressValue ) : value -> {
                    };
                for( AdHocRenderer renderer : renderers )
                {
                    // A stop request turns into a ValidationException, which the catch block below
                    // handles like any other failure.
                    if( stopRequested() )
                    {
                        throw new ValidationException( null, "Job was stopped" );
                    }
                    renderer.setIndex( this.index );
                    result.add( renderer.render( theme, progress ) );
                }
                if( listener != null )
                {
                    // Progress is set to 99 only after all renderers have finished, and then the
                    // full result list is handed to the listener.
                    progress.accept( 99.0 );
                    listener.renderAll( result );
                }
            }
            catch( Throwable e )
            {
                // With a listener, the error goes to onError and the partial list is returned. For
                // example, if the second of three renderers fails, only the first result comes
                // back and the listener's renderAll is not called. Without a listener, the error
                // is rethrown.
                if( listener != null )
                {
                    listener.onError( e );
                }
                else
                {
                    throw e;
                }
            }
            return result;
        }
    }
}
