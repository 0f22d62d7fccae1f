/*
 * Parses a name token of type 301 or 621 as a variable reference or a function call, then any
 * index accesses that follow it. An argument list in parentheses marks a call. Without one, the
 * name is first resolved as a variable, and only an UnknownVariable error falls through to the
 * function factory lookup. The resolved node gets a source location and is registered as a
 * reference in the context profile. Each following token of type 91 is handed to indexRule, and
 * each result wraps the previous node in an OperatorNode with code 134. The method returns null
 * when the first token is neither type.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaItem;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.OperatorNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionRef;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

public class FunctionCallRule2 extends ParseRule {

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int ruleLength = 0;

        FormulaItem inlineFormula = null;
        // check optional parameter list when indicated by '('
        int type = tokens.get( index + ruleLength++ ).getType();
        if( type == 301 || type == 621 ) {
            // recognized variable or function
            Token token = tokens.get( index );
            FormulaItem[] arguments = null;
            // read argument list
            boolean isFunction = false;
            type = tokens.get( index + ruleLength ).getType();
            if( type == 40 ) {
                ruleLength++;
                isFunction = true;
                token = tokens.get( index + ruleLength );
                ArrayList<FormulaItem> list = new ArrayList<FormulaItem>();
                // Each argument is an expression followed by a separator, either ',' (44) or ')'
                // (41). The separator is consumed by post-increment, so after ')' ruleLength
                // points past it. Example: "f(a, b)" reaches 2 after '(', 4 after "a ,", and 6
                // after "b )".
                while( token.getType() != 41 ) {
                    ParseResult rule = ParseRules.expressionRule.parse( index + ruleLength, context );
                    if( rule != null ) {
                        list.add( rule.getFormula() );
                    } else {
                        // The error for a missing argument is located at the function name, not at
                        // the failing position.
                        throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index ) );
                    }
                    ruleLength += rule.getIndex();
                    token = tokens.get( index + ruleLength++ );
                    if( token.getType() != 44 && token.getType() != 41 ) {
                        throw ParseErrors.fromErrorCode( ReportErrorCode.TokenMismatch, false, token, ",\" or \")" );
                    }
                }
                // For "f()" the loop body never runs, so the ')' is counted here, giving
                // ruleLength 3.
                if( list.size() == 0 ) {
                    ruleLength++;
                }
                arguments = list.toArray( new FormulaItem[list.size()] );
            }
            if( !isFunction ) {
                try {
                    // check variable
                    inlineFormula = context.resolveVariable( token, false );
                } catch( FormulaException e ) {
                    // an unknown variable may still be a function
                    if( e.getErrorCode() != ReportErrorCode.UnknownVariable.getErrorCodeNumber() ) {
                        throw e;
                    }
                }
            }
            // This is reached for a call with parentheses, or for a bare name that is not a known
            // variable.
            if( inlineFormula == null ) {
                // resolve the identifier as a function call
                FunctionRef function = context.getFunctionFactory().findFunction( tokens.get( index ).getText() );
                if( function == null ) {
                    if( isFunction ) {
                        throw ParseErrors.fromErrorCode( ReportErrorCode.UnknownFunction, false, tokens.get( index ), tokens.get( index ).getText() );
                    }
                    // A bare name that matches neither a variable nor a function gets the combined
                    // error, while a name with parentheses gets UnknownFunction.
                    throw ParseErrors.fromErrorCode( ReportErrorCode.UnknownVariableOrFunction, false, tokens.get( index ), tokens.get( index ).getText() );
                }
                token = tokens.get( index );
                try {
                    // For a bare function name, arguments is still null when it is passed to the
                    // factory.
                    inlineFormula = context.getFunctionFactory().createFunctionCall( function, arguments, token );
                } catch( FormulaException fpe ) {
                    // A FormulaException is rethrown as it is. Other ReportExceptions are wrapped
                    // with the name token's position.
                    throw fpe;
                } catch( ReportException e2 ) {
                    throw ParseErrors.wrap( e2, token );
                }
            }
            // add location to variables and function calls
            if( inlineFormula != null && inlineFormula instanceof ChildNode ) {
                ((ChildNode)inlineFormula).setLocation( new SourceLocation( tokens.get( index ), tokens.get( index + ruleLength - 1 ) ) );
            }
            context.getProfile().addReference( inlineFormula );
        } else {
            return null;
        }
        // nested rule for index call
        FormulaItem outerFormula = inlineFormula;
        Token token = tokens.get( index + ruleLength );
        // The loop also ends when indexRule returns null, even if the current token is still type
        // 91.
        while( token.getType() == 91 ) {
            ParseResult rule = ParseRules.indexRule.parse( index + ruleLength, context );
            if( rule != null ) {
                ruleLength += rule.getIndex();
                // Consecutive index accesses nest, so each later one wraps the earlier access.
                // Every location starts at the name token.
                outerFormula = new OperatorNode( 134, rule.getFormula(), outerFormula, new SourceLocation( tokens.get( index ), tokens.get( index + ruleLength - 1 ) ) );
            } else {
                break;
            }
        }
        return new ParseResult( ruleLength, outerFormula );
    }

}
