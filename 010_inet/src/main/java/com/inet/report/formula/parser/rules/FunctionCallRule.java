/*
 * Parses a name token followed by an optional parenthesized argument list into either a function
 * call or a variable reference. The name is looked up through the context's function resolver
 * unless it equals the formula's own function name; in that case it goes down the reference path.
 * A resolved function gets its argument array and its position, then any number of following
 * parenthesized index accesses, each wrapped in a BinaryOperator with operator code 134. A
 * variable followed by parentheses must have exactly one argument, which becomes its index the
 * same way. Evaluables that get indexed are registered with the context's reference collector
 * before being wrapped.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionResolver.FunctionReference;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule, which parses function and index access.
 */
public class FunctionCallRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startIndex, ParseContext context ) throws FormulaException {
        Double.toString( 1.0 );
        List<Token> tokens = context.getTokens();
        int index = startIndex;
        // index moves past the name token here, so it now points at the token after the name.
        Token token = tokens.get( index++ );
        Evaluable evaluable;
        List<Evaluable> argumentList;
        switch (token.getType()) {
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
            {
                FunctionReference functionRefence = null;
                Evaluable[] arguments = null;
                Token firstToken = token;
                // The name comparison ignores case; on a match functionRefence stays null and the
                // name is resolved as a reference below.
                if( !firstToken.getContent().equalsIgnoreCase( context.getFormula().getFunctionName() ) ) {
                    functionRefence = context.getFunctionResolver().findFunction( firstToken.getContent() );
                }
                argumentList = null;
                // Without an opening parenthesis, argumentList and arguments both stay null, and a
                // function is then created with null arguments.
                token = tokens.get( index );
                if( token.getType() == 40 ) { // (
                    // read all arguments
                    index++;
                    token = tokens.get( index );
                    argumentList = new ArrayList<>();
                    // Each pass parses one expression, then reads and consumes the following
                    // token, which must be type 44 or a closing parenthesis, as the error reports.
                    // The loop ends once that consumed token is the closing one, leaving index
                    // just past it; for "f(a, b)" at startIndex 0, index ends at 6.
                    while( token.getType() != 41 ) { // )
                        ParseResult result = ParseRules.expressionRule.parse( index, context );
                        if( result == null ) {
                            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[] { ")" } );
                        }
                        argumentList.add( result.getEvaluable() );
                        index += result.getLength();
                        token = tokens.get( index++ );
                        if( token.getType() != 44 && token.getType() != 41 ) {
                            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[] { ",", ")" } );
                        }
                    }
                    // For an empty "()" the loop body never runs and index still points at the
                    // closing parenthesis, so it is skipped here to match the non-empty case.
                    if( argumentList.size() == 0 ) {
                        index++;
                    }
                    arguments = argumentList.toArray( new Evaluable[argumentList.size()] );
                }

                if( functionRefence != null ) {
                    Token firstToken2 = tokens.get( startIndex );
                    try {
                        // firstToken2 is the same token as firstToken; the position set below runs
                        // from the name to the last consumed token, which is the closing
                        // parenthesis when there is one.
                        evaluable = context.getFunctionResolver().createFunctionCall( functionRefence, arguments, firstToken2 );
                        if( evaluable != null && evaluable instanceof ChildNode ) {
                            ( (ChildNode)evaluable ).setPosition( new FormulaPosition( tokens.get( startIndex ), tokens.get( index - 1 ) ) );
                        }
                    } catch (ReportException e) {
                        // A ReportException from function creation is rethrown with its message
                        // and error code, positioned at the name token.
                        throw FormulaParserException.create( e.getMessage(), false, firstToken2, e.getErrorCode() );
                    }
                } else {
                    try {
                        evaluable = context.resolveReference( firstToken, false );
                    } catch( ReportException e ) {
                        // Any failure to resolve the name as a reference is reported as an unknown
                        // variable or function, naming the token's content.
                        throw FormulaParserException.create( ErrorCode.UnknownVariableOrFunction, false, tokens.get( startIndex ), new Object[] {
                                tokens.get( startIndex ).getContent() } );
                    }
                    // a parenthesis after a variable is an index access
                    if( argumentList != null ) {
                        // An index access takes exactly one expression; the error range runs from
                        // the first token inside the parentheses to the one before the closing
                        // parenthesis, so for "x(a, b)" it covers tokens 2 to 4.
                        if( argumentList.size() != 1 ) {
                            throw FormulaCalendarUtil
                                    .withPosition( FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokens.get( startIndex + 2 ), new Object[0] ),
                                            new FormulaPosition( tokens.get( startIndex + 2 ), tokens.get( index - 2 ) ) );
                        }
                        context.getReferenceCollector().addReference( evaluable );
                        // The index expression is the left operand and the indexed variable the
                        // right, the same order used for function results below.
                        evaluable = new BinaryOperator( 134, argumentList.get( 0 ), evaluable, new FormulaPosition( tokens.get( startIndex ), tokens.get( index ) ) );
                    }
                    // The reference path returns here, so only the function path scans for further
                    // index accesses.
                    return new ParseResult( index - startIndex, evaluable );
                }
                // scan for index access on the function result
                token = tokens.get( index );
                // Chained accesses such as "f(a)(1)(2)" nest outward: each pass wraps the current
                // evaluable, so the last access ends up outermost.
                while( token.getType() == 40 ) {
                    ParseResult parseResult = ParseRules.indexAccessRule.parse( index, context );
                    // If the index rule returns null, the parenthesis ends the loop and is left
                    // for the caller.
                    if( parseResult != null ) {
                        index += parseResult.getLength();
                        context.getReferenceCollector().addReference( evaluable );
                        evaluable = new BinaryOperator( 134, parseResult.getEvaluable(), evaluable, new FormulaPosition( tokens
                                .get( startIndex ), tokens.get( index - 1 ) ) );
                    } else {
                        break;
                    }
                    token = tokens.get( index );
                }
                // The final evaluable, indexed or not, is registered before returning the consumed
                // length.
                context.getReferenceCollector().addReference( evaluable );
                return new ParseResult( index - startIndex, evaluable );
            }
            default:
                // Any other leading token means this rule does not apply.
                return null;
        }
    }
}
