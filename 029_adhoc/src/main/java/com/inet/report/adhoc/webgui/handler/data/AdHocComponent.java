/*
 * Holds one report component as exchanged with the web UI: its id, its type name and its settings
 * as string pairs. The constructor stores the given map itself, and getProperties returns that
 * same map. Equality and hash code both use all three fields, so two components match only when
 * id, type and every property entry agree.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class AdHocComponent {

  @Nonnull
  private GUID componentId;

  @Nonnull
  private String componentType;

  @Nonnull
  private Map<String, String> properties;

  /**
   * No-argument constructor that leaves every field null; the public constructor is the only one
   * here that fills them.
   */
  private AdHocComponent()
  {
  }

  public AdHocComponent(@Nonnull GUID componentId, @Nonnull String componentType, @Nonnull Map<String, String> properties)
  {
    this.componentId = componentId;
    this.componentType = componentType;
    this.properties = properties;
  }

  @Nonnull
  public GUID getComponentId()
  {
    return componentId;
  }

  @Nonnull
  public String getComponentType()
  {
    return componentType;
  }

  @Nonnull
  public Map<String, String> getProperties()
  {
    return properties;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(componentId, componentType, properties);
  }

  @Override
  public boolean equals( @Nullable Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    // Exact class comparison rather than instanceof, so an instance of a subclass never equals a
    // plain AdHocComponent, even with equal fields.
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    AdHocComponent other = (AdHocComponent)obj;
    return Objects.equals(componentId, other.componentId) && Objects.equals(componentType, other.componentType) && Objects.equals(properties, other.properties);
  }

}
