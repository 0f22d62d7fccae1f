package com.inet.report;

import com.inet.report.list.ObjectList;

/**
 * This Exception is thrown when the Total Page Count is not supported in
 * the current context.  On creation it registers itself with the row
 * selection of the ReportContext and saves the state of the rendering
 * variables (print width, print height, vertical position, etc.), so that
 * the element can later be rendered with that state restored.
 *
 */
public final class CancelException extends RuntimeException {

  /**
   * The height available for rendering the element.
   */
  private int   position;

  /**
   * Saved print width.
   */
  int   savedLeft;

  /**
   * The reference to the context that generated the exception so we can
   * easily cancel or re-register it with the ReportContext.
   */
  private ReportContext   state;

  /**
   * Saved print height.
   */
  private int   savedTop;

  /**
   * The saved vertical position.
   */
  private int   savedOffset;

  /**
   * The row offset to use when rendering this object, this is what row
   * we are on in the child list.
   */
  int pageNumber = -1;

  /**
   * The saved state of the context.
   */
  private int   savedState;

  /**
   * The Element that caused this exception, so we can redirect
   * the rendering to the element.
   */
  Element element;

  /**
   * The data to render when the CancelException is re-rendering
   */
  Object data;


  /**
   * The constructor
   * @param state the ReportContext
   */
  public CancelException(ReportContext state) {
    // Creating the exception has side effects even if it is never thrown. It is queued in the row
    // selection and the context is marked as having more rows.
    super("Total Page Count not supported in this context." );
    // The list is created lazily on the first cancellation.
    if (state.getRowSelection() == null) {
      state.setRowSelection(new ObjectList());
    }
    state.getRowSelection().add(this);
    state.setHasMoreRows(true);
    // savedLeft holds the print width and savedTop the print height, despite their names.
    this.savedLeft = state.printWidth;
    this.savedTop = state.printHeight;
    this.savedOffset = state.currentY;
    this.state = state;
    this.savedState = state.getSavedState();
  }


  /**
   * Renders the appropriate data to the Document
   * @param offset the row offset used when no page number was set
   */
  final void renderFor(int offset) {
    // Without an element the saved state is not restored and initialized is left untouched.
    if (element == null) {
      return;
    }
    // restore the saved rendering state
    state.printWidth = savedLeft;
    state.currentY = savedOffset;
    state.printHeight = savedTop;
    state.setSavedState(savedState);
    ReportContext.setFormulaFieldsLevel(state.formulaFields, 0);
    // A pageNumber of -1 means unset, so the caller's offset is used.
    state.setRowLimit(pageNumber != -1 ? pageNumber : offset);
    if (element.canGrow) {
      // Growable elements get the room from the saved Y to the page bottom. Example: pageHeight
      // 1000, savedOffset 300, yPosition 50 gives 650.
      this.position = state.pageHeight - this.savedOffset - element.yPosition;
    } else {
      this.position = element.height;
    }
    // Only types 35 and 36 are rendered; any other type falls through silently.
    switch (element.type) {
      case 35: // Text
        state.renderText((Text)element, this.position);
        break;
      case 36: // FieldElement
        state.renderFieldElement((FieldElement)element, this.position);
        break;
    }
    element.initialized = false;
  }


}
