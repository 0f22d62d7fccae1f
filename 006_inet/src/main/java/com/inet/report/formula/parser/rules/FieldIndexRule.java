package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * A rule that should match the record field array index.
 * 
 * <pre>
 * FieldIndexRule := start [prefix] identifier '[' operand ']'
 * </pre>
 */
public class FieldIndexRule extends ParseRule {

    /**
     * Create a new instance of the rule.
     */
    public FieldIndexRule() {
        // default constructor
    }

    /**
     * Parses the tokens and matches the rule. If the rule matches then return the total result of this rule. If not
     * matches, then should return a null value.
     * 
     * @param startIndex the index of the first token to parse.
     * @param ctx the parser context to parse with.
     * @return the result or null.
     * @throws FormulaException error parsing the tokens.
     */
    @Override
    public ParseResult parse( int startIndex, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        int i = startIndex;
        // The 720 token commits the rule. Every later mismatch throws instead of returning null.
        if( tokens.get( i ).getType() == 720 ) {
            i++;
            Token t = tokens.get( i );
            boolean previous = false;
            // optional prefix token that sets the flag
            if( t.getType() == 721 ) {
                i++;
                t = tokens.get( i );
                previous = true;
            }
            if( t.getType() == 301 ) {
                // The variable is resolved as soon as the identifier is seen, before the "[" and
                // the index are checked.
                NamedVariable var = ctx.resolveVariable( t, false );
                i++;
                t = tokens.get( i );
                if( t.getType() != '[' ) {
                    throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, t, ctx.getTokenizer().getTokenString( '[' ) );
                }
                i++;
                // The index is parsed as an operand, not as a range.
                ParseResult result = RuleRegistry.operandRule.parse( i, ctx );
                if( result == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, t );
                }
                i += result.getType();
                t = tokens.get( i );
                if( t.getType() != ']' ) {
                    throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, t, ctx.getTokenizer().getTokenString( ']' ) );
                }
                i++;
                // The optional 721 prefix is passed on as the flag. Example: 720, 721, identifier,
                // "[", a 2-token operand and "]" give 7 tokens.
                result.set( i - startIndex, new AssignmentNode( var, result.getValue(), previous, new SourcePosition( tokens
                        .get( startIndex ), tokens.get( i - 1 ) ) ) );
                return result;
            }
            // After 720 (and the optional 721), anything other than an identifier is an error.
            throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, t );
        }
        return null;
    }

}
