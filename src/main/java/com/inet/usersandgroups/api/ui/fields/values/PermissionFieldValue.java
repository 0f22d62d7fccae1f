/*
 * Holds a permission field: the constructor turns the list of permission keys into JSON text with
 * Json and stores it as the inherited value, keeping the permission descriptions passed in beside
 * it. Inherit keys are optional and set afterwards.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;

import java.util.List;

@JsonData
public class PermissionFieldValue extends FieldValue
{

  @SuppressWarnings("unused")
  private PermissionDescription[] permissions;

  @SuppressWarnings("unused")
  private String[] inheritKeys;

  public PermissionFieldValue( List<String> value, PermissionDescription[] permissions )
  {
    // getValue returns this JSON string, not the original list of keys.
    super( new Json().toJson( value ) );
    this.permissions = permissions;
  }

  /**
   * @param inheritKeys the inheritKeys to set
   */
  public void setInheritKeys( String[] inheritKeys )
  {
    this.inheritKeys = inheritKeys;
  }
}
