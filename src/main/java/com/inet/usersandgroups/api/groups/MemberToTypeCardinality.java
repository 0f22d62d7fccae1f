/*
 * Enumerates how many membership types one member may hold in a group. Each constant overrides a
 * single check that takes the member's count and says whether it fits.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

/**
 * Determines the acceptable number of membership types for a member (account).
 */
@InternalApi
public enum MemberToTypeCardinality
{
  Zero
  {
    @Override
    public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember )
    {
      return numberOfTypesAssignedToMember == 0;
    }
  },
  One
  {
    @Override
    public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember )
    {
      return numberOfTypesAssignedToMember == 1;
    }
  },
  ZeroOrOne
  {
    @Override
    public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember )
    {
      return numberOfTypesAssignedToMember == 0 || numberOfTypesAssignedToMember == 1;
    }
  },
  ZeroOrMany
  {
    @Override
    public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember )
    {
      // Any non-negative count passes, so a negative number is the only input rejected here.
      return numberOfTypesAssignedToMember >= 0;
    }
  },
  OneOrMany
  {
    @Override
    public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember )
    {
      // Zero fails here, so a member must hold at least one type; a count of 3 passes.
      return numberOfTypesAssignedToMember >= 1;
    }
  };

  public abstract boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember );

}
