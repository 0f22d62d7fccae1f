package com.inet.report.filechooser.transferable;

import java.awt.Component;
import java.io.Serializable;

/**
 * Component hash identification token.
 */
public class ComponentHashToken implements Serializable{
  /**
   * The component hash.
   */
  private int componentHash;

  /**
   * Creates a new token for the given component.
   * @param component The component.
   */
  public ComponentHashToken( Component component ) {
    // Only the hash is kept, so the token stays serializable without the component; two components
    // with equal hashes cannot be told apart.
    componentHash = component.hashCode();
  }

  /**
   * Gets the component hash.
   * @return The component hash.
   */
  public int getComponentHash() {
    return componentHash;
  }
}
