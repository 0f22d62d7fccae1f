package com.inet.report.renderer.doc;

/**
 * Marker interface that extends {@link PageRenderer} without further methods.
 *
 * @see TableRenderer if rendering of layout as table is possible.
 */
public interface FullRenderer extends PageRenderer {
  //We have no methods here
}
