package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ReportErrorCode;

/**
 * This interface restricts the elements that can be used in parsed formulas.
 *
 */
public interface FormulaProfile {
  /** This enum describes the element kinds, that must be checked by the profile. */
  public enum ElementKind {
    /**
     * Each constant selects the error code a profile reports through getErrorCode for one kind of
     * rejected element.
     */
    Function,
    Variable,
    Loop,
    UDFCall,
    UserFunctionCall,
    /**
     * This is used for field references, whether the node holds a Field object or a field name
     * string.
     */
    FieldRef
  }

  /**
   * Check if the function with this code is allowed.
   *
   * @param code the function code
   * @return true, if allowed
   */
  public boolean allowsFunction( int code );

  /**
   * check if this scope is allowed.
   *
   * @param scope the scope
   * @return true, if allowed
   */
  public boolean allowsVariableScope( int scope );

  /**
   * Check if the use of loops is supported.
   *
   * @return true, if loops are supported
   */
  public boolean allowsLoop();

  /**
   * Check if the use of user-defined functions is supported.
   *
   * @return true, if all is allowed.
   */
  public boolean allowsUdfCall();

  /**
   * Check if user function calls are supported.
   *
   * @return true, if all is allowed.
   */
  public boolean allowsUserFunctionCall();

  /**
   * this field type allowed to use
   *
   * @param fieldType the field type
   * @return true if allowed
   */
  public boolean allowsFieldType( int fieldType );

  /**
   * get the name of this profile
   *
   * @return the profile name
   */
  public String getProfileName();

  /**
   * Get the error code for a problem of this feature.
   *
   * @param kind the element kind
   * @return the error code
   */
  public ReportErrorCode getErrorCode( ElementKind kind );
}
