package com.inet.report.renderer.doc.controller;

/**
 * Operations that are used to generate a document maker, like setting a
 * bookmark in the PDF document or bookmarks in HTML documents.
 *
 */
public class MarkerElement implements Operation {

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutKind getLayoutType() {
        // Reports Marker as its kind but has no write method of its own; unlike the other
        // operation bases this method is not final.
        return LayoutKind.Marker;
    }

}
