/*
 * Exposes the horizontal and vertical position of a report element.
 */
package com.inet.report.renderer.pdf.model.report;

public interface Element {
    int getX();

    int getY();
}
