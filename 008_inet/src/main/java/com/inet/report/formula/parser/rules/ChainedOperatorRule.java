package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a constant token followed by a chain of index operands.
 */
public class ChainedOperatorRule extends Rule {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParseResult parse(int pos, ParseContext context) throws FormulaException {
		List<Token> tokens = context.getTokens();
		Token token = tokens.get(pos);
		if(token.getType()==263){
			ParseResult result = new ParseResult(1, new ConstantNode( token.getText(), 11, token.toRange() ));
			ParseResult operand = null;
			int end = pos + 1;
			// Operands are consumed until the operand rule returns null, so "c[1][2]" nests as an
			// access with index 2 on the access with index 1.
			while ((operand = ExpressionRules.operandRule.parse(end, context)) != null) {
				end += operand.getKind();
				
				//each operand wraps the chain parsed so far in an index access
				result.update(end - pos, new Operation(134, operand.getFormula(), result.getFormula(), new TextRange(tokens.get(pos), tokens.get(end - 1)) ));	
			}
			
			return result;
		}
		// return null if not a chain
		return null;		
	}
}
