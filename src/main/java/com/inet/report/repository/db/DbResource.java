/*
 * Stores one named resource as a row in TBLRESOURCE and its tags as rows in TBLTAG, both keyed by
 * an integer resource id. The id is not kept as a fixed identity: refreshId finds it again by
 * folder id plus the UTF-8 bytes of the name, and exists, rename and setLastModified repeat that
 * lookup before they act. Content bytes and the creation and modification times are cached in
 * fields; load fills them and saveData replaces them, while getSize and getInputStream load lazily
 * whenever data is null. Most database steps hold the lock on the shared DbConnection object, and
 * a SQLException is logged rather than thrown, so callers see false, -1, an empty list or
 * unchanged state instead.
 */
package com.inet.report.repository.db;

import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.CCResourceImpl;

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

public class DbResource implements CCResourceImpl
{

    /**
     * -1 means no matching row. delete, setTags, getTags and load read this cached value without
     * looking it up again, so it only changes through refreshId, saveData or delete.
     */
    private int resourceId = -1;

    private final DbConnection connection;

    /**
     * Milliseconds since the epoch, taken from the CREATED column. It is 0 until a load or save,
     * and saveData treats 0 as meaning the current time.
     */
    private long created;

    private long lastModified;

    /**
     * Cached content. Null means it has not been loaded or no row was found, and getSize and
     * getInputStream then query again.
     */
    private byte[] data;

    private final int folderId;

    private final URI uri;

    /**
     * Not final because rename replaces it. Together with folderId it is the key used to find the
     * row.
     */
    private String name;

    /**
     * Constructs new instance of DBResource
     *
     * @param connection DB connection
     * @param folderId folder id
     * @param uri URI
     * @param name name
     */
    public DbResource( DbConnection connection, int folderId, URI uri, String name )
    {
        this.connection = connection;
        this.folderId = folderId;
        this.uri = uri;
        this.name = name;

        // An AccessDeniedException from the lookup or load is only logged, so the instance is
        // still built, possibly with resourceId -1 and no data.
        try
        {
            refreshId();
            load();
        }
        catch( AccessDeniedException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
    }


    @Override
    public boolean exists()
    {
        // Each call runs a query and overwrites resourceId with the current match for this name
        // and folder.
        refreshId();
        return resourceId != -1;
    }

    @Override
    public void setLastModified( long lastModifiedTime )
    {
        // The field is set before the existence check, so a resource without a row still keeps the
        // value in memory.
        this.lastModified = lastModifiedTime;
        if( !exists() )
        {
            return;
        }
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                stm = connection.getConnection().prepareStatement( "UPDATE TBLRESOURCE SET LASTMODIFIED=? WHERE RESOURCEID=?" );
                // A value of 0 stands for the current time. The row then gets the current time
                // while the field stays 0.
                stm.setTimestamp( 1, lastModified == 0 ? new Timestamp( new Date().getTime() ) : new Timestamp( lastModified ) );
                stm.setInt( 2, resourceId );
                stm.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }

    }

    @Override
    public long getLastModified()
    {
        // Returns the cached value without reloading, so a change made to the row elsewhere is not
        // seen here.
        return lastModified;
    }



    @Override
    public long getCreationTime()
    {
        return created;
    }


