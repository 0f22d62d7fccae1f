/*
 * Tries statement forms before general expressions. Token 423 followed by 420 or 430 becomes an
 * ExitLoop. An identifier followed by 708 becomes an assignment, and an identifier followed by an
 * index group and 708 becomes an indexed assignment. Every other case, including an identifier
 * with an index group but no 708, is reparsed from the original offset by fallbackRule, the
 * outermost operator rule. This rule never returns null; when fallbackRule yields nothing it
 * throws ExpressionRequired.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.ExitLoop;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses an exit statement ("exit for", "exit while"), an assignment to a variable or an array element,
 * and otherwise falls back to the expression rule.
 */
public class OperandRule extends ParseRule {

    @Override
    public ParseResult parse( int offset, ParserContext context ) throws FormulaException {
        int offset0 = offset;
        List<Token> tokens = context.getTokens();
        Token firstToken = tokens.get( offset );
        int firstType = firstToken.getType();
        if( firstType == 423 ) {
            Token secondToken;
            int secondType;
            // The size check stops a trailing 423 from reading past the list. In that case
            // secondType is -1, matches neither keyword, and leads to KeywordRequired.
            if(tokens.size()>offset+1) {
                secondToken = tokens.get( offset+1 );
                secondType = secondToken.getType();
            } else {
                secondToken = null;
                secondType = -1;
            }
            if( secondType == 420 ) { // for
                // An exit statement always consumes exactly two tokens.
                return new ParseResult( 2, new ExitLoop( new SourcePosition( firstToken, secondToken ), false ) );
            }
            if( secondType == 430 ) { // while
                return new ParseResult( 2, new ExitLoop( new SourcePosition( firstToken, secondToken ), false ) );
            }
            throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, firstToken, "for", "while" );
        }
        if( firstType == 301 ) {
            ParseResult indexResult;
            Token secondToken;
            int secondType;
            if(tokens.size()>offset+1) {
                secondToken = tokens.get( offset+1 );
                secondType = secondToken.getType();

                if( secondType == 708 ) {
                    NamedVariable variable = context.resolveVariable( firstToken, false );
                    // Recursing into operandRule lets the value itself be another assignment, so a
                    // chain of identifier–708 pairs nests to the right.
                    indexResult = RuleRegistry.operandRule.parse( offset + 2, context );
                    if( indexResult != null ) {
                        // The end position offset + 1 + count is the last value token, because the
                        // value starts at offset + 2 and spans count tokens.
                        Evaluable valueNode = new AssignmentNode( variable, indexResult.getValue(), new SourcePosition( firstToken, tokens.get( offset + 1 + indexResult.getType() ) ) );
                        // Two extra tokens cover the identifier and the 708 token. Offset still
                        // equals offset0 here, so the count is already relative to the start.
                        indexResult.set( 2 + indexResult.getType(), valueNode );
                        return indexResult;
                    }
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, firstToken );
                }
                if( secondType == 91 ) {
                    offset++; // point to the [
                    indexResult = RuleRegistry.indexRule.parse( offset, context );
                    if( indexResult == null ) {
                        throw FormulaParserException.create( ReportErrorCode.RangeIndexRequired, true, secondToken );
                    }
                    offset += indexResult.getType(); // token after the index
                    Token t = tokens.get( offset );
                    // Only a following 708 makes this an indexed assignment. Otherwise control
                    // falls through to fallbackRule, which reparses identifier and index from
                    // offset0 and drops the indexResult parsed here.
                    if( t.getType() == 708 ) {
                        offset++;
                        // The variable is resolved only after the index has parsed and the
                        // assignment is certain.
                        NamedVariable variable = context.resolveVariable( firstToken, false );
                        ParseResult valueResult = RuleRegistry.operandRule.parse( offset, context );
                        if( valueResult == null ) {
                            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
                        }
                        offset += valueResult.getType();
                        // The count covers the identifier, the index group, the 708 token and the
                        // value.
                        valueResult.set( offset - offset0, new AssignmentNode( variable, valueResult.getValue(), indexResult.getValue(), new SourcePosition(
                            firstToken, tokens.get( offset - 1 ) ) ) );
                        return valueResult;
                    }
                }
            }
        }
        // The parse restarts at offset0 because offset may already have moved past an index group.
        ParseResult result = RuleRegistry.fallbackRule.parse( offset0, context );
        if( result != null ) {
            return result;
        }
        throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, firstToken );
    }
}
