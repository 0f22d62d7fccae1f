package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;

/**
 * Request for filtering the searchRequest of datasources
 *
 */
@JsonData
public class DatasourceSearchRequestData
{

  /**
   * No setter; filled only from the request JSON and may be null.
   */
  private String filterString;

  /**
   * Returns the filterString used to filter the datasource
   * 
   * @return the filter string
   */
  public String getFilterString()
  {
    return filterString;
  }
}
