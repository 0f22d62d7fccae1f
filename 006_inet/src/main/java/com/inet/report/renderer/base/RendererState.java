/*
 * Holds the renderer's mutable progress as public fields: page, section, line, column and group
 * positions, break and suppression flags, and per-line arrays of line elements with their starts,
 * ends and box commands.
 */
package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.formula.ReferenceUpdate;
import com.inet.report.renderer.doc.controller.StartBoxCommand;

import java.io.Serializable;

/**
 * State object that stores the current state of the renderer.
 */
public class RendererState implements Serializable
{

    public boolean hasBreak;

    public int pageIndex;

    public int sectionIndex;

    public int lineIndex;

    public int columnIndex;

    public int lastPageIndex;

    public int firstPageIndex;

    public int groupIndex;

    public boolean suppressed;

    public int elementCount;

    /**
     * The four per-line arrays each start with 20 slots.
     */
    public AbstractLineElement[] lineElements = new AbstractLineElement[20];

    public int[] lineStarts = new int[20];

    public int[] lineEnds = new int[20];

    public StartBoxCommand[] lineControllers = new StartBoxCommand[20];

    public boolean keepTogether;

    public boolean finished;

    public int maxDepth;

    /**
     * Final, so this context object stays the same for the state's lifetime; only its contents
     * change.
     */
    public final ReferenceUpdate formulaContext = new ReferenceUpdate();
}
