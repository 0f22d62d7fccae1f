/*
 * Describes one ad hoc component for the web GUI: a localized key and label, a location (body,
 * header or footer), an ordered list of setting groups, a map of default values and two flags. The
 * static helpers convert between the flat string map the UI edits and the renderer property map
 * held by an AdHocDefinition. They look up the renderer factory registered under the component
 * type name and leave conversion, and optional validation, to that factory. convertComponentType
 * carries grouping and data-field settings across when a component switches among table, chart and
 * crosstab.
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.AdHocEngines;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.chart.ChartType;
import com.inet.report.adhoc.server.renderer.chart.GroupingType;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Key and label come from LocalizedKey; the groups, default values and flags are filled in
 * afterwards through addGroup, addDefaultValue and the setters.
 */
@JsonData
public class ComponentSettings extends LocalizedKey
{

    /**
     * location of the added component
     */
    @InternalApi
    public enum ComponentLocation
    {
        /**
         * The default location, used by the constructors that take no location argument.
         */
        body,
        header,
        footer
    }

    /**
     * Groups are kept in the order addGroup was called; nothing in this class removes or reorders
     * them.
     */
    private final List<GroupControl> groups = new ArrayList<>();

    /**
     * A key added twice keeps only the last value, because addDefaultValue simply puts into this
     * map.
     */
    private Map<String, String> defaultValues = new HashMap<>();

    /**
     * Only changed through setExpandContent; false until then.
     */
    private boolean expandContent;

    /**
     * Only changed through setThemeChangeRequiredRendering; false until then.
     */
    private boolean themeChangeRequiredRendering;

    /**
     * Set once by the constructor chain; there is no setter.
     */
    private ComponentLocation location;


    /**
     * 
     * @param key
     */
    public ComponentSettings(@Nonnull String key)
    {
        // The label is AdHocEngines.localize(key), and the location falls through to body via the
        // two-argument constructor.
        this(key, AdHocEngines.localize(key));
    }

    /**
     * 
     * @param key
     * @param label
     */
    public ComponentSettings(@Nonnull String key, @Nonnull String label)
    {
        // Chains to the full constructor with the default location body.
        this(key, label, ComponentLocation.body);
    }

    /**
     * 
     * @param key
     * @param location
     */
    public ComponentSettings(@Nonnull String key, @Nonnull ComponentLocation location)
    {
        // Localizes the key for the label but keeps the caller's location.
        this(key, AdHocEngines.localize(key), location);
    }

    /**
     * 
     * @param key
     * @param label
     * @param location
     */
    public ComponentSettings(@Nonnull String key, @Nonnull String label, @Nonnull ComponentLocation location)
    {
        // All four constructors end here, so key, label and location are always set together.
        super(key, label);
        this.location = location;
    }

    public ComponentLocation getComponentLocation()
    {
        return location;
    }

    /**
     * @param expandContent the expandContent to set
     */
    public void setExpandContent( boolean expandContent )
    {
        this.expandContent = expandContent;
    }

    /**
     * @param themeChangeRequiredRendering the themeChangeRequiredRendering to set
     */
    public void setThemeChangeRequiredRendering( boolean themeChangeRequiredRendering )
    {
        this.themeChangeRequiredRendering = themeChangeRequiredRendering;
    }

    /**
     * Adds a new group
     * 
     * @param key
     * @return GroupControl
     */
    public @Nonnull GroupControl addGroup(@Nonnull String key)
    {
        // The group is appended after any earlier ones and returned so the caller can keep
        // configuring it.
        GroupControl gc = new GroupControl(key);
        groups.add(gc);
        return gc;
    }

    /**
     * Adds a new group
     * 
     * @param key
     * @param label
     * @return GroupControl
     */
    public @Nonnull GroupControl addGroup(@Nonnull String key, @Nullable String label)
    {
        // Same as the one-argument variant, but with an explicit label that may be null.
        GroupControl gc = new GroupControl(key, label);
        groups.add(gc);
        return gc;
    }

    /**
     * Adds a new default value
     * 
     * @param key
     * @param value
     */
    public void addDefaultValue(String key, String value)
    {
        // Overwrites any earlier value for the same key.
        defaultValues.put(key, value);
    }

    /**
     * @param guid 
     * @param componentType
     * @param uiModel
     * @param validate if the model should also be validate besides conversion
     * @return
     */
    public static @Nonnull AdHocDefinition toServerModel(@Nonnull GUID guid, @Nonnull String componentType,
                                                         @Nonnull Map<String, String> uiModel, boolean validate)
                                                                 throws ValidationException
    {
        // The factory is looked up by the component type name, the same name that toUiModel later
        // reads back as the definition's extension name.
        AdHocRendererFactory rendererFactory = ServerPluginManager.getInstance()
                .getSingleInstanceByName(AdHocRendererFactory.class, componentType, false);
        // Starts empty; the factory decides which renderer properties the UI values become.
        Map<RendererPropertyKey<?>, String> map = new HashMap<>();
        rendererFactory.convertUiModeltoServerModel(uiModel, map);
        AdHocDefinition adHocDef = new AdHocDefinition(guid, componentType, map);
        // Validation is optional; a ValidationException thrown by the factory leaves the method,
        // so no definition is returned in that case.
        if (validate)
        {
            rendererFactory.validate(adHocDef);
        }
        return adHocDef;
    }

