/*
 * Parses a declaration that starts with a scope token of type 600 to 603 and declares each
 * identifier of a comma-separated list through context.declareVariable, so its real effect lands
 * in the context rather than in the returned node. In this order, each identifier may be followed
 * by a parenthesized array size, a 604 token with a type token, and a range token 620. The result
 * counts every consumed token and holds a ConstantNode of kind 2400 spanning the declaration; a
 * non-scope first token yields null so the next rule can try.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a declaration
 * A declaration creates one or multiple variables:
 * scope identifier [( [size] )] [type declaration] [range], identifier ...
 */
public class DeclarationRule extends Rule  {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse(int pos, ParseContext context) throws FormulaException {
        //1st we have the scope identifier
        List<Token> tokens = context.getTokens();
        int start = pos;
        // Post-increment leaves pos on the first identifier; for a non-scope token null is
        // returned, and since pos is local nothing is consumed.
        Token token = tokens.get(pos++);
        switch(token.getType()){
        case 600:
        case 601:
        case 602:
        case 603: {
            Token scope = token;
            if(scope == null || scope.getType() == 603){
                // Scope 603 declares its variables with scope 602; the synthetic token is only
                // read for its type.
                scope = new Token(602, 0, 0, "", 0, 0);
            }

            Token temp, declToken;
            //loop over a comma separated list of variables
            do{
                // Reset per identifier so a type, size or range of one variable never carries over
                // to the next.
                Token type = null;
                FormulaNode arraySize = null;
                boolean isArray=false;
                boolean isRange=false;
                //next we have the variable identifer
                temp = tokens.get(pos++);
                if(temp.getType()!=301){
                    throw FormulaParserException.create("IdentifierRequired", true, temp, new Object[] {});
                }
                declToken=temp;
                token = tokens.get(pos);

                // Example: identifier, '(', 5, ')' marks an array of size 5 and leaves pos after
                // ')'.
                if(token.getType()==40){ // '('
                    isArray=true;
                    pos++;
                    Token sizeToken = tokens.get(pos);
                    //allow an array without size
                    if(sizeToken.getType()==41){ // ')'
                        // Empty parentheses still make an array, with arraySize left null.
                        pos++;
                    } else {
                        ParseResult result = RuleTable.expressionRule.parse(pos, context);
                        if(result==null){
                            throw FormulaParserException.create("ValueRequired", true, sizeToken, new Object[] {});
                        }
                        pos+=result.getKind();
                        arraySize = result.getFormula();
                        Token closeToken = tokens.get(pos++);
                        if(closeToken.getType()!=41){ // ')'
                            throw FormulaParserException.create("TokenMismatch", false, closeToken, new Object[] {")"});
                        }
                    }
                    // Re-read so the type and range checks see the token after ')'.
                    token = tokens.get(pos);
                }

                //optional type declaration
                if(token.getType()==604){
                    // Skip the 604 token; the next one must be a type 610 to 616, else
                    // TypeDefinitionRequired is thrown.
                    pos++;
                    Token typeToken = tokens.get(pos);
                    switch(typeToken.getType()){
                        case 610:
                        case 611:
                        case 612:
                        case 613:
                        case 614:
                        case 615:
                        case 616:
                            type=typeToken;
                            pos++;
                            token = tokens.get(pos);
                            break;
                        default:
                            throw FormulaParserException.create("TypeDefinitionRequired", true, typeToken, new Object[] {});
                    }
                }

                //finally we need to check for range:
                if(token.getType()==620){
                    isRange=true;
                    // This moves past the range token and reads the token after it.
                    token = tokens.get(++pos);
                }
                // A range needs an explicit type.
                if(isRange&&type==null){
                    // Because the range is checked after the type, a range token placed before 604
                    // leaves type null and ends here.
                    throw FormulaParserException.create("RangeWithoutType", false, token, new Object[] {});
                }

                //create variable
                context.declareVariable( scope.getType(), type!=null ? type.getType() : -1, isArray, arraySize, isRange, declToken, true, false);
                // token still holds the comma after pos moves past it, so the loop condition
                // repeats and the next pass reads the following identifier; any other token ends
                // the list without being consumed.
                if (token.getType()==44){ // ','
                    pos++;
                }
            }while(token.getType()==44);
            // pos - 1 is the last consumed token, so the range covers the scope through the final
            // variable's parts.
            return new ParseResult(pos - start, new ConstantNode( 2400, new TextRange(tokens.get(start), tokens.get(pos - 1)) ));
        }
        default:
            //no declaration, so return null to let the next rule try
            return null;
        }
    }
}
