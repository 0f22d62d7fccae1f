package com.inet.chart3d.geom;

import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartPropertyHelper;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Definice parametrů pohledu pro vykreslení a prohlížení 3D grafu
 */
public class ViewParams implements Serializable {

  public static final String TOKEN_VIEW_PARAM = "ViewParam";
  
  
  /** 
   * Min, max hodnoty, které jsou legálnímy hodnotami:
   * hView, vView
   */ 
  public static final int MIN_VIEW = 0;
 
  public static final int MAX_VIEW = 100;
 
  public static final int DEFAULT_H_VIEW = 70;
  
  /**
   * Implicitní hodnota pro vertikální pohled
   */
  public static final int DEFAULT_V_VIEW = 30;
  
 
  private int hView = DEFAULT_H_VIEW;

  /**
   * The vView parameter is an <code>int</code> from 0 to 100
   * representing the height of the vision point.
   * values from 0 to 100
   * Expressed in percents, default value is 30%
   */
  private int vView = DEFAULT_V_VIEW;

  /**
   * Create a new ViewParams with default settings:
   * hView = 70
   * vView = 30
   */
  public ViewParams() {
  }
  
  /**
   * Invalid arguments leave the defaults of 70 and 30 in place.
   */
  public ViewParams(int angle, int height) {
    
    setHView(angle);
    setVView(height);
  }

  public static  ViewParams createDefault(){
      
      ViewParams result = new ViewParams();
      
      return result;
  }
  
  /**
   * Overwrite viewParams values with values from 'that' viewParams
   * @param  pi_thatVparams  [I} - values given viewParams are set into this object 
   */
  public void setViewParams (ViewParams pi_thatVparams)
  {
   setHView(pi_thatVparams.getHView());
   setVView(pi_thatVparams.getVView());
  }
 
  /**
   * Vodorovný parametr HVIEW je <code>int</code> z 0 do 100
   * který pozměňuje úhel pohledu.
   * 
   * @return int - the hView parameter 
   */
  public int getHView() {
      
      return hView;
  }
  
  /**
   * Set the horizontal hView; values outside 0 to 100 are ignored
   * @param  pi_hView [I] - horizontal position of the view from 0 to 100
   * 
   */
  public void setHView(int pi_hView) {
      // Out-of-range values are silently ignored and the previous value is kept. The same applies
      // to vView and to values read from XML.
      if(pi_hView >= MIN_VIEW && pi_hView <= MAX_VIEW)
      {
      hView = pi_hView;
      }
  }

  /**
   * Get the vertical vView (height of the observer position)
   * @return int - the vView parameter 
   */
  public int getVView() {
 
      return vView;
  }

  /**
   * Set the height of the observer position, from 0 to 100 percent
   */
  public void setVView(int pi_vView) {
      
      if(pi_vView >= MIN_VIEW && pi_vView <= MAX_VIEW)
      {
        vView = pi_vView;
      }
  }



  /**
   * Up vector of the view
   *   
   * @return Vector3D 
   */
  public Vector3D getU() {
      
      return Vector3D.of(0.0 ,1.0 ,0.0);
  }

  /**
   * Vektor měnící se úhlem pohledu hView.
   * 
   * @return Vector3D 
   */
  public Vector3D getN() {
      
    // hView 0..100 maps linearly to -10..100 degrees. Example: the default of 70 gives 67 degrees.
    double degrees = -10 + 1.1d * (double)getHView();
    double cos = Math.cos(Math.toRadians(degrees));
    double sin = Math.sin(Math.toRadians(degrees));
    // N is a unit vector in the x-z plane and sets the horizontal viewing direction.
    return Vector3D.of(cos ,0.0 ,sin);

  }

  /**
   * Pomocný vektor kolmý k N v rovině x-z.
   * @return Vector3D 
   */
  public Vector3D getV() {
      
      double degrees = -10 + 1.1d * (double)getHView();
      double cos = Math.cos(Math.toRadians(degrees));
      double sin = Math.sin(Math.toRadians(degrees));
      // V is N rotated by -90 degrees about y, so it stays perpendicular to N in the x-z plane.
      // Example: 0 degrees gives N = (1,0,0) and V = (0,0,-1).
      return Vector3D.of(sin ,0.0 ,-cos);

  }
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals (Object pi_this)
  {
    boolean result = false;
    if (pi_this instanceof ViewParams)
    {
       ViewParams oLook = (ViewParams) pi_this;
       result = oLook.getHView() == getHView() &&
                oLook.getVView() == getVView();
    }
    return result;
  }
  
  
  public int hashCode()
  {
    // The sum matches equals, since equal objects give equal sums. Different pairs with the same
    // sum, such as (70,30) and (30,70), collide.
    return getHView() + getVView();
  }
  
  
  /**
   * Appends the state of this object as an XML element to the buffer.
   * 
   * @param pio_buffer - buffer, do kterého se ukládá stav objektu
   * @param pi_indentLevel - indentation depth of the element
   */
  public void saveProperties(StringBuilder pio_buffer, int pi_indentLevel) {
    
    String lcm_indent = BaseUtils.getIndent(pi_indentLevel);
    
    // The child properties are written one indent level deeper than the enclosing tag.
    pi_indentLevel++;
    
    pio_buffer.append(lcm_indent);
    pio_buffer.append("<");
    pio_buffer.append(ViewParams.TOKEN_VIEW_PARAM);
    pio_buffer.append(">\n");
   
   // Save setting
    ChartPropertyHelper.appendProperty(pio_buffer,  pi_indentLevel, "HView"  ,String.valueOf(getHView()));
    ChartPropertyHelper.appendProperty(pio_buffer,  pi_indentLevel, "VView"  ,String.valueOf(getVView()));

    pio_buffer.append(lcm_indent);
    pio_buffer.append("<");
    pio_buffer.append("/");
    pio_buffer.append(ViewParams.TOKEN_VIEW_PARAM);
    pio_buffer.append(">\n");

  }
  
  /**
   * Nastaví stav z Properties uloženého Docu
   */
  public void readProperties(Element pi_element) {
    NodeList lcm_childlist = pi_element.getChildNodes();
    
    Element lcm_actual;
    String  lcm_actElem;
    
    // Text and other non-element nodes are skipped, and unknown element names are ignored.
    for(int i = 0; i < lcm_childlist.getLength(); i++)
    {
      if (!(lcm_childlist.item(i) instanceof Element))
      {
        continue;
      }
      lcm_actual = (Element) lcm_childlist.item(i);
      lcm_actElem = lcm_actual.getNodeName();
      try {
        
      if (lcm_actElem.equals("HView"))
      {
        setHView( Integer.parseInt(lcm_actual.getAttribute("value")) );
      }
      else if (lcm_actElem.equals("VView"))
      {
        setVView( Integer.parseInt(lcm_actual.getAttribute("value")) );
      }
      } catch (NumberFormatException aoE) {
        continue;
      }
    }
  }

}
