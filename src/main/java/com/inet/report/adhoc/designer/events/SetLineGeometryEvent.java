package com.inet.report.adhoc.designer.events;

import com.inet.report.AbstractLineElement;
import com.inet.report.Engine;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.designer.DesignElementTracker;

import javax.annotation.Nonnull;

/**
 * Sets the geometry and endpoint sections of line and box elements.
 */
public class SetLineGeometryEvent implements DesignEvent {

  @Nonnull
  private String elementId;

  @Nonnull
  private String startSectionId;

  @Nonnull
  private String endSectionId;

  private int x;

  private int y;

  private int x2;

  private int y2;

  /**
   * @param elementId      line or box element id
   * @param startSectionId start section id
   * @param endSectionId   end section id
   * @param x              start x in the start section
   * @param y              start y in the start section
   * @param x2             end x in the end section
   * @param y2             end y in the end section
   */
  public SetLineGeometryEvent(@Nonnull String elementId, @Nonnull String startSectionId, @Nonnull String endSectionId,
                             int x, int y, int x2, int y2) {
    this.elementId = elementId;
    this.startSectionId = startSectionId;
    this.endSectionId = endSectionId;
    this.x = x;
    this.y = y;
    this.x2 = x2;
    this.y2 = y2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(@Nonnull Engine engine, @Nonnull DesignElementTracker elementTracker) throws ReportException {
    ReportComponent element = elementTracker.getElement(elementId);
    ReportComponent startSectionComponent = elementTracker.getElement(startSectionId);
    ReportComponent endSectionComponent = elementTracker.getElement(endSectionId);
    // Any unknown id makes the event a no-op, while ids of the wrong kind throw below.
    if (element == null || startSectionComponent == null || endSectionComponent == null) {
      return;
    }
    if (!(element instanceof AbstractLineElement)
        || !(startSectionComponent instanceof Section)
        || !(endSectionComponent instanceof Section)) {
      throw new UnsupportedOperationException("Multi-section geometry requires a line or box and two sections");
    }
    AbstractLineElement lineElement = (AbstractLineElement)element;
    Section startSection = (Section)startSectionComponent;
    Section endSection = (Section)endSectionComponent;
    Object parentSection = lineElement.getParent();
    if (!(parentSection instanceof Section)) {
      throw new UnsupportedOperationException("The element has no parent section");
    }

    // The end section is cleared and y2 is set equal to y, so the line lies within a single
    // section while it is moved into the start section. The real y2 and end section are applied
    // only after the move.
    lineElement.setEndSection(null);
    lineElement.setX(x);
    lineElement.setY(y);
    lineElement.setX2(x2);
    lineElement.setY2(y);
    Section currentSection = (Section)parentSection;
    if (currentSection != startSection) {
      currentSection.moveElement(lineElement, startSection);
    }
    lineElement.setY2(y2);
    // An end section equal to the start section is stored as null, meaning the line stays in one
    // section.
    lineElement.setEndSection(startSection == endSection ? null : endSection);
    if (startSection == endSection) {
      // Only a single-section line grows its section, up to the lower of its two endpoints. A
      // spanning line leaves both heights unchanged.
      int currentSectionHeight = Math.max(y, y2);
      if (currentSectionHeight > startSection.getHeight()) {
        startSection.setHeight(currentSectionHeight);
      }
    }
  }

}
