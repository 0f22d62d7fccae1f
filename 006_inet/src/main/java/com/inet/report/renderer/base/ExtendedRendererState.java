package com.inet.report.renderer.base;

/**
 * State object that stores the current state of the renderer.
 */
public class ExtendedRendererState extends RendererState
{

    /**
     * Adds a sub report position to the base renderer state.
     */
    public int subReportIndex;
}
