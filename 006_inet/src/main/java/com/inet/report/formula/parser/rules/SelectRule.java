/*
 * Parses a select construct into a SelectNode made of a subject operand, case clauses and an
 * optional else result. Each case clause has one or more comma-separated values and a result.
 * Clauses are collected as parallel lists and flattened at the end, so each case value is paired
 * with its clause's result. At least one case clause or an else clause is required. Null is
 * returned only when the first token is not 410; any later gap throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.SelectNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * select ::=  &quot;SELECT&quot; operand (&quot;CASE&quot; value {&quot;,&quot; value} &quot;:&quot; operand)* [&quot;ELSE&quot; &quot;:&quot; operand]; 
 */
public class SelectRule extends ParseRule {

    @Override
    public ParseResult parse( int offset, ParserContext context ) throws FormulaException {
        int offset0 = offset;
        List<Token> tokens = context.getTokens();
        if( tokens.get( offset0 ).getType() != 410 ) {
            return null;
        }
        offset++;
        SelectNode selectNode = new SelectNode( SelectNode.SelectType.SELECT );
        // The total number of case values across all clauses, used to size the flattened lists.
        int valueCount = 0;
        // values.get(i) holds the case values of clause i and result.get(i) holds its result.
        ArrayList<ArrayList<Evaluable>> values = new ArrayList<>();
        ArrayList<Evaluable> result = new ArrayList<>();
        ParseResult subject = RuleRegistry.operandRule.parse( offset, context );
        if( subject == null ) {
            Token token = tokens.get( offset );
            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token );
        }
        offset += subject.getType();
        Token token = tokens.get( offset );
        // Token 411 opens a case clause. The loop ends at the first other token, which may be 412
        // or whatever follows the select.
        while( token.getType() == 411 ) {
            offset++;
            ArrayList<Evaluable> caseValues = new ArrayList<>();
            ParseResult valueResult = null;
            // A value starting with token 713 is parsed by caseValueRule instead of operandRule.
            if( tokens.get( offset ).getType() == 713 ) {
                valueResult = RuleRegistry.caseValueRule.parse( offset, context );
            } else {
                valueResult = RuleRegistry.operandRule.parse( offset, context );
            }
            if( valueResult == null ) {
                Token t = tokens.get( offset );
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
            }
            offset += valueResult.getType();
            caseValues.add( valueResult.getValue() );
            valueCount++;
            Token colon = tokens.get( offset );
            // Token 44 separates further values of the same clause.
            while( colon.getType() == 44 ) {
                offset++;
                if( tokens.get( offset ).getType() == 713 ) {
                    valueResult = RuleRegistry.caseValueRule.parse( offset, context );
                } else {
                    valueResult = RuleRegistry.operandRule.parse( offset, context );
                }
                if( valueResult == null ) {
                    Token t = tokens.get( offset );
                    // A missing value after a separator reports BoolExpressionRequired, while a
                    // missing first value reports ExpressionRequired.
                    throw FormulaParserException.create( ReportErrorCode.BoolExpressionRequired, true, t );
                }
                offset += valueResult.getType();
                caseValues.add( valueResult.getValue() );
                valueCount++;
                colon = tokens.get( offset );
            }
            // Token 58 must end the value list; the TokenMismatch error names that token through
            // the tokenizer.
            if( colon.getType() == 58 ) {
                offset++;
                ParseResult subResult = RuleRegistry.operandRule.parse( offset, context );
                if( subResult == null ) {
                    Token t = tokens.get( offset );
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
                }
                offset += subResult.getType();
                // Both lists are appended only after the result parses, so their indexes stay
                // aligned.
                values.add( caseValues );
                result.add( subResult.getValue() );
            } else {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tokens.get( offset ), context.getTokenizer().tokenName( 58 ) );
            }
            token = tokens.get( offset );
        }
        // An else clause needs token 412, then token 58, then a result operand.
        if( tokens.get( offset ).getType() == 412 ) {
            offset++;
            if( tokens.get( offset ).getType() == 58 ) {
                offset++;
                ParseResult subResult = RuleRegistry.operandRule.parse( offset, context );
                if( subResult == null ) {
                    Token t = tokens.get( offset );
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
                }
                offset += subResult.getType();
                selectNode.setElse( subResult.getValue() );
            } else {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tokens.get( offset ), context.getTokenizer().tokenName( 58 ) );
            }
        } else if( values.size() == 0 ) {
            // With neither a case clause nor an else, KeywordRequired naming case is raised; an
            // else alone is accepted.
            Token t = tokens.get( offset );
            throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, t, "case" );
        }
        selectNode.setSubject( subject.getValue() );
        ArrayList<Evaluable> caseValues = new ArrayList<>( valueCount );
        ArrayList<Evaluable> results = new ArrayList<>( valueCount );
        // Flattening example: clauses CASE 1, 2 : x and CASE 3 : y give caseValues [1, 2, 3] and
        // results [x, x, y], so index k in both arrays belongs together.
        for( int i = 0; i < result.size(); i++ ) {
            Evaluable res = result.get( i );
            for( Evaluable ca : values.get( i ) ) {
                caseValues.add( ca );
                results.add( res );
            }
        }
        // Both arrays end with valueCount entries, because each case value adds exactly one
        // result.
        selectNode.setCaseValues( caseValues.toArray( new Evaluable[caseValues.size()] ) );
        selectNode.setResults( results.toArray( new Evaluable[results.size()] ) );
        selectNode.setPosition( new SourcePosition( tokens.get( offset0 ), tokens.get( offset - 1 ) ) );
        // The subject's ParseResult is reused, and its count becomes the whole construct from 410
        // to the last result token.
        subject.set( offset - offset0, selectNode );
        return subject;
    }
}
