package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * Describes a single membership type
 */
@JsonData
public class MembershipTypeDescription
{
  private String key;

  private String displayName;

  /**
   * This is serialized to the UI along with key and displayName, even though only key has a
   * getter.
   */
  private String groupTypeKey;

  /**
   * This no-argument constructor is kept private so it is used only by JSON deserialization; code
   * should call the three-argument constructor.
   */
  @SuppressWarnings("unused")
  private MembershipTypeDescription()
  {
    // for JSON
  }

  /**
   * Creates a new instance of this class
   *
   * @param key the key of the membership type
   * @param displayName the display name of the type
   * @param groupTypeKey the type of the group to which this type of the membership can be used
   */
  public MembershipTypeDescription( String key, String displayName, String groupTypeKey )
  {
    this.key = key;
    this.displayName = displayName;
    this.groupTypeKey = groupTypeKey;
  }

  public String getKey()
  {
    return key;
  }
}
