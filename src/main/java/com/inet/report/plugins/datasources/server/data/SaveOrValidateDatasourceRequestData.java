package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;

/**
 * Received by the /save and /validate endpoints: new datasource data (`data` field) and uuid of the datasource that is
 * currently being saved. The uuid equals the uuid in `data` iff the datasource isn't being duplicated
 * 
 * @noinspection UnusedDeclaration
 */
@JsonData
public class SaveOrValidateDatasourceRequestData
{

  /**
   * Null means a new datasource is being saved. Equal to the data's id means it is saved in place.
   * A different id means it is a duplication.
   */
  private GUID sourceDatasourceId;

  private DatasourceData data;

  /**
   * @return a sourceDatasourceId NULL will be send if the datasource will create to save
   * @see #hasGUID()
   */
  public GUID getSourceDatasourceId()
  {
    return sourceDatasourceId;
  }

  /**
   * @param source Datasource used to load
   */
  public void setSourceDatasourceId( final GUID source )
  {
    this.sourceDatasourceId = source;
  }

  /**
   * @return true if the request has a valid GUID
   */
  public boolean hasGUID()
  {
    return this.sourceDatasourceId != null;
  }

  /**
   * @return datasource data
   */
  public DatasourceData getDatasourceData()
  {
    return data;
  }

  /**
   * @param data New datasource data
   */
  public void setDatasourceData( final DatasourceData data )
  {
    this.data = data;
  }

  /**
   * Whether the save request is a duplication request. Send only if the new datasource is being duplicated. If the
   * current datasource is being saved, `sourceDatasourceId` should be equal to the data's datasource id.
   * 
   * @return whether the save request is a duplication request
   */
  public boolean isDuplicationRequest()
  {
    // Throws NullPointerException if a source id is set but data is null.
    return this.getSourceDatasourceId() != null && !this.getSourceDatasourceId().equals( data.getDatasourceId() );
  }
}
