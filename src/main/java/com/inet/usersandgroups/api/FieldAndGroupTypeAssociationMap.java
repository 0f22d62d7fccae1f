package com.inet.usersandgroups.api;

import com.inet.usersandgroups.api.groups.GroupType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A map with the associations between {@link GroupType} and the corresponding {@link Field}s
 *
 */
public class FieldAndGroupTypeAssociationMap
{

  private final Map<GroupType, List<UserGroupField<Object>>> fieldsByGroupType;

  /**
   * Create the map with the associations between {@link GroupType}s and fields based
   * the registered {@link FieldAndGroupTypeAssociation}s.
   *
   * @param groupFields the {@link UserGroupField}s that are needed for resolving the field keys of the registered {@link FieldAndGroupTypeAssociation}s
   * @param associations the registered {@link FieldAndGroupTypeAssociation}s
   */
  public FieldAndGroupTypeAssociationMap( @Nonnull List<UserGroupField<Object>> groupFields, @Nonnull List<FieldAndGroupTypeAssociation> associations )
  {

    Map<String, UserGroupField<Object>> fieldByKey = new HashMap<>();
    // If two fields share a key, the later one in the list wins.
    groupFields.forEach( ( f ) -> fieldByKey.put( f.getKey(), f ) );
    fieldsByGroupType = new HashMap<>();
    for( FieldAndGroupTypeAssociation association : associations )
    {
      // Several associations for one group type are merged into one list.
      List<UserGroupField<Object>> fieldsForGroupType = fieldsByGroupType.get( association.getGroupType() );
      if( fieldsForGroupType == null )
      {
        fieldsForGroupType = new ArrayList<>();
        fieldsByGroupType.put( association.getGroupType(), fieldsForGroupType );
      }
      for( String fieldKey : association.getFieldKeys() )
      {
        // Keys with no registered field are silently skipped, and the contains check keeps each
        // field in the list once.
        UserGroupField<Object> field = fieldByKey.get( fieldKey );
        if( field != null && !fieldsForGroupType.contains( field ) )
        {
          fieldsForGroupType.add( field );
        }
      }
    }

  }

  /**
   * Return all fields for the given {@link GroupType}.
   *
   * @param groupType to get the associated fields for
   * @return all fields for the given {@link GroupType}
   */
  public List<UserGroupField<Object>> getFieldsFor( GroupType groupType )
  {
    List<UserGroupField<Object>> result = fieldsByGroupType.get( groupType );
    // An unknown group type yields an empty list, never null.
    return result == null
      ? Collections.emptyList()
      : Collections.unmodifiableList( result );
  }

}
