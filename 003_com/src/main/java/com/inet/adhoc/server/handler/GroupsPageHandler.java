/*
 * Builds the groups page from an engine's groups and rewrites those groups from the user's list of
 * GroupVO choices. createPage reads each group into a GroupVO through PageHandlerUtilities.
 * fillEngine walks the choices in order: it reuses existing groups by position or appends new ones
 * that take over the last group's layout, then dissolves any surplus groups. Dissolving copies a
 * group's header and footer elements into the enclosing sections before the group is removed.
 * Engine group indexes start at 1, while the loop counters start at 0.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to handle the groups UI
 */
public class GroupsPageHandler implements PageHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState reportState )
    {
        // An empty report always gets a bare Groups page, with no choices and no data.
        if( reportState.isEmptyReport() )
        {
            return new Page( PageType.Groups );
        }

        Page page = null;
        try
        {
            // With no groups the page stays null, which the interface allows. Choices and field
            // data are attached only in the ready state.
            if (engine.getGroupCount() != 0)
            {
                page = new Page( PageType.Groups );
                if( reportState.isReadyReport() )
                {
                    page.setUserChoices( createGroupVOs( engine ) );
                    page.setPageData( PageHandlerUtilities.getAllFields( engine ) );
                }
            }
        }
        catch( ReportException e )
        {
            // ignored, the page is returned as far as it was built
        }

        return page;
    }

    private VOList<GroupVO> createGroupVOs( Engine engine )
    {
        List<GroupVO> groups = new ArrayList<GroupVO>();
        try
        {
            // Engine groups run from 1 to getGroupCount() inclusive. A GroupVO that comes back
            // null is left out, so the list can be shorter than the group count.
            for( int i = 1; i <= engine.getGroupCount(); i++ )
            {
                GroupVO group = PageHandlerUtilities.getGroupVO( engine.getGroup( i ) );
                if( group != null )
                {
                    groups.add( group );
                }
            }
        }
        catch( ReportException e )
        {
            // ignored, the groups found so far are returned
        }
        return new VOList<GroupVO>( groups );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO VO, ReportState reportState, PageSettings settings ) throws ReportException
    {
        // The VO is cast without a check. A null or empty list takes the else branch, which
        // removes every group.
        VOList<GroupVO> groups = (VOList<GroupVO>)VO;
        if( groups != null && groups.getSize() > 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set groups properties" ); //$NON-NLS-1$
            }
            // i counts the choices and is also the 0-based position passed to getOrCreateGroup, so
            // choice n reuses engine group n+1.
            int i = 0;
            for( GroupVO groupVO : groups.getVOList() )
            {
                Field field = PageHandlerUtilities.getField( engine, groupVO.getField() );
                Group group = getOrCreateGroup( engine, field, i++ );
                PageHandlerUtilities.setGroupProperties( engine, group, groupVO );
            }

            // Surplus groups are dissolved one at a time at index i+1, because each removal shifts
            // the next group down to that index. Example: 3 engine groups and 1 choice give i=1
            // and size=3, so group 2 is dissolved twice and only group 1 is left.
            int size = engine.getGroupCount();
            for( int k = i; k < size; k++ )
            {
                dissolveGroup( engine, i + 1 );
            }
        }
        else
        {
            // count is read once before the loop, because each dissolve of group 1 lowers
            // getGroupCount() and shifts the remaining groups down.
            int count = engine.getGroupCount();
            for( int i = 0; i < count; i++ )
            {
                dissolveGroup( engine, 1 );
            }
        }
        return engine;
    }

    /**
     * Moves the elements of group groupIndex into the sections around it, then removes the group.
     * For an inner group the targets are the last header section and the first footer section of
     * the group just outside it. For group 1 the targets are the PH and PF areas when its header
     * repeats, otherwise the RH and RF areas.
     */
    private void dissolveGroup( Engine engine, int groupIndex ) throws ReportException
    {
        Group group = engine.getGroup( groupIndex );

        Section targetHeader = null;
        Section targetFooter = null;
        boolean repeatGroupHeader = false;
        if( groupIndex > 1 )
        {
            Area area = engine.getGroup( groupIndex - 1 ).getHeader();
            targetHeader = area.getSection( area.getSectionCount() - 1 );
            targetFooter = engine.getGroup( groupIndex - 1).getFooter().getSection( 0 );
        }
        else
        {
            // repeatGroupHeader can only become true for group 1. copyElementsToSection later uses
            // it to keep certain element types out of PH and PF.
            if( group.getRepeatGroupHeader() )
            {
                repeatGroupHeader = true;
                Area area = engine.getArea( "PH" );
                targetHeader = area.getSection( area.getSectionCount() - 1 );
                area = engine.getArea( "PF" );
                targetFooter = area.getSection( 0 );
            }
            else
            {
                Area area = engine.getArea( "RH" );
                targetHeader = area.getSection( area.getSectionCount() - 1 );
                area = engine.getArea( "RF" );
                targetFooter = area.getSection( 0 );
            }
        }

        Area groupHeader = group.getHeader();
        Area groupFooter = group.getFooter();
        // Both copies run before removeGroup, while the elements still sit in the group's areas
        // where collectElementsOf finds them.
        copyElementsToSection( groupHeader, groupFooter, targetHeader, targetFooter, repeatGroupHeader, engine );
        copyElementsToSection( groupFooter, groupHeader, targetFooter, targetHeader, repeatGroupHeader, engine );
        engine.removeGroup( groupIndex );
    }

    /**
     * Copies each element collected for source into target. It skips elements of type 36 whose
     * FieldElement field has type 11 or 12. When repeatGroupHeader is set, it also skips elements
     * of type 42 or 49. A line that ends in source is not copied; instead its end section is moved
     * to target, so it still spans into a surviving section.
     */
    private void copyElementsToSection( Area source, Area oponent, Section target, Section section,
                                        boolean repeatGroupHeader, Engine engine ) throws ReportException
    {
        // The list holds the source area's own elements plus lines from other areas that end
        // inside source.
        List<Element> elements = collectElementsOf( engine, source );
        for( Element element : elements )
        {
            if( element.getType() == 36 )
            {
                Field field = ((FieldElement)element).getField();
                if( field != null && (field.getType() == 11 ||
                        field.getType() == 12) )
                {
                    continue;
                }
            }
            if( repeatGroupHeader )
            {
                // these element types are not moved into the page header and footer
                if( element.getType() == 42 ||
                        element.getType() == 49 )
                {
                    continue;
                }
            }

            if( element instanceof AbstractLineElement )
            {
                AbstractLineElement line = (AbstractLineElement)element;
                if( spansArea( line, source ) )
                {
                    line.setEndSection( target );
                    continue;
                }
            }
            // A copy is pasted into target, and the original element is left where it was.
            target.pasteElement( element.copy() );
        }
    }

    /**
     * Scans every section of every non-null area in the engine. It keeps all elements of area
     * itself, plus any line element elsewhere whose end section lies in area.
     */
    private List<Element> collectElementsOf( Engine engine, Area area ) throws IndexOutOfBoundsException, ReportException
    {
        List<Element> elements = new ArrayList<Element>();
        for( int iArea = 0; iArea < engine.getAreaCount(); iArea++ )
        {
            Area newArea = engine.getArea( iArea );
            if( newArea != null )
            {
                for( int i = 0; i < newArea.getSectionCount(); i++ )
                {
                    Section section = newArea.getSection( i );
                    List<?> newElements = section.getElementsV();
                    for( Iterator<?> iterator = newElements.iterator(); iterator.hasNext(); )
                    {
                        Element element = (Element)iterator.next();
                        // Membership is decided by object identity, not by equality.
                        if( newArea == area )
                        {
                            elements.add( element );
                        }
                        else
                        {
                            if( element instanceof AbstractLineElement )
                            {
                                AbstractLineElement line = (AbstractLineElement)element;
                                if( spansArea( line, area ) )
                                {
                                    elements.add( element );
                                }
                            }
                        }
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Returns true only for a line that spans several sections and whose end section is one of
     * area's sections, compared by identity.
     */
    private boolean spansArea( AbstractLineElement line, Area area )
    {
        if( line.spansMultipleSections() )
        {
            for( int j = 0; j < area.getSectionCount(); j++ )
            {
                Section targetSection = area.getSection( j );
                if( line.getEndSection() == targetSection )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns engine group i+1 if it exists, otherwise appends a group on field. fillEngine passes
     * consecutive i values, so a new group is only ever added at the end.
     */
    private Group getOrCreateGroup( Engine engine, Field field, int i ) throws ReportException
    {
        if( i < engine.getGroupCount() )
        {
            return engine.getGroup( i + 1 );
        }
        Group group = null;
        // A group appended after existing ones copies the last group's section heights and
        // properties, plus its field elements of field type 12 and 11. The very first group gets a
        // fixed layout instead.
        if( engine.getGroupCount() > 0 )
        {
            // the new group takes over the layout of the last group
            Group lastGroup = engine.getGroup( engine.getGroupCount() );
            group = engine.addGroup( field );
            copyGroupAreas( lastGroup.getHeader(), group.getHeader(), group.getGroupNameField() );
            copyGroupAreas( lastGroup.getFooter(), group.getFooter(), group.getGroupNameField() );
        }
        else
        {
            group = engine.addGroup( field );

            // The header and footer first sections both get height 355. The group name field goes
            // into the header as a square LONG_WIDTH database picture when its value type is 14.
            // Otherwise it becomes a full-width bold field element with horizontal alignment 1.
            Section header = group.getHeader().getSection( 0 );
            header.setHeight( 355 );
            group.getFooter().getSection( 0 ).setHeight( 355 );
            if( group.getGroupNameField().getValueType() == 14 )
            {
                header.addDatabasePicture( group.getGroupNameField(), 0, 50, ReportElementUtils.LONG_WIDTH,
                                           ReportElementUtils.LONG_WIDTH );
            }
            else
            {
                FieldElement fieldName = header.addFieldElement( group.getGroupNameField(), 0,
                                                                 ReportElementUtils.Y_MARGIN, header.getWidth(),
                                                                 ReportElementUtils.HEIGHT );
                fieldName.setHorAlign( 1 );
                fieldName.setBold( true );
            }
        }
        return group;
    }

    /**
     * Gives targetGroup at least as many sections as sourceGroup, copying height and properties
     * section by section. It then copies field elements: those with field type 12 are rebound to
     * field, while those with type 11 keep their own field.
     */
    private void copyGroupAreas( Area sourceGroup, Area targetGroup, Field field ) throws ReportException
    {
        for( int i = 0; i < sourceGroup.getSectionCount(); i++ )
        {
            Section source = sourceGroup.getSection( i );
            Section target = ReportElementUtils.ensureSection( targetGroup, i );
            target.setHeight( source.getHeight() );
            target.copyProperties( source );
        }

        copyFieldElementsOfType( sourceGroup, targetGroup, 12, field );
        copyFieldElementsOfType( sourceGroup, targetGroup, 11, null );
    }

    private void copyFieldElementsOfType( Area sourceGroup, Area targetGroup, int type, Field newField )
            throws ReportException
    {
        List<FieldElement> elements = ReportElementUtils.filterFieldElements( PageHandlerUtilities.getElementsOfArea( sourceGroup, FieldElement.class ), type );
        for( FieldElement fieldElement : elements )
        {
            Object copy = fieldElement.copy();
            // Each copy goes into the section with the same index as its source section, which is
            // created if needed so the positions match.
            Section section = ReportElementUtils.ensureSection( targetGroup, ((Section)fieldElement.getParent()).indexOf() );
            Element newElement = section.pasteElement( copy );
            if( newField != null )
            {
                newElement.setField( newField );
            }
        }
    }
}
