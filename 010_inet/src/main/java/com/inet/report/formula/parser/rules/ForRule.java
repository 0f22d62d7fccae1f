/*
 * Parses 'for name <type 708 token> start to limit [step s] do body', reading tokens in a fixed
 * order and throwing a parser exception at the first missing part. The loop variable is resolved
 * through the ParseContext. The start value is parsed by the registry's value rule, and the limit,
 * step and body by its expression rule. The parts are assembled into a RowHeaderElement of kind
 * FOR, which is registered as a loop. Returns null when the first token is not 'for', so other
 * rules can be tried.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.ast.RowHeaderElement;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parse "for" loop.
 */
public class ForRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
	@Override
	public ParseResult parse(int i, ParseContext parser) throws FormulaException {
		List<Token> tokens = parser.getTokens();
		int index = i;
		Token token = tokens.get(index++);


		if(token.getType() == 420) { // for
			Token name = tokens.get(index++);
			// The loop variable must be a type 301 token; anything else is reported at that token.
			if(name.getType() != 301) {
				throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, name );
			}

			NamedVariable var = null;
			try {
				// A ReportException from resolveVariable is rethrown as a parser exception that
				// keeps its message and error code.
				var = parser.resolveVariable(name, false);
			} catch(ReportException e) {
				throw FormulaParserException.create( e.getMessage(), false, name, e.getErrorCode() );
			}

			Token assign = tokens.get(index++);
			if(assign.getType() != 708) {
				// The expected token's display name comes from the parser's token set, not from a
				// fixed string.
				throw FormulaParserException.create( ErrorCode.TokenMismatch, false, assign, parser.getTokenSet().getTokenName( 708 ) );
			}

			// Only the start value uses valueRule; the limit, step and body use expressionRule.
			ParseResult from = RuleRegistry.valueRule.parse( index, parser);
			if(from == null) {
				throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get(index) );
			}
			index += from.getLength();

			Token to = tokens.get(index++);
			if(to.getType() != 500) { // to
				throw FormulaParserException.create( ErrorCode.KeywordRequired, true, to, "to" );
			}

			ParseResult to_ = RuleRegistry.expressionRule.parse( index, parser);
			if(to_ == null) {
				// A missing limit is reported at the 'to' keyword, not at the token that failed to
				// parse.
				throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, to );
			}
			index += to_.getLength();

			ParseResult step = null;
			// step is optional; when it is absent, a constant 1 is set further down.
			if(tokens.get(index).getType() == 421) { // step
				index++;
				step = RuleRegistry.expressionRule.parse( index, parser );
				if(step == null) {
					throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get(index-1) );
				}
				index += step.getLength();
			}

			Token doToken = tokens.get(index++);
			if(doToken.getType() != 422) { // do
				throw FormulaParserException.create( ErrorCode.KeywordRequired, true, doToken, "do" );
			}

			ParseResult body = RuleRegistry.expressionRule.parse( index, parser );
			if(body == null) {
				throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, doToken );
			}
			index += body.getLength();

			Token forToken = tokens.get(i);
			RowHeaderElement tmp = new RowHeaderElement(
				RowHeaderElement.Kind.FOR, forToken.getPosition());
			// The node is registered as a loop before its parts are filled in.
			parser.getNodeRegistry().registerLoop(tmp);
			tmp.setVariable(var);
			tmp.setFrom(from.getNode());
			tmp.setTo(to_.getNode());
			tmp.setBody(body.getNode());
			tmp.setVariable(var);

			// The position spans from 'for' to index - 1, the last token of the body.
			tmp.setPosition( new FormulaPosition( tokens.get(i), tokens.get(index - 1) ) );

			// Without a step clause, the step is an Integer constant 1 of type 6 placed at the
			// 'for' token's position.
			if(step != null) {
				tmp.setStep( step.getNode() );
			} else {
				// default step width is 1
				tmp.setStep(new ConstantValue(Integer.valueOf(1), 6, forToken.getPosition()));
			}

			// The body's result is reused with the full span and the loop node; for example, 'for
			// x <type 708 token> 1 to 3 do y' with one-token parts gives a span of 8.
			body.update(index - i, tmp);
			return body;
		}

		return null;
	}

}
