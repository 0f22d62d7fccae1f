/*
 * Holds mutable per-item state: flags, a count, text and layout references, most of them cleared
 * by the constructor.
 */
package com.inet.report;

import com.inet.report.layout.LayoutListener;

public class ReportItemState {

    int flags;

    int count;

    String text;

    com.inet.report.layout.LineLayout layoutItem;

    LayoutListener layout;

    public ReportItemState() {
        flags = 0;
        count = 0;
        text = null;
        layoutItem = null;
    }
}
