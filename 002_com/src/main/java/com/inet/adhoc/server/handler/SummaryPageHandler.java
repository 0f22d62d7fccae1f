/*
 * Builds the Summary page from the engine's summary fields and writes the user's sums back into
 * the engine. createPage offers the page only for empty reports or for reports with at least one
 * summary field; for ready reports it fills the page with the existing sums and all fields.
 * fillEngine follows one of two paths. For ready reports it overwrites or appends summary fields
 * in list order through applySumVOToField. Otherwise applySumFields adds new summary fields and
 * field elements beside the detail elements they sum, and then summary fields that isLayoutField
 * reports are removed.
 */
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

public class SummaryPageHandler implements PageHandler
{

    /**
     * Creates a summary page if the current report contains one or more summary fields.
     */
    @Override
    public Page createPage( Engine engine, PageInfo info )
    {
        // An empty report gets the page without choices or page data.
        if( info.isEmptyReport() )
        {
            return new Page( PageType.Summary );
        }
        else
        {
            try
            {
                int sumCount = engine.getFields().getSummaryFieldsCount();

                if( sumCount > 0 )
                {
                    Page sumPage = new Page( PageType.Summary );
                    SumPageDataVO sumData = new SumPageDataVO();
                    // Only ready reports get preset choices and the field list; other reports get
                    // an empty SumPageDataVO.
                    if( info.isReadyReport() )
                    {
                        sumPage.setUserChoices( createSumVOList( engine ) );
                        VOList<FieldVO> fields = PageHandlerUtilities.getAllFields( engine );
                        sumData.setFields( fields == null ? null : fields.getVOList() );

                    }
                    sumPage.setPageData( sumData );
                    return sumPage;
                }
            }
            catch( ReportException e )
            {
            }
        }
        // Reached when the report has no summary fields or reading them failed; the exception is
        // dropped without logging.
        return null;
    }

    /**
     * Converts each engine summary field, in index order, into a SumVO; on a ReportException the
     * list built so far is returned.
     */
    private VOList<SumVO> createSumVOList( Engine engine )
    {
        List<SumVO> jsonSumList = new ArrayList<>();
        try
        {
            for( int i = 0; i < engine.getFields().getSummaryFieldsCount(); i++ )
            {
                SummaryField engineSummaryField = engine.getFields().getSummaryField( i );
                jsonSumList.add( PageHandlerUtilities.getSumVO( engineSummaryField ) );
            }
        }
        catch( ReportException e )
        {
        }

        return new VOList<SumVO>( jsonSumList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO pageVO, PageInfo info, DataInfo dataInfo ) throws ReportException
    {
        @SuppressWarnings("unchecked")
        VOList<SumVO> sumList = (VOList<SumVO>)pageVO;
        Fields engineFields = engine.getFields();

        // The ready-report path only updates summary fields; no elements are added or removed.
        if( info.isReadyReport() )
        {
            // engineSumCounter pairs the n-th SumVO with the n-th existing summary field, so each
            // sum keeps its position.
            int engineSumCounter = 0;
            if( sumList.getVOList() == null )
            {
                return engine;
            }
            for( SumVO vo : sumList.getVOList() )
            {
                applySumVOToField( engine, engineSumCounter++, vo );
            }
        }
        else
        {
            // A null or empty list skips the additions but still runs the clean-up below.
            if( sumList != null && sumList.getSize() > 0 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[AdHoc] set sum fields properties" );
                }
                applySumFields( engine, sumList, info );
            }
            // i only advances when nothing was removed, since a removal shifts the next field into
            // slot i; e.g. [L, L, X] with L a layout field removes twice at index 0, then keeps X.
            for( int i = 0; i < engineFields.getSummaryFieldsCount(); )
            {
                if( PageHandlerUtilities.isLayoutField( engineFields.getSummaryField( i ) ) )
                {
                    engineFields.removeSummaryField( i );
                }
                else
                {
                    i++;
                }
            }
        }

        return engine;
    }

