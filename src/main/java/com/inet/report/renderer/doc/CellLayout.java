package com.inet.report.renderer.doc;

/**
 * The constants are lowercase, so name() and valueOf() use exactly these lowercase spellings.
 */
public enum CellLayout {
    /**
     * Cell is a static layout component.
     */
    staticlayout,
    /**
     * Cell contains lines that should be rendered in one line.
     */
    oneline,
    /**
     * Cell that contains text or subreports that should be rendered in a single block with multiple lines.
     */
    linebreak,
    /**
     * Cell that contains embedded table elements that should be end aligned.
     */
    multicells,
    /**
     * Cell that contains one embedded table element that should be end aligned.
     * In this case we need to merge border properties.
     */
    mergecells,
    /**
     * Cell that contains a single element that should be rendered as a large static layout.
     */
    singlecell,
    /**
     * Cell with no special properties. Maybe only fixed position is used.
     */
    none
}
