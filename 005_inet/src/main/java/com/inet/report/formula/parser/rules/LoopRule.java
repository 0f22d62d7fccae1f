/*
 * Parses the two loop forms that begin with token 422 or 430, where the body and the condition are
 * each a full expression parsed by ParseRules.expressionRule. Each form requires the other keyword
 * token between its two parts, builds a LoopStatement, adds it to the context's statement list and
 * returns the condition's ParseResult re-attached with the loop node and the total token count.
 * Any other first token yields null without error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Rule to parse a loop statement
 */
public class LoopRule extends ParseRule {

    @Override
    public ParseResult parse( int startPos, ParseContext context ) throws FormulaException {
        List<ParseContext2> tokens = context.getTokens();
        int pos = startPos;
        ParseContext2 token = tokens.get( pos );
        int type = token.getType();
        if( type == 422 ) {
            // do ... while ...
            pos++;
            ParseResult body = ParseRules.expressionRule.parse( pos, context );
            if( body == null ) {
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, tokens.get( pos ), new Object[0] );
            }
            // bodyEndPos is the first token after the body and must be type 430; otherwise the
            // error names "while".
            int bodyEndPos = pos + body.getTokenCount();
            if( tokens.get( bodyEndPos ).getType() != 430 ) {
                throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, tokens.get( bodyEndPos ), new Object[] { "while" } );
            }
            pos = bodyEndPos + 1;
            ParseResult condition = ParseRules.expressionRule.parse( pos, context );
            if( condition == null ) {
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, tokens.get( pos ), new Object[0] );
            }
            pos += condition.getTokenCount();
            // The keyword-only location is replaced below by the whole loop's span: 422 at 0, a
            // three-token body at 1..3, 430 at 4 and a two-token condition at 5..6 leave pos at 7,
            // giving span 0..6 and 7 tokens.
            LoopStatement loopStatement = new LoopStatement( LoopStatement.LoopType.DO, token.getLocation() );
            context.getStatements().add( loopStatement );
            // This form sets do-mode 2, the other form 0.
            loopStatement.setDoMode( 2 );
            loopStatement.setCondition( condition.getNode() );
            loopStatement.setBody( body.getNode() );
            loopStatement.setLocation( new SourceLocation( tokens.get( startPos ), tokens.get( pos - 1 ) ) );
            condition.attach( pos - startPos, loopStatement );
            return condition;
        } else if( type == 430 ) {
            // while ... do ...
            pos++;
            ParseResult condition = ParseRules.expressionRule.parse( pos, context );
            if( condition == null ) {
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, tokens.get( pos ), new Object[0] );
            }
            int conditionEndPos = pos + condition.getTokenCount();
            // The token after the condition must be 422; otherwise the error names "do".
            if( tokens.get( conditionEndPos ).getType() != 422 ) {
                throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, tokens.get( conditionEndPos ), new Object[] { "do" } );
            }
            pos = conditionEndPos + 1;
            ParseResult body = ParseRules.expressionRule.parse( pos, context );
            if( body == null ) {
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, tokens.get( pos ), new Object[0] );
            }
            pos += body.getTokenCount();
            LoopStatement loopStatement = new LoopStatement( LoopStatement.LoopType.WHILE, token.getLocation() );
            loopStatement.setDoMode( 0 );
            loopStatement.setCondition( condition.getNode() );
            loopStatement.setBody( body.getNode() );
            condition.attach( pos - startPos, loopStatement );
            loopStatement.setLocation( new SourceLocation( tokens.get( startPos ), tokens.get( pos - 1 ) ) );
            context.getStatements().add( loopStatement );
            return condition;
        }
        // Null lets the caller try other rules at this position.
        return null;
    }

}
