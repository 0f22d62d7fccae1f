/*
 * Holds render progress as public mutable fields with no logic, so callers read and write it
 * directly. Because it is Serializable, serializing it succeeds only if the line elements, formats
 * and formula state it holds can be serialized too.
 */
package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.formula.SymbolTableUpdate;
import com.inet.report.renderer.doc.controller.BoxElement;

import java.io.Serializable;

/**
 * A copy of the render state.
 */
public class RenderBuffer implements Serializable
{
    public boolean dirty;
    public int rowsWritten;
    public int columnIndex;
    public int sectionIndex;
    public int pageIndex;
    public int lineIndex;
    public int lineCount;
    public int maxLines;
    public boolean keepTogether;
    public int elementCount;
    /**
     * The four line arrays each start with 20 slots, and nothing in this class grows them.
     */
    public AbstractLineElement[] lineElements = new AbstractLineElement[20];
    public int[] lineXs = new int[20];
    public int[] lineYs = new int[20];
    public BoxElement[] lineFormats = new BoxElement[20];
    public boolean hasOverflow;
    public boolean finished;
    public int spanCount;
    public final SymbolTableUpdate formulaState = new SymbolTableUpdate();

}