    /**
     * Walks all areas and narrows each area's field elements with filterByType and 11.
     */
    private void applySumFields( Engine engine, VOList<SumVO> sumList, PageInfo info ) throws ReportException
    {
        for( int i = 0; i < engine.getAreaCount(); i++ )
        {
            Area area = engine.getArea( i );
            List<Element> areaElements = PageHandlerUtilities.getElementsOfArea( area, FieldElement.class );
            areaElements = FormatHelper.filterByType( areaElements, 11 );
            // In layout mode the first remaining element of an area is the template, and areas
            // without one are skipped. For empty reports only areas of type 3 or 6 get new
            // elements, created without a template.
            if( info.isLayout() )
            {
                if( areaElements.size() > 0 )
                {
                    addSummaryFieldsToArea( engine, area, sumList.getVOList(), (FieldElement)areaElements.get( 0 ) );
                }
            }
            else if( info.isEmptyReport() && ( area.getType() == 3 || area.getType() == 6 ) )
            {
                addSummaryFieldsToArea( engine, area, sumList.getVOList(), null );
            }
        }
    }

    /**
     * Adds a summary field element for each of the given sums to the specified area.
     * 
     * @param engine
     *            the engine
     * @param area
     *            the target area
     * @param sums
     *            the sums to add
     * @param tmplField
     *            the template element, or {@code null} to create new field elements
     */
    private void addSummaryFieldsToArea( Engine engine, Area area, List<SumVO> sums, FieldElement tmplField )
        throws ReportException
    {
        // The detail area is searched for the element that shows each sum's source field; that
        // element's section, position and alignment place the new element.
        Area detail = engine.getArea( "D" );
        Object tmplElement = null;
        if( tmplField != null )
        {
            // A single copy of the template is made here and pasted once per sum.
            tmplElement = tmplField.copy();
        }
        for( SumVO sumVO : sums )
        {
            sumVO = sumVO.copy();
            Field sourceField = PageHandlerUtilities.getField( engine, sumVO.getFirstField() );
            Element original = findElementForField( detail, sourceField );
            // A sum whose source field has no element of type 36 or 48 in the detail area is
            // skipped, and no summary field is created for it.
            if( original == null || original.getField() == null )
            {
                continue;
            }
            makeUniqueSumName( engine.getFields(), sumVO );

            // Created with operation 20; setSumProperties then applies the VO's settings.
            SummaryField f = engine.getFields().addSummaryField( sourceField, 20, sumVO.getName() );
            PageHandlerUtilities.setSumProperties( engine, f, sumVO );

            // Area types 1 and 4 get a running total, reset by the group name field of the group
            // at index getGroupCount(). Types 5 and 6 are tied to the group whose header or footer
            // is this area. Other types stay as created.
            switch( area.getType() )
            {
                case 1:
                case 4:
                    f.setRunningTotal( true );
                    if( engine.getGroupCount() > 0 )
                    {
                        f.setResetField( engine.getGroup( engine.getGroupCount() ).getGroupNameField() );
                    }
                    break;
                case 5:
                case 6:
                    Group g = findGroupForArea( area, engine );
                    f.setGroup( g );
                    break;
            }

            // The target section has the same index in this area as the original's section has in
            // the detail area, resolved by FormatHelper.sectionAt.
            Section section = FormatHelper.sectionAt( area, ( (Section)original.getParent() ).indexOf() );
            FieldElement e = null;
            Object tmpElement = null;
            // Without a template, a bold 1200 x 255 field element is added at 0,0 in the area's
            // first section, not in the section chosen above.
            if( tmplField == null )
            {
                FieldElement addFieldElement = area.getSection( 0 ).addFieldElement( f, 0, 0, 1200, 255 );
                addFieldElement.setBold( true );
                e = addFieldElement;
            }
            else
            {
                //paste a copy of the template element
                e = (FieldElement)section.pasteElement( tmplElement );
            }

            e.setField( f );
            int vt = original.getField().getValueType();
            int align = FormatHelper.alignmentFor( original.getHorAlign(), vt );

            // With alignment 3 the right edges match; e.g. an original at x 1000 with width 2000
            // and a new width of 1200 gives x 1800, and the result is never below 0.
            if( align == 3 )
            {
                e.setX( Math.max( 0, original.getX() + original.getWidth() - e.getWidth() ) );
            }
            else
            {
                e.setX( original.getX() );

            }
            e.setHorAlign( align );
            // Summary operations 6 and 9 are shown with no decimal places.
            if( f.getSummaryOperation() == 6
                || f.getSummaryOperation() == 9 )
            {

                e.setNDecimalPlaces( 0 );
            }
            // Runs last, after X and width are final, because the overlap test uses the element's
            // current bounds.
            moveBelowOverlappingElements( e );
        }

    }

