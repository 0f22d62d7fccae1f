package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request data referencing a single datasource by its GUID
 */

@JsonData
public class DatasourceRequestData
{
  private GUID datasourceId;

  /**
   * @return the guid of the requested data
   */
  public GUID getDatasourceId()
  {
    return datasourceId;
  }

  /**
   * @param datasourceId the guid of the datasource
   */
  public void setDatasourceId( GUID datasourceId )
  {
    this.datasourceId = datasourceId;
  }

  /**
   * @return true if the request has a valid GUID
   */
  public boolean hasGUID()
  {
    // Checks only for null; it does not check that the GUID refers to an existing datasource.
    return this.datasourceId != null;
  }

}
