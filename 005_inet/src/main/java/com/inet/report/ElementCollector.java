package com.inet.report;

import com.inet.report.layout.ElementPart;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutFrame;
import com.inet.report.layout.LayoutSink;

import java.util.ArrayList;

/**
 * Receives the placed elements of a layout and stores them, so that they can be transferred later to another sink.
 */
public final class ElementCollector extends LayoutSink {

    /**
     * Elements are kept in the order added, which flushTo relies on.
     */
    private final ArrayList elements;

    /**
     * Creates a new instance, manages the elements list.
     */
    public ElementCollector() {
        elements = new ArrayList();
    }

    /**
     * Returns the stored elements.
     *
     * @return the stored elements
     */
    public final ArrayList getElements() {
        return elements;
    }

    /**
     * Stores the element.
     *
     * @param element the elementpart that should be added to the sink
     * @return always true
     * @throws LayoutException in case the element could no longer be stored in the layout sink
     */
    @Override
    public final boolean addElement(ElementPart element) throws LayoutException {
        elements.add(element);
        return true;
    }

    /**
     * Removes all stored elements.
     */
    public final void reset() {
        elements.clear();
    }

    /**
     * Transfers the elements of the collector to the provided sink.
     *
     * @param lr the sink that receives the elements
     * @throws LayoutException in case the elements could no longer be stored in given sink
     */
    public final void flushTo(LayoutSink lr) throws LayoutException {
        // dedicated loop to transfer all elements contained in the internal collector
        boolean firstX = true;
        boolean firstY = true;
        LayoutFrame currentFrame = null;
        // The first element of all gets first; the first element after each frame change gets
        // firstInFrame; only the final element gets last.
        for (int i = 0; i < elements.size(); i++) {
            ElementPart elemToLayout = (ElementPart) elements.get(i);
            // Frames are compared by reference, so a frame that recurs after another one counts as
            // new again.
            if (currentFrame != elemToLayout.getFrame()) {
                firstY = true;
                currentFrame = elemToLayout.getFrame();
            }
            elemToLayout.setFirst(firstX);
            elemToLayout.setFirstInFrame(firstY);
            firstX = false;
            firstY = false;
            elemToLayout.setLast(i == elements.size() - 1);
            lr.addElement((ElementPart) elements.get(i));
        }

    }
}
