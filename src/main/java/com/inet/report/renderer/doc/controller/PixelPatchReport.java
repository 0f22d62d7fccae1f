package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.InternalAPI;
import com.inet.report.Report;
import com.inet.report.Section;
import com.inet.report.Utils;

import java.util.ArrayList;

/**
 * Rounds the positions, sizes and line widths of the {@link Report} elements to whole pixels.
 *
 */
public class PixelPatchReport {

    /**
     * One pixel is 15 twips (1440 twips per inch at 96 dpi).
     */
    private final static int PIXEL      = 15;
    private final static int HALF_PIXEL = PIXEL/2;

    /**
     * Searches and fixes all width problems
     * in all references sections of the given report.
     * @param report - the {@link Report}
     */
    static void patch( Report report ) {
        ArrayList<Section> sections = report.getSections();
        int sectionCount = sections.size();
        for ( int sectionNo = 0; sectionNo < sectionCount; sectionNo++ ) {
            Section section = sections.get( sectionNo );
            patch( section );
        }
    }

    /**
     * Searches and fixes all width problems in the given sections.
     * @param section the {@link Section}
     */
    private static void patch( Section section) {
        int sh = 0;
        boolean multiSection = false;
        int reportElementsCount = section.getReportElementsCount();
        for( int elementNo = 0; elementNo < reportElementsCount; elementNo++ ) {
            Element element = section.getReportElement( elementNo );
            multiSection = false;

            switch ( element.getType() ) {

                // line elements, falls through to the default handling
                case 37:
                // There is no break, so lines also go through the default rounding of y, height
                // and line width.
                case 38: {
                    AbstractLineElement line = ((AbstractLineElement)element);
                    int y2 = round( (line).getY2() );
                    line.setY2( y2 );
                    // This flag is reset for each element, so only a multi-section line keeps its height.
                    multiSection = line.isMultiSectionElement();
                }
                default: {
                    int y = patchY( element );
                    if( !multiSection ) {
                        // The height of a multi-section line spans other sections, so it is
                        // neither rounded nor added to this section's height.
                        int height = round( element.getHeight() );
                        if( height < 0 ) {
                            BaseUtils.error( "Element height < 0: " + height + " - " + element );
                        } else {
                            element.setHeight(height);
                            sh = Math.max( sh, y + height );
                        }
                    }
                    Utils.setLineWidth(element, round( Utils.getLineWidth( element ) ) );
                }break;
                // cross-tab
                case 49: {
                    patchCT( ((CrossTab)element) );
                }break;
            }
        }
        // The section is rounded too, but never made smaller than the lowest rounded element
        // bottom.
        section.setHeight( Math.max( sh, round( section.getHeight() ) ) );
    }

    /**
     * fix the y position.
     * @param element the {@link Element}
     * @return the fixed y position
     */
    private static int patchY( Element element ) {
        int y = round(element.getY());
        if( y < 0 ) {
            BaseUtils.error( "Element y < 0: " + y + " - " + element );
        } else {
            element.setY(y);
        }
        return y;
    }

    /**
     * Rounds to the nearest multiple of a pixel in twips.
     * @param value the inexact value
     * @return round rounded
     */
    private static int round( int value ) {
        // Rounds to the nearest pixel, halves rounding down: 22 becomes 15, 23 becomes 30.
        // Negative values round toward zero, for example -10 becomes 0.
        return  ( value + HALF_PIXEL )/PIXEL * PIXEL;
    }

    /**
     * {@link CrossTab} special fixes.
     * @param ct the {@link CrossTab}
     */
    private static void patchCT( CrossTab ct ) {
        // The bounds checker is only on while the cross-tab is being changed, and is turned off
        // again at the end.
        InternalAPI.enableBoundsChecker(ct,true);
        patchY( ct );
        CrossTabOptions options = ct.getOptions();
        options.setCellMarginsY(round(options.getCellMarginsY()));
        CrossTabGridLineFormat[] formats = ct.getCrossTabGridLineFormat();
        for( int i=0; i<formats.length; i++ ) {
            CrossTabGridLineFormat format = formats[i];
            format.width = round( format.width );
        }
        patchCTHeaders( ct.getRows() );
        patchCTHeaders( ct.getColumns() );
        InternalAPI.enableBoundsChecker(ct,false);
    }

    /**
     * {@link CrossTab} header list fixes.
     * @param headers the {@link CrossTabHeader}s
     */
    private static void patchCTHeaders( CrossTabHeaderList headers ) {
        for( int i=0; i<headers.size(); i++ ) {
            CrossTabHeader header = headers.get(i);
            Element element = header.getFieldElement();
            // A header without a field element uses its text element instead; if both are null, an
            // exception is thrown.
            if( element==null ) {
                element = header.getText();
            }
            int height = round( element.getHeight() );
            // Negative rounded heights are left unchanged, without the error log that the section
            // patch writes.
            if( height >= 0 ) {
                element.setHeight(height);
            }
        }
    }
}
