/*
 * Holds a horizontal and a vertical view setting, each an int from 0 to 100 with defaults 70 and
 * 30, and turns the horizontal one into camera direction vectors. Setters ignore values outside
 * that range. Graphics3D.setViewParams copies these values and places the eye from getN and
 * getVView. saveProperties writes both values inside a ViewParam element, and readProperties reads
 * them back from the value attribute of child elements.
 */
package com.inet.chart3d.geom;

import com.inet.report.BaseUtils;
import com.inet.report.chart.XMLUtilities;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewParams implements Serializable
{

  /**
   * The Token.
   */
  public static final String TOKEN_VIEW_PARAM = "ViewParam";

  private static final String H_VIEW = "HView";

  private static final String V_VIEW = "VView";


  public static final int MIN_VIEW = 0;

  public static final int MAX_VIEW = 100;

  public static final int DEFAULT_H_VIEW = 70;

  public static final int DEFAULT_V_VIEW = 30;

  private int hView = DEFAULT_H_VIEW;

  private int vView = DEFAULT_V_VIEW;

  public ViewParams()
  {
  }

  public ViewParams( int hView, int vView )
  {
    // Out-of-range arguments leave the defaults in place.
    setHView( hView );
    setVView( vView );
  }

  public static ViewParams createDefault()
  {
    return new ViewParams();
  }

  public void setViewParams( ViewParams params )
  {
    setHView( params.getHView() );
    setVView( params.getVView() );
  }

  public int getHView()
  {
    return hView;
  }

  public void setHView( int hView )
  {
    if( hView < MIN_VIEW || hView > MAX_VIEW )
    {
      // Keeps the previous value without any error.
      return;
    }
    this.hView = hView;
  }

  public int getVView()
  {
    return vView;
  }

  public void setVView( int vView )
  {
    if( vView < MIN_VIEW || vView > MAX_VIEW )
    {
      return;
    }
    this.vView = vView;
  }

  public Vector3D getU()
  {
    return Vector3D.create( 0, 1, 0 );
  }

  public Vector3D getN()
  {
    // Maps hView 0..100 onto -10°..100°; the default 70 gives 67°, so n ≈ (0.39, 0, 0.92).
    double a = -10 + 1.1 * getHView();
    return Vector3D.create( Math.cos( Math.toRadians( a ) ), 0, Math.sin( Math.toRadians( a ) ) );
  }

  public Vector3D getV()
  {
    double a = -10 + 1.1 * getHView();
    // Uses the same angle as getN; (sin a, 0, -cos a) is perpendicular to n within the x-z plane.
    return Vector3D.create( Math.sin( Math.toRadians( a ) ), 0, -Math.cos( Math.toRadians( a ) ) );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof ViewParams )
    {
      ViewParams other = (ViewParams)obj;
      return getHView() == other.getHView() && getVView() == other.getVView();
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return getHView() + getVView();
  }

  /**
   * Saves all properties
   *
   * @param output the data to save be written to
   * @param indentLevel is the number of tabulators to be set before the tokens
   */
  public void saveProperties( StringBuilder output, int indentLevel )
  {
    final String space = BaseUtils.getIndent( indentLevel );

    // Raised before the child tokens so they sit one level deeper than the ViewParam tags, which
    // both use the original indent.
    indentLevel++;
    output.append( space );
    output.append( "<" );
    output.append( TOKEN_VIEW_PARAM );
    output.append( ">\n" );

    XMLUtilities.writeValueToken( output, indentLevel, H_VIEW, String.valueOf( getHView() ) );
    XMLUtilities.writeValueToken( output, indentLevel, V_VIEW, String.valueOf( getVView() ) );

    output.append( space );
    output.append( "<" );
    output.append( "/" );
    output.append( TOKEN_VIEW_PARAM );
    output.append( ">\n" );
  }

  /**
   * Read all data from xml Element
   *
   * @param ele the data structure to read from
   */
  public void readProperties( Element ele )
  {
    NodeList nodeList = ele.getChildNodes();
    for( int j = 0; j < nodeList.getLength(); j++ )
    {
      // only element type MUST be processed
      if( nodeList.item( j ) instanceof Element )
      {
        // ele now names the child, while the loop keeps iterating the parent's list fetched before
        // it.
        ele = (Element)nodeList.item( j );

        String tokenName = ele.getNodeName();
        try
        {
          // Other element names are skipped, a value that does not parse as an int is dropped by
          // the catch, and a later valid token overrides an earlier one.
          if( tokenName.equals( H_VIEW ) )
          {
            setHView( Integer.parseInt( ele.getAttribute( "value" ) ) );
          }
          else
          if( tokenName.equals( V_VIEW ) )
          {
            setVView( Integer.parseInt( ele.getAttribute( "value" ) ) );
          }
        }
        catch( NumberFormatException e )
        {
          // ignore parse error
        }
      }
    }
  }

}
