package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Base implementation for all rule classes.
 */
public abstract class RuleBase {
    /**
     * Indexed directly by token type, so every token type looked up here must be below 1000;
     * unmapped entries stay 0.
     */
    static final int[] MAPPING_OPERATION = new int[1000];
    static {
        //setup the mapping from token number to the operation IDs.
        MAPPING_OPERATION[704] = 109;
        MAPPING_OPERATION[703] = 112;
        MAPPING_OPERATION[705] = 114;
        MAPPING_OPERATION[706] = 115;
        MAPPING_OPERATION[707] = 116;
        MAPPING_OPERATION[702] = 124;
        MAPPING_OPERATION[701] = 132;
        MAPPING_OPERATION[700] = 133;
        MAPPING_OPERATION[714] = 135;
        MAPPING_OPERATION[61] = 141;
        MAPPING_OPERATION[709] = 142;
        MAPPING_OPERATION[62] = 143;
        MAPPING_OPERATION[711] = 144;
        MAPPING_OPERATION[60] = 145;
        MAPPING_OPERATION[710] = 146;
        MAPPING_OPERATION[38] = 150;
        MAPPING_OPERATION[500] = 170;
        MAPPING_OPERATION[502] = 171;
        MAPPING_OPERATION[501] = 172;
        MAPPING_OPERATION[503] = 173;
        MAPPING_OPERATION[506] = 174;
        MAPPING_OPERATION[507] = 175;
        MAPPING_OPERATION[504] = 176;
        MAPPING_OPERATION[505] = 177;
        MAPPING_OPERATION[45] = 181;
        MAPPING_OPERATION[43] = 182;
        MAPPING_OPERATION[712] = 190;
        MAPPING_OPERATION[92] = 200;
        MAPPING_OPERATION[47] = 210;
        MAPPING_OPERATION[42] = 211;
        MAPPING_OPERATION[37] = 212;
        // Repeats the mapping for token 45 set above; the value is the same, so removing either
        // line changes nothing.
        MAPPING_OPERATION[45] = 181;
        MAPPING_OPERATION[36] = 230;
        MAPPING_OPERATION[94] = 240;
    }

    /**
     * Returns null when the rule does not match at startIndex; a non-null value carries the number
     * of tokens consumed.
     */
    public abstract ParserReturnValue getParsedValue(int startIndex, ParserContext context) throws FormulaException;

    /**
     * Parses ahead from <code>startIndex</code> and skips statement separator tokens (token types 58 and 59).
     *
     * @param startIndex the first token that will be checked.
     * @return the index of the first token that was not skipped.
     * @throws FormulaParserException if no separator token is found at <code>startIndex</code>.
     */
    protected int skipSemiTokens(int startIndex, ParserContext context) throws FormulaParserException {
        int pos = startIndex;
        List<Token> tokenList = context.getTokenList();
        int tk;

        // The do-while always reads the token at startIndex, so a caller must not pass an index
        // past the end of the token list.
        do {
            tk = tokenList.get(pos++).getType();
        } while ((tk == 58 || tk == 59) && tk != 1000);

        // Only the first token was read, meaning it was not a separator; at least one separator is
        // required here.
        if (pos == startIndex + 1) {
            throw FormulaParserException.create(ErrorCode.LinebreakRequired, true, tokenList.get(startIndex));
        }

        // The loop advanced one past the first non-separator token, so step back to point at it.
        return pos - 1;
    }

    /**
     * Returns the function {@link Objekt} for the specified token.
     *
     * @param token token to read the value from.
     * @return the numerical value.
     * @throws FormulaParserException if the number is not in expected format.
     */
    public ParserReturnValue getNumber(Token token) throws FormulaParserException {
        try {
            String s = token.getContent();
            // Match length is 1 because a number literal is exactly one token.
            return new ParserReturnValue(1, new Objekt(FormulaNumber.getNumber(s), 0, token.getPosition()));
        } catch (NumberFormatException ex) {
            throw FormulaParserException.create(ErrorCode.NumberFormatError, false, token, token.getContent());
        }
    }
}
