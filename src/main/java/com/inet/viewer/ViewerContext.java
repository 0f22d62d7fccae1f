package com.inet.viewer;

import java.net.MalformedURLException;
import java.util.Properties;

/**
 * This interface collects "call backs" from the viewer to the container application
 */
public interface ViewerContext
{
    /**
     * The viewer requests viewer information from the context
     */
    public void showInfo();

    /**
     * The viewer calls back to this method with a Throwable it caught or threw. The containing application can
     * then process errors and inform the user.
     * 
     * @param v Throwable
     * @param report the report view the error belongs to
     */
    public void showError(Throwable v, Object report);

    /**
     * Callback method for the ViewerContext to display status messages
     * 
     * @param cddReportView
     * @param status
     * @param flush
     */
    public void showStatusMessage(ReportView cddReportView, String status, boolean flush);

    /**
     * Callback method for the ViewerContext to perform a print job
     * 
     * @param cddReportView
     */
    public void print(ReportView cddReportView);

    /**
     * Callback method for the viewerContext to perform an export job
     * 
     * @param cddReportView
     */
    public void export(ReportView cddReportView);

    /**
     * Callback to show the given URL
     * 
     * @param theME the URL
     * @param map properties
     */
    public void showUrl(String theME, Properties map) throws MalformedURLException;

    /**
     * The viewer calls back for prompts query
     * 
     * @return the result of the prompt query
     * @param promptData
     * @param reportData
     */
    public boolean showPrompts(PromptData[] promptData, RenderData reportData);

}
