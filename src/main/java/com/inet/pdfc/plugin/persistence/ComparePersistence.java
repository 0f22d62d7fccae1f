package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.search.SuggestedValue;
import com.inet.usersandgroups.api.ui.Type;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A comparison that is stored, e.g. by the comparison server: its profile, its meta properties and its result. The
 * instances are given by the registered {@link PersistenceFactory}.
 */
@InternalApi
public abstract class ComparePersistence
{
  /**
   * How a comparison is shared with other users.
   */
  @InternalApi
  public enum PUBLICATION_MODE
  {
    /**
     * Only the owner has access.
     */
    none,
    /**
     * The users and groups it is published for have access with the link, it is not listed for them.
     */
    persistent_hidden,
    /**
     * The users and groups it is published for have access and find it in their list.
     */
    persistent_public;
  }

  /**
   * The sizes of the preview images of the documents.
   */
  @InternalApi
  public enum PREVIEW_SIZE
  {
    /**
     * A thumbnail for lists.
     */
    M( 200 ),
    /**
     * The large preview shown in the viewer.
     */
    XL( 800 );

    private final int width;

    private PREVIEW_SIZE( int width )
    {
      this.width = width;
    }

    /**
     * Returns the width of the preview in pixels.
     *
     * @return the width
     */
    public int getWidth()
    {
      return width;
    }
  }

  /**
   * A text found by {@link ComparePersistence#searchText(String, CompletableFuture)}: consecutive words of a page.
   */
  @InternalApi
  public static class SearchResultChunk
  {
    private final int pageIndex;

    private final boolean first;

    private final int textInfoStartIndex;

    private final int chunkLength;

    private final int endIndexInLastTextInfo;

    /**
     * Create a chunk.
     *
     * @param pageIndex the page of the first word
     * @param first true if it is found in the first document
     * @param textInfoStartIndex the index of the first word on the page
     * @param chunkLength the count of the words
     * @param endIndexInLastTextInfo the count of the found characters of the last word
     */
    public SearchResultChunk( int pageIndex, boolean first, int textInfoStartIndex, int chunkLength, int endIndexInLastTextInfo )
    {
      this.pageIndex = pageIndex;
      this.first = first;
      this.textInfoStartIndex = textInfoStartIndex;
      this.chunkLength = chunkLength;
      this.endIndexInLastTextInfo = endIndexInLastTextInfo;
    }

    /**
     * Returns the page of the first word.
     *
     * @return the page index
     */
    public int getPageIndex()
    {
      return pageIndex;
    }

    /**
     * Returns whether it is found in the first document.
     *
     * @return true for the first document
     */
    public boolean isFirst()
    {
      return first;
    }

    /**
     * Returns the index of the first word on the page.
     *
     * @return the word index
     */
    public int getTextInfoStartIndex()
    {
      return textInfoStartIndex;
    }

    /**
     * Returns the count of the words.
     *
     * @return the count
     */
    public int getChunkLength()
    {
      return chunkLength;
    }

    /**
     * Returns the count of the found characters of the last word.
     *
     * @return the character count
     */
    public int getEndIndexInLastTextInfo()
    {
      return endIndexInLastTextInfo;
    }
  }

  /**
   * A user or a group that a comparison or a profile is published for.
   */
  @JsonData
  @InternalApi
  public static class UserOrGroup
  {
    private Type type;

    private GUID id;

    /**
     * Json constructor
     */
    @SuppressWarnings( "unused" )
    private UserOrGroup()
    {
    }

    /**
     * Create an entry.
     *
     * @param type whether the id is the id of a user or of a group
     * @param id the id of the user or group
     */
    public UserOrGroup( @Nonnull Type type, @Nonnull GUID id )
    {
      this.type = type;
      this.id = id;
    }

    /**
     * Returns whether it is a user or a group.
     *
     * @return the type
     */
    public Type getType()
    {
      return type;
    }

