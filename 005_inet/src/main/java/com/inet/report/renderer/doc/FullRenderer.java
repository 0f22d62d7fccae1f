package com.inet.report.renderer.doc;

/**
 * A renderer interface for graphical and object content.
 */
public interface FullRenderer extends GraphicRenderer, ObjectRenderer
{
    /**
     * Draw a clip. The <code>pts</code> array is a sequence x,y,x,y,x,y.
     *
     * @param pts the clip points
     * @param evenOdd if true this is an even odd fill.
     */
    void drawClip( int[] pts, boolean evenOdd );

    /**
     * Ends a group.
     */
    void endGroup();

    /**
     * Beginning a group.
     */
    void beginGroup();
}