    /**
     * Moves the new element below every other non-layout field element of type 36 in the section
     * that overlaps its bounds, keeping its original Y as the gap.
     */
    private void moveBelowOverlappingElements( FieldElement e )
    {
        // marginY is the element's Y before any move and is reused as the gap below each
        // overlapped element.
        Section engineSection = (Section)e.getParent();
        int marginY = e.getY();
        for( Element imageElement : engineSection.getElements() )
        {
            if( imageElement.getType() != 36
                || PageHandlerUtilities.isLayoutField( ( (FieldElement)imageElement ).getField() ) )
            {
                continue;
            }
            // Rebuilt on every pass because e may already have moved; e.g. with Y 20 and an
            // overlapping element at Y 0 with height 255, e moves to Y 275.
            Rectangle area = new Rectangle( e.getX(), e.getY(), e.getWidth(), e.getHeight() );
            if( imageElement.getType() == 36 && imageElement != e
                && area.intersects( new Rectangle( imageElement.getX(), imageElement.getY(), imageElement.getWidth(),
                                                   imageElement.getHeight() ) ) )
            {
                e.setY( imageElement.getY() + imageElement.getHeight() + marginY );
            }
        }
    }

    /**
     * We guarantee, that a summary field has a unique name with this method.<br>
     * In some occasions, there are Summary Fields with the same name in the report.<br>
     * But this is not allowed for summary fields from the UI, so we need to rename them.
     * 
     * @param fields
     *            - the fields of the engine
     * @param vo
     *            - the summary VO
     */
    private void makeUniqueSumName( Fields fields, SumVO vo )
    {
        // A free name is kept. Otherwise "Total #1", "Total #2" and so on are tried; with Total
        // and Total #1 taken, the VO becomes Total #2.
        String name = vo.getName();
        if( fields.getSummaryField( name ) == null )
        {
            return;
        }
        int i = 1;
        name += " #";
        while( fields.getSummaryField( name + i ) != null )
        {
            i++;
        }
        vo.setName( name + i );
    }

    /**
     * Groups are indexed from 1 to getGroupCount(). Returns null when no group has this area as
     * header or footer, or when reading fails.
     */
    private Group findGroupForArea( Area area, Engine engine )
    {

        try
        {
            for( int i = 1; i <= engine.getGroupCount(); i++ )
            {
                Group g = engine.getGroup( i );
                if( g.getHeader() == area || g.getFooter() == area )
                {
                    return g;
                }
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.gk() )
            {
                BaseUtils.warning( e );
            }
        }
        return null;
    }

    /**
     * Finds the element in the area that shows the specified field.
     * 
     * @param area
     *            detail area
     * @param field
     *            field
     * @return the element, or {@code null} if not found
     */
    private Element findElementForField( Area area, Field field )
    {
        // Searches section by section and returns the first element of type 36 or 48 whose field
        // is the same object as field.
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            List<Element> elements = area.getSection( i ).getElements();
            for( Element element : elements )
            {
                if( element.getType() != 36 && element.getType() != 48 )
                {
                    continue;
                }
                if( element.getField() == field )
                {
                    return element;
                }
            }
        }
        return null;
    }

    private void applySumVOToField( Engine engine, int engineSumCounter, SumVO vo ) throws ReportException
    {
        SummaryField f = null;

        Object tmpElement = null;

        String name = vo.getName();
        Fields engineFields = engine.getFields();
        int op = PageHandlerUtilities.mapSumOperation( vo.getOperation() );

        Field field = PageHandlerUtilities.getField( engine, vo.getFirstField() );

        // An existing summary field at this index is renamed, rebound and given the new operation,
        // and keeps its other settings. Past the end, a new one is added with running total off,
        // summary type 0 and no percent value.
        if( engineSumCounter < engineFields.getSummaryFieldsCount() )
        {
            f = engineFields.getSummaryField( engineSumCounter );
            f.setName( name );
            f.setField( field );
            f.setSummaryOperation( op );
        }
        else
        {
            f = engineFields.addSummaryField( field, op, name );
            f.setRunningTotal( false );
            f.setSummaryFieldType( 0 );
            f.setShowPercentVal( false );
        }
        // The second field is only changed when the VO has one, while the nth value is always
        // written.
        if( vo.getSecondField() != null )
        {
            f.setField2nd( PageHandlerUtilities.getField( engine, vo.getSecondField() ) );
        }
        f.setSummaryNth( vo.getNth() );
    }

}
