package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

/**
 * Provider that calculate a display name for a given field key.
 * 
 *
 */
@InternalApi
public class FieldDisplayNameProvider
{

  /**
   * Creates a possibly translated display name of a given internal field key,
   * looked up with the key {@code field.<internal_field_key>} in the locale of the current thread.
   * 
   * @param messages the translation message provider
   * @param fieldKey the internal field key name to return a translated name for
   * @return the translated display name of the field key
   */
  public static String getDisplayNameFor( I18nMessages messages, String fieldKey )
  {
    // Example: key "email" is looked up as "field.email" in the thread's client locale.
    String translationLookupKey =  "field." + fieldKey;
    return messages.getMsg( ClientLocale.getThreadLocale(), translationLookupKey );
  }

}
