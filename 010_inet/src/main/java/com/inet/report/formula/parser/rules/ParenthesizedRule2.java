/*
 * Parses a parenthesized group. '()' gives a type 2500 constant, one expression gives that
 * expression, and several expressions separated by ';' or ':' give an EvaluableSequence.
 * Subscripts after ')' wrap the result in type 134 BinaryOperator nodes. Returns null when the
 * token is not '(' and throws when the contents cannot be parsed or ')' is missing.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.EvaluableSequence;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Group expression with parenthesis.<br>
 * LPAREN & (expressionList()] & RPAREN
 */
public class ParenthesizedRule2 extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int beginIndex, ParseContext parser ) throws FormulaException {
        List<Token> tokens = parser.getTokens();
        if( tokens.get( beginIndex ).getType() == 40 ) { // '('
            int i = beginIndex + 1;
            if( tokens.get( i ).getType() == 41 ) { // ')'
                // '()' spans two tokens, and the constant takes the position of ')'.
                return new ParseResult( 2, new ConstantValue( 2500, tokens.get( i ).getPosition() ) );
            }
            ParseResult first = RuleRegistry.expressionRule.parse( i, parser );
            if( first != null ) {
                i += first.getLength();
                Evaluable sequence = null;
                ParseResult expr = first;
                // expressions separated by ';' or ':'
                while(tokens.get(i).getType() == 59
                        || tokens.get(i).getType() == 58) {
					i++;
					// Empty slots such as '(a;;b)' or '(a;)' are skipped without parsing.
					if(tokens.get(i).getType() != 41
							&& tokens.get( i ).getType() != 59
							&& tokens.get( i ).getType() != 58) {
						expr = RuleRegistry.expressionRule.parse( i, parser );
						// A non-expression after a separator stops the loop and leaves expr null,
						// which selects the ')' message below.
						if(expr == null) {
							break;
						}
						// The sequence is created only when a second expression appears, so '(a)'
						// stays the plain node a.
						if(sequence == null) {
							sequence = new EvaluableSequence();
							((EvaluableSequence)sequence).addChild( first.getNode() );
						}
						((EvaluableSequence)sequence).addChild( expr.getNode() );
						i += expr.getLength();
					}
                }
                if(sequence == null) {
                	sequence = first.getNode();
                }
				// For example, '(a;b c)' stops at c with expr set, so the error names ';'; a
				// failed parse after a separator leaves expr null and names ')'.
				if(tokens.get(i).getType() != 41) {
					if(expr == null) {
						throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get(i), ")" );
					} else {
						throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get(i), ";" );
					}
				}
                i++;// consume RPAREN

                // Each subscript wraps the group built so far, and each operator takes the
                // position of the subscript's first token only.
                ParseResult subrange = RuleRegistry.subscriptRule.parse( i, parser );
                while( subrange != null ) {
                    Token dbgToken = tokens.get( i );
                    sequence = new BinaryOperator( 134, subrange.getNode(), sequence, dbgToken.getPosition() );
					i += subrange.getLength();
					subrange = RuleRegistry.subscriptRule.parse(i, parser);
                }

                // update receives the span from '(' through the last subscript.
                first.update( i - beginIndex, sequence );
				// If the final node is a ChildNode, its position is set to cover '(' through the
				// last consumed token, replacing the position a subscript operator got.
				if( sequence != null && (sequence instanceof ChildNode ) ) {
                    ((ChildNode)sequence).setPosition( new FormulaPosition( tokens.get( beginIndex ), tokens.get( i - 1 ) ) );
                }

				return first;
            }
            // A first expression that fails to parse is reported at the token after '('.
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
        }
        return null;
    }

}
