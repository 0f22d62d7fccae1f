package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * This is a helper class to get direct access to the reports sections during report design.
 */
class SectionEditor extends ReportElementContainer implements ElementFactory, Serializable
{

    /**
     * Constructs a new SectionEditor.
     *
     * @param report child {@link ReportContext2} used for subreports
     * @param section the {@link Section}
     */
    SectionEditor( ReportContext2 report, Section section )
    {
        super( report, section, section );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void extendComponent( ReportComponent component, int value )
    {
        if( component.height < value )
            component.height = value;
    }

    /**
     * Get the subreport number.
     *
     * @param report child {@link ReportContext2} used for subreports
     * @return next free number;
     */
    private int nextSubreportNumber( ReportContext2 report )
    {
        int max = 0;
        ArrayList list = report.getAllSections();
        for( int rrr = 0; rrr < list.size(); rrr++ )
        {
            Section section = (Section)list.get( rrr );
            if( section != null && section.getElementStore() != null )
            {
                for( int i = 0; i < section.getElementStore().size(); i++ )
                {
                    Element element = null;
                    if( ( element = section.getElementStore().get( i ) ) instanceof Subreport )
                    {
                        if( ( (Subreport)element ).reportId > max )
                        {
                            max = ( (Subreport)element ).reportId;
                        }
                    }
                }
            }
        }
        return ++max;
    }

    /**
     * Create a new {@link Subreport} for the provided position.
     *
     * @param x The x location in twips
     * @param y The y location in twips
     * @param width The width in twips
     * @param height The height in twips
     * @param report child {@link ReportContext2} used for subreports
     * @return new {@link Subreport} object
     */
    private Subreport createSubreport( int x, int y, int width, int height, ReportContext2 report )
    {
        Subreport subreport = new Subreport( getContext(), (Section)getComponent(), true );
        setBounds( subreport, x, y, width, height );

        addElement( subreport );

        extendComponent( getComponent(), y + height );

        // initialize the others links
        subreport.subreportLinks = new SubreportLink[0];

        // find the max subreportNumber, and inc it
        subreport.reportId = nextSubreportNumber( report );
        return subreport;
    }

    /**
     * Convert the groups and areas in order to use them as subreport.
     *
     * @param report child {@link ReportContext2} used for subreports
     * @throws ReportException if the report cannot be set
     */
    private void promoteAreasToSections( ReportContext2 report ) throws ReportException
    {
        // remove first group from report
        Group[] groups = new Group[report.groups.length - 1];
        System.arraycopy( report.groups, 1, groups, 0, groups.length );
        report.groups = groups;

        // remove areas from report and add there sections.
        Area area;
        Section section;
        if( ( area = report.pageHeaderArea ) != null )
        {
            for( int i = 0; i < area.sections.length; i++ )
            {
                section = report.reportHeaderArea.addSection();
                section.setHeight( area.sections[i].getHeight() );
                section.copyContent( area.sections[i] );
            }
        }
        report.pageHeaderArea = null;

        if( ( area = report.pageFooterArea ) != null )
        {
            for( int i = 0; i < area.sections.length; i++ )
            {
                section = report.reportFooterArea.addSection();
                section.setHeight( area.sections[i].getHeight() );
                section.copyContent( area.sections[i] );
            }
        }
        report.pageFooterArea = null;
    }

    /**
     * Remove the elements of type 39.
     *
     * @param report child {@link ReportContext2} used for subreports
     * @throws ReportException if the report cannot be set
     */
    private void removeMarkerElements( ReportContext2 report ) throws ReportException
    {
        report.subreports = new ArrayList();
        Element element = null;
        Subreport subreport = null;
        ArrayList list = report.getAllSections();
        for( int rrr = 0; rrr < list.size(); rrr++ )
        {
            Section section = (Section)list.get( rrr );
            for( int i = 0; i < section.getElementStore().size(); i++ )
            {
                element = section.getElementStore().get( i );
                if( element.type == 39 )
                {
                    section.remove( element );
                    i--;
                }
            }
        }
    }

    /**
     * Create the {@link ReportContext2} for the sub-report
     *
     * @param report child {@link ReportContext2} used for subreports
     * @param subreport the sub-report to be added
     * @return the child {@link ReportContext2} of the sub-report
     */
    private ReportContext2 createSubreportReport( ReportContext2 report, Subreport subreport )
    {
        ReportContext2 html = report.createChild();
        subreport.cachedEngine = html;

        if( report.subreports == null )
        {
            report.subreports = new ArrayList();
        }

        html.subreportId = subreport.reportId;
        report.subreports.add( html );
        return html;
    }

    /**
     * Move the element to a new {@link Section}
     *
     * @param element {@link Element} to move
     * @param dest the destination container
     * @throws ReportException if an error occurs
     */
    public void moveElement( Element element, SimpleElementContainer dest ) throws ReportException
    {
        if( element == null )
        {
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(),
                                                                      "element is null" );
        }

        if( dest == null )
        {
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(),
                                                                      "destination section is null" );
        }

