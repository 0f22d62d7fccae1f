/*
 * Turns stored renderer properties into a PageHeaderContent for a theme. It uses no data view, so
 * both render variants produce the same result, and no report engine is made.
 */
package com.inet.report.adhoc.server.renderer.pageheader;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.renderer.AbstractAdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * A renderer for page header.
 *
 */
public class PageHeaderRenderer extends AbstractAdHocRenderer
{

    private String title;

    private boolean inlineLogo;


    /**
     * @param properties settings of this renderer.
     */
    public PageHeaderRenderer( @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        // No data view definition is given, because the header depends only on its properties and
        // the theme.
        super( (DataViewDefinition)null );
        title = properties.get( PageHeaderRendererFactory.titleKey );
        // Boolean.parseBoolean yields false for a missing (null) value or for any text other than
        // "true" ignoring case, so by default the logo is requested separately.
        inlineLogo = Boolean.parseBoolean( properties.get( PageHeaderRendererFactory.inlineLogoDataKey ) );
    }

    @Override
    @Nonnull
    public RenderResult render( @Nonnull AdHocTheme theme, @Nonnull Consumer<Double> progressConsumer )
    {
        return new PageHeaderContent( title, theme, inlineLogo );
    }

    @Override
    public @Nonnull RenderResult render( @Nonnull DataView data, @Nonnull AdHocTheme theme, @Nonnull Consumer<Double> progressConsumer )
    {
        // The data view and the progress consumer are ignored, and the output depends only on
        // title, theme and logo mode.
        return render( theme, progressConsumer );
    }

    @Override
    public @Nonnull Engine createEngine( @Nonnull DataView data, @Nonnull AdHocTheme theme )
    {
        throw new UnsupportedOperationException();
    }

}
