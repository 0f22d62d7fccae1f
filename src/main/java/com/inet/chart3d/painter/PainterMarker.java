package com.inet.chart3d.painter;

/**
 * Marker interface for painters.
 */
public interface PainterMarker {
}
