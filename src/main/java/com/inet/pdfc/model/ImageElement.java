package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.generator.model.forms.ShapeSerializer;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.annotation.Nonnull;

/**
 * {@link Image} holds the information of an {@link Image} object inside a {@link Page}.
 * Its important to notice, that this does NOT store the image itself. This <b>must</b> be requested via an
 * {@link DocumentProvider}. The attributes provided by this {@link Image} are:
 * <ul>
 * <li>bounds: The bounds of the item.</li>
 * <li>page index: The index.</li>
 * <li>rotation: a rotation angle.</li>
 * </ul>
 * 
 */
@JsonData
@InternalApi
public class ImageElement extends DrawableElementXY implements Visitable
{
  /**
   * The width of this image.
   */
  private double width;

  /**
   * The height of this image.
   */
  private double height;

  /**
   * The size of the binary data
   */
  private Dimension dataSize;

  /**
   * Indicates a glyph image, which is drawn to fulfill a type 3 font
   */
  private boolean isType3Glyph;

  /**
   * Not set by either constructor; stays false until setyInverted is called.
   */
  private boolean yInverted = false;

  /**
   * The key to store the image in a cache.
   */
  private PersistenceKey cacheKey;
  
  /**
   * The relations of the drawing inside the user space. These relations do not include the page transformation.
   */
  private AffineTransform renderTransform;

  /**
   * The bounds of the image part.
   */
  private Rectangle2D.Double bounds;

  /**
   * Some meta data for the image.
   */
  private ImageMetaData imageMetaData = new ImageMetaData();
  
  /**
   * Create an image.
   * 
   * @param image the image to store
   * @param cacheKey A key where the image was stored with.
   * @param bt The transformation used to render the image. The bounds starts with 0,0 and have a width and height
   *          of 1. The width * scx is the assumed image width, the height * scy is the assumed image height.
   * @param clip the clip for this image
   * @param pageIndex the page index.
   * @param isType3Glyph flag indicating that this is glyph used by type3 fonts
   * @param id the element id or null if no id exists
   */
  public ImageElement( Image image, PersistenceKey cacheKey, AffineTransform bt, Shape clip, int pageIndex, boolean isType3Glyph, ElementID id )
  {
    // Passing null as observer to getWidth and getHeight can give -1 for an image that is not yet
    // loaded.
    this( new Dimension( image.getWidth( null ), image.getHeight( null ) ), cacheKey, bt, clip, pageIndex, isType3Glyph, id );
  }

  /**
   * Create an image.
   *
   * @param dataSize
   *          the dimension of the image data
   * @param cacheKey A key where the image was stored with.
   * @param bt The transformation used to render the image. The bounds starts with 0,0 and have a width and height
   *          of 1. The width * scx is the assumed image width, the height * scy is the assumed image height.
   * @param clip the clip for this image
   * @param pageIndex the page index.
   * @param isType3Glyph flag indicating that this is glyph used by type3 fonts
   * @param id the element id or null if no id exists
   */
  public ImageElement( @Nonnull Dimension dataSize, PersistenceKey cacheKey, AffineTransform bt, Shape clip, int pageIndex, boolean isType3Glyph, ElementID id )
  {
    super( pageIndex, id );

    // Copied so later changes to the caller's transform do not move this element.
    renderTransform = new AffineTransform( bt );
    setRenderClip( clip );
    this.isType3Glyph = isType3Glyph;
    this.cacheKey = cacheKey;
    this.dataSize = new Dimension( dataSize );

    // try to calc a position and size of the image. This is only an estimation since the image can be rotated
    double[] b = new double[] { 0, 0, 1, 1 };
    // Maps the unit square corners (0,0) and (1,1) into page space; b becomes x0,y0,x1,y1.
    renderTransform.transform( b, 0, b, 0, 2 );

    // Uses y1 as top and y0 - y1 as height, which can be negative; the sign fixes below turn it
    // into a positive size. Rotation is ignored, so this is only an estimate.
    Rectangle2D.Double bounds = new Rectangle2D.Double( b[0], b[3], b[2] - b[0], b[1] - b[3] );
    double x = bounds.getX();
    double y = bounds.getY();
    double width = bounds.getWidth();
    double height = bounds.getHeight();
    // Example: x0 50, x1 20 gives width -30, so x becomes 20 and width 30.
    if( width < 0 )
    {
      x += width;
      width = -width;
    }
    if( height < 0 )
    {
      y += height;
      height = -height;
    }
    setX( x );
    setY( y );
    this.width = width;
    this.height = height;
  }
  
  /**
   * The image is stored in reverse order in the pdf. The order of the lines is turned upside down.
   * @return true if the lines are stored upside down
   */
  public boolean isyInverted()
  {
    return yInverted;
  }

  /**
   * The image is stored in reverse order in the pdf. The order of the lines is turned upside down.
   * @param yInverted yInverted false for birds eals view
   */
  public void setyInverted( boolean yInverted )
  {
    this.yInverted = yInverted;
  }

  /**
   * Set meta data for this image
   */
  public void setImageMetaData( @Nonnull ImageMetaData imageData )
  {
    this.imageMetaData = imageData;
  }
  
  /**
   * Get meta data of this image
   * @return the info object
   */
  public @Nonnull ImageMetaData getImageMetaData()
  {
    return imageMetaData;
  }

