package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * The UserPersistence manages Comparisons, and their UserContingent.
 *
 * @see UserContingent
 * @see UserObserver
 * @see UserState
 *
 */
@InternalApi
public interface UserPersistenceManager
{
  /**
   * Returns the used resources of the specific user.
   * 
   * @param userID of the user
   * @return Usage of harddisk space and comparison for this specific user
   */
  UserContingent getUserContingent( GUID userID );

  /**
   * add a new UserObserver and receive its information later on.
   * 
   * @param userID of the user to monitor
   * @param observer the observer which should be notified on change of the comparison or configuration
   */
  void addObserver( GUID userID, UserObserver observer );

  /**
   * removes the UserObserver.
   * 
   * @param userID of the user to monitor
   * @param observer the observer to remove
   */
  void removeObserver( GUID userID, UserObserver observer );

  /**
   * Get all Comparison summaries for a specific user.
   * 
   * @param userID of the user to get the comparison from
   * @return Map with all GUIDs of the comparisons related to the user and their ComparePersistenceMetaData
   */
  public Map<GUID, ComparePersistence.ComparePersistenceMetaData> getComparisonsForUser( GUID userID );

  /**
   * get a list of ComparisonIDs, which match the specific SearchCommand.
   *
   * @param userID Identification number
   * @param searchCommand to filter the Comparisons
   * @return the resulting List of GUIDs
   */
  List<GUID> getComparisonIDsForUser( GUID userID, SearchCommand searchCommand );

  /**
   * Save changes to the persistence.
   *
   * @return A CompletableFuture that completes once the synchronization is finished.
   */
  CompletableFuture<Void> synchronizeToPersistence();

  /**
   * Get a list of all managed user IDs
   * 
   * @return a list of all managed user ids
   */
  @Nonnull
  List<GUID> getManagedUserIDs();
}
