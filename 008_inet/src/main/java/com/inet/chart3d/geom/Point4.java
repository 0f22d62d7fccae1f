/*
 * Represents a point in homogeneous coordinates, whose Cartesian position is (x/w, y/w, z/w).
 * Instances are immutable: each translation or mirror returns a new point made through the static
 * factories, the only public way to build one.
 */
package com.inet.chart3d.geom;

/**
 * A point in homogeneous coordinates (x, y, z, w).
 */
public class Point4 {
  
  /**
   * The origin with w = 1, which the renderer uses as the look-at target of its view transform.
   */
  public static final Point4 ORIGIN = new Point4(0.0, 0.0, 0.0, 1.0);
  
  private double x, y, z, w;
  
  private Point4 (double pi_x, double pi_y, double pi_z, double pi_w)
  {
      x = pi_x;
      y = pi_y;
      z = pi_z;
      w = pi_w;
  }
  
  
  public double getX(){
      return x;
  }
  public double getY() {
      return y;
  }
  public double getZ() {
      return z;
  }
  
  /**
   * @return The homogeneous coordinate of this point
   */
  public double getW() {
      
      return w;
  }

  public Vector3D normalizedDifference (Point4 that)
  {
      // Each point is divided by its own w before subtracting, so points with different w are
      // compared by Cartesian position. A w of 0 makes the components infinite or NaN.
      double thisDivisor, thatDivisor;
      thisDivisor = this.w;
      thatDivisor = that.getW();

      return Vector3D.of(this.x / thisDivisor - that.getX() / thatDivisor,
                        this.y / thisDivisor - that.getY() / thatDivisor,
                        this.z / thisDivisor - that.getZ() / thatDivisor);
  }

  /**
   * Vrátí posunutý bod ve prostoru o danou vzdálenost 'distance' podél vektoru 'direction'.
   * @param distance 
   * @param direction
   * @return Point4 
   */
  public Point4 translateAlong (double distance, Vector3D direction)
  {
    // Scaling by w makes the Cartesian move equal to distance along direction. With x = 4, w = 2,
    // distance 1 and direction (1,0,0), x becomes 6, so the Cartesian x goes from 2 to 3.
    double scalar = distance * this.w;
    return Point4.fromHomogeneous(this.x + (scalar * direction.getX()),
                                  this.y + (scalar * direction.getY()),
                                  this.z + (scalar * direction.getZ()),
                                  this.w);
  }
    
  /**
   * Adds to the raw homogeneous x, so the Cartesian shift is distance / w.
   */
  public Point4 translateX(double distance) 
  {
    
    return fromHomogeneous(this.x + distance, this.y, this.z, this.w);
  }
    
  public Point4 translateY(double distance) 
  {
    
    return fromHomogeneous(this.x, this.y + distance, this.z, this.w);
  }

  public Point4 translateZ(double distance) 
  {
    
    return fromHomogeneous(this.x, this.y, this.z + distance, this.w);
  }

  public static Point4 fromCoordinates (double x, double y, double z)
  {
      return new Point4(x,y,z,1.0);
  }
  public static Point4 fromHomogeneous (double x, double y, double z, double w)
  {
      return new Point4(x,y,z,w);
  }
  
  public Point4 negateY()
  {
    double yMin = -2;
    double yMax = 2;
      
    // With yMin = -2 and yMax = 2 this evaluates to 1 - (y + 1) = -y, so y = 0.5 gives -0.5.
    double newY = yMax/2 - (getY() - yMin/2);

    return Point4.fromHomogeneous(getX(),newY,getZ(),getW());
  }


  public String toString()
  {
    return "(" + x +"," + y + "," + z + "," + w +")";
  }
}
