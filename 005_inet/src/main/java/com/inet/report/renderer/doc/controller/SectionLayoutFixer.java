/*
 * Snaps report layout values to multiples of 15 twips. alignSections walks every section, and
 * alignSection rounds each element's y, height and grid offset. Cross tabs go through
 * alignCrossTab and alignHeaders instead. The section height then grows to cover the lowest
 * rounded element bottom. All rounding uses roundToGrid, and negative y or height results are not
 * written back.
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
import com.inet.report.PropertiesApplier;
import com.inet.report.ReportDefaults;
import com.inet.report.ReportHelpers;
import com.inet.report.Section;

import java.util.ArrayList;

/**
 * Helper for aligning values to a grid of 15 twips.
 */
public class SectionLayoutFixer {

    /**
     * Align the report sections to the grid
     *
     * @param defaults the defaults, that contains the sections
     */
    static void alignSections( ReportDefaults defaults ) {
        ArrayList<Section> sections = defaults.getSections();
        for( int i = 0, end = sections.size(); i < end; i++ ) {
            alignSection( sections.get( i ) );
        }
    }

    private static void alignSection( Section section ) {
        int maxHeight = 0;
        boolean isMultiSection = false;
        int size = section.getReportElementsCount();
        for( int i = 0; i < size; i++ ) {
            Element element = section.getReportElement( i );
            switch( element.getType() ) {
                // Elements of type 49 are cast to CrossTab and aligned only by alignCrossTab. They
                // add nothing to maxHeight, and their grid offset is left alone.
                case 49:
                    alignCrossTab( (CrossTab)element );
                    break;

                // Types 37 and 38 are cast to line elements: their end y is rounded, then they
                // fall through to the shared y, height and offset handling.
                case 37:
                case 38:
                    AbstractLineElement line = (AbstractLineElement)element;
                    line.setY2( roundToGrid( line.getY2() ) );
                    // Only this branch assigns the flag, so its last value also governs elements
                    // that follow in the loop. While it is true, height rounding and the maxHeight
                    // update are skipped.
                    isMultiSection = line.isMultiSectionElement();
                    // falls through
                default:
                    // alignY returns the rounded y even when it is negative and not applied, so
                    // that value still enters y + height.
                    int y = alignY( element );
                    if( !isMultiSection ) {
                        // For example, height 40 gives 47 / 15 = 3, which becomes 45. An element
                        // at y 15 then reaches 60.
                        int height = roundToGrid( element.getHeight() );
                        if( height >= 0 ) {
                            element.setHeight( height );
                            maxHeight = Math.max( maxHeight, y + height );
                        } else {
                            BaseUtils.error(
                                "Element height < 0: " + height + " - " + element );
                        }
                    }
                    // The grid offset is always written back, with no check for negative values.
                    int x = roundToGrid( PropertiesApplier.getGridOffset( element ) );
                    PropertiesApplier.setGridOffset( element, x );
                    break;
            }
        }
        // The section never ends above its content. With maxHeight 60 and section height 50
        // (rounded to 45), the result is 60.
        section.setHeight( Math.max( maxHeight, roundToGrid( section.getHeight() ) ) );
    }

    private static int alignY( Element element ) {
        int y = roundToGrid( element.getY() );
        if( y >= 0 ) {
            element.setY( y );
        } else {
            BaseUtils.error( "Element y < 0: " + y + " - " + element );
        }
        return y;
    }

    /**
     * Rounds to the nearest multiple of 15. For example, 22 gives 29 / 15 = 1, which becomes 15,
     * and 23 gives 2, which becomes 30. Integer division truncates toward zero, so -20 gives 0
     * while -30 gives -15.
     */
    private static int roundToGrid( int twips ) {
        return ((twips + 7) / 15) * 15;
    }

    private static void alignCrossTab( CrossTab ct ) {
        // Alignment happens between enabling and disabling the cross tab through ReportHelpers.
        // Only y, cell margins, grid line widths and header heights are rounded.
        ReportHelpers.setCrossTabEnabled( ct, true );
        alignY( ct );
        CrossTabOptions options = ct.getOptions();
        options.setCellMarginsY( roundToGrid( options.getCellMarginsY() ) );
        CrossTabGridLineFormat[] formats = ct.getCrossTabGridLineFormat();
        for( int i = 0; i < formats.length; i++ ) {
            CrossTabGridLineFormat gridline = formats[i];
            gridline.width = roundToGrid( gridline.width );
        }
        alignHeaders( ct.getRows() );
        alignHeaders( ct.getColumns() );
        ReportHelpers.setCrossTabEnabled( ct, false );
    }

    private static void alignHeaders( CrossTabHeaderList headers ) {
        int count = headers.size();
        for( int i = 0; i < count; i++ ) {
            CrossTabHeader header = headers.get( i );
            Element element = header.getFieldElement();
            // Uses the header's text element when it has no field element. One of the two must be
            // non-null.
            if( element == null ) {
                element = header.getText();
            }
            int height = roundToGrid( element.getHeight() );
            if( height >= 0 ) {
                element.setHeight( height );
            }
        }
    }
}
