/*
 * Holds three doubles with no setters; each arithmetic method returns a new vector, except scale
 * by 1 and normalize of a zero vector, which return the same object. Transform.createViewTransform
 * builds camera axes from its cross, dot and normalize.
 */
package com.inet.chart3d.geom;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Vector3D implements Serializable
{

  private double x, y, z;

  private Vector3D( double x, double y, double z )
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public double getZ()
  {
    return z;
  }

  public double getLength()
  {
    return Math.sqrt( x * x + y * y + z * z );
  }

  public Vector3D normalize()
  {
    double len = getLength();
    // A zero-length vector is returned unchanged instead of dividing by zero.
    if( len == 0 )
    {
      return this;
    }
    return scale( 1 / len );
  }

  public double dot( Vector3D other )
  {
    return (x * other.x) + (y * other.y) + (z * other.z);
  }

  public Vector3D cross( Vector3D other )
  {
    // Right-handed: (1,0,0) × (0,1,0) gives (0,0,1).
    return create(
        y * other.z - z * other.y,
        z * other.x - x * other.z,
        x * other.y - y * other.x );
  }

  public Vector3D add( Vector3D other )
  {
    return create( x + other.x, y + other.y, z + other.z );
  }

  public Vector3D subtract( Vector3D other )
  {
    return create( x - other.x, y - other.y, z - other.z );
  }

  public Vector3D projectOnto( Vector3D b )
  {
    // Scales b by the dot product with b, which equals the projection only when b has unit length.
    return b.scale( dot( b ) );
  }

  public Vector3D scale( double s )
  {
    if( s == 1 )
    {
      return this;
    }
    return create( s * x, s * y, s * z );
  }

  public Vector3D copy()
  {
    return new Vector3D( x, y, z );
  }

  public static Vector3D create( double x, double y, double z )
  {
    return new Vector3D( x, y, z );
  }

  private static DecimalFormat form = new DecimalFormat( "#0.##" );

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "(" + form.format( x ) + " " + form.format( y ) + " " + form.format( z ) + ")";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof Vector3D )
    {
      Vector3D other = (Vector3D)obj;
      if( getX() != other.getX() )
      {
        return false;
      }
      if( getY() != other.getY() )
      {
        return false;
      }
      if( getZ() != other.getZ() )
      {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Truncates the sum, so (1.5, 2.7, 0) hashes to 4; equal vectors have equal sums and so equal
    // hashes.
    return (int)(x + y + z);
  }
}
