package com.inet.report.renderer.base;

/**
 * Listener for page indexes.
 */
public interface PageEventListener
{
  /**
   * Is called with a page index.
   *
   * @param pageIndex the page index
   */
  void notifyIndex( int pageIndex );
}
