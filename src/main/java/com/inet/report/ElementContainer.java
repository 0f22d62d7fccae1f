package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * All elements that can be added to a section. Besides the simple elements this covers elements that need
 * the section itself: crosstabs, charts, subreports, form fields and elements that end in another section.
 */
public interface ElementContainer extends SimpleElementContainer {

    /**
     * Adds a copy of an element to the container.
     *
     * @param copy the copy of the element, as returned by {@link Element#copy()}
     * @return the new element
     * @throws ReportException if the copy does not hold an element or the element is not allowed here
     */
    public Element pasteElement(Object copy) throws ReportException;

    /**
     * Moves an element of this container to another container of the same report.
     *
     * @param elem the element to move
     * @param dest the container to move the element to
     * @throws ReportException if the element could not be moved
     */
    public void moveElement(Element elem, SimpleElementContainer dest) throws ReportException;

    /**
     * Copies all elements of the given container to this container.
     *
     * @param source the container to copy the elements from
     */
    public void copyContent(SimpleElementContainer source);

    /**
     * Adds a new box that may end in another section.
     *
     * @param x the left border of the box
     * @param y the top border of the box
     * @param width the width of the box
     * @param height the height of the box
     * @param y2 the bottom of the box within the end section
     * @param endSection the section in which the box ends, null for this section
     * @return the inserted box
     */
    public Box addBox(int x, int y, int width, int height, int y2, Section endSection);

    /**
     * Adds a new vertical line that may end in another section.
     *
     * @param x the left position of the line
     * @param y the top position of the line
     * @param y2 the bottom of the line within the end section
     * @param endSection the section in which the line ends, null for this section
     * @return the inserted line
     */
    public Line addVerticalLine(int x, int y, int y2, Section endSection);

    /**
     * Adds a new crosstab with one row, one column and one cell.
     *
     * @param x the left border of the crosstab
     * @param y the top border of the crosstab
     * @param field the summary field to show in the cell, can be null
     * @return the inserted crosstab
     */
    public CrossTab addCrossTab(int x, int y, SummaryField field);

    /**
     * Adds a new chart.
     *
     * @param style the style of the chart
     * @param x the left border of the chart
     * @param y the top border of the chart
     * @param width the width of the chart
     * @param height the height of the chart
     * @return the inserted chart
     */
    public Chart2 addChart2(ChartStyle style, int x, int y, int width, int height);

    /**
     * Adds a new empty subreport.
     *
     * @param x the left border of the subreport
     * @param y the top border of the subreport
     * @param width the width of the subreport
     * @param height the height of the subreport
     * @return the inserted subreport
     */
    public Subreport addSubreport(int x, int y, int width, int height);

    /**
     * Adds a new subreport that is loaded from a report file.
     *
     * @param x the left border of the subreport
     * @param y the top border of the subreport
     * @param width the width of the subreport
     * @param height the height of the subreport
     * @param file the URL or file name of the report file
     * @return the inserted subreport
     * @throws ReportException if the report file can't be read
     * @throws MalformedURLException if the location is not valid
     * @throws FileNotFoundException if the report file does not exist
     */
    public Subreport addSubreport(int x, int y, int width, int height, String file) throws ReportException,
            MalformedURLException, FileNotFoundException;

    /**
     * Adds a new form field.
     *
     * @param x the left border of the form field
     * @param y the top border of the form field
     * @param width the width of the form field
     * @param height the height of the form field
     * @return the inserted form field
     */
    public FormFieldElement addFormField(int x, int y, int width, int height);

    /**
     * Adds a new element with which the user can sort the report.
     *
     * @param field the field to sort by
     * @param x the left border of the element
     * @param y the top border of the element
     * @param width the width of the element
     * @param height the height of the element
     * @return the inserted element
     */
    public InteractiveSorting addInteractiveSorting(Field field, int x, int y, int width, int height);

    /**
     * Adds a new signature form field.
     *
     * @param x the left border of the signature
     * @param y the top border of the signature
     * @param width the width of the signature
     * @param height the height of the signature
     * @return the inserted signature form field
     */
    public SignatureForm addSignatureForm(int x, int y, int width, int height);
}
