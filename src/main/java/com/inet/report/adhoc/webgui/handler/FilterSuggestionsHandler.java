/*
 * Suggests values for a filter on one column, matched case-insensitively against the text typed so
 * far. A throwaway table renderer and data view engine are built from the request properties.
 * Template data view defaults are asked first, and a non-null answer from them is final.
 * Otherwise, only JDBC-backed sources read the field's values from the database, keeping at most
 * 50 matches. Any failure is logged at debug level and yields an empty list instead of an error.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.FieldValueProvider;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.table.TableRenderer;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.data.GetFilterSuggestionsRequest;
import com.inet.report.adhoc.webgui.handler.data.GetFilterSuggestionsResponse;
import com.inet.report.database.DatabaseUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Handler for providing suggestions defined as a list of strings that the user is able to select when setting a filter value.
 *
 * @see GetFilterSuggestionsRequest
 */
public class FilterSuggestionsHandler extends ServiceMethod<GetFilterSuggestionsRequest, GetFilterSuggestionsResponse> {

    public GetFilterSuggestionsResponse getFilterSuggestions(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, GetFilterSuggestionsRequest request) throws IOException {
        try {
            Map<String, String> props = request.getProperties();
            String field = request.getFilterColumn();
            // The text is lowercased once here and every value is lowercased before comparing. An
            // empty text matches every value, and a null text throws and ends in the empty result.
            String filterText = request.getFilterText().toLowerCase();

            // A fresh GUID is made for each call because the definition only serves to build this
            // engine.
            AdHocDefinition definition = ComponentSettings.toServerModel(GUID.generateNew(), "table", props, false);
            TableRenderer renderer = new TableRenderer(definition.getProperties());
            Engine engine = DataViewManager.getInstance().createDataView(renderer, null).getEngine();

            // Check template defaults for suggestions
            TemplateDataViewDefaults defaults = renderer.getTemplateDataViewDefaults();
            if (defaults != null) {
                // A non-null list is returned even when it is empty; null means the template has
                // no suggestions and the database lookup is tried.
                List<LocalizedKey> suggestions = defaults.getFilterSuggestions(engine, field, filterText);
                if (suggestions != null) {
                    return new GetFilterSuggestionsResponse(suggestions);
                }
            }

            // no suggestions for non-JDBC datasources
            if (!DatabaseUtils.useJdbcDriver(engine.getDatabaseTables().getDatasource(0).getDataFactory())) {
                return new GetFilterSuggestionsResponse(List.of());
            }

            // Get default values for the field from the database
            DatabaseField databaseField = engine.getFields().getDatabaseField(field);
            // An unknown column name skips the lookup and falls through to the empty response.
            if (databaseField != null) {
                FieldValueProvider fieldValueProvider = new FieldValueProvider(databaseField, null, 0);

                List<LocalizedKey> list = new ArrayList<>();
                // The callback runs once per value, and the boolean it returns says whether to
                // continue; after the 50th match it returns false.
                fieldValueProvider.getDefaultValues(defaultValue -> {
                    Object value = defaultValue.getValue();
                    if (value != null) {
                        final String valueStr = value.toString();
                        // Example: the filter "ber" matches both "Berlin" and "Alberta".
                        if (valueStr.toLowerCase().contains(filterText)) {
                            // The value text serves as both key and label.
                            list.add(new LocalizedKey(valueStr, valueStr));
                        }
                    }
                    return list.size() < 50; // limit result to 50 entries
                });

                return new GetFilterSuggestionsResponse(list);
            }
        } catch (Throwable t) {
            // Debug level only, so a failing lookup stays quiet and the client simply sees no
            // suggestions.
            AdHocServerPlugin.LOGGER.debug(t);
        }
        return new GetFilterSuggestionsResponse(List.of());
    }

    @Override
    public String getMethodName() {
        return "adhoc.getfiltersuggestions";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public GetFilterSuggestionsResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, GetFilterSuggestionsRequest request) throws IOException {
        // Every call goes through getFilterSuggestions, so callers get its fallbacks and its empty
        // result on failure.
        return getFilterSuggestions(req, resp, request);
    }

}
