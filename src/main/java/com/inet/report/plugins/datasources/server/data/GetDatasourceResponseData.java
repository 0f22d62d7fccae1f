package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data of an datasource for one Datasource
 */
@JsonData
public class GetDatasourceResponseData
{

  private GUID uuid;

  private String title;

  /**
   * LinkedHashMap keeps categories in insertion order, and the LinkedList values keep settings in
   * the order they were added.
   */
  private Map<String, List<DatasourceValueHolder>> data = new LinkedHashMap<>();

  private Map<String, String> localization = new HashMap<>();

  private Boolean readonly;

  /**
   * Constructor
   * 
   * @param ds the datasource
   * @param title the title
   */
  public GetDatasourceResponseData( final DataSourceConfiguration ds,
                                    final String title )
  {
    this.uuid = ds.getUID();
    this.readonly = DatasourcesServerPlugin.isRestricted( ds );
    this.title = title;
  }

  /**
   * Adds the localization, using the default localization if the display name is missing
   * 
   * @param entry the entry to translate
   */
  public void addLocalization( LocalizedKey entry )
  {
    // Fills in a missing or empty display name from the config messages before storing it; this
    // changes the passed entry itself.
    if( entry.getDisplayName() == null || entry.getDisplayName().length() == 0 )
    {
      entry.setLabel( DatasourcesServerPlugin.CONFIG_MSG.getMsg( entry.getKey() ) );
    }
    // A repeated key overwrites the earlier localization. Assumes getMsg gave a non-null label,
    // otherwise trim() throws.
    localization.put( entry.getKey(), entry.getDisplayName().trim() );
  }

  /**
   * Adds the value to the "data"
   * 
   * @param categoryKey the category
   * @param value a value holder
   */
  public void addDatasourceSetting( @Nonnull String categoryKey,
                                    @Nullable DatasourceValueHolder value )
  {
    // A null value is ignored, so no empty category is created for it.
    if( value == null )
    {
      return;
    }
    data.computeIfAbsent( categoryKey, k -> new LinkedList<>() ).add( value );
  }

  /**
   * @return the uuid
   */
  public GUID getUuid()
  {
    return uuid;
  }

  /**
   * @return if readonly
   */
  public Boolean getReadonly()
  {
    return readonly;
  }

  /**
   * @return the datasettings
   */
  public Map<String, List<DatasourceValueHolder>> getData()
  {
    return data;
  }

  /**
   * @return the localization
   */
  public Map<String, String> getLocalization()
  {
    return localization;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return title;
  }
}
