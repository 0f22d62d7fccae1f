/*
 * Result of GetTemplateFieldsMethod: the settings sections to render and the flat property values
 * that fill them. It also carries lookup tables of summary operations keyed by complexity, filter
 * operations and value formats keyed by an integer, and the list of time periods.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.data.FilterOperationDescription;
import com.inet.report.adhoc.webgui.handler.data.SummaryOperationDescription;
import com.inet.report.adhoc.webgui.handler.data.TimePeriodDescription;
import com.inet.report.adhoc.webgui.handler.data.ValueFormatDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@JsonData
public class GetTemplateFieldsResponse {

    private List<ComponentSettings> componentSettings;

    /**
     * Keys are UI field names such as template.name and template.description. An empty
     * template.name marks a new or duplicated template.
     */
    private Map<String, String> properties;

    private Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations;

    private Map<Integer, List<FilterOperationDescription>> filterOperations;

    private Map<Integer, List<ValueFormatDescription>> valueFormats;

    private List<@Nonnull TimePeriodDescription> timePeriods;

    public GetTemplateFieldsResponse(List<ComponentSettings> componentSettings, Map<String, String> properties,
            Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations,
            Map<Integer, List<FilterOperationDescription>> filterOperations,
            Map<Integer, List<ValueFormatDescription>> valueFormats,
            List<@Nonnull TimePeriodDescription> timePeriods) {
        this.componentSettings = componentSettings;
        this.properties = properties;
        this.summaryOperations = summaryOperations;
        this.filterOperations = filterOperations;
        this.valueFormats = valueFormats;
        this.timePeriods = timePeriods;
    }

}
