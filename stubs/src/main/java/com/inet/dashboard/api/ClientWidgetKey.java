/*
 * Stand-in for the dashboard plugin API (plugin `dashboard`, com.inet.dashboard.api), which is not part of this
 * project: see DashboardWidget.
 */
package com.inet.dashboard.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A widget instance shown by one client.
 *
 * @param clientId the id of the client
 * @param widgetId the id of the widget instance
 */
public record ClientWidgetKey( @Nonnull String clientId, @Nonnull String widgetId ) {

    /** The last message (data or error) sent for each client widget, until a host reads it. */
    static final Map<ClientWidgetKey, Map<String, Object>> MESSAGES = new ConcurrentHashMap<>();

    /**
     * Takes the last message sent to this client widget.
     *
     * @return a map with "data" or "error", null if nothing was sent since the last call
     */
    @Nullable
    public Map<String, Object> takeMessage() {
        return MESSAGES.remove( this );
    }
}
