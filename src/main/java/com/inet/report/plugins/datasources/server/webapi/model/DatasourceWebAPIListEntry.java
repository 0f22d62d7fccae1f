/*
 * Copies a datasource list entry's alias, id and type into the smaller JSON model used for web API
 * lists.
 */
package com.inet.report.plugins.datasources.server.webapi.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonData
@Schema( description = "Basic information about a datasource in a list" )
public class DatasourceWebAPIListEntry {

  @Schema( description = "The type of the datasource" )
  private String type;

  @Schema( description = "The alias name of the datasource" )
  private String alias;

  @Schema( description = "The unique identifier of the datasource" )
  private GUID uuid;

  /**
   * data must not be null, because its getters are called without a check.
   */
  public static DatasourceWebAPIListEntry from(DatasourceListEntry data) {
    DatasourceWebAPIListEntry entry = new DatasourceWebAPIListEntry();
    entry.alias = data.getAlias();
    entry.uuid = data.getUuid();
    entry.type = data.getType();
    return entry;
  }
}
