package com.inet.pdfc.webgui.server;

import com.inet.error.HasErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;

import java.text.MessageFormat;

/**
 * <code>ComparisonException</code>s to wrap error codes
 */
public class ComparisonException extends ClientMessageException implements HasErrorCode {

  /**
   * Stores the error code we got
   */
  private int errorCode = 0;

  /**
   * Creates an <code>ComparisonException</code> that has an error code for more detailed reasons and a configurable
   * error message.
   *
   * @param comparisonError the error definition including the message
   * @param values values that will be inserted into the message.
   */
  public ComparisonException( ComparisonErrorCode comparisonError, Object... values ) {
    // The message is looked up by key and then filled through MessageFormat, so the values replace
    // {0}, {1} and so on, and a single quote in the message text must be doubled.
    super( MessageFormat.format( lookupMessage( comparisonError.getMessageKey() ), values ) );
    // The code is stored beside the message so that clients can tell errors apart without parsing
    // text.
    this.errorCode = comparisonError.getErrorCodeNumber();
  }

  /**
   * Returns the localized message for the given key
   *
   * @param key the message key
   * @return the message
   */
  private static String lookupMessage( String key ) {
    return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( key );
  }

  /**
   * Returns the corresponding error code of this exception
   *
   * @return the error code
   */
  @Override
  public int getErrorCode() {
    return errorCode;
  }

}
