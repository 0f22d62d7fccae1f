package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Class to hold user membership in groups and other UGs.
 */
@InternalApi
public class UserGroupMembership
{

  private final Set<MembershipType> membershipTypes;

  private final MemberToTypeCardinality cardinality;

  // Map users to their membership types
  protected final Map<GUID, Set<MembershipType>> members;

  /**
   * Creates instance of {@link UserGroupMembership} without membership types; every participant is added with an
   * empty set of types.
   * 
   * @param participants IDs of the members
   */
  public UserGroupMembership( Set<GUID> participants )
  {
    // Empty types and Zero cardinality let validate() accept members that all have empty type
    // sets.
    this.membershipTypes = Collections.emptySet();
    this.cardinality = MemberToTypeCardinality.Zero;
    this.members = new HashMap<GUID, Set<MembershipType>>();
    // The member map here stays mutable, unlike the one built by the other constructor.
    participants.forEach( member -> this.members.put( member, Collections.emptySet() ) );
  }

  /**
   * Creates {@link UserGroupMembership} instance.
   * 
   * @param allTypes set of types that the group enables, can be null or empty
   * @param cardinality cardinality of user-to-membership assigning
   * @param members user-type collection data, user IDs apply to map's keys
   */
  public UserGroupMembership( Set<MembershipType> allTypes, MemberToTypeCardinality cardinality,
                              Map<GUID, Set<MembershipType>> members )
  {
    // Null is kept as null so validate() can report it; otherwise a defensive unmodifiable copy is
    // taken.
    this.membershipTypes = allTypes == null ? null : Collections.unmodifiableSet( new HashSet<>( allTypes ) );
    this.cardinality = cardinality;

    if( members == null )
    {
      this.members = null;
    }
    else
    {
      final Map<GUID, Set<MembershipType>> m = new HashMap<>();
      for( GUID member : members.keySet() )
      {
        final Set<MembershipType> types = members.get( member );
        if( types == null )
        {
          // Null type sets are stored unchanged so validate() can report them.
          m.put( member, types );
        }
        else
        {
          m.put(
                 member,
                 types.isEmpty() ? Collections.emptySet()
                         : Collections.unmodifiableSet( new HashSet<>( types ) ) );
        }
      }
      // The result is read-only; later changes to the caller's map or sets are not seen.
      this.members = Collections.unmodifiableMap( m );
    }
  }

  /**
   * Validates membership.
   * 
   * @return reason of failure as {@link Optional} or {@link Optional#empty()} in case of success.
   */
  public Optional<String> validate()
  {
    if( this.membershipTypes == null )
    {
      return Optional.of( "set of membership types must not be null" );
    }
    if( this.membershipTypes.contains( null ) )
    {
      return Optional.of( "set of membership types must not contain null" );
    }

    if( this.cardinality == null )
    {
      return Optional.of( "cardinality must not be null" );
    }

    if( this.members == null )
    {
      return Optional.of( "membership data must not be null" );
    }

    Function<Set<MembershipType>, Set<Object>> keyMapper =
                                                         set -> set.stream().map( MembershipType::getKey ).collect( Collectors.toSet() );

    for( Map.Entry<GUID, Set<MembershipType>> e : this.members.entrySet() )
    {
      // Map entries from entrySet are never null; a null member ID shows up as a null key, not
      // here.
      if( e == null )
      {
        return Optional.of( "map with membership data must not contain null as key which represents member ID" );
      }
      final GUID member = e.getKey();
      final Set<MembershipType> types = e.getValue();
      if( types == null )
      {
        return Optional.of( String.format( "set of membership types assigned to user with ID %s must not be null",
                                           member ) );
      }
      if( types.contains( null ) )
      {
        return Optional.of( String.format( "set of membership types assigned to user with ID %s must not contain null",
                                           member ) );
      }
      // Every assigned type must be one of the types enabled for the group.
      if( types.stream().anyMatch( t -> !this.membershipTypes.contains( t ) ) )
      {
        return Optional.of(
                            String.format(
                                           "set of membership types assigned to user with ID %s contains invalid element(s): allowed=\"%s\", actual=\"%s\"",
                                           member, keyMapper.apply( this.membershipTypes ), keyMapper.apply( types ) ) );
      }
      // The number of types per member must satisfy the cardinality, e.g. Zero only accepts empty
      // sets if it allows zero.
      if( !this.cardinality.isAcceptableNumberOfTypes( types.size() ) )
      {
        return Optional.of(
                            String.format(
                                           "set of membership types assigned to user with ID %s contains incorrect number of elements: cardinality=\"%s\", elements=\"%s\"",
                                           member, this.cardinality.name(), keyMapper.apply( types ) ) );
      }
    }

    return Optional.empty();
  }

  /**
   * @return collection containing users' IDs. Keys used to construct members map.
   */
  @Nonnull
  public Set<GUID> getMemberIDs()
  {
    // Throws NullPointerException if the members map was null; call validate() first.
    return this.members.keySet();
  }

  /**
   * Checks if specified user participates in collection.
   * 
   * @param userID ID of the user which participation is to be checked
   * @return {@code true} if user participates, {@code false} otherwise
   */
  public boolean contains( GUID userID )
  {
    return members.containsKey( userID );
  }

  /**
   * Checks if this collection is empty. The collection is considered non empty if it contains at least one member
   * regardless his membership types and cardinality.
   * 
   * @return {@code true} if collection is empty, {@code false} otherwise
   */
  public boolean isEmpty()
  {
    return members.isEmpty();
  }

  /**
   * @return Gets all membership types enabled in the collection.
   */
  public Set<MembershipType> getAllMembershipTypes()
  {
    return this.membershipTypes;
  }

  /**
   * @return Gets cardinality for user-to-membership assigning.
   */
  public MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return this.cardinality;
  }

  /**
   * Returns types of memberships for specified member.
   * 
   * @param member
   * @return Gets types assigned to the specified member.
   */
  public Set<MembershipType> getMembershipTypes( GUID member )
  {
    // Returns null for an ID that is not a member.
    return members.get( member );
  }

  /**
   * Returns members which are assigned to the specified membership type.
   * 
   * @param mt
   * @return IDs of participants for specification.
   */
  public Set<GUID> getMemberIDs( MembershipType mt )
  {
    Set<GUID> participants = new HashSet<>();
    for( GUID e : members.keySet() )
    {
      Set<MembershipType> memberships = members.get( e );
      // Throws NullPointerException if a member was stored with a null type set, which validate()
      // would report.
      if( memberships.contains( mt ) )
      {
        participants.add( e );
      }
    }
    return participants;
  }
}
