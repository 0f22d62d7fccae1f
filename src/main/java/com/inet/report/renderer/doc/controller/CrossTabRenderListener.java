package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

/**
 * Listener for rendering cross tabs.
 */
public interface CrossTabRenderListener
{

    /**
     * Renders the given element
     * 
     * @param element to render
     * @throws ReportException if rendering failed
     */
    void onElement( @Nonnull Element element ) throws ReportException;

    /**
     * Renders a grid line.
     * 
     * @param line2D the line containing the coordinates to print from
     * @param gridLineType the format of the line
     */
    void onGridLine( Line2D line2D, CrossTabGridLineFormat gridLineType );

    /**
     * Renders given cross tab description section.
     * 
     * @param descriptionSection to render
     * @param x coordinate to render at
     * @param adornment adornment to use
     * @param y coordinate to render at
     * @param areaHeight max height
     * @throws ReportException if rendering failed
     */
    void onDescriptionSection( CrossTabDescriptionSection descriptionSection, int x, ExtendedAdornment adornment,
                               int y, int areaHeight ) throws ReportException;

    /**
     * Renders a Shape.
     * 
     * @param shape2D the shape to render
     * @param y the y value
     */
    void onShape( Shape shape2D, int y );

    /**
     * Renders a CrossTab.
     * 
     * @param x coordinate to render at
     * @param y coordinate to render at
     * @param width max width
     * @param areaHeight max height
     * @param crossTab the cross tab to render
     * @return the used height
     * @throws ReportException if rendering failed
     */
    int onCrossTab( int x, int y, int width, int areaHeight,
                    @Nonnull CrossTab crossTab ) throws ReportException;

    /**
     * Called when a new section is started.
     */
    void onStart();

    /**
     * Called when a new section is finished.
     */
    void onEnd();

    /**
     * Called when the next partial result is written.
     */
    void onFlush();

    /**
     * Finish session
     */
    void onFinish();

}
