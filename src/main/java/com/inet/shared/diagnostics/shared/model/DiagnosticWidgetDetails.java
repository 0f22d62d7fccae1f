package com.inet.shared.diagnostics.shared.model;

import com.inet.annotations.JsonData;

/**
 * The details of a diagnostics widget, sent to the client with the id of the widget they belong to.
 */
@JsonData
public class DiagnosticWidgetDetails
{
    private String widgetId;

    /**
     * Creates the details of a widget.
     *
     * @param widgetId the id of the widget
     */
    public DiagnosticWidgetDetails( String widgetId )
    {
        this.widgetId = widgetId;
    }

    /**
     * Returns the id of the widget.
     *
     * @return the id
     */
    public String getWidgetId()
    {
        return widgetId;
    }
}
