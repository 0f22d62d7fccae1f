/*
 * Provides a dashboard widget that shows one component of an AdHoc report read from a data or
 * drive URL. The settings name the file, the component (by id or by index) and a refresh interval,
 * and getRenderer and getRendererOptions switch to a chart renderer when the component is a chart.
 * register groups clients whose source settings and current user match under one WidgetUpdater.
 * That updater's timer task renders the component in the user's account scope and pushes the
 * result or error to each registered client. The updater map and each updater's clients, data and
 * error are only touched while holding the map's lock, and unregister only removes the client,
 * leaving the timer task to drop the updater on its next run.
 */
package com.inet.report.adhoc.server.dashboard;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.api.DriveUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.RenderListener;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A widget that displays an AdHoc component.
 */
public class AdHocDashboardWidget implements DashboardWidget
{

    @Nonnull
    private static final I18nMessages messages = new I18nMessages( "com.inet.report.adhoc.server.dashboard.i18n.Dashboard", AdHocDashboardWidget.class );

    /**
     * Shared updaters keyed by source settings plus user; guarded by synchronizing on this map,
     * which the updaters' timer tasks and listener callbacks also lock.
     */
    private final Map<@Nonnull WidgetSourceKey, @Nonnull WidgetUpdater> widgetSources = new HashMap<>();

    @Override
    public @Nonnull String getExtensionName()
    {
        return "adhoc";
    }

    @Override
    public @Nonnull String getCategory()
    {
        return messages.getMsg( "category" );
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return messages.getMsg( "name" );
    }

    @Override
    public @Nonnull String getDescription()
    {
        return messages.getMsg( "description" );
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource( "/com/inet/report/adhoc/server/images/icon.svg" );
    }

    @Override
    public @Nonnull String getRenderer( @Nonnull Map<String, Object> settings )
    {
        try
        {
            AdHocReport adHocReport = loadReportFromSettings( settings );
            AdHocDefinition findComponent = findComponent( adHocReport, settings );
            // Only a component whose extension name is chart switches to the chart renderer; any
            // failure loading the file or finding the component is logged at debug level and falls
            // back to the generic AdHoc renderer.
            if( "chart".equals( findComponent.getExtensionName() ) )
            {
                return "dashboard-widget-chart";
            }
        }
        catch( Throwable e )
        {
            AdHocServerPlugin.LOGGER.debug( e );
        }
        return "dashboard-widget-adhoc";
    }

    @Override
    public @Nonnull Map<String, Object> getRendererOptions( @Nonnull Map<String, Object> settings )
    {
        try
        {
            AdHocReport adHocReport = loadReportFromSettings( settings );
            AdHocDefinition findComponent = findComponent( adHocReport, settings );
            if( "chart".equals( findComponent.getExtensionName() ) )
            {
                String title = null;
                // The chart title is read from the component's properties and passed as a renderer
                // option, with an absent title becoming the empty string; renderAll strips the
                // title from the rendered data to match.
                Map<?, String> properties = findComponent.getProperties();
                if( properties != null )
                {
                    title = properties.get( ChartRendererFactory.titleKey );
                }
                return Map.of( "legend_position", "BOTTOM", //
                               "title", Objects.requireNonNullElse( title, "" ) );
            }
        }
        catch( Throwable e )
        {
            AdHocServerPlugin.LOGGER.debug( e );
        }
        // Non-chart components and any failure use the interface's default options.
        return DashboardWidget.super.getRendererOptions( settings );
    }

