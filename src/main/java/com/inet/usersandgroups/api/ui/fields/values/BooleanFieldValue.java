package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

@JsonData
public class BooleanFieldValue extends FieldValue
{
  /**
   * The label has no getter and is only read when the object is serialized as JSON data.
   */
  @SuppressWarnings("unused")
  private String label;

  /**
   * @param value the boolean value
   * @param label optional label for the boolean (e.g.: Enabled/Disabled, Activated/Deactivated, ON/OFF)
   */
  public BooleanFieldValue( String value, String label )
  {
    super( value );
    this.label = label;
  }
}
