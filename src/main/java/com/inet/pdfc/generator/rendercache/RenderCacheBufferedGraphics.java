package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Buffered graphics backed by a document cache. Paints are replaced by the converters of the registered plugins.
 */
@InternalApi
public class RenderCacheBufferedGraphics extends BufferedGraphics2D
{
  /**
   * The lookup uses the exact paint class, so subclasses of a registered class are not converted.
   */
  private Map<Class<? extends Paint>, PaintConverterFactory.PaintConverter<?>> paintConverters = createPaintConverters();
  private DocumentCache storeMap;

  /**
   * Creates a new instance of RenderCacheBufferedGraphics backed by the given document cache.
   *
   * @param storeMap the backing document cache
   */
  public RenderCacheBufferedGraphics( DocumentCache storeMap)
  {
    super( new RenderCacheBufferedGraphicsProvider( storeMap) );
    this.storeMap = storeMap;
  }

  @Override
  public RenderCacheBufferedGraphicsProvider getGraphicsProvider()
  {
    return (RenderCacheBufferedGraphicsProvider)super.getGraphicsProvider();
  }

  @Override
  public void drawTo( Graphics2D target )
  {
    // A graphics built with a null cache, or whose cache was reset to null, cannot be drawn.
    if(storeMap == null ) {
      throw new IllegalStateException( "RenderCacheBufferedGraphics must only be used with a backing persistence store map instance" );
    }
    super.drawTo( target );
  }
  
  /**
   * Set the document cache that backs this graphics and its provider.
   *
   * @param storeMap the store map used for images and comparisons of a PdfcRenderCache
   */
  public void setStoreMap( DocumentCache storeMap )
  {
    this.storeMap = storeMap;
    // The provider keeps its own reference and must stay in sync with this field.
    getGraphicsProvider().setStoreMap( storeMap );
  }

  private static Map<Class<? extends Paint>, PaintConverterFactory.PaintConverter<?>> createPaintConverters()
  {
    Map<Class<? extends Paint>, PaintConverterFactory.PaintConverter<?>> converter = new HashMap<>();
    for( PaintConverterFactory factory : PluginManager.get( PaintConverterFactory.class ) ) {
      // When two plugins register the same class, the factory returned later by the plugin manager
      // wins.
      converter.put( factory.getConvertableClass(), factory.createConverter() );
    }
    return converter;
  }

  @Override
  public void setPaint( Paint paint )
  {
    try
    {
      PaintConverterFactory.PaintConverter converter = paint != null ? paintConverters.get( paint.getClass() ) : null;
      Paint paintToSet = converter == null ? paint : converter.createReplacement( paint, storeMap );
      super.setPaint( paintToSet );
    }
    catch( Exception ex )
    {
      // On any conversion failure the paint is left unchanged and only a warning is logged.
      Logger.getLogger( getClass().getName() ).warning( "Null paint " + ex.getMessage() );
    }
  }
}
