package com.inet.html.views;

import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.AnimationObserver;
import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.DocumentImage;
import com.inet.html.utils.Logger;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * A view that represents an image element. It paints the loaded image, a placeholder with the alt text while the
 * image is pending or missing, or a list item fallback view.
 */
public class ImageView extends BoxView
{
  /** The default image size in case the image information is not ready yet. */
  private static final int DEFAULT_SIZE=32;

  /** The current image Handler on the content. */
  private Image image;

  /** A reference to the image fetcher in the cache. */
  private RemoteImage fetcher;

  /**
   * In order to offer full redraw of images when the image has been changed we have to remember the painted position.
   * That position will be invalid during the next render. See {@link CompoundSpan#paintContent(Graphics, Shape)} for
   * more details.
   */
  private Rectangle lastPaint = new Rectangle();

  /**
   * The loadComplete flag allows to update the SWING render but does not interfer with the renderer which will have to
   * do the landscape mode of the image. This value can also be set to true if the fallback image should be shown.
   */
  private boolean loadComplete = false;

  /** The handler for all image changes, handles animation and progressive loading. **/
  private final AnimationObserver imageObserver;

  /** a predicted image source to handel the <html>&lt;picture&gt; tag</html> */
  private String predictSource;

  /** the base url for this image */
  private URL baseURL;

  /** The current width of the image. */
  private int currentImageWidth = DEFAULT_SIZE;

  /** The current height of the image. */
  private int currentImageHeight = DEFAULT_SIZE;

  /** The pending content image. */
  private static Icon pendingImage;

  /** An image to show when the image data is missing. */
  private static Icon missingImage;

  /**
   * The list item fallback for images that are inside of a list item. The view paints the item if the image can
   * not be loaded.
   */
  private BoxView listItemFallback;

  /** Status helper for fallback painting. */
  private boolean listItemFallBackActive;

  /** The URL of the image, used for matching in images inline styles. */
  private URL url;

  /** The font to use for alt text */
  private static Font ALT_TEXT_FONT = new Font( "Sans Serif", Font.PLAIN, 10 );

  /**
   * Creates a new view that represents an IMG element.
   *
   * @param elem the element to create a view for
   */
  public ImageView( Element elem )
  {
    // The observer animates unless the document media property is the interned literal "print";
    // the check compares references, so an equal but distinct string still counts as screen media.
    super( elem );
    imageObserver = new ImageHandler(
        elem.getDocument().getProperty( InetHtmlDocument.PROPERTY_MEDIA ) != "print" );
  }

