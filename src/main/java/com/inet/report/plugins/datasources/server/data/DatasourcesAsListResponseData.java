package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

/**
 * Returns a list of available datasources
 */
@JsonData
public class DatasourcesAsListResponseData
{
  /**
   * Wrapped in an object because a bare list cannot be the JSON root. The list is kept by
   * reference, not copied.
   */
  private final List<GUID> datasources;

  /**
   * A simple object of List<GUID>, because the list can not get the object as root of the JSON output
   * 
   * @param datasources all available datasources as GUID
   */
  public DatasourcesAsListResponseData( List<GUID> datasources )
  {
    this.datasources = datasources;
  }

  /**
   * @return the datasources as guid
   * @noreference
   */
  public List<GUID> getDatasources()
  {
    return datasources;
  }
}
