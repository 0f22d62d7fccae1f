package com.inet.search.index;

/**
 * This enum is used to send information about a node change of an index tree 
 */
public enum NodeChangeState
{
  /**
   * The index tree or a part of the tree has changed.
   */
  Changed, 

  /**
   * No change was made at the index tree
   */
  NoChanges, 

  /**
   * A child node has changed
   */
  ChildChanged

}
