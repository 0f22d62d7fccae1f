package com.inet.report.formula.parser;

import com.inet.report.ArgumentErrors;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.VariableMap;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.profiles.ProfileChecker;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.i18n.ErrorCode;

import java.util.HashMap;
import java.util.List;

/**
 * This is the context of a parsing process.
 */
public class ParseContext {

  private FormulaContext context;

  private FunctionParser functionFactory;

  // the variables which are visible by their name
  private HashMap<String, FormulaVariable> declaredVariables;

  // the list of Tokens
  private List<Token> tokens;

  // the current Lexer, tokenized the Tokens
  private LexerBase currentLexer;

  private ProfileChecker profile = ProfileRegistry.defaultProfile;

  /**
   * Create a parse context from the available attributes.
   *
   * @param context the formula context
   * @param functionFactory an instance of a FunctionParser
   * @param profile the profile to check
   */
  public ParseContext(FormulaContext context, FunctionParser functionFactory, ProfileChecker profile) {
    super();
    this.context = context;
    // A null profile falls back to the default profile.
    this.profile = profile != null ? profile : ProfileRegistry.defaultProfile;
    if (functionFactory == null) {
      ArgumentErrors.argumentEmptyError("functionFactory", null);
    }
    this.functionFactory = functionFactory;
    // The context must not be null. Local variables are cleared, so each parse starts with none
    // declared.
    context.clearLocalVariables();
  }

  /**
   * @return the formula context
   */
  public FormulaContext getContext() {
    return context;
  }

  /**
   * Getter for tokens
   *
   * @return the List of tokens
   */
  public List<Token> getTokens() {
    return tokens;
  }

  /**
   * Setter for tokens
   *
   * @param tokens the list of token
   */
  public void setTokens(List<Token> tokens) {
    this.tokens = tokens;
  }

  /**
   * Setter for lexer
   *
   * @param lexer the lexer
   */
  public void setLexer(LexerBase lexer) {
    this.currentLexer = lexer;
  }

  /**
   * Getter for lexer
   *
   * @return the lexer which created the toknes
   */
  public LexerBase getLexer() {
    return currentLexer;
  }

  /**
   * Declare a formula variable if its not already declared with matching properties and add them to the local scope as new declaration.
   * <p>
   *
   * @param scope the scope token type, 600 (shared), 601 (global) or 602 (local)
   * @param valueType the type of the new Variable
   * @param forArray true when the variable should be typed to an array
   * @param sizeExpression a size expression for Array declaring, else null
   * @param resizeable true when the array size is resizeable
   * @param token the token for the declared local variable
   * @return the declared NamedVariable
   */
  public NamedVariable declareVariable(
                                       int scope,
                                       int valueType,
                                       boolean forArray,
                                       Evaluable sizeExpression,
                                       boolean resizeable,
                                       Token token)
      throws FormulaException {
    return declareVariable(scope, valueType, forArray, sizeExpression, resizeable, token, false, false);
  }

  /**
   * Declare a formula variable if its not already declared with matching properties and add them to the local scope as new declaration.
   * <p>
   *
   * @param scope the scope token type, 600 (shared), 601 (global) or 602 (local)
   * @param valueType the type of the new Variable
   * @param forArray true when the variable should be typed to an array
   * @param sizeExpression a size expression for Array declaring, else null
   * @param resizeable true when the array size is resizeable
   * @param token the token for the declared local variable
   * @param must true if the variable must not be declared yet in this formula
   * @param keepCase true to keep the case of the variable name
   * @return the declared NamedVariable
   */
  public NamedVariable declareVariable(
                                       int scope,
                                       int valueType,
                                       boolean forArray,
                                       Evaluable sizeExpression,
                                       boolean resizeable,
                                       Token token,
                                       boolean must,
                                       boolean keepCase)
      throws FormulaException {
    // Lower-casing unless keepCase must match resolveVariable, or declared names would not be
    // found again.
    String name = null;
    if (keepCase) {
      name = token.getContent();
    } else {
      name = token.getContent().toLowerCase();
    }
    // check for a correct scope
    int s = 0;
    // Maps the scope token to the stored scope: 600 shared becomes 2, 601 global becomes 1, and
    // anything else is local as 0.
    switch (scope) {
      case 600:
        s = 2;
        break;
      case 601:
        s = 1;
        break;
      default: // 602, local
        s = 0;
        break;
    }
    // The combined type is the base type, +128 if resizeable and +256 for an array. A resizeable
    // NUMBERVAR array is 6+128+256=390. Redeclaration checks compare this combined value.
    valueType = mapValueType(valueType);
    if (resizeable) {
      valueType = valueType + 128;
    }
    if (forArray) {
      valueType = valueType + 256;
    }
    VariableMap variables = null;
    switch (scope) {
      case 600:
        variables = context.getVariableScopes().getSharedVariables();
        break;
      case 601:
        variables = context.getVariableScopes().getGlobalVariables();
        break;
      default: // 602, local
        variables = context.getLocalVariables();
        break;
    }
    // check if the name is already used
    if (declaredVariables != null) {
      // Redeclaring in the same formula is an error with must, or with another scope or type;
      // otherwise the earlier variable is returned unchanged.
      FormulaVariable fv = (FormulaVariable)declaredVariables.get(name);
      if (fv != null) {
        if (must) {
          throw FormulaParserException.create(ErrorCode.AlreadyDeclared, false, token, token.getContent());
        }
        if (fv.getScope() != s) {
          throw FormulaParserException.create(ErrorCode.AlreadyDeclaredScope, false, token, token.getContent());
        }
        try {
          if (fv.getValueType(context) != valueType) {
            throw FormulaParserException.create(ErrorCode.AlreadyDeclaredType, false, token, token.getContent());
          }
        } catch (ReportException e) {
          throw FormulaParserException.create(e.getMessage(), false, token, e.getErrorCode());
        }
        return fv;
      }
    }
    NamedVariable row = null;
    // May drop a stale entry from the scope map.
    FormulaVariable existVariable = findVariable(name, variables, valueType);
    try {
      // A value type of 0, from an unmapped declaration token, skips the type check.
      if (existVariable != null && valueType != 0) {
        if (existVariable.getValueType(context) != valueType) {
          List<FormulaField> fields = existVariable.getFormulaFields();
          // findVariable already dropped mismatching variables with no fields, so a mismatching
          // variable here names at least one formula field.
          throw FormulaParserException.create(
              ErrorCode.AlreadyDeclaredTypeGS,
              false,
              token,
              token.getContent(),
              fields.get(0).getName());
        }
      }
    } catch (ReportException e) {
      // Other report exceptions from the type lookup are ignored, and declaration continues.
      if (e instanceof FormulaParserException) {
        throw (FormulaParserException)e;
      }
    }
    if (existVariable == null) { // declare the variable in its scope
      existVariable = new FormulaVariable(valueType, name, forArray, s);
      if (sizeExpression != null) {
        existVariable.setSizeExpression(sizeExpression, context);
      }
      try {
        existVariable.reset(context);
      } catch (ReportException e) {
        throw FormulaParserException.create(e.getMessage(), false, token, e.getErrorCode());
      }
      variables.addVariable(existVariable);
    }

    // add the current field to the variable
    FormulaField current = context.getFormulaField();
    // Records the current field as a user of the variable, once only. findVariable checks this
    // list, and the GS error message names its first entry.
    if (current != null) {
      if (!existVariable.getFormulaFields().contains(current)) {
        existVariable.getFormulaFields().add(current);
      }
    }
    // check the profile
    getProfile().checkVariable(existVariable);

    // Created on first declaration. Until then resolveVariable reports every name as unknown.
    if (declaredVariables == null) {
      declaredVariables = new HashMap<String, FormulaVariable>();
    }
    declaredVariables.put(name, existVariable);
    // In field evaluation the caller receives a reference by name and scope instead of the
    // variable object.
    if (context.isFieldEvaluated()) {
      VariableReference reference = new VariableReference(valueType, name, s);
      reference.setPosition(token.getPosition());
      row = reference;
    } else {
      row = existVariable;
    }
    return row;
  }

