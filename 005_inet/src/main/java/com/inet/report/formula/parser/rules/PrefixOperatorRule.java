package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Operator rule, that handle all operations with the syntax ({@code operator expression}) like: {@code -1}
 */
public class PrefixOperatorRule extends ParseRule {

    private int tokenType;

    private ParseRule operand;

    /**
     * Create a new instance of the rule with the provided next lower rule and operator token.
     *
     * @param operand The next lower rule.
     * @param operator The operator token as integer.
     */
    public PrefixOperatorRule( ParseRule operand, int operator ) {
        tokenType = operator;
        this.operand = operand;
    }

    /**
     * Parses the operand once after a matching operator; it is not repeated, so a doubled operator
     * depends on the operand rule handling it.
     */
    @Override
    public ParseResult parse( int startPos, ParseContext c ) throws FormulaException {
        List<ParseContext2> tokens = c.getTokens();
        int pos = startPos;
        ParseContext2 curToken = tokens.get( pos );
        int token = curToken.getType();
        if( token == tokenType ) {
            ParseResult operand2 = operand.parse( pos + 1, c );
            if( operand2 == null ) {
                // An operator with no operand after it is an error, not a fallback to other rules.
                throw ParseErrors.create( ReportErrorCode.VariableRequired, true, tokens.get( pos + 1 ), new Object[0] );
            }
            OperatorExpression node =
                new OperatorExpression( opCodes[token], null, operand2.getNode(), new SourceLocation( curToken, tokens.get( pos
                    + operand2.getTokenCount() ) ) );
            return new ParseResult( operand2.getTokenCount() + 1, node );
        } else {
            ParseResult result = operand.parse( pos, c );
            if( result != null ) {
                return result;
            }
        }
        return null;
    }

}
