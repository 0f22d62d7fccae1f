package com.inet.report.renderer.base;

/**
 * Extended RendererSavePoint to store also the streamPos recoverable
 */
public class RendererStreamedSavePoint extends RendererSavePoint
{

    /**
     * The current stream position at the time of savePoint
     */
    public int streamPos;

}
