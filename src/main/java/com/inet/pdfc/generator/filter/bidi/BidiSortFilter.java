package com.inet.pdfc.generator.filter.bidi;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.shared.bidi.BidiString;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Sort filter for bidirectional text. Sorts the elements of each line by their x position,
 * depending on whether the page is mostly right to left, and joins the text elements of a line to line objects.
 */
@InternalApi
public class BidiSortFilter extends SortFilterBase {

  /**
   * The filter name
   */
  public static final String FILTER_NAME = "BIDI";

  /**
   * Create a new filter.
   */
  public BidiSortFilter() {
    super(FILTER_NAME);
  }

  /**
   * {@inheritDoc}
   * @see ISortFilter#sortOrFilterPage(int, List, boolean, List)
   */
  @Override
  public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean isFirst, @Nullable List<CompareDiffGroup> diffGroups) {
    Pair<Integer> rightToLeft = countBidiChars(pageElements);
    int countRTL = rightToLeft.get(false);
    // Pages without any right to left characters are returned unsorted and unjoined.
    if (countRTL == 0) {
      return pageElements;
    }
    int countLTR = rightToLeft.get(true);
    // A tie between RTL and LTR counts leaves the page in left to right order.
    boolean isAllRightToLeft = countRTL > countLTR;
    if (isAllRightToLeft) {
      PDFCCore.LOGGER_CORE.debug("Page " + pageNr + " is RTL Page for " + (isFirst ? "first" : "second") + " document");
    }
    return sortElements(pageElements, pageNr, isAllRightToLeft);
  }

  /**
   * Sort the list elements.
   */
  private List<DrawableElement> sortElements(List<DrawableElement> elements, int pageNr, boolean isAllRightToLeft) {
    List<DrawableElement> newList = new ArrayList<>();
    // all model object on this line
    List<DrawableElement> line = new ArrayList<>();

    // Start value so the first element always begins a new line; elements count as one line only
    // while their Y is exactly equal, so the input must already be grouped by line.
    double lastY = Double.MIN_VALUE;
    for (DrawableElement e : elements) {
      ElementType type = e.getType();
      if (type == ElementType.Page || type == ElementType.Paragraph) {
        List<DrawableElement> children = sortElements(((StructureElement)e).getChildren(), pageNr, isAllRightToLeft);
        // Nested pages and paragraphs are rebuilt with sorted children and keep their original
        // element id.
        e = new StructureElement(type, e.getBounds(), children, e.getPageIndex(), e.getElementID());
      }
      if (e.getY() != lastY) {
        // now it's a complete line, so we can sort all elements of the line
        if (!line.isEmpty()) {
          newList.addAll(sortSingleLine(line, pageNr, isAllRightToLeft));
          line.clear();
        }
        lastY = e.getY();
      }
      line.add(e);
    }

    if (!line.isEmpty()) {
      // last line
      newList.addAll(sortSingleLine(line, pageNr, isAllRightToLeft));
    }

    return newList;
  }

  /**
   * Count the left to right and the right to left characters of the text elements, including nested pages and paragraphs.
   *
   * @param elements to check
   * @return the number of left to right characters and the number of right to left characters
   */
  private Pair<Integer> countBidiChars(List<DrawableElement> elements) {
    int countLTR = 0;
    int countRTL = 0;
    for (DrawableElement e : elements) {
      ElementType type = e.getType();
      if (type != ElementType.Page && type != ElementType.Paragraph) {
        if (type == ElementType.Text || type == ElementType.TextWord) {
          String letters = e.getLabel();
          countLTR += BidiString.getNumberOfLeftChar(letters);
          countRTL += BidiString.getNumberOfRightChar(letters);
        }
      } else {
        Pair<Integer> rl = countBidiChars(((StructureElement)e).getChildren());
        countLTR += rl.get(true);
        countRTL += rl.get(false);
      }
    }

    return new Pair<>(countLTR, countRTL);
  }

  /**
   * Sort the elements of a single line in place.
   *
   * @param line the elements of the line
   * @param isRTL whether the line is sorted right to left
   */
  public void sortLine(List<DrawableElement> line, boolean isRTL) {
    List<DrawableElement> result = new ArrayList<>(sortSingleLine(line, line.isEmpty() ? 0 : line.get(0).getPageIndex(), isRTL));
    line.clear();
    line.addAll(result);
  }

  /**
   * Sort a list of elements from one text line and join consecutive text elements to line objects.
   *
   * @param elements the element sequence of this line to be sorted
   * @param pageNr the page number
   * @param isRTL whether the line is sorted right to left
   * @return the new model list
   */
  public List<DrawableElement> sortSingleLine(List<DrawableElement> elements, int pageNr, boolean isRTL) {
    boolean isMixed = false;
    if (isRTL) {
      // Right to left line: ordered by descending X.
      elements.sort((o1, o2) -> -Double.compare(o1.getX(), o2.getX()));
    } else {
      boolean hasText = false;
      // on left to right lines, runs of right to left text are reversed
      elements.sort(Comparator.comparingDouble(DrawableElement::getX));
      int rightToLeftStart = -1;
      int rightToLeftEnd = -1;
      // Each run of consecutive text elements that contain right to left characters is reversed in
      // place; non-text elements do not end a run. Example: A r1 r2 B becomes A r2 r1 B.
      for (int c = 0, size = elements.size(); c < size; c++) {
        DrawableElement e = elements.get(c);
        ElementType type = e.getType();
        if ((type == ElementType.Text || type == ElementType.TextWord)) {
          hasText = true;
          if (BidiString.hasRightToLeftChars(e.getLabel())) {
            if (rightToLeftStart == -1) {
              rightToLeftStart = c;
            }
            rightToLeftEnd = c;
          } else {
            if (rightToLeftStart != -1) {
              swapElements(rightToLeftStart, rightToLeftEnd, elements);
              rightToLeftStart = -1;
              rightToLeftEnd = -1;
            }
          }
        }
      }
      // A run reaching the end of the line is reversed as well.
      if (rightToLeftStart != -1) {
        swapElements(rightToLeftStart, rightToLeftEnd, elements);
      }
      // Lines without text are returned sorted but not joined.
      if (!hasText) {
        return elements;
      }
    }

    // isMixed is never set to true, so this branch does not run.
    if (isMixed) {
      // text elements on left to right line. text or text-word but no paragraph
      List<DrawableElement> newElements = new ArrayList<>(elements.size() / 2);
      int lastBreak = 0;
      for (int c = 0, size = elements.size(); c < size; c++) {
        DrawableElement element = elements.get(c);
        ElementType innerType = element.getType();
        if (innerType != ElementType.Text && innerType != ElementType.TextWord) {
          // it's not text, so we have to join the text list to a line object
          if (c - lastBreak > 0) {
            if (c - lastBreak == 1) {
              // on list of one, no need to create model object of lines
              newElements.add(elements.get(lastBreak));
            } else {
              ArrayList<DrawableElement> sublist = new ArrayList<>(elements.subList(lastBreak, c));
              newElements.add(new StructureElement(ElementType.TextLine, LocationUtils.getJoinedBounds(sublist), sublist, pageNr, element.getElementID().getDescendant()));
            }
          }
          lastBreak = c + 1;
        }
      }
      // edit last text list
      if (newElements.size() - lastBreak > 0) {
        if (newElements.size() - lastBreak == 1) {
          // on list of one, no need to create line object
          newElements.add(elements.get(lastBreak));
        } else {
          ArrayList<DrawableElement> sublist = new ArrayList<>(elements.subList(lastBreak, newElements.size()));
          newElements.add(new StructureElement(ElementType.TextLine, LocationUtils.getJoinedBounds(sublist), sublist, pageNr, elements.get(lastBreak).getElementID().getDescendant()));
        }
      }
      return newElements;
    } else {
      // It is not Mixed, so join all the text in one line of text
      List<DrawableElement> newElements = new ArrayList<>();
      List<DrawableElement> textList = new ArrayList<>();
      for (DrawableElement element : elements) {
        ElementType innerType = element.getType();
        if (innerType != ElementType.Text && innerType != ElementType.TextWord) {
          // it's not text, so we have to join the text list to a line object
          if (textList.isEmpty()) {
            newElements.add(element);
          } else {
            // Consecutive text elements become one TextLine whose id descends from the first text
            // element; the list is copied because the next run gets a fresh list.
            newElements.add(new StructureElement(ElementType.TextLine, LocationUtils.getJoinedBounds(textList), new ArrayList<>(textList), pageNr, textList.get(0).getElementID().getDescendant()));
            newElements.add(element);
            // create new Text list for the same line
            textList = new ArrayList<>();
          }
        } else {
          // only text in this list
          textList.add(element);
        }
      }

      if (!textList.isEmpty()) {
        // end of the line, there are texts that have not yet been joined
        newElements.add(new StructureElement(ElementType.TextLine, LocationUtils.getJoinedBounds(textList), new ArrayList<>(textList), pageNr, textList.get(0).getElementID().getDescendant()));
      }

      return newElements;
    }
  }

  /**
  * In the list of elements <code>list</code>, reverse the order of all elements between <code>startIndex</code> and
  * <code>endIndex</code>: <code>startIndex</code> is swapped with <code>endIndex</code>,
  * <code>startIndex+1</code> with <code>endIndex-1</code>, etc.
  *
  * @param startIndex Beginning of block (inclusive)
  * @param endIndex End of block (inclusive)
  * @param list the list in which the elements are swapped
  */
  public static void swapElements(int startIndex, int endIndex, List<DrawableElement> list) {
    // Recursion depth is about half the range length; an empty or one-element range changes
    // nothing.
    if (startIndex >= endIndex) {
      return;
    }
    DrawableElement hold = list.get(startIndex);
    list.set(startIndex, list.get(endIndex));
    list.set(endIndex, hold);
    swapElements(startIndex + 1, endIndex - 1, list);
  }

  /**
   * Recalculates the bounds of the word elements between <code>startIndex</code> and <code>endIndex</code>
   * in reversed order, keeping the distances between the elements.
   *
   * @param startIndex Beginning of block (inclusive)
   * @param endIndex End of block (inclusive)
   * @param list the list of word elements
   * @param offset value subtracted from the start position
   * @see BidiSortFilter#swapElements(int, int, List)
   */
  public static void swapElementsBounds(int startIndex, int endIndex, List<DrawableElement> list, double offset) {
    if (startIndex > endIndex) {
      return;
    }

    double minX = Double.MAX_VALUE;
    // One distance per gap: a range of n elements has n-1 gaps.
    int length = endIndex - startIndex;
    double bidiContinuousTextSize = 0;
    double[] distances = new double[length];

    for (int i = startIndex; i <= endIndex; i++) {
      double x = list.get(i).getX();
      if (minX > x) {
        minX = x;
      }
    }
    for (int i = startIndex; i < endIndex; i++) {
      DrawableElement e = list.get(i);
      // Gap equals the next element's X minus the end of the current one; overlapping elements
      // give a negative gap.
      distances[i - startIndex] = list.get(i + 1).getX() - e.getX() - e.getBounds().getWidth();
      bidiContinuousTextSize += distances[i - startIndex] + e.getBounds().getWidth();
    }
    // Adds the width of the element at endIndex, so this equals the range width.
    bidiContinuousTextSize += list.get(endIndex).getBounds().getWidth();

    // Positions are laid out from the right end leftwards. Example: minX 10, widths 20 and 30, gap
    // 5, offset 0: x starts at 65, giving the first element X 45 and the second X 10.
    double x = minX + bidiContinuousTextSize - offset;
    for (int i = startIndex; i <= endIndex; i++) {
      DrawableElement e = list.get(i);
      Rectangle2D nBounds = LocationUtils.getNormedBounds(e);
      x -= nBounds.getWidth();
      WordElement we = (WordElement)e;
      // Stored with a negative height anchored at the normed maxY, as returned by getNormedBounds.
      we.setBounds(new Rectangle2D.Double(x, nBounds.getMaxY(), nBounds.getWidth(), -nBounds.getHeight()));
      we.setStartPointX(new Point2D.Double(x, nBounds.getMaxY()));
      if (i - startIndex < distances.length) {
        x -= distances[i - startIndex];
      }
    }
  }

}
