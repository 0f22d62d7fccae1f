package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * Interface to define the methods to add elements to a {@link Section}. Not all methods are allowed on all sections.
 */
public interface ElementFactory extends SimpleElementContainer {

    /**
     * Add a new Box element at a position. The coordinates are relative to the referenced Section.
     * 
     * @param x
     *            The x-position.
     * @param y
     *            The y-position.
     * @param width
     *            The unscaled width of Box.
     * @param height
     *            The unscaled height of Box.
     * @param style1
     *            an integer to determine the style
     * @param parent
     *            the parent Section
     * @return The new Box.
     */
    public Box addBox( int x, int y, int width, int height, int style1, Section parent );

    /**
     * Adds a {@link Chart2} element to the section at given position and size in twips.
     * 
     * @param style
     *            The used {@link ChartStyle}.
     * @param x
     *            Position in twips of chart element.
     * @param y
     *            Position in twips of chart element.
     * @param width
     *            Width in twips of chart element.
     * @param height
     *            Height in twips of chart element.
     * @return If added the {@link Chart2} element.
     * @throws IllegalArgumentException
     *             If the {@link ChartStyle} is not compatible with the section.
     */
    public Chart2 addChart2( ChartStyle style, int x, int y, int width, int height )
            throws IllegalArgumentException;

    /**
     * Adds a CrossTab element at given position in twips.
     * 
     * @param x
     *            The x-position of the element to be added.
     * @param y
     *            The y-position of the element to be added.
     * @param sf1
     *            The {@link SummaryField} of the CrossTab.
     * @return The added CrossTab element.
     */
    public CrossTab addCrossTab( int x, int y, SummaryField sf1 ) throws IllegalArgumentException;

    /**
     * Adds a SignatureForm element at given position and size in twips.
     * 
     * @param x
     *            The x-position of the element to be added.
     * @param y
     *            The y-position of the element to be added.
     * @param nw
     *            Width of the new element.
     * @param h
     *            Height of the new element.
     * @return The added SignatureForm element.
     */
    public SignatureForm addSignatureForm( int x, int y, int nw, int h ) throws IllegalArgumentException;

    /**
     * Adds a Subreport element at given position and size in twips.
     * 
     * @param x
     *            The x-position of the element to be added.
     * @param y
     *            The y-position of the element to be added.
     * @param w
     *            Width of the new element.
     * @param h
     *            Height of the new element.
     * @return If added the Subreport.
     * @throws IllegalArgumentException
     *             If adding is not possible.
     */
    public Subreport addSubreport( int x, int y, int w, int h ) throws IllegalArgumentException;

    /**
     * Adds a Subreport element at given position and size in twips from a file to the section.
     * 
     * @param x ,y The position of the element to be added.
     * @param w,h Size of the new element.
     * @param path The location of the report.
     * @return If added the new Subreport.
     */
    public Subreport addSubreport( int x, int y, int w, int h, String path ) throws ReportException,
                                                                                              MalformedURLException,
                                                                                              FileNotFoundException;

    /**
     * Adds a vertical Line element to the section.
     * 
     * @param x
     *            The x-position of the element to be added.
     * @param y
     *            The y-position of the element to be added.
     * @param len
     *            The length of the line.
     * @param parent
     *            the parent Section
     * @return If added the new line.
     */
    public Line addVerticalLine( int x, int y, int len, Section parent );

    /**
     * Copy all elements of the Section into the container.
     *
     * @param dstContainer
     *            The container for the copies.
     */
    public void copyContent( SimpleElementContainer dstContainer );

    /**
     * Moves an element from the current container to an other one.
     * 
     * @param e
     *            The {@link Element} to be moved. It has to be an element of this container.
     * @param dstContainer
     *            The new container for <code>e</code>.
     * @throws ReportException
     *             If moving is not possible.
     */
    public void moveElement( Element e, SimpleElementContainer dstContainer ) throws ReportException;
}
