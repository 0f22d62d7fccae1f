/*
 * Parses the header of a function definition: the "function" keyword, an optional name in typed
 * mode, a parenthesised argument list and, in typed mode, an optional result type. Each argument
 * is parsed by the injected argument rule. In typed mode it may carry a default value, which
 * parseAssignment wraps into an Assignment. Arguments are added in order to a FunctionCall
 * together with their optional flag. The returned ParseResult counts every token from the keyword
 * up to the end of the header.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Assignment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FunctionCall;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule for parsing argument lists
 */
public class ArgumentListRule extends ParseRule {

    /**
     * Parses a single argument; its formula is added to the FunctionCall, and in typed mode it
     * must be a Variable whenever "=" follows, because parseAssignment casts it.
     */
    private final ParseRule argumentRule;

    /**
     * Enables the function name, default values and the result type; without it the keyword must
     * be followed directly by "(".
     */
    private final boolean typed;

    /**
     * Construct
     * 
     * @param argumentRule the {@link ParseRule} for argument parsing
     * @param typed if <code>true</code> then a function name, default values and a return type are accepted
     */
    public ArgumentListRule( ParseRule argumentRule, boolean typed ) {
        this.argumentRule = argumentRule;
        this.typed = typed;
    }

    /**
     * @see com.inet.report.formula.parser.rules.ParseRule#parse(int,
     *      com.inet.report.formula.parser.ParseContext)
     */
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        // posi is the moving cursor, while pos stays fixed so that the consumed count and the
        // source span can start at the keyword.
        int posi = pos;
        // keyword "function"
        if( tokens.get( posi++ ).getType() != 350 ) {
            return null;
        }
        ParserToken next = tokens.get( posi++ );
        // 40 = "(", 301 = identifier
        if( typed && next.getType() != 40 ) {
            // The name is only checked and skipped, never stored; the mismatch error reports the
            // current function's name as the expected token.
            if( next.getType() != 301 ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, context
                    .getCurrentFunction()
                    .getFunctionName() );
            }
            next = tokens.get( posi++ );
        }
        if( next.getType() != 40 ) {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, context.getTokenTable().getTokenName(
                40 ) );
        }
        // The call has no name; it only collects the arguments and, later, the result type.
        FunctionCall function = new FunctionCall( null );
        boolean optional = false;
        // An empty list "()" skips the whole block, so the function gets no arguments.
        next = tokens.get( posi );
        // 41 = ")"
        if( next.getType() != 41 ) {
            // keyword "optional"
            if( next.getType() == 351 ) {
                optional = true;
                next = tokens.get( ++posi );
            }
            // The first argument is parsed before the loop so that the loop can demand a comma
            // before each further argument.
            ParseResult paramRule = argumentRule.parse( posi, context );
            if( paramRule == null ) {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, next );
            }
            if( typed ) {
                // The argument's end position is passed so that a following "=" and default value
                // can be folded into the same result.
                paramRule = parseAssignment( paramRule, posi + paramRule.getConsumed(), context );
            }
            posi += paramRule.getConsumed();
            function.add( paramRule.getFormula(), optional );
            next = tokens.get( posi );
            while( next.getType() != 41 ) {
                // 44 = ","
                if( next.getType() != 44 ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, context.getTokenTable().getTokenName(
                        44 ) );
                }
                // Once one argument is marked optional, every later one must be too: for "(a,
                // optional b, c)" the parse fails at c with KeywordRequired.
                next = tokens.get( ++posi );
                if( next.getType() == 351 ) {
                    optional = true;
                    next = tokens.get( ++posi );
                } else {
                    if( optional ) {
                        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, next, "optional" );
                    }
                }
                paramRule = argumentRule.parse( posi, context );
                if( paramRule == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, next );
                }
                if( typed ) {
                    paramRule = parseAssignment( paramRule, posi + paramRule.getConsumed(), context );
                }
                posi += paramRule.getConsumed();
                function.add( paramRule.getFormula(), optional );
                next = tokens.get( posi );
            }
        }
        // Steps past ")"; for "function (a, b)" starting at index 0, ")" is at 5 and posi becomes
        // 6.
        posi++;
        // optional type definition of the result
        if( typed && tokens.get( posi ).getType() == 604 ) {
            posi++;
            next = tokens.get( posi );
            switch( next.getType() ) {
                case 610:
                case 611:
                case 612:
                case 613:
                case 614:
                case 615:
                case 616:
                    function.setTypeName( context.typeName( next.getType() ) );
                    posi++;
                    break;
                default:
                    throw FormulaParserException.create( ErrorCode.TypeDefinitionRequired, true, next );
            }
        }
        // The span ends at the token at posi, which is the first one after the header.
        function.setPosition( new SourceSpan( tokens.get( pos ), tokens.get( posi ) ) );
        return new ParseResult( posi - pos, function );
    }

    /**
     * Returns argRule unchanged when no "=" follows; otherwise it parses the default expression
     * and returns one Assignment covering argument, "=" and value. Example: argument at index 2
     * consuming 1 token, "=" at 3 and a one-token value at 4 give a span from token 2 to token 5
     * and a consumed count of 1 + 1 + 1 = 3.
     */
    private ParseResult parseAssignment( ParseResult argRule, int pos, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        ParserToken next = tokens.get( pos );
        // 61 = "="
        if( next.getType() != 61 ) {
            return argRule;
        }
        pos++;
        ParseResult result = ParserRules.expressionRule.parse( pos, context );
        if( result == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( pos ) );
        }
        // After pos++ the argument starts at pos - argConsumed - 1, because one is subtracted for
        // the "=" token.
        SourceSpan span = new SourceSpan( tokens.get( pos - argRule.getConsumed() - 1 ), tokens.get( pos
                + result.getConsumed() ) );
        Assignment assignment = new Assignment( (Variable)argRule.getFormula(), result.getFormula(), span );
        return new ParseResult( argRule.getConsumed() + result.getConsumed() + 1, assignment );
    }
}
