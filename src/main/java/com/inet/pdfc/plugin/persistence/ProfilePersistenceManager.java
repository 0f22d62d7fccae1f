package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/**
 * Store and load profile configurations.
 */
@InternalApi
public interface ProfilePersistenceManager
{

  /**
   * Kinds of change passed to ProfilePersistenceChangeListener.profileChanged.
   */
  @InternalApi
  public static enum ChangeType
  {
    REMOVED, ADDED, CHANGED, PUBLISHED, UNPUBLISHED
  }

  /**
   * Receives notifications for profile changes only; passive marks changes made by another
   * session.
   */
  @InternalApi
  public static interface ProfilePersistenceChangeListener
  {
    /**
     * Will be called if a ProfilePersistence was changed.
     *
     * @param profile changed
     * @param type The type of change which occured.
     * @param passive true if the change was triggered by another session
     */
    void profileChanged( ProfilePersistence profile, ChangeType type, boolean passive );
  }

  /**
   * Clears profile and user caches. Will be called if the storage for profiles is changed and an reindex must be performed to find the
   * profiles.
   */
  public void reindex();

  /**
   * Store a new profile configuration.
   * 
   * @param sessionId id of the default profile (session id)
   * @param profileConfig the profile to be stored
   * @return the profile persistence
   * @throws IOException io exception during load
   */
  public ProfilePersistence create( @Nonnull GUID sessionId, @Nonnull DefaultProfile profileConfig ) throws IOException;

  /**
   * Get the user profile based on session and name
   * 
   * @param sessionId id of the default profile (session id)
   * @param name to search
   * @return the profile (also default profile). Can be null if sessionId is not valid
   * @throws IOException io exception during load
   */
  public ProfilePersistence getUserProfile( GUID sessionId, String name ) throws IOException;

  /**
   * Get a list of all user profiles.
   * 
   * @param sessionId id of the default profile (session id)
   * @return a list of all profiles.
   * @throws IOException io exception during load
   */
  public List<ProfilePersistence> getAllProfiles( GUID sessionId ) throws IOException;

  /**
   * Check if a profile with this guid is published for a user.
   * 
   * @param guid to check for
   * @param userID to check for
   * @return true if it is published or false otherwise.
   */
  public boolean isPublishedForUser( GUID guid, GUID userID );

  /**
   * Get a specific profile
   * 
   * @param sessionId id of the default profile (session id)
   * @param profileId It can be the id for every default profile or for user profiles.
   * @return the profile (can be the default profile) or null
   * @throws IOException io exception during load
   */
  public ProfilePersistence getProfile( GUID sessionId, GUID profileId ) throws IOException;

  /**
   * Remove a profile
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid GUID of the profile to remove
   * @return true if successful
   * @throws IOException io exception during load
   */
  public boolean remove( GUID sessionId, GUID guid ) throws IOException;

  /**
   * Restore a default profile or create it if it is not already exists.
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid GUID of the profile to restore
   * @return true if successful
   */
  public boolean restoreDefaultProfile( @Nonnull GUID sessionId, @Nonnull GUID guid );

  /**
   * Get the default profiles that can be restored.
   * 
   * @param sessionId id of the default profile (session id)
   * @return a list with all profiles that can be restored.
   */
  public List<ProfilePersistence> getRestorableDefaultProfiles( @Nonnull GUID sessionId );

  /**
   * Replace the profile with that profile from the initial profile settings
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid GUID of the profile to reset
   * @return true if successful
   * @throws IOException io exception during load
   */
  public boolean resetDefaultProfile( @Nonnull GUID sessionId, @Nonnull GUID guid ) throws IOException;

  /**
   * Save the profile with this identification parameters
   * 
   * @param guid the profile to save
   * @param sessionId id of the default profile (session id)
   * @return true if successful
   * @throws IOException io exception during load
   */
  public boolean save( ProfilePersistence guid, GUID sessionId ) throws IOException;

  /**
   * Update a profile with a new profile config.
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid id of the profile
   * @param profile to update
   * @return true if the profile was used
   * @throws IOException if an error occurs
   */
  public boolean update( GUID guid, DefaultProfile profile, GUID sessionId ) throws IOException;

  /**
   * Rename a profile.
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid GUID of the profile to rename
   * @param name new name of the profile
   * @return true if successfully renamed
   * @throws IOException io exception during load/store
   */
  public boolean rename( GUID sessionId, GUID guid, String name ) throws IOException;

  /**
   * Publish a profile to users and groups.
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid The guid of the profile to publish or unpublish
   * @param userOrGroups users or groups the profile should be available for<br>
   *          can be null to remove the published state
   * @return true if successfully configured
   * @throws IOException io exception during load/store
   */
  public boolean publish( GUID sessionId, GUID guid, Set<ComparePersistence.UserOrGroup> userOrGroups ) throws IOException;

  /**
   * Duplicate a user profile.
   * 
   * @param sessionId id of the default profile (session id)
   * @param guid The guid of the profile to duplicate
   * @param newName new name of the profile. Can be null.
   * @return the name of the newly created profile
   * @throws IOException io exception during load/store
   */
  public String duplicate( String sessionId, GUID guid, String newName ) throws IOException;

  /**
   * Check profile name for session.
   * 
   * @param sessionId id of the default profile (session id)
   * @param profileName new name of the profile.
   * @return true, if profileName is unique for the session.
   * @throws IOException io exception during load/store
   */
  public boolean checkProfileName( GUID sessionId, String profileName ) throws IOException;

  /**
   * Executes the action for each writable profile
   * 
   * @param action the action to execute
   * @throws IOException io exception on error when loading the profiles
   */
  public void forEachWritableProfile( BiConsumer<ProfilePersistence, GUID> action ) throws IOException;

  /**
   * Adds a change listener for profiles. This means the listener is only called for changes to profiles.
   *
   * @param listener the listener to add
   */
  void addChangeListener( ProfilePersistenceChangeListener listener );

  /**
   * Removes a change listener for profiles.
   *
   * @param listener the listener to remove
   */
  void removeChangeListener( ProfilePersistenceChangeListener listener );
}
