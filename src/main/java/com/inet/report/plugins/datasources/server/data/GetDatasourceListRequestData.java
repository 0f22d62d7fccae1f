package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;

/**
 * Request for the list of datasources, optionally filtered by a search string.
 */
@JsonData
public class GetDatasourceListRequestData
{

  /**
   * Filled from the request JSON; null or empty lists all datasources.
   */
  private String filterString;

  /**
   * Returns the search string the list is filtered with
   *
   * @return the filter string, can be null
   */
  public String getFilterString()
  {
    return filterString;
  }
}
