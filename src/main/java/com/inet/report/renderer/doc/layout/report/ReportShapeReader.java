/*
 * Turns a report, or a subreport, into a tree of layout shapes: areas hold section shapes, which
 * hold one shape per supported element. Sections and elements that can never show are left out,
 * while crosstabs and subreports become nested shapes with their own children. readReport yields a
 * horizontal layout rooted at a ReportShape, and readSubreport yields a SubreportShape for use
 * inside an enclosing reader. The multi-column settings read in the constructor decide which
 * sections become repeatable MultiSectionShapes.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.LicenseKeyChecker;
import com.inet.report.Line;
import com.inet.report.RendererBase;
import com.inet.report.Report;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.Utils;
import com.inet.report.renderer.doc.layout.LayouterShape;
import com.inet.report.renderer.doc.layout.ReportLayout;
import com.inet.report.renderer.doc.layout.ReportLayoutHorizontal;

import java.util.ArrayList;
import java.util.List;

public class ReportShapeReader {

    private Report report;
    private Subreport subreport;
    private final boolean drillDownEngine;

    private int multiColumnGap;
    private int multiColumnWidth;
    private boolean multiColumns;

    public ReportShapeReader( Report report ) {
        this.report = report;
        // The drill-down flag decides which suppress settings canBeVisible checks.
        this.drillDownEngine = report.getEngine().isDrillDownEngine();
        ReportProperties props = report.getReportProperties();

        // The horizontal gap and label width become the gap and width of each repeated section
        // instance.
        multiColumnGap = props.getHorizontal();
        multiColumnWidth = props.getLabelWidth();
        multiColumns = props.isFormatWithMultipleColumns();
    }

    public ReportShapeReader( Subreport subreport ) {
        // A subreport is read through the report of its engine, so the same reading code serves
        // both cases; subreport must be set before readSubreport is called.
        this( getReport( subreport.getEngine() ) );
        this.subreport = subreport;
    }

    /**
     * Reads the given {@link com.inet.report.Report} into a horizontal {@link ReportLayout}.
     * 
     * @return the layout with a {@link ReportShape} as root
     */
    @SuppressWarnings("unchecked")
    public ReportLayout readReport() {
        ReportShape rootShape = new ReportShape( report );
        // Children are read with the root already created, because shapes need their parent when
        // they are built.
        rootShape.setChildren( readReportImpl( rootShape ) );
        return new ReportLayoutHorizontal( rootShape );
    }

    SubreportShape readSubreport( LayouterShape parent ) {
        SubreportShape rootShape = new SubreportShape( parent, subreport );
        rootShape.setChildren( readReportImpl( rootShape ) );
        return rootShape;
    }

    @SuppressWarnings("unchecked")
    List<LayouterShape> readReportImpl( LayouterShape parent ) {
        Group[] areaPairs = report.getAreaPairs();
        // A report without area pairs yields null children instead of an empty list.
        if( areaPairs == null ) {
            return null;
        }
        List<LayouterShape> areas = new ArrayList<LayouterShape>();
        for( int i = 0; i < areaPairs.length; i++ ) {
            Group areaPair = areaPairs[i];
            // The indentation of each group is reset to 0 so the shapes keep the positions stored
            // in the report.
            areaPair.setIndentation( 0 );
            // Header areas come before footer areas, so the list keeps the report's order of
            // areas.
            readArea( parent, areas, areaPair.getHeader() );
            readArea( parent, areas, areaPair.getFooter() );
        }
        // A watermark area is added at the end, only for the main report and only when a watermark
        // is set.
        if( LicenseKeyChecker.getInstance().getWaterMark() != null && report.isMain() ) {
            readArea( parent, areas, ( (RendererBase)report ).createWaterMarkArea().getModel() );
        }
        return areas;
    }

    @SuppressWarnings("unchecked")
    private void readArea( LayouterShape parent, List<LayouterShape> areas, Area area ) {
        if( area == null || !canBeVisible( area ) ) {
            return;
        }

        // Sections of an area are stacked from the area's top: y grows by each section's height,
        // including sections that readSection skips.
        int x = 0;
        int y = 0;

        int count = area.getSectionCount();
        for( int i = 0; i < count; i++ ) {
            Section section = area.getSection( i );
            readSection( parent, areas, section, x, y );
            y += section.getHeight();
        }
    }

    @SuppressWarnings("unchecked")
    private void readSection( LayouterShape parent, List<LayouterShape> areas, Section section, int x, int y ) {
        if( section == null ) {
            return;
        }
        // A section that can never be visible is still read when it holds a multi-section box or
        // line, but then only its boxes and lines are kept.
        boolean hasMultiSectionElements = hasMultiSectionElements( section );
        boolean visible = canBeVisible( section );
        if( !visible && !hasMultiSectionElements ) {
            return;
        }
        int type = section.getType();
        // if the column setting is defined and the section is one of the section types 2, 5 or 6 the elements of the
        // section can be printed multiple times horizontally.
        LayouterShape areaShape = null;
        // Repeatable sections use the multi-column label width instead of the section width, so
        // positions can be repeated across the page.
        if( multiColumns && (type == 2 || type == 5 || type == 6) ) {
            areaShape = new MultiSectionShape( parent, section, x, y, multiColumnWidth, section.getHeight(),
                    multiColumnGap );
        } else {
            areaShape = new SectionShape( parent, section, x, y, section.getWidth(), section.getHeight() );
        }
        areas.add( areaShape );
        readElements( areaShape, section.getElements(), visible );
    }

    @SuppressWarnings("unchecked")
    private void readElements( LayouterShape parent, Element[] elements, boolean visible ) {
        if( elements == null ) {
            return;
        }
        for( int j = 0; j < elements.length; j++ ) {
            Element element = elements[j];
            // Elements with a negative x, and elements suppressed without a formula, can never
            // appear and are skipped.
            if( element.getX() < 0 || ( element.isSuppress() && element.getSuppressFormula() == null ) ) {
                continue;
            }
            int type = element.getType();
            // of an invisible section only boxes (38) and lines (37) are read
            if( !visible && type != 38 && type != 37 ) {
                continue;
            }

            LayouterShape elementShape = null;
            switch( type ) {
                // The type decides both the shape class and the cast, so a type must match its
                // element class.
                case 35:
                    elementShape = new TextShape( parent, (Text)element );
                    break;
                case 36:
                    elementShape = new FieldElementShape( parent, (FieldElement)element );
                    break;
                case 37:
                    elementShape = new LineShape( parent, (Line)element );
                    break;
                case 38:
                    elementShape = new BoxShape( parent, (Box)element );
                    break;
                case 39:
                    // A subreport gets its own reader, and its shapes become one child of the
                    // current parent.
                    ReportShapeReader readerReport = new ReportShapeReader( (Subreport)element );
                    SubreportShape elementSubreport = readerReport.readSubreport( parent );
                    elementShape = elementSubreport;
                    break;

                // element types without an own layout shape are skipped
                case 42:
                case 46:
                case 48:
                case 68:
                case 70:
                case 71:
                    continue;
                case 49:
                    // The crosstab's description section is read into its own shape and added as a
                    // child of the crosstab, after the crosstab has created its column lines.
                    CrossTab ct = (CrossTab)element;
                    CrosstabShape crosstab = new CrosstabShape( parent, ct );
                    CrossTabDescriptionSection desc = ct.getDescriptionSection();
                    CrossTabDescriptionSectionShape descShape = new CrossTabDescriptionSectionShape( crosstab, desc );
                    readElements( descShape, desc.getElements(), visible );
                    crosstab.addChild( descShape );
                    elementShape = crosstab;
                    break;
                default:
                    // Unknown element types stop the reading with an exception instead of being
                    // silently dropped.
                    throw new IllegalArgumentException( "Unhandled element! (" + element + ")" );
            }
            if( elementShape != null ) {
                parent.addChild( elementShape );
            }
        }
    }

    /**
     * Returns true at the first box or line marked as a multi-section element; a section without
     * elements returns false.
     */
    static boolean hasMultiSectionElements( Section section ) {
        Element[] elements = section.getElements();
        if( elements != null ) {
            for( Element element : elements ) {
                // boxes (38) and lines (37)
                if( element.getType() == 38 || element.getType() == 37 ) {
                    if( ( (AbstractLineElement)element ).isMultiSectionElement() ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean canBeVisible( Area area ) {
        if( drillDownEngine ) {
            // With drill-down, any suppress-on-drill-down formula counts as possibly visible,
            // while the normal check below also requires the formula to be non-empty.
            return !area.isSuppressOnDrillDown() || area.getSuppressOnDrillDownFormula() != null;
        } else {
            return !area.isSuppress() || area.getSuppressFormula() != null && !area.getSuppressFormula().isEmpty();
        }
    }

    private boolean canBeVisible( Section section ) {
        if( drillDownEngine ) {
            return !section.isSuppressOnDrillDown() || section.getSuppressOnDrillDownFormula() != null;
        } else {
            // Same rule as for areas, using the section's own suppress settings.
            return !section.isSuppress() || section.getSuppressFormula() != null
                && !section.getSuppressFormula().isEmpty();
        }
    }

    /**
     * Resolves the report that renders for the given engine.
     */
    static Report getReport( Engine engine ) {
        return Utils.getRenderer( engine );
    }
}
