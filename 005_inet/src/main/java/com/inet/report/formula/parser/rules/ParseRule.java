package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Abstract-Class for Parse-Rules and additional informations
 */
public abstract class ParseRule {

    /**
     * Represent a ParseRule for the formula, built as combination of Terminals and parse rules
     *
     * @param pos The starting position for this ParseRule
     * @param c The ParseContext build by the lexical analyzer
     * @return Returns a parse result if it represent this ParseRule, otherwise null
     * @throws FormulaException if the tokens start this rule but do not match it
     */
    public abstract ParseResult parse( int pos, ParseContext c ) throws FormulaException;

    /** Maps token types to operator codes. */
    static final int[] opCodes = new int[1000];
    static {
        opCodes[704] = 109;
        opCodes[703] = 112;
        opCodes[705] = 114;
        opCodes[706] = 115;
        opCodes[707] = 116;
        opCodes[702] = 124;
        opCodes[701] = 132;
        opCodes[700] = 133;
        opCodes[714] = 135;
        opCodes[61] = 141;
        opCodes[709] = 142;
        opCodes[62] = 143;
        opCodes[711] = 144;
        opCodes[60] = 145;
        opCodes[710] = 146;
        opCodes[38] = 150;
        opCodes[500] = 170;
        opCodes[502] = 171;
        opCodes[501] = 172;
        opCodes[503] = 173;
        opCodes[506] = 174;
        opCodes[507] = 175;
        opCodes[504] = 176;
        opCodes[505] = 177;
        opCodes[45] = 181;
        opCodes[43] = 182;
        opCodes[712] = 190;
        opCodes[92] = 200;
        opCodes[47] = 210;
        opCodes[42] = 211;
        opCodes[37] = 212;
        // The entry for 45 repeats the earlier assignment with the same value.
        opCodes[45] = 181;
        opCodes[36] = 230;
        opCodes[94] = 240;
    }

    /**
     * Returns the position of the first token after one or more separator tokens; at least one is
     * required.
     */
    protected int skipLinebreaks( int pos, ParseContext c ) throws ParseErrors {
        int newPos = pos;
        List<ParseContext2> tokens = c.getTokens();
        int token;
        do {
            token = tokens.get( newPos++ ).getType();
        } while( (token == 58 || token == 59) && token != 1000 );
        if( newPos == pos + 1 ) {
            throw ParseErrors.create( ReportErrorCode.LinebreakRequired, true, tokens.get( pos ), new Object[0] );
        }
        // newPos is one past the token that ended the loop, so subtracting 1 lands on that token.
        return newPos - 1;
    }

    /**
     * Parses a number constant token.
     *
     * @param constant the number token
     * @return the parse result with the constant node
     * @throws ParseErrors if the text is not a valid number
     */
    public ParseResult parseNumber( ParseContext2 constant ) throws ParseErrors {
        try {
            String exprstring = constant.getText();
            return new ParseResult( 1, new ConstantNode( NumberArithmetic.parseDecimal( exprstring ), 0, constant.getLocation() ) );

        } catch( NumberFormatException e ) {
            // The error is created with false, unlike the other rules here, which pass true.
            throw ParseErrors.create( ReportErrorCode.NumberFormatError, false, constant, new Object[] { constant.getText() } );
        }
    }
}
