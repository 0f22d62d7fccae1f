package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

/**
 * Observer registered at the UserPersistenceManager for a user. It is notified about changes of the user's contingent,
 * configurations and comparisons.
 *
 */
@InternalApi
public interface UserObserver
{
  /**
   * the UserContingent has changed
   * 
   * @param contingent the contingent
   */
  void contingentChanged( UserContingent contingent );

  /**
   * a profile was changed
   * 
   * @param profileId the changed profile
   */
  void configurationChanged( GUID profileId );

  /**
   * A profile has been published
   * 
   * @param profileId the id of the profile that was published
   */
  void configurationPublished( GUID profileId );

  /**
   * A comparison of the user has been added or modified.
   * 
   * @param compare the comparison
   */
  void comparisonModified( ComparePersistence compare );
}
