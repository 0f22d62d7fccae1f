/*
 * Builds IllegalArgumentException and IllegalStateException objects whose message is a bracketed
 * error code prefix followed by a localized text that Msg.getMsg looks up by message key. Every
 * public method first gets the prefix from getPrefix, then passes its own key and string arguments
 * to Msg. The methods return the exception instead of throwing it, so the caller writes the throw.
 * No state is kept and every method is static.
 */
package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * A factory for creation of different exception objects.
 *
 */
public class ExceptionFactory {

  /**
   * The int value is converted with String.valueOf so that it can be passed to the message as text
   * after the parameter name.
   */
  public static IllegalArgumentException createNegativeParameterException(String paramName, int value, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("negativeParam",
                                                                     paramName,
                                                                     String.valueOf(value)));
  }

  /**
   * A null errorCode gives the prefix "[-1] ". Otherwise the error code number is put in brackets,
   * so a code numbered 1001 gives "[1001] ". The trailing space separates the prefix from the
   * message text.
   */
  private static String getPrefix(ErrorCode errorCode) {
    String errorCodePrefix = "[-1] ";
    if (errorCode != null) {
     errorCodePrefix = "[" + errorCode.getErrorCodeNumber() + "] ";
  	}
    return errorCodePrefix;
  	}

  public static IllegalArgumentException createInvalidPropertyArgumentException(String property, int value, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("InvalidPropertyArgument",
                                                                     property,
                                                                     String.valueOf(value)));
  	}

  /**
   * Converts the value to text and delegates to the Object overload. The message still receives
   * the argument name first and the value second.
   */
  public static IllegalArgumentException createInvalidArgumentException(int value, String argument, ErrorCode errorCode) {
    return createInvalidArgumentException(String.valueOf(value), argument, errorCode);
  	}

  /**
   * A null value becomes the text "null" through String.valueOf(Object), so the message is still
   * built.
   */
  public static IllegalArgumentException createInvalidArgumentException(Object value, String argument, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("InvalidArgument",
                                                                     argument,
                                                                     String.valueOf(value)));
  	}

  /**
   * Both table names are passed to the message in the order given.
   */
  public static IllegalArgumentException createJoinAlreadyExistsException(String jointable1,String jointable2, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("JoinAlreadyExists",
                                                                     jointable1,
                                                                     jointable2));
  	}

  public static IllegalArgumentException createArgumentIsEmptyException(String argument, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("ArgumentIsEmpty",
                                                                     argument));
  	}

  public static IllegalArgumentException createNameAlreadyExistsException(String objectType, String name, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("NameAlreadyExists",
                                                                     objectType,
                                                                     name));
  	}

  public static IllegalArgumentException createNameNotFound(String name, ErrorCode errorCode) {
    String errorCodePrefix = getPrefix(errorCode);
    return new IllegalArgumentException(errorCodePrefix + Msg.getMsg("NameNotFound",
                                                                     name));
  	}

  /**
   * Helper function to create a {@link IllegalStateException} for given
   * parameters.
   * <p>
   * Only use this method if no other {@link ExceptionFactory#create}-function
   * matches your needs.
   *
   * @param error {@link ErrorCode} of this exception
   * @param args optional parameters to format
   * @return the created exception
   */
  public static IllegalStateException createIllegalStateException(final ErrorCode error, final Object... args) {
    // error has to be non-null here: getPrefix accepts null, but error.name() on the next line
    // would throw NullPointerException. The enum constant name serves as the message key, and args
    // fill that message's placeholders.
    String errorCodePrefix = getPrefix(error);
    return new IllegalStateException(errorCodePrefix + Msg.getMsg(error.name(), args));
  	}
  }
