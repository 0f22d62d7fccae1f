package com.inet.pdfc.generator.message;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

/**
 * Highlight data objects for master worker communication. Some subclasses are declared here, so we can define all
 * JsonData objects. For inner classes there is a constructor with all attributes needed, that is not appropriate for
 * normal code, but needed for internal communication. Highlights has a less negative consequence if they get misused
 * but some methods like {@link Highlight#isAnnotation()} should not be overwritten.
 */
@PublicApi
public interface HighlightData extends Chunk {

  /**
   * Get a list of calculated highlights
   *
   * @param pageIndex the page index
   * @param first first of two compared pdfs
   * @return null or list of highlight
   */
  List<Highlight> getPageHighlights( int pageIndex, boolean first );

  /**
   * The key of the filter which generated this highlight data
   *
   * @return the filter key
   */
  String getFilterKey();

  /**
   * Information for a area of a document that should be highlighted. The highlight can have a image to represent and
   * his zoom level.
   */
  @JsonData
  @PublicApi
  public static class Highlight extends Rectangle {

    /**
     * The different types of visual representation of the bounds.
     */
    @PublicApi
    public static enum Appearance {
      /**
       * Render figure of the bounds
       */
      RECTANGLE,

      /**
       * Render figure of the bounds
       */
      FILLED_RECTANGLE,

      /**
       * Render a line that names a strikeout
       */
      STRIKEOUT,

      /**
       * Render a line under the bounds
       */
      UNDERLINE,

      /**
       * Render something custom
       */
      CUSTOM;
    }

    private String caption;

    /**
     * The color is stored as ARGB bits so it serializes as a plain int. getColor keeps the alpha
     * value.
     */
    private int rgb;

    /**
     * The image is transient and is not sent, so the receiving side always sees null here until
     * setImage is called.
     */
    private transient Image image;

    private Appearance appearance;

    private String type;

    private String renderCacheKey;

    /**
     * Only for JSON deserialisation
     */
    Highlight() { //NOSONAR
      super();
    }

    /**
     * New instance
     *
     * @param bounds the area in unscaled 72 dpi coordinates
     * @param caption the description
     * @param appearance the visualization of the highlight
     * @param color the color to paint
     */
    public Highlight( Rectangle bounds, String caption, Appearance appearance, java.awt.Color color ) {
      super( bounds );
      this.caption = caption;
      this.appearance = appearance;
      // A null color throws NullPointerException.
      this.rgb = color.getRGB();
    }

    /**
     * New instance
     * 
     * @param x the x coordinate of {@link Rectangle}
     * @param y the y coordinate of {@link Rectangle}
     * @param width the width of {@link Rectangle}
     * @param height the height of {@link Rectangle}
     * @param caption the caption to display
     * @param appearance the appearance of the highlight
     * @param color the color to paint
     */
    public Highlight( int x, int y, int width, int height, String caption, Appearance appearance, java.awt.Color color ) {
      super( x, y, width, height );
      this.caption = caption;
      this.appearance = appearance;
      this.rgb = color.getRGB();
    }

    /**
     * Get the caption of the highlight
     *
     * @return the caption
     */
    public String getCaption() {
      return caption;
    }

    /**
     * Get the color of the highlight
     *
     * @return the highlight color
     */
    public Color getColor() {
      return new Color( rgb, true );
    }

    /**
     * Get the alternative image representation
     * 
     * @return calculated image or null
     */
    public Image getImage() {
      return image;
    }

    /**
     * Set the alternative image representation
     * 
     * @param image the alternative representation
     */
    public void setImage( Image image ) {
      this.image = image;
    }

    /**
     * Flag if this is a {@link AnnotationHighlight}
     * 
     * @return true if highlight is an annotation with additional data
     */
    public boolean isAnnotation() {
      // Only AnnotationHighlight returns true here. It overrides this method as final.
      return false;
    }

    /**
     * Type in sense of origin
     *
     * @param type the name of the renderer or other to find this highlight
     */
    public void setType( String type ) {
      this.type = type;
    }

    /**
     * Type in sense of origin
     *
     * @return the name of the renderer or findHighlight methode
     */
    public String getType() {
      return type;
    }

    /**
     * Get the visual representation of the bounds.
     *
     * @return the visual representation.
     */
    public Appearance getAppearance() {
      return appearance;
    }

    /**
     * Get a identifier for rendered images to cache
     *
     * @return an id to cache
     */
    public String getRenderCacheKey() {
      return renderCacheKey;
    }

    /**
     * A identifier for rendered images to cache
     *
     * @param key the new id
     */
    public void setRenderCacheKey( String key ) {
      this.renderCacheKey = key;
    }

    @Override
    public boolean contains( int x, int y ) {
      if( image == null ) {
        return super.contains( x, y );
      }
      // image like test
      if( x > this.x && x < this.x + this.image.getWidth( null ) && y < this.y
          && y > this.y - this.image.getHeight( null ) ) {
        return true;
      }
      return super.contains( x, y );
    }

  }

}
