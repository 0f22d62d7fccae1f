package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This node increments its value when a sibling node was created. It will be used to identify rows when no ids are
 * available in the source data.
 * 
 */
class CounterNode extends TreeNode
{

  /**
   * Number of increments since creation, starting at 0; exposed as the row id column of the owning
   * node.
   */
  private int count;

  /**
   * Creates and attaches a new instance with the specified name.
   * 
   * @param parent the parent node
   * @param name the node name
   * @param locale the locale to use for parsing values
   */
  CounterNode( @Nullable TreeNode parent, @Nonnull String name, Locale locale )
  {
    super( parent, name, locale );
  }

  /**
   * Increments the counter.
   */
  void increment()
  {
    count++;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  Object getValue()
  {
    return Integer.valueOf( count );
  }

  /**
   * {@inheritDoc}
   * 
   * @return the number type
   */
  @Override
  int getType()
  {
    // Always the number type code 6, so no type detection runs for this node.
    return 6;
  }
}
