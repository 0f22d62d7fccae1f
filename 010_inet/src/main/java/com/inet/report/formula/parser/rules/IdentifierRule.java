/*
 * Parses a name as a variable or as a function call with a parenthesized argument list, followed
 * by any number of subscripts. Without parentheses, the name is first resolved as a variable. An
 * unknown-variable error then falls back to a function lookup, and any other error propagates.
 * Calls and unresolved names go through the function parser's findReference and createEvaluable.
 * The resulting node is registered as a reference, and each subscript wraps it in a type 134
 * BinaryOperator.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionReference;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * IDENTIFIER ( argumentList? ) | IDENTIFIER
 */
public class IdentifierRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
	@Override
	public ParseResult parse(int i, ParseContext parser) throws FormulaException {
		List<Token> tokens = parser.getTokens();

		int index = i;
		Token token = tokens.get(index++);
		// Only tokens of type 301 or 621 start this rule; any other token gives null so a caller
		// can try another rule.
		if(token.getType() != 301 && token.getType() != 621) {
			return null;
		}

		Evaluable var = null;
		Evaluable[] arguments = null;
		boolean function = false;

		if(tokens.get(index).getType() == 40) { // '('
			function = true;

			index++;
				Token nextToken = tokens.get(index);
				List<Evaluable> argument = new ArrayList<Evaluable>();
				// Each pass parses one argument and consumes the token after it, which must be
				// type 44 or ')', so 'f(a,b)' leaves index just past ')'.
				while(nextToken.getType() != 41) { // ')'
					ParseResult childNode = RuleRegistry.expressionRule.parse( index, parser );
					if(childNode == null) {
						// A missing argument is reported at the name token, not at the place where
						// parsing failed.
						throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
					}
					argument.add(childNode.getNode());
					index += childNode.getLength();

					nextToken = tokens.get( index++ );
					if(nextToken.getType() != 44 && nextToken.getType() != 41) {
						throw FormulaParserException.create( ErrorCode.TokenMismatch, false, nextToken, ",\" or \")" );
					}
				}
				// For 'f()' the loop never runs and ')' is still unconsumed, so it is skipped
				// here.
				if(argument.size()==0) {
					index++;
				}
			arguments = argument.toArray(new Evaluable[argument.size()]);
		}

		// A name followed by '(' is never looked up as a variable.
		if(!function) {
			try {
				var = parser.resolveVariable(token, false);
			} catch(FormulaException e) {
				// it's a function or an error
				if(e.getErrorCode() != ErrorCode.UnknownVariable.getErrorCodeNumber()) {
					throw e;
				}
			}
		}

		if(var == null) {
			// Reached both for calls and for names that did not resolve to a variable.
			FunctionReference ref = parser.getFunctionParser().findReference(token.getContent());
			if(ref == null) {
				if(function) {
					throw FormulaParserException.create( ErrorCode.UnknownFunction, false, tokens.get( i ), token.getContent() );
				} else {
					throw FormulaParserException.create( ErrorCode.UnknownVariableOrFunction, false, tokens.get(i), token.getContent() );
				}
			}

			Token beforeToken = tokens.get(i);
			try {
				// A FormulaException passes through unchanged, while any other ReportException is
				// wrapped with the name token.
				var = parser.getFunctionParser().createEvaluable(ref, arguments, beforeToken);
			} catch(FormulaException e) {
				throw e;
			} catch(ReportException e) {
				throw FormulaParserException.create( e, beforeToken );
			}
		}

		// The position covers the name through the closing ')' when there is one.
		if(var != null && var instanceof ChildNode) {
			((ChildNode) var).setPosition( new FormulaPosition(tokens.get(i), tokens.get(index - 1)) );
		}
		parser.getNodeRegistry().registerReference(var);

		token = tokens.get(index);
		// Subscripts nest with the latest outermost: 'a[1][2]' gives op([2], op([1], a)), and each
		// operator is positioned from the name to the end of its subscript.
		while(token.getType() == 91) { // '['
            ParseResult subrange = RuleRegistry.subscriptRule.parse( index, parser );
			if(subrange == null) {
				break;
			}
			index += subrange.getLength();

			var = new BinaryOperator(134, subrange.getNode(), var, new FormulaPosition(tokens.get(i), tokens.get(index-1)));
		}

		// The length counts the name, any argument list and all subscripts.
		return new ParseResult(index - i, var);
	}

}
