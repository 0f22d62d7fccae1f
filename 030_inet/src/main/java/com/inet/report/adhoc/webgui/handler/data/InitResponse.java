package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.exportwebui.data.ExportFormatDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Response for init request.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class InitResponse {

    /**
     * These fields are never read in Java; they exist only to be serialized to the frontend, so
     * renaming one changes the JSON contract.
     */
    private List<ComponentSettings> components;
    private List<LayoutSettings> layouts;
    private List<ComponentComplexity> complexities;
    private AdHocUserSettings userSettings;
    private List<LocalizedKey> themes;
    /**
     * One list of summary operations per component complexity, so switching complexity changes the
     * offered operations.
     */
    private Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations;
    private List<ExportFormatDescription> exportFormats;
    /**
     * Keyed by an integer value type; each entry lists the filter operations allowed for that
     * type.
     */
    private Map<Integer, List<FilterOperationDescription>> possibleFilterOperations;
    private boolean uploadEnabled;
    private boolean driveAvailable;
    private List<String> availableFileChooserProtocols;
    private List<String> availableFileChooserFilters;
    /**
     * Keyed by the same integer value types as the filter operations.
     */
    private Map<Integer, List<ValueFormatDescription>> valueFormats;
    /**
     * Elements are expected to be non-null.
     */
    private List<@Nonnull TimePeriodDescription> timePeriods;

    /**
     * Default constructor.
     *
     * @param components                   The settings of the available components
     * @param layouts                      Possible layout options for
     *                                     the report
     * @param complexities                 The complexities of the report
     * @param userSettings                 The stored user settings to initialize ad-hoc editor
     * @param themes                       The available themes
     * @param summaryOperations            The possible summary operations for each component complexity
     * @param exportFormats                The possible export formats
     * @param possibleFilterOperations     The possible FilterOperations for the different ValueTypes
     * @param uploadEnabled                true if file upload is enabled
     * @param driveAvailable               true if server file drive is available
     * @param availableFileChooserProtocols the available protocols, that can be filtered in the FileChooserDialog
     * @param availableFileChooserFilters   the available filters, that can be filtered in the FileChooserDialog
     * @param valueFormats                 The possible value formats for each ValueType
     * @param timePeriods                  the selectable time periods
     */
    public InitResponse( List<ComponentSettings> components, List<LayoutSettings> layouts,
                         List<ComponentComplexity> complexities, AdHocUserSettings userSettings, List<LocalizedKey> themes,
                         Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations,
                         List<ExportFormatDescription> exportFormats,
                         Map<Integer, List<FilterOperationDescription>> possibleFilterOperations,
                         boolean uploadEnabled, boolean driveAvailable, List<String> availableFileChooserProtocols, List<String> availableFileChooserFilters,
                         Map<Integer, List<ValueFormatDescription>> valueFormats,
                         List<@Nonnull TimePeriodDescription> timePeriods ) {
        this.components = components;
        this.layouts = layouts;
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
    }
}