  /**
   * Creates a new ImageView object.
   *
   * @param elem The image element
   * @param painter The custom painter for this element. The painter and style will be linked together in the
   *          {@link InetHtmlDocument}
   */
  public ImageView( Element elem, ViewPainter painter )
  {
    super( elem, painter );
    imageObserver = new ImageHandler(
        elem.getDocument().getProperty( InetHtmlDocument.PROPERTY_MEDIA ) != "print" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getContentWidth()
  {
    // A zero or negative width from the box means the image size is not known yet, so layout
    // reserves a DEFAULT_SIZE square instead of collapsing to nothing.
    int contentWidth = super.getContentWidth();
    if( contentWidth <= 0 )
    {
      return DEFAULT_SIZE;
    }
    return contentWidth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getContentHeight()
  {
    int contentHeight = super.getContentHeight();
    if( contentHeight <= 0 )
    {
      return DEFAULT_SIZE;
    }
    return contentHeight;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOuterHeight()
  {
    int outerHeight = super.getOuterHeight();
    if( outerHeight <= 0 )
    {
      // Insets are added to the default so that an unsized image with a 2 pixel border on each
      // side still occupies 36 pixels.
      return DEFAULT_SIZE + getTopInset() + getBottomInset();
    }
    return outerHeight;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOuterWidth()
  {
    int outerWidth = super.getOuterWidth();
    if( outerWidth <= 0 )
    {
      return DEFAULT_SIZE + getLeftInset() + getRightInset();
    }
    return outerWidth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getPreferredSpan( int axis )
  {
    if( axis == X_AXIS )
    {
      // The horizontal span always follows the content width, including the DEFAULT_SIZE fallback,
      // plus the left and right insets.
      return getContentWidth() + getLeftInset() + getRightInset();
    }
    else if( axis == 2 )
    {
      // While the list item fallback is shown, axis 2 reports the fallback's height plus only the
      // top inset.
      if( listItemFallBackActive )
      {
        return listItemFallback.getPreferredSpan( 2 ) + getTopInset();
      }
      return getOuterHeight();
    }
    return getContentHeight() + getTopInset() + getBottomInset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getResizeWeight( int axis )
  {
    // A weight of 0 keeps the image at its computed size when the parent distributes extra space.
    return 0;
  }

  @Override
  protected IBoxPainter createBoxPainter()
  {
    return BoxPainter.createRootPainter( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException
  {
    int p0=getStartOffset();
    int p1=getEndOffset();
    // The image covers one atomic position range; the end offset maps to the right edge as a
    // zero-width caret.
    if( pos >= p0 && pos <= p1 )
    {
      Rectangle r = a.getBounds();
      if( pos == p1 )
      {
        r.x += r.width;
      }
      r.width = 0;
      return r;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] bias )
  {
    Rectangle alloc = (Rectangle) a;
    // Any x left of the right edge maps to the start offset; only points at or beyond the right
    // edge give the end offset.
    if( x < alloc.x + alloc.width )
    {
      bias[0]=Position.Bias.Forward;
      return getStartOffset();
    }
    bias[0]=Position.Bias.Backward;
    return getEndOffset();
  }

  /**
   * Paints the View.
   *
   * @param g the rendering surface to use
   * @param shape the allocated region to render into
   * @see View#paint
   */
  @Override
  public void paint( Graphics g, Shape shape )
  {
    if( getVisibility() != 0 )
    {
      return;
    }
    if( isCanceledByPainter( g, shape ) )
    {
      return;
    }

    Rectangle rect = (Rectangle) shape;
    getBox().paint( g, rect, 0, this );

    // Remember where the image was painted so that a later non-layout repaint can invalidate
    // exactly this area.
    lastPaint.setBounds( rect );

    boolean selected=false;
    Container c = getContainer();
    if( c instanceof JTextComponent && !isMarker() )
    {
      JTextComponent comp = (JTextComponent) c;
      Highlighter highlighter = comp.getHighlighter();
      if( highlighter instanceof LayeredHighlighter )
      {
        int start = getStartOffset();
        int end = getEndOffset();
        ( (LayeredHighlighter) highlighter ).paintLayeredHighlights( g, start, end, shape, comp, this );

        Highlighter.Highlight[] highlights = highlighter.getHighlights();
        for( Highlighter.Highlight h : highlights )
        {
          // A highlight counts as a selection as soon as it overlaps the half-open range from
          // start to end.
          if( h.getEndOffset() > start && h.getStartOffset() < end )
          {
            selected = true;
          }
        }
      }
    }

    boolean paintImage = false;
    Image img = getImage();
    try
    {
      // The image is drawn only when both dimensions are known and the observer reported a
      // complete frame; otherwise the placeholder is painted.
      paintImage = img != null && img.getWidth( imageObserver ) > 0 && img.getHeight( imageObserver ) > 0
          && isLoadComplete();
    }
    catch( SecurityException e )
    {
      // the image is treated as not paintable
    }
    if( paintImage )
    {
      g.drawImage( img, rect.x + getLeftInset(), rect.y + getTopInset(), getContentWidth(), getContentHeight(),
          imageObserver );
    }
    else
    {
      // The fallback replaces the placeholder completely, so the selection overlay below is
      // skipped by returning here.
      if( listItemFallback != null && listItemFallBackActive )
      {
        listItemFallback.paint( g, shape );
        return;
      }
      else
      {
        // A null image means no image at all, so the missing icon is shown; a non-null image that
        // is not ready yet gets the pending icon.
        Icon image = img == null ? ImageView.getMissingImage() : ImageView.getPendingImage();
        int dy = rect.y + getTopInset();
        int dx = rect.x + getLeftInset();
        int maxX = dx + getContentWidth();
        int maxY = dy + getContentHeight();
        String altText = getAltText();
        if( image != null || altText != null )
        {
          // clip to border
          Shape clip = g.getClip();
          if( clip != null )
          {
            // Clipping to the content box keeps a long alt text or large icon from spilling over
            // the border and margins.
            g.setClip( new Rectangle( dx, dy, maxX - dx, maxY - dy ).intersection( clip.getBounds() ) );
          }
          // paint image and text
          int textBegin = 0;
          if( image != null )
          {
            textBegin += image.getIconWidth();
            image.paintIcon( getContainer(), g, rect.x + getLeftInset(), rect.y + getTopInset() );
          }
          if( altText != null )
          {
            g.setFont( ALT_TEXT_FONT );
            FontMetrics fm = g.getFontMetrics();
            if( selected && getRenderContext().getTextContainer() != null )
            {
              g.setColor( getRenderContext().getTextContainer().getSelectedTextColor() );
            }
            else
            {
              g.setColor( AttributeFinder.COLOR.getAttributeValue( this ).getValue() );
            }
            // The alt text starts after the icon and is placed one font height down so that its
            // ascent stays inside the box.
            g.drawString( altText, dx + textBegin, dy + fm.getHeight() );
          }
          // restore clip
          g.setClip( clip );
        }
        //
        // draw unloaded image indicator
        //
        g.setColor( SystemColor.controlDkShadow );
        // The dark top and left lines with light bottom and right lines draw a sunken frame around
        // the unloaded image.
        g.drawLine( dx, dy, maxX, dy );
        g.drawLine( dx, dy, dx, maxY );
        g.setColor( SystemColor.controlHighlight );
        g.drawLine( dx, maxY, maxX, maxY );
        g.drawLine( maxX, dy, maxX, maxY );
      }
    }
    if( selected )
    {
      Color selColor = ( (JTextComponent) c ).getSelectionColor();
      // Alpha 128 blends the selection color over the image at half strength so that the image
      // stays visible.
      g.setColor( new Color( selColor.getRed(), selColor.getGreen(), selColor.getBlue(), 128 ) );
      g.fillRect( rect.x + getLeftInset(), rect.y + getTopInset(), getContentWidth(), getContentHeight() );
    }
  }

  /**
   * The loadComplete flag allows to update the SWING render but does not interfer with the renderer which will have to
   * do the landscape mode of the image. This value can also be set to true if the fallback image should be shown.
   *
   * @return A flag to indicate that the remote image is ready for landscape paint.
   */
  public boolean isLoadComplete()
  {
    return loadComplete;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setPropertiesFromAttributes( boolean setAll )
  {
    // Without a parent no document is reachable, so style resolution waits until the view is
    // attached.
    if( getParent() == null ) // if not parent then getDocument() will fail
    {
      return;
    }
    // The inherited properties are always applied with false, whatever setAll is.
    super.setPropertiesFromAttributes( false );
    // The image is requested before the layout below, so a size that is already known is used at
    // once.
    loadImage();
    IntegerValue vspace = StyleResolver.getAttributeValue(getElement(), AttributeFinder.VSPACE);
    IntegerValue hspace = StyleResolver.getAttributeValue(getElement(), AttributeFinder.HSPACE);
    if( vspace != null )
    {
      LengthUnit margin = StyleResolver.getAttributeValue(getElement(), AttributeFinder.MARGIN_TOP);
      // The legacy vspace and hspace attributes fill a margin only where the style leaves it unset
      // or at zero.
      if( margin == null || margin.getValue() == 0 )
      {
        getBox().setMargins().top = vspace.getInt();
      }
      margin = StyleResolver.getAttributeValue(getElement(), AttributeFinder.MARGIN_BOTTOM);
      if( margin == null || margin.getValue() == 0 )
      {
        getBox().setMargins().bottom = vspace.getInt();
      }
    }
    if( hspace != null )
    {
      LengthUnit margin = StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_LEFT);
      if( margin == null || margin.getValue() == 0 )
      {
        getBox().setMargins().left = hspace.getInt();
      }
      margin = StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_RIGHT);
      if( margin == null || margin.getValue() == 0 )
      {
        getBox().setMargins().right = hspace.getInt();
      }
    }
    // Perform the size layout and set justification using align value.
    performLayoutWidth();

    FloatValue align = StyleResolver.getAttributeValue( getElement(), AttributeFinder.FLOAT_ALIGN);
    if( align != null )
    {
      // Only a float value of 1 changes the justification; other values keep the current one.
      if( align.getFloat() == 1 )
      {
        setJustification( (byte) 1 );
      }
    }
  }

  /**
   * @return the base that should be used for image resolution
   */
  private URL getBaseUrl()
  {
    URL base = baseURL;
    if( base != null )
    {
      return base;
    }
    return ( (InetHtmlDocument) getDocument() ).getBase();
  }

  /**
   * Loads the image from the element attributes.
   */
  private void loadImage()
  {
    // An image already attached is kept, so repeated property updates do not trigger a new fetch.
    if( getImage() != null )
    {
      return;
    }

    String src = getImageSrc();
    if( src != null )
    {
      src = src.trim();
    }
    URL base = getBaseUrl();
    if( getAttributes().isDefined( StyleConstants.IconAttribute ) )
    {
      DocumentImage imageSrc = (DocumentImage) getAttributes().getAttribute( StyleConstants.IconAttribute );
      if( imageSrc != null && imageSrc.getImageData() != null )
      {
        Image img = imageSrc.getImageData().getImage(); // get the internal image first
        // Images delivered with the document are moved into the shared cache, so later views with
        // the same URL find them there.
        if( !ImageCache.isCacheReference( imageSrc.getUrl() ) )
        {
          if( imageSrc.getUrl() != null )
          {
            // make sure to use the delivered URL instead of the source
            src = imageSrc.getUrl();
            if( img != null )
            {
              // The document image releases its own copy once the cache holds the image under the
              // delivered URL.
              imageSrc.removeChachedImage();
              ImageCache.getStaticInstance().addImage( src, base, img );
              setImage( img );
              return;
            }
          }
          else
          {
            if( img != null )
            {
              // Create an internal cache reference
              imageSrc.setURL( ImageCache.getStaticInstance().registerImage( img ) );
              setImage( img );
              return;
            }
            if( Logger.doesLog( 2 ) )
            {
              Logger.warning( "Image load failed: empty document image." );
            }
          }
        }
        else if( img != null )
        // image reference load
        {
          setImage( img );
          return;
        }
        else
        {
          // no image and a cached reference.
          src = imageSrc.getUrl();
        }
      }
    }
    if( src != null )
    {
      // Without an attached image the shared cache starts or reuses a fetch; the observer receives
      // the updates.
      fetcher = ImageCache.getStaticInstance().getImage( src, base, imageObserver );
      if( fetcher != null && fetcher.getStatus() <= 1 )
      {
        // The render context is told only while the fetch status is 1 or lower, so a fetcher with
        // a higher status is not reported.
        getRenderContext().notifyImageLoad( fetcher );
      }
    }
    else
    {
      // With no source at all the view switches straight to the fallback or alt text sizing.
      setImage( null );
    }
  }

  /**
   * @return the source for the image URL
   */
  protected String getImageSrc()
  {
    // A predicted source has priority over the src attribute, so a source chosen elsewhere wins.
    if( predictSource != null )
    {
      return predictSource;
    }
    UrlValue src = StyleResolver.getAttributeValue( getElement(), AttributeFinder.SRC);
    if( src != null )
    {
      return src.getUrl();
    }
    return null;
  }

  private String getAltText()
  {
    if( getAttributes().isDefined( HTML.Attribute.ALT ) )
    {
      return getAttributes().getAttribute( HTML.Attribute.ALT ).toString();
    }
    return null;
  }

  /**
   * Repaints the image.
   * <p>
   * With layout the view is invalidated and laid out again, otherwise the last painted area of the container is
   * repainted. See {@link #lastPaint} for more details.
   *
   * @param layout true will relayout the content
   */
  void repaint( boolean layout )
  {
    if( layout )
    {
      // force border repaint
      setStatus( 2 );
      // Recomputing the width before forcing layout lets the new image dimensions reach the parent
      // layout.
      performLayoutWidth();
      forceLayout( 500 );
    }
    else
    {
      if( lastPaint == null ) // should not happen but we may also get asynchronous update calls.
      {
        return;
      }
      // repaint the last painted area only
      Container container = getContainer();
      if( container != null )
      {
        // Only the rectangle from the last paint is invalidated, which is enough for an animation
        // frame of unchanged size.
        container.repaint( lastPaint.x, lastPaint.y, lastPaint.width, lastPaint.height );
      }
    }
  }

  /**
   * Handels the image updates of an image instance. This is used for progressive renderes to support them in the
   * BoxView approach of layouts.
   */
  private class ImageHandler implements AnimationObserver
  {
    private final boolean doAnimate;

    public ImageHandler( boolean doAnimate )
    {
      this.doAnimate = doAnimate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
    {
      /*
       * Attach the image loaded by callback in case the image source is not bound to the render process.
       */
      Image image = getImage();
      // An image delivered by callback is attached even while detached, so it is ready once the
      // view gets a parent.
      if( img != null && image != img )
      {
        ImageView.this.setImage( img );
      }
      if( getParent() == null )
      {
        return false;
      }
      if( ( infoflags & WIDTH ) != 0 || ( infoflags & HEIGHT ) != 0 )
      {
        // A size other than the cached one requires a relayout, since the view reserved space for
        // the old size.
        if( width != currentImageWidth || height != currentImageHeight )
        {
          // rescale
          repaint( true );
        }
      }
      // On error or abort the fetch is reported as done and the view falls back to the missing
      // image handling.
      if( ( infoflags & ( ERROR | ABORT ) ) != 0 )
      {
        loadComplete = false;
        // notify the browser, it should drop the reference to this observer and free the image
        getRenderContext().notifyImageLoadDone( fetcher );
        setImage( null );
        return false;
      }
      else if( ( infoflags & ( FRAMEBITS | ALLBITS ) ) != 0 )
      {
        // A finished frame triggers relayout only when the size differs from the cached size;
        // otherwise only a repaint.
        boolean layout = width != currentImageWidth || height != currentImageHeight;
        repaint( layout );
        // notify the browser, it should drop the reference to this observer and free the image
        getRenderContext().notifyImageLoadDone( fetcher );
        loadComplete = true;
      }
      else if( ( infoflags & SOMEBITS ) != 0 )
      {
        loadComplete = false;
      }
      // Returning true keeps the updates coming until all bits of the image have arrived.
      return ( infoflags & ALLBITS ) == 0;
    }

    public boolean doAnimate()
    {
      return doAnimate;
    }
  }

  /**
   * @return the image, can be always null if no image is loaded or currently in fetch state. Do not use this for
   *         painting.
   */
  public Image getImage()
  {
    return image;
  }

  /**
   * @param image the image to set
   */
  private synchronized void setImage( Image image )
  {
    this.image = image;
    // A non-null image counts as loaded at once; only the null path below may also set the flag,
    // for the fallback.
    loadComplete = image != null;
    if( image == null )
    {
      if( listItemFallback != null )
      {
        // use the list item fallback in this case
        listItemFallback.setParent( this );
        setSizeContent( listItemFallback.getPreferredSpan( X_AXIS ), listItemFallback.getPreferredSpan( Y_AXIS ) );
        listItemFallBackActive = true;
        // The flag is set to true here so that the fallback counts as a finished load.
        loadComplete = true;
        repaint( true );
      }
      else
      {
        // An explicit width in the style takes precedence over sizing the box to the alt text.
        if( getWidthUnit() != null && !getWidthUnit().isAuto() )
        {
          // use the style unit instead of the missing image alt text
          return;
        }
        String alt = getAltText();
        if( alt != null )
        {
          // The alt text box needs the text width plus the missing icon width plus one pixel, and
          // never less than DEFAULT_SIZE; "abc" at 18 pixels with a 16 pixel icon gives 35.
          int width = Math.max( DEFAULT_SIZE, getFontMetrics().stringWidth( alt )
              + ( getMissingImage() != null ? getMissingImage().getIconWidth() : 0 ) + 1 );
          setContentWidth( width );
          currentImageWidth = width;

          // the width changed, so the layout must be updated now
          if( width != DEFAULT_SIZE )
          {
            repaint( true );
          }
        }
      }
    }
  }

  private FontMetrics getFontMetrics()
  {
    Container c = getRenderContext().getTextContainer();
    // Without a text container the toolkit metrics are used, so sizing also works when the view is
    // not shown on screen.
    return c != null ? c.getFontMetrics( ALT_TEXT_FONT ) : Toolkit.getDefaultToolkit().getFontMetrics( ALT_TEXT_FONT );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performPreLayout()
  {
    setStatusLocal( 1 );
    setStatus( 1 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle performLayout( boolean force )
  {
    setStatusLocal( 0 );
    
    // The layout result is the cached image size, not the styled size set by the width pass.
    return new Rectangle( 0, 0, currentImageWidth, currentImageHeight );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performLayoutWidth()
  {
    if( getParent() == null )
    {
      // do not perform any layout without parent, errors will occur for percent sized elements.
      return;
    }
    if( listItemFallBackActive )
    {
      // The fallback view dictates the size entirely while it is active.
      setSizeContent( (int) listItemFallback.getPreferredSpan( X_AXIS ), (int) listItemFallback.getPreferredSpan( Y_AXIS ) );
      return;
    }
    int imageWidth = currentImageWidth;
    int imageHeight = currentImageHeight;
    Image img = getImage();
    if( img != null )
    {
      try
      {
        // Both getters return -1 while a dimension is still unknown; that value is cached and
        // later replaced by DEFAULT_SIZE.
        imageWidth = img.getWidth( imageObserver );
        imageHeight = img.getHeight( imageObserver );
      }
      catch( SecurityException e )
      {
        if( Logger.doesLog( 1 ) )
        {
          Logger.error( "Unable to display image '" + getImageSrc() + "' due to security restrictions" );
        }
        setImage( null );
      }
    }
    currentImageWidth = imageWidth;
    currentImageHeight = imageHeight;
    ILayouted p = (ILayouted) getParent(); // we have a check at method start
    if( p == null )
    {
      return;
    }

    Layout layout = p.getLayout();
    boolean lock = false;
    boolean lockHeight = false;
    if( getWidthUnit() != null && !getWidthUnit().isAuto() && layout != null )
    {
      LengthUnit unit = getWidthUnit();
      if( unit.isAbsolute() )
      {
        imageWidth = (int) unit.getValue();
      }
      else
      {
        // A relative width such as a percentage is resolved against the current width of the
        // parent layout.
        imageWidth = (int) unit.calculateValue( layout.getCurrentWidth(), this );
      }
      lock = true;
    }
    if( getHeightUnit() != null && !getHeightUnit().isAuto() && layout != null )
    {
      LengthUnit unit = getHeightUnit();
      if( unit.isAbsolute() )
      {
        imageHeight = (int) unit.getValue();
      }
      else
      {
        imageHeight = (int) unit.calculateValue( layout.getCurrentHeight(), this );
      }
      lockHeight = true;
    }

    // With only the width styled, the height scales proportionally: natural 200x100 with width 50
    // gives height 25.
    if( lock && !lockHeight && currentImageWidth > 0 && imageWidth > 0 )
    {
      imageHeight = (imageWidth * imageHeight) / currentImageWidth;
    }
    // With only the height styled, the width scales the same way; both styled dimensions leave the
    // ratio unkept.
    if( lockHeight && !lock && currentImageHeight > 0 && imageHeight > 0 )
    {
      imageWidth = (imageWidth * imageHeight) / currentImageHeight;
    }
    // the baseline of the image is its content height
    setFirstLineBaseLine( (short) imageHeight );
    setSizeContent( imageWidth < 0 ? DEFAULT_SIZE : imageWidth, imageHeight < 0 ? DEFAULT_SIZE : imageHeight );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "IMG: " + getImageSrc();
  }

  /**
   * @return an image used to paint the view when the associated image data cannot be loaded, or null if the look and
   *         feel does not specify one.
   */
  private static Icon getMissingImage()
  {
    if( missingImage == null )
    {
      try
      {
        // The look and feel lookup may fail in some environments; the icon then stays null and
        // only alt text and frame are drawn.
        missingImage = (Icon) UIManager.getLookAndFeelDefaults().get( "html.missingImage" );
      }
      catch( Throwable e )
      {
        // ignore, no icon is used
      }
    }
    return missingImage;
  }

  /**
   * @return an image used to paint the view while an image is in the process of being loaded, or null if the look and
   *         feel does not specify one.
   */
  private static Icon getPendingImage()
  {
    if( pendingImage == null )
    {
      try
      {
        pendingImage = (Icon) UIManager.getLookAndFeelDefaults().get( "html.pendingImage" );
      }
      catch( Throwable e )
      {
        // ignore, no icon is used
      }
    }
    return pendingImage;
  }

  /**
   * The height is known on the first requested layout size and can be used for valign layout value.
   *
   * @param firstLineCompoment
   */
  @Override
  public void performLayoutVAlign( int firstLineCompoment )
  {
    if( listItemFallBackActive )
    {
      // no valign support for inline fallback
      return;
    }
    // When the content box is taller than the image, the spare height is placed by the vertical
    // alignment.
    int contentHeight = getContentHeight();
    int ihh = DEFAULT_SIZE;
    Image img = getImage();
    if( img != null )
    {
      try
      {
        ihh = img.getHeight( imageObserver );
      }
      catch( SecurityException e )
      {
        if( Logger.doesLog( 1 ) )
        {
          Logger.error( "Unable to display image '" + getImageSrc() + "' due to security restrictions" );
        }
        setImage( null );
      }
    }
    // A missing image counts as DEFAULT_SIZE high, so 50 pixels of content leave 18 pixels to
    // distribute.
    int heightLine = contentHeight - ihh;
    if( heightLine > 0 )
    {
      switch( (int) getAlignment( Y_AXIS ) )
      {
        case 2:
          // Alignment 2 centers the image: 18 spare pixels give an offset of 9.
          setContentVerticalOffset( heightLine / 2 );
          break;
        case 7:
          setContentVerticalOffset( 0 );
          break;
        case 8:
          setContentVerticalOffset( heightLine );
          break;
        default:
          break;
      }
    }
    else
    {
      setContentVerticalOffset( 0 );
    }
  }

  /**
   * Set the prediction source.
   *
   * @param imageSrc the prediction source to set
   */
  public void predictSource( String imageSrc )
  {
    predictSource = imageSrc;
  }

  /**
   * Sets a base that should be used as base.
   *
   * @param base the base URL
   */
  public void setBase( URL base )
  {
    baseURL = base;
  }

  /**
   * Sets an alterntate view that should be used if the image is not found.
   *
   * @param listItem the parent item that should be drawn as fallback
   */
  public void setListItemFallback( BoxView listItem )
  {
    listItemFallback = listItem;
  }

  /**
   * The URL of the image, used for matching in images inline styles.
   *
   * @return the url the the image that is used from this element.
   */
  public URL getUrl()
  {
    return url;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParent( View parent )
  {
    super.setParent( parent );
    // Detaching stops image callbacks to this view, since it no longer takes part in layout.
    if( parent == null && fetcher != null )
    {
      fetcher.removeObserver( imageObserver );
    }
  }
}
