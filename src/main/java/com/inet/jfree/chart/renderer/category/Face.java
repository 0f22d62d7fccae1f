package com.inet.jfree.chart.renderer.category;

/**
 * The faces of a 3D item (a bar or a doughnut section) that are painted one by one.
 */
public enum Face {
    /** Top face. */
    Top,
    /** Bottom face. */
    Bottom,
    /** Left face. */
    Left,
    /** Right face. */
    Right,
    /** Surface front. */
    Front,
    /** Surface back. */
    Back
}
