package com.inet.report;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutTextItem;

import java.util.ArrayList;

/**
 * Layout that passes the text items of a container to the context.
 */
public final class ChildrenLayout extends ElementLayout {
    /**
     * Stores the context that receives the text items.
     */
    @Override
    final void setLayoutTarget(Element e, ReportContext dc) {
        // The element argument is not used; only the context is kept.
        this.context = dc;
    }

    @Override
    public final boolean layoutChildren(LayoutContainer layout) throws LayoutException {
        ArrayList<Chunk> children = layout.getChunks();
        int count = children.size();
        for (int i = 0; count > i; i++) {
            Chunk ch = children.get(i);
            // Only text items are forwarded; other chunk types are skipped. Returns true for any
            // content.
            if (ch instanceof LayoutTextItem) {
                // The -1 arguments mean no explicit position for the chunk.
                this.context.addChunk(ch, -1, -1, 0);
            }
        }
        return true;
    }
}
