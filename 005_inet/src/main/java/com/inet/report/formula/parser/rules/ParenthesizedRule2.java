/*
 * Parses a group that starts at '(' (40). The group is either empty parentheses, a single
 * expression, or several expressions separated by tokens of type 59 or 58, which are collected
 * into an ExpressionList. After the closing ')' (41), any number of indexRule results are applied,
 * and each one wraps the group in an OperatorNode with code 134. Lengths are counted from the
 * token after '(', and the opening bracket is added back at the end. The method returns null when
 * the first token is not '('.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaItem;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.ExpressionList;
import com.inet.report.formula.ast.OperatorNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

public class ParenthesizedRule2 extends ParseRule {

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        if( tokens.get( index ).getType() == 40 ) {
            // recognize optional parameter list of sub-formulas
            index = index + 1;
            // when code section is empty
            if( tokens.get( index ).getType() == 41 ) {
                // Empty parentheses "()" consume 2 tokens and yield the constant node with code
                // 2500.
                return new ParseResult( 2, new ConstantNode( 2500, tokens.get( index ).toRange() ) );
            }

            ParseResult rule = ParseRules.expressionRule.parse( index, context );
            if( rule != null ) {
                int ruleLength = rule.getIndex();
                FormulaItem inlineArgumentsFormula = null;
                // check for optional seperator to declare argument list
                ParseResult arguments = rule;
                // Repeated separators are skipped one at a time, and a separator followed directly
                // by ')' simply ends the group.
                while( tokens.get( index + ruleLength ).getType() == 59
                        || tokens.get( index + ruleLength ).getType() == 58 ) {
                    ruleLength++;
                    if( tokens.get( index + ruleLength ).getType() != 41
                            && tokens.get( index + ruleLength ).getType() != 59
                            && tokens.get( index + ruleLength ).getType() != 58 ) {
                        arguments = ParseRules.expressionRule.parse( index + ruleLength, context );
                        if( arguments == null ) {
                            // A null sub-result leaves arguments null, and that selects the ")"
                            // message below.
                            break;
                        }
                        // The list is created lazily with the first expression, so a single
                        // expression stays a bare node.
                        if( inlineArgumentsFormula == null ) {
                            inlineArgumentsFormula = new ExpressionList();
                            ExpressionList list = (ExpressionList)inlineArgumentsFormula;
                            list.add( rule.getFormula() );
                        }
                        ExpressionList list = (ExpressionList)inlineArgumentsFormula;
                        list.add( arguments.getFormula() );
                        ruleLength += arguments.getIndex();
                    }
                }
                if( inlineArgumentsFormula == null ) {
                    inlineArgumentsFormula = rule.getFormula();
                }
                // The expected text in the error is ")" when a separator was followed by something
                // that is not an expression, and ";" otherwise; for example "(a b" reports ";"
                // expected at b.
                if( tokens.get( index + ruleLength ).getType() != 41 ) {
                    if( arguments == null ) {
                        throw ParseErrors.fromErrorCode( ReportErrorCode.TokenMismatch, false,
                            tokens.get( index + ruleLength ), ")" );
                    } else {
                        throw ParseErrors.fromErrorCode( ReportErrorCode.TokenMismatch, false,
                            tokens.get( index + ruleLength ), ";" );
                    }
                }
                ruleLength++;
                // check for index operator
                ParseResult indexAccess = ParseRules.indexRule.parse( index + ruleLength, context );
                while( indexAccess != null ) {
                    Token token = tokens.get( index + ruleLength );
                    // The range of each index node is taken from the token where that index access
                    // starts.
                    inlineArgumentsFormula = new OperatorNode( 134, indexAccess.getFormula(), inlineArgumentsFormula, token.toRange() );
                    ruleLength += indexAccess.getIndex();
                    indexAccess = ParseRules.indexRule.parse( index + ruleLength, context );
                }
                // wrap available FormulaItem into rule, the length includes the opening bracket
                rule.set( ruleLength + 1, inlineArgumentsFormula );
                if( inlineArgumentsFormula != null
                        && inlineArgumentsFormula instanceof ChildNode ) {
                    ((ChildNode)inlineArgumentsFormula).setLocation( new SourceLocation( tokens.get( index - 1 ), tokens.get( index + ruleLength - 1 ) ) );
                }
                return rule;
            }
            throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index ) );
        }
        return null;
    }

}
