/*
 * Turns one color setting from a user's settings into a type name, an enabled flag and a hex color
 * string, and renders it as an HTML row with a color swatch under the three headings from
 * htmlHead. The constructor stores the color as #rrggbbaa text, which toHTML parses back into a
 * CSS rgba() value for the swatch.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.Settings;

import java.awt.Color;

/**
 * Representation for color settings of a specific profile
 *
 */
@JsonData
public class Coloring extends DefaultOutputElement
{

  private String type = null;
  private boolean visible = false;
  private String color = null;

  public Coloring()
  {

  }

  public Coloring( ColorSetting colorsetting, Settings settings )
  {
    this.type = colorsetting.name();
    this.visible = settings.isEnabled( colorsetting );
    Color c = settings.getColor( colorsetting );
    this.color = getHexColor( c );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    return "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.colortyp" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.visible" )
        + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.color" ) + "</th>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    return "<td>" + this.type + "</td><td>" + this.visible + "</td><td>" + this.color + "<div style=\"width: 20px; height: 20px; background: "
        + getHTMLColor( this.color ) + ";\"></div>" + "</td>";
  }

  private static String getHexColor( Color color )
  {
    // A setting without a color falls back to opaque white, which gives #ffffffff.
    if( color == null )
    {
      color = Color.WHITE;
    }
    // Alpha comes last in the string, so pure red at alpha 128 becomes #ff000080.
    return String.format( "#%02x%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
  }

  private static String getHTMLColor( String hexColor )
  {
    int red = Integer.parseInt( hexColor.substring( 1, 3 ), 16 );
    int green = Integer.parseInt( hexColor.substring( 3, 5 ), 16 );
    int blue = Integer.parseInt( hexColor.substring( 5, 7 ), 16 );
    int alpha = Integer.parseInt( hexColor.substring( 7, 9 ), 16 );
    // CSS expects alpha between 0 and 1, so hex 80 is 128 and becomes 128 / 255.0, about 0.502.
    return "rgba(" + red + "," + green + "," + blue + "," + (alpha / 255.0) + ")";
  }
}
