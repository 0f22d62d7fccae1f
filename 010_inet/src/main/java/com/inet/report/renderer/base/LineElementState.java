package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.formula.VariableStorage;
import com.inet.report.renderer.doc.controller.LineController;

import java.io.Serializable;

/**
 * Holds serializable state for line element rendering.
 * <p>
 *   Captures the buffered line data (elements, start/end positions, controllers),
 *   several counters and flags, and a variable storage.
 * </p>
 */
public class LineElementState implements Serializable
{
  public boolean fitsOnPage;

  public int lineIndex;

  public int elementCount;

  public int sectionHeight;

  public int sectionTop;

  public int sectionBottom;

  public int pendingHeight;

  public int pendingCount;

  public boolean hasPendingLines;

  public int capacity;

  /**
   * The four line arrays are parallel, holding one line per index, and each starts with 20 slots.
   * Keep their lengths equal.
   */
  public AbstractLineElement[] lineElements = new AbstractLineElement[20];

  public int[] lineStartPositions = new int[20];

  public int[] lineEndPositions = new int[20];

  public LineController[] lineControllers = new LineController[20];

  public boolean hasOverflow;

  public boolean isClosed;

  public int lineCounter;

  /**
   * Variable storage held with this state.
   */
  public final VariableStorage formulaContext = new VariableStorage();
}
