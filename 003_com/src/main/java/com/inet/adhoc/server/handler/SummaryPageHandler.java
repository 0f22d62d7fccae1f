package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link PageHandler} for the 'Summary' page
 */
public class SummaryPageHandler implements PageHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState state ) {
        // An empty report always gets a Summary page with no user choices and no page data, so the
        // user can define sums from scratch.
        if( state.isEmptyReport() ) {
            return new Page( PageType.Summary );
        } else {
            try {
                // A non-empty report without any summary fields has nothing to show on this page,
                // so it is skipped.
                if( engine.getFields().getSummaryFieldsCount() <= 0 ) {
                    return null;
                }
                Page page = new Page( PageType.Summary );
                SumPageDataVO pageData = new SumPageDataVO();
                // User choices and available fields are only filled for a ready report; other
                // states get an empty SumPageDataVO.
                if( state.isReadyReport() ) {
                    page.setUserChoices( getSumVOs( engine ) );
                    // add all fields that are available for the entire report
                    VOList<FieldVO> availableFields = PageHandlerUtilities.getAllFields( engine );
                    pageData.setFields( availableFields == null ? null : availableFields.getVOList() );
                }
                page.setPageData( pageData );
                return page;
            } catch( ReportException e ) {
                // fail gracefully
            }
        }
        // Reached only when a ReportException was swallowed, so a failure hides the page instead
        // of propagating.
        return null;
    }

    /**
     * Builds one SumVO per summary field in engine order, so list position matches the summary
     * field index used later by setSumField.
     */
    private VOList<SumVO> getSumVOs( Engine engine ) {
        List<SumVO> list = new ArrayList<SumVO>();
        try {
            // If reading a field throws, the fields collected so far are still returned, giving a
            // possibly shortened list.
            for( int i = 0; i < engine.getFields().getSummaryFieldsCount(); i++ ) {
                list.add( PageHandlerUtilities.getSumVO( engine.getFields().getSummaryField( i ) ) );
            }
        } catch( ReportException e ) {
            // fail gracefully
        }
        return new VOList<SumVO>( list );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO vo, ReportState state, PageSettings settings ) throws ReportException {
        // The VO is expected to be a VOList of SumVO; any other type fails here with a
        // ClassCastException.
        VOList<SumVO> sumList = (VOList<SumVO>)vo;
        Fields fields = engine.getFields();

        // A ready report edits its summary fields in place by index; a layout or empty report gets
        // new fields added and then the layout's own summary fields removed.
        if( state.isReadyReport() ) {
            if( sumList.getVOList() == null ) {
                return engine;
            }
            // update the existing summary fields
            int sumIndex = 0;
            // The i-th SumVO overwrites the i-th summary field, and any SumVO beyond the existing
            // count adds a new field.
            for( SumVO sumVO : sumList.getVOList() ) {
                setSumField( engine, sumIndex++, sumVO );
            }
        } else {
            // add the new summary fields for the layout
            if( sumList != null && sumList.getSize() > 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[AdHoc] set sum fields properties" );
                }
                applySumProperties( engine, sumList, state );
            }

            // remove the summary fields of the layout
            int i = 0;
            // The index only advances when nothing was removed, because removal shifts the
            // following fields down one slot.
            while( i < fields.getSummaryFieldsCount() ) {
                if( PageHandlerUtilities.isLayoutField( fields.getSummaryField( i ) ) ) {
                    fields.removeSummaryField( i );
                } else {
                    i++;
                }
            }
        }
        return engine;
    }

    /**
     * Add sum fields to the report layout.
     */
    private void applySumProperties( Engine engine, VOList<SumVO> sumList, ReportState state ) throws ReportException {
        // Every area is visited, so one SumVO can produce a summary element in several areas.
        for( int areaIndex = 0; areaIndex < engine.getAreaCount(); areaIndex++ ) {
            Area area = engine.getArea( areaIndex );
            List<Element> list = PageHandlerUtilities.getElementsOfArea( area, FieldElement.class );
            // Only the field elements that pass the filter with 11 are kept; the first of them
            // serves as the layout template.
            list = ReportElementUtils.filterFieldElements( list, 11 );
            if( state.isLayoutReport() ) {
                if( list.size() > 0 ) {
                    addSumElements( engine, area, sumList.getVOList(), (FieldElement)list.get( 0 ) );
                }
            } else if( state.isEmptyReport() && (area.getType() == 3 || area.getType() == 6) ) {
                addSumElements( engine, area, sumList.getVOList(), null );
            }
        }
    }

    /**
     * Add the given sum fields to the specified area.
     */
    private void addSumElements( Engine engine, Area area, List<SumVO> sumVOList, FieldElement layout )
            throws ReportException {

        // the elements of the summed fields are looked up in the detail area
        Area detailArea = engine.getArea( "D" );
        Object copy = null;
        if( layout != null ) {
            // One copy of the template is taken and the same copy is pasted for every sum in this
            // area.
            copy = layout.copy();
        }

        for( SumVO sumVO : sumVOList ) {
            // copy the VO because calling makeUniqueSumName overwrite this value
            SumVO copyVO = sumVO.copy();
            // Each sum is placed relative to the detail element that shows its first field; sums
            // whose field has no such element are skipped.
            Field field = PageHandlerUtilities.getField( engine, copyVO.getFirstField() );
            Element detailElement = findFieldElement( detailArea, field );

            //there must be an element of the field in the detail area
            if( detailElement == null || detailElement.getField() == null ) {
                continue;
            }

            // make sure the sum field has a unique name
            makeUniqueSumName( engine.getFields(), copyVO );

            // set the sum field's basic properties
            SummaryField sumField = engine.getFields().addSummaryField( field, 20, copyVO.getName() );
            PageHandlerUtilities.setSumProperties( engine, sumField, copyVO );

            // set the running total properties if necessary
            switch( area.getType() ) {
                case 1:
                case 4:
                    sumField.setRunningTotal( true );
                    // The reset field comes from the group at index getGroupCount(), and groups
                    // are looked up 1-based elsewhere, so this is the innermost group.
                    if( (engine.getGroupCount() > 0) ) {
                        sumField.setResetField( engine.getGroup( engine.getGroupCount() ).getGroupNameField() );
                    }
                    break;
                case 5:
                case 6:
                    // A null group is passed through when no group owns this area.
                    sumField.setGroup( findGroupForArea( area, engine ) );
                    break;
                default:
                    break;
            }

            // create a new report element for the sum field
            Section detailSection = ReportElementUtils.ensureSection( area, ( (Section)detailElement.getParent() ).indexOf() );
            FieldElement fieldElement = null;
            if( layout == null ) {
                // Without a template the element goes into section 0 with a fixed size of 1200 by
                // 255.
                fieldElement = area.getSection( 0 ).addFieldElement( sumField, 0, 0, 1200, 255 );
                // set the font to bold
                fieldElement.setBold( true );
            } else {
                fieldElement = (FieldElement)detailSection.pasteElement( copy );
            }
            fieldElement.setField( sumField );
            int newAlignment = detailElement.getField().getValueType();
            newAlignment = ReportElementUtils.remapFormatType( detailElement.getHorAlign(), newAlignment );
            // Alignment 3 right-aligns against the detail element's right edge, clamped at 0. For
            // example x 1000 + width 800 - new width 1200 gives x 600.
            if( newAlignment == 3 ) {
                fieldElement.setX( Math.max( 0, detailElement.getX() + detailElement.getWidth() - fieldElement.getWidth() ) );
            } else {
                fieldElement.setX( detailElement.getX() );
            }
            fieldElement.setHorAlign( newAlignment );
            // Operations 6 and 9 always get zero decimal places.
            if( sumField.getSummaryOperation() == 6 || sumField.getSummaryOperation() == 9 ) {
                fieldElement.setNDecimalPlaces( 0 );
            }

            // make sure the sum field doesn't overlap with existing report elements
            avoidElementOverlap( fieldElement );
        }
    }

    /**
     * Make sure the sum field doesn't overlap with any existing report elements.
     */
    private void avoidElementOverlap( FieldElement newField ) {
        Section section = (Section)newField.getParent();
        // The original Y is kept as an offset added to each push-down, so shifts accumulate on top
        // of the starting position.
        int verticalOffset = newField.getY();
        for( Element element : section.getElements() ) {
            // Only field elements that are not layout fields are treated as obstacles.
            if( element.getType() == 36
                    && !PageHandlerUtilities.isLayoutField( ( (FieldElement)element ).getField() ) ) {
                Rectangle rectangle = new Rectangle( newField.getX(), newField.getY(), newField.getWidth(), newField.getHeight() );
                // check overlap with the other field elements
                if( element.getType() == 36 && element != newField
                        && rectangle.intersects( new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() ) ) ) {
                    // Elements are checked in section order against the current bounds, so after a
                    // move later elements are tested at the new position.
                    newField.setY( element.getY() + element.getHeight() + verticalOffset );
                }
            }
        }
    }

    /**
     * Append a number to the given sum's name until the name is unique.
     */
    private void makeUniqueSumName( Fields fields, SumVO sumVO ) {
        // If the name is taken, " #" and a counter are appended. For example "Sum" becomes "Sum
        // #1", or "Sum #2" when "Sum #1" also exists.
        String sumName = sumVO.getName();
        if( fields.getSummaryField( sumName ) == null ) {
            return;
        }

        int index = 1;
        sumName = new StringBuilder( sumName ).append( " #" ).toString();
        while( fields.getSummaryField( sumName + index ) != null ) {
            index++;
        }
        sumVO.setName( sumName + index );
    }

    /**
     * Find the group corresponding to the given area.
     *
     * @return the group for the area, or null if no such group exists.
     */
    private Group findGroupForArea( Area area, Engine engine ) {
        try {
            // Groups are numbered from 1 up to getGroupCount() inclusive.
            for( int groupIndex = 1; groupIndex <= engine.getGroupCount(); groupIndex++ ) {
                Group group = engine.getGroup( groupIndex );
                // Identity comparison: the area must be the group's own header or footer object.
                if( group.getHeader() == area || group.getFooter() == area ) {
                    return group;
                }
            }
        } catch( ReportException e ) {
            if( BaseUtils.ht() ) {
                BaseUtils.c( e );
            }
        }
        return null;
    }

    /**
     * Find the element in the given area that shows the given field.
     * This is used so we can mimic the position of that element.
     */
    private Element findFieldElement( Area area, Field field ) {
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            Section section = area.getSection( i );
            for( Element element : section.getElements() ) {
                // Element types 36 and 48 are matched by field identity; the first match in
                // section order wins.
                if( element.getType() == 36 || element.getType() == 48 ) {
                    if( element.getField() == field ) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Configure the summary field and set all field values
     *
     * @param engine The engine
     * @param index The index of the summary field inside the engine
     * @param sumVO The {@link SumVO} with all needed data
     * @throws ReportException if the field value is not supported
     */
    private void setSumField( Engine engine, int index, SumVO sumVO ) throws ReportException {
        SummaryField summaryField = null;
        String name = sumVO.getName();
        final Fields fields = engine.getFields();
        final int operation = PageHandlerUtilities.mapSumOperation( sumVO.getOperation() );
        final Field field = PageHandlerUtilities.getField( engine, sumVO.getFirstField() );

        //sumfield set
        if( index < fields.getSummaryFieldsCount() ) {
            summaryField = fields.getSummaryField( index );
            summaryField.setName( name );
            summaryField.setField( field );
            summaryField.setSummaryOperation( operation );
        } else { //sumfield new
            summaryField = fields.addSummaryField( field, operation, name );
            summaryField.setRunningTotal( false );
            summaryField.setSummaryFieldType( 0 );
            summaryField.setShowPercentVal( false );
        }

        // A null second field leaves any existing second field unchanged.
        if( sumVO.getSecondField() != null ) {
            summaryField.setField2nd( PageHandlerUtilities.getField( engine, sumVO.getSecondField() ) );
        }
        summaryField.setSummaryNth( sumVO.getNth() );
    }

}
