package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * A rule that should match the array range index:
 * 
 * <pre>
 * RangeIndexRule := '[' range ']'
 * </pre>
 */
public class RangeIndexRule extends ParseRule {

    /**
     * Create a new instance of the rule.
     */
    public RangeIndexRule() {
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
        // Returns null unless the first token is "[". Once "[" is seen, a missing range or closing
        // bracket throws.
        if( tokens.get( i ).getType() == '[' ) {
            i++;
            ParseResult node = RuleRegistry.shiftRule.parse( i, ctx );
            if( node == null ) {
                throw FormulaParserException.create( ReportErrorCode.RangeIndexRequired, true, tokens.get( i ) );
            }
            i += node.getType();
            if( tokens.get( i ).getType() != ']' ) {
                // The expected-token text comes from the tokenizer's spelling of "]" rather than a
                // literal.
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tokens.get( i ), ctx.getTokenizer().getTokenString(
                        ']' ) );
            }
            // The count includes the closing bracket. Example: "[" at 4, a 3-token range at 5..7
            // and "]" at 8 give 8 - 4 + 1 = 5. The brackets add no node.
            node.set( i - startIndex + 1, node.getValue() );
            return node;
        }
        return null;
    }

}
