package com.inet.report.filechooser.transferable;

import java.util.ArrayList;

/**
 * Provider with a source of its own plus an ordered list of child providers, forming a tree.
 */
public class CompositeSource implements SourceProvider {

  private final Object source;

  /**
   * The children providers.
   */
  private ArrayList<SourceProvider> children;

  public CompositeSource( Object source ) {
    children = new ArrayList<SourceProvider>();
    this.source = source;
  }

  /**
   * Add a child.
   * @param provider The child.
   */
  public void addChild( SourceProvider provider ) {
    children.add( provider );
  }

  /**
   * The children.
   * @return The children.
   */
  public ArrayList<SourceProvider> getChildren() {
    // Returns the live list, so callers that change it change this composite's children.
    return children;
  }

  @Override
  public Object getSource() {
    return source;
  }

}
