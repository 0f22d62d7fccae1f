package com.inet.report.renderer.doc;

/**
 * Painted layout formatting API.
 */
public interface PaintedLayout extends FixedLayout {

}
