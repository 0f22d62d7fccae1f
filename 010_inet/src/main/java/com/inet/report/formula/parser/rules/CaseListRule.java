/*
 * Parses a whole formula body. It skips leading semicolons, reads an optional signature, then
 * reads one or more semicolon-separated expressions with the registry's expression rule, and
 * requires the end token after them. A single expression without a signature is returned as
 * parsed. A signature or further expressions are collected into an EvaluableSequence, with the
 * signature first. The index i advances through the ParseContext's shared token list, and a
 * leftover token raises an unfinished-formula error spanning to the last token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.EvaluableSequence;
import com.inet.report.formula.ast.FunctionSignature;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * An expression or a list of expressions divided by a semicolon, optionally preceded by a signature.
 * The parsed expressions must reach the end of the formula.
 */
public class CaseListRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
	@Override
	public ParseResult parse(int beginIndex, ParseContext parser) throws FormulaException {
        List<Token> tokens = parser.getTokens();
        int i = beginIndex;
        // Leading semicolons carry no expression, so ';;x' starts parsing at x.
        while( tokens.get( i ).getType() == 59 ) { // ';'
			i++;
		}

        // A formula of nothing but semicolons yields a type 2500 constant at the end token's
        // position, reported with length 0.
        if(tokens.get(i).getType() == 1000) {
            // only semicolons
            return new ParseResult(0, new ConstantValue( 2500, tokens.get( i ).getPosition() ) );
        }

        FunctionSignature signature = null;
        // A type 350 token starts a signature, and the node signatureRule returns is cast to
        // FunctionSignature.
        if( tokens.get( i ).getType() == 350 ) {
            ParseResult stringPattern = RuleRegistry.signatureRule.parse( i, parser );
            signature = (FunctionSignature)stringPattern.getNode();
            i += stringPattern.getLength();
        }
        ParseResult first = RuleRegistry.expressionRule.parse( i, parser );
		// If no expression follows, a signature alone is an error; without a signature, first
		// stays null and parsing falls through to the end check.
		if(first != null) {
			i += first.getLength();

            Evaluable sequence = null;

            // Empty slots such as 'a;;b' or a trailing 'a;' hit the continue, which re-tests the
            // ';' condition, so the loop ends at the end token.
            while(tokens.get(i).getType() == 59) {
				i++;
                if(tokens.get(i).getType() == 1000
						|| tokens.get( i ).getType() == 59) {
					continue;
				}

				ParseResult expr = RuleRegistry.expressionRule.parse( i, parser );
				// A non-expression after ';' ends the loop, and the end check below then reports
				// that token.
				if(expr == null) {
					break;
				}

                // The sequence is built only once a second expression exists, so 'a' stays a plain
                // node while 'a;b' becomes [signature if any, a, b].
                if( sequence == null ) {
                    sequence = new EvaluableSequence();
                    if( signature != null ) {
                        ((EvaluableSequence)sequence).addChild( signature );
                    }
                    ((EvaluableSequence)sequence).addChild( first.getNode() );
                }

                ((EvaluableSequence)sequence).addChild( expr.getNode() );
				i += expr.getLength();
            }

            // With a signature but only one expression, a sequence is still needed to carry the
            // signature ahead of it.
            if( signature != null && sequence == null ) {
                sequence = new EvaluableSequence();
                ((EvaluableSequence)sequence).addChild( signature );
                ((EvaluableSequence)sequence).addChild( first.getNode() );
            }

            if( sequence != null ) {
                // update receives the tokens consumed since beginIndex, counting leading
                // semicolons, together with the sequence.
                first.update( i - beginIndex, sequence );
            }
		} else if(signature != null) {
			throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get(i) );
		}

        // The error position spans from the stray token to the last token in the list.
        Token next = tokens.get( i );
        if( next.getType() != 1000 && next.getType() != 1000 ) {// the formula must end here
            throw FormulaCalendarUtil.attachPosition( FormulaParserException.create( ErrorCode.UnfinishedFormula, true, next ),
                    new FormulaPosition( next, tokens.get( tokens.size() - 1 ) ) );
        }
		return first;
	}

}
