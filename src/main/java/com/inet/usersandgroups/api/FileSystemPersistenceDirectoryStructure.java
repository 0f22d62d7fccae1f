package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import javax.annotation.Nullable;

/**
 * Helper class that makes it easier to generate the directory structure for a persistence directory that can contain enum-like data nodes
 * like user accounts or user groups.
 *
 */
@InternalApi
public class FileSystemPersistenceDirectoryStructure
{

  /**
   * The number of characters of a node ID for the name of a directory in which the node will be stored.
   */
  public static final int BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX = 3;


  /**
   * The prefix used for a sub directory that contains the nodes IDs with the same prefix.
   */
  public static final char BRANCH_DIR_NAME_PREFIX = '_';

  private final PersistenceEntry directory;

  /**
   * @param directory the persistence directory that should contain the node data
   */
  public FileSystemPersistenceDirectoryStructure( PersistenceEntry directory )
  {
    if( directory == null )
    {
      throw new IllegalArgumentException( "directory must not be null" );
    }
    this.directory = directory;
  }

  /**
   * Create an iterator over the node IDs of the persisted data nodes.
   *
   * @param extraFileName an optional extra file name passed to the iterator
   * @return created iterator
   */
  public NodeIdIterator getNodeIdIterator( @Nullable String extraFileName )
  {
    return new NodeIdIterator( directory, extraFileName );
  }

  /**
   * Create an iterator over the binary data of the persisted data nodes.
   *
   * @param accountID an optional node ID passed to the iterator
   * @return created iterator
   */
  public NodeBinaryDataIterator getBinaryDataIterator( @Nullable GUID accountID )
  {
    return new NodeBinaryDataIterator( directory, accountID );
  }

  /**
   * Return the {@link PersistenceEntry} that contains the node directory.
   *
   * @param nodeID the node ID to get the {@link PersistenceEntry} for
   * @return the {@link PersistenceEntry} that contains the node directory
   */
  public PersistenceEntry getBranchDirectory( GUID nodeID )
  {
    // Nodes are spread over branch directories named by the first three ID characters, e.g. an ID
    // starting "abc" goes to "_abc".
    String branchDirName = BRANCH_DIR_NAME_PREFIX + nodeID.toString().substring( 0, BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX );
    return directory.resolve( branchDirName );
  }

  /**
   * Return the directory for a specific node ID.
   *
   * @param nodeID to get the directory for
   * @return the directory for the specific node ID
   */
  public PersistenceEntry getNodeDirectory( GUID nodeID )
  {
    return getBranchDirectory( nodeID ).resolve( nodeID.toString() );
  }

  /**
   * Return the data file for a specific ID.
   *
   * @param nodeID to get the data file for
   * @return the data file for the specific node ID
   */
  public PersistenceEntry getJsonDataFile( GUID nodeID )
  {
    return getJsonDataFile( getNodeDirectory( nodeID ) );
  }

  /**
   * Return the data file within a node directory.
   *
   * @param node the node directory
   * @return the data file of the node directory
   */
  public static PersistenceEntry getJsonDataFile( PersistenceEntry node )
  {
    // The data file is named after its directory, e.g. "<id>/<id>.json".
    return node.resolve( node.getName() + ".json" );
  }

  /**
   * Check if the given directory is a valid branch directory that can contain multiple node directories.
   *
   * @param file the directory to check
   * @return <code>true</code> if the given directory is a valid branch directory
   */
  public static boolean isBranchDirectory( PersistenceEntry file )
  {
    String branchDirName = file.getName();
    // check same prefix
    if( !branchDirName.startsWith( String.valueOf( BRANCH_DIR_NAME_PREFIX ) ) )
    {
      return false;
    }
    // check length
    if( branchDirName.length() != (String.valueOf( BRANCH_DIR_NAME_PREFIX ).length() + BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX) )
    {
      return false;
    }
    // check same prefix of the contained node IDs
    String nodeIdPrefix = branchDirName.substring( 1 );
    // The three characters after the prefix must themselves pass the GUID check.
    return isValidNodeId( nodeIdPrefix );
  }

  /**
   * Quickly check if the given string is a valid {@link GUID}.
   *
   * @param nodeId to check for a valid {@link GUID}
   * @return <code>true</code> if the given string is a valid {@link GUID}
   */
  private static boolean isValidNodeId( String nodeId )
  {
    try
    {
      // Any exception, including errors, counts as invalid.
      GUID.checkID( nodeId );
    }
    catch( Throwable e )
    {
      return false;
    }
    return true;
  }
}
