package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data structure representing a request to change a datasource to a different DBMS.
 */
@JsonData
public class ChangeDBMSDatasourceRequestData extends DatasourceRequestData
{

  /**
   * Null unless the request sends it; no check is done here.
   */
  private GUID driverStyle;
  /**
   * Has no setter, so it is filled only through JSON deserialization of the request body.
   */
  private String currentTitle;

  /**
   * @return The driver style that should be made the new DBMS.
   */
  public GUID getDriverStyle()
  {
    return driverStyle;
  }

  /**
   * @param uuid The driver style that should be made the new DBMS.
   */
  @SuppressWarnings("unused")
  public void setDriverStyle( final GUID uuid )
  {
    driverStyle= uuid;
  }

  /**
   * @return the title of the old data source
   */
  public String getCurrentTitle()
  {
    return currentTitle;
  }
}
