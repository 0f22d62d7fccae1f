/*
 * Parses IF ... THEN with an optional ELSE into a Branch node of type IF. The condition, the then
 * block and the else block are each parsed with the shared expression rule. The one exception is
 * an else directly followed by another if, which recurses into this rule so else-if chains nest
 * inside the else block. A missing expression or missing then raises a parser error, and a token
 * other than if returns null. The condition's return value is reused as the result and rewritten
 * to hold the whole branch and its match length.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Branch;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule for "IF ... THEN ..."
 */
public class CRRuleIfStatement extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokenList();

        // start keeps the index of the if token for the node's span and the match length while
        // position advances.
        int start = position;
        Token token = tokens.get( position );
        if( token.getType() == 400 ) {
            // fetch condition
            position++;
            ParserReturnValue condition = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue( position, context );
            if( condition != null ) {
                position += condition.getMatchLength();
            } else {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
            }

            token = tokens.get( position );
            // "then"
            if( token.getType() == 401 ) {
                // fetch then block
                position++;
                ParserReturnValue thenStatement = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue( position, context );
                if( thenStatement != null ) {
                    position += thenStatement.getMatchLength();
                } else {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                }

                token = tokens.get( position );
                // check if this is a ";" followed by an else statement
                if( token.getType() == 59 && tokens.get( position + 1 ).getType() == 402 ) {
                    // the semicolon is skipped only if the then block is not a sequence
                    if( !(thenStatement.getEvaluable() instanceof Sequence) ) {
                        // Consuming the ';' only after a non-Sequence then block lets "if c then
                        // a; else b" parse. When the then block is a Sequence, token stays at ';',
                        // the else check below fails, and the branch is built without an else
                        // part.
                        token = tokens.get( ++position );
                    }
                }
                if( token.getType() == 402 ) {
                    // fetch else part
                    position++;
                    ParserReturnValue elseStatement;
                    // an "if" directly after else is parsed as a nested if statement
                    if( position < tokens.size() && tokens.get( position ) != null
                            && tokens.get( position ).getType() == 400 ) {
                        // The size and null checks above guard the look-ahead past the else token
                        // before the nested if rule is called.
                        elseStatement = CrystalRuleSet.RULE_IFSTATEMENT.getParsedValue( position, context );
                    } else {
                        elseStatement = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue( position, context );
                    }
                    if( elseStatement != null ) {
                        position += elseStatement.getMatchLength();
                    } else {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                    }

                    // position now points past the else block, so position - start is the match
                    // length. For "if c then a else b" with single-token parts it is 6, and the
                    // node spans start to start+5.
                    Branch statement = new Branch( Branch.Type.IF );
                    statement.setCondition( condition.getEvaluable() );
                    statement.setThenBlock( thenStatement.getEvaluable() );
                    statement.setElseBlock( elseStatement.getEvaluable() );
                    statement.setPosition( new Position( tokens.get( start ), tokens.get( position - 1 ) ) );
                    condition.modify( position - start, statement );
                    return condition;
                } else {
                    // no else part found
                    Branch statement = new Branch( Branch.Type.IF );
                    // Without else the match ends after the then block, leaving whatever follows
                    // for the caller.
                    statement.setCondition( condition.getEvaluable() );
                    statement.setThenBlock( thenStatement.getEvaluable() );
                    statement.setPosition( new Position( tokens.get( start ), tokens.get( position - 1 ) ) );
                    condition.modify( position - start, statement );
                    return condition;

                }
            } else {
                // Reached when the condition is not followed by then; the error names the expected
                // keyword.
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, token, "then" );
            }
        }
        return null;
    }
}
