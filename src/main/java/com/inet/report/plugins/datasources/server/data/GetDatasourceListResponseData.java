package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Data of the Datasourcelist
 */
@JsonData
public class GetDatasourceListResponseData
{
  /**
   * Stored as passed; any ordering, such as with DatasourceListEntry.compare, must be done by the
   * caller.
   */
  private List<DatasourceListEntry> dataEntries;

  /**
   * constructor
   * 
   * @param newEntries the data-entries to add
   */
  public GetDatasourceListResponseData( final List<DatasourceListEntry> newEntries )
  {
    this.dataEntries = newEntries;
  }

  /**
   * @return the list entries of the datasources
   */
  public List<DatasourceListEntry> getDataEntries()
  {
    return this.dataEntries;
  }
}
