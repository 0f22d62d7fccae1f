/*
 * Reports what RTF output can do to the shared renderer: clipping only when the user property
 * "editable" is true, never printing or transparency, fixed size values, and fonts built through
 * the writer's font table and wrapped as TextFont. setUserProperties has to be called before
 * canClip can return true.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.TextFont;

import java.util.Properties;

/**
 * Implementation of {@link com.inet.report.renderer.doc.DocCapabilities} for class {@link RtfDocumentWriter}.
 */
class RtfCapabilities extends DefaultRendererCapabilities
{

  /**
   * The same FontTable instance the owning RtfDocumentWriter builds, so fonts requested here go
   * into that writer's table.
   */
  private FontTable fontTable;

  private Properties userProperties;

  RtfCapabilities( FontTable fontTable )
  {
    this.fontTable = fontTable;
  }

  /**
   * Sets the user properties.
   * 
   * @param props the user properties.
   */
  void setUserProperties( Properties props )
  {
    this.userProperties = props;
  }

  @Override
  public boolean canClip()
  {
    // parseBoolean gives false for a missing property, so null properties, an absent key or any
    // value but "true" (any case) all disable clipping.
    return (userProperties != null && Boolean.parseBoolean( userProperties.getProperty( "editable" ) ));
  }

  @Override
  public boolean isPrinting()
  {
    return false;
  }

  @Override
  public int getScaledSize( int size, boolean isAssignedToOtherSize )
  {
    // Sizes 1, 3 and 4 give 20 and size 2 gives 80, each plus 75 when assigned to another size;
    // for example size 2 with the flag gives 155, and size 7 without it gives 0.
    int scale = 0;
    if( isAssignedToOtherSize )
    {
      scale = 75;
    }
    switch( size )
    {
      case 1:
      case 3:
      case 4:
        return 20 + scale;
      case 2:
        return 80 + scale;
      default:
        return scale;
    }
  }

  @Override
  public boolean supportsTransparency()
  {
    return false;
  }

  @Override
  public TextFont getFont( String fontName, int fontSize, int fontStyle, String encoding )
  {
    return TextFont.wrap( fontTable.createFont( fontName, fontSize, fontStyle, encoding ) );
  }

}
