package com.inet.report.repository.db;

import com.bradmcevoy.http.Utils;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionException;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportLocationChecker;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.FolderEvent;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.ResourceEvent;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.DatabaseFolderPermissions;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseFolder represents a folder of a database repository.
 */

public class DbFolder implements Folder
{

  /**
   * Flag for listing resources without checking their access.
   */
  public static final int TYPE_EXISTS = 1024;

  /** the name of the folder database table */
  protected static final String TABLE_FOLDER = "TBLFOLDER";

  /** the parent folder id column name */
  protected static final String COLUMN_PARENTID = "PARENTID";

  /** the folder id column name */
  protected static final String COLUMN_FOLDERID = "FOLDERID";

  /** the folder name column name */
  protected static final String COLUMN_NAME = "NAME";

  /** the name of the permission database table */
  protected static final String TABLE_PERMISSION = "TBLPERMISSION";

  /** Query for finding all child folders. */
  private final static String SQL_GET_ALL_CHILD_FOLDER_IDS = "SELECT " + COLUMN_FOLDERID + ", " + COLUMN_NAME + " FROM " + TABLE_FOLDER + " WHERE " + COLUMN_PARENTID + " = ? ORDER BY "
                                                                       + COLUMN_NAME;

  /**
   * Query for finding a child folder with a name specified as a parameter.
   */
  private final static String SQL_GET_A_CHILD_BY_NAME = "SELECT " + COLUMN_FOLDERID + " FROM " + TABLE_FOLDER + " WHERE " + COLUMN_PARENTID + " = ? AND " + COLUMN_NAME + " = ?";

  /**
   * Query for finding all report names.
   */
  private final static String SQL_GET_ALL_RESOURCENAMES = "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?";

  /**
   * Query for finding all data of a folder
   */
  private final static String SQL_GET_ALL_DATA = "SELECT * FROM " + TABLE_FOLDER + " WHERE " + COLUMN_PARENTID + " = ? AND " + COLUMN_NAME + " = ?";

  /**
   * Query for finding the maximum folder id
   */
  private final static String SQL_GET_NEXT_FOLDERID = "SELECT MAX(" + COLUMN_FOLDERID + ") as MAXID FROM " + TABLE_FOLDER;

  /**
   * Query for finding a folder id.
   */
  private final static String SQL_GET_FOLDERID = "SELECT " + COLUMN_FOLDERID + " FROM " + TABLE_FOLDER + " WHERE " + COLUMN_PARENTID + " = ? AND " + COLUMN_NAME + " = ?";

  /**
   * Query for inserting a folder into the database.
   */
  protected final static String SQL_INSERT_INTO_TABLE_FOLDER = "INSERT INTO " + TABLE_FOLDER + "(" + COLUMN_FOLDERID + "," + COLUMN_PARENTID + "," + COLUMN_NAME + ") VALUES (?,?,?)";

  /**
   * Query for deleting a folder.
   */
  private final static String SQL_DELETE_FROM_TABLE_FOLDER = "DELETE FROM " + TABLE_FOLDER + " WHERE " + COLUMN_FOLDERID + " = ?";

  /**
   * Query for renaming a table.
   */
  private final static String SQL_RENAME_TABLE = "UPDATE " + TABLE_FOLDER + " SET " + COLUMN_NAME + "=? WHERE " + COLUMN_FOLDERID + "=?";

  /**
   * Query for deleting a permission
   */
  private final static String SQL_DELETE_FROM_TABLE_PERMISSION = "DELETE FROM " + TABLE_PERMISSION + " WHERE " + COLUMN_FOLDERID + " = ?";

  /**
   * Path separator to use between Folders and Resources in path parameters.
   */
  public static final char PATH_SEPARATOR = '/';

  private RepositoryConnection connection;

  // URI of the folder
  private URI uri;

  private String name = "";

  private final DbFolder parent;

  private PermissionContext permissionContext;

  private FolderPermissions cachedPermission;

  private ResourceListener eventQueue;

  private int folderId = -1;

  /**
   * Creates a new DatabaseFolder object and requests its FolderId from the database if parent is not null.
   *
   * @param connection The RepositoryDatabase with all connection details
   * @param uri The URI of the folder, if this is null for a repository
   * @param parent The parent folder if it exist, if this is null, that means that this folder belong to a repository
   * @param permissionContext the permission context
   */
  private DbFolder( RepositoryConnection connection, URI uri, DbFolder parent, PermissionContext permissionContext )
  {
    this.connection = connection;
    this.uri = uri;
    this.parent = parent;
    this.permissionContext = permissionContext;

    // get the name of the folder
    if( null != uri )
    {
      name = PathUtils.getFileName( uri );
    }
    else
    {
      name = "repository";
      try
      {
        // An empty URI stands in for the repository root, so that path building in child lookups
        // starts from "".
        this.uri = new URI( "" );
      }
      catch( URISyntaxException e )
      {
        BaseUtils.printStackTrace( e );
      }
    }

    // on the repository level the folder id is loaded from the database,
    // for all other folders the next free folder id is requested from the database.
    if( parent == null )
    {
      // A root folder is assumed to be stored already, so its id is read. A child gets a fresh id
      // from MAX plus one, and no row is written here.
      loadFolderId();
    }
    else
    {
      // Callers that load an existing child overwrite this id afterwards, so for them the query
      // result is discarded.
      folderId = nextFolderId();
    }
  }

