package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A model for an Ad Hoc component
 */
@JsonData
public class AdHocDefinition extends AbstractDefinition<RendererPropertyKey<?>>
{

  @Nonnull
  private GUID componentId;

  /**
   * Only for JSON deserialization; the empty extension name and null componentId are expected to
   * be overwritten by the parser.
   */
  @SuppressWarnings("unused")
  private AdHocDefinition()
  {
    super( "" );
  }

  /**
   * @param componentId   the GUID of the component. Used for all server-client communication.
   * @param extensionName the name of the extension as reported by the {@link AdHocRendererFactory} of this ad hoc component
   * @param properties    the properties as described in the {@link #getProperties()} section.
   */
  public AdHocDefinition( @Nonnull GUID componentId, @Nonnull String extensionName, @Nullable Map<RendererPropertyKey<?>,
          String> properties )
  {
    super( extensionName, properties );
    this.componentId = componentId;
  }

  /**
   * @return the GUID of the component. Used for all server-client communication.
   */
  @Nonnull
  public GUID getComponentId()
  {
    // A missing id yields a fresh GUID that is stored, so later calls on the same instance return
    // the same id.
    if( this.componentId == null )
    {
      this.componentId = GUID.generateNew();
    }

    return componentId;
  }
}
