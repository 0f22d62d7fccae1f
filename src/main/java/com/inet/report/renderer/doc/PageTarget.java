package com.inet.report.renderer.doc;

/**
 * Basisinterface für einzelne Seiten eines Report Dokuments
 */
public interface PageTarget extends RenderElement {
}
