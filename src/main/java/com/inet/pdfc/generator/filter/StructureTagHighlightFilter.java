/*
 * Marks, as orange rectangle highlights, the tagged structure elements of a page whose bounds
 * match no tagged descendant, and returns the page's element list unchanged. setProfile reads
 * USE_PDF_STRUCTURE to switch the filter on and starts a fresh highlight store. sortOrFilterPage
 * walks each page's structure tree through collectStructureElements and collectTagBounds, which
 * sort tagged elements into those to draw and those counted as tagged. It then stores the
 * resulting highlights per page under the first or second document. getHighlightProvider hands
 * that store out only while the filter is active.
 */
package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.TagElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Show tags of structures that are not tagged in the content stream
 *
 */
@InternalApi
public class StructureTagHighlightFilter extends SortFilterBase {

  public static final String FILTER_NAME = "STRUCTURETAGS";

  public static final String USE_PDF_STRUCTURE = "USE_PDF_STRUCTURE";

  private static final Color highlightColor = Color.ORANGE;

  /**
   * Holds the highlights per page for the first and second document, and is replaced by a new
   * empty store on every setProfile, so results kept under an earlier profile are dropped.
   */
  private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl(FILTER_NAME);

  /**
   * Set from the profile; while false, pages pass through unchanged and no highlight provider is
   * offered.
   */
  private boolean active;

  /**
   * Create a new {@link StructureTagHighlightFilter}.
   */
  public StructureTagHighlightFilter() {
    super(FILTER_NAME);
  }

  @Override
  public StructureTagHighlightFilter setProfile(IProfile profile) {
    super.setProfile(profile);
    active = profile.getBool(USE_PDF_STRUCTURE);

    highlightData = new BasicHighlightDataImpl(FILTER_NAME);
    return this;
  }

  @Override
  public void reInit(IProfile profile) {
    setProfile(profile);
  }

  @Override
  public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean isFirst, List<CompareDiffGroup> diffGroups) {
    if (!active) {
      return pageElements;
    }
    List<StructureElement> drawStructureElements = new ArrayList<>();
    Set<StructureElement> taggedStructureElements = new HashSet<>();

    collectStructureElements(pageElements, drawStructureElements, taggedStructureElements);
    List<HighlightData.Highlight> highlights = new ArrayList<>();
    // An element is highlighted only when it is not in the tagged set, has a tag, and its integer
    // bounds have positive width and height; a zero-size element is skipped without a highlight.
    for (StructureElement element : drawStructureElements) {
      if (taggedStructureElements.contains(element)) {
        continue;
      }
      TagElement tag = element.getTagElement();
      Rectangle bounds = LocationUtils.getBounds(element);
      if ((tag != null) && (bounds != null && bounds.width > 0 && bounds.height > 0)) {
        HighlightData.Highlight highlight = new HighlightData.Highlight(bounds, tag.getTagType().name(), HighlightData.Highlight.Appearance.RECTANGLE, highlightColor);
        highlight.setType(FILTER_NAME);
        highlights.add(highlight);
      }
    }

    // Pages without highlights get no entry, and a page processed again replaces its earlier list.
    if (!highlights.isEmpty()) {
      (isFirst ? highlightData.getFirst() : highlightData.getSecond()).put(pageNr, highlights);
    }

    return pageElements;
  }

  private void collectStructureElements(List<DrawableElement> elements, List<StructureElement> drawStructureElements, Set<StructureElement> taggedStructureElements) {
    for (DrawableElement element : elements) {
      if (element instanceof StructureElement) {
        StructureElement e = (StructureElement)element;
        collectTagBounds(e, drawStructureElements, taggedStructureElements);
      }
    }
  }

  /**
   * Returns the bounds of every tagged, bounded element in the subtree of current, current
   * included, while untagged elements pass on only their descendants' bounds. Example: a parent at
   * (10,20,100,50) whose tagged child has exactly those bounds is put in the tagged set and not
   * highlighted, while the child, with no descendants to match, stays drawable.
   */
  private List<Rectangle2D> collectTagBounds(StructureElement current, List<StructureElement> drawStructureElements, Set<StructureElement> taggedStructureElements) {
    List<Rectangle2D> childBounds = new ArrayList<>();
    List<DrawableElement> children = current.getChildren();
    for (DrawableElement child : children) {
      if (child instanceof StructureElement) {
        StructureElement e = (StructureElement)child;
        List<Rectangle2D> subChildBounds = collectTagBounds(e, drawStructureElements, taggedStructureElements);
        childBounds.addAll(subChildBounds);
      }
    }

    TagElement tag = current.getTagElement();
    // has a tag
    Rectangle2D bounds = current.getBounds();
    if ((tag != null) && (bounds != null)) {
      // has the same bounds as a child, if not we have drawn it -> no tag
      for (Rectangle2D child : childBounds) {
        if (sameBounds(bounds, child)) {
          taggedStructureElements.add(current);
          break;
        }
      }
      // Matched elements still go into the draw list; the tagged set removes them later in
      // sortOrFilterPage.
      drawStructureElements.add(current);
      childBounds.add(bounds);
      return childBounds;
    }
    return childBounds;
  }

  /**
   * Compares all four values exactly; Double.compare treats NaN as equal to NaN and 0.0 as
   * different from -0.0, so nearly equal bounds do not match.
   */
  private static boolean sameBounds(Rectangle2D r0, Rectangle2D r1) {
    return Double.compare(r0.getX(), r1.getX()) == 0 && Double.compare(r0.getY(), r1.getY()) == 0 && Double.compare(r0.getWidth(), r1.getWidth()) == 0
        && Double.compare(r0.getHeight(), r1.getHeight()) == 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HighlightData getHighlightProvider() {
    return active ? highlightData : null;
  }
}
