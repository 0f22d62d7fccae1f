/*
 * Supplies new ViewPainter instances through one no-argument factory method.
 */
package com.inet.html;

public interface PainterFactory
{

    ViewPainter createInstance();
}
