/*
 * Parses 'if cond then a' with an optional 'else' branch into an IfNode, using the registry's
 * expression rule for each part. When 'else' is directly followed by 'if', this rule calls itself,
 * so 'else if' chains nest as else branches. Returns null when the first token is not 'if'.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.EvaluableSequence;
import com.inet.report.formula.ast.IfNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parse "if" condition with an optional "else" branch.
 */
public class IfRule extends ParseRule {

    @SuppressWarnings("null")
    @Override
	public ParseResult parse(int i, ParseContext parser) throws FormulaException {
		List<Token> tokens = parser.getTokens();

		if(tokens.get(i).getType() == 400) { // if
			int index = i + 1;
			ParseResult condition = RuleRegistry.expressionRule.parse( index, parser);
			if(condition == null) {
				throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get(index) );
			}
			index += condition.getLength();
			Token token = tokens.get(index);
            // A missing 'then' is reported at the token found in its place.
            if( token.getType() != 401 ) { // then
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, token, "then" );
			}
			index += 1;
			ParseResult thenAction = RuleRegistry.expressionRule.parse( index, parser );
			if(thenAction == null) {
				throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get(index) );
			}
			index += thenAction.getLength();
			token = tokens.get(index);
			IfNode ret;
			// a semicolon before "else" is skipped
			if(token.getType() == 59 && tokens.get(index + 1).getType() == 402 &&  !(thenAction.getNode() instanceof EvaluableSequence)) {
				// The ';' is dropped only when 'else' follows and the then-branch is not an
				// EvaluableSequence.
				index += 1;
				token = tokens.get(index);
			}
            // Without 'else', the position ends at index - 1, the last token of the then-branch.
            if( token.getType() != 402 ) { // else
				ret = new IfNode(IfNode.Kind.IF);
				ret.setCondition(condition.getNode());
				ret.setThen(thenAction.getNode());
				ret.setPosition(new FormulaPosition(tokens.get(i), tokens.get(index-1)));
			} else {
                // A following 'if' goes to ifRule, so 'else if' nests; the size check keeps index
                // + 1 inside the list.
                ParseResult elseAction =
                        index + 1 < tokens.size() && tokens.get( index + 1 ) != null
                                && tokens.get( index + 1 ).getType() == 400 ? RuleRegistry.ifRule.parse( index + 1, parser )
                                : RuleRegistry.expressionRule.parse( index + 1, parser );
				if(elseAction == null) {
					throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get(index+1) );
				}
				// Advances past 'else' and its whole branch.
				index += 1 + elseAction.getLength();

				ret = new IfNode(IfNode.Kind.IF);
				ret.setCondition(condition.getNode());
				ret.setThen(thenAction.getNode());
				ret.setElse(elseAction.getNode());
				ret.setPosition( new FormulaPosition( tokens.get(i), tokens.get(index - 1)) );
			}
			// The condition's result is reused, given the span from 'if' to the end and the
			// IfNode.
			condition.update( index - i, ret );
			return condition;
		}
		return null;
	}
}
