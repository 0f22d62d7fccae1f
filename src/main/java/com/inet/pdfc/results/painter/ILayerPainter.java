package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;

/**
 * Interface for objects adding layers to the paint process of the document results.
 */
@InternalApi
public interface ILayerPainter
{

	/**
	 * Notify the {@link ILayerPainter} about a start of a paint process. The implementation is not allowed to call any graphics
	 * related painting calls like paintComponent().
	 * 
	 * @param leftSide the boolean value describing if the layer is used for the left document
	 */
	public void notifyPaintStart( boolean leftSide );

	/**
	 * Notify the {@link ILayerPainter} about the done paint process. The implementation is not allowed to call any graphics related
	 * painting calls like paintComponent().
	 * 
	 * @param leftSide the boolean value describing if the layer is used for the left document
	 */
	public void notifyPaintDone( boolean leftSide );

	/**
	 * Notify the {@link ILayerPainter} to paint this page. The implementation is not allowed to call any graphics related painting
	 * calls like paintComponent().
	 * 
	 * @param leftSide the boolean value describing if the layer is used for the left document
	 * @param scale the scale factor of the painted page
	 * @param pageIndex the page index of the painted page
	 */
	public void notifyPaintPage( boolean leftSide, double scale, int pageIndex );

	/**
	 * Paint the result pane content, without any highlights.
	 * 
	 * @param g the Graphics2D the current Graphics2D
	 * @param leftSide the boolean value describing if the layer is current used
	 * @param scale the scale factor of the current view
	 * @param viewLeft the left position of the current view
	 * @param viewTop the top position of the current view
	 */
	public void paintDocumentLayer( Graphics2D g, boolean leftSide, double scale, int viewLeft, int viewTop );
}
