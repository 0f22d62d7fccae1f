package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Data structure representing the response of a request to get available catalogs for a datasource.
 */
@JsonData
public class GetCatalogsResponseData
{

  /**
   * Kept by reference; callers changing the list change the response.
   */
  private final List<LocalizedKey> catalogs;

  /**
   * Creates a new instance
   * 
   * @param catalogs The list of available catalogs.
   */
  public GetCatalogsResponseData( List<LocalizedKey> catalogs )
  {
    this.catalogs = catalogs;
  }

  /**
   * @return The list of available catalogs.
   */
  public List<LocalizedKey> getCatalogs()
  {
    return catalogs;
  }
}
