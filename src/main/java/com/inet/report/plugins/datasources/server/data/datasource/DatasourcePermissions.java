/*
 * Carries a single alias string, set once in the constructor, as a JSON data object.
 */
package com.inet.report.plugins.datasources.server.data.datasource;

import com.inet.annotations.JsonData;

@JsonData
public class DatasourcePermissions
{

  private String alias;

  public DatasourcePermissions( String alias )
  {
    this.alias = alias;
  }
}
