/*
 * Parses the two loop forms, each part being one operand from operandRule: a body followed by a
 * condition (422 … 430 …) and a condition followed by a body (430 … 422 …). Both build a
 * ForLoopNode registered with the context's profile. They differ in LoopType and in the do-variant
 * stored on the node. A missing operand raises ExpressionRequired where it was expected, a missing
 * second keyword raises KeywordRequired naming it, and any other first token yields null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.ForLoopNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * loop ::= &quot;DO&quot; operand &quot;WHILE&quot; operand | &quot;WHILE&quot; operand &quot;DO&quot; operand
 */
public class LoopRule extends ParseRule {

    @Override
    public ParseResult parse( int offset, ParserContext context ) throws FormulaException {
        int offset0 = offset;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( offset );
        int type = token.getType();
        // In the body-first form the body is parsed before the condition, so the token right after
        // the body must be 430.
        if( type == 422 ) {
            offset++;
            ParseResult bodyResult = RuleRegistry.operandRule.parse( offset, context );
            if( bodyResult == null ) {
                Token t = tokens.get( offset );
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
            }
            // Counts from operandRule are relative to where each parse started, so adding them
            // keeps offset on the next unread token.
            offset += bodyResult.getType();
            Token t = tokens.get( offset );
            if( t.getType() != 430 ) {
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, t, "while" );
            }
            offset++;
            ParseResult conditionResult = RuleRegistry.operandRule.parse( offset, context );
            if( conditionResult == null ) {
                Token t2 = tokens.get( offset );
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t2 );
            }
            offset += conditionResult.getType();
            // The node starts with the keyword's position and gets its full span once both
            // operands are known.
            ForLoopNode node = new ForLoopNode( ForLoopNode.LoopType.DO, token.getPosition() );
            context.getProfile().register( node );
            // Do-variant 2 marks the body-first form; the condition-first form stores 0.
            node.setDoVariant( 2 );
            node.setCondition( conditionResult.getValue() );
            node.setBody( bodyResult.getValue() );
            SourcePosition pos = new SourcePosition( tokens.get( offset0 ), tokens.get( offset - 1 ) );
            node.setPosition( pos );
            // The condition's ParseResult is reused as the return value. Its count becomes the
            // whole loop: for example, 422, a two-token body, 430 and a one-token condition give
            // 5.
            conditionResult.set( offset - offset0, node );
            return conditionResult;
        }
        // The condition-first form mirrors the branch above with the two keywords swapped.
        if( type == 430 ) {
            offset++;
            ParseResult conditionResult = RuleRegistry.operandRule.parse( offset, context );
            if( conditionResult == null ) {
                Token t = tokens.get( offset );
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
            }
            offset += conditionResult.getType();
            Token t = tokens.get( offset );
            if( t.getType() != 422 ) {
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, t, "do" );
            }
            offset++;
            ParseResult bodyResult = RuleRegistry.operandRule.parse( offset, context );
            if( bodyResult == null ) {
                Token t2 = tokens.get( offset );
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t2 );
            }
            offset += bodyResult.getType();
            ForLoopNode node = new ForLoopNode( ForLoopNode.LoopType.WHILE, token.getPosition() );
            node.setDoVariant( 0 );
            node.setCondition( conditionResult.getValue() );
            node.setBody( bodyResult.getValue() );
            conditionResult.set( offset - offset0, node );
            SourcePosition pos = new SourcePosition( tokens.get( offset0 ), tokens.get( offset - 1 ) );
            node.setPosition( pos );
            context.getProfile().register( node );
            return conditionResult;
        }
        // Null tells the caller that this token starts no loop.
        return null;
    }
}
