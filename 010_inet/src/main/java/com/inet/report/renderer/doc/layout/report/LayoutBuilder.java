package com.inet.report.renderer.doc.layout.report;

import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.FieldRegistry;
import com.inet.report.Group;
import com.inet.report.Line;
import com.inet.report.ReportContext;
import com.inet.report.ReportProperties;
import com.inet.report.ReportStartup;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.layout.HorizontalPositionMap;
import com.inet.report.renderer.doc.layout.PositionMap;
import com.inet.report.renderer.doc.layout.Shape2;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the layout using the PositionMap - can contain over lap shapes.
 *
 */
public class LayoutBuilder
{

    private FieldRegistry report;

    private Subreport subreport;

    private final boolean drillDown;

    private int horizontal;

    private int labelWidth;

    private boolean multipleColumns;

    private CellLayout layoutFormat;

    /**
     * Creates a layout definition for the report.
     *
     * @param report The report.
     * @param layoutFormat layout format to determine the shape objects for the position map
     */
    public LayoutBuilder( FieldRegistry report, CellLayout layoutFormat )
    {
        this.report = report;
        // Drill-down engines use the drill-down suppress settings in the visibility checks.
        drillDown = report.getEngine().isDrillDownEngine();
        ReportProperties rp = report.getReportProperties();
        // horizontal is later used as the gap between repeated labels, and labelWidth as their
        // width.
        horizontal = rp.getHorizontal();
        labelWidth = rp.getLabelWidth();
        multipleColumns = rp.isFormatWithMultipleColumns();
        this.layoutFormat = layoutFormat;
    }

    /**
     * Creates a layout definition for a subreport.
     *
     * @param subreport The suberport
     * @param layoutFormat layout format to determine the shape objects for the position map
     */
    public LayoutBuilder( Subreport subreport, CellLayout layoutFormat )
    {
        // Groups and page size come from the subreport's engine data. The subreport itself is
        // needed only by buildSubreport.
        this( getReportFromEngine( subreport.getEngine() ), layoutFormat );
        this.subreport = subreport;
    }

    /**
     * Creates a position map object for the report or subreport.
     *
     * @return the position map containing the positions for the report or subreport controls
     */
    public PositionMap build()
    {
        // The page is the root of the shape tree. Sections become its children, and elements are
        // nested below their sections.
        PageLayout page = new PageLayout( report );
        page.setChildren( buildGroupAreas( page ) );
        return new HorizontalPositionMap( page, layoutFormat );
    }

    /**
     * Creates a subreport object.
     *
     * @param parent the parent shape
     * @return the subreport object
     */
    SubreportLayout buildSubreport( Shape2 parent )
    {
        // Valid only for a builder created from a subreport; with the report constructor,
        // subreport stays null.
        SubreportLayout sub = new SubreportLayout( parent, subreport );
        sub.setChildren( buildGroupAreas( sub ) );
        return sub;
    }

    /**
     * Create the group area.
     *
     * @param parent the parent shape
     * @return the group area elements as children for the parent
     */
    List<Shape2> buildGroupAreas( Shape2 parent )
    {
        // Without groups, null is returned and passed on as the children list.
        Group[] groups = report.getGroupsArray();
        if( groups == null )
        {
            return null;
        }

        List<Shape2> list = new ArrayList<>();

        for( int i = 0; i < groups.length; i++ )
        {
            Group group = groups[i];
            // Resets the group's indentation to 0 on the report itself before its areas are laid
            // out.
            group.setIndentation( 0 );
            // Header, then footer, for each group in group order. The children list keeps this
            // order.
            addArea( parent, list, group.getHeader() );
            addArea( parent, list, group.getFooter() );
        }

        // The watermark area is added only for the main report, after all group areas. The main
        // report must be a ReportContext here.
        if( LicenseKeyInfo.getCurrent().getWaterMark() != null && report.isMainReport() )
        {
            addArea( parent, list, ( (ReportContext)report ).getWatermarkArea().getArea() );
        }
        return list;
    }

