package com.inet.report.adhoc.server.api.renderer;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewBuilder;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Renderer creates a {@link RenderResult} for a {@link DataViewDefinition}.
 */
public interface Renderer {
    /**
     * Render into a {@link RenderResult} for the default {@link DataView} for the {@link DataViewDefinition} of the renderer.
     * If there is already a data view for the report the method {@link Renderer#render(DataView, AdHocTheme, Consumer)} can be used.
     * 
     * @param theme the {@link AdHocTheme}
     * @param statusListener listener that receives the status of the rendering progress.
     * @return the {@link RenderResult}
     */
    default @Nonnull RenderResult render(@Nonnull AdHocTheme theme, @Nonnull Consumer<@Nonnull Double> statusListener) {
        // no datas source -> create data from model
        return render(DataViewBuilder.getInstance().createDataView(this, null), theme, statusListener);
    }

    /**
     * Render into a {@link RenderResult} with data.
     * 
     * @param dataView the {@link DataView} that provides the data.
     * @param theme the {@link AdHocTheme}
     * @param statusListener listener that receives the status of the rendering progress.
     * @return the {@link RenderResult}
     * @see DataViewBuilder
     */
    @Nonnull
    RenderResult render(@Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                        @Nonnull Consumer<@Nonnull Double> statusListener);

    /**
     * Create an {@link Engine} from the parameters.
     *
     * @param dataView the {@link DataView} for the report
     * @param theme the {@link AdHocTheme} for the report
     * @return a new {@link Engine}
     */
    @Nonnull
    Engine createEngine(@Nonnull DataView dataView, @Nonnull AdHocTheme theme);

    /**
     * @return {@link DataViewDefinition} of report data model
     */
    @Nonnull
    DataViewDefinition getDataViewDefinition();

    /**
     * @return the DataFilter of this renderer or null
     */
    @Nullable 
    DataFilter getFilter();
    
    /**
     * Set the priority for the order of rendering.
     *
     * @param priority the priority
     */
    void setPriority(int priority);
}
