/*
 * Parses a name token (type 301, 613, 614, 615 or 621) with an optional parenthesized argument
 * list and turns it into a node in one of three ways: a function known by ID from the context
 * constants, a variable from context.resolveVariable, or a function created by name. A variable
 * takes its single argument as an index and returns at once; a function may be followed by more
 * parenthesized argument groups, each wrapping the node so far in an Operation 134. The result
 * counts the tokens consumed from the name onward.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a function call or a variable, each with optional indexes.
 */
public class FunctionCallRule2 extends Rule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse(int pos, ParseContext context) throws FormulaException {
        Double.toString(1.0);
        List<Token> tokens = context.getTokens();

        int originPos = pos;
        // Post-increment leaves pos on the token after the name, where an opening parenthesis is
        // looked for.
        Token token = tokens.get(pos++); //1st token decides whether this rule applies
        switch(token.getType()){
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
                String name= token.getText();
                //check function arguments
                FormulaNode functionNode = null;
                FormulaNode[] args = null;
                // A negative ID sends the name to the variable and name-based lookups below.
                int funcID = context.getConstants().getFunctionId(name);
                // Stays null when no '(' follows; the variable branch then takes no index, and the
                // function factories receive null args.
                ArrayList<FormulaNode> argsList = null;
                if (tokens.get(pos).getType() == 40) { // '('
                    pos++;//skip paren
                    Token nextToken = tokens.get(pos);
                    argsList = new ArrayList<>();
                    //parse the arguments up to the closing parenthesis
                    while(nextToken.getType()!= 41){ // ')'
                        // Example f(a, b): a is parsed, the ',' is consumed, b is parsed, then the
                        // ')' is consumed and ends the loop with pos after it.
                        ParseResult result = RuleTable.expressionRule.parse(pos, context);
                        if(result==null){
                            throw FormulaParserException.create("TokenMismatch", false, nextToken, new Object[] {")"});
                        }
                        argsList.add(result.getFormula());
                        pos += result.getKind();
                        nextToken = tokens.get(pos++);//comma or closing parenthesis
                        if(nextToken.getType()!=44&&nextToken.getType()!= 41){ // ',' or ')'
                            throw FormulaParserException.create("TokenMismatch", false, nextToken, new Object[] {",", ")"});
                        }
                    }
                    // For f() the loop never runs and ')' is still unconsumed, so it is skipped
                    // here.
                    if(argsList.size()==0){
                        pos++;
                    }
                    args = argsList.toArray(new FormulaNode[argsList.size()]);
                }
                if (funcID >= 0) {
                    FormulaNode node = null;
                    Token start = tokens.get(originPos);
                    try {
                        node = context.getConstants().createFunction( funcID, args, start);
                        // The location spans the name through the last consumed token, which is
                        // ')' when arguments were given.
                        if (node != null && node instanceof LocatedFormula) {
                            ((LocatedFormula)node).setLocation(new TextRange(tokens.get(originPos), tokens.get(pos - 1)));
                        }
                    } catch (ReportException e) {
                        // The ReportException's message and error code move into a parser
                        // exception located at the name.
                        throw FormulaParserException.create(e.getMessage(), false, start, e.getErrorCode());
                    }
                    functionNode = node;
                } else {
                    boolean isVariable = false;
                    try {
                        // A ReportException from this lookup means the name is no variable and
                        // sends control to the name-based function lookup.
                        functionNode = context.resolveVariable(tokens.get(originPos), false);
                        isVariable = true;
                    } catch (ReportException e) {
                        //not a variable, so try to resolve a function by its name
                        try {
                            functionNode = context.getConstants().createFunctionByName( name, args, new TextRange(tokens.get(originPos), tokens.get(pos)));
                        } catch (ReportException e1) {
                            throw FormulaParserException.create("UnknownVariableOrFunction", false, tokens.get(originPos), new Object[] {tokens.get(originPos).getText()});
                        }

                        // Both a failed and a null lookup report UnknownVariableOrFunction with
                        // the name as argument.
                        if (functionNode == null) {
                            throw FormulaParserException.create("UnknownVariableOrFunction", false, tokens.get(originPos), new Object[] {tokens.get(originPos).getText()});
                        }
                    }
                    if (isVariable) {
                        //handle indexed variables
                        if (argsList != null) {
                            //supports only one index
                            if (argsList.size() == 1) {
                                // Example v(3): the index 3 and the variable become an Operation
                                // 134; zero or several arguments throw RangeIndexRequired instead.
                                functionNode = new Operation( 134, argsList.get(0), functionNode, new TextRange(tokens.get(originPos), tokens.get(pos)));
                            } else {
                                throw FormulaFunctions.newFormulaException(FormulaParserException.create("RangeIndexRequired", true, tokens.get(originPos + 2), new Object[0]), new TextRange(tokens.get(originPos + 2),
                                    tokens.get(pos - 2)));
                            }
                        }
                        // Variables return here, so the index loop below applies only to
                        // functions.
                        return new ParseResult(pos - originPos,functionNode);
                    }
                }

                //handle further index accesses
                token = tokens.get(pos);
                // Example f(x)(1)(2): each group wraps the node built so far, giving Operation(2,
                // Operation(1, f(x))).
                while (token.getType() == 40) { // '('
                    // If the argument rule returns null, the '(' ends the loop and is left for
                    // the caller.
                    ParseResult result = RuleTable.argumentRule.parse(pos, context);
                    if (result != null) {
                        pos += result.getKind();
                        functionNode = new Operation( 134, result.getFormula(), functionNode, new TextRange(tokens.get(originPos), tokens.get(pos - 1)));
                    } else {
                        break;
                    }
                    token = tokens.get(pos);
                }

                return new ParseResult(pos - originPos,functionNode);
            default:
                // Any other first token yields null so another rule can try.
                return null;
        }
    }
}