  /**
   * Requests the FolderId of the current folder from the database and initializes folderId.
   */
  protected void loadFolderId()
  {
    // Reset so that a name with no matching row leaves the id at -1, which exists() reports as
    // "not stored".
    folderId = -1;
    PreparedStatement preparedStatement = null;
    try
    {
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_GET_ALL_DATA);
        // The root is stored with parent id 0, so a folder without a parent is looked up under 0.
        preparedStatement.setInt( 1, parent == null ? 0 : parent.folderId );
        // Names are stored as UTF-8 bytes, so the lookup has to bind the same byte form for the
        // match to work.
        preparedStatement.setBytes( 2, BaseUtils.toUtf8Bytes( name ) );
        ResultSet rs = preparedStatement.executeQuery();

        // If several rows match the parent id and name, the last row read wins.
        while( rs.next() )
        {
          folderId = rs.getInt( COLUMN_FOLDERID );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
        }
      }
      catch( SQLException e )
      {
        BaseUtils.printStackTrace( e );
      }
    }
  }

  /**
   * Retrieves from the database the next available FolderId if a new DatabaseFolder should be created.
   *
   * @return - the FolderId, -1 if failed
   */
  private int nextFolderId()
  {
    // An empty table makes MAX return SQL NULL, which getInt reads as 0, so the first id handed
    // out is 1. The -2 start only stays when no row is read, so the increment gives -1.
    int nextId = -2; // becomes -1 after the increment if no id could be read
    Statement statement = null;
    ResultSet rs = null;

    try
    {
      synchronized( connection)
      {
        statement = connection.createStatement();
        rs = statement.executeQuery( SQL_GET_NEXT_FOLDERID );
        while( rs.next() )
        {
          // get the maximal id from the database
          nextId = rs.getInt( "MAXID" );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      if( statement != null )
      {
        try
        {
          statement.close();
        }
        catch( SQLException e )
        {
          BaseUtils.printStackTrace( e );
        }
      }
    }
    // increase the folder id, so the next folder id is free
    nextId++;

    return nextId;
  }

  /**
   * Creates the FolderId and initializes the database folder.
   *
   * @param connection the repository connection
   * @param uri the URI of the folder
   * @param parent the parent folder or null for the root of a repository
   * @param permissionContext the permission context
   * @param eventQueue the resource listener
   * @return the new folder or null if no connection is given
   */
  public static DbFolder create( RepositoryConnection connection, URI uri, DbFolder parent, PermissionContext permissionContext, ResourceListener eventQueue )
  {
    if( connection == null )
    {
      return null;
    }

    // create the first folder of a repository
    DbFolder newFolder = new DbFolder( connection, uri, parent, permissionContext);
    newFolder.addListener( eventQueue );
    return newFolder;
  }

  /**
   * Creates a child folder with the input name and returns it.
   *
   * @param name The name for the new folder
   * @return The new folder or null if it already exists or could not be created
   */
  public DbFolder getFolder( String name )
  {
    // Mask 6 requires both flags 4 and 2, which this class uses for reading and writing, before a
    // subfolder may be made.
    if( !PathUtils.hasPermission( this, 6 ) )
    {
      throw new AccessDeniedException( Messages.getMsg( "error.ADE.subfolder.nowrite" ) );
    }

    // check the foldername
    DbFolder subfolder = null;
    if( !PathUtils.isValidFileName( name ) )
    {
      throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", name ) );
    }

    // check if the subfolder already exists
    subfolder = createFolder( name );
    if( subfolder != null && subfolder.exists() )
    {
      BaseUtils.error( name + " : " + Messages.getMsg( "error.cclog.folder.exist" ) );
      return null; // do not overwrite the exiting folder

    }

    // the name of the folder can contain special path characters
    String escapedName = Utils.percentEncode( name );

    // create the subfolder
    URI childUri = URI.create( PathUtils.withTrailingSlash( uri.getPath() ) + escapedName );
    subfolder = new DbFolder( connection, childUri, this, permissionContext);
    subfolder.addListener( eventQueue );

    // create the database folder entry
    PreparedStatement preparedStatement = null;
    try
    {
      synchronized( connection)
      {
        // get a new folder id under the same lock as the insert; -1 means the MAX query failed,
        // so no row is inserted with an invalid id.
        int folderId = nextFolderId();
        if( folderId == -1 )
        {
          throw new IllegalStateException( "Could not determine next folderid." );
        }
        subfolder.folderId = folderId;
        preparedStatement = connection.prepareStatement( SQL_INSERT_INTO_TABLE_FOLDER );
        preparedStatement.setInt( 1, folderId );
        // The new row is linked to this folder's id, which makes this folder its parent.
        preparedStatement.setInt( 2, this.folderId );
        preparedStatement.setBytes( 3, BaseUtils.toUtf8Bytes( name ) );
        preparedStatement.executeUpdate();
      }

      // create the permission and copy the permissions from this folder (parent folder)
      FolderPermissions thisPermission = DatabaseFolderPermissions.create( this, getPermissionContext() );
      FolderPermissions permission = DatabaseFolderPermissions.create( subfolder, getPermissionContext() );
      
      // patterns of temporary resources are not copied
      PermissionUrlObject puo = thisPermission.loadPermissions();
      if (puo != null)
      {
        String[] patterns = puo.getPatterns();
        if (patterns !=null)
        {
          for (String pattern : patterns)
          {
            if (pattern.startsWith(".~"))
            {
              puo.removeReportPattern(pattern);
            }
          }
        }
      }
      
      // The permissions are loaded a second time here, so the pattern removal above on puo only
      // carries over if loadPermissions returns the same cached object.
      permission.setCachedPermissions( thisPermission.loadPermissions() );
      permission.save( null );
      subfolder.setPermission( permission );
    }
    catch( SQLException e )
    {
      // The folder row may already be inserted at this point even though null is returned.
      return null; // do not throw exception, only return null if the sql exception exists
    }
    finally
    {
      // close anyway the statement if exists
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
          preparedStatement = null;
        }
      }
      catch( Exception e )
      {
        // do nothing, we are in a finally block
      }
    }
    return subfolder;
  }

  /**
   * Use this methode to copy the resources of the folder and his subfolder from the one location to another.
   *
   * @param otherFolder The other Folder
   * @return false if the folders cannot be copied, else true
   */
  public boolean isSubfolderOf( Folder otherFolder )
  {
    /* 
     * check the folders anyway
     */
    if( PathUtils.canCopy( this, otherFolder ) )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.source" ) );
      return false;
    }

    List<Folder> folderList = getFolders();
    // The cast assumes the target is a DbFolder. canCopyTo checks this later, but the cast comes
    // before that check.
    copyChildren( (DbFolder)otherFolder, folderList );
    try
    {
      // The event queue may be null. The resulting NullPointerException is caught and logged so
      // the copy still reports success.
      getEventQueue().folderChanged( new FolderEvent( otherFolder, 0 ) );
    }
    catch( NullPointerException e )
    {
      BaseUtils.printStackTrace( e );
    }

    return true;
  }

  /**
   * Copies all children to the given destination.
   *
   * @param targetFolder The folder.
   * @param folderList The list of folders to copy
   */
  private void copyChildren( DbFolder targetFolder, List<Folder> folderList )
  {
    if( !canCopyTo( targetFolder ) )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.target" ) );
      return;
    }

    //create subfolders
    for( Folder child : folderList )
    {
      // The grandchildren are read before getFolder creates the target child, so the recursion
      // works from the source list captured at that moment.
      List<Folder> lowerChilds = child.getFolders();
      // getFolder returns null when the target already holds a folder with this name. That subtree
      // is then skipped and only logged, not merged.
      DbFolder newTarget = targetFolder.getFolder( child.getName() );
      if( newTarget != null )
      {
        ( (DbFolder)child ).copyChildren( newTarget, lowerChilds );
      }
      else
      {
        BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.target" ) );

      }
    }

    // now the folder itself and all resource
    copyContents( targetFolder );
  }

  /**
   * Copies the folder itself and the contents of the folder.
   *
   * @param targetFolder The target folder
   */
  private void copyContents( DbFolder targetFolder )
  {
    // Add the folder permissions
    try
    {
      FolderPermissions thisPermission = DatabaseFolderPermissions.create( this, getPermissionContext() );
      // The target's cached permission is set to this folder's permission object before a separate
      // permission for the target is built and saved from it.
      targetFolder.setPermission( thisPermission );
      FolderPermissions permission = DatabaseFolderPermissions.create( targetFolder, getPermissionContext() );
      permission.setCachedPermissions( thisPermission.loadPermissions() );
      permission.save( null );
    }
    catch( Throwable e )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.fail", e.getLocalizedMessage() ) );
    }

    // Create resources
    List<Resource2> resourceList = listResources( 6, false );
    if( resourceList != null )
    {
      for( Resource2 resource : resourceList )
      {
        DbResource tmpResource = (DbResource)resource;
        // getResource returns null if the target already contains a resource with the same name,
        // so a name clash skips that resource.
        Resource2 newResource = targetFolder.getResource( tmpResource.getName() );
        if( newResource == null )
        {
          continue;
        }
        newResource.setData( tmpResource.getData() );
        newResource.setLastModifiedDate( tmpResource.getLastModifiedDate() );
        // The return value of the isValid call is ignored.
        newResource.isValid();
        newResource.setTags( tmpResource.getTags() );
      }
    }
  }

  /**
   * Creates a new Resource with the given resourcename in this folder.
   *
   * @param resourcename The resource name
   * @return The resource or null if it already exists
   */
  public Resource2 getResource( String resourcename )
  {
    if( !exists() )
    {
      throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
    }

    if( permissionContext.isPermissionEnabled() )
    {
      PathUtils.checkAccess( this, resourcename, 2 );
    }

    if( PathUtils.isValidFileName( resourcename ) && BaseResource.resourceFileFilter.accept( new File( resourcename ) ) )
    {
      if( findResource( resourcename ) != null )
      {
        BaseUtils.error( Messages.getMsg( "error.cclog.resource.create", resourcename ) );
        return null;
      }
      return new DbResource( connection, this, resourcename, eventQueue, permissionContext );
    }
    else
    {
      throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", resourcename ) );
    }
  }

  /**
   * Deletes all resources in this folder including all subfolders and their resources,
   * but the content of the folder permission will not be deleted.
   *
   * @return true when all resources could be deleted
   */
  public boolean clear()
  {
    if( !exists() )
    {
      throw new IllegalStateException( Messages.getMsg( "error.ISE.clear.file" ) );
    }
    int i = 0;

    // check permissions
    List<Resource2> resources = listResources( 2, true );
    // Full access means that the list filtered with flag 2 is as long as the unfiltered recursive
    // list.
    if( !hasFullAccess( resources ) )
    {
      throw new AccessDeniedException( Messages.getMsg( "error.ADE.clear.nopermission" ) );
    }

    boolean bAllDeleted = true;
    for( Resource2 resource : resources )
    {
      if( !resource.delete() )
      {
        bAllDeleted = false;
      }
    }

    // Subfolders are deleted only when every resource in this folder and its subfolders was
    // deleted. The folder row of this folder is kept.
    if( bAllDeleted )
    {
      List<Folder> subfolders = getFolders();
      i = 0;
      if( subfolders != null )
      {
        for( i = 0; i < subfolders.size(); i++ )
        {
          Folder sub = subfolders.get( i );
          // The result of each recursive delete is ignored, so the return value only reflects the
          // resource deletions.
          sub.delete( true );
        }
      }
    }
    return bAllDeleted;
  }

  /**
   * Deletes this DatabaseFolder.
   *
   * @return true when deletion succeeded
   * @throws IllegalArgumentException when this folder is the root of its repository
   * @throws AccessDeniedException when resources exist in this folder
   */
  public boolean delete()
  {
    return delete( false );
  }

  /**
   * Deletes this folder if there is no resource in this folder and no folder is in this folder.
   * The parameter recursive to true will delete this all resources and subfolder and check the permission for each resource.
   * Throws an IllegalArgument Exception if the folder is the root and recursive is false.
   *
   * @param recursive - if true, also non-empty folders will be deleted
   * @return true when deletion succeeded
   */
  public boolean delete( boolean recursive )
  {
    // if this folder is the root of a repository, then the repository is removed as well
    boolean deleteRepo = false;
    // The root can only be removed recursively, and doing so unregisters the whole repository from
    // RepositoryManager.
    if( isRoot() )
    {
      if( !recursive )
      {
        throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.delete" ) );
      }
      else
      {
        deleteRepo = true; // use a recursive loop to delete all entries
      }
    }

    // get all resources and, if the permission is enabled, check if they can be deleted
    List<Resource2> resources = null;
    if( permissionContext.isPermissionEnabled() )
    {
      // check permissions
      resources = listResources( 2, true );
      if( !hasFullAccess( resources ) )
      {
        throw new AccessDeniedException( Messages.getMsg( "error.ADE.folder.delete.permission" ) );
      }
    }
    else
    {
      // Without permissions, TYPE_EXISTS lists every resource and skips the access filter.
      resources = listResources( TYPE_EXISTS, true );
    }

    // The list is recursive, so a folder counts as non-empty only through resources. Subfolders
    // that hold no resources do not block a non-recursive delete.
    if( resources.size() != 0 && !recursive )
    {
      throw new AccessDeniedException( Messages.getMsg( "error.ADE.folder.delete" ) );
    }

    if( deleteRepo )
    {
      // now, remove the repository from RepositoryManager
      Repository repo = getRepository();
      RepositoryManager rm = RepositoryManager.getInstance();
      // The repository is unregistered before any row is deleted, so if the deletion below fails
      // it remains unregistered.
      rm.remove( repo.getUri() );
    }

    // folder and all subfolders will be deleted now including the resources
    for( Resource2 resource : resources )
    {
      try
      {
        // Event type 2 is sent for each resource before it is deleted, and a missing queue is
        // logged without stopping the delete.
        getEventQueue().resourceChanged( new ResourceEvent( (BaseResource)resource, 2 ) );
      }
      catch( NullPointerException npe )
      {
        BaseUtils.printStackTrace( npe );
      }
    }
    return deleteRecursive( this );
  }

  /**
   * Deletes all resources and deletes the folder itself.
   *
   * @param folder - the folder to delete
   * @return - true if everything is deleted
   */
  private boolean deleteRecursive( DbFolder folder )
  {

    // delete subfolders and resources
    boolean bDeleted = true;
    for( Folder child : folder.getFolders() )
    {
      // The recursive call comes first so that one failure does not skip the remaining siblings.
      bDeleted = deleteRecursive( (DbFolder)child ) && bDeleted;
    }

    // delete the resources
    for( Resource2 resource : folder.getResources() )
    {
      // Resources come from getResources, which needs flag 4, so unreadable resources are not
      // deleted here but the folder row still is.
      bDeleted = resource.delete() && bDeleted;
    }

    // delete the folder itself
    int folderId = folder.getFolderId();
    PreparedStatement preparedStatement = null;
    try
    {
      // The folder row and its permission rows are deleted under the same lock but not in one
      // transaction, so a failure between the two leaves permission rows behind.
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_DELETE_FROM_TABLE_FOLDER );
        preparedStatement.setInt( 1, folderId );
        preparedStatement.execute();
        preparedStatement.close();

        // delete the permission of the folder from the database
        preparedStatement = connection.prepareStatement( SQL_DELETE_FROM_TABLE_PERMISSION );
        preparedStatement.setInt( 1, folderId );
        preparedStatement.execute();
        preparedStatement.close();
      }
    }
    catch( SQLException e )
    {
      bDeleted = false;
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      if( preparedStatement != null )
      {
        try
        {
          preparedStatement.close();
        }
        catch( SQLException e1 )
        {
          BaseUtils.printStackTrace( e1 );
        }
      }
    }
    return bDeleted;
  }

  /**
   * Deletes the resource with the resourceName (e.g. "report.rpt") in this folder.
   *
   * @param resourceName Name of the resource to delete
   * @return true if the resource was deleted
   */
  public boolean hasFolder( String resourceName )
  {

    if( permissionContext.isPermissionEnabled() )
    {
      PathUtils.checkAccess( this, resourceName, 2 );
    }
    // A DbResource is built from the name without first checking that it exists, and its delete
    // decides the result.
    return ( new DbResource( connection, this, resourceName, eventQueue, permissionContext ) ).delete();
  }

  /**
   * Checks whether the given folder has the same path as this folder.
   *
   * @param destination The other folder
   * @return true if both paths are equal
   */
  public boolean moveTo( Folder destination )
  {
    URI thisUri = getUri();
    String thisPath = thisUri == null ? null : thisUri.getPath();
    URI destUri = destination.getUri();
    String destPath = destUri == null ? null : destUri.getPath();
    // Null URIs are passed through unchanged, so comparing them is left to isSamePath.
    return PathUtils.isSamePath( thisPath, destPath );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof Folder )
    {
      // Any Folder whose URI path matches counts as equal, whatever its class. hashCode uses the
      // full URI instead, which can differ for paths that are equal.
      return moveTo( (Folder)obj );
    }
    return super.equals( obj );
  }

  @Override
  public int hashCode()
  {
    return uri.hashCode();
  }

  /**
   * Determines if a Folder exists. A DatabaseFolder may exists in memory only or already in persistent storage. This method shows you whether this Folder is already in persistent storage.
   *
   * @return true if the Folder represented by this abstract pathname already exists, else false
   */
  public boolean exists()
  {
    // Every call hits the database and overwrites folderId, so a row that has vanished resets the
    // id to -1 for all later operations.
    loadFolderId();
    // check if the folder exist, then the folder exists.
    return folderId != -1;
  }

  /**
   * Gets the repository with the pathname way into the folder.
   *
   * @return repository or null, if n/a
   */
  public Repository getRepository()
  {
    // get the registered repositories
    for( Repository repo : RepositoryManager.getInstance().getRepositories() )
    {
      // check every repository
      if( repo.removeFolder( this ) )
      {
        return repo;
      }
    }
    return null;
  }

  /**
   * only returns the DatabaseFolder which is a child of this folder and has this name. No security and error checks.
   *
   * @param folderName The name of the child folder
   * @return The folder or null if it's not a valid folder
   */
  public DbFolder createFolder( String folderName )
  {
    DbFolder foundFolder = null;
    int foundFolderId = -1;
    PreparedStatement preparedStatement = null;

    try
    {
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_GET_A_CHILD_BY_NAME );
        // The lookup is by this folder's id and the name as UTF-8 bytes. When several rows match,
        // the last one read is kept.
        preparedStatement.setInt( 1, folderId );
        preparedStatement.setBytes( 2, BaseUtils.toUtf8Bytes( folderName ) );

        ResultSet rs = preparedStatement.executeQuery();

        while( rs.next() )
        {
          foundFolderId = rs.getInt( DbFolder.COLUMN_FOLDERID );
          if( foundFolderId != -1 )
          {
            String folderUri;
            try
            {
              // The parameter is re-encoded here, so a second matching row would be encoded twice.
              folderName = Utils.percentEncode( folderName );
              folderUri = PathUtils.withTrailingSlash( getUri().toString() ) + folderName;
              if( folderUri.length() > 0 && !folderUri.endsWith( String.valueOf( PATH_SEPARATOR ) ) )
              {
                folderUri = folderUri + PATH_SEPARATOR;
              }
              foundFolder = new DbFolder( connection, new URI( folderUri ), this, permissionContext );
              // The id from the row replaces the id the constructor fetched from MAX, which is
              // only a throwaway value for an existing child.
              foundFolder.folderId = foundFolderId;

              foundFolder.addListener( eventQueue );
            }
            catch( URISyntaxException e )
            {
              BaseUtils.printStackTrace( e );
            }
          }
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
        }
      }
      catch( SQLException e )
      {
        // do nothing
      }
    }

    return foundFolder;
  }

  /**
   * Gets the DatabasePermission which belongs to this folder and takes information from the database.
   *
   * @return db permission
   */
  public FolderPermissions getPermissionSet()
  {
    if( cachedPermission == null )
    {
      cachedPermission = DatabaseFolderPermissions.create( this, permissionContext );
    }
    return cachedPermission;
  }

  /**
   * Returns a list of all readable subfolders.
   *
   * @return A list of all readable folders in this folder
   */
  public List<Folder> getFolders()
  {
    ArrayList<Folder> childFolders = new ArrayList<Folder>();
    int folderId = -1;
    PreparedStatement preparedStatement = null;
    try
    {
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_GET_ALL_CHILD_FOLDER_IDS );
        preparedStatement.setInt( 1, this.folderId );
        ResultSet rs = preparedStatement.executeQuery();

        while( rs.next() )
        {
          folderId = rs.getInt( DbFolder.COLUMN_FOLDERID );
          String name;
          try
          {
            // Names are read back as UTF-8 to match how they are written. The fallback only runs
            // if the charset is unsupported and then uses the platform default.
            name = new String( rs.getBytes( DbFolder.COLUMN_NAME ), "UTF-8" );
          }
          catch( UnsupportedEncodingException uee )
          {
            name = new String( rs.getBytes( DbFolder.COLUMN_NAME ) );
          }
          // Example: a folder named "a b" becomes "a%20b" in its URI. getName then returns
          // PathUtils.getFileName of that URI.
          name = Utils.percentEncode( name );

          String folderUri;
          URI uri;
          try
          {
            folderUri = PathUtils.withTrailingSlash( getUri().toString() ) + name;
            if( folderUri.length() > 0 && !folderUri.endsWith( String.valueOf( PATH_SEPARATOR ) ) )
            {
              folderUri = folderUri + PATH_SEPARATOR;
            }
            uri = new URI( folderUri );
            DbFolder folder = new DbFolder( connection, uri, this, permissionContext );
            folder.folderId = folderId;
            // Subfolders that cannot be read are left out, so callers that recurse through this
            // list never see them.
            if( folder.isReadable() )
            {
              folder.addListener( eventQueue );
              childFolders.add( folder );
            }
          }
          catch( URISyntaxException e1 )
          {
            BaseUtils.printStackTrace( e1 );
          }
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
        }
      }
      catch( SQLException e )
      {
        // do nothing
      }
    }

    return childFolders;
  }

  /**
   * Returns the FolderId of the current folder.
   *
   * @return The FolderId of current folder
   */
  public int getFolderId()
  {
    return folderId;
  }

  /**
   * Returns the URI of this folder in its repository.
   *
   * @return the URI of this folder
   */
  public URI getUri()
  {
    return uri;
  }

  /**
   * Returns the name of this folder, not the complete folder name
   *
   * @return The name of the folder, not the complete name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the parent folder.
   *
   * @return the parent folder or null if it is a repository root
   */
  public Folder getParent()
  {
    return parent;
  }

  /**
   * Gets the permission of the folder and of the concrete resource. Every Folder has a collection of permissions, now we has to specify the resource and we get the permission of this concrete resource
   * which has to have this folder as parent. Example: /parent/resource.rpt : /parent : resourcename: resource.rpt
   *
   * @param resourceName The resource name.
   * @return The permission for this resource
   */
  public int getPermission( String resourceName )
  {
    // first get the permissions that are set directly on the resource
    final FolderPermissions folderPermissions = getPermissionSet();
    // This is the per-resource access mask. Bit 1 may be removed below if the repository location
    // check fails.
    int status = folderPermissions.getAccess( resourceName );

    try
    {
      // build the path of the resource
      String rpp = getUri().toString(); // rpp stands for resource permission path
      if( rpp.length() > 0 && !rpp.endsWith( String.valueOf( PATH_SEPARATOR ) ) )
      {
        rpp = rpp + PATH_SEPARATOR;
      }
      rpp = rpp + Utils.percentEncode( resourceName ); // rpp now stands for the collection resource permission path
      URI rppUri = new URI( rpp );

      // get the full name
      String relativePath = PathUtils.relativePath( getRepository(), rppUri );
      if( relativePath == null )
      {
        relativePath = rppUri.getPath();
      }
      // Both the form with and the form without a leading slash are tried, because the location
      // checker may match either "repo:x" or "repo:/x".
      if( relativePath.startsWith( "/" ) )
      {
        relativePath = relativePath.substring( 1 );
      }

      // now check if the repo url is allowed.
      boolean isRepoAllowed = false;
      try
      {
        ReportLocationChecker.checkLocation( new URL( "repo:" + relativePath ), folderPermissions.getContextProperties() );
        isRepoAllowed = true;
      }
      catch( PermissionException | MalformedURLException pe )
      {
        // ignore the exception
      }
      if( !isRepoAllowed )
      {
        try
        {
          ReportLocationChecker.checkLocation( new URL( "repo:/" + relativePath ), folderPermissions.getContextProperties() );
          isRepoAllowed = true;
        }
        catch( PermissionException | MalformedURLException pe )
        {
          // ignore the exception
        }
      }

      // remove the lowest access flag if the repository location is not allowed
      if( !isRepoAllowed && ( status & 1 ) == 1 )
      {
        status--;
      }
    }
    catch( Throwable e )
    {
      // in case of any exception or error print a full stacktrace
      BaseUtils.printStackTrace( e );
    }
    return status;
  }

  /**
   * Finds the resource in the folder.
   *
   * @param resourcename The resource
   * @return The resource or null
   */
  public Resource2 findResource( String resourcename )
  {
    if( permissionContext.isPermissionEnabled() )
    {
      // Mask 4 means read access, which is needed just to check whether a resource exists.
      PathUtils.checkAccess( this, resourcename, 4 );
    }
    DbResource resource = new DbResource( connection, this, resourcename, eventQueue, permissionContext );
    if( !resource.exists() )
    {
      resource = null;
    }
    return resource;
  }

  /**
   * Returns true when this folder has a registered repository and is the root folder of this repository.
   *
   * @return true if this Folder is the root of its repository
   */
  public boolean isRoot()
  {
    Repository repo = getRepository();
    if( repo != null )
    {
      return moveTo( repo.getRootFolder() );
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the readable resources in this folder.
   *
   * @return The list of resources
   */
  public List<Resource2> getResources()
  {
    return listResources( 4, false );
  }

  /**
   * Changes the name of the folder. Does not effect any other folder! The given parameter has to be a relative path, for example "Folder1" and full access on the old name is required.
   *
   * @param folderName the new name for this folder
   * @return success of the operation
   * @throws AccessDeniedException if user does not have full access
   */
  public boolean rename( String folderName )
  {
    if( permissionContext.isPermissionEnabled() )
    {
      // With permissions on, renaming needs flag 2 on every resource in the subtree, compared by
      // count against all resources.
      List<Resource2> resources = listResources( 2, true );
      if( !hasFullAccess( resources ) )
      {
        throw new AccessDeniedException( Messages.getMsg( "error.ADP.folder.rename" ) );
      }
    }

    if( exists() )
    {
      if( !PathUtils.isValidFileName( folderName ) )
      {
        throw new IllegalArgumentException( Messages.getMsg( "error.IAE.file.invalide", folderName ) );
      }

      // check if there is a folder with this name
      if( isChildNamed( folderName ) )
      {
        throw new IllegalArgumentException( Messages.getMsg( "error.cclog.folder.rename", folderName ) );
      }

      // folder will be renamed now
      try
      {
        // Event type 2 is sent before the update and type 0 after it, on success or on failure.
        getEventQueue().folderChanged( new FolderEvent( this, 2 ) );
      }
      catch( NullPointerException npe )
      {
        npe.printStackTrace();
      }
      boolean result = false;

      // if all ready, rename the folder
      PreparedStatement preparedStatement = null;
      try
      {
        synchronized( connection)
        {
          // This statement is prepared on the underlying JDBC connection, unlike the other queries
          // here.
          preparedStatement = connection.getConnection().prepareStatement( SQL_RENAME_TABLE );
          preparedStatement.setBytes( 1, BaseUtils.toUtf8Bytes( folderName ) );
          preparedStatement.setInt( 2, folderId );

          if( preparedStatement.executeUpdate() > 0 )
          {
            result = true;
          }
        }
      }
      catch( SQLException e )
      {
        BaseUtils.printStackTrace( e );
      }
      finally
      {
        if( preparedStatement != null )
        {
          try
          {
            preparedStatement.close();
          }
          catch( SQLException e )
          {
            BaseUtils.printStackTrace( e );
          }
        }
      }
      if( !result )
      {
        try
        {
          getEventQueue().folderChanged( new FolderEvent( this, 0 ) );
        }
        catch( NullPointerException npe )
        {
          BaseUtils.printStackTrace( npe );
        }

        BaseUtils.error( Messages.getFormattedMsg( "error.cclog.rpt.rename.failed", getName(), folderName ) );
        return false;
      }
      else
      {
        // success, update the uri of this folder
        String escapedName = Utils.percentEncode( folderName );
        // parent is null for the root, so renaming a root would throw a NullPointerException here
        // after the row is already updated.
        uri = URI.create( PathUtils.withTrailingSlash( PathUtils.withTrailingSlash( parent.uri.getPath() ) + escapedName ) );

        // set the new name anyway
        name = PathUtils.getFileName( uri );
        try
        {
          getEventQueue().folderChanged( new FolderEvent( this, 0 ) );
        }
        catch( NullPointerException npe )
        {
          BaseUtils.printStackTrace( npe );
        }
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the name of this folder, not the complete folder name
   *
   * @return The name of the folder
   */
  @Override
  public String toString()
  {
    return getName();
  }

  /**
   * Sets the folder permissions.
   *
   * @param permission the new folder permission
   */
  void setPermission( FolderPermissions permission )
  {
    cachedPermission = permission;
  }

  /**
   * Returns the permission context, this context provides information and configuration for the permission system of this repository
   *
   * @return the context as PermissionContext
   */
  PermissionContext getPermissionContext()
  {
    return permissionContext;
  }

  /**
   * Sets the event queue for resource-events.
   *
   * @param eventQueue the event queue for resources/folders in this folder
   */
  public void addListener( ResourceListener eventQueue )
  {
    this.eventQueue = eventQueue;
  }

  /**
   * Returns the event queue.
   *
   * @return - the event queue, can be null
   */
  protected ResourceListener getEventQueue()
  {
    return eventQueue;
  }

  /**
   * Indicates whether the application can read the contents of this folder.
   *
   * @return True if read permission is granted, else false
   */
  public boolean isReadable()
  {
    return PathUtils.hasPermission( this, 4 );
  }

  /**
   * Indicates whether the application can make modifications to this folder.
   *
   * @return True if write permission is granted, else false
   */
  public boolean isWritable()
  {
    return PathUtils.hasPermission( this, 2 );
  }

  /**
   * Returns the resources of this folder, if the permission is enabled flags specify the required access.
   *
   * @param flags the required access flags, TYPE_EXISTS to list all resources
   * @param recursive whether the resources of the subfolders are included
   * @return The list of the resources
   */
  public List<Resource2> listResources( int flags, boolean recursive )
  {
    ArrayList<Resource2> resources = new ArrayList<Resource2>();
    if( !exists() )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", getName() ) );
      return resources;
    }

    String resourceName;
    int access;
    PreparedStatement preparedStatement = null;
    final FolderPermissions folderPermission = getPermissionSet();

    try
    {
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_GET_ALL_RESOURCENAMES );
        preparedStatement.setInt( 1, folderId );

        ResultSet rs = preparedStatement.executeQuery();

        while( rs.next() )
        {
          try
          {
            resourceName = new String( rs.getBytes( COLUMN_NAME ), "UTF-8" );
          }
          catch( UnsupportedEncodingException uee )
          {
            resourceName = new String( rs.getBytes( COLUMN_NAME ) );
          }

          if( permissionContext.isPermissionEnabled() )
          {
            access = folderPermission.getAccess( resourceName );

            // check if the returned access is matching the required flags,
            // TYPE_EXISTS skips this check
            if( ( flags & TYPE_EXISTS ) == 0 && ( flags & access ) != flags )
            {
              continue;
            }
          }
          resources.add( new DbResource( connection, this, resourceName, eventQueue, permissionContext ) );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
        }
      }
      catch( SQLException e )
      {
        // do nothing
      }
    }
    if( recursive )
    {
      List<Folder> subfolderList = getFolders();
      if( subfolderList != null )
      {
        for( Folder folder : subfolderList )
        {
          // Recursion only goes through readable subfolders, as filtered by getFolders.
          resources.addAll( ( (DbFolder)folder ).listResources( flags, recursive ) );
        }
      }
    }
    return resources;
  }

  /**
   * Returns true if a user has full access to a specified resources.
   *
   * @param resources The resources
   * @return true if the user has full access to the specified resources
   *
   * @post to check this we have to select all resources and the count of this resources is the same like the count of the resource without the type query parameter
   */
  public boolean hasFullAccess( List<Resource2> resources )
  {
    if( permissionContext.isPermissionEnabled() )
    {
      // select from the database the complete number of resources (without type)
      // if this is the same number like in the input parameter, then the permissions are full access

      List<Resource2> check = listResources( DbFolder.TYPE_EXISTS, true );
      // A count match is treated as full access. This is only valid if the caller's list was built
      // from this folder with recursion on.
      if( resources == null || check == null )
      {
        return false;
      }
      else if( resources.size() != check.size() )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the RepositoryConnection of the folder.
   *
   * @return the connection
   */
  public RepositoryConnection getConnection()
  {
    return connection;
  }

  /**
   * Looks up a folder entry with the folder id of the parent folder and the given name.
   *
   * @param childName The folder name
   * @return - true if such an entry exists
   */
  private boolean isChildNamed( String childName )
  {
    int foundFolderId = -1;
    PreparedStatement preparedStatement = null;
    try
    {
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_GET_FOLDERID );
        DbFolder dbFolder = null;

        Folder folder = getParent();
        if( folder instanceof DbFolder )
        {
          dbFolder = (DbFolder)folder;
        }

        // A null parent binds 0, the id used for the root's parent.
        preparedStatement.setInt( 1, dbFolder == null ? 0 : dbFolder.getFolderId() );
        preparedStatement.setBytes( 2, BaseUtils.toUtf8Bytes( childName ) );

        ResultSet rs = preparedStatement.executeQuery();

        while( rs.next() )
        {
          foundFolderId = rs.getInt( COLUMN_FOLDERID );
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
        }
      }
      catch( SQLException e )
      {
        BaseUtils.printStackTrace( e );
      }
    }

    return !( foundFolderId == -1 );
  }

  /**
   * Returns true if the possibly different folder is a valid target.
   *
   * @param otherFolder The possibly different folder
   * @return - true if copying is allowed
   */
  private boolean canCopyTo( Folder otherFolder )
  {
    // check the input object
    if( !( otherFolder instanceof DbFolder ) )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.impl" ) );
      return false;

    }

    // check the uri
    if( !otherFolder.exists() )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.destdir", otherFolder.getUri().getPath() ) );
      return false;
    }
    return true;
  }

  /**
   * Returns the temporary resources (names starting with ".~") of this folder and all subfolders.
   *
   * @return the list of temporary resources or null if this folder does not exist
   */
  public List<Resource2> listResources()
  {
    if( !exists() )
    {
      BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", getName() ) );
      return null;
    }

    List<Resource2> resources = new ArrayList<Resource2>( );
    String resourceName;
    PreparedStatement preparedStatement = null;

    try
    {
      synchronized( connection)
      {
        preparedStatement = connection.prepareStatement( SQL_GET_ALL_RESOURCENAMES );
        preparedStatement.setInt( 1, folderId );

        ResultSet rs = preparedStatement.executeQuery();

        while( rs.next() )
        {
          try
          {
            resourceName = new String( rs.getBytes( COLUMN_NAME ), "UTF-8" );
          }
          catch( UnsupportedEncodingException uee )
          {
            resourceName = new String( rs.getBytes( COLUMN_NAME ) );
          }

          // Only resources whose names start with the temporary marker ".~" are collected. All
          // others are skipped.
          if( !resourceName.startsWith( ".~" ) ) // check for TMP-Resources
          {
            continue;
          }
          try
          {
            resources.add( new DbResource( connection, this, resourceName, eventQueue, permissionContext ) );
          }
          catch( AccessDeniedException e )
          {
            // do nothing.
          }
        }
        rs.close();
      }
    }
    catch( SQLException e )
    {
      BaseUtils.printStackTrace( e );
    }
    finally
    {
      try
      {
        if( preparedStatement != null )
        {
          preparedStatement.close();
        }
      }
      catch( SQLException e )
      {
        // do nothing
      }
    }

    List<Folder> subfolderList = getFolders();
    if( subfolderList != null )
    {
      for( Folder folder : subfolderList )
      {
        // Subfolders never return null here because getFolders only returns folders that have ids,
        // but a folder removed concurrently would return null, and addAll would then throw.
        resources.addAll( ( (DbFolder)folder ).listResources() );
      }
    }

    return resources;
  }

}
