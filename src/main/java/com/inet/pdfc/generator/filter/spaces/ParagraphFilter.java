package com.inet.pdfc.generator.filter.spaces;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.ElementUtils;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Filter that searches for paragraph constructs.
 */
public class ParagraphFilter {

  /**
   * Group {@link ElementType#TextWord} and {@link ElementType#TextLine} to
   * {@link ElementType#Paragraph}.
   *
   * @param rawData reference list that must contain {@link ElementType#TextWord} or {@link ElementType#TextLine}. The
   *          list itself is not changed.
   * @param taggedPDF if true the real structure was used for paragraph detection
   * @return the given list if nothing can be grouped, otherwise a new sorted list of {@link DrawableElement}s with
   *         the found paragraphs and the remaining lines
   */
  @Nonnull
  public List<@Nonnull DrawableElement> groupParagraphs( @Nonnull List<@Nonnull DrawableElement> rawData, boolean taggedPDF ) {
    // Fewer than two elements cannot form a paragraph, so the input list itself is returned, not a
    // copy.
    if( rawData.size() < 2 ) {
      return rawData;
    }
    List<@Nonnull Rectangle2D> paragraphs = new ArrayList<>();
    List<@Nonnull StructureElement> lines = new ArrayList<>();
    buildTextLines( rawData, lines, taggedPDF );
    // A single line can never reach the five lines a paragraph needs, so the input is returned
    // unchanged.
    if( lines.size() < 2 ) {
      return rawData;
    }
    // The page index is taken from the first raw element and used for every paragraph built here.
    int page = rawData.get( 0 ).getPageIndex();
    // The search tree covers exactly the joined bounds of all lines, with zero tolerance so only
    // lines inside the search area are found.
    ElementSearch searchTree = new ElementSearch<>( LocationUtils.getJoinedBounds( lines ) );
    searchTree.setSearchAreaTolerance( 0 );
    searchTree.addAll( lines );
    // find all paragraph but only in correct order, so iterate only by the list from top to down
    Set<@Nonnull DrawableElement> usedLineElements = new HashSet<>();
    StructureElement pLine = null;
    // For tagged input, leading indented lines are excluded, and the last line is skipped as a start
    // so it never starts a paragraph of its own. It can still join one if its left edge lines up.
    if( taggedPDF ) {
      collectLeadingElements( lines, usedLineElements );
      pLine = lines.get( lines.size() - 1 );
    }
    List<@Nonnull DrawableElement> result = new ArrayList<>();
    for( StructureElement line : lines ) {
      if( line == pLine || usedLineElements.contains( line ) ) {
        continue;
      }
      Rectangle2D lineBounds = line.getBounds();
      Rectangle2D paraBounds = lineBounds;
      // On the first pass paraBounds equals lineBounds, so both min calls yield the line's own x
      // and max x.
      double pLineX = Math.min( line.getX(), paraBounds.getX() );
      double pLineEndX = Math.min( lineBounds.getMaxX(), paraBounds.getMaxX() );
      Rectangle2D searchArea = new Rectangle2D.Double( pLineX, lineBounds.getMinY(), pLineEndX - pLineX,
                                                       lineBounds.getHeight() * ( ( taggedPDF ? 3.5 : 1 ) + 1 ) );
      List<@Nonnull DrawableElement> otherLines = searchTree.getElementsInAreaAsList( searchArea, true );
      List<@Nonnull DrawableElement> paragraph = new ArrayList<>();
      paragraph.add( line );
      double gap = -1;
      LOOP:
      while( !otherLines.isEmpty() ) {
        for( DrawableElement otherLine : otherLines ) {
          if( paragraph.contains( otherLine ) || usedLineElements.contains( otherLine ) ) {
            continue;
          }
          // A line above the start line ends the search and is consumed, so it is never used in
          // any later paragraph either.
          if( otherLine.getBounds().getMinY() < searchArea.getMinY() ) {
            // do not detect up-going line, this is something like a footer or header (not an exact test)
            usedLineElements.add( otherLine );
            break LOOP;
          }
          // The gap is measured between bottom edges, so it is the line pitch rather than the
          // white space between lines.
          double currentGap = otherLine.getBounds().getMaxY() - lineBounds.getMaxY();
          if( gap < 0 ) {
            gap = currentGap;
          } else {
            // Lines may differ in pitch by at most 20% of the candidate's height. For example,
            // with a 10pt line, a pitch of 14 against a running 12 gives a difference of 2, which
            // is within the tolerance of 2.
            double tolerance = otherLine.getBounds().getHeight() * 0.2;
            if( Math.abs( currentGap - gap ) > tolerance ) {
              break LOOP;
            }
            // The last line joins only if its left edge matches the paragraph's left edge within
            // the same tolerance.
            if( otherLine == pLine && Math.abs( otherLine.getBounds().getMinX() - paraBounds.getMinX() ) > tolerance ) {
              break LOOP;
            }
            // The running gap is a simple average of the old value and the new one, so recent
            // lines weigh more.
            gap = ( gap + currentGap ) / 2;
          }
          paragraph.add( otherLine );
          lineBounds = otherLine.getBounds();
          paraBounds = LocationUtils.union( paraBounds, lineBounds );
          pLineX = Math.min( line.getX(), paraBounds.getX() );
          pLineEndX = Math.min( lineBounds.getMaxX(), paraBounds.getMaxX() );
          // Follow-up searches always span 4.5 heights of the newest line and begin at its top, so
          // that line is found again and skipped as already contained.
          searchArea = new Rectangle2D.Double( pLineX, lineBounds.getMinY(), pLineEndX - pLineX,
                                               lineBounds.getHeight() * 4.5 );
          // take only the first new line, then search again below it
          otherLines = searchTree.getElementsInAreaAsList( searchArea, true );
          continue LOOP;
        }
        // no unused line left in the search area
        break;
      }
      // found something
      if( paragraph.size() > 4 ) {
        paragraphs.add( paraBounds );
        usedLineElements.addAll( paragraph );

        StructureElement paragraphElement = new StructureElement( ElementType.Paragraph, paraBounds.getBounds2D(),
                                                        new ArrayList<>( paragraph ), page,
                                                        paragraph.get( 0 ).getElementID().getDescendant() );
        // The paragraph's y is set to the first line's y rather than the union's top, which keeps
        // the sort order tied to the first line.
        paragraphElement.setY( paragraph.get( 0 ).getY() );
        result.add( paragraphElement );
      }
    }
    // Every line not taken by a paragraph is kept, so no text is lost from the result.
    for( StructureElement element : lines ) {
      if( usedLineElements.contains( element ) ) {
        continue;
      }
      result.add( element );
    }
    Collections.sort( result, ElementSorter.YX_COMPARATOR );
    return result;
  }

