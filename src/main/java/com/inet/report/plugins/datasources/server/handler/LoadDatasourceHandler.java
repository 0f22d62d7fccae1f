/*
 * Handles a datasource load: it looks up a stored datasource configuration by the id in the
 * request, picks the driver stylesheet that matches it, and builds a response of grouped settings
 * with their localized labels. invoke forwards to loadDatasource, which resolves the configuration
 * and stylesheet and hands both to the static buildResponse. buildResponse adds basic title and
 * DBMS entries, then a setting for every stylesheet property, then custom properties when the
 * default driver is in use, and finally a permissions group if several conditions hold.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceResponseData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service method that is used to build the response data when a datasource is loaded.
 *
 */
public class LoadDatasourceHandler extends BaseServiceMethod<DatasourceRequestData, GetDatasourceResponseData> {

    @Override
    public String getMethodName() {
        return "load-datasource";
    }

    /**
     * Loads the datasource based on the passed id and returns GetDatasourceResponseData when finished.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param data request data
     * @return response data
     * @throws IOException casued by HttpServletResponse
     */
    public GetDatasourceResponseData loadDatasource( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                     DatasourceRequestData data ) throws IOException {
        DataSourceConfiguration dataSource = DataSourceConfigurationManager.getDataSource(data.getDatasourceId());
        // An unknown id ends the request here with a client-facing message, so buildResponse is
        // never reached with a null configuration.
        if (dataSource == null) {
            throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.missing"));
        }
        // The factory is obtained for the request's locale, so group and property display names
        // added below come out in that locale.
        DriverStyleSheetFactory instance = DriverStyleSheetFactory.getInstance(request.getLocale());
        DriverStyleSheet styleSheet = instance.getDriverStylesheetByDataSourceConfiguration(dataSource);
        // When no stylesheet matches the configuration, the default stylesheet is used;
        // buildResponse dereferences styleSheet right away and needs it to be non-null.
        if (styleSheet == null) {
            styleSheet = instance.getDefaultDriverStyleSheet();
        }
        return buildResponse(dataSource, instance, styleSheet);
    }

    /**
     * Uses the provided args to build a ready-to-send GetDatasourceResponseData object.
     *
     * @param dataSource source datasource configuration
     * @param instance Instance of DriverStyleSheetFactory
     * @param styleSheet Current stylesheet
     * @return ready-to-send object
     */
    public static GetDatasourceResponseData buildResponse( DataSourceConfiguration dataSource,
                                                           DriverStyleSheetFactory instance, DriverStyleSheet styleSheet ) {
        GetDatasourceResponseData response = new GetDatasourceResponseData(dataSource, dataSource.getConfigurationName());
        // The title and DBMS-type holders go into the basic group together with their labels,
        // before any stylesheet property is processed.
        response.addDatasourceSetting("driver.group.basic", DatasourceValueHolder.titleHolder(dataSource));
        response.addLocalization(new LocalizedKey("datasourceInternalTitle", DatasourcesServerPlugin.CONFIG_MSG.getMsg("datasourceInternalTitle")));
        response.addDatasourceSetting("driver.group.basic",
                DatasourceValueHolder.dbmsTypeHolder(styleSheet, instance));
        response.addLocalization(new LocalizedKey("datasourceInternalDbms",
                DatasourcesServerPlugin.CONFIG_MSG.getMsg("datasourceInternalDbms")));

        // Properties are visited by index from 0 to getPropertyCount() minus 1, and each one
        // becomes a setting under its own group id, so one group can collect several properties.
        for (int i=0;i<styleSheet.getPropertyCount();++i) {
            DriverProperty driverProperty = styleSheet.getDriverProperty(i);
            String id = driverProperty.getGroup();
            // Properties of type 9 still get a setting, but neither their group nor their name
            // gets a localized label.
            if (driverProperty.getType() != 9) {
                response.addLocalization(new LocalizedKey(id,driverProperty.getGroupDisplayName()));
                response.addLocalization(new LocalizedKey(driverProperty.getName(),driverProperty.getDisplayName()));
            }
            response.addDatasourceSetting(id, DatasourceValueHolder.from(dataSource, driverProperty));
        }

        // This is an exact, case-sensitive match on the stylesheet's display name, so only the
        // stylesheet named "DefaultDriver" lists the configuration's free-form properties.
        if (styleSheet.getDisplayName().equals("DefaultDriver")) {

            // Unspecified custom properties if default driver.
            List<String> customProperties = new ArrayList<>(Arrays.asList(dataSource.getDriverSpecificProperties()));

            // customProperties is a resizable copy, because a list from Arrays.asList alone is
            // fixed-size and would throw on removal.
            DatasourceStyleSheetUtils.removeInternalKeys(customProperties);
            response.addLocalization(new LocalizedKey("driver.group.custom", DatasourcesServerPlugin.CONFIG_MSG.getMsg("driver.group.custom")));
            // Every key left after the internal keys are removed becomes its own custom setting.
            // The empty-key holder added after the loop follows them.
            for (String key : customProperties) {
                response.addDatasourceSetting("driver.group.custom", DatasourceValueHolder.customHolder(dataSource, key));
            }
            // add empty value holder
            response.addDatasourceSetting("driver.group.custom", DatasourceValueHolder.customHolder(dataSource, ""));
        }

        // The conditions are checked left to right and stop at the first false one. The
        // permissions group is added only if the plugin is loaded, the caller has manager access,
        // the datasource is not restricted, and its scope is 7 or 0.
        if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
                && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)
                && !DatasourcesServerPlugin.isRestricted(dataSource)
                && (dataSource.getScope() == 7
                    || dataSource.getScope() == 0)) {
            response.addLocalization(new LocalizedKey("driver.group.permissions", DatasourcesServerPlugin.CONFIG_MSG.getMsg("driver.group.permissions")));
            response.addDatasourceSetting("driver.group.permissions", DatasourceValueHolder.permissionsHolder(dataSource));
        }
        return response;
    }

    @Override
    public GetDatasourceResponseData invoke(@Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, DatasourceRequestData id)
            throws IOException {
        // invoke ignores nothing of its own and passes all three arguments straight to
        // loadDatasource.
        return loadDatasource(httpServletRequest, httpServletResponse, (DatasourceRequestData) id);
    }

}
