/*
 * Moves the elements with the given ids to the front or back of the drawing order within each of
 * their own sections. execute resolves the ids through the tracker and groups the elements by
 * parent section. For each section, it lists the selected elements in their current order and then
 * calls setIndex on them one at a time.
 */
package com.inet.report.adhoc.designer.events;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.designer.DesignElementTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Changes the z-order of elements inside their parent sections.
 */
public class ChangeElementOrderEvent implements DesignEvent {

  @Nonnull
  private final List<@Nonnull String> elementIds;

  private final boolean toFront;

  /**
   * @param elementIds element ids
   * @param toFront    true to place the elements in front, false to place them in back
   */
  public ChangeElementOrderEvent(@Nonnull List<@Nonnull String> elementIds, boolean toFront) {
    // List.copyOf keeps later changes to the caller's list out of the event and throws on null
    // entries.
    this.elementIds = List.copyOf(elementIds);
    this.toFront = toFront;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(@Nonnull Engine reportEngine, @Nonnull DesignElementTracker elementTracker) throws ReportException {
    // Sets make duplicate ids and shared parent sections count once. Ids that do not resolve to an
    // element directly inside a section are skipped silently.
    Set<@Nonnull Section> sections = new HashSet<>();
    Set<@Nonnull Element> elements = new HashSet<>();
    for (String elementId : elementIds) {
      ReportComponent component = elementTracker.getElement(elementId);
      if (component instanceof Element && ((Element)component).getParent() instanceof Section) {
        elements.add((Element)component);
        sections.add((Section)((Element)component).getParent());
      }
    }
    for (Section section : sections) {
      List<@Nonnull Element> sectionElements = new ArrayList<>();
      // The elements are collected in section order, not id order, so the moves below keep their
      // relative stacking.
      for (Element element : section.getElements()) {
        if (elements.contains(element)) {
          sectionElements.add(element);
        }
      }
      if (toFront) {
        // Each element goes to the last index in turn. If setIndex shifts the others, section
        // [A,B,C,D] with A and C selected becomes [B,C,D,A] and then [B,D,A,C].
        for (Element element : sectionElements) {
          element.setIndex(section.getElements().length - 1);
        }
      } else {
        // Walking backwards to index 0 keeps the order: [A,B,C,D] with A and C selected becomes
        // [C,A,B,D] and then [A,C,B,D].
        for (int index = sectionElements.size() - 1; index >= 0; index--) {
          sectionElements.get(index).setIndex(0);
        }
      }
    }
  }

}
