/*
 * Parses a select statement into a ConditionalFormula of kind SELECT. After the opening 410 and
 * 411 tokens, the select value is read by ParserRules.assertRule. Each later clause opened by 411
 * either starts the default branch, when a 402 token follows, or lists case values for a statement
 * list. Case values are read by ParserRules.operandRule, separated by 44 tokens and ended by 59 or
 * 58. Clauses are collected in two parallel lists and flattened at the end into matching
 * conditions and results arrays, and the value's ParseResult is reused as the returned result.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConditionalFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * "select" "case" expression separators ("case" expression ("," expression)*
 * (";" | ":") separators statement-list)* ["case" "else" separators statement-list] "end" "select"
 */
public class SelectCaseRule extends ParseRule {

    @Override
    public ParseResult parse( int tokenIndex, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        int index = tokenIndex;
        ParserToken t = tokens.get( index );

        if ( t.getType() != 410 ) {
            return null;
        }
        index++;
        // Stays true until a clause or the default yields a non-null statement list. If that never
        // happens, the statement has no formula, but its tokens are still consumed.
        boolean switchEmpty = true;
        // index-- moves back to the token just read, so the error points at that token rather than
        // the one after it.
        if ( tokens.get( index++ ).getType() != 411 ) {
            index--;
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index ), "case" );
        }

        ConditionalFormula select = new ConditionalFormula( ConditionalFormula.Kind.SELECT );

        // Counts every case value parsed, including those whose clause is later dropped. It only
        // sizes the flattened lists and decides whether flattening runs.
        int caseCount = 0;
        // conditions.get(i) holds the case values of the clause whose statement list is
        // conditionStatements.get(i). Both lists grow together, so they always have the same
        // length.
        ArrayList<ArrayList<Formula>> conditions = new ArrayList<>();
        ArrayList<Formula> conditionStatements = new ArrayList<>();

        // parse the select value
        ParseResult value = ParserRules.assertRule.parse( index, context );
        if ( value == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( index ) );
        }
        index = skipSeparators( index + value.getPosition(), context );

        boolean defaultExists = false;
        while ( true ) {
            t = tokens.get( index );
            if ( t.getType() != 411 ) {
                break;
            }
            index++;

            if ( tokens.get( index ).getType() == 402 ) {
                // A second default is rejected. Because the loop goes on after a default, ordinary
                // case clauses may still follow it.
                if ( defaultExists ) {
                    throw FormulaParserException.create( ErrorCode.CaseElseOnlyOnce, false, tokens.get( index ) );
                }
                defaultExists = true;
                index++;
                index = skipSeparators( index, context );
                ParseResult r = ParserRules.expressionRule.parse( index, context );
                if ( r == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                }
                index += r.getPosition();
                // An empty default body leaves the default unset and does not clear switchEmpty.
                if ( r.getFormula() != null ) {
                    select.setDefaultExpr( r.getFormula() );
                    switchEmpty = false;
                }
                continue;
            }

            ArrayList<Formula> localCases = new ArrayList<>();

            // parse the case value
            t = null;
            ParseResult r = ParserRules.operandRule.parse( index, context );
            if ( r == null ) {
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( index ) );
            }
            index += r.getPosition();
            localCases.add( r.getFormula() );
            caseCount++;
            t = tokens.get( index );
            while ( t.getType() == 44 ) {
                index++;
                r = ParserRules.operandRule.parse( index, context );
                if ( r == null ) {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( index ) );
                }
                index += r.getPosition();
                localCases.add( r.getFormula() );
                caseCount++;
                t = tokens.get( index );
            }

            // The case value list must end with a type 59 or 58 token, and a missing one is
            // reported as a required line break.
            if ( t.getType() != 59 && t.getType() != 58 ) {
                throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( index ) );
            }
            index = skipSeparators( index, context );

            // parse the case statements
            r = ParserRules.expressionRule.parse( index, context );
            if ( r == null ) {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
            }
            index += r.getPosition();
            // A clause whose statement list yields null is dropped entirely, including its case
            // values.
            if ( r.getFormula() != null ) {
                switchEmpty = false;
                conditions.add( localCases );
                conditionStatements.add( r.getFormula() );
            }
        }

        // The token just before the closing pair must also be of type 59 or 58. At this point
        // index sits on the first token that did not open a clause.
        if ( tokens.get( index - 1 ).getType() != 59 && tokens.get( index - 1 ).getType() != 58 ) {
            throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( index ) );
        }

        if ( tokens.get( index++ ).getType() != 404 ) {
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index - 1 ), "end select" );
        }
        if ( tokens.get( index++ ).getType() != 410 ) {
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index - 1 ), "end select" );
        }

        select.setCondition( value.getFormula() );
        // Each case value is paired with its clause's statement. Clauses "1, 2 -> A" and "3 -> B"
        // give conditions [1, 2, 3] and results [A, A, B].
        if ( caseCount > 0 ) {
            ArrayList<Formula> cases = new ArrayList<>( caseCount );
            ArrayList<Formula> results = new ArrayList<>( caseCount );
            for ( int i = 0; i < conditionStatements.size(); i++ ) {
                Formula st = conditionStatements.get( i );
                ArrayList<Formula> se = conditions.get( i );
                for ( Formula cas : se ) {
                    cases.add( cas );
                    results.add( st );
                }
            }
            select.setConditions( cases.toArray( new Formula[cases.size()] ) );
            select.setResults( results.toArray( new Formula[results.size()] ) );
        }
        if ( switchEmpty ) {
            value.update( index - tokenIndex, null );
        } else {
            select.setPosition( new SourceSpan( tokens.get( tokenIndex ), tokens.get( index - 1 ) ) );
            value.update( index - tokenIndex, select );
        }
        return value;
    }
}
