package com.inet.report.plugins.datasources.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourcesAsListResponseData;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Handles the request when a datasource gets saved.
 *
 */
public class SaveDatasourceHandler
        extends BaseServiceMethod<SaveOrValidateDatasourceRequestData, DatasourcesAsListResponseData> {

    /**
     * Chosen in saveDatasource from whether an id, a title and a DBMS type were sent; it decides
     * whether a new configuration is created and whether stylesheet defaults are applied.
     */
    private enum SaveMode {
        createAndFillWithDefaultsThenWithDiffs,  //New, duplicated or with a given title
        fillWithDefaultsThenWithDiffs, //If the Dbmstype is changed then reset the datasource to its defaults
        onlyFillWithDiffs //ONLY fills the diffs for example only changing tab components
    }

    @Override
    public String getMethodName() {
        return "save-datasource";
    }

    /**
     * Saves the datasource and returns the resulting GUIDs when finished.
     *
     * @param httpServletRequest request
     * @param httpServletResponse response
     * @param data request data
     * @return response data
     * @throws IOException casued by HttpServletResponse
     */
    public DatasourcesAsListResponseData saveDatasource(@Nonnull HttpServletRequest httpServletRequest,
                                                         @Nonnull HttpServletResponse httpServletResponse,
                                                         SaveOrValidateDatasourceRequestData data)
            throws IOException {
        // Save ConfigurationID for later in case of ID change on add.
        DatasourceData dsData = data.getDatasourceData();
        GUID datasourceId = dsData.getDatasourceId();
        DataSourceConfiguration sourceConfig = null;
        DataSourceConfiguration targetConfig = null;
        SaveMode createMode = null;
        DriverStyleSheet newStylesheet;
        String title;
        String dbmsType = dsData.getDBMSUUID();
        // A duplicate is first stored as a new scope-7 copy under the source's name; the id then
        // switches to the copy, so the branch below edits the copy and not the source.
        if (data.isDuplicationRequest()) {
            sourceConfig = DataSourceConfigurationManager.getDataSource(data.getSourceDatasourceId());
            checkConfigurationExists(sourceConfig);
            targetConfig = DataSourceConfigurationManager.createDataSourceConfiguration( sourceConfig.getConfigurationName(), 7 );
            targetConfig.addProperties(sourceConfig.getProperties());
            targetConfig.save();
            datasourceId = targetConfig.getUID();
        }

        // A duplication always takes this branch, even though the request data carries no id of
        // its own.
        if (dsData.hasGUID() || data.isDuplicationRequest()) {//Existing datasources could either be saved to reset it or completely overwritten.
            //Search by ID
            targetConfig = DataSourceConfigurationManager.getDataSource(datasourceId);
            checkConfigurationExists(targetConfig);

            if(dbmsType != null) {
                //If DBMS given (changed) load the stylesheet based on the dbms
                newStylesheet = DatasourceStyleSheetUtils.findStyleSheet(GUID.valueOf(dbmsType));
            } else {
                //Load the stylsheet with the previously used DBMS
                newStylesheet = DatasourceStyleSheetUtils.getStyleSheet(targetConfig);
            }
            //Does the data have a title
            title = dsData.getTitle();
            if(title != null) {
                // A title of only whitespace is rejected, while a missing title means "keep the
                // current name".
                if(title.trim().length() == 0) {
                    throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.action.save.titlemissing"));
                }
                //If it has -> Create a new and copy the old
                createMode = SaveMode.createAndFillWithDefaultsThenWithDiffs;
            } else if(dbmsType != null) {//No title specified but a DBMS
                //Then just reset it
                createMode = SaveMode.fillWithDefaultsThenWithDiffs;
            } else {//So it wasn't changed the dbms and didn't provide a name so just change the rest
                // Neither title nor DBMS type given: existing values stay and only the diffs are
                // applied.
                createMode = SaveMode.onlyFillWithDiffs;
            }

        } else {//So no DataSourceID -> Create a new ds
            title = dsData.getTitle();
            checkTitlePresent(title);
            checkDbmsPresent(dbmsType);
            newStylesheet = DatasourceStyleSheetUtils.findStyleSheet(GUID.valueOf(dbmsType));
            createMode = SaveMode.createAndFillWithDefaultsThenWithDiffs;
        }

        if (createMode == SaveMode.createAndFillWithDefaultsThenWithDiffs) {
            // Renaming creates a configuration with a new UID, copies the old properties over and
            // removes the old one, so the returned id differs from the one sent.
            DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(title, 7);
            if(targetConfig != null) {//So it's loaded (not new)
                dataSourceConfiguration.addProperties(targetConfig.getProperties());
                //Delete the old one (since new ID will be created
                DataSourceConfigurationManager.removeDatasourceConfiguration(targetConfig);
            }
            targetConfig = dataSourceConfiguration;
        }

        // Every path either found a configuration or created one; a null here would mean a mode
        // was missed.
        Objects.requireNonNull(targetConfig);

        //Clean the left over data in case it's an update (new datasources are empty here)
        dsData.cleanLeftOverData(targetConfig);

        if(dbmsType != null) {
            // Defaults are applied only when the DBMS type changed or the datasource is new, and
            // before the diffs so the sent values override them.
            if(createMode != SaveMode.onlyFillWithDiffs) {
                if(newStylesheet != null) {
                    //Add the default values (custom values are going to be added by the diffs if any)
                    targetConfig.putStylesheetDefaultValues(newStylesheet);
                }
                targetConfig.addProperty("datasourceInternalDbms", dbmsType);
            }
        }

        //Add each of the given diffs
        dsData.addDiffsData(targetConfig, newStylesheet);


        Set<GUID> permissions = dsData.getPermissions();
        // Sent permissions replace the existing ones. With none sent, only a brand-new datasource
        // gets the all-users group; an existing or duplicated one keeps its groups.
        if (permissions != null) {
            targetConfig.setAllowedUserGroups(permissions);
        } else if (datasourceId == null) {
            Set<GUID> allusers = new HashSet<>();
            allusers.add(UsersAndGroups.GROUPID_ALLUSERS);
            targetConfig.setAllowedUserGroups(allusers);
        }
        // Saved once after all changes; the response holds just the resulting UID.
        targetConfig.save();

        return new DatasourcesAsListResponseData(
                Arrays.asList(targetConfig.getUID()));
    }

    private void checkConfigurationExists(DataSourceConfiguration targetConfig) throws ClientMessageException {
        if (targetConfig == null) {
            throw new ClientMessageException(DatasourcesServerPlugin.MSG
                    .getMsg("datasources.action.save.datasourcedeleted"));
        }
    }

    private void checkDbmsPresent(String dbmsType) throws ClientMessageException {
        if (dbmsType == null) {
            throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.action.save.dbmsmissing"));
        }
    }

    private void checkTitlePresent(String title) throws ClientMessageException {
        if (title == null || title.trim().length() == 0) {
            throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.action.save.titlemissing"));
        }
    }

    @Override
    public DatasourcesAsListResponseData invoke(@Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, SaveOrValidateDatasourceRequestData data)
            throws IOException {
        return saveDatasource(httpServletRequest, httpServletResponse, data);
    }

}
