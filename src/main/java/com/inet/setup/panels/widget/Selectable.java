package com.inet.setup.panels.widget;

import javax.swing.JComponent;

/**
 * Interface for panel widgets with validation functionality.
 * 
 */
public interface Selectable {
  
  /**
   * Do validation.
   * @return component that is invalid, or null if validation was successful.
   */
  JComponent isValidated();

}
