package com.inet.shared.diagnostics.shared;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidget;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.net.URL;
import java.util.List;

/**
 * A widget of the diagnostics page. Implementations are registered at the ServerPluginManager; the page shows each
 * widget with its template and script and fills it with the widget's details.
 */
public interface DiagnosticsWidgetProvider
{
    /**
     * Returns the widget with its id and the key of its title.
     *
     * @return the widget
     */
    DiagnosticWidget getWidgetBean();

    /**
     * Returns the current details of the widget.
     *
     * @return the details
     */
    DiagnosticWidgetDetails getWidgetDetails();

    /**
     * Returns the current details for the short view of the widget.
     *
     * @return the short details, or null if the widget has no short view
     */
    DiagnosticWidgetDetails getWidgetShortDetails();

    /**
     * Returns the scripts of the widget.
     *
     * @return the script resources
     */
    URL[] getWidgetJSPath();

    /**
     * Returns the stylesheets of the widget.
     *
     * @return the stylesheet resources, or null if there are none
     */
    URL[] getWidgetCSSPath();

    /**
     * Returns the template of the widget.
     *
     * @return the template resource
     */
    URL getTemplateUrl();

    /**
     * Returns the template of the short view of the widget.
     *
     * @return the template resource, or null if the widget has no short view
     */
    URL getShortTemplateUrl();

    /**
     * Returns the service methods the widget's client calls, e.g. to delete an entry.
     *
     * @return the methods, or null if there are none
     */
    List<ServiceMethod> getServiceMethods();

    /**
     * Returns the priority by which the widgets are sorted on the page, lower first.
     *
     * @return the priority
     */
    int getSortPriority();
}
