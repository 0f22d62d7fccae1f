package com.inet.report.renderer.doc;

/**
 * Interface für alle Objekte, die auf einem Renderer gesetzt werden können
 */
public interface RenderElement {
}
