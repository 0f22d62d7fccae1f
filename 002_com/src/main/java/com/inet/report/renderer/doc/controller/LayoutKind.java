package com.inet.report.renderer.doc.controller;

/**
 * Possible operations for document writer
 */
enum LayoutKind {
    /**
     * A normal section based operation
     */
    DocumentWriter,
    /**
     * A layout operation that can be cached
     */
    Layout,

    /**
     * A layout operation that is position dependant
     */
    FixedLayout,

    /**
     * A layout operation that has differrent formating potential or can be aligned
     */
    StyledLayout,

    /**
     * A layout operation that has directly drawing potential
     */
    PaintedLayout,

    /**
     * A layout operation that has post processing value formating potential
     */
    ValueLayout,

    /**
     * A layout operation that can be written into a secondary HTML document.
     */
    HtmlLayout,

    /**
     * A marker entry like a new page
     */
    Marker
}
