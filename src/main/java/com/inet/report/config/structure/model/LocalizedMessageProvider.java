package com.inet.report.config.structure.model;

/**
 * Provides a message for a key
 *
 */
public interface LocalizedMessageProvider {

  /**
   * Provides message for a key. If the key cannot be found, the key is wrapped by $$: "$key$".
   *
   * @param key the key to find the message for
   * @param args message arguments, may be null
   * @return the message for key or "$key$"
   */
  public String getMessage( String key, Object... args );
}
