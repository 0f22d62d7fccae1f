package com.inet.chart3d.painter;

/**
 * This is a marker interface to the style/paint renderers.
 */
public interface PaintMarker
{

}
