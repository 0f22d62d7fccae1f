/*
 * Turns the stored definition properties into a page header render result. The renderer keeps only
 * the title and the inline flag, and each render call pairs them with the current theme in a new
 * PageHeaderOutput. It needs no data view and supports no report engine.
 */
package com.inet.report.adhoc.server.renderer.pageheader;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.renderer.AbstractDataViewRenderer;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Renderer for the page header with the title and the logo of the theme.
 */
public class PageHeaderRenderer extends AbstractDataViewRenderer
{

    private String title;

    private boolean inlineData;

    /**
     * @param properties the current set of definition properties
     */
    public PageHeaderRenderer( @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        // No data view definition is passed to the superclass, because the header depends only on
        // its own properties and the theme.
        super( (DataViewDefinition)null );
        title = properties.get( PageHeaderRendererFactory.titleKey );
        // Boolean.parseBoolean returns false for a missing value, so the logo is linked rather
        // than inlined unless the property equals "true", ignoring case.
        String inlineDataString = properties.get( PageHeaderRendererFactory.inlineDataKey );
        inlineData = Boolean.parseBoolean( inlineDataString );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull RenderResult render( @Nonnull AdHocTheme theme, @Nonnull Consumer<Double> onLocalReady )
    {
        return new PageHeaderOutput( title, theme, inlineData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull RenderResult render( @Nonnull DataView dataView, @Nonnull AdHocTheme theme,
                                         @Nonnull Consumer<Double> onLocalReady )
    {
        // The data view is ignored, so the result is the same as the theme-only overload.
        return render( theme, onLocalReady );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Engine createEngine( @Nonnull DataView dataView, @Nonnull AdHocTheme theme )
    {
        // This method always throws, so callers must use render instead of building an engine for
        // this component.
        throw new UnsupportedOperationException();
    }

}
