package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.http.servlet.ClientLocale;

/**
 * Exception of the user store with an error code and the parameters of its message.
 */
public class UserStoreException extends Exception {

  private final boolean error;
  private final ErrorCodes errorCode;
  private final Object[] params;

  /**
   * @param errorCode A {@link ErrorCodes}. tells what kind of error occurred.
   * @param error  true if an error has occurred otherwise it's a warning.
   * @param params others necessary things for string formating
   *
   */
  public UserStoreException(ErrorCodes errorCode, boolean error, Object... params) {
    // The message is localized once, with the locale of the calling thread at construction time;
    // later locale changes do not alter it.
    super(Msg.getMsg(ClientLocale.getThreadLocale(), errorCode.getI18nKey(), params));
    this.errorCode = errorCode;
    this.error = error;
    this.params = params;
  }

  /**
   * @param errorCode A {@link ErrorCodes}. tells what kind of error occurred.
   * @param cause the cause of this exception
   * @param params others necessary things for string formating
   *
   */
  public UserStoreException( ErrorCodes errorCode,  Throwable cause, Object... params) {
    // An exception built from a cause is always an error, never a warning.
    super(Msg.getMsg(ClientLocale.getThreadLocale(), errorCode.getI18nKey(), params),cause);
    this.errorCode = errorCode;
    this.params = params;
    this.error = true;
  }

  /**
   * @return True if it's an error otherwise it's a warning.
   */
  public boolean isError() {
    return error;
  }

  /**
   * @return A {@link ErrorCodes}.
   */
  public ErrorCodes getErrorCode() {
    return errorCode;
  }

  /**
   * @return Parameters for result string
   */
  public Object[] getParams() {
    // Returns the same array passed to the constructor, not a copy.
    return params;
  }
}