        if( getElementsV().contains( element ) )
        {
            getElementList().remove( element );

            if( dest instanceof ReportElementContainer )
            {
                ( (ReportElementContainer)dest ).addElement( element );
                ( (ReportElementContainer)dest ).extendComponent( ( (ReportElementContainer)dest ).getComponent(), element.y + element.height );
            }
        }
    }

    /**
     * Add a new box to this report at the given position and with given shape.
     *
     * @param x The x location in twips
     * @param y The y location in twips
     * @param width The width in twips
     * @param height The height in twips
     * @param y2 The y location of the line end in twips, relative to the top end. Can be less than 0.
     * @param endSection For corrdinates relative to a section: the section to whom x2 and y2 are relative. In trivial
     *            cases, this is the section containing the line.
     * @return the new {@code Box} object
     */
    public Box addBox( int x, int y, int width, int height, int y2, Section endSection )
    {
        Box box = new Box( getContext(), (Section)getComponent() );
        setBounds( box, x, y, width, height );
        box.x2 = x + width;
        box.y2 = y2;
        box.endSection = endSection;
        addElement( box );
        return box;
    }

    /**
     * Add a new chart to this section.
     *
     * @param style the chart style
     * @param x The x location in twips
     * @param y The y location in twips
     * @param width The width in twips
     * @param height The height in twips
     * @return a new {@link Chart2} object
     * @throws IllegalArgumentException if an error occurs
     */
    public Chart2 addChart2( ChartStyle style, int x, int y, int width, int height ) throws IllegalArgumentException
    {
        checkBounds( x, y, width, height );
        Chart2 chart = new Chart2( style, (Section)getComponent(), getContext().getEngine() );
        setBounds( chart, x, y, width, height );

        addElement( chart );
        extendComponent( getComponent(), y + height );
        Fields.notifyChanged( getContext().getEngine(), null, 3 );
        return chart;
    }

    /**
     * Add a new crosstab element to this section.
     *
     * @param x The x position in twips.
     * @param y The y position in twips
     * @param summaryField The value to display within the cells
     * @return CrossTab A {@code CrossTab} with rows, columns and cells.
     * @throws IllegalArgumentException if element can't be placed on section
     */
    public CrossTab addCrossTab( int x, int y, SummaryField summaryField ) throws IllegalArgumentException
    {
        checkBounds( x, y, 0, 0 );

        CrossTab crossTab = new CrossTab( getContext(), (Section)getComponent() );
        crossTab.x = x;
        crossTab.y = y;
        crossTab.setShowGrid( true );

        // create total row
        CrossTabRow row1 = crossTab.createRow( x, y + crossTab.headerHeight, crossTab.headerWidth, crossTab.headerHeight );
        Text field = row1.createTextElement( row1.x + crossTab.getMarginX(), row1.y + crossTab.getMarginY(), row1.width
                                                                                                             - 2 * crossTab.getMarginX(),
                                             row1.height - 2 * crossTab.getMarginY() );

        row1.addVetoableChangeListener( crossTab.vetoListener );
        field.addPropertyChangeListener( crossTab.rowListener );
        field.addVetoableChangeListener( crossTab.vetoListener );
        Paragraph paragraph = field.addParagraph();
        paragraph.addTextPart( getContext().getEngine().resourceBundle.getString( "CTTotalText" ) );

        // create total column
        CrossTabColumn column = crossTab.createColumn( x + crossTab.headerWidth, y, crossTab.cellWidth, crossTab.cellHeight );
        Text field2 = column.createTextElement( column.x + crossTab.getMarginX(), column.y + crossTab.getMarginY(), column.width
                                                                                                                    - crossTab.getMarginX()
                                                                                                                    * 2,
                                                column.height - crossTab.getMarginY() * 2 );

        field2.addPropertyChangeListener( crossTab.columnListener );
        field2.addVetoableChangeListener( crossTab.vetoListener );
        column.addVetoableChangeListener( crossTab.vetoListener );
        paragraph = field2.addParagraph();
        paragraph.addTextPart( getContext().getEngine().resourceBundle.getString( "CTTotalText" ) );

        CrossTabCell cell = crossTab.createCell( x + crossTab.headerWidth, y + crossTab.cellHeight, crossTab.cellWidth,
                                                 crossTab.cellHeight );

        cell.addVetoableChangeListener( crossTab.vetoListener );
        cell.row = row1;
        cell.column = column;

        if( summaryField != null )
        {
            cell.createFieldElement( cell.x + crossTab.getMarginX(), cell.y + crossTab.getMarginY(), cell.width - 2
                                                                                                     * crossTab.getMarginX(),
                                     cell.height - 2 * crossTab.getMarginY(), summaryField );
        }

        // correct CrossTab height/width
        crossTab.height = crossTab.headerHeight * 2;
        crossTab.width = crossTab.cellWidth + crossTab.headerWidth;
        addElement( crossTab );
        extendComponent( getComponent(), y + crossTab.height );
        Fields.notifyChanged( getContext().getEngine(), null, 3 );
        return crossTab;
    }

    /**
     * Add a new signature element to this section.
     *
     * @param x The x location in twips
     * @param y The y location in twips
     * @param width The width in twips
     * @param height The height in twips
     * @return a new signature object
     * @throws IllegalArgumentException if element can't be placed on section
     */
    public SignatureForm addSignatureForm( int x, int y, int width, int height ) throws IllegalArgumentException
    {
        checkBounds( x, y, width, height );
        SignatureForm signatureForm = new SignatureForm( getContext().getEngine(), (Section)getComponent() );
        setBounds( signatureForm, x, y, width, height );
        addElement( signatureForm );
        extendComponent( getComponent(), y + height );
        return signatureForm;
    }

    /**
     * Add a new empty subreport to this section.
     *
     * @param x The x location in twips
     * @param y The y location in twips
     * @param width The width in twips
     * @param height The height in twips
     * @return the {@link Subreport} object
     * @throws IllegalArgumentException if an error ocurrs
     */
    public Subreport addSubreport( int x, int y, int width, int height ) throws IllegalArgumentException
    {
        checkBounds( x, y, width, height );
        Subreport subreport = createSubreport( x, y, width, height, getContext() );
        ReportContext2 html = createSubreportReport( getContext(), subreport );
        RDC.initGroupsAndAreas( html.getEngine(), getContext() );
        return subreport;
    }

    /**
     * Add a new subreport to this section based on the report file.
     *
     * @param x The x location in twips
     * @param y The y location in twips
     * @param width The width in twips
     * @param height The height in twips
     * @param reportFile Report file containing the subreport
     * @return the {@link Subreport} object
     * @throws ReportException if the report cannot be set
     * @throws MalformedURLException If the file path is wrong
     * @throws FileNotFoundException If the file path is wrong
     */
    public Subreport addSubreport( int x, int y, int width, int height, String reportFile ) throws ReportException,
            MalformedURLException,
            FileNotFoundException
    {
        Subreport subreport = createSubreport( x, y, width, height, getContext() );
        ReportContext2 html = getContext().createChild();
        html.baseUrl = null;

        if( getContext().subreports == null )
        {
            getContext().subreports = new ArrayList();
        }

        try
        {
            html.getEngine().setReportFile( reportFile );
        }
        catch( ReportException re )
        {
            remove( subreport );
            throw re;
        }

        getContext().subreports.add( html );
        html.subreportId = subreport.reportId;
        promoteAreasToSections( html );
        removeMarkerElements( html );

        html.subreportId = subreport.reportId;
        return subreport;
    }

    /**
     * Create a vertical {@link Line} for the provided coordinates.
     *
     * @param x Horizontal position of the line. In the standard case this is relative to the left side of the section
     *            containing the line.
     * @param y Vertical position of the line. In the standard case this is relative to the top side of the section
     *            containing the line.
     * @param y2 Relative vertical position to stop the line. In the standard case this is relative to the top side of
     *            the section containing the line.
     * @param endSection In trivial cases, this is the section containing the line.
     * @return a new {@link Line} object
     */
    public Line addVerticalLine( int x, int y, int y2, Section endSection )
    {
        Line line = new Line( getContext(), (Section)getComponent() );
        setBounds( line, x, y, 0, 0 );
        line.x2 = x;
        line.y2 = y2;
        line.endSection = endSection;
        line.startCap = 0;
        line.endCap = 0;
        addElement( line );
        return line;
    }

    /**
     * Copys the content of the provided container to the current report section.
     *
     * @param section the {@link SimpleElementContainer}
     */
    public void copyContent( SimpleElementContainer section )
    {
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ )
        {
            Element element = elements[i];
            if( element instanceof AbstractLineElement )
            {
                AbstractLineElement line = (AbstractLineElement)element;
                if( line.getEndSection() == section )
                {
                    line.setEndSection( (Section)getComponent() );
                }
            }
            addElement( element );
        }

        ReportComponent component = getComponent();
        if( section instanceof ReportElementContainer )
        {
            component = ( (ReportElementContainer)section ).getComponent();
            if( component instanceof Section )
            {
                // copy all flags & properties
                ( (Section)getComponent() ).copyPropertiesFrom( (Section)component );
            }
            else
            {
                throw new IllegalArgumentException( "only section can be used here" );
            }
        }
    }
}