  /**
   * Map the token type of a variable declaration to its value type.
   *
   * @param valueType the declaration token type
   * @return the value type, 0 if unknown
   */
  public int mapValueType(int valueType) {
    // STRINGVAR (610) gives 11, NUMBERVAR 6, CURRENCYVAR 7, DATEVAR 9, TIMEVAR 10, DATETIMEVAR 15
    // and BOOLEANVAR 8; any other token gives 0.
    int type = 0;
    switch (valueType) {
      case 610:
        type = 11;
        break;
      case 611:
        type = 6;
        break;
      case 612:
        type = 7;
        break;
      case 613:
        type = 9;
        break;
      case 614:
        type = 10;
        break;
      case 615:
        type = 15;
        break;
      case 616:
        type = 8;
        break;
    }
    return type;
  }

  private FormulaVariable findVariable(String name, VariableMap variables, int valueType) {
    // check if the variable exist
    FormulaVariable existVariable = (FormulaVariable)variables.get(name);
    // A variable used by no formula field whose type differs is removed, so the caller declares it
    // afresh with the new type.
    if (existVariable != null && existVariable.getFormulaFields().size() == 0 && existVariable.getValueType(null) != valueType) {
      variables.remove(name);
      existVariable = null;
    }
    return existVariable;
  }

  /**
   * Resolve a formula variable.
   *
   * @param token the token with the name of the variable
   * @param keepCase true to keep the case of the variable name
   * @return the declared NamedVariable
   * @throws FormulaParserException if no declared Variable with the specified name exits
   */
  public NamedVariable resolveVariable(Token token, boolean keepCase) throws FormulaParserException {
    // With nothing declared yet, even existing global or shared names are reported as unknown
    // rather than as undeclared.
    if (declaredVariables == null) {
      throw FormulaParserException.create(ErrorCode.UnknownVariable, false, token, token.getContent());
    }
    String name = null;
    if (keepCase) {
      name = token.getContent();
    } else {
      name = token.getContent().toLowerCase();
    }
    FormulaVariable variable = (FormulaVariable)declaredVariables.get(name);
    if (variable != null) {
      if (context.isFieldEvaluated()) {
        return new VariableReference(variable.getValueType(context), name, variable.getScope());
      } else {
        return variable;
      }
    }
    // Global and shared variables must be declared in this formula before use; the error names
    // which scope holds the name.
    variable = (FormulaVariable)context.getVariableScopes().getGlobalVariables().get(name);
    if (variable != null) {
      throw FormulaParserException.create(ErrorCode.GlobaVariableHasToBeDeclared, false, token, token.getContent());
    }
    variable = (FormulaVariable)context.getVariableScopes().getSharedVariables().get(name);
    if (variable != null) {
      throw FormulaParserException.create(ErrorCode.SharedVariableHasToBeDeclared, false, token, token.getContent());
    }
    throw FormulaParserException.create(ErrorCode.UnknownVariable, false, token, token.getContent());
  }

  /**
   * @return the functionFactory
   */
  public FunctionParser getFunctionFactory() {
    return functionFactory;
  }

  /**
   * @return the profile
   */
  public ProfileChecker getProfile() {
    return profile;
  }

  /**
   * @return the context's evaluation mode
   */
  public int getEvalMode() {
    return context.getRecursionDepth();
  }

}
