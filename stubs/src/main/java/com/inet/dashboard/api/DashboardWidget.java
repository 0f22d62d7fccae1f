/*
 * Stand-in for the dashboard plugin API (plugin `dashboard`, com.inet.dashboard.api), which is not part of this
 * project: the dashboard is an outside host that shows widgets. Only the members the ad hoc dashboard widget uses,
 * with plain working behaviour: the data a widget sends is kept per client widget until a host reads it.
 */
package com.inet.dashboard.api;

import java.net.URL;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import com.inet.plugin.NamedExtension;

/**
 * A kind of widget that a dashboard can show. A plugin registers it with
 * <code>ServerPluginManager.register( DashboardWidget.class, widget )</code>.
 */
public interface DashboardWidget extends NamedExtension {

    /**
     * @return the category in which the widget is offered
     */
    @Nonnull
    String getCategory();

    /**
     * @return the name of the widget
     */
    @Nonnull
    String getDisplayName();

    /**
     * @return the description of the widget
     */
    @Nonnull
    String getDescription();

    /**
     * @return the icon of the widget
     */
    @Nullable
    URL getIcon();

    /**
     * @param settings the settings of a widget instance
     * @return the name of the client renderer that shows the data of the widget
     */
    @Nonnull
    String getRenderer( @Nonnull Map<String, Object> settings );

    /**
     * @param settings the settings of a widget instance
     * @return the options for the client renderer, none by default
     */
    @Nonnull
    default Map<String, Object> getRendererOptions( @Nonnull Map<String, Object> settings ) {
        return Map.of();
    }

    /**
     * @return the settings dialog of a widget instance
     */
    UIBuilder getSettingsUI();

    /**
     * Adds the settings every widget has: its title.
     *
     * @param ui the settings dialog
     */
    default void appendBaseSettings( @Nonnull UIBuilder ui ) {
        ui.group( "widget" ).input().text( "title" );
    }

    /**
     * A client shows a widget instance and wants its data.
     *
     * @param clientId the id of the client
     * @param widget the widget instance
     */
    void register( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition widget );

    /**
     * A client does not show a widget instance anymore.
     *
     * @param clientId the id of the client
     * @param widget the widget instance
     */
    void unregister( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition widget );

    /**
     * Sends the data of a widget instance to a client.
     *
     * @param key the client and widget instance
     * @param data gives the data
     */
    default void sendData( @Nonnull ClientWidgetKey key, @Nonnull Supplier<Object> data ) {
        ClientWidgetKey.MESSAGES.put( key, Map.of( "data", data.get() ) );
    }

    /**
     * Sends an error instead of the data of a widget instance to a client.
     *
     * @param key the client and widget instance
     * @param error the error message
     */
    default void sendError( @Nonnull ClientWidgetKey key, @Nonnull String error ) {
        ClientWidgetKey.MESSAGES.put( key, Map.of( "error", error ) );
    }
}
