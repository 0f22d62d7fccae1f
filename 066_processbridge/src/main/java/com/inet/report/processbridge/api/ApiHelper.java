package com.inet.report.processbridge.api;

import com.inet.annotations.InternalApi;
import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Helper methods for the remote reporting API.
 */
@InternalApi
public class ApiHelper
{

    /**
     * Same as {@code new Engine(String)}.
     *
     * @param format the format passed to the Engine constructor
     * @return a new instance of an Engine
     * @throws ReportException If an error occurred while creating the engine
     */
    public static Engine createEngine( final String format ) throws ReportException
    {
        // This is a static factory, so a remote caller can obtain an Engine by naming a method on
        // a class that the API exposes.
        return new Engine( format );
    }

    /**
     * Same as {@code Engine.setReportFile(String)}.
     *
     * @param eng This engine should get this report file.
     * @param url the location of the report file
     * @throws ReportException If an error occurred while setting the engine
     */
    public static void setReportFile( final Engine eng, final String url ) throws ReportException
    {
        // This forwards to the engine as is; any ReportException from it reaches the caller
        // unchanged.
        eng.setReportFile( url );
    }
}
