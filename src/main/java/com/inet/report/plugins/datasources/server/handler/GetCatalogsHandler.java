/*
 * Lists the catalogs that a datasource's connection offers, using the values currently in the
 * editor rather than the stored ones. It builds a working configuration from one of three sources:
 * a copy of a source datasource, a temporary configuration from the request data, or a blank one.
 * On top of that it applies the selected driver's style sheet defaults and the edited differences,
 * then opens the connection through getCatalogs. Each raw catalog name becomes a LocalizedKey
 * whose key and label are the same, and every failure is turned into a ClientMessageException.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.GetCatalogsResponseData;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Gets the catalogs for the given datasource
 */
public class GetCatalogsHandler extends BaseServiceMethod<SaveOrValidateDatasourceRequestData, GetCatalogsResponseData> {

  public GetCatalogsResponseData process(@Nonnull HttpServletRequest req,
                                         @Nonnull HttpServletResponse resp,
                                         SaveOrValidateDatasourceRequestData validateRequestData) throws IOException {
    GUID datasourceId = validateRequestData.getDatasourceData().getDatasourceId();
    String driver = validateRequestData.getDatasourceData().getDBMSUUID();

    // Without a DBMS UUID in the request, no style sheet defaults are applied, and addDiffsData
    // receives null.
    DriverStyleSheet driverStyleSheet = null;
    if (driver != null) {
      driverStyleSheet = DatasourceStyleSheetUtils.findStyleSheet(GUID.valueOf(driver));
    }

    // Start from a blank configuration. A duplication request adds all properties of the source
    // datasource. Otherwise, when the edited data has its own id, a temporary configuration is
    // built from the request. A new datasource without an id keeps the blank one.
    DataSourceConfiguration ds = createConfiguration();
    if (validateRequestData.isDuplicationRequest()) {
      DataSourceConfiguration sourceDatasource =
          DataSourceConfigurationManager.getDataSource(validateRequestData.getSourceDatasourceId());
      ds.addProperties(sourceDatasource.getProperties());
    } else if (datasourceId != null) {
      ds = validateRequestData.getDatasourceData().asTempDatasourceConfiguration(validateRequestData.getSourceDatasourceId());
    }

    // Only the temporary configuration path can produce null here, and it is reported as a deleted
    // datasource.
    ensureNotDeleted(ds);
    if (driverStyleSheet != null) {
      ds.putStylesheetDefaultValues(driverStyleSheet);
    }
    // The edited values are applied last, so they win over both the style sheet defaults and any
    // copied properties.
    validateRequestData.getDatasourceData().addDiffsData(ds, driverStyleSheet);
    try {
      List<LocalizedKey> catalogs = new ArrayList<>();
      List<String> originalCatalogs = null;
      // If listing catalogs fails while a "database" property is set, a second attempt with that
      // property emptied is made. Its result is not used: a failure is attached to the first
      // exception as suppressed, and the first exception is always rethrown to the handlers below.
      try {
        originalCatalogs = ds.getCatalogs();
      } catch (Exception e) {
        // retry without the database property, the original error is reported
        if (!StringFunctions.isEmpty(ds.getProperty("database"))) {
          try {
            ds.addProperty("database", "");
            ds.getCatalogs();
          } catch (Exception e1) {
            e.addSuppressed(e1);
          }
        }
        throw e;
      }
      // For example, catalogs ["sales", "hr"] become two LocalizedKey entries ("sales","sales")
      // and ("hr","hr"). A null list gives an empty response.
      if (originalCatalogs != null) {
        catalogs.addAll(originalCatalogs.stream().map(rawKey -> new LocalizedKey(rawKey, rawKey)).collect(Collectors.toList()));
      }
      return new GetCatalogsResponseData(catalogs);
    } catch (InstantiationException ex) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.catalogs.error.instantiation"));
    } catch (SQLException ex) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.catalogs.error.sqlexception", ex.getLocalizedMessage()));
    } catch (IllegalAccessException ex) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.catalogs.error.accessexception"));
    } catch (ClassNotFoundException ex) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.catalogs.error.classnotfound", ex.getLocalizedMessage()));
    } catch (Exception ex) { // all other exceptions give a user friendly message
      // Any other exception, including runtime ones, is reduced to a user-friendly message, so the
      // client never gets a raw stack trace.
      throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(ex));
    }
  }

  /**
   * Creates the configuration
   * 
   * @return the configuration
   */
  protected DataSourceConfiguration createConfiguration() {
    return DataSourceConfigurationManager.createDataSourceConfiguration("", 0);
  }

  @Override
  public String getMethodName() {
    return "get-catalogs";
  }

  private void ensureNotDeleted(DataSourceConfiguration datasource) throws ClientMessageException {
    if (datasource == null) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.action.save.datasourcedeleted"));
    }
  }

  @Override
  public GetCatalogsResponseData invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       SaveOrValidateDatasourceRequestData data) throws IOException {
    return process(req, resp, data);
  }

}
