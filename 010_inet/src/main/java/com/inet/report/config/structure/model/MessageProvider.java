package com.inet.report.config.structure.model;

import com.inet.annotations.InternalApi;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A provider specialized on finding {@link String}-messages given by an id (ID).
 *
 */
@InternalApi
public interface MessageProvider {

  /**
   * Get the message in the prefered {@link Locale} by the given ID.
   *
   * @param id the id or key of the message
   * @param locale the {@link Locale} for the message
   * @param args the arguments for the message
   * @return the message, else NULL
   */
  public String getMessage( String id, Locale locale, Object... args );

  /**
   * Get the message in the prefered {@link Locale} by the given ID.
   *
   * @param id the id or key of the message
   * @param locale the {@link Locale} for the message
   * @param control ResourceBundle.Control
   * @param args the arguments for the message
   * @return the message, else NULL
   */
  public String getMessage( String id, Locale locale, ResourceBundle.Control control, Object... args );

}
