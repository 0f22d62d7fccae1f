package com.inet.report.adhoc.server.api.renderer;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the base interface for any ad-hoc renderer. For a renderer that only needs the data view definition and
 * the filter, extend the {@link AbstractAdHocRenderer} class instead of implementing this interface directly.
 */
public interface AdHocRenderer extends DataViewRequest {

    /**
     * Creates the render result for the specified theme.
     *
     * @param dataView Your data view to get the data model to render.
     * @param theme    The theme to use.
     * @param onProgressListener A consumer to report on progress.
     * @return A render result.
     */
    @Nonnull
    RenderResult render( @Nonnull DataView dataView, @Nonnull AdHocTheme theme, @Nonnull Consumer<Double> onProgressListener);

    /**
     * Creates the render result for the specified theme.
     *
     * @param theme    The theme to use.
     * @param onProgressListener A consumer to report on progress.
     * @return A render result.
     */
    default @Nonnull RenderResult render( @Nonnull AdHocTheme theme, @Nonnull Consumer<Double> onProgressListener){
        // A new data view is built for this renderer on every call. The second argument passed to
        // createDataView is null.
        return render( DataViewManager.getInstance().createDataView( this, null ), theme,
            onProgressListener );
    }

    /**
     * Creates the report engine for the given data view and theme.
     *
     * @param rootDataView the data view
     * @param theme        the theme to use
     * @return the engine
     */
    @Nonnull
    Engine createEngine( @Nonnull DataView rootDataView, @Nonnull AdHocTheme theme );

    /**
     * @return the data view definition of this renderer
     */
    @Nonnull
    DataViewDefinition getDefinition();

    /**
     * @return the filter of this renderer or null
     */
    @Nullable
    DataFilter getFilter();

    /**
     * Sets the index of this renderer within the list of renderers.
     *
     * @param index the index of this renderer within the list of renderers
     */
    void setIndex(int index);
}
