package com.inet.report.adhoc.designer.events;

import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.designer.DesignElementTracker;
import com.inet.report.adhoc.designer.RenderedPageLayout;
import com.inet.report.adhoc.designer.SectionFinder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/// Inserts elements from a clipboard into a target section.
///
/// Without explicit placements, the target position is mapped onto the stacked heights of all sections
/// of the report, so that elements and line endpoints land in the section that covers their y position.
public class PasteElementsEvent implements DesignEvent {
  @Nonnull
  private final RenderedPageLayout clipboard;

  @Nullable
  private final String targetSectionId;

  @Nullable
  private final Integer x;

  @Nullable
  private final Integer y;

  @Nullable
  private final List<@Nonnull PastePlacement> placements;

  /**
   * Replaced on every execution, so it reflects only the latest run and holds only elements that
   * were actually added.
   */
  @Nonnull
  private List<@Nonnull String> pastedIds = List.of();

  /**
   * Creates an event that pastes with default paste placement metrics.
   *
   * @param clipboard clipboard layout
   * @param targetSectionId target section id
   * @param x target x or null
   * @param y target y or null
   */
  public PasteElementsEvent(@Nonnull RenderedPageLayout clipboard, @Nonnull String targetSectionId,
                            @Nullable Integer x, @Nullable Integer y) {
    this.clipboard = clipboard;
    this.targetSectionId = targetSectionId;
    this.x = x;
    this.y = y;
    this.placements = null;
  }

  /**
   * Creates an event that pastes with explicit placements.
   *
   * @param clipboard clipboard layout
   * @param placements placements in clipboard order
   */
  public PasteElementsEvent(@Nonnull RenderedPageLayout clipboard, @Nonnull List<@Nonnull PastePlacement> placements) {
    // Placements are matched to clipboard elements by index, so both lists must have the same
    // length.
    if (placements.size() != clipboard.getElements().size()) {
      throw new IllegalArgumentException("Every clipboard element requires a paste placement");
    }
    this.clipboard = clipboard;
    this.targetSectionId = null;
    this.x = null;
    this.y = null;
    this.placements = List.copyOf(placements);
  }

