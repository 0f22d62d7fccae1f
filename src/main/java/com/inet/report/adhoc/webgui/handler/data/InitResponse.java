/*
 * Bundles the start-up data for the ad hoc client into one JSON data object: component and layout
 * settings, measurement units, complexities, user settings, themes, catalogues of operations and
 * formats, file chooser options and feature flags. The constructor stores each given reference
 * directly without copying it, and the class has no getters. It is a one-way payload that is
 * filled once and then serialized.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.exportwebui.data.ExportFormatDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@JsonData
public class InitResponse
{
    private List<ComponentSettings> components;
    private List<LayoutSettings> layouts;
    private List<UnitConfigProperty.Unit> measurementUnits;
    private List<ComponentComplexity> complexities;
    private AdHocUserSettings userSettings;
    private List<LocalizedKey> themes;
    /**
     * Summary operations are grouped by component complexity, so each complexity level maps to the
     * list of operations it offers.
     */
    private Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations;
    private List<ExportFormatDescription> exportFormats;
    /**
     * Filter operations are grouped under integer keys with one list per key, and valueFormats
     * below has the same integer-keyed shape.
     */
    private Map<Integer, List<FilterOperationDescription>> possibleFilterOperations;
    /**
     * UploadFileHandler checks its own upload setting independently and rejects attachments when
     * that setting is off, so this flag alone does not allow uploads.
     */
    private boolean uploadEnabled;
    private boolean driveAvailable;
    private List<String> availableFileChooserProtocols;
    private List<String> availableFileChooserFilters;
    private Map<Integer, List<ValueFormatDescription>> valueFormats;
    /**
     * Elements are annotated as non-null, but each entry's own value format list may be null when
     * its period has no formats.
     */
    private List<@Nonnull TimePeriodDescription> timePeriods;
    private boolean freedesignEnabled;

    /**
     * No argument is checked or copied, so null lists or maps are stored exactly as given and are
     * shared with the caller.
     */
    public InitResponse(List<ComponentSettings> components,
                        List<LayoutSettings> layouts,
                        List<UnitConfigProperty.Unit> measurementUnits,
                        List<ComponentComplexity> complexities,
                        AdHocUserSettings userSettings,
                        List<LocalizedKey> themes,
                        Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations,
                        List<ExportFormatDescription> exportFormats,
                        Map<Integer, List<FilterOperationDescription>> possibleFilterOperations,
                        boolean uploadEnabled, boolean driveAvailable,
                        List<String> availableFileChooserProtocols,
                        List<String> availableFileChooserFilters,
                        Map<Integer, List<ValueFormatDescription>> valueFormats,
                        List<@Nonnull TimePeriodDescription> timePeriods, boolean freedesignEnabled)
    {
        this.components = components;
        this.layouts = layouts;
        this.measurementUnits = measurementUnits;
        this.complexities = complexities;
        this.userSettings = userSettings;
        this.themes = themes;
        this.summaryOperations = summaryOperations;
        this.exportFormats = exportFormats;
        this.possibleFilterOperations = possibleFilterOperations;
        this.uploadEnabled = uploadEnabled;
        this.driveAvailable = driveAvailable;
        this.availableFileChooserProtocols = availableFileChooserProtocols;
        this.availableFileChooserFilters = availableFileChooserFilters;
        this.valueFormats = valueFormats;
        this.timePeriods = timePeriods;
        this.freedesignEnabled = freedesignEnabled;
    }
}
