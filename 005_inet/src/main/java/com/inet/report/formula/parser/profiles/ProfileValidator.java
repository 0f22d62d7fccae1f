package com.inet.report.formula.parser.profiles;

import com.inet.report.Field;
import com.inet.report.ReportController;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.ast.UserFunction;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.parser.profiles.FormulaProfile.ElementKind;
import com.inet.report.i18n.MessageBundle;

/**
 * The profile is only a helper for checking the restrictions for certain features.
 *
 */
public class ProfileValidator {

  /**
   * All decisions and error codes come from this profile; the validator itself only maps node
   * types to checks.
   */
  private final FormulaProfile profile;

  /**
   * Create a new validator.
   * 
   * @param profile the profile
   */
  public ProfileValidator( FormulaProfile profile ) {
    this.profile = profile;
  }

  /**
   * Check if a function is allowed to use.
   * 
   * @param expression the node for the function
   * @throws FormulaException if not allowed
   */
  public void checkFunction( Expression expression ) throws FormulaException {
    // Non-function nodes are ignored here, so callers may pass any expression without casting
    // first.
    if ( !( expression instanceof FunctionNode ) ) {
      return;
    }
    FunctionNode functionNode = (FunctionNode)expression;
    if ( !profile.allowsFunction( functionNode.getFunctionCode() ) ) {
      // The message arguments are the function name and the localized profile name, in that order.
      throw FormulaException.create( profile.getErrorCode( ElementKind.Function ), functionNode.getLocation(),
                                     functionNode.getName(), profile.getProfileName() );
    }

  }

  /**
   * Check if a user variable is allowed to use.
   * 
   * @param variableNode the node of the variable
   * @throws FormulaException if not allowed
   */
  public void checkVariable( VariableNode variableNode ) throws FormulaException {
    // Only the scope decides; the variable's name and type play no part in the check.
    if ( !profile.allowsVariableScope( variableNode.getScope() ) ) {
      throw FormulaException.create( profile.getErrorCode( ElementKind.Variable ), variableNode.getLocation(),
                                     MessageBundle.getMsg( "Variables" ), profile.getProfileName() );
    }

  }

  /**
   * Check if a user loop is allowed to use.
   * 
   * @param loopNode the node for the loop
   * @throws FormulaException if not allowed
   */
  public void checkLoop( LoopStatement loopNode ) throws FormulaException {
    if ( !profile.allowsLoop() ) {
      throw FormulaException.create( profile.getErrorCode( ElementKind.Loop ), loopNode.getLocation(), loopNode.getKindName(),
                                     profile.getProfileName() );
    }
  }

  /**
   * Check if a user function call is allowed to use.
   * 
   * @param udfNode the node for the function call
   * @throws FormulaException if not allowed
   */
  public void checkUdfCall( UserFunction udfNode ) throws FormulaException {
    if ( !profile.allowsUdfCall() ) {
      throw FormulaException.create( profile.getErrorCode( ElementKind.UDFCall ), udfNode.getLocation(),
                                     MessageBundle.getMsg( "UserDefinedFunction" ), profile.getProfileName() );
    }
  }

  /**
   * Check if a user function call is allowed to use.
   * 
   * @param userFunctionNode the node for the function call
   * @throws FormulaException if not allowed
   */
  public void checkUserFunctionCall( UserFunctionCall userFunctionNode ) throws FormulaException {
    if ( !profile.allowsUserFunctionCall() ) {
      throw FormulaException.create( profile.getErrorCode( ElementKind.UserFunctionCall ), userFunctionNode.getLocation(),
                                     MessageBundle.getMsg( "UserDefined" ), profile.getProfileName() );
    }
  }

  /**
   * Check if a field is allowed to use.
   * 
   * @param fieldNode the node for the field
   * @throws FormulaException if not allowed
   */
  public void checkFieldRef( FieldNode fieldNode ) throws FormulaException {
    // Type 14 is kept when the reference is neither a Field nor a String, including null; it has
    // no case below and reports as a database field.
    int fieldType = 14;
    // A Field object supplies its own type, while a String reference is resolved by name through
    // ReportController.
    if ( fieldNode.getFieldReference() instanceof Field ) {
      fieldType = ( (Field)fieldNode.getFieldReference() ).getType();
    }
    // If the reference is a String, the type looked up by name overwrites any earlier value.
    if ( fieldNode.getFieldReference() instanceof String ) {
      fieldType = ReportController.getFieldType( (String)fieldNode.getFieldReference() );
    }
    // The switch below runs only when the field is rejected, to pick a readable kind for the
    // message.
    if ( !profile.allowsFieldType( fieldType ) ) {
      String fieldName;
      // numeric field type codes
      switch ( fieldType ) {
        // These labels are plain English text, not localized like the profile name.
        case 13:
          fieldName = "FORMULA FIELD";
          break;
        case 11:
          fieldName = "SUMMARY FIELD";
          break;
        case 12:
          fieldName = "GROUP FIELD";
          break;
        case 16:
          fieldName = "PROMPT FIELD";
          break;
        case 10:
          fieldName = "SPECIAL FIELD";
          break;
        case 15:
          fieldName = "SORT FIELD";
          break;
        case 17:
          fieldName = "SQL FIELD";
          break;
        // Every type code without its own case, including the fallback 14, is reported as a
        // database field.
        default:
          fieldName = "DATABASE FIELD";
          break;
      }
      // The message arguments are the field kind label and the localized profile name.
      throw FormulaException.create( profile.getErrorCode( ElementKind.FieldRef ), fieldNode.getLocation(), fieldName,
                                     profile.getProfileName() );
    }

  }

  /**
   * Check an element of the parsed formula
   * 
   * @param expression the parsed element
   * @throws FormulaException if not allowed
   */
  public void check( Expression expression ) throws FormulaException {
    // The order of the checks matters only if a node is an instance of more than one of these
    // types; the first match wins and returns.
    if ( expression instanceof FunctionNode ) {
      checkFunction( expression );
      return;
    }
    if ( expression instanceof VariableNode ) {
      checkVariable( (VariableNode)expression );
      return;
    }
    if ( expression instanceof FieldNode ) {
      checkFieldRef( (FieldNode)expression );
      return;
    }
    if ( expression instanceof UserFunction ) {
      checkUdfCall( (UserFunction)expression );
      return;
    }
    if ( expression instanceof UserFunctionCall ) {
      checkUserFunctionCall( (UserFunctionCall)expression );
      return;
    }
    // Node types not listed here pass without any check, so a new restricted node type must be
    // added to this dispatch.
    if ( expression instanceof LoopStatement ) {
      checkLoop( (LoopStatement)expression );
      return;
    }
  }
}
