package com.inet.shared.diagnostics.shared;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.diagnostics.widgets.benchmark.model.BenchmarkDetails;

import java.net.URL;
import java.util.List;

/**
 * A benchmark of the diagnostics page. Implementations are registered at the ServerPluginManager; the client of a task
 * measures through its service methods.
 */
public interface BenchmarkTask
{
    /**
     * Returns the key of the task.
     *
     * @return the key
     */
    String getKey();

    /**
     * Returns the service methods that run the measurements.
     *
     * @return the methods
     */
    List<ServiceMethod<?, ?>> getServiceMethods();

    /**
     * Returns the script of the task's client.
     *
     * @return the script resource
     */
    URL getJavaScriptControllerFilePath();

    /**
     * Returns the template of the task's client.
     *
     * @return the template resource
     */
    URL getHtmlFilePath();

    /**
     * Adds the data the client needs to start the task, e.g. the names of what can be measured.
     *
     * @param details the details to add the data to
     */
    void getDetailsData( BenchmarkDetails details );

    /**
     * Returns the number by which the tasks are ordered, lower first.
     *
     * @return the order number
     */
    int getOrderNumber();
}
