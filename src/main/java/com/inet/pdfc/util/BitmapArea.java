package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This is an helper class that could be used to paint shape in one color.
 */
@InternalApi
public class BitmapArea {

  private List<Shape> list = new ArrayList<>();

  /**
   * Add the shape to the area.
   * If shape is null the method returns.
   * 
   * @param shape the shape to add
   */
  public void add( Shape shape ) {
    if( shape == null ) {
      return;
    }
    list.add( shape );
  }

  /**
   * Add all shape to the area.
   * 
   * @param shapeList the shapes to add
   */
  public void addAll( Collection<? extends Shape> shapeList ) {
    // Unlike add, nulls are not filtered here, and a null element fails later when painting.
    list.addAll( shapeList );
  }

  /**
   * Fill all shapes on the graphic 2D
   * 
   * @param g the graphics to paint on
   * @param col the fill color
   */
  public void fill( Graphics2D g, Color col ) {
    paint( g, col, 2, true );
  }
  
  /**
   * Fill all shapes on the graphic 2D
   * 
   * @param g the graphics to paint on
   * @param col the fill color
   * @param copyBeforePaint whether many shapes may be painted via a bitmap
   */
  public void fill( Graphics2D g, Color col, boolean copyBeforePaint ) {
    paint( g, col, 2, copyBeforePaint );
  }
  
  /**
   * Draw the rectangle outline or all others shapes  
   * 
   * @param g the graphics to paint on
   * @param col the line color
   * @param copyBeforePaint not used for drawing outlines
   */
  public void drawAllShapes( Graphics2D g, Color col, boolean copyBeforePaint ) {
    paint( g, col, 1, copyBeforePaint );
  }

  private void paint( Graphics2D g, Color col, int mode, boolean copyBeforePaint ) {
    g.setColor( col );
    if( mode == 1 ) {// outlines
      for( Shape currShape : list ) {
        // For rectangles only the top and bottom edges are drawn; the vertical sides are skipped.
        if( currShape instanceof Rectangle ) {
          Rectangle rect = (Rectangle)currShape;
          g.drawLine( rect.x, rect.y, rect.x + rect.width, rect.y );
          g.drawLine( rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height );
        } else {
          g.draw( currShape );
        }
      }
    } else {
      // Up to 9 shapes are merged into a single Area. With 10 or more, they are drawn into one
      // 1-bit bitmap covering their common bounds, which is then drawn once.
      if( list.size() < 10 || !copyBeforePaint ) {
        strategyArea( g );
      } else {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = 0;
        // The maximums start at 0, so shapes lying entirely at negative coordinates produce a
        // non-positive size and nothing is painted.
        double maxY = 0;
        for( Iterator it = list.iterator(); it.hasNext(); ) {
          Shape area = (Shape)it.next();
          Rectangle bounds = area.getBounds();
          if( bounds.getMinX() < minX ) {
            minX = bounds.getMinX();
          }
          if( bounds.getMinY() < minY ) {
            minY = bounds.getMinY();
          }
          if( bounds.getMaxX() > maxX ) {
            maxX = bounds.getMaxX();
          }
          if( bounds.getMaxY() > maxY ) {
            maxY = bounds.getMaxY();
          }
        }
        // restrict the painted area to the clip bounds
        Rectangle clipBounds = g.getClipBounds();
        if( clipBounds != null ) {
          if( minX < clipBounds.x ) {
            minX = clipBounds.x;
          }
          if( minY < clipBounds.y ) {
            minY = clipBounds.y;
          }
          if( maxX > (clipBounds.x + clipBounds.width) ) {
            maxX = (clipBounds.x + clipBounds.width);
          }
          if( maxY > (clipBounds.y + clipBounds.height) ) {
            maxY = (clipBounds.y + clipBounds.height);
          }
        }
        // strategy B create a color map
        int x0 = (int)minX;
        int y0 = (int)minY;
        byte[] red = new byte[]{ 0, (byte)col.getRed() };
        byte[] blue = new byte[]{ 0, (byte)col.getBlue() };
        byte[] green = new byte[]{ 0, (byte)col.getGreen() };
        byte[] alpha = new byte[]{ 0, (byte)col.getAlpha() };
        // Two-entry palette: index 0 is fully transparent, index 1 is the paint color with its
        // alpha, so only the filled pixels show.
        IndexColorModel indexedColorModel = new IndexColorModel( 8, 2, red, green, blue, alpha );

        // +1 includes the last pixel row and column. Example: bounds 10..20 give 11 pixels.
        int h = (int)(maxY - y0 + 1);
        int w = (int)(maxX - x0 + 1);
        if( h <= 0 || w <= 0 ) {
          return;
        }
        // Bitmaps of 16 million pixels or more fall back to the Area strategy to limit memory. h *
        // w is computed as a long product, so it cannot overflow.
        long n1 = (long)h * w;
        if( n1 < 16000000 ) {
          // a binary image with the two colors transparent and the paint color
          BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_BYTE_BINARY, indexedColorModel );
          Graphics2D gh = image.createGraphics();
          // The shapes are in page coordinates, so the origin is moved to the bitmap's top-left
          // corner.
          gh.translate( -x0, -y0 );
          for( Iterator it = list.iterator(); it.hasNext(); ) {
            Shape area = (Shape)it.next();
            gh.fill( area );
          }
          g.drawImage( image, x0, y0, null );
          gh.dispose();
        } else {
          strategyArea( g );
        }
      }
    }
  }

  private void strategyArea( Graphics2D g ) {
    Area area = new Area();
    for( Shape currShape : list ) {
      Area currArea = new Area( currShape );
      area.add( currArea );
    }
    g.fill( area );
  }

}
