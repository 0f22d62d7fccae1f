package com.inet.report.config.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Utilities for localization.
 */
public class Messages {

  /**
   * The bundle containing all the messages and translations
   */
  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle( "com.inet.report.config.i18n.LanguageResources" );

  /**
   * Get a localized, formated message.
   * <p>
   * This method is useful if you want to make the text dependend on the values
   * of other variables. This is done by construction a message that uses the
   * string representations of the values of the corresponding variables.
   * </p>
   * <p>
   * It is much more simple than constructing the message yourself, since the
   * latter 1) is error-prone because messages follow a complex syntax, 2) cannot
   * be done in a locale independent way.
   * </p>
   * 
   * @param key Key in the resource file
   * @param arg1 Parameter for messages[0]
   * @param arg2 Parameter for messages[1]
   * @param arg3 Parameter for messages[2]
   * @param arg4 Parameter for messages[3]
   * @return The localized message
   */
  public static String getMsg2( String key, Object arg1, Object arg2, Object arg3, Object arg4 ) {
    // Packs the four values as placeholders {0} to {3}; a pattern that uses fewer of them simply
    // ignores the extra arguments.
    return getMsg( key, new Object[]{ arg1, arg2, arg3, arg4 } );
  }

  /** @see #getMsg2(String, Object, Object, Object, Object) */
  public static String getMsg3( String key, Object arg1, Object arg2, Object arg3 ) {
    return getMsg( key, new Object[]{ arg1, arg2, arg3 } );
  }

  /** @see #getMsg2(String, Object, Object, Object, Object) */
  public static String getMsg4( String key, Object arg1, Object arg2 ) {
    return getMsg( key, new Object[]{ arg1, arg2 } );
  }

  /**
   * Get a localized, formated message.
   * <p>
   * This method is useful if you want to make the text dependend on the values
   * of other variables. This is done by construction a message that uses the
   * string representations of the values of the corresponding variables.
   * </p>
   * <p>
   * It is much more simple than constructing the message yourself, since the
   * latter 1) is error-prone because messages follow a complex syntax, 2) cannot
   * be done in a locale independent way.
   * </p>
   * @param key Key in the resource file
   * @param arg Parameter for the resource entry
   * @return The localized message
   */
  public static String getMsg( String key, Object arg ) {
    return getMsg( key, new Object[]{ arg } );
  }

  /**
   * Get a localized message
   * @param key Key in the resource file
   * @return The localized message
   */
  public static String getMsg( String key ) {
    String message;
    try {
      // ResourceBundle throws MissingResourceException for an unknown key; every throwable is
      // caught so that callers never see a failure.
      message = BUNDLE.getString( key );
    } catch( Throwable t ) {
      // A missing key comes back as "$key$", so an untranslated text stays visible in the UI
      // without throwing.
      message = "$" + key + "$";
    }
    return message;
  }

  /**
   * returns if that message exists in the message bundle
   * 
   * @param key
   * @return if message exists in bundle
   */
  public static boolean existsMsg( String key ) {
    // Only the presence of the key is checked here; the value that is looked up is discarded.
    try {
      BUNDLE.getString( key );
    } catch( Throwable t ) {
      return false;
    }
    return true;
  }

  /**
   * Use this method to get a Msg with a colon at the end of text to build some const strings like <b>key:</b>.
   * This method is pretty fast and does nothing else than getMsg(key) + ":";
   * If key cannot found in resource, no colon was attached
   * 
   * @param key
   * @return Msg + ":" or "$key$" if the key is not found
   */
  public static String getMsgWithColon( String key ) {
    String msg;
    try {
      // Unlike getMsg(key), a missing key returns "$key$" with no colon appended.
      msg = BUNDLE.getString( key );
    } catch( Throwable th ) {
      return "$" + key + "$";
    }
    return msg + ":";
  }

  /**
   * Get a localized, formated message.
   * <p>
   * This method is useful if you want to make the text dependend on the values
   * of other variables. This is done by construction a message that uses the
   * string representations of the values of the corresponding variables.
   * </p>
   * <p>
   * It is much more simple than constructing the message yourself, since the
   * latter 1) is error-prone because messages follow a complex syntax, 2) cannot
   * be done in a locale independent way.
   * </p>
   * @param key Key in the resource file
   * @param args Parameters for the resource entry
   * @return The localized message
   */
  public static String getMsg( String key, Object[] args ) {
    String msg;
    try {
      // args is dereferenced in both fallback paths, so a null array raises a NullPointerException
      // whenever the key is missing or the formatting fails.
      msg = BUNDLE.getString( key );
    } catch( Throwable t ) {
      // Builds a fallback such as "key({0},{1})" and fills it with the arguments, so a missing key
      // still shows its arguments between dollar signs.
      StringBuffer pattern = new StringBuffer();
      pattern.append( key );
      pattern.append( '(' );
      for( int j = 0; j < args.length; j++ ) {
        if( j > 0 ) {
          pattern.append( ',' );
        }
        pattern.append( '{' );
        pattern.append( j );
        pattern.append( '}' );
      }
      pattern.append( ')' );
      msg = "$" + MessageFormat.format( pattern.toString(), args ) + "$";
    }
    try {
      // The text is formatted even after the fallback above; the fallback holds no braces, so this
      // second pass leaves it as it is.
      msg = MessageFormat.format( msg, args );
    } catch( Throwable t ) {
      // A malformed pattern from the bundle becomes "$exception_key(a,b)$" instead of being thrown
      // to the caller.
      StringBuffer pattern = new StringBuffer();
      pattern.append( '$' );
      pattern.append( t.toString() );
      pattern.append( '_' );
      pattern.append( key );
      pattern.append( '(' );
      for( int j = 0; j < args.length; j++ ) {
        if( j > 0 ) {
          pattern.append( ',' );
        }
        pattern.append( args[j] );
      }
      pattern.append( ')' );
      pattern.append( '$' );
      msg = pattern.toString();
    }
    return msg;
  }

  /**
   * @return An object reference to the internal resource bundle used.<br>
   *         <b>Note:</b> This method should only be used for dynamic messages
   *         generated by {@link java.text.MessageFormat MessageFormat}.
   */
  public static final ResourceBundle getLanguageResources() {
    return BUNDLE;
  }
}