  /**
   * Get the image transformation.
   * 
   * @return The affine transformation which is used to render the image on the screen.
   */
  public AffineTransform getRenderTransform()
  {
    return renderTransform;
  }

  /**
   * Get the width of the image.
   * 
   * @return The width of this image.
   */
  public double getWidth()
  {
    return width;
  }

  /**
   * Get the height of the image.
   * 
   * @return The height of this image.
   */
  public double getHeight()
  {
    return height;
  }

  /**
   * Get the data size.
   * 
   * @return the size of the binary data
   */
  public Dimension getDataSize()
  {
    return dataSize;
  }

  /**
   * Get the cache key for this image.
   * 
   * @return the key
   */
  public PersistenceKey getCacheKey()
  {
    return cacheKey;
  }

  /**
   * Set the cache key for this image. This should only be called if a re-calculation of the page is performed.
   * 
   * @param key the key
   */
  public void setCacheKey( PersistenceKey key )
  {
    cacheKey = key;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle2D getBounds()
  {
    // Cached after the first call; later changes to x, y, width, height or the clip are not picked
    // up.
    if( bounds != null )
    {
      return bounds;
    }

    bounds = new Rectangle2D.Double( getX(), getY(), width, height );

    Shape clip = getRenderClip();

    if( clip != null )
    {
      // restrict the bounds to the render clip
      Rectangle bounds2 = clip.getBounds();
      // Clip bounds are rounded out to whole pixels; when they do not contain the image, the
      // cached bounds are cut down to the overlap in place.
      if( !bounds2.contains( bounds ) )
      {
        Rectangle2D.intersect( bounds2, bounds, bounds );
      }
    }

    return bounds;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCompareHash()
  {
    return 2;
  }

  /**
   * Get the type
   * @return the type
   */
  @Override
  public ElementType getType()
  {
    return ElementType.Image;
  }
  
  /**
   * Indicates that this image is only a glyph of a type3 font.
   * @return true, if type3 glyph
   */
  public boolean isType3Glyph()
  {
    return isType3Glyph;
  }

  /**
   * Avoid access from other classes
   * @param width to set
   */
  void setWidth( double width )
  {
    this.width = width;
  }

  /**
   * Avoid access from other classes
   * @param height to set
   */
  void setHeight( double height )
  {
    this.height = height;
  }

  /**
   * AmBm = Angle of Bm <br>
   * BmAm = Element. <br>
   * <br>
   * A---------B <br>
   * \ / <br>
   * \ / <br>
   * m <br>
   * <br>
   * see formula below:
   * 
   * Am Bm*cos(AmBm)<br>
   * sin(AmBm)*Bm<br>
   * <br>
   * a. = Bm.*cos(AmBm) <br>
   * z = sin(AmBm)*Bm <br>
   * <br>
   * AmBm = acos(a/Bm) / AmBm = atan(z/a)
   * 
   * @return The rotation.
   */
  @Override
  public double getRotation()
  {

    AffineTransform af = renderTransform;
    // Not just a rotation with uniform scale, so the angle is read from where the x unit vector
    // ends up.
    if( af.getShearX() != -af.getShearY() || Math.abs(af.getScaleX()) != Math.abs(af.getScaleY()) )
    {
      // complex matrix
      double[] mat = new double[4];
      af.getMatrix( mat );
      // Rebuilt from the four linear values only, dropping translation so (1,0) is turned as a
      // direction and not moved as a point.
      af = new AffineTransform( mat );
      Point2D.Double dp = new Point2D.Double( 1, 0 );
      af.transform( dp, dp );
      return Math.atan2(dp.getY(), dp.getX());
    }

    // No shear and positive x scale means no rotation.
    if( af.getShearX() == 0 && af.getScaleX() > 0 )
    {
      return 0.;
    }

    double z = af.getShearY();
    double a = af.getScaleX();
    return Math.atan2( z, a );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    Rectangle2D bounds = getBounds();
    String w = Long.toString( Math.round( bounds.getWidth() ) );
    String h = Long.toString( Math.round( bounds.getHeight() ) );
    // The message key depends on the enum name; width and height are the clipped bounds rounded to
    // whole units.
    return Messages.getMsg( "ElementType." + getType(), w, h );
  }

  @Override
  public void accept( Visitor visitor )
  {
    visitor.visit( this );
  }

  @Override
  public String toString()
  {
    return "Image " + (int)getWidth() + "x" + (int)getHeight() + " at " + (int) getX() + ":" + (int) getY();
  }

  /**
   * Serializes the element.
   * 
   * @param out the ObjectOutputStream to store the data.
   * @throws IOException if a error occurs while storage.
   */
  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    out.defaultWriteObject();
    // The render clip is written separately after the default fields, and readObject must read it
    // back in this same order.
    ShapeSerializer.writeShape( getRenderClip(), out );
  }

  /**
   * Deserializes the element.
   * 
   * @param in the ObjectInputStream to create the element.
   * @throws ClassNotFoundException if the behavior or renderProperties class couldn't be found.
   * @throws IOException if a error occurs while reading.
   */
  private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
  {
    in.defaultReadObject();
    setRenderClip( ShapeSerializer.readShape( in ) );
  }

}
