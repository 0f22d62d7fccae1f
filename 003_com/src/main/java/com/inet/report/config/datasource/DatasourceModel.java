/*
 * Immutable holder of a data source's scope, name and driver, fixed by the constructor and only
 * read afterwards.
 */
package com.inet.report.config.datasource;

public class DatasourceModel
{

  /**
   * Any int is stored as given; it is not checked against the manager's scope constants.
   */
  private final int scope;

  private final String name;

  private final String driver;

  /**
   * Creates a new instance of DatasourceModel
   */
  public DatasourceModel( int scope, String name, String driver )
  {
    this.scope = scope;
    this.name = name;
    this.driver = driver;
  }

  public int getScope()
  {
    return scope;
  }

  public String getName()
  {
    return name;
  }

  public String getDriver()
  {
    return driver;
  }
}
