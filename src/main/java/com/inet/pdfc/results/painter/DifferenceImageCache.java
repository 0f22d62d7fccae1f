package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE;
import com.inet.pdfc.print.ColorProvider;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModel.ChangeInfo;
import com.inet.pdfc.results.ResultModel.ResultModelChangeListener;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.shared.utils.LayerGraphics2D;
import com.inet.shared.utils.LayerGraphics2D.GraphicsState;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Renders the pages of the {@link #model} with marked differences and caches the elements affected by the
 * modifications.
 */
@InternalApi
public class DifferenceImageCache {

  /** The model data for the images to cache */
  private ResultModel model;
  /**
   * Cache of modifications by their affected elements. Is invalidated on model changes.
   */
  private Pair<Map<ModificationType, List<PagedElement>[]>> elementCache = new Pair<>();

  /** The color provider to make all the outlines consistent. */
  private ColorProvider colorProvider = new DefaultSetting();

  /**
   * The listener that resets the image cache.
   */
  private ResultModelChangeListener changeListener = new ResultModelChangeListener() {
    @Override
    public void modelChanged( ChangeInfo change ) {
      // only reset on certain model changes
      switch( change.getType() ) {
        case CLEARED:
        case COMPLETED:
        case FILTER_CHANGE:
        case INCREMENTAL:
        case VISIBILITY_CHANGE:
          // Both documents are invalidated together; the next getCachedElements rebuilds lazily
          // under the same lock.
          synchronized( elementCache ) {
            elementCache.set( true, null );
            elementCache.set( false, null );
          }
          break;
      }
    }

    @Override
    public boolean errorOcurred( ExceptionData error, boolean interrupted, ERROR_SOURCE source ) {
      // An error also discards the cache so no stale elements are drawn; returning false leaves
      // the error's handling unchanged.
      synchronized( elementCache ) {
        elementCache.set( true, null );
        elementCache.set( false, null );
      }
      return false;
    }
  };

  /**
   * Constructor.
   *
   * @param model the result model (images) are retrieved from
   */
  public DifferenceImageCache( ResultModel model ) {
    this.model = model;
    model.addChangeListener( changeListener );
  }

  /**
   * Updates the image cache to use a new {@link ResultModel}. The listener of this cache is removed from the
   * previous model.
   * 
   * @param model the model to set.
   */
  public void setResultModel( ResultModel model ) {
    if( this.model != null ) {
      // Detach from the previous model first, or its changes would keep clearing this cache. The
      // element cache is cleared below.
      this.model.removeChangeListener( changeListener );
    }
    this.model = model;
    synchronized( elementCache ) {
      elementCache.set( true, null );
      elementCache.set( false, null );
    }
    model.addChangeListener( changeListener );
  }

  /**
   * Sets the color provider for the outlines.
   * 
   * @param colorProvider the color provider to set, not null.
   */
  public void setColorProvider( ColorProvider colorProvider ) {
    this.colorProvider = colorProvider;
  }

  /**
   * Returns a rendering of the given page with marked differences.
   * 
   * @param first true to get the first element, false to get the second element
   * @param pageIndex the page index
   * @return the image or null if not available
   */
  public Image getImageFromCache( boolean first, int pageIndex ) {
    ResultPage page = model.getPage( pageIndex, first );
    if( page == null ) {
      return null;
    }
    return renderPageImage( first, page, page.getSize() );
  }

  /**
   * Returns a rendering of the given page with marked differences, scaled to the given size.
   * 
   * @param first true to get the first element, false to get the second element
   * @param pageIndex the page index
   * @param size the size of the resulting image, must have positive components
   * @return the image or null if not available
   */
  public Image getScaledImageFromCache( boolean first, int pageIndex, Dimension size ) {
    // A zero or negative size yields null instead of an empty or failing image.
    if( size.getWidth() <= 0 || size.getHeight() <= 0 ) {
      return null;
    }
    ResultPage page = model.getPage( pageIndex, first );
    // A zero page width would make the scale below divide by zero.
    if( page == null || page.getWidth() <= 0 ) {
      return null;
    }
    return renderPageImage( first, page, size );
  }

  /**
   * Utility method for rendering a page image
   *
   * @param first true to get the first element, false to get the second element
   * @param page the page to render
   * @param size the size to render to
   * @return The retrieved page image or <code>null</code>, if not available.
   */
  private BufferedImage renderPageImage( boolean first, ResultPage page, Dimension size ) {
    double scaleX = (double)size.width / page.getWidth();
    double scaleY = (double)size.height / page.getHeight();
    BufferedImage image = page.getPageImage( scaleX, scaleY );
    if( image == null ) {
      return null;
    }
    Graphics2D g = image.createGraphics();
    // Outlines are in page coordinates, so scaling the graphics lets them line up with the scaled
    // page image.
    g.scale( scaleX, scaleY );
    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    for( ModificationType modType : ModificationType.values() ) {
      drawOutlines( g, first, model, page.getPageIndex(), modType );
    }
    return image;
  }

  /**
   * Renders the outlines of the given modification type into the given graphics context, without
   * scaling.
   *
   * @param g The graphics to render to
   * @param first true to get the first element, false to get the second element
   * @param resultModel The model to retrieve the {@link Modification}s from.
   * @param pageIndex The page index.
   * @param modType The modification type to render the outlines of.
   */
  private void drawOutlines( @Nonnull Graphics2D g, boolean first, @Nonnull ResultModel resultModel, int pageIndex, ModificationType modType ) {
    if( !resultModel.getSettings().isEnabled( modType ) ) {
      return;
    }
    List<PagedElement> elements = getCachedElements( pageIndex, resultModel, first, modType );
    g.setColor( colorProvider.getOutlineColor( modType ) );
    // Without a clip, the full page area is used so every outline on the page is tested.
    Rectangle clip = g.getClipBounds();
    if( clip == null ) {
      ResultPage page = resultModel.getPage( pageIndex, first );
      if( page == null ) {
        return;
      }
      clip = new Rectangle( page.getWidth(), page.getHeight() );
    }
    for( PagedElement e : elements ) {
      Rectangle r = LocationUtils.getOutline( e );
      if( clip.intersects( r ) ) {
        g.fill( r );
      }
    }
  }

  /**
   * Retrieves the elements affected by modifications of the specified type from the specified result model.
   * Uses a cache.
   *
   * @param pageIndex The page index.
   * @param resultModel The model to retrieve the {@link Modification}s from.
   * @param firstDocument true, if the first document should be used, false elsewise.
   * @param modType The modification type to render the outlines of.
   * @return The list of elements.
   */
  private List<PagedElement> getCachedElements( int pageIndex, ResultModel resultModel, boolean firstDocument, ModificationType modType ) {
    synchronized( elementCache ) {
      Map<ModificationType, List<PagedElement>[]> map = elementCache.get( firstDocument );
      if( map == null ) {
        // The page count is taken when the cache is built; later page indices beyond it get an
        // empty list.
        int numPages = resultModel.getPageCount( firstDocument );
        map = new HashMap<>();
        elementCache.set( firstDocument, map );
        createElementCache( map, resultModel, numPages, firstDocument );
      }
      List<PagedElement>[] r = map.get( modType );
      // Out-of-range pages return a new empty list, never null.
      return (r != null && pageIndex < r.length) ? r[pageIndex] : new ArrayList<>();
    }
  }

  /**
   * Fills the cache for elements. The cache contains information about elements affected by specific kinds of modifications. Use {@code synchronized}!
   *
   * @param map The cache to fill.
   * @param resultModel The model to retrieve the {@link Modification}s from
   * @param numPages The number of pages of the document.
   * @param firstDocument <code>true</code>, if the element was queried in the first document, <code>false</code> elsewise.
   */
  private void createElementCache( Map<ModificationType, List<PagedElement>[]> map, ResultModel resultModel,
                                   int numPages, boolean firstDocument ) {
    // initialize collections for each modification type
    for( ModificationType type : ModificationType.values() ) {
      // One list per page for every type, so lookups never see a null slot.
      List<PagedElement>[] p = new List[numPages];
      for( int i = 0; i < numPages; i++ ) {
        p[i] = new ArrayList<>();
      }
      map.put( type, p );
    }

    // go through all Modifications and add them to collections
    for( DiffGroup group : resultModel.getDifferences( true ) ) {
      for( ModificationType type : DiffConstants.getModificationType( group.getType() ) ) {
        List<PagedElement>[] p = map.get( type );
        // Added content exists only in the second document and removed content only in the first,
        // so those types are skipped on the other side.
        if( p == null || type == ModificationType.add && firstDocument || type == ModificationType.remove && !firstDocument ) {
          // ignore add/remove diffs in the respective other file
          continue;
        }
        List<Modification> mods = group.getModifications();
        if( mods == null || mods.isEmpty() ) {
          continue;
        }
        for( Modification mod : mods ) {
          // do not add hidden elements to the list
          if( !mod.isVisible() ) {
            continue;
          }
          List<PagedElement> elems = mod.getAffectedElements( firstDocument );
          if( !elems.isEmpty() ) {
            for( PagedElement e : elems ) {
              // Assumes each element's page index lies within numPages; otherwise this throws an
              // index error.
              p[e.getPageIndex()].add( e );
            }
          }
        }
      }
    }
  }

  /**
   * Renders a scaled version of the given page
   * 
   * @param first true to render the first element, false to render the second element
   * @param pageIndex the page index
   * @param scale The scale factor.
   * @param g2 the graphics to render to
   * @param outlineDiffs if true, the differences are outlined
   */
  public void renderPage( boolean first, int pageIndex, double scale, Graphics2D g2, boolean outlineDiffs ) {
    ResultPage page = model.getPage( pageIndex, first );
    if( page == null ) {
      return;
    }
    // The page renderer may alter transforms and hints, so the state is restored before and after
    // drawing outlines.
    GraphicsState oldState = LayerGraphics2D.getGraphicSettings( g2 );
    page.renderPage( scale, g2 );
    LayerGraphics2D.setGraphicSettings( oldState, g2 );
    // Outlines are drawn in unscaled page coordinates on top of the restored transform.
    g2.scale( scale, scale );
    if( outlineDiffs ) {
      for( ModificationType modType : ModificationType.values() ) {
        drawOutlines( g2, first, model, pageIndex, modType );
      }
    }
    LayerGraphics2D.setGraphicSettings( oldState, g2 );
  }
}
