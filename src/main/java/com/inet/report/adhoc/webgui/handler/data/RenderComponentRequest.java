package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

import java.util.Map;

/**
 * Request for data rendering.
 */
@JsonData
public class RenderComponentRequest
{
  private String clientId;
  private String theme;
  /**
   * When reloading, this is the last type the component used.
   */
  private String componentType;
  /**
   * For a new component this is an unused client-made ID; to reload an existing component it must
   * equal that component's ID.
   */
  private GUID componentId;
  /**
   * When reloading, these are the last known properties of the component.
   */
  private Map<String, String> properties;
  private ComponentComplexity complexity;
  /**
   * Caps the number of grouped elements loaded for the component.
   */
  private int limit;
  /**
   * True when more data is loaded after the first result or when report loading continues.
   */
  private boolean moreData;

  /*
   * Nothing to do here. Just for JSon deserialisation.
   */
  private RenderComponentRequest()
  {
  }

  /**
   * The clientId identify the different tasks on each client.
   * 
   * @return the clientId
   */
  public String getClientId()
  {
    return clientId;
  }

  /**
   * The theme for the data before rendering.
   * 
   * @return the theme id
   */
  public String getTheme() { return theme; }

  /**
   * A client generated component ID. For a new component the ID should be a client generated,
   * unused ID. To load data for an existing component the ID has to be the same as the ID of
   * that component.
   * 
   * @return the ID of the component
   */
  public GUID getComponentId()
  {
    return componentId;
  }

  /**
   * The type of components to render data for. To reload component data this value would be the
   * last known used component type of the existing component.
   * 
   * @return the type for component
   */
  public String getComponentType()
  {
    return componentType;
  }

  /**
   * The needed properties of the component needed to open it in the data source. To reload component data this value would be the
   * last known used properties of the existing component.
   * 
   * @return the property values of component
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * The complexity of the component to load. Depending on complexity the result, flags, labels etc. will
   * be different.
   * 
   * @return the complexity to load
   */
  public ComponentComplexity getComplexity()
  {
    return complexity;
  }

  /**
   * The maximum number of elements (grouped by) to load.
   *
   * @return the maximum of elements to group by
   */
  public int getLimit()
  {
    return limit;
  }

  /**
   * Indicate if more data is requested for loading data after the LoadMoreDataAction is invoked
   * or in case of continued report loading.
   *
   * @return true if moreData is requested
   */
  public boolean isMoreData() { return moreData; }
}