  /**
   * Sequence of first elements must not be used in paragraphs if there is a gap between them, like this:
   *
   * <pre>
   *       first Line
   * second line...
   * second line...
   * second line...
   * </pre>
   *
   * @param lines all lines
   * @param usedLineElements add here
   */
  private void collectLeadingElements( List<@Nonnull StructureElement> lines,
                                       Set<@Nonnull DrawableElement> usedLineElements ) {
    StructureElement startLine = lines.get( 0 );
    // The tolerance is 20% of the first line's height and is applied to the x offset.
    double heightTolerance = startLine.getBounds().getHeight() * 0.2;

    StructureElement breakLine = null;
    for( int i = 1; i < lines.size(); i++ ) {
      StructureElement next = lines.get( i );
      // Lines whose bottom lies within 0.01 of the first line's bottom count as the same visual
      // row.
      if( next.getBounds().getMaxY() > startLine.getBounds().getMaxY() + 0.01 ) {
        breakLine = next;
        break;
      }
    }
    if( breakLine == null ) {
      return;
    }

    // The comparison is always with lines.get(1), which may still be on the first row when that
    // row holds several lines.
    if( Math.abs( startLine.getBounds().getMinX() - lines.get( 1 ).getBounds().getMinX() ) > heightTolerance ) {
      for( StructureElement item : lines ) {
        if( item == breakLine ) {
          break;
        }
        usedLineElements.add( item );
      }
    }
  }

  private void buildTextLines( @Nonnull List<@Nonnull DrawableElement> rawData,
                               @Nonnull List<@Nonnull StructureElement> lines, boolean taggedPDF ) {
    List<@Nonnull WordElement> allText;

    if( taggedPDF ) {
      allText = ElementUtils.getAllText( rawData );
    } else {
      allText = rawData.stream().filter( ( element ) -> element.getType() == ElementType.TextWord )
              .map( ( element ) -> (WordElement)element ).collect( Collectors.toCollection( ArrayList::new ) );
    }
    // Sorting by y and then x is required, because a new line starts only when the y value
    // changes.
    Collections.sort( allText, ElementSorter.YX_COMPARATOR );

    WordElement word;
    double lastY = -1;
    List<DrawableElement> currentLineElements = new ArrayList<>();
    for( int i = 0; i < allText.size(); i++ ) {
      word = allText.get( i );
      // Words are grouped by exact y equality, so a baseline that is off by even a tiny amount
      // starts a new line.
      if( word.getY() != lastY && currentLineElements.size() > 0 ) {
        lines.add( new StructureElement( ElementType.TextLine, LocationUtils.getJoinedBounds( currentLineElements ),
                                         currentLineElements, word.getPageIndex(),
                                         currentLineElements.get( 0 ).getElementID().getDescendant() ) );
        currentLineElements = new ArrayList<>();
      }
      lastY = word.getY();
      currentLineElements.add( word );
    }
    // The words collected last are flushed here, since the loop only emits a line when the next y
    // value differs.
    if( currentLineElements.size() > 0 ) {
      lines.add( new StructureElement( ElementType.TextLine, LocationUtils.getJoinedBounds( currentLineElements ),
                                       currentLineElements, currentLineElements.get( 0 ).getPageIndex(),
                                       currentLineElements.get( 0 ).getElementID().getDescendant() ) );
    }
  }

}
