package com.inet.report.formula.parser.rules;

import com.inet.report.formula.AssignmentNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a typed variable declaration with an optional assignment or index access.
 * declaration: [scope] type [array] [range] [array] identifier
 * followed by: assignment | [ index ] [ assignment ]
 */
public class AssignmentRule2 extends Rule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse(int pos, ParseContext context) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int start = pos;
        //1st we have an optional scope identifier
        Token scope = null;
        Token token = tokens.get(pos);
        switch(token.getType()){
        case 600:
        case 601:
        case 602:
            scope = token;
            //done, now look at next token
            token = tokens.get(++pos);
        default:// keep scope null otherwise
            break;
        }

        //next we have the type identifier
        Token type = null;
        boolean isArray = false;
        boolean isRange = false;
        Token temp;
        switch(token.getType()){
        case 610:
        case 611:
        case 612:
        case 613:
        case 614:
        case 615:
        case 616:
            type = token;
            //done, now look at next token
            token = tokens.get(++pos);
        default :break;
        }
        //without a type identifier this is no declaration
        if(type != null){

            if(scope==null){
                // Unlike DeclarationRule, a declaration without scope defaults to scope 601 here.
                scope = new Token(601, 0, 0, "", 0, 0);
            }
            if(token.getType()==621){
                isArray=true;
                token = tokens.get(++pos);
            }
            if(token.getType()==620){
                isRange=true;
                token = tokens.get(++pos);
            }
            // The array marker may appear either before or after the range marker, but only once.
            if(token.getType()==621 && !isArray){
                isArray=true;
                token = tokens.get(++pos);
            }
            //next we have the variable identifer
            if(token.getType()!=301){
                throw FormulaParserException.create("IdentifierRequired", true, token, new Object[] {});
            }
            temp=token;

            //create variable
            token = tokens.get(++pos);
            // The variable is declared before the assignment is parsed, so it already exists when
            // the value expression is resolved.
            Variable var = context.declareVariable( scope.getType(), type.getType(), isArray, null, isRange, temp, false, false);

            //direct assignment
            if (token.getType() == 708) {
                //we have an immediate value
                pos++;
                ParseResult result = ExpressionRules.expressionRule.parse(pos, context);
                if (result != null) {
                    // The range starts at the identifier, two tokens before the value, and ends at
                    // the value's last token.
                    TextRange range = new TextRange(tokens.get(pos-2), tokens.get(pos-1+result.getKind()));
                    AssignmentNode assignNode = new AssignmentNode(var, result.getFormula(), range);
                    // The length counts from the scope or type token at start, not from the value.
                    result.update(pos + result.getKind() - start, assignNode);
                    return result;
                } else {
                    throw FormulaParserException.create("ExpressionRequired", true , token, new Object[0]);
                }
            } else if (token.getType()==91){ // '['
                //index access, optionally followed by an assignment
                int namePos = pos-1;
                ParseResult result = ExpressionRules.operandRule.parse(pos, context);
                if (result != null) {
                    int end = pos + result.getKind();
                    // Without a following assignment token the result is a plain index read on the
                    // new variable.
                    if (tokens.get(end).getType() != 708) {
                        result.update(end - start,new Operation( 134, result.getFormula(), var, new TextRange(tokens.get(start), tokens.get(end-1))));
                        return result;
                    }
                    end++;
                    //we have an assignment
                    ParseResult valueResult = ExpressionRules.expressionRule.parse(end, context);
                    if (valueResult != null) {
                        end += valueResult.getKind();
                        // This range begins at the variable name, whereas the plain index read
                        // starts at the scope or type token.
                        AssignmentNode assignNode = new AssignmentNode(var, valueResult.getFormula(), result.getFormula(), new TextRange(tokens.get(namePos), tokens.get(end-1)));
                        valueResult.update(end - start, assignNode);
                        return valueResult;
                    } else {
                        throw FormulaParserException.create("ExpressionRequired", true , token, new Object[0]);
                    }
                }else{
                    throw FormulaParserException.create("RangeIndexRequired", true , token, new Object[0]);
                }
            } else {
                return new ParseResult(pos-start, var);
            }
        } else {
            // A scope without a type is an error rather than a non-match, so no other rule gets to
            // parse it.
            if (scope!=null) {
                //we have a scope but no type
                throw FormulaParserException.create("TypeDefinitionRequired", true , token, new Object[0]);
            }
            //else no declaration and no scope, so return null to let the next rule try
            return null;
        }
    }
}
