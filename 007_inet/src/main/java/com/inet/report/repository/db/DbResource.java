/*
 * Stores one named resource as a row of TBLRESOURCE, found by folder id and UTF-8 encoded name,
 * and keeps its tags in TBLTAG. The row id is looked up from name and folder at construction and
 * again on every exists() call, and the value -1 means no row. Content and timestamps are read by
 * loadData and cached in fields, and reading content loads them again while they are missing.
 * Writing content either inserts a new row with an id one above the current maximum or updates the
 * existing row. Every statement runs while holding a lock on the shared DatabaseConnection, and
 * SQL errors are logged rather than thrown.
 */
package com.inet.report.repository.db;

import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.Resource2;
import com.inet.report.repository.i18n.RepositoryMessages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Resource implementation which saves the data to a database.
 */
public class DbResource implements Resource2
{

  /**
   * Database row id, or -1 while no row with this name exists in the folder; the constructor and
   * exists() refresh it from the database, and a successful delete() resets it.
   */
  private int resourceId = -1;

  private final DatabaseConnection source;

  /**
   * Creation time in epoch milliseconds; it stays 0 until loaded or first saved, and saveData only
   * fills it while it is still 0.
   */
  private long created;

  private long lastModified;

  /**
   * Cached content bytes; while null, openStream and getSize first try to load them from the
   * database.
   */
  private byte[] data;

  private final int folderId;

  private final URI uri;

  /**
   * Not final because rename changes it; every lookup by name uses the current value.
   */
  private String name;

  /**
   * Create a new instance of {@link DbResource}.
   *
   * @param source db connection
   * @param folderId the folder id
   * @param uri the resource location
   * @param name resource name without path
   */
  public DbResource( DatabaseConnection source, int folderId, URI uri, String name )
  {
    this.source = source;
    this.folderId = folderId;
    this.uri = uri;
    this.name = name;

    // The id must be resolved before loadData, because the load queries by resourceId; for a
    // resource with no row the id stays -1.
    try
    {
      resolveId();
      loadData();
    }
    catch ( AccessDeniedException e )
    {
      // the resource stays unresolved
    }
  }

  @Override
  public boolean exists()
  {
    // Re-queries by name and folder on each call, so a row created or deleted through another
    // instance is seen here as well.
    resolveId();
    return resourceId != -1;
  }

  @Override
  public void setLastModified( long lastModified )
  {
    this.lastModified = lastModified;
    if( exists() )
    {
      PreparedStatement stmt = null;
      try
      {
        synchronized( source )
        {
          stmt = source.getConnection().prepareStatement(
              "UPDATE TBLRESOURCE SET LASTMODIFIED=? WHERE RESOURCEID=?" );
          // A value of 0 writes the current time to the database while the field itself stays 0,
          // so getLastModified still returns 0 afterwards.
          stmt.setTimestamp( 1, this.lastModified == 0 ? new Timestamp( new Date().getTime() )
              : new Timestamp( this.lastModified ) );
          stmt.setInt( 2, resourceId );
          stmt.executeUpdate();
        }
      }
      catch( SQLException e )
      {
        RepositoryServerPlugin.LOGGER.error( e );
      }
      finally
      {
        if( stmt != null )
        {
          try
          {
            stmt.close();
          }
          catch( SQLException e )
          {
            RepositoryServerPlugin.LOGGER.error( e );
          }
        }
      }
    }
  }

  @Override
  public long getLastModified()
  {
    return lastModified;
  }

  @Override
  public long getCreated()
  {
    return created;
  }

