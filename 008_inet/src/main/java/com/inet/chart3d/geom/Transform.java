package com.inet.chart3d.geom;

import java.text.DecimalFormat;

/**
 * A transform is a 4x4 matrix of doubles used for transforming 3-D points. The values are stored in row order.
 * <p>
 * Transforms can be combined with <code>multiply</code> and <code>andThen</code>, and applied to a point with
 * <code>apply</code>. Static methods create frequently used transforms (translation, scaling, look-at and frustum
 * projection).
 */
public class Transform {

    /**
     * Defines a transform which leaves the coordinates of all applied points unchanged.
     */
    public static final Transform IDENTITY = new Transform(
            new double[]{ 1.0d, 0.0d, 0.0d, 0.0d, //
                    0.0d, 1.0d, 0.0d, 0.0d, //
                    0.0d, 0.0d, 1.0d, 0.0d, //
                    0.0d, 0.0d, 0.0d, 1.0d } );

    /**
     * DecimalFormat is not thread-safe and this static instance is shared by all toString calls.
     */
    private static DecimalFormat FORMAT = new DecimalFormat( "#0.00" ); // for string representation

    private double[] matrix; // the values are in row order, not in column order.

    /**
     * Constructs a transform using the given matrix, organized in row order.
     * No copy is created; the given array is used as is.
     *
     * @param matrix
     *            matrix, containing row values sequentially
     */
    private Transform( double[] matrix ) {
        // The array is kept without copying; a later change to it by the caller changes this
        // transform.
        this.matrix = matrix;
    }

    /**
     * Multiplies two matrices: <i>t&apos;=this*m1</i>. This means that the given matrix is applied first, followed by
     * <i>this</i>.
     *
     * @param m1
     *            the other transform
     * @return resulting product matrix
     */
    public Transform multiply( Transform m1 ) {
        double[] result = new double[16];
        for( int i = 0; i < result.length; i++ ) {
            double sum = 0.0d;
            // start points to the first entry of row i/4 in this matrix, and idx walks down column
            // i%4 of m1.
            int start = i / 4 * 4;
            int col = i % 4;
            for( int idx = col; idx < 16; idx += 4 ) {
                sum += matrix[start] * m1.matrix[idx];
                start += 1;
            }
            result[i] = sum;
        }
        return new Transform( result );
    }

    /**
     * Creates and returns a transform that is a combination of this transform and another transform that is applied after
     * this one. This basically returns <i>t<sub>m1</sub>*t<sub>this</sub></i>.
     *
     * @param m1
     *            the other transform
     * @return combined transform
     */
    public Transform andThen( Transform m1 ) {
        // m1.multiply(this) means this transform is applied to a point first, then m1.
        return m1.multiply( this );
    }

    /**
     * Applies the transform to the given point, and returns the resulting point.
     *
     * @param p0
     *            the point to transform
     * @return transformed point
     */
    public Point4D apply( Point4D p0 ) {
        double x0 = p0.getX();
        double y0 = p0.getY();
        double z0 = p0.getZ();
        double w0 = p0.getW();
        // Full homogeneous product; w is not divided out here.
        return Point4D.ofHomogeneous( matrix[0] * x0 + matrix[1] * y0 + matrix[2] * z0 + matrix[3] * w0,
                matrix[4] * x0 + matrix[5] * y0 + matrix[6] * z0 + matrix[7] * w0,
                matrix[8] * x0 + matrix[9] * y0 + matrix[10] * z0 + matrix[11] * w0,
                matrix[12] * x0 + matrix[13] * y0 + matrix[14] * z0 + matrix[15] * w0 );
    }

    /**
     * Creates a transform which uses the specified values, given in row order.
     *
     * @param values
     *            values in a 16-elements array
     * @return transform matrix with specified values
     * @exception IllegalArgumentException
     *                if the specified array is not of the correct size
     */
    public static Transform create( double[] values ) {
        // Rejects null and any length other than 16 instead of failing later.
        if( values != null && values.length == 16 ) {
            return new Transform( values );
        }
        throw new IllegalArgumentException(
                "Transform.create expects an array with 16 values, given in row order." );
    }

