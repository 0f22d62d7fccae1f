package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class offers key-value-semantics to store group data, similar to maps.
 * The same {@link UserGroupField} can be used for quick value retrieval.
 */
@InternalApi
public class MutableUserGroupData
{

  private Map<UserGroupField<Object>, Object> values;

  /**
   * Replaces all fields with invalid values by their default values.
   * This enables to ensure all fields from the provided groupFields list are present in the returned data.
   * @param groupValues key value map of user group data
   * @param groupID current group's id, {@code null} if group has yet to be created
   * @param groupFields set of fields to include in the copy
   * @return group data with valid values
   */

  public static MutableUserGroupData createAndFillWithValidValues(@Nullable GUID groupID,
                                                                  List<UserGroupField<Object>> groupFields,
                                                                  Map<UserGroupField<Object>, Object> groupValues ) {
    MutableUserGroupData groupData = new MutableUserGroupData();
    for (UserGroupField<Object> field : groupFields) {
      Object value;
      // containsKey is used instead of a null test, so an explicit null value is still passed
      // through validation rather than replaced by the default.
      if (groupValues.containsKey(field)) {
        value = groupValues.get(field);
        value = field.getValidOrDefaultValue(value, groupID);
      }
      else {
        value = field.getDefaultValue();
      }
      // The put method is bypassed here, so the field's validate check does not run on these
      // values.
      groupData.values.put(field, value);
    }
    return groupData;
  }

  /**
   * Creates a new group data instance with no fields.
   */
  public MutableUserGroupData(  )
  {
    this.values = new HashMap<>();
  }

  /**
   * Set the value for give field
   *
   * @param <VALUE> the filed type
   * @param field the field to set the value
   * @param value the value
   */
  @SuppressWarnings("unchecked")
  public <VALUE> void put( UserGroupField<VALUE> field, VALUE value )
  {
    // Validation runs before storing. An invalid value leaves any earlier value unchanged.
    field.validate( value );
    values.put( (UserGroupField<Object>)field, value );
  }

  /**
   * Get the value to given field
   *
   * @param <VALUE> the filed type
   * @param field the field to get the value
   * @return the value, can be null if not existing
   */
  @SuppressWarnings("unchecked")
  public <VALUE> VALUE get( UserGroupField<VALUE> field )
  {
    return (VALUE)values.get( field );
  }

  /**
   * Removes a data entry associated with the passed in field.
   *
   * @param field the field to remove
   */
  public void remove( UserGroupField<?> field )
  {
    values.remove( field );
  }

  /**
   * @param field the field to check for
   * @return true if a value is set for give field
   */
  public boolean containsField( UserGroupField<?> field )
  {
    return values.containsKey( field );
  }

  /**
   * @return a set of all {@link Field}s which have values
   */
  public Set<UserGroupField<Object>> getIncludedFields(  )
  {
    // A new set is returned, so the caller can change it without affecting the stored fields.
    return new HashSet<>( values.keySet() );
  }

  /**
   * @return true if no {@link Field}s have values
   */
  public boolean isEmpty()
  {
    return values.isEmpty();
  }

  /**
   * Creates a deep copy of this group data instance.
   *
   * @return the copy of the data
   */
  public MutableUserGroupData copy()
  {
    return copyWithSpecifiedFieldsOnly( getIncludedFields(  ), false );
  }

  /**
   * Creates a deep copy of this group data instance but only with the specified fields.
   *
   * @param fieldsToInclude set of fields to include in the copy
   * @param insertDefaultValuesForMissingFields flag to indicate if fields without a value should still be included and get their default value inserted
   * @return the copy of the data
   */
  public MutableUserGroupData copyWithSpecifiedFieldsOnly( Collection<UserGroupField<Object>> fieldsToInclude,
                                                           boolean insertDefaultValuesForMissingFields )
  {
    MutableUserGroupData copy = new MutableUserGroupData();
    for ( UserGroupField<Object> field : fieldsToInclude )
    {
      // containsField is checked before get, because get cannot tell a missing field from one
      // stored as null.
      if( containsField( field ) )
      {
        // Each value is copied through its field, so changes to the copy do not reach this
        // instance.
        Object copiedValue = field.copyValue( get( field ) );
        copy.values.put( field, copiedValue );
      }
      else if ( insertDefaultValuesForMissingFields )
      {
        copy.values.put( field, field.getDefaultValue(  ) );
      }
    }
    return copy;
  }
}
