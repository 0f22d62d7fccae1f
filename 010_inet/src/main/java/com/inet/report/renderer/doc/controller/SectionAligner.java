package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.FieldRegistry;
import com.inet.report.ReportStartup;
import com.inet.report.Section;

import java.util.ArrayList;

/**
 * Snaps element positions and heights to multiples of 15 units for twip-based output.
 */
public class SectionAligner {

  /**
   * Aligns all sections of the given {@link FieldRegistry}
   *
   * @param fieldRegistry the field registry that containes all sections vor aligning
   */
  static void alignSections( FieldRegistry fieldRegistry ) {
    ArrayList<Section> sections = fieldRegistry.getSections();
    int size = sections.size();
    for( int i = 0; i < size; i++ ) {
      alignSection( sections.get( i ) );
    }
  }

  /**
   * Aligns the given section for output on a twips device.
   *
   * @param section The section the align
   */
  private static void alignSection( Section section ) {
    boolean multiSectionElement = false;
    int sectionHeight = 0;
    // multiSectionElement is set only by line elements and is reset for each element.
    for( int lv = 0, len = section.getReportElementsCount(); lv < len; lv++ ) {
      Element element = section.getReportElement( lv );
      multiSectionElement = false;
      int y = 0;
      switch( element.getType() ) {
        // Line elements also round their end y, then fall through to the shared alignment below.
        case 37: // line elements
        case 38:
          AbstractLineElement lineElement = (AbstractLineElement)element;
          int y2 = roundToTwips( lineElement.getY2() );
          lineElement.setY2( y2 );
          multiSectionElement = lineElement.isMultiSectionElement();
        // Intentional fall-through from the line cases.
        default:
          y = alignY( element );
          // Multi-section lines span sections, so their height neither changes nor grows this
          // section.
          if( !multiSectionElement ) {
            int h = roundToTwips( element.getHeight() );
            // Negative heights are logged and left unchanged.
            if( h >= 0 ) {
              element.setHeight( h );
              sectionHeight = Math.max( sectionHeight, y + h );
            } else {
              BaseUtils.error( "Element height < 0: " + h + " - " + element ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
          }
          // The element index is rounded the same way as positions.
          ReportStartup.setElementIndex( element, roundToTwips( ReportStartup.getElementIndex( element ) ) );
          break;

        case 49: // crosstab
          alignCrossTab( (CrossTab)element );
          break;
      }

    }
    // The section keeps at least its own rounded height and grows to fit the lowest element.
    sectionHeight = Math.max( sectionHeight, roundToTwips( section.getHeight() ) );
    section.setHeight( sectionHeight );
  }

  /**
   * Aligns the y position of the given element and sets it to the element if it is not negative.
   *
   * @param element the element to align
   * @return the aligned y
   */
  private static int alignY( Element element ) {
    // Negative results are logged and not stored, but are still returned.
    int newY = roundToTwips( element.getY() );
    if( newY >= 0 ) {
      element.setY( newY );
    } else {
      BaseUtils.error( "Element y < 0: " + newY + " - " + element ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    }
    return newY;
  }

  /**
   * Rounds the given position to the nearest multiple of 15.
   *
   * @param fixedPos The position to round.
   * @return the rounded position.
   */
  private static int roundToTwips( int fixedPos ) {
    // Adds 7 so that integer division rounds to nearest, e.g. 22 gives 15 and 23 gives 30;
    // negative input truncates toward zero.
    return ((fixedPos + 7) / 15) * 15;
  }

  /**
   * Align CrossTab's Size and the Grids
   * @param crosstab the CrossTabElement to align.
   */
  private static void alignCrossTab( CrossTab crosstab ) {
    // Updating mode is enabled around all changes and disabled at the end; an exception leaves it
    // on.
    ColumnQueryFactory.setUpdating( crosstab, true );

    alignY( crosstab );

    CrossTabOptions options = crosstab.getOptions();
    options.setCellMarginsY( roundToTwips( options.getCellMarginsY() ) );

    CrossTabGridLineFormat[] gridLineFormats = crosstab.getCrossTabGridLineFormat();
    for( int i = 0; i < gridLineFormats.length; i++ ) {
      CrossTabGridLineFormat lineFormat = gridLineFormats[i];
      // Grid line widths are snapped like positions.
      lineFormat.width = roundToTwips( lineFormat.width );
    }

    alignHeaders( crosstab.getRows() );
    alignHeaders( crosstab.getColumns() );

    ColumnQueryFactory.setUpdating( crosstab, false );
  }

  /**
   * Aligns the headers of the {@link CrossTabHeaderList}
   * @param list the list to align.
   */
  private static void alignHeaders( CrossTabHeaderList list ) {
    for( int i = 0; i < list.size(); i++ ) {
      CrossTabHeader header = list.get( i );
      Element el = header.getFieldElement();
      // A header without a field element uses its text element instead.
      if( el == null ) {
        el = header.getText();
      }

      int h = roundToTwips( el.getHeight() );
      // Negative heights stay unchanged and are not logged.
      if( h >= 0 ) {
        el.setHeight( h );
      }
    }
  }

}
