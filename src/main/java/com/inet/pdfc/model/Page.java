package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains the elements of a page in document.
 * <p>
 * This class can be extend to provide more elements to the fileCompare
 */
@InternalApi
public abstract class Page implements PagedElement, Serializable {

  /** Page boundary types as defined by the PDF specification */
  @InternalApi
  public enum PageBoundaries {
    MediaBox, CropBox, BleedBox, TrimBox, ArtBox
  }

  /**
   * The 0-based index of this page.
   */
  private int pageIndex;
  /**
   * Width of this page.
   */
  private float width; // the width of this format in pt (1/72 of an inch).
  /**
   * Height of this page.
   */
  private float height;
  /**
   * Rotation in degree of this page. One of 0, 90, 180, 270.
   */
  private int rotation;

  /**
   * All Elements that have been added to this page.
   */
  private ElementList elementList;

  /**
   * Guards against endless recursion between getBounds and getPageBounds.
   */
  private transient boolean resolvingBounds;

  /**
   * Resolution of the underlying image (pixel per inch).
   */
  protected int dpi = 72;

  /**
   * Creates a new Page.
   *
   * @param pageIndex   the index of the page.
   * @param width       The width of the Page. Must be > 0
   * @param height      The height of the Page. Must be > 0
   * @param rotation    The rotation of the page.
   */
  public Page(int pageIndex, float width, float height, int rotation) {
    this.pageIndex = pageIndex;
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.elementList = new ElementList(pageIndex);
  }

  /**
   * Render the underlying page with the size of 'width' x 'height'.
   *
   * @param width      the width of the rendered image
   * @param height     the height of the rendered image
   * @param clip       the part of the document, that is included in the resulting image
   * @param drawbg     whether not the background should be included in the drawing.
   * @param wait       whether not to wait for the image computation to complete.
   * @return The generated image, or null.
   */
  public abstract BufferedImage getImage(int width, int height, @Nullable Rectangle2D clip, boolean drawbg, boolean wait);

  /**
   * Render this page.
   *
   * @param g graphics of the result. Can be an image, the printer etc.
   * @param imgBounds The bound of the given graphics.
   */
  public void renderPage(@Nonnull final Graphics2D g, final Rectangle2D imgBounds) {
    // Renders at the size of imgBounds and draws at its origin; without bounds the page size in points at 0,0 is used.
    Rectangle2D bounds = imgBounds != null ? imgBounds : new Rectangle2D.Float(0, 0, getWidth(), getHeight());
    BufferedImage img = getImage((int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()), null, true, true);
    if (img != null) {
      g.drawImage(img, (int) Math.floor(bounds.getX()), (int) Math.floor(bounds.getY()), null);
    }
  }

  /**
   * Gets the width of this page.
   * <p>
   * The width in inch is getWidth()/72.
   *
   * @return the width.
   */
  public float getWidth() {
    return this.width;
  }

  /**
   * Gets the height of this page.
   * <p>
   * The height in inch is getHeight()/72.
   *
   * @return the height.
   */
  public float getHeight() {
    return this.height;
  }

  /**
   * Gets the rotation of this page.
   *
   * @return The rotation of this page. One of 0, 90, 180, 270
   */
  public int getRotation() {
    return this.rotation;
  }

  /**
   * Returns a transform for transforming between the view and the page.
   *
   * @param imageWidth width used for rendering a preview.
   * @param imageHeight height used for rendering a preview.
   * @param clip the part of the page to display, or null for the bounds of the page
   * @return The initial transform for this page.
   */
  public AffineTransform getInitialTransform(double imageWidth, double imageHeight, Rectangle2D clip) {
    // Default transformation for 0 degree
    AffineTransform result = new AffineTransform();
    switch (getRotation()) {
      case 0:
        // Flips y so page coordinates, origin bottom left, map onto image coordinates, origin top
        // left.
        result = new AffineTransform(1, 0, 0, -1, 0, imageHeight);
        break;
      case 90:
        result = new AffineTransform(0, 1, 1, 0, 0, 0);
        break;
      case 180:
        result = new AffineTransform(-1, 0, 0, 1, imageWidth, 0);
        break;
      case 270:
        result = new AffineTransform(0, -1, -1, 0, imageWidth, imageHeight);
        break;
    }
    // Perform clipping
    if (clip == null) {
      clip = getBounds();
    }
    // Scale before translate: the clip origin is moved to 0 first, then stretched to the image
    // size.
    result.scale(imageWidth / clip.getWidth(), imageHeight / clip.getHeight());
    result.translate(-clip.getMinX(), -clip.getMinY());
    return result;
  }

  /**
   * Gets all the elements that have been defined for this page so far. All
   * added elements have to be on the page.
   *
   * @return the ElementList.
   */
  public ElementList getElementList() {
    return this.elementList;
  }

  /**
   * If an exception occurred, while a page was parsed, this exception is not
   * thrown but remembered and passed to this method.
   *
   * @return the Exception that occurred, or null for no exception.
   */
  public abstract Exception getRecentError();

  /**
   * Gets the pageIndex.
   *
   * @return the pageIndex.
   */
  @Override
  public int getPageIndex() {
    return this.pageIndex;
  }


  /**
   * Return the bounds of the underlying page.
   * Per default, this is the CropBox of the page, falling back to the MediaBox.
   */
  @Override
  public Rectangle2D getBounds() {
    // Re-entry from getPageBounds yields null so the fallbacks below apply instead of looping.
    if (resolvingBounds) {
      return null;
    }
    resolvingBounds = true;
    try {
      Rectangle2D result = getPageBounds(PageBoundaries.CropBox);
      if (result != null) {
        return result;
      }
      result = getPageBounds(PageBoundaries.MediaBox);
      if (result != null) {
        return result;
      }
      // Last resort: the page size at origin 0,0.
      return new Rectangle2D.Float(0, 0, width, height);
    } finally {
      resolvingBounds = false;
    }
  }


  @Override
  public ElementType getType() {
    return ElementType.Page;
  }


  @Override
  public String getLabel() {
    return "Page " + (getPageIndex() + 1); //$NON-NLS-1$
  }


  /**
   * Get a PDF-Defined boundary of this page.
   *
   * @return the requested boundary, or null if not available
   */
  public Rectangle2D getPageBounds(PageBoundaries ref) {
    // The default MediaBox goes through getBounds, which ends at the width and height rectangle
    // via the recursion guard.
    return ref == PageBoundaries.MediaBox ? getBounds() : null;
  }

  /**
   * Called after rendering of the page. Allows additional cleanup.
   */
  public abstract void releaseResources();

  /**
   * @return The resolution of this page in dots (pixel) per inch.
   */
  public int getDPI() {
    return dpi;
  }
}
