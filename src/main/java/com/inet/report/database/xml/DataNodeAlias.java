package com.inet.report.database.xml;

import com.inet.report.database.csvdata.ValueConverter;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * This node is an alias for another {@link TreeNode}. This instance is used to make strict field definitions. Some data
 * source contains arrays with some entries. We need to keep the first occurred type but we want to allow that a field
 * is used in a second table.
 */
class DataNodeAlias extends TreeNode
{

  /**
   * Delegate for value, type and converter, so this column shares the type detected for the
   * delegate. TreeNode creates it with the parent's id counter.
   */
  private TreeNode sourceNode;

  /**
   * Creates and attaches a new instance with the specified name.
   * 
   * @param parent the parent node
   * @param sourceNode the node to delegate calls for
   * @param locale the value conversion locale
   */
  public DataNodeAlias( @Nonnull TreeNode parent, @Nonnull TreeNode sourceNode, Locale locale )
  {
    // Takes the delegate's name, so the alias column is named like the counter, e.g. order_Id.
    super( parent, sourceNode.getName(), locale );
    this.sourceNode = sourceNode;
  }

  /**
   * {@inheritDoc}
   * 
   * @return the value of the {@link #sourceNode}.
   */
  @Override
  Object getValue()
  {
    return sourceNode.getValue();
  }

  /**
   * {@inheritDoc}
   * 
   * @return the {@link #sourceNode} type.
   */
  @Override
  int getType()
  {
    return sourceNode.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  ValueConverter<?> getConverter()
  {
    return sourceNode.getConverter();
  }
}