    /**
     * Gets a transform which moves in all three directions indicated by the arguments.
     *
     * @param x
     *            x displacement
     * @param y
     *            y displacement
     * @param z
     *            z displacement
     * @return transformation matrix, translating by x,y,z
     */
    public static Transform translation( double x, double y, double z ) {
        return new Transform(
                new double[]{ 1.0d, 0.0d, 0.0d, x, //
                        0.0d, 1.0d, 0.0d, y, //
                        0.0d, 0.0d, 1.0d, z, //
                        0.0d, 0.0d, 0.0d, 1.0d } );
    }

    /**
     * Gets a transform which scales by the factors given for each dimension.
     *
     * @param sx x scaling factor
     * @param sy y scaling factor
     * @param sz z scaling factor
     * @return transformation matrix, scaling by sx,sy,sz
     */
    public static Transform scaling( double sx, double sy, double sz ) {
        return new Transform(
                new double[]{ sx, 0.0d, 0.0d, 0.0d, //
                        0.0d, sy, 0.0d, 0.0d, //
                        0.0d, 0.0d, sz, 0.0d, //
                        0.0d, 0.0d, 0.0d, 1.0d } );
    }

    /**
     * Gets a transform which <i>moves</i> to the eye point and <i>looks</i> in the direction of the target point. The
     * up direction is used to determine the orientation of the view.
     *
     * @param from eye point
     * @param to target point
     * @param up up direction
     * @return transform
     */
    public static Transform lookAt( Point4D from, Point4D to, Vector3D up ) {
        Vector3D forward = from.vectorTo( to );
        // up cross forward gives the left axis. If up is parallel to forward it is zero, and
        // normalizing it fails or gives NaN.
        Vector3D left = up.cross( forward );
        Vector3D newUp = forward.cross( left );

        // nega0 is the vector from the eye to the origin; the translation column is taken from it.
        Vector3D nega0 = from.vectorTo( Point4D.ORIGIN );
        // Create a 4x4 orientation matrix from the left, up, and forward vectors
        Vector3D forwardN = forward.normalize();
        Vector3D leftN = left.normalize();
        Vector3D upN = newUp.normalize();

        return Transform.create(
                new double[]{ leftN.getX(), leftN.getY(), leftN.getZ(), -nega0.dot( leftN ), //
                        upN.getX(),   upN.getY(),   upN.getZ(),   -nega0.dot( upN ), //
                        forwardN.getX(), forwardN.getY(), forwardN.getZ(),  -nega0.dot( forwardN ), //
                        0.0d,         0.0d,         0.0d,          1.0d } );
    }

    /**
     * Gets a transform which performs a perspective projection on the viewport specified by the six clipping planes,
     * corresponding to the parameters of OpenGL's <code>glFrustum</code>.
     *
     * @param left
     *            left edge of viewport in screen space
     * @param right
     *            right edge of viewport in screen space
     * @param bottom
     *            bottom edge of viewport in screen space
     * @param top
     *            top edge of viewport in screen space
     * @param near
     *            near distance from eye
     * @param far
     *            far distance from eye
     * @return transform
     */
    public static Transform frustum( double left, double right, double bottom, double top, double near, double far ) {
        // right equal to left, top equal to bottom, or far equal to near divides by zero.
        return Transform.create(
                new double[]{ ( 2.0d * near ) / ( right - left ), 0.0d, ( right + left ) / ( right - left ), 0.0d, //
                        0.0d, ( 2.0d * near ) / ( top - bottom ), ( top + bottom ) / ( top - bottom ), 0.0d, //
                        0.0d, 0.0d, -( far + near ) / ( far - near ), -( 2.0d * far * near ) / ( far - near ), //
                        0.0d, 0.0d, -1.0d, 0.0d } );

    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Output looks like ^[1.00,0.00,0.00,0.00] [...] with four bracketed rows.
        StringBuffer result = new StringBuffer( "^" );
        for( int i = 0; i < matrix.length; i++ ) {
            if( i % 4 == 0 ) {
                if( i > 0 ) {
                    result.append( "] " );
                }
                result.append( "[" );
            } else {
                result.append( "," );
            }
            result.append( FORMAT.format( matrix[i] ) );
        }
        result.append( "]" );
        return result.toString();
    }

}
