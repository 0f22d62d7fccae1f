package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * Abstract superclass for the graphical object in an document
 */
@JsonData
public abstract class IPDFCShape extends DrawableElement
{
  /**
   * Constructor
   * 
   * @param pageIndex index of the page on which the shape is located
   * @param id the element ID
   */
  public IPDFCShape( int pageIndex, @Nonnull ElementID id )
  {
    super( pageIndex, id );
    
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getX()
  {
    // This relies on getBounds never being null, otherwise it throws a NullPointerException.
    return getBounds().getMinX();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getY()
  {
    return getBounds().getMinY();
  }
  
  @Override
  public void setX( double x )
  {
    // This only works because getBounds returns a mutable rectangle that the subclass keeps, as
    // CubicCurveShape does. Otherwise the change is lost. The underlying shape itself is not
    // moved.
    Rectangle2D bounds = getBounds();
    bounds.setRect( x,
        bounds.getY(),
        bounds.getWidth(),
        bounds.getHeight() );
  }
  
  @Override
  public void setY( double y )
  {
    Rectangle2D bounds = getBounds();
    bounds.setRect( bounds.getX(),
        y,
        bounds.getWidth(),
        bounds.getHeight() );
  }
  

  
  /**
   * Returns the geometric shape of this element.
   * 
   * @return {@link java.awt.Shape}
   */
  public abstract Shape getShape();

}
