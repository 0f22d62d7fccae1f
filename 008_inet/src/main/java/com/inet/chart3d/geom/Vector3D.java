package com.inet.chart3d.geom;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * This class represents an immutable 3D vector. It supports scaling, normalization, dot and cross product.
 * <p>
 * This class does not participate in Perspective Projection operations, so doesn't consider the "w" coordinate.
 * </p>
 */
public class Vector3D
    implements Serializable
{

    private double x;

    private double y;

    private double z;

    /**
     * Instances are created only through of, and no method changes a field, which keeps the vector
     * immutable.
     */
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

    /**
     * Computes the length of the vector.
     * 
     * @return the length of the vector.
     */
    public double length()
    {
        return Math.sqrt( x * x + y * y + z * z );
    }

    /**
     * Calculates a unit vector along the same direction.
     * 
     * @return the normalized vector.
     */
    public Vector3D normalize()
    {
        double l = length();
        // A zero vector has no direction, so it is returned unchanged instead of dividing by zero
        // and giving NaN.
        if( l == 0 )
        {
            return this;
        }
        return scale( 1.0 / l );
    }

    /**
     * Computes the dot product between two vectors.
     * 
     * @param o the other vector
     * @return the dot product.
     */
    public double dot( Vector3D o )
    {
        return x * o.x + y * o.y + z * o.z;
    }

    /**
     * Computes the cross product between two vectors.
     * 
     * @param o the other vector
     * @return the result of the cross product of this vector with vector "o".
     */
    public Vector3D cross( Vector3D o )
    {
        // The result follows the right-hand rule: (1,0,0) cross (0,1,0) gives (0,0,1).
        return of( y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x );
    }

    /**
     * Scales the vector by a factor "f".
     * 
     * @param f the scale factor.
     * @return the scaled vector.
     */
    public Vector3D scale( double f )
    {
        // Skips allocation for the identity factor; callers may get the same instance back.
        if( f == 1.0 )
        {
            return this;
        }
        return of( f * x, f * y, f * z );
    }

    /**
     * Factory method to create a Vector3D.
     * 
     * @param x value of x
     * @param y value of y
     * @param z value of z
     * @return The point object.
     */
    public static Vector3D of( double x, double y, double z )
    {
        return new Vector3D( x, y, z );
    }

    /**
     * DecimalFormat is not thread-safe, and this one instance is shared by every toString call.
     */
    private static DecimalFormat FORMAT = new DecimalFormat( "#0.##" );

    public String toString()
    {
        return "(" + FORMAT.format( x ) + " " + FORMAT.format( y ) + " " + FORMAT.format( z ) + ")";
    }

    public boolean equals( Object obj )
    {
        // Exact double comparison, so results that differ only by rounding are unequal; 0.0 and
        // -0.0 count as equal here.
        if( obj instanceof Vector3D )
        {
            Vector3D p = (Vector3D)obj;
            if( getX() != p.getX() )
            {
                return false;
            }
            if( getY() != p.getY() )
            {
                return false;
            }
            if( getZ() != p.getZ() )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode()
    {
        // Truncating the sum keeps the hash consistent with equals, but (1,2,3) and (3,2,1)
        // collide.
        return (int)( x + y + z );
    }

}
