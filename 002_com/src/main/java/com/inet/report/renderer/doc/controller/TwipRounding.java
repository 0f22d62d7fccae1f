/*
 * Snaps element geometry in every section to multiples of 15 twips through roundToGrid. For each
 * element the y position, height and layout offset are rounded. Lines and boxes also get their end
 * y rounded, and multi-section ones keep their height. Cross tabs instead have their y position,
 * vertical cell margins, grid line widths and header heights rounded. A section's height becomes
 * the larger of its own rounded height and the lowest rounded element bottom.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.EngineInfo;
import com.inet.report.ReportComponentUtils;
import com.inet.report.ReportGroups;
import com.inet.report.Section;

import java.util.ArrayList;

/**
 * This class apply twip rounding for all elements in section.
 * Rounding to multiples of 15 twips (1px at 96dpi)
 */
public class TwipRounding {

    static void roundSections( ReportGroups groups ) {
        ArrayList list = groups.getSections();
        int size = list.size();
        for( int i = 0; i < size; i++ ) {
            Section section = (Section) list.get( i );
            roundSectionElements( section );
        }
    }

    private static void roundSectionElements( Section section ) {
        // Lowest bottom edge among elements whose height was rounded; used at the end to grow the
        // section.
        int cursorY = 0;
        boolean multiSectionElement = false;
        int count = section.getReportElementsCount();
        for( int i = 0; i < count; i++ ) {
            Element element = section.getReportElement( i );
            multiSectionElement = false;
            switch( element.getType() ) {
                // line and box: round the end point, then fall through to the common rounding
                case 37:
                case 38: {
                    AbstractLineElement line = (AbstractLineElement) element;
                    line.setY2( roundToGrid( line.getY2() ) );
                    multiSectionElement = line.isMultiSectionElement();
                }
                default: {
                    int h;
                    int y = roundY( element );
                    // Multi-section lines and boxes keep their height and do not count toward
                    // cursorY.
                    if( !multiSectionElement ) {
                        h = roundToGrid( element.getHeight() );
                        // A negative rounded height is logged and not applied, and cursorY is left
                        // unchanged.
                        if( h >= 0 ) {
                            element.setHeight( h );
                            cursorY = Math.max( cursorY, y + h );
                        } else {
                            BaseUtils.error( "Element height < 0: " + h + " - " + element );
                        }
                    }
                    // Cross tabs take their own case, so their height and layout offset are not
                    // rounded here.
                    EngineInfo.setLayoutOffset( element, roundToGrid( EngineInfo.getLayoutOffset( element ) ) );
                    break;
                }
                case 49: {
                    roundCrossTab( (CrossTab) element );
                    break;
                }
            }
        }

        // For example, height 500 rounds to 495, but an element ending at 510 raises the section
        // to 510.
        section.setHeight( Math.max( cursorY, roundToGrid( section.getHeight() ) ) );
    }

    private static int roundY( Element element ) {
        int y;
        y = roundToGrid( element.getY() );
        // A negative y is logged and not applied, yet it is still returned and used for cursorY.
        if( y >= 0 ) {
            element.setY( y );
        } else {
            BaseUtils.error( "Element y < 0: " + y + " - " + element );
        }
        return y;
    }

    private static int roundToGrid( int val ) {
        // Rounds to the nearest multiple of 15, with halves going up for positive values: 7 gives
        // 0, 8 gives 15, 22 gives 15 and 23 gives 30.
        return (((val + 7) / 15) * 15);
    }

    private static void roundCrossTab( CrossTab crossTab ) {
        // The enabled flag is set while the cross tab is changed and cleared at the end.
        ReportComponentUtils.setCrossTabEnabled( crossTab, true );
        roundY( crossTab );

        CrossTabOptions options = crossTab.getOptions();
        options.setCellMarginsY( roundToGrid( options.getCellMarginsY() ) );
        // round grid line widths
        CrossTabGridLineFormat[] gridLines = crossTab.getCrossTabGridLineFormat();
        for( int i = 0; i < gridLines.length; i++ ) {
            CrossTabGridLineFormat gridFormat = gridLines[i];
            // Widths are rounded in place; for example, 20 becomes 15 and 7 becomes 0, so
            // drawGridLine later sees these values.
            gridFormat.width = roundToGrid( gridFormat.width );
        }
        // round header heights
        roundHeaders( crossTab.getRows() );
        roundHeaders( crossTab.getColumns() );

        ReportComponentUtils.setCrossTabEnabled( crossTab, false );
    }

    private static void roundHeaders( CrossTabHeaderList headers ) {
        for( int i = 0; i < headers.size(); i++ ) {
            CrossTabHeader header = headers.get( i );
            Element element = header.getFieldElement();
            // The header's field element is used when present, otherwise its text element.
            if( element == null ) {
                element = header.getText();
            }
            int h;
            h = roundToGrid( element.getHeight() );
            // Negative rounded heights are skipped without a log entry.
            if( h >= 0 ) {
                element.setHeight( h );
            }
        }
    }
}
