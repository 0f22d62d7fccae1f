/*
 * Turns the token at pos into a value: type 264 text is wrapped in function 1105, type 260 becomes
 * a Boolean constant, type 261 goes to parseNumber, and type 1000 yields null. Any other type
 * tries the concatenation, statement, parenthesized and literal rules in that order, and the first
 * non-null result wins. When all four return null, ValueRequired is thrown at the token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a value: a boolean, number or string literal, or one of the alternative value rules.
 */
public class ValueRule extends Rule {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParseResult parse(int pos, ParseContext context) throws FormulaException {
	        List<Token> tokens = context.getTokens();
		Token t = tokens.get(pos);
		switch (t.getType()){
			case 264:
				try{
                                    //wrap the string constant in the function with id 1105
					return new ParseResult(1, context.getConstants().createFunction( 1105, new FormulaNode[] {new ConstantNode( t.getText(), 11, t.toRange() ) }, t) );
				}catch(ReportException e){
                                    // The ReportException's message and code move into a parser
                                    // exception at the literal token.
                                    throw FormulaParserException.create(e.getMessage(), false, t, e.getErrorCode());
				}
			case 260:
				// Boolean.valueOf yields true only for the text true, ignoring case.
				return new ParseResult(1, new ConstantNode( Boolean.valueOf( t.getText() ), 0, t.toRange() ));
			case 261:
				return parseNumber(t);
			case 1000:
				return null;
			default:
				//check other alternatives
				ParseResult result = RuleTable.concatenationRule.parse(pos,context);
				if(result != null){
					return result;
				}else{
					result = RuleTable.statementRule.parse(pos,context);
					if(result!=null){
						return result;
					}else{
						result = RuleTable.parenthesizedRule.parse(pos,context);
						if(result!=null){
							return result;
						}else{
							result = RuleTable.literalRule.parse(pos,context);
							if(result!=null){
								return result;
							}
						}
					}
				}
				throw FormulaParserException.create("ValueRequired", true, t, new Object[] {});
		}
	}
}
