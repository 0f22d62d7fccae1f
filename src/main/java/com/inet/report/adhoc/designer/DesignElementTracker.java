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
 * Handles the mapping of {@link ReportComponent} and their IDs.
 * See {@link DesignerElement#id}.
 */
@InternalApi
public class DesignElementTracker {

    /**
     * Maps designer IDs to components; it is filled in during construction and by addElement, and
     * only removeElement takes entries out.
     */
    @Nonnull
    private Map<@Nonnull String, @Nonnull ReportComponent> elements = new HashMap<>();

    /**
     * This is never reset, so IDs stay unique for the life of the tracker, even after elements are
     * removed.
     */
    private int idCounter = 0;

    /**
     * Creates new element tracker and indexes all elements of the report.
     *
     * @param engine the loaded engine instance
     * @throws ReportException
     */
    public DesignElementTracker( @Nonnull Engine engine ) throws ReportException
    {
        addEngineElements( engine );
    }

    /**
     * Creates a new unique id starting with "id" followed by a counter.
     *
     * @return the new ID
     */
    @Nonnull
    private String nextID()
    {
        // The post-increment means the first ID is "id0", then "id1", and so on.
        return "id" + idCounter++;
    }

    /**
     * Adds a new Element to the id map.
     *
     * @param element the element to add.
     * @return a new id that is mapped to the added element.
     * @throws ReportException
     */
    @Nonnull
    public String addElement( @Nonnull ReportComponent element ) throws ReportException
    {
        String id = nextID();
        elements.put( id, element );
        // The ID is also stored on the component as custom data, so DesignerElement.from can read
        // it back without a reverse lookup.
        element.setCustomData( id );
        // Subreports and crosstabs are walked recursively, so every nested element gets its own ID
        // in the same counter sequence.
        if( element instanceof Subreport ) {
            // handle subreport as newly loaded engine
            addEngineElements( ( (Subreport)element ).getEngine() );
        } else if( element instanceof CrossTab ) {
            // add elements of crosstabs
            CrossTab crossTab = (CrossTab)element;
            for( Element e : crossTab.getDescriptionSection().getElements() ) {
                addElement( e );
            }
            CrossTabOptions opt = crossTab.getOptions();
            boolean summaryHorizontal = opt.getSummaryHorizontal();
            boolean labelPerValue = false; // the crosstab of this engine has one label per header, not one per summary value

            // for header we add those that will likely be rendered (yes we add a label/text even if the crosstab's summary is not horizontal, that is ok)
            int textsPerRow = labelPerValue & !summaryHorizontal
                ? Math.max( 1, crossTab.getBody().getSummaryFieldsCount() ) //
                : 1;
            addHeaderElements( crossTab.getRows(), textsPerRow );

            // Column headers mirror the row rule, but they apply when summaries are horizontal.
            textsPerRow = labelPerValue & summaryHorizontal //
                ? Math.max( 1, crossTab.getBody().getSummaryFieldsCount() ) //
                : 1;
            addHeaderElements( crossTab.getColumns(), textsPerRow );

            addBodyElements( crossTab.getBody() );
        }

        return id;
    }

    /**
     * Registers each header's field element, if present, and the first textsPerHeader texts of
     * each header.
     */
    private void addHeaderElements( @Nonnull CrossTabHeaderList header, int textsPerHeader ) throws ReportException
    {
        for( int hIndex = 0; hIndex < header.size(); hIndex++ ) {
            CrossTabHeader crossTabHeader = header.get( hIndex );
            FieldElement fieldElement = crossTabHeader.getFieldElement();
            if( fieldElement != null ) {
                addElement( fieldElement );
            }
            // add only those text that will likely be rendered, so we keep the number of created elements low
            for( int tIndex = 0; tIndex < textsPerHeader; tIndex++ ) {
                addElement( crossTabHeader.getText() );
            }
        }
    }

    /**
     * Registers every field element of every body cell, in cell order and then in field order.
     */
    private void addBodyElements( @Nonnull CrossTabBody body ) throws ReportException
    {
        for( int i = 0; i < body.getCellCount(); i++ ) {
            CrossTabBodyCell cell = body.getCell( i );
            for( int fIndex = 0; fIndex < cell.getFieldElementCount(); fIndex++ ) {
                addElement( cell.getFieldElement( fIndex ) );
            }
        }
    }

    /**
     * Gets the Report component element mapped to an id.
     *
     * @param designerID the id of the element.
     * @return the element or null if no element is bound to the id.
     */
    @Nullable
    public ReportComponent getElement( @Nonnull String designerID )
    {
        return elements.get( designerID );
    }

    /**
     * Removes an element from the mapping.
     *
     * @param designerID the id of the element.
     * @return the removed element or null if no element was registered for the id.
     */
    @Nullable
    public ReportComponent removeElement( @Nonnull String designerID )
    {
        return elements.remove( designerID );
    }

    /**
     * Adds all elements of the engine to the id map.
     *
     * @param engine the engine to use.
     * @throws ReportException
     */
    private void addEngineElements( @Nonnull Engine engine ) throws ReportException
    {
        // A non-null parent marks this engine as a subreport, which is then scanned over two more
        // area indexes than getAreaCount reports.
        boolean subReport = engine.getParent() != null;
        int areaCount = subReport ? engine.getAreaCount() + 2 : engine.getAreaCount();
        for( int i = 0; i < areaCount; i++ ) {
            Area area = engine.getArea( i );
            // getArea can return null for some indexes, so those indexes are skipped.
            if( area != null ) {
                addElement( area );
                for( int j = 0; j < area.getSectionCount(); j++ ) {
                    Section section = area.getSection( j );
                    addElement( section );
                    for( Element e : section.getElements() ) {
                        addElement( e );
                    }
                }
            }
        }
    }
}