  @Override
  public boolean rename( String newName )
  {
    boolean returnBool = false;
    String oldName = getName();
    // For a resource with no row, only the in-memory name changes and true is returned; a later
    // setContent then inserts the row under the new name.
    if( exists() )
    {
      // Renaming onto a name that findId already finds in the same folder is rejected before any
      // update runs.
      if( hasName( newName ) )
      {
        throw new IllegalArgumentException( RepositoryMessages.getMsg( "error.IAE.rpt.rename.exist", newName ) );
      }
      PreparedStatement stmt = null;
      try
      {
        synchronized( source )
        {
          stmt = source.getConnection().prepareStatement(
              "UPDATE TBLRESOURCE SET NAME=? WHERE RESOURCEID=?" );
          stmt.setBytes( 1, toBytes( newName ) );
          stmt.setInt( 2, resourceId );
          returnBool = stmt.executeUpdate() > 0;
        }
      }
      catch( SQLException e )
      {
        RepositoryServerPlugin.LOGGER.error( e );
      }
      finally
      {
        if( stmt != null )
        {
          try
          {
            stmt.close();
          }
          catch( SQLException e )
          {
            RepositoryServerPlugin.LOGGER.error( e );
          }
        }
      }
      if( !returnBool )
      {
        RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMsg( "error.cclog.rpt.rename.failed", oldName, newName ) );
        return false;
      }
    }
    // Reached both after a successful update and when no row exists.
    this.name = newName;
    return true;
  }

  @Override
  public boolean delete()
  {
    // Uses the cached id without re-resolving, so a resource whose id is -1 is reported as failed.
    if( resourceId == -1 )
    {
      RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMsg( "error.cclog.rpt.delete.failed" ) );
      return false;
    }
    // Tags are removed first, while resourceId still points at the row; once it is set to -1
    // below, setTags would do nothing.
    setTags(null);
    boolean returnBool = true;
    PreparedStatement stmt = null;
    try
    {
      synchronized( source )
      {
        stmt = source.getConnection().prepareStatement(
            "DELETE FROM TBLRESOURCE WHERE RESOURCEID=?" );
        stmt.setInt( 1, resourceId );
        if( stmt.executeUpdate() == 0 )
        {
          RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMsg("error.cclog.rpt.delete.resource", getName()) );
          returnBool = false;
        }
        else
        {
          // Marks the instance as having no row, so a later setContent inserts a fresh one.
          resourceId = -1;
        }
      }
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
      returnBool = false;
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
    return returnBool;
  }

  /**
   * Called by setContent; it caches the bytes and stamps lastModified with the current time before
   * writing, so both fields change even when the write fails.
   */
  private boolean saveData( byte[] bytes )
  {
    if( bytes == null )
    {
      throw new IllegalArgumentException( RepositoryMessages.getMsg( "error.IAE.send" ) );
    }
    this.data = bytes;
    lastModified = new Date().getTime();
    PreparedStatement stmt = null;
    try
    {
      synchronized( source )
      {
        if( resourceId == -1 )
        {
          // Runs inside the lock, so two instances sharing this connection cannot read the same
          // maximum at the same time and pick the same id.
          resourceId = nextResourceId();
          stmt = source.getConnection().prepareStatement(
              "INSERT INTO TBLRESOURCE (RESOURCEID, FOLDERID, NAME, DATA,  FILESIZE,  CREATED,  LASTMODIFIED ) VALUES (?,?,?,?,?,?,?)" );
        }
        else
        {
          stmt = source.getConnection().prepareStatement(
              "UPDATE TBLRESOURCE SET RESOURCEID=?, FOLDERID=?, NAME=?, DATA=?,  FILESIZE=?,  CREATED=?,  LASTMODIFIED=? WHERE RESOURCEID=?" );
          // Parameter 8 selects the row, while parameter 1 writes the same id back, so both
          // branches share the bindings below.
          stmt.setInt( 8, resourceId );
        }
        stmt.setInt( 1, resourceId );
        stmt.setInt( 2, folderId );
        stmt.setBytes( 3, toBytes( getName() ) );
        stmt.setBytes( 4, bytes );
        // getSize reads the data field assigned above, so no database load happens here; for
        // example 1024 content bytes are stored as FILESIZE 1024.
        stmt.setLong( 5, getSize() );
        if( created == 0 )
        {
          created = new Date().getTime();
        }
        if( lastModified == 0 )
        {
          lastModified = new Date().getTime();
        }
        stmt.setTimestamp( 6, new Timestamp( created ) );
        stmt.setTimestamp( 7, new Timestamp( lastModified ) );
        if( stmt.executeUpdate() == 0 )
        {
          return false;
        }
      }
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
      // Re-reads the id from the database, so an id taken from nextResourceId for an insert that
      // failed becomes -1 again when no row exists.
      resolveId();
      return false;
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
    // Success is judged by looking the row up again by name and folder.
    return exists();
  }

  @Override
  public boolean setContent( InputStream inputStream ) throws IOException
  {
    if( inputStream == null )
    {
      throw new IllegalArgumentException( RepositoryMessages.getMsg( "error.IAE.send" ) );
    }
    byte[] byteArray = IOFunctions.readBytes( inputStream );
    return saveData( byteArray );
  }

  @Override
  public InputStream openStream()
  {
    if( data == null )
    {
      loadData();
    }
    return data != null ? new ByteArrayInputStream( data ) : null;
  }

  @Override
  public boolean setTags( List<String> tags )
  {
    // A resource without a row has no tags to change, so this reports success without touching
    // TBLTAG.
    if( resourceId == -1 )
    {
      return true;
    }
    PreparedStatement stmt = null;
    try
    {
      synchronized( source )
      {
        // Existing tags are deleted first, so the list replaces rather than extends them, and null
        // just removes all of them.
        stmt = source.prepareStatement( "DELETE FROM TBLTAG WHERE RESOURCEID=?" );
        stmt.setInt( 1, resourceId );
        stmt.executeUpdate();
      }
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
    if( tags != null )
    {
      try
      {
        synchronized( source )
        {
          stmt = source.prepareStatement( "INSERT INTO TBLTAG (RESOURCEID, TAG) VALUES (?,?)" );
          // The id is bound once and kept, while only the tag parameter changes before each
          // executeUpdate.
          stmt.setInt( 1, resourceId );
          for( String tag : tags )
          {
            // Tags are stored trimmed and lower-cased, so " Sales " is written as "sales", and
            // getTags returns that form.
            stmt.setBytes( 2, toBytes( tag.trim().toLowerCase() ) );
            stmt.executeUpdate();
          }
        }
      }
      catch( SQLException e )
      {
        RepositoryServerPlugin.LOGGER.error( e );
      }
      finally
      {
        if( stmt != null )
        {
          try
          {
            stmt.close();
          }
          catch( SQLException e )
          {
            RepositoryServerPlugin.LOGGER.error( e );
          }
        }
      }
    }
    // The result is true even when a statement above failed, since SQL errors are only logged.
    return true;
  }

  @Override
  public List<String> getTags()
  {
    List<String> tags = new ArrayList<String>();
    PreparedStatement stmt = null;
    try
    {
      synchronized( source )
      {
        stmt = source.prepareStatement( "SELECT TAG FROM TBLTAG WHERE RESOURCEID = ?" );
        stmt.setInt( 1, resourceId );
        ResultSet rs = stmt.executeQuery();
        while( rs.next() )
        {
          tags.add( fromBytes( rs.getBytes( "TAG" ) ) );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
    return tags;
  }

  @Override
  public long getSize()
  {
    if( data == null )
    {
      loadData();
    }
    // A resource with no row or no stored data reports size 0.
    return data != null ? data.length : 0;
  }

  private int nextResourceId()
  {
    int result = -2;
    Statement stmt = null;
    try
    {
      stmt = source.createStatement();
      ResultSet rs = stmt.executeQuery( "SELECT MAX(RESOURCEID) as MAXID FROM TBLRESOURCE" );
      while( rs.next() )
      {
        // For an empty table MAX yields SQL NULL, which getInt reads as 0, so the first id becomes
        // 1; a maximum of 41 gives 42.
        result = rs.getInt( "MAXID" );
      }
      rs.close();
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
    return result + 1;
  }

  /**
   * Copies timestamps and content of the row with the current resourceId into the fields; if no
   * row matches, the fields keep their previous values.
   */
  @SuppressWarnings("resource")
  private void loadData()
  {
    PreparedStatement stmt = null;
    try
    {
      synchronized( source )
      {
        stmt = source.prepareStatement( "SELECT * FROM TBLRESOURCE WHERE RESOURCEID = ?" );
        stmt.setInt( 1, resourceId );
        ResultSet rs = stmt.executeQuery();
        while( rs.next() )
        {
          lastModified = rs.getTimestamp( "LASTMODIFIED" ).getTime();
          created = rs.getTimestamp( "CREATED" ).getTime();
          data = rs.getBytes( "DATA" );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
  }

  private int findId( String name, int folderId )
  {
    PreparedStatement stmt = null;
    int result = -1;
    try
    {
      synchronized( source )
      {
        // The name is compared as UTF-8 bytes, the same encoding saveData and rename use when
        // writing it.
        stmt = source.prepareStatement( "SELECT RESOURCEID FROM TBLRESOURCE WHERE FOLDERID = ? AND NAME = ?" );
        stmt.setInt( 1, folderId );
        stmt.setBytes( 2, toBytes( name ) );
        ResultSet rs = stmt.executeQuery();
        while( rs.next() )
        {
          // If several rows match, the last one read is returned; with none, the result stays -1.
          result = rs.getInt( "RESOURCEID" );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
    }
    finally
    {
      if( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          RepositoryServerPlugin.LOGGER.error( e );
        }
      }
    }
    return result;
  }

  private void resolveId()
  {
    resourceId = findId( getName(), folderId );
  }

  /**
   * Checks if the name exists in combination with the folderId already in the database.
   *
   * @param name the name
   * @return true if the resource exists.
   */
  private boolean hasName( String name )
  {
    return findId( name, folderId ) != -1;
  }

  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Converts a {@link String} to a byte array
   * <p>
   * Note: Using UTF-8 encoding to allow for all characters
   *
   * @param str The String
   * @return A byte array containing the string. Maybe {@code null} if the given string is {@code null}.
   */
  public static byte[] toBytes( @Nullable String str )
  {
    // Names and tags pass through this method and fromBytes, so both must use the same charset;
    // "ä", for example, becomes two bytes.
    return str == null ? null : str.getBytes( StandardCharsets.UTF_8 );
  }

  /**
   * Converts a byte array to a {@link String}
   * <p>
   * Note: Using UTF-8 encoding to allow for all characters
   *
   * @param bytes A string stored in a byte array
   * @return The String decoded using UTF-8. May be {@code null} if the bytes array is {@code null}.
   */
  public static String fromBytes( byte[] bytes )
  {
    return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
  }
}
