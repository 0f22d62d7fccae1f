package com.inet.report.formula.parser.rules;

import com.inet.report.formula.AssignmentNode;
import com.inet.report.formula.ExitStatement;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a statement.
 * statement -> exit statement
 * 			| identifier assignment expression
 * 			| identifier [ index ] assignment expression
 * 			| fallback expression
 */
public class StatementRule extends Rule {	
	
    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse(int pos, ParseContext context) throws FormulaException {
        Variable var;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get(pos);
        int t1 = token.getType();
        Token token1 = null;
        int t2 = -1;
        // The lookahead stays -1 at the end of the token list, so a trailing token never matches
        // the two-token forms.
        if(tokens.size() > pos+1){
            token1 = tokens.get(pos+1);
            t2 = token1.getType();
        }
        //check for Exit Statement
        if( t1 == 423){
            // Both 420 and 430 form an exit statement of exactly two tokens.
            if( t2 == 420 ){
                return new ParseResult(2, new ExitStatement( new TextRange(token, token1) ));
            }else if( t2 == 430){
                return new ParseResult(2, new ExitStatement( new TextRange(token, token1) ));
            } else {
                throw FormulaParserException.create("KeywordRequired", true, token, new Object[] {"for", "while"});
            }
        }
        //check for immediate assignment
        else if(t1 == 301){
            if(t2 == 708){
                // The variable is resolved only once an assignment token follows, so a plain
                // identifier falls through to the fallback rule.
                var = context.resolveVariable(token, false);                
                //Move token counter further by 2 (identifier and assignment token)
                ParseResult result = ExpressionRules.expressionRule.parse(pos+2, context);
                if( result != null ){					
                    // The range ends at the value's last token: pos + 2 + kind - 1.
                    AssignmentNode assignNode = new AssignmentNode(var, result.getFormula(), new TextRange(token, tokens.get(pos+1+result.getKind())));
                    //update result to represent this assignment
                    result.update(2 + result.getKind(), assignNode);
                    return result;
                } else {
                    throw FormulaParserException.create("ExpressionRequired", true, token, new Object[] {});
                }
            }else if (t2 == 91){ // '['
                //we have an array access, check if it is an assignment
                ParseResult index = ExpressionRules.operandRule.parse(pos+1, context);
                if(index == null){
                    //we have an array access without an index
                    throw FormulaParserException.create("RangeIndexRequired", true, token1, new Object[] {});
                }
                int end = pos + 1 + index.getKind();
                Token next = tokens.get(end++);
                // An index not followed by an assignment is dropped, and the whole statement is
                // parsed again by the fallback rule from pos.
                if(next.getType() == 708){
                    var = context.resolveVariable(token, false);
                    //we have an assignment
                    ParseResult result = ExpressionRules.expressionRule.parse(end, context);
                    if(result != null){
                        end+=result.getKind();
                        AssignmentNode assignNode = new AssignmentNode(var, result.getFormula(), index.getFormula(), new TextRange(token, tokens.get(end - 1)));
                        //update result to represent this assignment
                        result.update(end - pos, assignNode);
                        return result;
                    } else {
                        throw FormulaParserException.create("ExpressionRequired", true, next, new Object[] {});
                    }
                }
            }		
        }		
        //no statement, so let the fallback rule try
        ParseResult result = ExpressionRules.fallbackRule.parse(pos, context);
        if(result != null){
            return result;
        }
        //no alternative left so toss an exception
        throw FormulaParserException.create("ExpressionRequired", true, token, new Object[] {});
    }
}
