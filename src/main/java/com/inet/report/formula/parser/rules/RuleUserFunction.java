/*
 * Parses a user function header into a UserFunctionDeclaration: a leading keyword token, in Basic
 * syntax an optional extra token of type 301, a parameter list, and in Basic an optional return
 * type. The injected declaration rule parses each parameter, and in Basic getDefaultValue may wrap
 * it in an Assignment holding its default. Once one parameter is optional, every later one must be
 * too. If the first token has the wrong type, the result is null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Assignment;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.UserFunctionDeclaration;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parses the header of a user function: the parameter list with optional parameters and, in Basic syntax,
 * default values and an optional return type declaration.
 */
public class RuleUserFunction extends RuleBase {

    /**
     * Parses one parameter declaration starting at a given index; a null result is reported as a
     * missing expression.
     */
    private final RuleBase varDeclaraionRule;
    private final boolean isBasic;

    public RuleUserFunction(RuleBase varDeclaraionRule, boolean isBasic) {
        this.varDeclaraionRule = varDeclaraionRule;
        this.isBasic = isBasic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue(int startIndex, ParserContext context) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int pos = startIndex;
        if (tokenList.get(pos++).getType() != 350) {
            return null;
        }
        Token token = tokenList.get(pos++);
        // In Basic syntax the type 301 token may be left out, so type 40 may follow the keyword
        // directly; in the other syntax type 40 must come right after it.
        if (isBasic && token.getType() != 40) {
            if (token.getType() != 301) {
                throw FormulaParserException.create(ErrorCode.TokenMismatch, false, token,
                        context.getFormula().getFunctionName());
            }
            token = tokenList.get(pos++);
        }
        if (token.getType() != 40) {
            throw FormulaParserException.create(ErrorCode.TokenMismatch, false, token,
                    context.getUsedLexer().getTokenName(40));
        }
        UserFunctionDeclaration function = new UserFunctionDeclaration(null);
        boolean optional = false;
        token = tokenList.get(pos);
        // Here pos still points at the first token inside the list, so a type 41 token there means
        // an empty list, and the pos++ after the switch steps over it.
        switch (token.getType()) {
            case 41:
                //no parameters
                break;
            case 351:
                optional = true;
                token = tokenList.get(++pos);
            // There is no break here: after the optional keyword is skipped, control falls through
            // so that the first parameter is parsed as optional.
            default:
                ParserReturnValue param = varDeclaraionRule.getParsedValue(pos, context); // first variable
                if (param != null) {
                    if (isBasic) {
                        // getDefaultValue returns a length measured from the start of the
                        // parameter, so adding it to pos skips the parameter and any default value
                        // together.
                        param = getDefaultValue(param, pos + param.getMatchLength(), context);
                    }
                    pos += param.getMatchLength();
                    function.addParameter(param.getEvaluable(), optional);
                } else {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token);
                }
                token = tokenList.get(pos);
                while (token.getType() != 41) {
                    if (token.getType() != 44) {
                        throw FormulaParserException.create(ErrorCode.TokenMismatch, false, token,
                                context.getUsedLexer().getTokenName(44));
                    }
                    pos++;
                    token = tokenList.get(pos);
                    if (token.getType() == 351) {
                        pos++;
                        token = tokenList.get(pos);
                        optional = true;
                    } else if (optional) {
                        throw FormulaParserException.create(ErrorCode.KeywordRequired, true, token,
                                "optional");
                    }
                    param = varDeclaraionRule.getParsedValue(pos, context);
                    if (param != null) {
                        if (isBasic) {
                            param = getDefaultValue(param, pos + param.getMatchLength(), context);
                        }
                        pos += param.getMatchLength();
                        function.addParameter(param.getEvaluable(), optional);
                    } else {
                        throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token);
                    }
                    token = tokenList.get(pos);
                }
        }

        // Steps over the closing type 41 token on which both branches stop. For a header with no
        // parameters starting at index 0, pos is 3 here.
        pos++;
        if (isBasic) {
            // special with basic, optional type declaration
            if (tokenList.get(pos).getType() == 604) {
                pos++;
                token = tokenList.get(pos);
                switch (token.getType()) {
                    case 610:
                    case 611:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 616:
                        // The context maps the return type token to a value type; any other token
                        // after type 604 is an error.
                        function.setExpectedValueType(context.getCCTypeForToken(token.getType()));
                        pos++;
                        break;
                    default:
                        throw FormulaParserException.create(ErrorCode.TypeDefinitionRequired, true, token);
                }
            }
        }
        function.setPosition(new Position(tokenList.get(startIndex), tokenList.get(pos)));
        return new ParserReturnValue(pos - startIndex, function);
    }

    /**
     * Unless the token right after the parameter is type 61, the parameter is returned unchanged.
     * Otherwise the default is parsed with BasicRuleSet.RULE_HASVALUE, and the parameter, which
     * must be an IVariable for the cast, becomes an Assignment. For a two-token parameter at 3,
     * type 61 at 5 and a one-token default at 6, the result length is 4, counted from index 3.
     */
    private ParserReturnValue getDefaultValue(ParserReturnValue param, int startIndex, ParserContext context)
            throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int pos = startIndex;
        if (tokenList.get(pos).getType() == 61) {
            pos++;
            ParserReturnValue defaultValue = BasicRuleSet.RULE_HASVALUE.getParsedValue(pos, context);
            if (defaultValue != null) {
                pos += defaultValue.getMatchLength();

                Position pos2 = new Position(tokenList.get(startIndex - param.getMatchLength()),
                        tokenList.get(pos));
                Assignment assignment = new Assignment((IVariable)param.getEvaluable(), defaultValue.getEvaluable(),
                        pos2);
                return new ParserReturnValue(1 + param.getMatchLength() + defaultValue.getMatchLength(), assignment);
            } else {
                throw FormulaParserException.create(ErrorCode.ValueRequired, true, tokenList.get(pos));
            }
        }
        return param;
    }
}
