package com.inet.usersandgroups.api;

import com.inet.usersandgroups.api.groups.GroupType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class describes the association between {@link GroupType}s and fields. It has to be exported as {@link ServerPlugin}s to decide
 * which fields can be edited in groups of a certain {@link GroupType}.
 *
 */
public class FieldAndGroupTypeAssociation
{

  private final GroupType groupType;

  private final Set<String> fieldKeys;

  /**
   * Create an association between a {@link GroupType} and a set of fields with the given field keys.
   *
   * @param groupType the {@link GroupType} of the association
   * @param fieldKeys the fields keys to associate with the {@link GroupType}
   */
  public FieldAndGroupTypeAssociation( GroupType groupType, String... fieldKeys )
  {
    // Duplicate keys collapse in the set.
    this( groupType, new HashSet<String>( Arrays.asList( fieldKeys ) ) );
  }

  /**
   * Create an association between a {@link GroupType} and a set of fields with the given field keys.
   *
   * @param groupType the {@link GroupType} of the association
   * @param fieldKeys the fields keys to associate with the {@link GroupType}
   */
  public FieldAndGroupTypeAssociation( GroupType groupType, Set<String> fieldKeys )
  {
    if( groupType == null )
    {
      throw new IllegalArgumentException( "group type must not be null" );
    }
    if( fieldKeys == null )
    {
      throw new IllegalArgumentException( "list of field keys must not be null" );
    }
    // Each key must pass the same rules as field keys, so an invalid key fails construction.
    fieldKeys.forEach( ( s ) -> Field.throwIfInvalidKey( s ) );
    this.groupType = groupType;
    // A defensive copy, so later changes to the caller's set do not affect this association.
    this.fieldKeys = Collections.unmodifiableSet( new HashSet<>( fieldKeys ) );
  }

  /**
   * @return the {@link GroupType} of the association
   */
  public GroupType getGroupType()
  {
    return groupType;
  }

  /**
   * @return the fields keys to associate with the {@link GroupType}
   */
  public Set<String> getFieldKeys()
  {
    return fieldKeys;
  }

}