    @Override
    public boolean rename( String newName )
    {
        // Captured here so the failure log can show both names.
        String oldName = getName();
        // Without a row, only the in-memory name changes and true is returned, so a later save
        // inserts the row under the new name.
        if( exists() )
        {
            boolean ok = false;
            PreparedStatement stm = null;
            try
            {
                synchronized( connection )
                {
                    // The check runs inside the same lock as the update. Renaming to the current
                    // name also throws, because the resource's own row matches; the
                    // IllegalArgumentException is not caught here.
                    if( nameExists( newName ) )
                    {
                        throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                                "error.IAE.rpt.rename.exist", newName ) );
                    }
                    stm = connection.getConnection().prepareStatement( "UPDATE TBLRESOURCE SET NAME=? WHERE RESOURCEID=?" );
                    // Written as UTF-8 bytes, the same encoding findResourceId compares against.
                    stm.setBytes( 1, toBytes( newName ) );
                    stm.setInt( 2, resourceId );
                    if( stm.executeUpdate() > 0 )
                    {
                        ok = true;
                    }
                }
            }
            catch( SQLException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
            finally
            {
                if( stm != null )
                {
                    try
                    {
                        stm.close();
                    }
                    catch( SQLException e )
                    {
                        RepositoryServerPlugin.LOGGER.error( e );
                    }
                }
            }
            if( !ok )
            {
                RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                        "error.cclog.rpt.rename.failed", oldName, newName ) );
                return false;
            }

        }
        // the name is used to look up the resource, so it has to be updated
        this.name = newName;
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        // Uses the cached id without a lookup, so a resource already deleted, or never found, is
        // reported as a failure here.
        if( resourceId == -1 )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.rpt.delete.failed" ) );
            return false;
        }
        // Passing null makes setTags only delete the tag rows. They are removed before the
        // resource row, and stay removed even if the row delete below returns false.
        setTags( null ); // delete tags
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                stm = connection.getConnection().prepareStatement( "DELETE FROM TBLRESOURCE WHERE RESOURCEID=?" );
                stm.setInt( 1, resourceId );
                if( stm.executeUpdate() == 0 )
                {
                    RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                            "error.cclog.rpt.delete.resource", getName() ) );
                    return false;
                }
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
            return false;
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        // Marks the instance as having no row, so a later saveData inserts it again under a new
        // id.
        resourceId = -1;
        return true;
    }

    /**
     * Saves file in DB
     *
     * @param bytes the data to store
     * @return whether the resource exists after saving
     */
    private boolean saveData( byte[] bytes )
    {
        // Only null is rejected. An empty array is stored, with size 0.
        if( bytes == null )
        {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                    "error.IAE.send" ) );
        }
        this.data = bytes;
        // Every save stamps the current time, replacing any value set earlier through
        // setLastModified.
        this.lastModified = new Date().getTime();
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                if( resourceId == -1 )
                {
                    // nextId returns MAX(RESOURCEID)+1. For example, a highest id of 41 gives 42;
                    // an empty table makes MAX return SQL NULL, which getInt reads as 0, giving 1.
                    resourceId = nextId();

                    stm = connection.getConnection().prepareStatement(
                            "INSERT INTO TBLRESOURCE (RESOURCEID, FOLDERID, NAME, DATA,  FILESIZE,  CREATED,  LASTMODIFIED ) VALUES (?,?,?,?,?,?,?)" );
                }
                else
                {
                    stm = connection
                            .getConnection()
                            .prepareStatement(
                                    "UPDATE TBLRESOURCE SET RESOURCEID=?, FOLDERID=?, NAME=?, DATA=?,  FILESIZE=?,  CREATED=?,  LASTMODIFIED=? WHERE RESOURCEID=?" );
                    // Parameter 8 is the id in the WHERE clause; parameter 1 writes the same id
                    // back.
                    stm.setInt( 8, resourceId );
                }
                stm.setInt( 1, resourceId );
                stm.setInt( 2, folderId );
                stm.setBytes( 3, toBytes( getName() ) );
                stm.setBytes( 4, bytes );
                // data was just set to bytes, so getSize returns bytes.length without triggering a
                // load.
                stm.setLong( 5, getSize() );
                // On an update of a loaded resource, created keeps the original creation time;
                // only an unset value gets the current time.
                if( created == 0 )
                {
                    created = new Date().getTime();
                }
                if( lastModified == 0 )
                {
                    lastModified = new Date().getTime();
                }
                stm.setTimestamp( 6, new Timestamp( created ) );
                stm.setTimestamp( 7, new Timestamp( lastModified ) );


                // No row changed, so false is returned without a new lookup.
                if( stm.executeUpdate() == 0 )
                {
                    return false;
                }

            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
            // After a failed insert, resourceId may hold the id taken from nextId. The lookup by
            // name resets it to whatever row really exists, or -1.
            refreshId();
            return false;
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        // The result comes from a fresh lookup by name, not from the update count.
        return exists();


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean save( InputStream dataStream ) throws IOException
    {
        if( dataStream == null )
        {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                    "error.IAE.send" ) );
        }
        // The whole stream is read into memory before anything is written.
        return saveData( IOFunctions.readBytes( dataStream ) );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream()
    {
        if( data == null )
        {
            // load reads nothing while resourceId is -1, so data stays null and the method returns
            // null.
            load();
        }
        return data != null ? new ByteArrayInputStream( data ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTags( List<String> tags )
    {
        // Without a row there are no tags to replace, and this counts as success.
        if( resourceId == -1 )
        {
            return true;
        }
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                // All old tags are deleted first, so the given list replaces the stored set rather
                // than adding to it; null leaves none.
                stm = connection.prepareStatement( "DELETE FROM TBLTAG WHERE RESOURCEID=?" );
                stm.setInt( 1, resourceId );
                stm.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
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
                synchronized( connection )
                {
                    stm = connection.prepareStatement( "INSERT INTO TBLTAG (RESOURCEID, TAG) VALUES (?,?)" );
                    stm.setInt( 1, resourceId );
                    // One prepared statement is reused for every tag. A failure stops the loop,
                    // and the tags inserted before it remain.
                    for( String tag : tags )
                    {
                        // Tags are normalised before storing, so " Sales " is stored as "sales".
                        stm.setBytes( 2, toBytes( tag.trim().toLowerCase() ) );
                        stm.executeUpdate();
                    }
                }
            }
            catch( SQLException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
            finally
            {
                if( stm != null )
                {
                    try
                    {
                        stm.close();
                    }
                    catch( SQLException e )
                    {
                        RepositoryServerPlugin.LOGGER.error( e );
                    }
                }
            }
        }
        // True even when SQL errors were logged above.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTags()
    {
        // Stays empty when resourceId is -1, when no tags exist, or when the query fails.
        List<String> list = new ArrayList<String>();
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                stm = connection.prepareStatement( "SELECT TAG FROM TBLTAG WHERE RESOURCEID = ?" );
                stm.setInt( 1, resourceId );
                ResultSet rs = stm.executeQuery();
                while( rs.next() )
                {
                    list.add( fromBytes( rs.getBytes( "TAG" ) ) );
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
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        if( data == null )
        {
            load();
        }
        // Returns 0 when no row could be loaded.
        return data != null ? data.length : 0;
    }



    /**
     * Gets next id
     *
     * @return next id
     */
    private int nextId()
    {
        // Starting at -2 means a failed query gives -2 + 1 = -1, the same value used for "no row".
        int id = -2;
        Statement stm = null;
        try
        {
            // This method takes no lock itself. saveData calls it from inside its synchronized
            // block.
            stm = connection.createStatement();
            ResultSet rs = stm.executeQuery( "SELECT MAX(RESOURCEID) as MAXID FROM TBLRESOURCE" );
            while( rs.next() )
            {
                id = rs.getInt( "MAXID" );
            }
            rs.close();
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        return id + 1;

    }

    /**
     * loads the resource from repository
     */
    private void load()
    {
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                // With no row found, nothing is read and the cached fields keep their values.
                if( resourceId != -1 )
                {
                    stm = connection.prepareStatement( "SELECT * FROM TBLRESOURCE WHERE RESOURCEID = ?" );
                    stm.setInt( 1, resourceId );
                    ResultSet rs = stm.executeQuery();
                    if( rs.next() )
                    {
                        lastModified = rs.getTimestamp( "LASTMODIFIED" ).getTime();
                        created = rs.getTimestamp( "CREATED" ).getTime();
                        // Replaces the cached content with the stored bytes.
                        data = rs.getBytes( "DATA" );
                    }
                    rs.close();
                }
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * finds the resource in db
     *
     * @param resourcename the name of the searched document
     * @param folder the folderId
     * @return the resourceId
     */
    private int findResourceId( String resourcename, int folder )
    {
        // Only the first matching row is used. The method returns -1 when there is no match or the
        // query fails.
        int id = -1;
        PreparedStatement stm = null;
        try
        {
            synchronized( connection )
            {
                stm = connection.prepareStatement( "SELECT RESOURCEID FROM TBLRESOURCE WHERE FOLDERID = ? AND NAME = ?" );
                stm.setInt( 1, folder );
                // The name is compared as UTF-8 bytes, matching how toBytes stores it.
                stm.setBytes( 2, toBytes( resourcename ) );
                ResultSet rs = stm.executeQuery();
                if( rs.next() )
                {
                    id = rs.getInt( "RESOURCEID" );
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
            if( stm != null )
            {
                try
                {
                    stm.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        return id;
    }

    /**
     * looks up the resourceId
     */
    private void refreshId()
    {
        // Uses the current name field, so after a rename the lookup follows the new name.
        resourceId = findResourceId( getName(), folderId );
    }

    /**
     * returns the existence of a document with same name
     *
     * @param name the name to check
     * @return true if a document with this name exists in the folder
     */
    private boolean nameExists( String name )
    {
        return findResourceId( name, folderId ) != -1;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Encodes as UTF-8. A null string becomes null, which stays SQL NULL when bound.
     */
    public static byte[] toBytes( @Nullable String str )
    {
        return str == null ? null : str.getBytes( StandardCharsets.UTF_8 );
    }

    public static String fromBytes( byte[] bytes )
    {
        // The inverse of toBytes: UTF-8 bytes back to text, with null mapped to null.
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }
}
