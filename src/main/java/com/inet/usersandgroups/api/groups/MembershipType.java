package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import java.util.function.Supplier;

/**
 * Type of membership between a group and a user account.
 */
@InternalApi
public final class MembershipType
{

  private final String key;

  private final Supplier<String> displayNameProvider;

  /**
   * @param key The key that represents the membership.
   * @param displayNameProvider provides display name
   */
  public MembershipType( String key, Supplier<String> displayNameProvider )
  {
    // The key is checked for null first, because the following trim call would otherwise throw
    // NullPointerException.
    if( key == null )
    {
      throw new IllegalArgumentException( "key must not be null" );
    }
    if( key.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "key must not be empty after trim" );
    }
    if( displayNameProvider == null )
    {
      throw new IllegalArgumentException( "display name provider must not be null" );
    }

    // Keys are stored in lower case. The key is the stable identifier, while the display name is
    // fetched again on each call.
    this.key = key.toLowerCase();
    this.displayNameProvider = displayNameProvider;
  }

  /**
   * @return the membership key
   */
  public String getKey()
  {
    return key;
  }

  /**
   * @return A human readable name of the {@link MembershipType}.
   */
  public String getDisplayName()
  {
    return displayNameProvider.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return MembershipType.class.getSimpleName() + "(" + key + ")";
  }

}
