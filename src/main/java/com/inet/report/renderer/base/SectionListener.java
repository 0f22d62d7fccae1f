package com.inet.report.renderer.base;

import com.inet.report.Section;

/**
 * Interface for listeners that observe section start and end events during rendering.
 */
public interface SectionListener
{
  /**
   * Called when a section begins rendering.
   *
   * @param section the section that started rendering
   */
  void onSectionBegin( Section section );

  /**
   * Called when a section finishes rendering.
   *
   * @param section the section that finished rendering
   */
  void onSectionEnd( Section section );
}
