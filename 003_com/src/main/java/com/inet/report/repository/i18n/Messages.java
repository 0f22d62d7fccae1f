package com.inet.report.repository.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * internationalized messages of the repository
 */
public class Messages {

  /**
   * the bundle 
   */
  private static final ResourceBundle bundle = ResourceBundle
      .getBundle( "com.inet.report.repository.i18n.LanguageResources" );

  /**
   * return the formatted message
   * 
   * @param key the message key
   * @param obj1 the first parameter
   * @param obj2 the second parameter
   * @return the formatted message
   */
  public static String getFormattedMsg( String key, Object obj1, Object obj2 ) {
    // Both arguments fill {0} and {1} of the message.
    return getMsg( key, new Object[]{ obj1, obj2 } );
  }

  /**
   * Return the formatted message.
   * 
   * @param key the message key
   * @param obj1 the first parameter
   * @return the formatted message
   */
  public static String getMsg( String key, Object obj1 ) {
    return getMsg( key, new Object[]{ obj1 } );
  }

  /**
   * return the message
   * 
   * @param key the key
   * @return the message
   */
  public static String getMsg( String key ) {
    String rt;
    try {
      rt = bundle.getString( key );
    } catch( Throwable e ) {
      // A missing key is returned as the key wrapped in dollar signs, so "title" shows as
      // "$title$" instead of throwing.
      rt = '$' + key + '$';
    }
    return rt;
  }

  /**
   * Return the formatted message.
   * 
   * @param key the message key
   * @param params the parameters to replace ( {0} {1} ...
   * @return the formatted message
   */
  public static String getMsg( String key, Object[] params ) {
    String rt;
    try {
      rt = bundle.getString( key );
    } catch( Throwable e ) {
      // missing key: build a marker from the key and the parameters
      StringBuffer err = new StringBuffer();
      err.append( key );
      err.append( '(' );
      for( int i = 0; i < params.length; i++ ) {
        if( i > 0 ) {
          err.append( ',' );
        }
        err.append( '{' );
        err.append( i );
        err.append( '}' );
      }
      err.append( ')' );
      // With params {5} under key "count" this yields "$count(5)$"; a null params array makes the
      // loop throw.
      rt = "$" + MessageFormat.format( err.toString(), params ) + "$";
    }

    try {
      // A found message is formatted too, so a single quote in it must be doubled as MessageFormat
      // requires.
      rt = MessageFormat.format( rt, params );
    } catch( Throwable e ) {
      // the message does not fit its parameters: return an error marker
      StringBuffer err = new StringBuffer();
      // Formatting errors are returned as text, holding the exception, the key and each parameter,
      // and are never thrown.
      err.append( '$' ).append( e.toString() ).append( '_' );
      err.append( key );
      err.append( '(' );
      for( int i = 0; i < params.length; i++ ) {
        if( i > 0 ) {
          err.append( ',' );
        }
        err.append( params[i] );
      }
      err.append( ')' ).append( '$' );
      return err.toString();
    }

    return rt;
  }
}
