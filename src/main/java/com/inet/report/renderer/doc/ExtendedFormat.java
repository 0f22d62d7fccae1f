/*
 * Adds nothing to PaintingRenderer; it serves only as a distinct type.
 */
package com.inet.report.renderer.doc;

public interface ExtendedFormat extends PaintingRenderer {

}
