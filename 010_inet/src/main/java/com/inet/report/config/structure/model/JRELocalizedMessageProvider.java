package com.inet.report.config.structure.model;

import com.inet.report.config.structure.MsgAdmin;

import java.util.Locale;

/**
 * {@link LocalizedMessageProvider} for a fixed locale.
 *
 */
public class JRELocalizedMessageProvider implements LocalizedMessageProvider {

  private Locale locale;

  /**
   * Create {@link JRELocalizedMessageProvider} with the locale.
   *
   * @param locale the locale for the messages
   */
  public JRELocalizedMessageProvider( Locale locale ) {
    this.locale = locale;
  }

  /**
   * @see LocalizedMessageProvider#getMessage(String, Object...)
   */
  @Override
  public String getMessage( String key, Object... args ) {
    // Always uses the locale fixed at construction; a null locale makes DefaultMessageProvider use
    // the JVM default.
    return MsgAdmin.getInstance().getMsg( key, locale, args );
  }

}
