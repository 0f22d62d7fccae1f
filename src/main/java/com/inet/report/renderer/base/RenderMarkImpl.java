package com.inet.report.renderer.base;

/**
 * Adds a detail section count to the snapshot state inherited from RenderMark.
 */
public class RenderMarkImpl extends RenderMark {

    /**
     * the number of detail sections
     */
    public int detailCount;
}
