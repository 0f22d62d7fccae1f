package com.inet.report.plugins.datasources.server.utils;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class DatasourceStyleSheetUtils {

    /**
     * Calculates the ID for one stylesheet. The hashcode is calculated from the displayname, the classname and the url
     * as this should be unique enough.
     *
     * @param stylesheet the stylesheet to get the ID for
     * @return the GUID as the ID of the stylesheet
     */
    public static GUID getStyleSheetGuid(DriverStyleSheet stylesheet) {
        // The ID depends only on display name, driver class name and URL; two stylesheets with
        // equal values, or an equal string hash, get the same GUID.
        return GUID.generateFor(
                (stylesheet.getDisplayName() + stylesheet.getDriverClassName() + stylesheet.getUrl()).hashCode());
    }

    /**
     * Tries to get the best fit stylesheet for the data source configuration.<br>
     * This method simply hides the details of getting the DriverStylesheetFactory from the current thread and calling it to get all stylesheets.
     *
     * @param configuration the configuration to get the stylesheet for
     * @return the stylesheet for the configuration
     */
    public static @Nullable DriverStyleSheet getStyleSheet(DataSourceConfiguration configuration) {
        return DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale()).getDriverStylesheetByDataSourceConfiguration(configuration);
    }

    /**
     * Search the stylesheet which belongs to the guid.
     *
     * @param guid the id to search for
     * @return the real stylesheet, if any, or null if no stylesheet with the given id was found
     */
    public static @Nullable DriverStyleSheet findStyleSheet(GUID guid) {
        return findStyleSheet(guid, DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale()));
    }

    /**
     * Search the stylesheet which belongs to the guid.<br>
     * This method exists for a constant call to the factory, to avoid creating the factory multiple times.
     *
     * @param guid the id to search for
     * @param factory the factory to search all available stylesheets in
     * @return the real stylesheet, if any, or null if no stylesheet with the given id was found
     */
    public static @Nullable DriverStyleSheet findStyleSheet(GUID guid, DriverStyleSheetFactory factory) {
        // Linear scan recomputing the GUID of every stylesheet; the first match wins if two share
        // an ID.
        for (DriverStyleSheet stylesheet : factory.getDriverStyleSheets()) {
            if (getStyleSheetGuid(stylesheet).equals(guid)) {
                return stylesheet;
            }
        }

        return null;
    }

    /**
     * Copies a datasource object and replaces the stylesheet of the configuration with the new stylesheet. Properties which have the same value as the default value of the old stylesheet will be removed instead of copied.
     *
     * @param oldConfiguration the configuration to copy
     * @param styleSheetFactory the factory for the default values
     * @param newStyleSheet the new stylesheet without the old default values
     * @return a copy of the given object with the new stylesheet
     */
    public static DataSourceConfiguration copyWithStyleSheet(DataSourceConfiguration oldConfiguration, DriverStyleSheetFactory styleSheetFactory, DriverStyleSheet newStyleSheet) {
        DriverStyleSheet oldStyleSheet = styleSheetFactory.getDriverStylesheetByDataSourceConfiguration(oldConfiguration);
        // Falls back to the factory default stylesheet when none fits the old configuration.
        if (oldStyleSheet == null) {
            oldStyleSheet = styleSheetFactory.getDefaultDriverStyleSheet();
        }
        // Returns the same object, not a copy, when no old stylesheet exists or the stylesheet
        // does not change.
        if (oldStyleSheet == null || newStyleSheet.equals(oldStyleSheet)) {
            return oldConfiguration;
        }

        // The copy keeps the configuration name and UID; new stylesheet defaults are written first so the
        // copied differing values below override them.
        DataSourceConfiguration newConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(oldConfiguration.getConfigurationName(), 0);
        newConfiguration.setUID(oldConfiguration.getUID());

        // new stylesheet can always be added
        newConfiguration.putStylesheetDefaultValues(newStyleSheet);


        for (int i = 0; i < oldStyleSheet.getPropertyCount(); i++) {
            DriverProperty propertiy = oldStyleSheet.getDriverProperty(i);
            String value = oldConfiguration.getProperty(propertiy.getName());
            // Values equal to the old stylesheet default are left out so the new stylesheet
            // defaults apply instead; a property missing in the old configuration is left out as
            // well.
            if (value != null && !value.equals(propertiy.getDefaultValue())) {
                newConfiguration.addProperty(propertiy.getName(), value);
            }
        }

        // Only for the stylesheet named "DefaultDriver" are the remaining driver specific
        // properties carried over, without the internal keys.
        if (newStyleSheet.getDisplayName().equals("DefaultDriver")) {
            List<String> keyList = new ArrayList<>(Arrays.asList(oldConfiguration.getDriverSpecificProperties()));
            removeInternalKeys(keyList);
            for (String key : keyList) {
                newConfiguration.addProperty(key, oldConfiguration.getProperty(key));
            }
        }

        return newConfiguration;
    }

	/**
	 * Removes in place from the given list the keys handled elsewhere, including credentials, URL
	 * and driver class names, so they are not copied as driver specific properties.
	 */
	public static void removeInternalKeys(List<String> keyList) {
		keyList.removeAll(DatasourceValueHolder.DATASOURCE_INTERNAL_KEYS);
        keyList.remove("databaseClassName");
        keyList.remove("driverClassName");
        keyList.remove("password");
        keyList.remove("savePassword");
        keyList.remove("url");
        keyList.remove("user");
        keyList.remove("catalog");
        keyList.remove("initSQL");
        keyList.remove("validationQuery");
        keyList.remove("datasource_catalog");
        keyList.remove("datasource_schema");
	}
}
