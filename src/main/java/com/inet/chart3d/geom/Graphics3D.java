/*
 * Projects 3D points onto a Graphics2D by running each one through a model, view and perspective
 * transform, dividing by the homogeneous coordinate, and then applying a view-frame transform. The
 * view transform is rebuilt from the held ViewParams whenever setViewParams runs, while the other
 * three transforms are kept exactly as set. draw, fill and drawLine call the Graphics2D directly,
 * so one must be set through the constructor or setGraphics first. The stroke, paint and font
 * accessors instead skip the call or return null when none is set.
 */
package com.inet.chart3d.geom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.List;

public class Graphics3D
{

  public final static double RADIUS = 3;

  public final static Vector3D U = Vector3D.create( 0, 1, 0 );

  public final static Vector3D N = Vector3D.create( 0, 0, 1 );

  public final static Vector3D V = Vector3D.create( 1, 0, 0 );

  private Graphics2D g;

  private ViewParams viewParams;

  private Transform modelTransform, viewTransform, persTransform, viewFrameTransform;

  public Graphics3D()
  {
    this( null );
  }

  public Graphics3D( Graphics2D g )
  {
    this.g = g;
    // viewParams must exist before setDefaultTransforms runs, because setViewParams copies values
    // into it rather than replacing it.
    viewParams = new ViewParams();
    setDefaultTransforms();
  }

  public void setGraphics( Graphics2D g )
  {
    this.g = g;
  }

  public Graphics2D getGraphics()
  {
    return g;
  }

  private void setDefaultTransforms()
  {
    modelTransform = Transform.IDENTITY;
    // Frustum from -0.5 to 0.5 in x and y with near 2 and far 4, so x and y are scaled by 2·2/1 =
    // 4 before the divide by the homogeneous coordinate.
    persTransform = Transform.createPerspectiveProjection( -.5, .5, -.5, .5, 2, 4 );
    viewFrameTransform = Transform.IDENTITY;
    setViewParams( ViewParams.createDefault() );
  }

  public void setViewParams( ViewParams params )
  {
    // Values are copied into the held ViewParams, so later changes to the argument do not reach
    // this object, and changes made through getViewParams() do not rebuild viewTransform until
    // this method runs again.
    this.viewParams.setViewParams( params );
    Vector3D u = viewParams.getU();
    Vector3D n = viewParams.getN();
    // The eye height grows with vView: the default 30 gives y = 1 + 30·0.04 = 2.2 before addScaled
    // with 3.25 and n, and the camera then looks at the origin with u as its up vector.
    Point3D e = Point3D.create( 2, 1 + viewParams.getVView() * .04, 2, 1 ).addScaled( 3.25, n );
    viewTransform = Transform.createViewTransform( e, Point3D.ORIGIN, u );
  }

  public ViewParams getViewParams()
  {
    return viewParams;
  }

  public Transform getModelTransform()
  {
    return modelTransform;
  }

  public Transform getViewTransform()
  {
    return viewTransform;
  }

  public Transform getProjectionTransform()
  {
    return persTransform;
  }

  public Transform getViewFrameTransform()
  {
    return viewFrameTransform;
  }

  public void setModelTransform( Transform modelTransform )
  {
    this.modelTransform = modelTransform;
  }

  public void setViewTransform( Transform viewTransform )
  {
    this.viewTransform = viewTransform;
  }

  public void setProjectionTransform( Transform persTransform )
  {
    this.persTransform = persTransform;
  }

  public void setViewFrameTransform( Transform viewFrameTransform )
  {
    this.viewFrameTransform = viewFrameTransform;
  }

  public void setStroke( Stroke stroke )
  {
    if( g != null )
    {
      g.setStroke( stroke );
    }
  }

  public Stroke getStroke()
  {
    return g != null ? g.getStroke() : null;
  }

  public void setPaint( Paint paint )
  {
    if( g != null )
    {
      g.setPaint( paint );
    }
  }

  public Paint getPaint()
  {
    return g != null ? g.getPaint() : null;
  }

  public void setFont( Font font )
  {
    if( g != null )
    {
      g.setFont( font );
    }
  }

  public Font getFont()
  {
    return g != null ? g.getFont() : null;
  }

  public void drawPolygon( Polygon3D poly )
  {
    draw( convertToShape( poly ) );
  }

  public void fillPolygon( Polygon3D poly )
  {
    fill( convertToShape( poly ) );
  }

  public void draw( Shape shape )
  {
    g.draw( shape );
  }

  public void fill( Shape shape )
  {
    g.fill( shape );
  }

  public void drawLine( Point3D p1, Point3D p2 )
  {
    Point3D p12d = convertTo2D( p1 );
    Point3D p22d = convertTo2D( p2 );
    // Rounded to the nearest pixel because Graphics2D.drawLine takes ints.
    int x = (int)Math.round( p12d.getX() );
    int y = (int)Math.round( p12d.getY() );
    int x2 = (int)Math.round( p22d.getX() );
    int y2 = (int)Math.round( p22d.getY() );
    g.drawLine( x, y, x2, y2 );
  }

  public Point3D convertTo2D( Point3D p3d )
  {
    Point3D p = p3d;
    p = modelTransform.transform( p );
    p = viewTransform.transform( p );
    p = persTransform.transform( p );
    double norm = p.getHomogeneous();
    p = Point3D.create( p.getX() / norm, p.getY() / norm, p.getZ() / norm );
    p = viewFrameTransform.transform( p );
    return p;
  }

  public Shape convertToShape( Polygon3D poly )
  {
    List points = poly.getPoints();

    GeneralPath path = new GeneralPath( GeneralPath.WIND_NON_ZERO, points.size() + 1 );

    for( int i = 0; i < points.size(); i++ )
    {
      // Each element is cast to Point3D, so the polygon's list must hold only Point3D objects.
      Point3D p = convertTo2D( (Point3D)points.get( i ) );
      double xd = p.getX();
      double yd = p.getY();
      float x = (float)xd;
      float y = (float)yd;

      if( i == 0 )
      {
        path.moveTo( x, y );
      }
      else
      {
        path.lineTo( x, y );
      }
    }

    // close path
    if( points.size() > 0 )
    {
      path.closePath();
    }
    // An empty polygon yields an empty path.
    return path;
  }

}
