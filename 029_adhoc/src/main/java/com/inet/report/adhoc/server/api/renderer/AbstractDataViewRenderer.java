package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.json.Json;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract implementation of {@link DataViewRenderer}.
 */
public abstract class AbstractDataViewRenderer implements DataViewRenderer
{

  @Nonnull
  private DataViewDefinition dataViewDefinition;

  private DataFilter filter;

  /**
   * Defaults to 0 until the factory calls setRendererIndex.
   */
  private int rendererIndex;

  /**
   * Create a new {@link AbstractDataViewRenderer} from a {@code Map} of properties.
   *
   * @param properties the properties that defines this renderer
   */
  protected AbstractDataViewRenderer( @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    // The data definition is required; it is parsed from JSON with Json.NULL_MAP before the filter
    // is read.
    this( new Json().fromJson( properties.get( AdHocRendererFactory.DATA_DEFINITION ), DataViewDefinition.class,
                               Json.NULL_MAP ) );
    String filterString = properties.get( AdHocRendererFactory.FILTER_DEFINITION );
    // The filter is optional; an absent entry leaves getFilter() returning null.
    filter = filterString != null ? new Json().fromJson( filterString, DataFilter.class,
                                                         Json.NULL_MAP ) : null;
  }

  /**
   * Create a new {@link AbstractDataViewRenderer} from a {@link DataViewDefinition}
   *
   * @param viewDefinition the data definition for this renderer
   */
  protected AbstractDataViewRenderer( @Nonnull DataViewDefinition viewDefinition )
  {
    this.dataViewDefinition = viewDefinition;
  }

  @Override
  @Nonnull
  public DataViewDefinition getDataViewDefinition()
  {
    return dataViewDefinition;
  }

  @Override
  @Nullable
  public DataFilter getFilter()
  {
    return filter;
  }

  /**
   * @return the current render index of this renderer
   */
  public int getRendererIndex()
  {
    return rendererIndex;
  }

  @Override
  public void setRendererIndex( int rendererIndex )
  {
    this.rendererIndex = rendererIndex;
  }
}
