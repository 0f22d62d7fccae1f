package com.inet.report.adhoc.designer.events;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.designer.DesignElementTracker;

import javax.annotation.Nonnull;

/**
 * A {@link DesignEvent} that moves an element from one section to another section. This event currently only
 * works with sections.
 */
public class MoveElementEvent implements DesignEvent {

  @Nonnull
  private String elementId;

  @Nonnull
  private String parentSectionId;

  /**
   * @param elementId       ID of the element
   * @param parentSectionId ID of the new parent section
   */
  public MoveElementEvent(@Nonnull String elementId, @Nonnull String parentSectionId) {
    this.elementId = elementId;
    this.parentSectionId = parentSectionId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(@Nonnull Engine reportEngine, @Nonnull DesignElementTracker elementTracker) throws ReportException {
    ReportComponent element = elementTracker.getElement(elementId);
    ReportComponent parent = elementTracker.getElement(parentSectionId);
    // An unknown element or target id makes the event a no-op rather than an error.
    if (element == null || parent == null) {
      return;
    }
    if (!(element instanceof Element) || !(parent instanceof Section)) {
      // currently we only support sections
      throw new UnsupportedOperationException("An element can only be moved into a section");
    }
    Element resultelement = (Element)element;
    Section targetSection = (Section)parent;
    Object parentSection = resultelement.getParent();
    if (!(parentSection instanceof Section)) {
      throw new UnsupportedOperationException("The element has no parent section");
    }
    Section currentSection = (Section)parentSection;
    // A move into another section grows the target section to fit the element's bottom edge,
    // then returns.
    if (currentSection != targetSection) {
      currentSection.moveElement(resultelement, targetSection);
      int movedYMax = resultelement.getY() + resultelement.getHeight();
      if (movedYMax > targetSection.getHeight()) {
        targetSection.setHeight(movedYMax);
      }
      return;
    }
    // Within the same section, the section only ever grows to fit the element's bottom edge and
    // never shrinks: y 80 with height 40 raises a 100-high section to 120.
    int yMax = resultelement.getY() + resultelement.getHeight();
    if (yMax > targetSection.getHeight()) {
      // expand section if element would be outside
      targetSection.setHeight(yMax);
    }
  }

}