    /**
     * @param adHocDef
     * @return
     */
    public static @Nonnull Map<String, String> toUiModel(@Nonnull AdHocDefinition adHocDef)
    {
        // Picks the factory from the definition's extension name, the component type that
        // toServerModel stored.
        AdHocRendererFactory rendererFactory = ServerPluginManager.getInstance()
                .getSingleInstanceByName(AdHocRendererFactory.class, adHocDef.getExtensionName(), false);
        Map<RendererPropertyKey<?>, String> props = adHocDef.getProperties();
        Map<String, String> uiModel = new HashMap<>();
        // The returned map holds only what the factory writes into it.
        rendererFactory.convertServerModeltoUiModel(props, uiModel);
        return uiModel;
    }

    /**
     * @param oldDef
     * @param newType
     * @return the converted component, or the original if the type does not change
     */
    public static @Nonnull AdHocDefinition convertComponentType(@Nonnull AdHocDefinition oldDef,
                                                                @Nonnull String newType)
    {
        // Switching to the same type returns the identical instance without adding any defaults.
        if (newType.equals(oldDef.getExtensionName()))
        {
            return oldDef;
        }
        // Entries are put into the map returned by getProperties, and that same map is handed to
        // the new definition at the end.
        Map<RendererPropertyKey<?>, String> properties = oldDef.getProperties();
        // A type other than the three cases matches nothing, so the properties are passed on
        // unchanged under the new type name.
        switch (newType)
        {
            case "table":
            {
                // Table groups are only filled when unset. A chart category is a single value
                // wrapped in brackets, e.g. "Country" becomes "[Country]"; otherwise crosstab
                // groups are copied as they are.
                if (properties.get(TableRendererFactory.groups) == null)
                {
                    String category = properties.get(ChartRendererFactory.categoryKey);
                    if (category != null)
                    {
                        properties.put(TableRendererFactory.groups, "[" + category + "]");
                    }
                    else
                    {
                        String groups = properties.get(CrosstabRendererFactory.groups);
                        if (groups != null)
                        {
                            properties.put(TableRendererFactory.groups, groups);
                        }
                    }
                }
                // Table columns come from the chart data fields first, then from the crosstab data
                // fields.
                if (properties.get(TableRendererFactory.columns) == null)
                {
                    String dataFields = properties.get(ChartRendererFactory.dataFieldsKey);
                    if (dataFields == null)
                    {
                        dataFields = properties.get(CrosstabRendererFactory.dataFields);
                    }
                    if (dataFields != null)
                    {
                        properties.put(TableRendererFactory.columns, dataFields);
                    }
                }
            }
                break;
            case "chart":
            {
                // Table groups are preferred. A value of two characters or fewer, such as "[]",
                // counts as empty and falls back to crosstab groups. The outer brackets are then
                // stripped, so "[Country]" becomes category "Country".
                if (properties.get(ChartRendererFactory.categoryKey) == null)
                {
                    String groups = properties.get(TableRendererFactory.groups);
                    if (groups == null || groups.length() <= 2)
                    {
                        groups = properties.get(CrosstabRendererFactory.groups);
                    }
                    if (groups != null && groups.length() > 2)
                    {
                        properties.put(ChartRendererFactory.categoryKey, groups.substring(1, groups.length() - 1));
                    }
                }

                // Chart data fields come from the table columns first, then from the crosstab data
                // fields.
                if (properties.get(ChartRendererFactory.dataFieldsKey) == null)
                {
                    String dataFields = properties.get(TableRendererFactory.columns);
                    if (dataFields == null)
                    {
                        dataFields = properties.get(CrosstabRendererFactory.dataFields);
                    }
                    if (dataFields != null)
                    {
                        properties.put(ChartRendererFactory.dataFieldsKey, dataFields);
                    }
                }

                // putIfAbsent keeps a chart type and grouping that are already stored; only
                // missing ones default to bar and oneGroup.
                properties.putIfAbsent(ChartRendererFactory.chartTypeKey, ChartType.bar.name());
                properties.putIfAbsent(ChartRendererFactory.groupingKey, GroupingType.oneGroup.name());
            }
                break;
            case "crosstab":
            {
                // Crosstab data fields come from the table columns first, then from the chart data
                // fields.
                if (properties.get(CrosstabRendererFactory.dataFields) == null)
                {
                    String dataFields = properties.get(TableRendererFactory.columns);
                    if (dataFields == null)
                    {
                        dataFields = properties.get(ChartRendererFactory.dataFieldsKey);
                    }
                    if (dataFields != null)
                    {
                        properties.put(CrosstabRendererFactory.dataFields, dataFields);
                    }
                }
                // Stored as the string "false" when no alignment setting exists yet.
                properties.putIfAbsent(CrosstabRendererFactory.cellsHorizontalAlignment, "false");
                // Crosstab groups are only taken from table groups; a chart category is not used
                // here.
                properties.putIfAbsent(CrosstabRendererFactory.groups,
                        properties.get(TableRendererFactory.groups));
            }
                break;
        }
        // The component id is kept, so the converted definition replaces the old one for the same
        // component.
        return new AdHocDefinition(oldDef.getComponentId(), newType, properties);
    }

}
