package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * A rule to evaluate a capsule around a value and asign it to the last rule
 * 
 */
public class BSRuleCapsule extends RuleBase {

    /**
     * Parses a parenthesised value and any range indices after it, each wrapping the result in an
     * array access.
     */
    @Override
    public ParserReturnValue getParsedValue( int index, ParserContext context ) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int curIndex = index;
        Token curToken = tokenList.get( curIndex );

        // the first token has to be a (
        if( curToken.getType() != 40 ) {
            return null;
        }
        curIndex += 1;

        // maybe we have a empty capsule
        if( tokenList.get( curIndex ).getType() == 41 ) {
            // "()" matches two tokens and yields a fixed placeholder object positioned at the
            // closing bracket.
            return new ParserReturnValue( 2, new Objekt( 2500, tokenList.get( curIndex ).getPosition() ) );
        }

        // within a capsule may be a typical calculation
        ParserReturnValue curValue = BasicRuleSet.RULE_HASVALUE.getParsedValue( curIndex, context );
        if( curValue == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokenList.get( curIndex ) );
        }
        // and the calculation will be the return
        ParserReturnValue ret = curValue;
        Evaluable eval = ret.getEvaluable();
        curIndex += curValue.getMatchLength();

        // at the end we need a )
        curToken = tokenList.get( curIndex );
        if( curToken.getType() != 41 ) {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokenList.get( curIndex ), ")" );
        }
        curIndex += 1;

        // The position is widened to include both brackets so errors point at the whole capsule.
        if( eval != null && eval instanceof EvaluableInternal ) {
            ( (EvaluableInternal)eval ).setPosition( new Position( tokenList.get( index ), tokenList.get( curIndex - 1 ) ) );
        }
        // now range indices can be given
        curValue = BasicRuleSet.RULE_RANGEINDEX.getParsedValue( curIndex, context );
        while( curValue != null ) {
            curToken = tokenList.get( curIndex );
            // array access
            eval = new Operation( 134, curValue.getEvaluable(), eval, new Position( tokenList.get( index ), curToken ) );
            curIndex += curValue.getMatchLength();
            curValue = BasicRuleSet.RULE_RANGEINDEX.getParsedValue( curIndex, context );
        }

        // now all works and the return value is modified
        ret.modify( curIndex - index, eval );
        return ret;
    }

}
