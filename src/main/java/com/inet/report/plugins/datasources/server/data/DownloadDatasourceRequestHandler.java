package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

/**
 * Request data for downloading datasources
 */
@JsonData
public class DownloadDatasourceRequestHandler
{

  /**
   * The field is singular while the accessors are plural; JSON property naming depends on how the
   * serializer maps them.
   */
  private List<GUID> datasourceId;

  /**
   * @return the IDs of the data sources
   */
  @SuppressWarnings("unused")
  public List<GUID> getDatasourceIDs()
  {
    return datasourceId;
  }

  /**
   * @param datasourceId IDs of the datasources
   */
  @SuppressWarnings("unused")
  public void setDatasourceIDs( List<GUID> datasourceId )
  {
    this.datasourceId = datasourceId;
  }

}
