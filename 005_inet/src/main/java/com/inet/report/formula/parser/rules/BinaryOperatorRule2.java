/*
 * Parses a left-associative chain of binary operators of one precedence level, taking operands
 * from the wrapped lower rule and accepting only the operator token types given at construction.
 * Each further operand is folded into the tree built so far, so three operands joined by two
 * accepted operators become ((a op b) op c), each node spanning from the first operand's token to
 * the latest one.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Expression;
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
 * Basic rule for operations and there grammar rules.
 */
public class BinaryOperatorRule2 extends ParseRule {
    /**
     * Accepted operator token types; the inherited opCodes table, indexed by token type, gives the
     * operator code stored in each node.
     */
    private int[] operatorTypes;

    private ParseRule operand;

    /**
     * Create a new instance of the rule with the provided next lower rule and this rule operators as
     * token types in an array.
     *
     * @param operand The next lower rule.
     * @param operatorTypes Type array of the allowed token types for this rule.
     */
    public BinaryOperatorRule2( ParseRule operand, int[] operatorTypes ) {
        this.operatorTypes = operatorTypes;
        this.operand = operand;
    }

    @Override
    public ParseResult parse( int startPos, ParseContext c ) throws FormulaException {
        List<ParseContext2> tokens = c.getTokens();
        int pos = startPos;
        ParseContext2 token = tokens.get( pos );
        int origin = pos;

        // A null from the operand rule is passed straight back so the caller can try other rules.
        ParseResult result = operand.parse( pos, c );
        if( result != null ) {
            Expression expr = result.getNode();
            pos += result.getTokenCount();
            boolean isOperator = true;
            int currentExp;
            int operator = 0;
            while( isOperator ) {
                currentExp = tokens.get( pos ).getType();
                isOperator = false;
                for( int type : operatorTypes ) {
                    if( type == currentExp ) {
                        isOperator = true;
                        operator = opCodes[currentExp];
                    }
                }
                if( isOperator ) {
                    pos++;
                    ParseResult result2 = operand.parse( pos, c );
                    // An operator with no operand after it raises ValueRequired at the token
                    // following the operator.
                    if( result2 != null ) {
                        pos += result2.getTokenCount();
                        SourceLocation location = new SourceLocation( tokens.get( origin ), tokens.get( pos - 1 ) );
                        expr = new OperatorExpression( operator, expr, result2.getNode(), location );
                    } else {
                        String[] operatorNames = new String[operatorTypes.length];
                        for( int i = 0; i < operatorTypes.length; i++ ) {
                            operatorNames[i] = c.getSymbols().getTokenName( operatorTypes[i] );
                        }
                        throw ParseErrors.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ), new Object[0] );
                    }
                }
            }
            // With no operator the operand's own result is returned unchanged; otherwise the count
            // is recomputed, e.g. one-token operands at 0, 2 and 4 with operators at 1 and 3 leave
            // pos at 5 and report 5 tokens.
            if( expr != result.getNode() ) {
                result = new ParseResult( pos - startPos, expr );
            }
        }
        return result;
    }

}
