package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.Visitable;
import com.inet.pdfc.model.Visitor;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.annotation.Nonnull;

/**
 * Superclass for Shapes containing an {@link ShapeElement}.
 */
@JsonData
@InternalApi
public abstract class GeomShape extends IPDFCShape implements Visitable
{
  /**
   * These fields are transient because BasicStroke and Paint are not serialized by default.
   * writeObject and readObject handle them by hand.
   */
  private transient BasicStroke stroke;

  private transient Paint strokePaint;

  private transient Paint fillPaint;

  /**
   * source element
   */
  @Nonnull
  private transient ShapeElement source;

  /**
   * Constructor.
   * 
   * @param strokePaint paint for stroking
   * @param fillPaint paint for filling
   * @param stroke the stroke
   * @param pageIndex index of the page on which the graphical element is located
   * @param source element from which the {@link GeomShape} is constructed
   * @param id the element ID
   */
  protected GeomShape( Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex, @Nonnull ShapeElement source, @Nonnull ElementID id )
  {
    super( pageIndex, id );
    // Uses the setters so that subclass overrides also run during construction.
    setFillPaint( fillPaint );
    setStrokePaint( strokePaint );
    this.stroke = stroke;
    this.source = source;
  }

  /**
   * Returns source element
   * 
   * @return source element
   */
  public @Nonnull ShapeElement getSource()
  {
    return source;
  }

  /**
   * The stroke
   * 
   * @return the stroke
   */
  public BasicStroke getStroke()
  {
    return stroke;
  }
  
  public void setStroke(BasicStroke stroke)
  {
    this.stroke = stroke;
  }

  /**
   * Set the paint used for stroking with the {@link java.awt.Graphics2D}.
   * 
   * @param strokePaint the paint.
   */
  public void setStrokePaint( Paint strokePaint )
  {
    this.strokePaint = strokePaint;
  }

  /**
   * Set the paint used for filling with the {@link java.awt.Graphics2D}.
   * 
   * @param fillPaint the paint.
   */
  public void setFillPaint( Paint fillPaint )
  {
    this.fillPaint = fillPaint;
  }

  /**
   * Paint for stroking
   * 
   * @return Paint
   */
  @Override
  public Paint getStrokePaint()
  {
    return strokePaint;
  }

  /**
   * Paint for filling
   * 
   * @return Paint
   */
  @Override
  public Paint getFillPaint()
  {
    return fillPaint;
  }

  /**
   * @return x-coordinate
   */
  public abstract double getX1();

  /**
   * @return y-coordinate
   */
  public abstract double getY1();

  /**
   * @return x-coordinate
   */
  public abstract double getX2();

  /**
   * @return y-coordinate
   */
  public abstract double getY2();

  @Override
  public String getLabel()
  {
    Rectangle2D bounds = getBounds();

    String width = Long.toString( Math.round( bounds.getWidth() ) );
    String height = Long.toString( Math.round( bounds.getHeight() ) );
    // Width and height are rounded to whole numbers for the label. For example, 12.6 × 3.4 becomes
    // "13" and "3".
    return Messages.getMsg( "ElementType." + getType().getBaseType(), width, height );
  }

  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    out.defaultWriteObject();
    // write the stroke that can't be serialized by default
    out.writeBoolean( stroke != null );
    if( stroke != null )
    {
      // The field order here must exactly match the read order in readObject.
      out.writeFloat( stroke.getLineWidth() );
      out.writeFloat( stroke.getMiterLimit() );
      out.writeFloat( stroke.getDashPhase() );
      out.writeInt( stroke.getEndCap() );
      out.writeInt( stroke.getLineJoin() );
      // The dash array may be null, which BasicStroke accepts.
      out.writeObject( stroke.getDashArray() );
    }
    // The stroke paint is written before the fill paint, and readObject reads them in the same
    // order.
    TwoSidedPaint.writePaint( strokePaint, out );
    TwoSidedPaint.writePaint( fillPaint, out );
  }

  private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
  {
    in.defaultReadObject();
    if( in.readBoolean() )
    {
      float lineWidth = in.readFloat();
      float miterlimit = in.readFloat();
      float dashphase = in.readFloat();
      int endCap = in.readInt();
      int lineJoin = in.readInt();
      float[] dashArray = (float[])in.readObject();
      // The BasicStroke constructor takes its arguments in a different order than they are
      // written: cap and join come before miter limit, and the dash array comes before the phase.
      stroke = new BasicStroke( lineWidth, endCap, lineJoin, miterlimit, dashArray, dashphase );
    }
    strokePaint = TwoSidedPaint.readPaint( in );
    fillPaint = TwoSidedPaint.readPaint( in );
  }

  @Override
  public void accept( Visitor visitor )
  {
    visitor.visit( this );
  }
}
