package com.inet.report.renderer.doc;

/**
 * Common interface for renderer that support fixed layout and are designed to render a single page.
 *
 */
public interface PageRenderer
    extends FixedSink
{

}
