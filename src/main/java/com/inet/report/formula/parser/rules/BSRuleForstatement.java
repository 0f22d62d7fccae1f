/*
 * Parses a For loop with the tokens for, identifier, "=", start value, "to", end value, an
 * optional step value, a body and "next", followed by an optional repeat of the loop variable. A
 * Loop node is built from these parts. The start value uses the plus/minus rule, while the end and
 * step values use the general value rule. The loop variable after "next" must be the same object
 * as the one after "for", or both must be equal VariableReference instances. A missing step
 * defaults to an Integer 1, and an empty body gets an Objekt placeholder.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Loop;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * A rule to evaluate the possible control of a For loop
 * 
 */
public class BSRuleForstatement extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue( int index, ParserContext context ) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int curIndex = index;
        // The post-increment means curIndex already points past each checked token; the following
        // reads use the same pattern.
        Token curToken = tokenList.get( curIndex++ );

        // a control is detectable by its initialisation
        if( curToken.getType() != 420 ) {
            // Returning null when the first token is not the for keyword lets callers try other
            // statement rules; after this point, any mismatch is an error.
            return null;
        }

        IVariable forLoopVar = null;
        curToken = tokenList.get( curIndex++ );
        if( curToken.getType() != 301 ) {
            throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, curToken );
        }
        // The loop variable is looked up through the context when the for header is parsed.
        forLoopVar = context.getVariable( curToken, false );

        curToken = tokenList.get( curIndex++ );
        if( curToken.getType() != 61 ) {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, curToken, "=" );
        }

        // The start value is parsed by RULE_PLUSMIN, while the end and step values below use
        // RULE_HASVALUE.
        ParserReturnValue fromValue = BasicRuleSet.RULE_PLUSMIN.getParsedValue( curIndex, context );
        if( fromValue == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokenList.get( curIndex ) );
        }
        curIndex += fromValue.getMatchLength();

        // "to" keyword
        curToken = tokenList.get( curIndex++ );
        if( curToken.getType() != 500 ) {
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, curToken, "to" );
        }

        ParserReturnValue toValue = BasicRuleSet.RULE_HASVALUE.getParsedValue( curIndex, context );
        if( toValue == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokenList.get( curIndex ) );
        }
        curIndex += toValue.getMatchLength();

        // optional "step" keyword
        curToken = tokenList.get( curIndex );
        ParserReturnValue stepValue = null;
        // Without the step keyword, curIndex is not advanced and the token is left for the body.
        if( curToken.getType() == 421 ) {
            curIndex++;
            stepValue = BasicRuleSet.RULE_HASVALUE.getParsedValue( curIndex, context );
            if( stepValue == null ) {
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokenList.get( curIndex ) );
            }
            curIndex += stepValue.getMatchLength();
        }

        // Tokens skipped by skipSemiTokens are passed over before the body is parsed.
        curIndex = skipSemiTokens( curIndex, context );
        ParserReturnValue innerBlock = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( curIndex, context );
        if( innerBlock == null ) {
            // The error is reported at the last token examined before the body, which is the token
            // after the end value or the step keyword.
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, curToken );
        }
        curIndex += innerBlock.getMatchLength();

        // "next" keyword
        curToken = tokenList.get( curIndex++ );
        if( curToken.getType() != 424 ) {
            // Because curIndex was already incremented, the error points at curIndex - 1, the
            // token that should have been "next".
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokenList.get( curIndex - 1 ), "next" );
        }

        curToken = tokenList.get( curIndex );
        if( curToken.getType() == 301 ) {
            IVariable forNextLoopVar = context.getVariable( curToken, false );
            // Matching objects pass directly. Different objects are accepted only when both are
            // equal VariableReference instances; otherwise a loop-variable mismatch error is
            // raised.
            if( forLoopVar != forNextLoopVar ) {
                if( !( forLoopVar instanceof VariableReference ) || !( forNextLoopVar instanceof VariableReference ) || !forLoopVar.equals( forNextLoopVar ) ) {
                    throw FormulaParserException.create( ErrorCode.LoopVarNotEqual, false, curToken, curToken.getContent() );
                }
            }
            curIndex++;
        }

        Token forLoop = tokenList.get( index );
        Loop result = new Loop( Loop.Type.FOR, forLoop.getPosition() );
        // The new loop is passed to the parser profile before it is filled.
        context.getProfile().allowesLoop( result );

        result.setVariableForLoop( forLoopVar );
        result.setFrom( fromValue.getEvaluable() );
        result.setTo( toValue.getEvaluable() );
        if( innerBlock.getEvaluable() != null ) {
            result.setLoopBlock( innerBlock.getEvaluable() );
        } else {
            // An empty loop body is replaced by a placeholder object at the position of the for
            // token.
            result.setLoopBlock( new Objekt( 2400, forLoop.getPosition() ) );
        }
        result.setVariableForLoop( forLoopVar );

        if( stepValue != null ) {
            result.setStep( stepValue.getEvaluable() );
        } else {
            // The default step is an Integer 1.
            result.setStep( new Objekt( new Integer( 1 ), 6, forLoop.getPosition() ) );
        }

        // The node spans from the for token to the last consumed token, which is "next" or the
        // variable after it.
        result.setPosition( new Position( tokenList.get( index ), tokenList.get( curIndex - 1 ) ) );
        // The body's return value is reused with the whole loop length. For "for i = 1 to 3 <n
        // body tokens> next i", the length is 8 + n.
        innerBlock.modify( curIndex - index, result );
        return innerBlock;
    }

}
