package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

/**
 * Response data list entries for the search feature in combination with the default list services
 */
@JsonData
public class DatasourceSearchResponseData
{
  /**
   * Stored as given, with no copy; it is serialized as the "entries" field even though there is no
   * getter.
   */
  private ArrayList<SuggestedEntry> entries;

  /**
   * Creates the response data object containing suggested entries for the client
   * 
   * @param entries the suggested entries
   */
  public DatasourceSearchResponseData( ArrayList<SuggestedEntry> entries )
  {
    this.entries = entries;
  }

}
