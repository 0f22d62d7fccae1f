package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Holds information about a field, which values can be selected from the list
 */
@JsonData
public class SelectFieldValue extends FieldValue
{
  /**
   * These fields are serialized for the UI, which is why there are no getters.
   */
  private Type groupingType;

  private String groupKey;

  private String fieldKey;

  private boolean allowsCustomValue;

  /**
   * This is false by default, so single selection applies unless setAllowsMultipleValues is
   * called.
   */
  private boolean allowsMultipleValues;
  /**
   * @param groupingType the grouping type specifying if the value is a user field or group field
   * @param groupKey the key of the group or the user login
   * @param fieldKey the key of the field, which value shall be proposed
   * @param value the current value which is selected from the proposed list
   * @param allowsCustomValue if true, a value which is not in the proposed list can be manually added
   */
  public SelectFieldValue( Type groupingType, String groupKey, String fieldKey, String value,
                           boolean allowsCustomValue )
  {
    super( value );
    this.groupingType = groupingType;
    this.groupKey = groupKey;
    this.fieldKey = fieldKey;
    // Multiple-value support is not a constructor argument. It has to be set separately after
    // construction.
    this.allowsCustomValue = allowsCustomValue;
  }

  /**
   * @param allowsMultipleValues if true, multiple values can be selected
   */
  public void setAllowsMultipleValues( boolean allowsMultipleValues )
  {
    this.allowsMultipleValues = allowsMultipleValues;
  }
}
