package com.inet.report.plugins.datasources.server.data.datasource;

import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.DatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.permissions.PermissionMembers;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class DatasourceData extends DatasourceRequestData
{

  private Map<String, String> data = new HashMap<>();

  /**
   * Returns a temporary {@link DataSourceConfiguration} using the data from the {@link DatasourceData} object and based on the respective {@link DriverStyleSheet}.
   * <ul>
   * <li>If {@link DatasourceValueHolder#DATASOURCE_INTERNAL_DBMS} is <em>not</em> provided by the {@link DatasourceData} object, the StyleSheet of the existing or source configuration is used.</li>
   * <li>If no existing or source configuration is present, a new configuration named "Data" is created.</li>
   * <li>Sets all data from the {@link DatasourceData} object {@link #data} to the config, either as direct values or as resolved {@link DriverStyleSheet}s properties.</li>
   * </ul>
   *
   * @param sourceDatasourceConfiguration the id of the {@link DataSourceConfiguration} to copy.
   * @return a new temporary {@link DataSourceConfiguration} object based on the fields of this {@link DatasourceData} object.</br>
   *         <em>Null</em> if no configuration exists with the id of this request and none was found for the given source id.
   *
   */
  public DataSourceConfiguration asTempDatasourceConfiguration( GUID sourceDatasourceConfiguration )
  {
    // The style sheet factory is chosen for the calling thread's client locale, so style sheets
    // and their labels follow the request's language.
    DriverStyleSheetFactory dssf = DriverStyleSheetFactory.getInstance( ClientLocale.getThreadLocale() );
    DataSourceConfiguration existingDSC = DataSourceConfigurationManager.getDataSource( getDatasourceId() );

    // The source id is only consulted when no configuration exists under this request's own id. An
    // existing configuration always takes precedence over the copy source.
    if( existingDSC == null && sourceDatasourceConfiguration!= null)
    {
      existingDSC = DataSourceConfigurationManager.getDataSource( sourceDatasourceConfiguration );
      if( existingDSC == null )
      {
        // A source id was given but nothing is stored under it, so there is nothing to copy from.
        return null;
      }
    }
    // The result is a fresh configuration that is never the stored one. Without an existing or
    // source configuration it is named "Data".
    DataSourceConfiguration tempDSC = DataSourceConfigurationManager.createDataSourceConfiguration( existingDSC == null ? "Data" : existingDSC.getConfigurationName(), 0 );
    DriverStyleSheet dsss = null;
    if( existingDSC != null )
    {
      dsss = dssf.getDriverStylesheetByDataSourceConfiguration( existingDSC );
      if( dsss != null )
      {
        //we set the defaultvalues to have the type defines from source and not now overriden by the default type of the properties
        tempDSC.putStylesheetDefaultValues( dsss );
      }
      // Properties of the existing or source configuration are copied first, so that values sent
      // in the request override them afterwards in addDiffsData.
      tempDSC.addProperties( existingDSC.getProperties() );
      tempDSC.setUID( existingDSC.getUID() );
    }

    String stylesheetGUID = data.get( DatasourceValueHolder.DATASOURCE_INTERNAL_DBMS );
    if( stylesheetGUID != null )
    {
      // A DBMS chosen in the request replaces the style sheet of the existing configuration. That
      // style sheet then also decides which properties get URL_AUTH password handling.
      dsss = DatasourceStyleSheetUtils.findStyleSheet( GUID.valueOf( stylesheetGUID ) );
      if( dsss != null )
      {
        tempDSC = DatasourceStyleSheetUtils.copyWithStyleSheet( tempDSC, dssf, dsss );
      }
    }

    // The order matters. Request values are added before the null-valued keys are removed, so a
    // key sent as null ends up absent even if the source configuration had it.
    addDiffsData( tempDSC, dsss );

    //removes all the properties whose value in the data of this request is null
    cleanLeftOverData( tempDSC );

    return tempDSC;
  }

  /**
   * The map is stored as given, without a copy, so later changes to it are visible here.
   */
  public void setData( Map<String, String> data )
  {
    this.data = data;
  }

  /**
   * Will add the data to the given {@link DataSourceConfiguration}, except the internal data. <br>
   * For a data entry of a {@link DriverProperty} with type {@link DatasourceValueType#URL_AUTH URL_AUTH}, a password
   * that can not be decoded is encoded before it is added.
   *
   * @param dsc The given {@link DataSourceConfiguration}
   * @param driverStyleSheet the {@link DriverStyleSheet} relevant for the url_auth password encoding.
   */
  public void addDiffsData( @Nonnull DataSourceConfiguration dsc, DriverStyleSheet driverStyleSheet )
  {
    for( Entry<String, String> entry : data.entrySet() )
    {
      String key = entry.getKey();
      String value = entry.getValue();
      // Null values are skipped here. cleanLeftOverData removes those keys instead.
      if( value != null && !DatasourceValueHolder.DATASOURCE_INTERNAL_KEYS.contains( key ) )
      {
        if( driverStyleSheet != null )
        {
          for( int i = 0; i < driverStyleSheet.getPropertyCount(); i++ )
          {
            DriverProperty driverProperty = driverStyleSheet.getDriverProperty( i );
            // 10 is the type code of URL_AUTH properties
            if( driverProperty.getType() == 10 && driverProperty.getName().equals( key ) )
            {
              Json json = new Json();
              // The URL_AUTH value is expected to be a JSON object. The password is read from its
              // "password" entry.
              HashMap<String, String> o = json.fromJson( value, HashMap.class );
              String password = o.get( "password" );
              if( password != null )
              {
                try
                {
                  // A password that decodes without an exception counts as already encoded and is
                  // kept unchanged. This prevents encoding the same password twice.
                  Encryption.decodePassword( password );
                }
                catch( Exception e )
                {
                  //password is not encoded, encode it
                  try
                  {
                    o.put( "password", Encryption.encodePassword( password ) );
                  }
                  catch( IOException ioException )
                  {
                    // The IOException is rethrown without being declared.
                    ErrorCode.throwAny( ioException );
                  }
                  // The value is rewritten only when the password was re-encoded. Otherwise the
                  // original string is stored as sent.
                  value = json.toJson( o );
                }
              }
              break;
            }
          }
        }
        dsc.addProperty( key, value );
      }
    }
  }

  /**
   * removes all the properties whose value in the data structure of this request is null
   *
   * @param dsc the configuration to remove the properties from
   */
  public void cleanLeftOverData( DataSourceConfiguration dsc )
  {
    // Keys whose value is null in the request are removed from the configuration. Keys missing
    // from the request are kept.
    dsc.removeProperties(
                          data.entrySet().stream()
                              .filter( es -> es.getValue() == null )
                              .map( Entry::getKey )
                              .collect( Collectors.toSet() ) );
  }

  public @Nullable String getTitle()
  {
    return data.get( DatasourceValueHolder.DATASOURCE_INTERNAL_TITLE );
  }

  public @Nullable String getDBMSUUID()
  {
    return data.get( DatasourceValueHolder.DATASOURCE_INTERNAL_DBMS );
  }

  /**
   * Returns the permission members contained in the datasource data,
   * or null if no or empty permissions were included in the request.
   *
   * @return the set of member GUIDs, or null if not present
   */
  public @Nullable Set<GUID> getPermissions()
  {
    String json = data.get( DatasourceValueHolder.DATASOURCE_INTERNAL_PERMISSIONS );
    // Both a missing value and an empty string are reported as "no permissions".
    if( json == null || json.isEmpty() )
    {
      return null;
    }

    return PermissionMembers.parseMemberGuids( json );
  }

}
