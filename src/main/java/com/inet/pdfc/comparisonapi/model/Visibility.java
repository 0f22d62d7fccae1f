package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;

/**
 * Representation for the visibility settings of a specific change type
 *
 */
@JsonData
public class Visibility extends DefaultOutputElement
{

  private String type = null;

  private boolean visible = false;

  /**
   * Serialization constructor
   */
  Visibility()
  {

  }

  /**
   * Creates a Visibility instance with the specified visibility setting and configuration settings
   *
   * @param visibilitysetting the visibility setting to represent
   * @param user_settings the user's configuration settings
   */
  public Visibility( VisibilitySetting visibilitysetting, Settings user_settings )
  {
    this.type = visibilitysetting.name();
    this.visible = user_settings.isEnabled( visibilitysetting );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    // Uses the same column header key as Coloring, so both tables label the type column alike.
    return "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.colortyp" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.visible" )
        + "</th>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // type is inserted without HTML encoding, as in Coloring.
    return "<td>" + this.type + "</td><td>" + this.visible + "</td>";
  }
}
