package com.inet.chart3d.geom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.List;

/**
 * Projects 3D points onto a Graphics2D and draws polygons with it.
 */
public class Renderer3D {

    
  public static final Vector3D UNIT_Y = Vector3D.of(0,1,0);
  public static final Vector3D UNIT_Z = Vector3D.of(0,0,1);
  public static final Vector3D UNIT_X = Vector3D.of(1,0,0);
  
  
  /**
   * Graphics object for drawing
   */
  private Graphics2D graphics; 

  /**
   * Used to displace points around the scene.
   */
  private Matrix3D modelTransform;

  /**
   * Used to adjust the view.
   */
  private Matrix3D viewTransform;
  
  private Matrix3D projectionTransform;

  /**
   * Used to orient the rendering to screen.
   */
  private Matrix3D screenTransform;
  
  
  /**
   * Parametry pohledu (hView, vView) pro viewTransform
   */
  private ViewParams viewParams;
  
  public Renderer3D ()
  {
     this(null);
  }
  
  /**
   * Constructs a new Renderer with the supplied rendering outputs
   *  
   * @param pi_g2d  
   */
  public Renderer3D (Graphics2D pi_g2d)
  {
    graphics = pi_g2d;
    viewParams = new ViewParams();

    // All transforms must exist before drawing. The graphics may be null, and then the setters
    // below do nothing, while draw, fill and drawLine would throw.
    initTransforms();
  }
  
  
   /**
    * Set the 2D graphics engine of rendering
    * @param pi_g2D
    */
   public void setGraphics (Graphics2D pi_g2D)
   {
     graphics = pi_g2D;
   }
   
  /**
   * Get the 2D graphics engine of rendering
   */ 
  public Graphics2D getGraphics()
  {
    return graphics;
  }
  
  /**
   * Initialize transformations, viewParams setting is necessary for adjusting point of view
   */
  private void initTransforms () {
    
    modelTransform = Matrix3D.IDENTITY;

    // This is a perspective frustum with near plane 2 and far plane 4 on a unit-square window.
    projectionTransform = Matrix3D.frustum(-0.5, 0.5, -0.5, 0.5, 2.0, 4.0); //perspective in foreshortened scene


    screenTransform = Matrix3D.IDENTITY;

    setViewParams(ViewParams.createDefault());
  }
  
    /**
     * Copies the given view parameters and recomputes the view transformation.
     */
    public void setViewParams (ViewParams pi_viewParams)
    {
        // Ulož hodnoty viewParams
        viewParams.setViewParams(pi_viewParams);
        
        Vector3D viewU  = viewParams.getU();
        Vector3D viewN = viewParams.getN();
      
        double eyeZOffset = 3.25  ; 
      
        // vView 0..100 maps the eye height to 1..5. Example: the default of 30 gives 2.2.
        double eyeHeightPct = 1.0 + 4.0  * 0.01d * viewParams.getVView();

    //  Camera position for lookAt
        Point4 eyePoint = Point4.fromHomogeneous(2,eyeHeightPct,2, 1);
        
        // The eye starts at (2, h, 2) and moves 3.25 along N, then looks at the origin with y as
        // up.
        eyePoint = eyePoint.translateAlong(eyeZOffset, viewN );
       
        viewTransform = Matrix3D.lookAt(eyePoint, Point4.ORIGIN, viewU);
    }
    
    public ViewParams getViewParams()
    {
      return viewParams;
    }
      
 
    public void setScreenTransform (Matrix3D pi_scTransform)
  {
    screenTransform = pi_scTransform;
  }
 
  public  void setStroke (Stroke pi_stroke)
  {
    if (graphics != null) {
	  graphics.setStroke(pi_stroke);
    }
  }
  
  public  Stroke getStroke ()
  {
    return graphics != null ? graphics.getStroke() : null;
  }
 
  public void setPaint (Paint pi_paint)
  {
     if (graphics != null) {
       graphics.setPaint(pi_paint);
     }
  }
  
  public  Paint getPaint ()
  {
    return graphics != null ? graphics.getPaint() : null;
  }
 
  public void setFont(Font pi_font)
  {
    if (graphics != null) {
	  graphics.setFont(pi_font);
   } 
  }
  
  /**
   * For this Polygon3D, all of it's lines are drawn
   * 
   * @param polygon 
   */

  public void drawPolygon(Polygon3D polygon) {
      
      draw(toShape(polygon));
  }

  /**
   *  All of the Polygon in given color filled.
   */
  public void fillPolygon(Polygon3D polygon) {
      
      fill(toShape(polygon));
  }

  public void draw(Shape pi_shape)
  {
    graphics.draw(pi_shape);
  }
  
  public void fill(Shape pi_shape)
  {
    graphics.fill(pi_shape);
  }
 
  public void drawLine(Point4 a, Point4 b)
  {
    Point4 a1 = toScreen(a);
    Point4 b1 = toScreen(b);
    int xA = (int) Math.round(a1.getX());
    int yA = (int) Math.round(a1.getY());
    int xB = (int) Math.round(b1.getX());
    int yB = (int) Math.round(b1.getY());
    graphics.drawLine(xA,yA,xB,yB);
  }
  
  public Point4 toScreen(Point4 pi_point)
  {
    Point4 result;

    // The order is model, then view, then projection, then the perspective divide by w, then
    // screen. The screen transform acts on normalized coordinates.
    result = modelTransform.transform(pi_point);

    result = viewTransform.transform(result);

    result = projectionTransform.transform(result);

    double w = result.getW();
    // Points at w = 0 after projection divide to infinity or NaN.
    result = Point4.fromCoordinates( 
      result.getX() / w,
      result.getY() / w,
      result.getZ() / w);

    result = screenTransform.transform(result);
  
    return result;
  }
  
  public Shape toShape (Polygon3D polygon)
  {
    List vertices = polygon.getPoints();
    // An empty vertex list gives an empty path; GeneralPath rejects closePath with no moveTo.
    GeneralPath path = new GeneralPath (GeneralPath.WIND_NON_ZERO, vertices.size() + 1);
    for(int i = 0; i < vertices.size(); i++) {
      Point4 point = toScreen ((Point4) vertices.get(i));
      float x = (float) point.getX();
      float y = (float) point.getY();
      if(i == 0){
			      path.moveTo(x, y);
      }
		  else {
			      path.lineTo(x, y);
	  	}
    }
    if(vertices.size() > 0) {
      path.closePath();
    }
    return path;
  }
 
}
