/*
 * Plain holder of a left/top position, a label and two layout references.
 */
package com.inet.report;

import com.inet.report.layout.LayoutHandler;
import com.inet.report.layout.LayoutLine;

public class ElementLocation {
    int left;
    int top;
    String label;

    LayoutHandler sizeLayout;
    LayoutLine layoutInfo;
}