    /**
     * Returns the id of the user or group.
     *
     * @return the id
     */
    public GUID getId()
    {
      return id;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof UserOrGroup) )
      {
        return false;
      }
      UserOrGroup other = (UserOrGroup)obj;
      return type == other.type && Objects.equals( id, other.id );
    }

    @Override
    public int hashCode()
    {
      return Objects.hash( type, id );
    }

    @Override
    public String toString()
    {
      return type + ":" + id;
    }
  }

  /**
   * The summary of a stored comparison: a copy of its meta properties, taken when the summary was made.
   */
  @InternalApi
  public static class ComparePersistenceMetaData
  {
    private final Properties metaData;

    /**
     * Create the summary of a comparison.
     *
     * @param persistence the comparison
     */
    public ComparePersistenceMetaData( @Nonnull ComparePersistence persistence )
    {
      this.metaData = new Properties();
      this.metaData.putAll( persistence.getMetaData() );
    }

    /**
     * Returns a meta property of the comparison.
     *
     * @param key the key of the property
     * @return the value or null if not set
     */
    @Nullable
    public String getMetaProperty( @Nonnull String key )
    {
      return metaData.getProperty( key );
    }
  }

  /**
   * Returns the id of the comparison.
   *
   * @return the id
   */
  @Nonnull
  public abstract GUID getGUID();

  /**
   * Returns the profile the comparison runs with.
   *
   * @return the profile
   */
  @Nonnull
  public abstract DefaultProfile getProfile();

  /**
   * Returns a meta property of the comparison, e.g. "title", "first.name", "second.name" or "differences.count".
   *
   * @param key the name of the property
   * @return the value or null if not set
   */
  @Nullable
  public abstract String getMetaProperty( @Nonnull String key );

  /**
   * Returns the result of the comparison.
   *
   * @return the result or null if the comparison has not run
   * @throws IOException if the stored result can not be read
   */
  @Nullable
  public abstract ResultModel getResult() throws IOException;

  /**
   * Returns all meta properties, e.g. "title", "created", "owner", "first.name", "first.lastmodified",
   * "differences.count".
   *
   * @return a copy of the properties
   */
  @Nonnull
  public abstract Properties getMetaData();

  /**
   * Sets or removes a meta property and notifies the observers with {@link PersistenceObserver.EventType#META_CHANGED}.
   *
   * @param key the name of the property
   * @param value the value, null removes it
   */
  public abstract void setMetaProperty( @Nonnull String key, @Nullable String value );

  /**
   * Returns the value of a search tag of the comparison.
   *
   * @param tag the tag
   * @return the value or null
   */
  @Nullable
  public abstract Object getTagValue( @Nonnull PersistenceFactory.TAG tag );

  /**
   * Returns the user that owns the comparison.
   *
   * @return the id of the owner
   */
  public abstract GUID getOwnerID();

  /**
   * Returns how the comparison is shared.
   *
   * @return the mode
   */
  @Nonnull
  public abstract PUBLICATION_MODE getPublicationMode();

  /**
   * Returns the users and groups the comparison is published for.
   *
   * @return the users and groups, empty if not published
   */
  @Nonnull
  public abstract Set<UserOrGroup> getAllowedUsersOrGroups();

  /**
   * Publishes the comparison.
   *
   * @param mode how it is shared
   * @param usersOrGroups the users and groups that get access
   */
  public abstract void publish( @Nonnull PUBLICATION_MODE mode, @Nonnull Set<UserOrGroup> usersOrGroups );

  /**
   * Removes the publishing, only the owner has access afterwards.
   */
  public abstract void unpublish();

  /**
   * Returns the current state of the comparison.
   *
   * @return the state
   */
  @Nonnull
  public abstract CompareState getCompareState();

  /**
   * Returns whether the comparison is running or waiting to run.
   *
   * @return true while it runs
   */
  public abstract boolean canExecute();

  /**
   * Returns a document of the comparison.
   *
   * @param first true for the first document
   * @return the document or null if not set
   */
  @Nullable
  public abstract PdfSource getDocument( boolean first );

  /**
   * Stores a document in the comparison; a former result is dropped.
   *
   * @param name the file name
   * @param lastModified the time of the last modification of the file
   * @param content the content, not closed
   * @param first true for the first document
   * @param createPreview true to create the preview images of the document
   * @throws IOException if the document can not be stored
   * @throws QuotaExceededException if the quota of the owner is exceeded
   */
  public abstract void saveDocument( @Nonnull String name, long lastModified, @Nonnull InputStream content, boolean first, boolean createPreview ) throws IOException, QuotaExceededException;

  /**
   * Sets a document by its location; the document is read when the comparison runs.
   *
   * @param location the location of the document
   * @param first true for the first document
   * @param createPreview true to create the preview images of the document
   * @throws IOException if the document can not be read
   */
  public abstract void setDocument( @Nonnull URL location, boolean first, boolean createPreview ) throws IOException;

  /**
   * Removes a document from the comparison.
   *
   * @param first true for the first document
   */
  public abstract void clearDocument( boolean first );

  /**
   * Sets the password to open a document.
   *
   * @param first true for the first document
   * @param password the password
   * @return true if the document can be opened with it
   */
  public abstract boolean setPassword( boolean first, @Nonnull char[] password );

  /**
   * Returns whether a password is set for a document.
   *
   * @param first true for the first document
   * @return true if set
   */
  public abstract boolean hasPassword( boolean first );

  /**
   * Returns whether a preview of a document exists.
   *
   * @param first true for the first document
   * @return true if it exists
   */
  public abstract boolean hasPreviewImage( boolean first );

  /**
   * Returns a preview image of a document as JPEG.
   *
   * @param first true for the first document
   * @param size the size
   * @return the image data or null if there is no preview
   * @throws IOException if it can not be read
   */
  @Nullable
  public abstract InputStream getPreviewImage( boolean first, @Nonnull PREVIEW_SIZE size ) throws IOException;

  /**
   * Sets the profile by the id of a stored profile of the owner.
   *
   * @param profileID the id of the profile
   * @throws IOException if the profile can not be read
   */
  public abstract void setProfile( @Nonnull GUID profileID ) throws IOException;

  /**
   * Sets the profile.
   *
   * @param profile the profile
   */
  public abstract void setProfile( @Nonnull DefaultProfile profile );

  /**
   * Returns the settings the result is shown with.
   *
   * @return the settings
   */
  @Nonnull
  public abstract Settings getSettings();

  /**
   * Sets the settings the result is shown with and notifies the observers with the changed keys.
   *
   * @param settings the settings
   */
  public abstract void setSettings( @Nonnull Settings settings );

  /**
   * Returns a filter of the result by its name, created on first use.
   *
   * @param name the extension name of the filter
   * @return the filter or null if there is no result or no such filter
   * @throws IOException if the result can not be read
   */
  @Nullable
  public abstract ResultFilter getResultFilter( @Nonnull String name ) throws IOException;

  /**
   * Runs the comparison of the two documents with the runner. The observers get the progress; the result is stored
   * when it is finished.
   *
   * @param runner the runner
   * @return completed with the result when the comparison ends
   * @throws IOException if the documents can not be read
   */
  @Nonnull
  public abstract CompletableFuture<ResultModel> comparePersistence( @Nonnull CompareRunner runner ) throws IOException;

  /**
   * Cancels a running comparison.
   *
   * @param session the session that cancels, null for the system
   * @param passive true if it is not canceled by an action of a user
   */
  public abstract void cancel( @Nullable UserSession session, boolean passive );

  /**
   * Runs an action with the result once the comparison is finished.
   *
   * @param action the action, gets null if there is no result
   * @param async true to return at once and run the action later
   * @throws IOException if the result can not be read
   */
  public abstract void execute( @Nonnull Consumer<ResultModel> action, boolean async ) throws IOException;

  /**
   * Runs presenters on the finished result.
   *
   * @param settings the settings for the presenters, null for the settings of the result
   * @param presenters the presenters
   * @throws IOException if the result can not be read
   */
  public abstract void executeImmediatelyPresenters( @Nullable Settings settings, @Nonnull BasePresenter... presenters ) throws IOException;

  /**
   * Registers an observer.
   *
   * @param observer the observer
   */
  public abstract void addObserver( @Nonnull PersistenceObserver observer );

  /**
   * Removes an observer.
   *
   * @param observer the observer
   */
  public abstract void removeObserver( @Nonnull PersistenceObserver observer );

  /**
   * Returns the registered observers.
   *
   * @return a copy of the observers
   */
  @Nonnull
  public abstract List<PersistenceObserver> getObservers();

  /**
   * Notes the access of a user: active and idle users are viewers, a disconnected one leaves. The observers get
   * {@link PersistenceObserver.EventType#VIEWERS_CHANGED} when the viewers change.
   *
   * @param session the session of the user
   * @param state the state, null for active
   * @throws IOException if the state can not be stored
   */
  public abstract void notifyUserAccess( @Nonnull UserSession session, @Nullable UserState state ) throws IOException;

  /**
   * Returns the sessions that view the comparison.
   *
   * @return the sessions
   */
  @Nonnull
  public abstract List<UserSession> getViewers();

  /**
   * Returns the size of the stored comparison: documents, result and previews.
   *
   * @return the size in bytes
   */
  public abstract long getTotalSize();

  /**
   * Renders a page of a document of the result.
   *
   * @param pageIndex the page
   * @param first true for the first document
   * @param scale the scale, 1 for 72 dpi
   * @return the image or null if there is no such page
   * @throws IOException if the result can not be read
   */
  @Nullable
  public abstract BufferedImage getPageImage( int pageIndex, boolean first, double scale ) throws IOException;

  /**
   * Renders a page of a document of the result as image data.
   *
   * @param pageIndex the page
   * @param first true for the first document
   * @param scale the scale, 1 for 72 dpi
   * @param annotations true to paint the annotations
   * @return the data or null if there is no such page
   * @throws IOException if the result can not be read
   */
  @Nullable
  public abstract PageGraphicsData getPageGraphicsData( int pageIndex, boolean first, int scale, boolean annotations ) throws IOException;

  /**
   * Blocks or allows the rendering of page images on this server for a document.
   *
   * @param blocked true to block
   * @param first true for the first document
   */
  public abstract void setLocalRenderingBlocked( boolean blocked, boolean first );

  /**
   * Returns words of the result that start with a text.
   *
   * @param text the start of the words
   * @return the words
   */
  @Nonnull
  public abstract List<SuggestedValue> getSuggestedValues( @Nonnull String text );

  /**
   * Searches a phrase in the texts of the result and completes the future with the found chunks.
   *
   * @param phrase the phrase
   * @param result the future to complete
   */
  public abstract void searchText( @Nonnull String phrase, @Nonnull CompletableFuture<List<SearchResultChunk>> result );
}
