package com.inet.report;

import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.RtfHandler;

/**
 * Holds offsets, text and layout objects of a position.
 */
public class PositionState {

    /**
     * Offsets of the position together with its text and layout objects.
     */
    int startOffset = 0;

    int endOffset = 0;

    String text = null;

    LayoutContainer layoutNode = null;

    RtfHandler layoutArea;

}