    private @Nonnull List<String> getAvailableSources()
    {
        List<String> result = new ArrayList<>();
        // Drive is offered only when the drive plugin is loaded, the current user has the drive
        // permission and the drive license is valid; otherwise the returned list is empty.
        boolean showDriveOption = ServerPluginManager.getInstance().isPluginLoaded( "drive" )
            && SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "drive" ) )
            && DriveUtils.hasValidLicense();
        if( showDriveOption )
        {
            result.add( "drive" );
        }
        return result;
    }

    @Override
    public UIBuilder getSettingsUI()
    {
        UIBuilder ui = new UIBuilder( messages );
        appendBaseSettings( ui );
        UIGroup setting = ui.group( "adhoc-settings" );
        List<String> availableSources = getAvailableSources();
        setting.custom( new AdHocComponentSelectionProperty( "component", messages.getMsg( "component" ), null,
                                                             availableSources ) );

        // Minutes are the base unit with factor 1.0 and hours use 1/60, so the stored interval is
        // in minutes, which register multiplies by 60000 to get milliseconds.
        var unitAbstractDate = new ArrayList<Unit>()
        {

            {
                add( new Unit( 1.0, messages.getMsg( "minutes" ) ) );
                add( new Unit( 1 / (double)60, messages.getMsg( "hours" ) ) );
            }
        };
        // The default of 60 minutes equals one hour.
        ui.defaultValue( setting.input().unitNumber( "interval", unitAbstractDate ), 60 );

        // Rejects settings without a file and any file that cannot be loaded as a report, showing
        // the user-friendly form of the load failure.
        ui.validator( config -> {
            String file = null;
            Map<String, Object> selectedComponent = (Map<String, Object>)config.get( "component" );
            if( selectedComponent != null )
            {
                file = (String)selectedComponent.get( "file" );
            }
            if( StringFunctions.isEmpty( file ) )
            {
                throw new ClientMessageException( messages.getMsg( "nofile" ) );
            }
            try
            {
                loadReportFromSettings( config );
            }
            catch( Throwable e )
            {
                throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
            }
        } );
        ui.validator( config -> {
            Number interval = (Number)config.get( "interval" );
            if( interval == null )
            {
                throw new ClientMessageException( messages.getMsg( "nointerval" ) );
            }
            // The interval is truncated to whole minutes before the check, so a value below one
            // minute is rejected (e.g. 0.5 becomes 0, giving 0 ms), as are zero and negative
            // values.
            if( (long)( interval.intValue() * 60000 ) < 1 )
            {
                throw new ClientMessageException( messages.getMsg( "invalidinterval" ) );
            }
        } );
        return ui;
    }

    @Override
    public void register( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition widget )
    {
        Map<String, Object> settings = widget.getSettings();
        Number interval = (Number)settings.get( "interval" );
        // Example: an interval of 5 gives 300000 ms, and a missing interval gives 3600000 ms, one
        // hour. The period is only used when a new updater is created, but since the interval is
        // part of the source key, different intervals never share one updater.
        long intervalMS = interval != null ? (long)( interval.doubleValue() * 60000.0 ) : 3600000;
        final var key = new ClientWidgetKey( clientId, widget.getID() );
        var sourceKey = createSourceKey( settings );
        Object data;
        String error;
        synchronized( widgetSources )
        {
            WidgetUpdater updater = widgetSources.get( sourceKey );
            if( updater == null )
            {
                updater = new WidgetUpdater( settings );
                widgetSources.put( sourceKey, updater );
                // The first run has no delay, so a new source renders right away.
                DefaultTimer.getInstance().schedule( updater.timerTask, 0, intervalMS );
            }
            updater.clients.add( key );
            // Cached data and error are read under the lock and sent outside it, so a newly
            // registered client gets the last result without waiting for the next timer run; data
            // wins over error, and nothing is sent before the first render finishes.
            data = updater.data;
            error = updater.error;
        }
        if( data != null )
        {
            sendData( key, () -> data );
        }
        else if( error != null )
        {
            sendError( key, error );
        }
    }

    @Override
    public void unregister( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition widget )
    {
        var key = new ClientWidgetKey( clientId, widget.getID() );
        var sourceKey = createSourceKey( widget.getSettings() );
        // The key is rebuilt from the settings and the current user, so it has to match the one
        // computed at register. The updater stays in the map even when its last client leaves, and
        // its timer task cancels itself and removes the entry on its next run.
        synchronized( widgetSources )
        {
            WidgetUpdater renderer = widgetSources.get( sourceKey );
            if( renderer != null )
            {
                renderer.clients.remove( key );
            }
        }
    }

    private void renderToWidget( @Nonnull Map<String, Object> settings, @Nonnull WidgetUpdater widgetRenderer ) throws IOException
    {
        AdHocReport adHocReport = loadReportFromSettings( settings );
        AdHocDefinition component = findComponent( adHocReport, settings );
        // The updater is passed as the render listener, so its renderAll or onError callbacks
        // carry the outcome to the clients.
        AdHocRenderService.instance.render( component, adHocReport.getTheme(), 100, widgetRenderer );
    }

    /**
     * A missing or empty file raises the nofile client message; readReport then limits which URL
     * protocols are opened.
     */
    private static @Nonnull AdHocReport loadReportFromSettings( @Nonnull Map<String, Object> settings ) throws IOException
    {
        String file = null;
        Map<String, Object> selectedComponent = (Map<String, Object>)settings.get( "component" );
        if( selectedComponent != null )
        {
            file = (String)selectedComponent.get( "file" );
        }
        if( StringFunctions.isEmpty( file ) )
        {
            throw new ClientMessageException( messages.getMsg( "nofile" ) );
        }
        URL src = new URL( file );
        return readReport( src );
    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only 'data' and 'drive' protocols accepted" )
    static @Nonnull AdHocReport readReport( @Nonnull URL url ) throws IOException
    {
        // Only data and drive URLs are opened, and any read or JSON failure is replaced by an
        // IOException with the invalidfile message; any other protocol raises an
        // unsupported-protocol IOException without opening a connection.
        return switch( url.getProtocol() )
        {
            case "data", "drive" -> {
                try( InputStream inputStream = url.openStream() )
                {
                    Json json = new Json();
                    yield json.fromJson( inputStream, AdHocReport.class, Json.NULL_MAP, null );
                }
                catch( Throwable e )
                {
                    throw new IOException( messages.getMsg( "invalidfile" ) );
                }
            }
        default -> throw new IOException( "Unsupported URL protocol: " + url.getProtocol() );
        };
    }

    /**
     * The wanted id is tried first, searching each page in order. The wanted index comes next,
     * counted across all pages in order: with pages of 2 and 3 definitions, index 3 is the second
     * definition on the second page. The first definition overall is used only when neither id nor
     * index was given. Otherwise, for example an unknown id with no index or an index out of
     * range, the nocomponent client message is thrown.
     */
    private static @Nonnull AdHocDefinition findComponent( @Nonnull AdHocReport adHocReport, @Nonnull Map<String, Object> settings )
    {
        Map<String, Object> selectedComponent = (Map<String, Object>)settings.get( "component" );
        GUID wantedComponentId = null;
        Number wantedComponentIndex = null;
        if( selectedComponent != null )
        {
            String componentId = (String)selectedComponent.get( "componentId" );
            wantedComponentId = GUID.valueOf( componentId );
            wantedComponentIndex = (Number)selectedComponent.get( "componentIndex" );
        }

        if( wantedComponentId != null )
        {
            // try find by id
            for( AdHocReportPage page : adHocReport.getPages() )
            {
                for( AdHocDefinition def : page.getDefinitions() )
                {
                    if( def.getComponentId().equals( wantedComponentId ) )
                    {
                        return def;
                    }
                }
            }
        }
        if( wantedComponentIndex != null )
        {
            // try to find by index
            int index = 0;
            for( AdHocReportPage page : adHocReport.getPages() )
            {
                for( AdHocDefinition def : page.getDefinitions() )
                {
                    if( index == wantedComponentIndex.intValue() )
                    {
                        return def;
                    }
                    index++;
                }
            }
        }
        // default
        if( wantedComponentId == null && wantedComponentIndex == null )
        {
            for( AdHocReportPage page : adHocReport.getPages() )
            {
                for( AdHocDefinition def : page.getDefinitions() )
                {
                    return def;
                }
            }
        }
        throw new ClientMessageException( messages.getMsg( "nocomponent" ) );
    }

    /**
     * componentIndex is 0 only when there is no component map; otherwise it is whatever the map
     * holds, which may be null.
     */
    private @Nonnull WidgetSourceKey createSourceKey( @Nonnull Map<String, Object> settings )
    {
        String file = null;
        String componentId = null;
        Number interval = (Number)settings.get( "interval" );
        Number componentIndex = 0;

        Map<String, Object> selectedComponent = (Map<String, Object>)settings.get( "component" );
        if( selectedComponent != null )
        {
            file = (String)selectedComponent.get( "file" );
            componentId = (String)selectedComponent.get( "componentId" );
            componentIndex = (Number)selectedComponent.get( "componentIndex" );
        }
        return new WidgetSourceKey( file, componentId, componentIndex, interval, UserManager.getInstance().getCurrentUserAccountID() );
    }


    /**
     * A key to identify a specific widget source.
     */
    private record WidgetSourceKey( String file, String componentId, Number componentIndex, Number interval, GUID userId )
    {
    }

    /**
     * A widget renderer that updates all clients that are using the widget.
     */
    private class WidgetUpdater implements RenderListener
    {

        /**
         * Clients currently showing this source; only modified or copied under the widgetSources
         * lock.
         */
        final HashSet<@Nonnull ClientWidgetKey> clients = new HashSet<>();

        /**
         * Captured on the thread that creates the updater, the registering user's, so later timer
         * runs render in that account's scope.
         */
        final GUID userAccountId = UserManager.getInstance().getCurrentUserAccountID();

                @Nonnull
        final DefaultTimerTask timerTask;

        /**
         * Last rendered data and last error message; after any run at most one of them is
         * non-null, and register reads both for new clients.
         */
        Object data;

        String error;

        WidgetUpdater( @Nonnull Map<String, Object> settings )
        {
            timerTask = new DefaultTimerTask()
            {

                @Override
                public void runImpl() throws Throwable
                {
                    synchronized( widgetSources )
                    {
                        // With no clients left the task cancels itself, so sources whose last
                        // client unregistered stop rendering at the next tick.
                        if( clients.size() == 0 )
                        {
                            timerTask.cancel();
                            // The entry is removed by its updater value, so it does not depend on
                            // the user context that is current on this thread.
                            widgetSources.values().remove( WidgetUpdater.this );
                            return;
                        }
                    }
                    // Rendering runs outside the lock, and any failure, including a missing file
                    // or component, is routed to onError.
                    try( UserAccountScope scope = UserAccountScope.create( userAccountId ) )
                    {
                        renderToWidget( settings, WidgetUpdater.this );
                    }
                    catch( Throwable e )
                    {
                        WidgetUpdater.this.onError( e );
                    }
                }
            };
        }

        @Override
        public void onError( @Nonnull Throwable error )
        {
            // ClientMessageExceptions are sent to clients without logging; any other error is
            // logged first.
            if( !( error instanceof ClientMessageException ) )
            {
                AdHocServerPlugin.LOGGER.error( error );
            }
            String errorMsg = StringFunctions.getUserFriendlyErrorMessage( error );
            List<@Nonnull ClientWidgetKey> targets;
            synchronized( widgetSources )
            {
                data = null;
                this.error = errorMsg;
                // The client set is copied under the lock so sending can happen outside it.
                targets = new ArrayList<>( clients );
            }
            for( ClientWidgetKey clientWidgetKey : targets )
            {
                sendError( clientWidgetKey, errorMsg );
            }
        }

        @Override
        public void onResult( @Nonnull String url, boolean download )
        {
            throw new IllegalSelectorException();
        }

        @Override
        public void onProgress( double progress )
        {
        }

        @Override
        public void renderAll( @Nonnull List<@Nonnull RenderResult> results ) throws IOException, ReportException
        {
            // Only the first render result is used, and its text form becomes the widget data.
            Object result = results.get( 0 ).asText();
            if( result instanceof Map )
            {
                // remove title as it is drawn additionally
                ((Map<String,Object>)result).remove( "title" );
            }
            List<@Nonnull ClientWidgetKey> targets;
            synchronized( widgetSources )
            {
                data = result;
                error = null;
                targets = new ArrayList<>( clients );
            }
            for( ClientWidgetKey clientWidgetKey : targets )
            {
                sendData( clientWidgetKey, () -> result );
            }
        }
    }

}
