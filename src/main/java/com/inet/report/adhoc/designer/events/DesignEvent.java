package com.inet.report.adhoc.designer.events;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.DesignElementTracker;

import javax.annotation.Nonnull;

/**
 * Events that modify the report.
 */
public interface DesignEvent {

  /**
   * Executes the actual event.
   *
   * @param reportEngine report engine
   * @param elementTracker the {@link DesignElementTracker} of the report engine
   * @throws ReportException when the report could not be modified
   */
  void execute(@Nonnull Engine reportEngine, @Nonnull DesignElementTracker elementTracker) throws ReportException;

}
