/*
 * Removes each listed element from its parent section and drops its id from the design element
 * tracker. Ids that do not resolve to an element, or whose element has no section parent, are
 * skipped without error.
 */
package com.inet.report.adhoc.designer.events;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.designer.DesignElementTracker;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Deletes elements from their parent sections.
 */
public class DeleteElementsEvent implements DesignEvent {

  @Nonnull
  private List<@Nonnull String> elementIds;

  /**
   * @param elementIds element ids to delete
   */
  public DeleteElementsEvent(@Nonnull List<@Nonnull String> elementIds) {
    // The copy fixes the id list at construction and throws on null entries.
    this.elementIds = List.copyOf(elementIds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(@Nonnull Engine engine, @Nonnull DesignElementTracker elementTracker)
      throws ReportException {
    for (String elementId : elementIds) {
      ReportComponent component = elementTracker.getElement(elementId);
      if (!(component instanceof Element)) {
        continue;
      }
      Element element = (Element)component;
      Object parent = element.getParent();
      if (!(parent instanceof Section)) {
        continue;
      }

      ((Section)parent).remove(element);
      // The tracker entry is dropped only after the element has been taken out of its section.
      elementTracker.removeElement(elementId);
    }
  }

}
