package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.json.Json;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract {@link Renderer} implementation.
 */
public abstract class AbstractRenderer implements Renderer {

    @Nonnull
    private DataViewDefinition dataViewDefinition;

    private DataFilter filter;

    private int priority;

    /**
     * Create new instance from renderer properties.
     *
     * @param rendererProperties the properties
     */
    protected AbstractRenderer(@Nonnull Map<RendererPropertyKey<?>, String> rendererProperties) {
        // The data definition is required; the filter may be absent and then stays null. The
        // priority starts at 0.
        this(new Json().fromJson(rendererProperties.get(AdHocRendererFactory.DATA_DEFINITION), DataViewDefinition.class, Json.NULL_MAP));
        String filterDef = rendererProperties.get(AdHocRendererFactory.FILTER_DEFINITION);
        // A missing filter property leaves the filter null, which getFilter reports to callers.
        this.filter = filterDef != null ? new Json().fromJson(filterDef, DataFilter.class, Json.NULL_MAP) : null;
    }

    /**
     * Create new instance.
     *
     * @param dataViewDefinition to be rendered by this renderer
     */
    protected AbstractRenderer(@Nonnull DataViewDefinition dataViewDefinition) {
        // This constructor leaves filter null and priority 0.
        this.dataViewDefinition = dataViewDefinition;
    }

    @Override
    public @Nonnull DataViewDefinition getDataViewDefinition() {
        return dataViewDefinition;
    }

    @Override
    public @Nullable DataFilter getFilter() {
        return filter;
    }

    /**
     * Get the priority.
     *
     * @return priority or 0 if undefined
     * @see #setPriority(int)
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the priority for the order of rendering.
     *
     * @param priority the priority
     */
    @Override
    public void setPriority(int priority) {
        // The value is only stored here; the rendering order is decided by whatever reads
        // getPriority.
        this.priority = priority;
    }
}
