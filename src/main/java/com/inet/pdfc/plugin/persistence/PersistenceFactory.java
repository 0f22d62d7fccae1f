package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives the stored comparisons. A plugin that stores comparisons, e.g. the comparison server, registers one
 * instance as extension.
 */
@InternalApi
public interface PersistenceFactory extends NamedExtension
{
  /**
   * The search tags of the stored comparisons.
   */
  @InternalApi
  public enum TAG
  {
    /**
     * The title of the comparison.
     */
    NAME( new LocalizedSearchTag( "title", SearchDataType.String, false, 1, "search.tag.name", true ) ),
    /**
     * The name of the first document.
     */
    DOCUMENT_1( new LocalizedSearchTag( "document1", SearchDataType.String, false, 2, "search.tag.document1", true ) ),
    /**
     * The name of the second document.
     */
    DOCUMENT_2( new LocalizedSearchTag( "document2", SearchDataType.String, false, 3, "search.tag.document2", true ) ),
    /**
     * The id of the owner.
     */
    OWNER( new LocalizedSearchTag( "owner.id", SearchDataType.ID, false, 4, "search.tag.owner", false ) ),
    /**
     * The publication mode.
     */
    PUBLIC( new LocalizedSearchTag( "public", SearchDataType.String, false, 5, "search.tag.public", false ) ),
    /**
     * The ids of the groups the comparison is published for.
     */
    PUBLIC_GROUPS( new LocalizedSearchTag( "share.groups", SearchDataType.ID, true, 6, "search.tag.public.groups", false ) ),
    /**
     * The ids of the users the comparison is published for.
     */
    PUBLIC_USERS( new LocalizedSearchTag( "share.users", SearchDataType.ID, true, 7, "search.tag.public.users", false ) ),
    /**
     * The stored size in bytes.
     */
    SIZE( new LocalizedSearchTag( "size", SearchDataType.Long, false, 8, "search.tag.size", false ) ),
    /**
     * The time of the last modification of the first document.
     */
    MODIFIED( new LocalizedSearchTag( "modified", SearchDataType.Date, false, 9, "search.tag.modified", false ) ),
    /**
     * The count of the differences.
     */
    DIFFERENCES( new LocalizedSearchTag( "differences", SearchDataType.Integer, false, 10, "search.tag.differences", false ) );

    private final SearchTag tag;

    private TAG( @Nonnull SearchTag tag )
    {
      this.tag = tag;
    }

    /**
     * Returns the search tag.
     *
     * @return the tag
     */
    @Nonnull
    public SearchTag getTag()
    {
      return tag;
    }

    /**
     * Returns the tag with a search tag name.
     *
     * @param name the name of the search tag
     * @return the tag or null
     */
    @Nullable
    public static TAG getTag( @Nullable String name )
    {
      for( TAG tag : values() )
      {
        if( tag.tag.getTag().equals( name ) )
        {
          return tag;
        }
      }
      return null;
    }
  }

  /**
   * Observer of all stored comparisons.
   */
  @InternalApi
  public interface GlobalPersistenceObsever
  {
    /**
     * Called on a change of a comparison.
     *
     * @param comparisonID the id of the comparison
     * @param eventType the type of the change
     * @param value the data of the change
     * @param passive true if the change was done by a background task
     * @param <T> the type of the data
     */
    <T> void changed( @Nonnull GUID comparisonID, @Nonnull PersistenceObserver.EventType<T> eventType, T value, boolean passive );
  }

  /**
   * Returns a stored comparison with the access check of the current user.
   *
   * @param id the id of the comparison
   * @return the comparison or null if there is none with this id
   * @throws IOException if the comparison can not be read
   * @throws com.inet.permissions.AccessDeniedException if the current user may not access the comparison
   */
  @Nullable
  ComparePersistence getPersistence( @Nonnull GUID id ) throws IOException;

  /**
   * Returns a stored comparison without an access check.
   *
   * @param id the id of the comparison
   * @return the comparison or null if there is none with this id
   * @throws IOException if the comparison can not be read
   */
  @Nullable
  ComparePersistence getPersistenceSystemAccess( @Nonnull GUID id ) throws IOException;

  /**
   * Creates a new comparison owned by the user of the session.
   *
   * @param id the id of the comparison
   * @param session the session of the owner
   * @param title the title, null for none
   * @return the comparison
   * @throws IOException if it can not be stored
   * @throws QuotaExceededException if the quota of the owner is exceeded
   */
  @Nonnull
  default ComparePersistence createPersistence( @Nonnull GUID id, @Nonnull UserSession session, @Nullable String title ) throws IOException, QuotaExceededException
  {
    return createPersistence( id, session, title, true );
  }

  /**
   * Creates a new comparison owned by the user of the session.
   *
   * @param id the id of the comparison
   * @param session the session of the owner
   * @param title the title, null for none
   * @param notify true to notify the global observers with {@link PersistenceObserver.EventType#CREATED}
   * @return the comparison
   * @throws IOException if it can not be stored
   * @throws QuotaExceededException if the quota of the owner is exceeded
   */
  @Nonnull
  ComparePersistence createPersistence( @Nonnull GUID id, @Nonnull UserSession session, @Nullable String title, boolean notify ) throws IOException, QuotaExceededException;

  /**
   * Removes a stored comparison.
   *
   * @param id the id of the comparison
   * @param checkAccess true to check that the current user may remove it
   * @throws IOException if it can not be removed
   * @throws com.inet.permissions.AccessDeniedException if the check is requested and the user may not remove it
   */
  void remove( @Nonnull GUID id, boolean checkAccess ) throws IOException;

  /**
   * Returns whether a comparison is stored.
   *
   * @param id the id of the comparison
   * @return true if stored
   */
  boolean hasComparison( @Nonnull GUID id );

  /**
   * Returns the owner of a stored comparison.
   *
   * @param id the id of the comparison
   * @return the id of the owner or null if there is no such comparison
   * @throws IOException if the comparison can not be read
   */
  @Nullable
  GUID getOwner( @Nonnull GUID id ) throws IOException;

  /**
   * Returns the search index over the stored comparisons with the {@link TAG}s.
   *
   * @return the index
   */
  @Nonnull
  IndexSearchEngine<GUID> getSearchIndex();

  /**
   * Registers an observer of all comparisons.
   *
   * @param observer the observer
   */
  void addGlobalObserver( @Nonnull GlobalPersistenceObsever observer );
}
