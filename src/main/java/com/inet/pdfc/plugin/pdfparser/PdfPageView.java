/*
 * Wraps a parsed PDF page as a Page model and copies its recent error, bounds and every named page
 * boundary at construction, so those getters keep answering after releaseResources drops the
 * PDFPage. Each render builds a fresh PDFRenderer over the kept page, filling with
 * backgroundColor, which starts white and is set to null for annotation appearance views.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * view for a PDF page
 */
public class PdfPageView extends Page {

  private Exception recentError;
  private Rectangle2D bounds;
  private Map<PageBoundaries, Rectangle2D> pageBoundsMap;
  /**
   * Transient and cleared by releaseResources; once it is null, getImage returns an empty
   * transparent image and renderPage draws nothing.
   */
  private transient PDFPage pdfPage;
  private Color backgroundColor;

  /**
   * @param backgroundColor the backgroundColor to set
   */
  public void setBackgroundColor( @Nullable Color backgroundColor ) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * @param page the parsed PDF page to show
   */
  public PdfPageView( @Nonnull PDFPage page ) {
    super( page.getPageIndex(), page.getWidth(), page.getHeight(), page.getRotation() );
    this.pageBoundsMap = new HashMap<PageBoundaries, Rectangle2D>();
    this.backgroundColor = Color.WHITE;
    this.pdfPage = page;
    recentError = page.getRecentError();
    bounds = page.getBounds();
    // One lookup per PageBoundaries constant, keyed by its enum name, so getPageBounds never needs
    // the PDFPage again.
    for( PageBoundaries ref : PageBoundaries.values() ) {
      pageBoundsMap.put( ref, page.getPageBounds( ref.name() ) );
    }
    this.dpi = 72;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public BufferedImage getImage( int width, int height, @Nullable Rectangle2D sourceClip, boolean drawbg,
                                 boolean asOverlay ) {
    // ARGB keeps every pixel the renderer does not paint transparent.
    BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
    if( pdfPage != null ) {
      renderPage( (Graphics2D)image.getGraphics(), new Rectangle( width, height ) );
    }
    return image;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void renderPage( @Nonnull Graphics2D graphics, Rectangle2D targetClip ) {
    if( pdfPage == null ) {
      return;
    }

    PDFRenderer renderer = new PDFRenderer( pdfPage, graphics, targetClip, backgroundColor );
    // The session property must be exactly the string "true" to turn off down-scaling; with no
    // session, normal scaling applies.
    if( PdfcSession.hasSession()
        && "true".equals( PdfcSession.getSession().getSessionProperties().getProperty( "ocr.active" ) ) ) {
      // do not scale down while OCR is active
      renderer.setShouldScaleDown( false );
    }
    renderer.go( true );
  }

  @Override
  @Nullable
  public Exception getRecentError() {
    return recentError;
  }

  @Override
  @Nonnull
  public Rectangle2D getBounds() {
    return bounds;
  }

  @Override
  @Nullable
  public Rectangle2D getPageBounds( PageBoundaries ref ) {
    return pageBoundsMap.get( ref );
  }

  @Override
  public void releaseResources() {
    // Only the page reference is dropped; the copied bounds and error stay readable.
    pdfPage = null;
  }

  /**
   * @param recentError the recentError to set
   */
  void setRecentError( @Nullable Exception recentError ) {
    this.recentError = recentError;
  }

}
