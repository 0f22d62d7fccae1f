/*
 * Base type of every grammar rule. A rule gets a start index into the context's token list and
 * returns a ParseResult holding the built node and the number of tokens consumed, or null when it
 * does not apply. The class also holds a shared precedence table keyed by token type. It adds two
 * helpers for subclasses: one skips runs of separator tokens and one builds numeric literals.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Base class of the parse rules.
 */
public abstract class ParseRule {

    /** Operator precedence by token type. */
    static final int      precedenceTable[] = new int[1000];
    /**
     * The table has 1000 slots, so it can be indexed only by token types below 1000. Token types
     * not listed here read as 0.
     */
    static
    {
        precedenceTable[704] = 109;
        precedenceTable[703] = 112;
        precedenceTable[705] = 114;
        precedenceTable[706] = 115;
        precedenceTable[707] = 116;
        precedenceTable[702] = 124;
        precedenceTable[701] = 132;
        precedenceTable[700] = 133;
        precedenceTable[714] = 135;
        precedenceTable[61] = 141;
        precedenceTable[709] = 142;
        precedenceTable[62] = 143;
        precedenceTable[711] = 144;
        precedenceTable[60] = 145;
        precedenceTable[710] = 146;
        precedenceTable[38] = 150;
        precedenceTable[500] = 170;
        precedenceTable[502] = 171;
        precedenceTable[501] = 172;
        precedenceTable[503] = 173;
        precedenceTable[506] = 174;
        precedenceTable[507] = 175;
        precedenceTable[504] = 176;
        precedenceTable[505] = 177;
        precedenceTable[45] = 181;
        precedenceTable[43] = 182;
        precedenceTable[712] = 190;
        precedenceTable[92] = 200;
        precedenceTable[47] = 210;
        precedenceTable[42] = 211;
        precedenceTable[37] = 212;
        precedenceTable[45] = 181;
        precedenceTable[36] = 230;
        precedenceTable[94] = 240;
    }

    /**
     * Parses repeat rule by this Rule.
     *
     * @param i int
     * @param parseContext ParseContext
     * @return ParseResult
     * @throws FormulaException
     *             FormulaParserException
     */
    public abstract ParseResult parse(int i, ParseContext parseContext) throws FormulaException;

    /**
     * Skips seperators.
     */
    protected int skipSeparators(int i, ParseContext parseContext) throws FormulaParserException {
        // Returns the index of the first token after a run of 58 or 59 tokens starting at i. It
        // throws LinebreakRequired when token i itself is not one of them. Example: if tokens 3
        // and 4 are separators and 5 is not, reading stops at 5 with j=6 and 5 is returned. The
        // loop has no bounds check, so some other token must follow the run.
        int j = i;
        int next = 0;
        List<Token> list = parseContext.getTokens();
        // skip colons and semicolons
        do {
            next = list.get(j++).getType();
        } while ((next == 58 || next == 59) && (next != 1000));
        if (j == i + 1) {
            throw FormulaParserException.create(ErrorCode.LinebreakRequired, true, list.get(i));
        }
        return j - 1;
    }

    /**
     * Parses number from string token.
     *
     * @throws FormulaParserException
     */
    public ParseResult parseNumber(Token token) throws FormulaParserException {
        // The literal counts as one consumed token and the constant is tagged with kind 0. Text
        // that FormulaNumber rejects becomes a NumberFormatError carrying the token text.
        try {
            String sTemp = token.getContent();
            return new ParseResult(1, new ConstantValue(FormulaNumber.toNumber(sTemp), 0, token.getPosition()));
        } catch (NumberFormatException e) {
            throw FormulaParserException.create(ErrorCode.NumberFormatError, false, token, token.getContent());
        }
    }

}
