package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.results.ResultModel;
import com.inet.usersandgroups.api.ui.Type;

import java.io.IOException;
import java.util.Objects;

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
}
