/*
 * Parses an array literal into a ConstantNode that holds an ExpressionNode array. The literal
 * starts with token type 91 and ends with token type 93, and its values are parsed by
 * ParseRules.pairRule and separated by token type 44. Any matches of ParseRules.indexRule that
 * follow are then wrapped around the array as OperatorExpression nodes of type 134, each using the
 * previous node as its operand.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ExpressionNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TokenRange;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.FormulaNode;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

public class ArrayRule extends ParseRule
{

	@Override
	public ParseResult parse(int i, ParserContext cntxt) throws FormulaException
	{
		List<Token> th = cntxt.getTokens();

		// check for an array

		Token tt = th.get(i);
		if (tt.getType() == 91)
		{
			int pos = i + 1;
			FormulaNode ca;
			ParseResult ast;
			// if the next is ']' then the array is empty
			if (th.get(pos).getType() == 93)
			{
				ca = new ConstantNode(new ExpressionNode[0], th.get(pos).getPosition());
				// Two tokens are consumed here: the opening token and the closing one.
				ast = new ParseResult(2, ca);
			}
			else
			{
				// The result of the first value is reused as the returned ParseResult; its node
				// and count are overwritten at the end.
				ast = ParseRules.pairRule.parse(pos, cntxt);// parse first value
				if (ast == null)
				{
					throw ParseErrors.create(ReportErrorCode.ExpressionRequired, true, th.get(pos), new Object[0]);
				}
				pos += ast.getTokenCount();
				Token skip = th.get(pos);
				if (skip.getType() != 93)
				{
					ArrayList<ExpressionNode> vals = new ArrayList<ExpressionNode>(3);
					vals.add(ast.getNode());
					do
					{// there can be more values than the first...
						// Each further value must come after a token of type 44; any other token
						// before the closing one is a mismatch.
						if (skip.getType() != 44)
						{
							throw ParseErrors.create(ReportErrorCode.TokenMismatch, false, th.get(pos), new Object[] { ")", "'" });
						}
						pos++;
						ParseResult next = ParseRules.pairRule.parse(pos, cntxt);
						if (next == null)
						{
							throw ParseErrors.create(ReportErrorCode.ExpressionRequired, true, th.get(pos), new Object[0]);
						}
						vals.add(next.getNode());
						pos += next.getTokenCount();
						skip = th.get(pos);
					}
					while (skip.getType() != 93);
					ca = new ConstantNode(vals.toArray(new ExpressionNode[vals.size()]), tt.getPosition());
				}
				else
				{
					ExpressionNode[] values = { ast.getNode() };
					ca = new ConstantNode(values, tt.getPosition());
				}
			}
			// The range runs from the opening token to the closing one and covers no index access
			// added later.
			if (ca instanceof ChildNode)
			{// store the token indices
				((ChildNode) ca).setTokenRange(new TokenRange(th.get(i), th.get(pos)));
			}
			// Steps past the closing token so that pos - i counts it. Example: opening token,
			// value a, 44, value b, closing token, with one-token values, leaves pos at i + 4 here
			// and i + 5 after this step, so the array consumes 5 tokens.
			pos++;
			ParseResult acc = ParseRules.indexRule.parse(pos, cntxt);
			while (acc != null)
			{
				tt = th.get(pos);
				// Each index access wraps the current node, so a second access applies to the
				// result of the first.
				ca = new OperatorExpression(134, acc.getNode(), ca, tt.getPosition());
				pos += acc.getTokenCount();
				acc = ParseRules.indexRule.parse(pos, cntxt);
			}
			ast.set(pos - i, ca);
			return ast;
		}
		return null;
	}

}
