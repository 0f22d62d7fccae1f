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
 * A renderer that will render a {@link DataView}.
 */
public interface DataViewRenderer
{

  /**
   * Render the view of the {@link DataViewRenderer}.
   *
   * @param theme the theme that should be used if this renderer supports a theme
   * @param progressListener to update the progress. Progress will be between 0 and 1.
   * @return the result from this renderer
   */
  @Nonnull
  default RenderResult render( @Nonnull AdHocTheme theme, @Nonnull Consumer<@Nonnull Double> progressListener )
  {
    // Builds a fresh view through the DataViewManager on every call, passing null as the second
    // argument, then hands it to the two-argument form; call that form directly to reuse an
    // existing view.
    return render( DataViewManager.getInstance().createView( this, null ), theme, progressListener );
  }

  /**
   * Render the view of the {@link DataViewRenderer}.
   *
   * @param view the data view to write from this renderer.
   * @param theme the theme that should be used if this renderer supports a theme
   * @param progressListener to update the progress. Progress will be between 0 and 1.
   * @return the result from this renderer
   */
  @Nonnull
  RenderResult render( @Nonnull DataView view, @Nonnull AdHocTheme theme, @Nonnull Consumer<@Nonnull Double> progressListener );

  /**
   * Create an {@link Engine} that is needed by the renderer.
   *
   * @param view the view that is needed by this renderer
   * @param theme the theme that should be used if this renderer supports a theme
   * @return an engine instance
   */
  @Nonnull
  Engine createEngine( @Nonnull DataView view, @Nonnull AdHocTheme theme );

  /**
   * @return the definition for the data of this renderer. This is needed by the rendering part of this renderer
   */
  @Nonnull
  DataViewDefinition getDataViewDefinition();

  /**
   * @return the filter the user has applied, might be null
   */
  @Nullable
  DataFilter getFilter();

  /**
   * Set the current index of the renderer in the renderer list of the factory.
   *
   * @param rendererIndex the new index of this renderer.
   */
  void setRendererIndex( int rendererIndex );
}
