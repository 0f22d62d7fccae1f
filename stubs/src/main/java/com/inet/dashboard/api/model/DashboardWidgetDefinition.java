/*
 * Stand-in for the dashboard plugin API (plugin `dashboard`, com.inet.dashboard.api), which is not part of this
 * project: see DashboardWidget.
 */
package com.inet.dashboard.api.model;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A widget instance on a dashboard: its id and its settings.
 */
public class DashboardWidgetDefinition {

    private final String              id;

    private final Map<String, Object> settings;

    /**
     * @param id the id of the widget instance
     * @param settings the settings of the widget instance
     */
    public DashboardWidgetDefinition( @Nonnull String id, @Nonnull Map<String, Object> settings ) {
        this.id = Objects.requireNonNull( id );
        this.settings = Objects.requireNonNull( settings );
    }

    /**
     * @return the id of the widget instance
     */
    @Nonnull
    public String getID() {
        return id;
    }

    /**
     * @return the settings of the widget instance
     */
    @Nonnull
    public Map<String, Object> getSettings() {
        return settings;
    }
}
