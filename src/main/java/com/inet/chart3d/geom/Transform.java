/*
 * Wraps a 4×4 matrix of doubles, stored row by row, that acts on homogeneous Point3D coordinates.
 * Factories build identity, translation, scaling, camera and perspective matrices, and append and
 * prepend combine them into new instances. transform multiplies a point without dividing by the
 * resulting homogeneous value; Graphics3D does that division itself.
 */
package com.inet.chart3d.geom;

import java.text.DecimalFormat;

public class Transform
{

  public final static Transform IDENTITY = new Transform( new double[]{
      1, 0, 0, 0,
      0, 1, 0, 0,
      0, 0, 1, 0,
      0, 0, 0, 1
  } );

  private static DecimalFormat form = new DecimalFormat( "#0.00" );

  private final static int SIZE = 4;

  private double[] data;

  private Transform( double[] data )
  {
    // The array is kept, not copied, so a caller of create that later changes its array also
    // changes this transform.
    this.data = data;
  }

  public Transform append( Transform t )
  {
    double[] result = new double[SIZE * SIZE];
    for( int i = 0; i < result.length; i++ )
    {
      double dp = 0;
      // ia starts at row i/4 of this and ib at column i%4 of t; for i = 5 the sum is data[4]·t[1]
      // + data[5]·t[5] + data[6]·t[9] + data[7]·t[13], so the result is this × t and applies t
      // first.
      int ia = (i / 4) * 4;
      int ib = i % 4;
      while( ib < result.length )
      {
        dp += data[ia] * t.data[ib];
        ia++;
        ib += 4;
      }
      result[i] = dp;
    }
    return new Transform( result );
  }

  public Transform prepend( Transform t )
  {
    // Gives t × this, so this is applied first and t second.
    return t.append( this );
  }

  public Point3D transform( Point3D p )
  {
    double x = p.getX();
    double y = p.getY();
    double z = p.getZ();
    double h = p.getHomogeneous();
    double xt = data[0] * x + data[1] * y + data[2] * z + data[3] * h;
    double yt = data[4] * x + data[5] * y + data[6] * z + data[7] * h;
    double zt = data[8] * x + data[9] * y + data[10] * z + data[11] * h;
    double ht = data[12] * x + data[13] * y + data[14] * z + data[15] * h;
    return Point3D.create( xt, yt, zt, ht );
  }

  public static Transform create( double[] data )
  {
    if( data == null || data.length != SIZE * SIZE )
    {
      throw new IllegalArgumentException(
          "Transform.create expects an array with 16 values, given in row order." );
    }
    return new Transform( data );
  }

  public static Transform translate( double x, double y, double z )
  {
    return new Transform( new double[]{
        1, 0, 0, x,
        0, 1, 0, y,
        0, 0, 1, z,
        0, 0, 0, 1
    } );
  }

  public static Transform scale( double x, double y, double z )
  {
    return new Transform( new double[]{
        x, 0, 0, 0,
        0, y, 0, 0,
        0, 0, z, 0,
        0, 0, 0, 1
    } );
  }

  public static Transform createViewTransform( Point3D eye, Point3D lookAt, Vector3D up )
  {
    // compute camera coordinat system
    Vector3D n = eye.subtract( lookAt );
    Vector3D u = up.cross( n );
    Vector3D v = n.cross( u );

    // normalize coordinate axes
    n = n.normalize();
    u = u.normalize();
    v = v.normalize();

    // translation of world coordinate system to eye point
    Vector3D eyeVector = eye.subtract( Point3D.ORIGIN );
    // Subtracting these dot products in the last column moves the eye to the origin of the camera
    // frame.
    double tu = eyeVector.dot( u );
    double tv = eyeVector.dot( v );
    double tn = eyeVector.dot( n );

    return create( new double[]{
        u.getX(), u.getY(), u.getZ(), -tu,
        v.getX(), v.getY(), v.getZ(), -tv,
        n.getX(), n.getY(), n.getZ(), -tn,
        0, 0, 0, 1
    } );
  }

  public static Transform createPerspectiveProjection( double leftPlane,
      double rightPlance, double bottomPlane, double topPlane,
      double near, double far )
  {
    // After the divide, view z = -near maps to depth -1 and z = -far to +1; the last row makes the
    // homogeneous value -z.
    return create( new double[]{
        2 * near / (rightPlance - leftPlane), 0,
        (rightPlance + leftPlane) / (rightPlance - leftPlane), 0,
        0, 2 * near / (topPlane - bottomPlane),
        (topPlane + bottomPlane) / (topPlane - bottomPlane), 0,
        0, 0,
        -(far + near) / (far - near),
        -2 * far * near / (far - near),
        0, 0, -1, 0
    } );
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append( "^" );
    for( int i = 0; i < data.length; i++ )
    {
      if( i % SIZE == 0 )
      {
        if( i > 0 )
        {
          b.append( "] " );
        }
        b.append( "[" );
      }
      else
      {
        b.append( "," );
      }
      b.append( form.format( data[i] ) );
    }
    b.append( "]" );
    return b.toString();
  }

}
