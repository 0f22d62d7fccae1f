package com.inet.report.adhoc.designer;

import com.inet.annotations.InternalApi;
import com.inet.report.Area;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assigns designer IDs to the elements of a report and translates these IDs back into report components. The ID is
 * also stored as custom data of the report component.
 */
@InternalApi
public class DesignElementTracker
{

    /**
     * Maps every designer ID handed out by this tracker back to its component; entries are never
     * removed.
     */
    @Nonnull
    private Map<@Nonnull String, @Nonnull ReportComponent> elementsById = new HashMap<>();

    /**
     * Increases with every tracked component, so IDs stay unique within one tracker, including
     * across subreports.
     */
    private int idCounter = 0;

    /**
     * Initialize for the provided report engine (this will also track all elements).
     *
     * @param engine the report engine to track
     * @throws ReportException if an error occurs while assigning IDs
     */
    public DesignElementTracker( @Nonnull Engine engine ) throws ReportException
    {
        trackEngine( engine );
    }

    /**
     * Adds an element to ID tracking and assigns a new designer ID to it.
     *
     * Elements that can contain other elements (e.g., {@link Subreport} or {@link CrossTab}) will also have all child
     * elements added to ID tracking.
     *
     * @param element The element to track.
     * @return the new designer ID of the element
     * @throws ReportException If an error occurs while assigning IDs to child elements
     */
    public @Nonnull String addElement( @Nonnull ReportComponent element ) throws ReportException
    {
        // The ID is assigned before the children are visited, so a container always gets a lower
        // number than its contents.
        String id = nextId();
        elementsById.put( id, element );
        // Storing the ID on the component itself lets code that only holds the component recover
        // its designer ID.
        element.setCustomData( id );

        if( element instanceof Subreport subReport )
        {
            // A subreport's engine is tracked with the same counter, so its elements get IDs that
            // do not collide with the main report.
            trackEngine( subReport.getEngine() );
        }
        else if( element instanceof CrossTab crossTab )
        {
            Section descriptionSection = crossTab.getDescriptionSection();
            Element[] elements = descriptionSection.getElements();
            for (Element e : elements)
            {
                addElement( e );
            }
            CrossTabOptions options = crossTab.getOptions();
            boolean vertical = !options.getSummaryHorizontal();
            boolean separateLabelPerSummaryValue = options.getSeparateLabelPerSummaryValue();
            // Header labels repeat per summary field only when separate labels are enabled and
            // summaries run in the matching direction; otherwise one label is enough. Example:
            // three summary fields, vertical, separate labels gives three row labels and one
            // column label. Math.max keeps at least one label when there are no summary fields.
            int rowLabelCount = separateLabelPerSummaryValue & vertical ? Math.max( 1,
                                                                                    crossTab.getBody().getSummaryFieldsCount() )
                                                                        : 1;
            trackHeaders( crossTab.getRows(), rowLabelCount );
            int columnLabelCount = separateLabelPerSummaryValue & !vertical ? Math.max( 1,
                                                                                        crossTab.getBody()
                                                                                                .getSummaryFieldsCount() )
                                                                            : 1;
            trackHeaders( crossTab.getColumns(), columnLabelCount );
            trackBody( crossTab.getBody() );
        }

        return id;
    }

    /**
     * For each header, tracks its field element, if any, and its first summaryFieldsCount label
     * texts, which getText is asked for by index.
     */
    private void trackHeaders( @Nonnull CrossTabHeaderList headers, int summaryFieldsCount ) throws ReportException
    {
        for( int i = 0; i < headers.size(); i++ )
        {
            CrossTabHeader header = headers.get( i );
            FieldElement fieldElement = header.getFieldElement();
            if( fieldElement != null )
                addElement( fieldElement );
            // The count comes from the label rule in addElement, so this reaches every label the
            // crosstab shows for this header.
            for( int j = 0; j < summaryFieldsCount; j++ )
            {
                addElement( header.getText( j ) );
            }
        }
    }

    /**
     * Tracks every field element in every body cell, in cell order.
     */
    private void trackBody( @Nonnull CrossTabBody body ) throws ReportException
    {
        for( int i = 0; i < body.getCellCount(); i++ )
        {
            CrossTabBodyCell cell = body.getCell( i );
            for( int j = 0; j < cell.getFieldElementCount(); j++ )
            {
                addElement( cell.getFieldElement( j ) );
            }
        }
    }

    /**
     * Returns the element of an ID.
     *
     * @param designerID a designer ID
     * @return the associated element or {@code null} if no such element exists
     */
    public @Nullable ReportComponent getElement( @Nonnull String designerID )
    {
        return elementsById.get( designerID );
    }

    private void trackEngine( @Nonnull Engine engine ) throws ReportException
    {
        int numAreas;
        // A top-level engine is asked for exactly its area count; a subreport engine is asked for
        // two more, and getArea may return null for any of them.
        if( engine.getParent() == null )
        {
            numAreas = engine.getAreaCount();
        }
        else
        { // subreport engines have two more areas
            numAreas = engine.getAreaCount() + 2;
        }
        for( int areaNr = 0; areaNr < numAreas; areaNr++ )
        {
            Area area = engine.getArea( areaNr );
            // Missing areas are skipped, so they use up no ID.
            if( area != null )
            {
                addElement( area );

                for( int sectionNr = 0; sectionNr < area.getSectionCount(); sectionNr++ )
                {
                    Section section = area.getSection( sectionNr );
                    addElement( section );

                    Element[] elements = section.getElements();
                    for (Element element : elements)
                    {
                        addElement( element );
                    }
                }
            }
        }
    }

    private @Nonnull String nextId()
    {
        // The post-increment means the first ID is "id0".
        return ("id" + idCounter++);
    }
}
