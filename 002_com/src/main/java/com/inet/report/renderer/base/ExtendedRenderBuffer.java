package com.inet.report.renderer.base;

/**
 * An extended {@link RenderBuffer}.
 */
public class ExtendedRenderBuffer extends RenderBuffer
{
    /**
     * Serialized together with the inherited render state.
     */
    public int extraCount;
}