    /**
     * Create for the area elements as child for the parent shape.
     *
     * @param parent the parent shape
     * @param list the list of children for the parent
     * @param area the area to analyze
     */
    private void addArea( Shape2 parent, List<Shape2> list, Area area )
    {
        if( area == null || !isAreaVisible( area ) )
        {
            return;
        }
        // create for all sections a section wrapper and for each element a element wrapper
        int x = 0;
        // Sections of an area stack down from y 0. y advances even when a section is skipped. E.g.
        // heights 300 and 200 put the third section at 500.
        int y = 0;
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            Section section = area.getSection( i );
            addSection( parent, list, section, x, y );

            y += section.getHeight();
        }
    }

    /**
     * Compute the position of the section.
     *
     * @param parent the parent for the section
     * @param list the list of children.
     * @param section the section which should be layout
     * @param x the origin position on x-axis
     * @param y the origin position on y-axix
     */
    private void addSection( Shape2 parent, List<Shape2> list, Section section, int x, int y )
    {
        if( section == null )
        {
            return;
        }
        // A hidden section is still laid out when it holds a multi-section box or line. Then only
        // boxes and lines are added.
        boolean hasMultiSectionObjects = hasMultiSectionElement( section );
        boolean sectionVisible = isSectionVisible( section );
        if( !sectionVisible && !hasMultiSectionObjects )
        {
            // skip this section if it is not visible and there is no multisection element on
            // it
            return;
        }
        Shape2 sectionLayout = null;
        int st = section.getType();
        // With multiple columns, sections of these types repeat across the page, using labelWidth
        // as width and horizontal as gap. All other sections use their own width.
        if( multipleColumns && ( st == 2 || st == 5 || st == 6 ) )
        {
            sectionLayout = new RepeatingSectionLayout( parent, section, x, y, labelWidth, section.getHeight(),
                                                        horizontal );
        }
        else
        {
            sectionLayout = new SectionLayout( parent, section, x, y, section.getWidth(), section.getHeight() );
        }
        list.add( sectionLayout );
        addElements( sectionLayout, section.getElements(), sectionVisible );
    }

    /**
     * Create for each element a shape object and add this to the parent. If not visible, only boxes and lines are
     * added.
     *
     * @param parent the parent for this elements
     * @param elements the elements to wrap
     * @param visible true, the object is visible false, only object which should be add to the position map
     */
    private void addElements( Shape2 parent, Element[] elements, boolean visible )
    {
        if( elements == null )
        {
            return;
        }
        for( int j = 0; j < elements.length; j++ )
        {
            Element e = elements[j];
            /* add only elements with a non-negative position that are not suppressed */
            if( e.getX() < 0 || ( e.isSuppress() && e.getSuppressFormula() == null ) )
            {
                // An element that is suppressed but has a suppress formula is kept.
                continue;
            }
            int type = e.getType();
            // In a hidden section only boxes and lines get a shape.
            if( visible || ( type == 38 || type == 37 ) )
            {
                Shape2 shape = null;
                switch( type )
                {
                    case 35: // text
                    {
                        shape = new TextLayout2( parent, (Text)e );
                        break;
                    }
                    case 36: // field
                    {
                        shape = new FieldElementLayout( parent, (FieldElement)e );
                        break;
                    }
                    case 37: // line
                    {
                        shape = new LineLayout( parent, (Line)e );
                        break;
                    }
                    case 38: // box
                    {
                        shape = new BoxLayout( parent, (Box)e );
                        break;
                    }
                    case 39: // subreport
                    {
                        // A subreport gets its own builder, so its sections nest below this shape.
                        shape = new LayoutBuilder( (Subreport)e, layoutFormat ).buildSubreport( parent );
                        break;
                    }
                    // element types without a layout shape
                    case 42:
                    case 46:
                    case 48:
                    case 68:
                    case 70:
                    case 71:
                    case 72:
                    {
                        // These types add no shape.
                        break;
                    }
                    // Crosstabs have their description section as child - their dimensions will be determined
                    // using the size of their rows and columns instances
                    case 49:
                    {
                        CrossTab cb = (CrossTab)e;
                        CrossTabLayout ctLayout = new CrossTabLayout( parent, cb );
                        CrossTabDescriptionSection desc = cb.getDescriptionSection();
                        // The description section is nested in the crosstab shape, and its
                        // elements use the same visibility as the crosstab's section.
                        CrossTabDescriptionLayout descLayout = new CrossTabDescriptionLayout( ctLayout, desc );
                        addElements( descLayout, desc.getElements(), visible );
                        ctLayout.addChild( descLayout );
                        shape = ctLayout;
                        break;
                    }
                    // Any other element type aborts the whole layout with an exception.
                    default:
                        throw new IllegalArgumentException( "Unhandled element! (" + e + ")" );
                }
                if( shape != null )
                {
                    parent.addChild( shape );
                }
            }
        }
    }

    /**
     * Test the section element for a multi-section element.
     *
     * @param section the section to test
     * @return true contains an element a multi-section object
     */
    static boolean hasMultiSectionElement( Section section )
    {
        Element[] es = section.getElements();
        if( es != null )
        {
            for( Element element : es ) {
                // The cast is valid only because the check is limited to boxes and lines.
                if( ( element.getType() == 38 || element.getType() == 37 )
                    && ( (AbstractLineElement)element ).isMultiSectionElement() )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test the area is visible for drilldown and normal tests
     *
     * @param area the area to test
     * @return true the area should be displayed
     */
    private boolean isAreaVisible( Area area )
    {
        // Drill-down keeps the area if any drill-down suppress formula exists. The normal check
        // also requires the formula to be non-empty.
        return drillDown ? !area.isSuppressOnDrillDown() || area.getSuppressOnDrillDownFormula() != null
            : !area.isSuppress() || area.getSuppressFormula() != null && !area.getSuppressFormula().isEmpty();
    }

    /**
     * Test the section is visible for drilldown and normal tests
     *
     * @param section the section to test
     * @return true the section should be displayed
     */
    private boolean isSectionVisible( Section section )
    {
        // Same rule as isAreaVisible, applied to a section.
        return drillDown ? !section.isSuppressOnDrillDown() || section.getSuppressOnDrillDownFormula() != null
            : !section.isSuppress()
                || section.getSuppressFormula() != null && !section.getSuppressFormula().isEmpty();
    }

    /**
     * Try to get the FieldRegistry object from the engine, normal from the engine or drill down engine.
     *
     * @param e the engine which should be analyzed
     * @return the FieldRegistry object
     */
    static FieldRegistry getReportFromEngine( Engine e )
    {
        return ReportStartup.getEngineData( e );
    }
}
