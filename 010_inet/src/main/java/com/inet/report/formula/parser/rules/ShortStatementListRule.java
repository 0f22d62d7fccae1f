/*
 * Parses statements separated by tokens of type 58 until a statement is followed by something
 * else. That token ends the list without an error and is left for the caller, as single-line if
 * bodies need for a following else or elseif. One statement is returned bare; two or more are
 * wrapped in an EvaluableSequence. Statements that parse to a LiteralNode evaluating to null are
 * treated as empty and skipped.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.EvaluableSequence;
import com.inet.report.formula.ast.LiteralNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule, which parses a list of statements, ending at the first statement
 * that is not followed by a separator.
 */
public class ShortStatementListRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startIndex, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int index = startIndex;
        Token token = tokens.get( index );

        // Only type 58 is skipped at the start, not type 59 as the full statement list does.
        if( token.getType() == 58 ) {
            index = skipLinebreaks( index, context );
        }
        EvaluableSequence results = null;
        Evaluable firstResult = null;
        ParseResult parseResult;
        do {
            parseResult = ParseRules.statementRule.parse( index, context );
            if( parseResult != null ) {
                try {
                    // skip empty statements
                    if( parseResult.getEvaluable() instanceof LiteralNode && parseResult.getEvaluable().eval( context.getFormula() ) == null ) {
                        index = index + parseResult.getLength();
                        token = tokens.get( index );
                        // Even an empty statement must be followed by a type 58 or 1000 token.
                        if( token.getType() != 58 && token.getType() != 1000 ) {
                            throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, token, new Object[0] );
                        }
                        if( token.getType() == 58 ) {
                            token = tokens.get( index = skipLinebreaks( index, context ) );
                        }
                        // In a do-while, continue jumps to the loop condition, which sees the
                        // updated token.
                        continue;
                    }
                } catch (ReportException e) {
                    throw FormulaParserException.create( e.getMessage(), false, tokens.get( index ), e.getErrorCode() );
                }
                index = index + parseResult.getLength();
                token = tokens.get( index );
                if( firstResult == null ) {
                    firstResult = parseResult.getEvaluable();
                } else {
                    // The sequence is created on the second statement, first adding the one held
                    // back.
                    if( results == null ) {
                        results = new EvaluableSequence();
                        results.add( firstResult );
                    }
                    results.add( parseResult.getEvaluable() );
                }
                // The list ends at the first statement not followed by 58 or 1000; index stays on
                // that token so the caller reads it next.
                if( token.getType() != 58 && token.getType() != 1000 ) {
                    if( results != null ) {
                        results.setPosition( new FormulaPosition( tokens.get( startIndex ), tokens.get( index - 1 ) ) );
                        return new ParseResult( index - startIndex, results );
                    } else {
                        return new ParseResult( index - startIndex, firstResult );
                    }
                }
                if( token.getType() == 58 ) {
                    token = tokens.get( index = skipLinebreaks( index, context ) );
                }

            }
        } while( parseResult != null && token.getType() != 1000 );
        if( results != null ) {
            return new ParseResult( index - startIndex, results );
        }
        // With nothing parsed the evaluable is null, and the length covers only separators skipped
        // at the start, possibly zero.
        return new ParseResult( index - startIndex, firstResult );
    }
}