  /**
   * Returns the ids created during the latest execution.
   *
   * @return pasted element ids
   */
  @Nonnull
  public List<@Nonnull String> getPastedIds() {
    return pastedIds;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(@Nonnull Engine engine, @Nonnull DesignElementTracker elementTracker) throws ReportException {
    List<@Nonnull PastePlacement> usedPlacements = placements;
    if (usedPlacements == null) {
      usedPlacements = computePlacements(engine, elementTracker);
    }
    // Automatic placement returns an empty list when the target is neither a section nor a
    // non-empty area. In that case nothing is pasted and the previous ids are cleared.
    if (usedPlacements.size() != clipboard.getElements().size()) {
      pastedIds = List.of();
      return;
    }
    List<@Nonnull String> newIds = new ArrayList<>();
    for (int index = 0; index < clipboard.getElements().size(); index++) {
      RenderedPageLayout.RenderedElementBlock block = clipboard.getElements().get(index);
      PastePlacement placement = usedPlacements.get(index);
      Object parentComponent = elementTracker.getElement(placement.getParentSectionId());
      // A placement whose parent id does not resolve to a section skips that element only.
      if (!(parentComponent instanceof Section)) {
        continue;
      }
      Section parentSection = (Section)parentComponent;
      int sectionHeight = parentSection.getHeight();
      Element pastedElement = parentSection.pasteElement(block.getData());
      // Visible line and box blocks get both endpoints from the placement. Every other element
      // gets only its position.
      if (block.isVisible() && pastedElement instanceof AbstractLineElement) {
        AbstractLineElement pastedLine = (AbstractLineElement)pastedElement;
        Object componentEnd = elementTracker.getElement(placement.getEndSectionId());
        if (!(componentEnd instanceof Section)) {
          // A line without a resolvable end section is removed again and is not tracked.
          parentSection.remove(pastedElement);
          continue;
        }
        Section endSection = (Section)componentEnd;
        pastedLine.setEndSection(null);
        pastedLine.setX(placement.getX());
        pastedLine.setY(placement.getY());
        pastedLine.setX2(placement.getX2());
        pastedLine.setY2(placement.getY());
        pastedLine.setY2(placement.getY2());
        // A parent equal to the end section is stored as null, meaning the line stays in one
        // section.
        pastedLine.setEndSection(parentSection == endSection ? null : endSection);
        if (parentSection == endSection) {
          sectionHeight = Math.max(sectionHeight, Math.max(pastedLine.getY(), pastedLine.getY2()));
        }
      } else {
        pastedElement.setX(placement.getX());
        pastedElement.setY(placement.getY());
        sectionHeight = Math.max(sectionHeight, pastedElement.getY() + pastedElement.getHeight());
      }
      // sectionHeight starts from the current height and is only raised, so pasting never shrinks
      // a section.
      parentSection.setHeight(sectionHeight);
      newIds.add(elementTracker.addElement(pastedElement));
    }
    pastedIds = List.copyOf(newIds);
  }

  @Nonnull
  private List<@Nonnull PastePlacement> computePlacements(@Nonnull Engine engine, @Nonnull DesignElementTracker elementTracker)
      throws ReportException {
    ReportComponent targetComponent = elementTracker.getElement(targetSectionId);
    Section anchorSection;
    if (targetComponent instanceof Section) {
      anchorSection = (Section)targetComponent;
    } else if (targetComponent instanceof Area) {
      Area area = (Area)targetComponent;
      // An area without sections yields no placements, which makes execute paste nothing.
      if (area.getSectionCount() <= 0) {
        return List.of();
      }
      anchorSection = area.getSection(0);
    } else {
      return List.of();
    }
    // Section heights are stacked into one continuous y axis, so a paste position can fall into a
    // later section than the anchor.
    List<@Nonnull SectionOffset> sectionOffsets = computeSectionOffsets(SectionFinder.requireSections(engine, anchorSection));
    SectionOffset anchorOffset = findSectionOffset(sectionOffsets, anchorSection);
    int clipboardWidth = clipboard.getRowCount() - clipboard.getPageIndex();
    // An x of null defaults to 150. The result is capped so the clipboard width fits the anchor
    // width, but the cap never goes below 0. For example, width 500 and clipboard width 200 cap a
    // requested 400 to 300.
    int pasteX = Math.min(x == null ? 150 : x, Math.max(0, anchorSection.getWidth() - clipboardWidth));
    int pasteY = y == null ? 150 : y;
    List<@Nonnull PastePlacement> result = new ArrayList<>();
    for (RenderedPageLayout.RenderedElementBlock block : clipboard.getElements()) {
      int startX = pasteX + block.getX() - clipboard.getPageIndex();
      // startY is absolute on the stacked axis. Subtracting the chosen section's offset below
      // makes it section-relative again.
      int startY = anchorOffset.offset + pasteY + block.getY() - clipboard.getColumnCount();
      SectionOffset sectionStart = findSectionAt(sectionOffsets, startY);
      if (block.isVisible()) {
        int endX = startX + block.getWidth();
        int endY = startY + block.getHeight();
        // The end point is looked up one unit higher so an endpoint on a boundary stays in the
        // section above.
        SectionOffset sectionEnd = findSectionAt(sectionOffsets, adjustEndPosition(startY, endY));
        result.add(new PastePlacement(getSectionId(sectionStart.section), getSectionId(sectionEnd.section),
                                      startX, startY - sectionStart.offset, endX, endY - sectionEnd.offset));
      } else {
        result.add(new PastePlacement(getSectionId(sectionStart.section), startX, startY - sectionStart.offset));
      }
    }
    return result;
  }

  @Nonnull
  private List<@Nonnull SectionOffset> computeSectionOffsets(@Nonnull List<@Nonnull Section> sections) {
    List<@Nonnull SectionOffset> result = new ArrayList<>();
    // Each entry holds the sum of the heights of all earlier sections. Heights 100 and 50 give
    // offsets 0, 100, and 150 for a third section.
    int offset = 0;
    for (Section section : sections) {
      result.add(new SectionOffset(section, offset));
      offset += section.getHeight();
    }
    return result;
  }

  @Nonnull
  private SectionOffset findSectionOffset(@Nonnull List<@Nonnull SectionOffset> offsets, @Nonnull Section section) {
    for (SectionOffset offset : offsets) {
      if (offset.section == section) {
        return offset;
      }
    }
    // Thrown when the anchor is missing from the section list obtained for the engine.
    throw new IllegalArgumentException("Section is not part of its report engine");
  }

  @Nonnull
  private SectionOffset findSectionAt(@Nonnull List<@Nonnull SectionOffset> offsets, int y) {
    // A y above the first offset maps to the first section, and a y past the last offset maps to
    // the last section. The list must not be empty.
    SectionOffset result = offsets.get(0);
    for (SectionOffset offset : offsets) {
      if (y < offset.offset) {
        break;
      }
      // The last section whose offset is not greater than y wins, so y equal to a boundary belongs
      // to the lower section.
      result = offset;
    }
    return result;
  }

  /**
   * An end point that lies exactly on a section boundary belongs to the section above it.
   */
  private int adjustEndPosition(int start, int end) {
    // For start 0 and end 100, with a boundary at 100, the lookup uses 99. A zero-height block
    // keeps its end unchanged.
    return end > start ? end - 1 : end;
  }

  @Nonnull
  private String getSectionId(@Nonnull Section section) {
    // Section ids are read from the section's custom data, which is expected to be a String.
    return (String)section.getCustomData();
  }

  /**
   * Placement for a pasted element and, for lines and boxes, the section of its end point.
   */
  public static final class PastePlacement {
    @Nonnull
    private final String parentSectionId;

    @Nonnull
    private final String endSectionId;

    private final int startX;

    private final int startY;

    private final int endX;

    private final int endY;

    /**
     * Creates a single-section placement.
     *
     * @param parentSectionId parent section id
     * @param x x position
     * @param y section-relative y
     */
    public PastePlacement(@Nonnull String parentSectionId, int x, int y) {
      // The end section and point equal the start, so a single-section placement describes a
      // degenerate line.
      this(parentSectionId, parentSectionId, x, y, x, y);
    }

    /**
     * Creates a placement with explicit end point section and section-relative y coordinates.
     *
     * @param parentSectionId start parent section id
     * @param endSectionId end parent section id
     * @param startX start x
     * @param startY start section-relative y
     * @param endX end x
     * @param endY end section-relative y
     */
    public PastePlacement(@Nonnull String parentSectionId, @Nonnull String endSectionId, int startX, int startY,
                          int endX, int endY) {
      this.parentSectionId = parentSectionId;
      this.endSectionId = endSectionId;
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
    }

    @Nonnull
    public String getParentSectionId() {
      return parentSectionId;
    }

    @Nonnull
    public String getEndSectionId() {
      return endSectionId;
    }

    public int getX() {
      return startX;
    }

    public int getY() {
      return startY;
    }

    public int getX2() {
      return endX;
    }

    public int getY2() {
      return endY;
    }
  }

  private static final class SectionOffset {
    @Nonnull
    private final Section section;

    private final int offset;

    private SectionOffset(@Nonnull Section section, int offset) {
      this.section = section;
      this.offset = offset;
    }
  }
}
