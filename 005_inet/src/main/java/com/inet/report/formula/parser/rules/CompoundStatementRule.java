/*
 * Parses a whole formula body: it skips leading empty statements, reads an optional declaration
 * block, then reads one or more expressions separated by semicolon tokens (59), and requires the
 * end token (1000) to follow. Declarations and expressions are parsed by the shared rules in
 * ParseRules, and the number of tokens each one consumed is added to a running index. A single
 * expression without declarations is returned unchanged. Otherwise every part goes into one
 * ExpressionList with the declarations first. Tokens left before the end raise an
 * UnfinishedFormula error that spans to the last token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.ExpressionList;
import com.inet.report.formula.ast.VariableDeclarations;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

public class CompoundStatementRule extends ParseRule {

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {

        List<Token> tokens = context.getTokens();
        // startIndex is kept so that the total consumed length can be computed as index -
        // startIndex once index has moved forward.
        int startIndex = index;
        // skip empty statements
        while( tokens.get( index ).getType() == 59 ) {
            index++;
        }
        // when code section is empty
        if( tokens.get( index ).getType() == 1000 ) {
            // A body made only of empty statements yields a constant node with code 2500 and a
            // consumed length of 0.
            return new ParseResult( 0, new ConstantNode( 2500, tokens.get( index ).toRange() ) );
        }
        // read optional declarations
        VariableDeclarations decl = null;
        if( tokens.get( index ).getType() == 350 ) {
            ParseResult rule = ParseRules.optionalDeclRule.parse( index, context );
            decl = (VariableDeclarations)rule.getFormula();
            // getIndex() on a rule result is the number of tokens that sub-rule consumed, not an
            // absolute position, so it is always added to index.
            index += rule.getIndex();
        }
        ParseResult firstStatement = ParseRules.expressionRule.parse( index, context );
        ParseResult rule;
        if( firstStatement != null ) {
            index += firstStatement.getIndex();
            ExpressionList statements = null;
            // collect multiple subformulas into a list
            while( tokens.get( index ).getType() == 59 ) {
                index += 1;
                // For "a;;b" the second semicolon is skipped by continue and seen again by the
                // loop condition. For a trailing "a;" the end token fails the loop condition and
                // stops the loop.
                if( tokens.get( index ).getType() == 1000 || tokens.get( index ).getType() == 59 )
                    continue;
                rule = ParseRules.expressionRule.parse( index, context );
                if( rule == null ) {
                    // A null result ends collection, and the token left at index then goes to the
                    // end-of-formula check below.
                    break;
                } else {
                    // The list is created lazily, so a body with one expression and no
                    // declarations keeps the bare expression node.
                    if( statements == null ) {
                        statements = new ExpressionList();
                        // private variable declarations are part of the
                        // statements
                        if( decl != null ) {
                            statements.add( decl );
                        }
                        statements.add( firstStatement.getFormula() );
                    }
                    statements.add( rule.getFormula() );
                    index += rule.getIndex();
                }
            }
            // Declarations followed by a single expression still need a list, otherwise the
            // declarations would be dropped from the result.
            if( decl != null && statements == null ) {
                statements = new ExpressionList();
                statements.add( decl );
                statements.add( firstStatement.getFormula() );
            }
            if( statements != null ) {
                // firstStatement is reused as the result holder, and its length becomes the total
                // consumed from startIndex; for example "a ; b" starting at 0 ends with index 3
                // and length 3.
                firstStatement.set( index - startIndex, statements );
            }
        } else if( decl != null ) {
            // VAR must be followed by an expression
            throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index ) );
        }
        // expect end of formula
        Token token = tokens.get( index );
        if( token.getType() != 1000 && token.getType() != 1000 ) {
            throw FormulaErrors.withLocation( ParseErrors.fromErrorCode( ReportErrorCode.UnfinishedFormula, true, token ), new SourceLocation( token, tokens.get( tokens.size() - 1 ) ) );
        }

        // This is never null here: a missing first expression throws ExpressionRequired after
        // declarations, and otherwise fails the end check because index still points at a non-end
        // token.
        return firstStatement;
    }

}
