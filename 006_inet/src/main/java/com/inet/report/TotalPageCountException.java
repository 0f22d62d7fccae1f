/*
 * Records where an element that needs the report's total page count was being laid out, so that
 * element can be drawn again once the count is known. The constructor registers the exception with
 * the engine and flags the engine as needing the total count, and also its parent when the engine
 * is not the main one. It also saves the page, top, offset and data level. Callers attach the
 * element with setElement. write later restores that saved state into the engine and renders the
 * element again as text (type 35) or field (type 36).
 */
package com.inet.report;

import com.inet.report.renderer.base.FieldWrapper;
import com.inet.report.renderer.base.TextWrapper;

import java.util.ArrayList;

public class TotalPageCountException extends RuntimeException {
  /**
   * -1 means no override; any other value replaces the count passed to write.
   */
  int totalPageOverride = -1;
  private int savedLevel;
  private Element element;
  private int savedTop;
  private Object params;
  private int savedOffset;
  private int page;
  /**
   * Holds the parent engine's current page at construction and stays 0 for the main engine.
   */
  private int totalPages;
  private int height;
  private AbstractReportEngine report;

  public TotalPageCountException(AbstractReportEngine engine) {
    super("Total Page Count not supported in this context.");
    // The engine's list is created on the first exception and then shared by every later one.
    if (engine.getTotalPageCountExceptions() == null) {
      engine.setTotalPageCountExceptions(new ArrayList<TotalPageCountException>());
    }

    engine.getTotalPageCountExceptions().add(this);
    if (!engine.isMainEngine()) {
      AbstractReportEngine parent;
      (parent = engine.getParent2()).setNeedsTotalPageCount(true);
      this.totalPages = parent.currentPage;
    }

    engine.setNeedsTotalPageCount(true);
    this.page = engine.currentPage;
    this.savedTop = engine.currentTop;
    this.savedOffset = engine.getOffset();
    this.report = engine;
    this.savedLevel = engine.getDataEngine().getLevel();
  }

  /**
   * Renders the element again at its saved position, now that the total page count is known.
   */
  public void write(int lastTotalPageCount) throws ReportException {
    // If no element was attached there is nothing to redraw.
    if (this.element == null) {
      return;
    }

    // The saved position and data level are restored before prepareSection, so the element renders
    // where it was on the first pass.
    this.report.currentPage = this.page;
    this.report.setOffset(this.savedOffset);
    this.report.currentTop = this.savedTop;
    this.report.getDataEngine().setLevel(this.savedLevel);
    this.report.prepareSection(this.report.section, 0);
    this.report.setTotalPageCount(this.totalPageOverride != -1 ? this.totalPageOverride : lastTotalPageCount);
    TextWrapper textWrapper;
    if (this.element.growToBottom) {
      // An element that grows to the bottom fills the rest of the page, e.g. pageBottom 1000,
      // savedOffset 200 and top 50 give height 750.
      this.height = this.report.pageBottom - this.savedOffset - this.element.top;
    } else {
      this.height = this.element.getHeight();
    }

    // Only text (35) and field (36) elements are rendered again; for other types the pending flag
    // is still cleared.
    switch(this.element.type) {
      case 35:
        textWrapper = new TextWrapper(null, (Text)this.element);
        this.report.renderElement(textWrapper, this.height);
        break;
      case 36:
        FieldWrapper fieldWrapper = new FieldWrapper(null, (FieldElement)this.element);
        this.report.renderElement(fieldWrapper, this.height);
    }

    this.element.pendingTotalPageCount = false;
  }

  public void setElement(Element element) {
    this.element = element;
  }

  public Element getElement() {
    return this.element;
  }

  public Object getParams() {
    return this.params;
  }

  public void setParams(Object params) {
    this.params = params;
  }

  public int getPage() {
    return this.page;
  }

  public int getTotalPages() {
    return this.totalPages;
  }

  void setSavedTop(int savedTop) {
    this.savedTop = savedTop;
  }
}
