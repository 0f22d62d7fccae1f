package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Base class of rules. Contains also the table that maps token types to operator opcodes.
 */
public abstract class ParseRule {

    /**
     * Try to parse material starting the first unhandled token in the specified context.
     * @param offset position of first unhandled token in the context
     * @param context to parse
     * @return result of the parse operation.
     * @throws FormulaException if the parse operation fails.
     */
    abstract public ParseResult parse( int offset, ParserContext context ) throws FormulaException;

    /**
     * @param offset0 position of first unhandled token
     * @param context to parse
     * @return position of the first token after the line breaks
     * @throws FormulaParserException if there is no line break
     */
    protected int skipLineBreaks( int offset0, ParserContext context ) throws FormulaParserException {
        int offset = offset0;
        List<Token> tokens = context.getTokens();
        int type;
        // Reads at least one token. offset ends one past the first token that is neither 58 nor
        // 59.
        do {
            type = tokens.get( offset++ ).getType();
        } while( (type == 58 || type == 59) && type != 1000 );
        // No break token at offset0 at all, so the error points at that token.
        if( offset == offset0 + 1 ) {
            throw FormulaParserException.create( ReportErrorCode.LinebreakRequired, true, tokens.get( offset0 ) );
        }
        // Example: with offset0 = 5 and breaks at 5 and 6, the loop reads 5, 6 and 7, ends at 8
        // and returns 7.
        return offset - 1; // gives back the first non-free token.
    }

    /**
     * Indexed by token type. Types without an entry map to 0, and a type of 1000 or more would
     * throw ArrayIndexOutOfBoundsException.
     */
    static final int[] opcodeTable = new int[1000];

    static {
        opcodeTable[704] = 109;
        opcodeTable[703] = 112;
        opcodeTable[705] = 114;
        opcodeTable[706] = 115;
        opcodeTable[707] = 116;
        opcodeTable[702] = 124;
        opcodeTable[701] = 132;
        opcodeTable[700] = 133;
        opcodeTable[714] = 135;
        opcodeTable[61] = 141;
        opcodeTable[709] = 142;
        opcodeTable[62] = 143;
        opcodeTable[711] = 144;
        opcodeTable[60] = 145;
        opcodeTable[710] = 146;

        opcodeTable[38] = 150;

        opcodeTable[500] = 170;
        opcodeTable[502] = 171;
        opcodeTable[501] = 172;
        opcodeTable[503] = 173;
        opcodeTable[506] = 174;
        opcodeTable[507] = 175;
        opcodeTable[504] = 176;
        opcodeTable[505] = 177;

        opcodeTable[45] = 181;
        opcodeTable[43] = 182;
        opcodeTable[712] = 190;
        opcodeTable[92] = 200;
        opcodeTable[47] = 210;
        opcodeTable[42] = 211;
        opcodeTable[37] = 212;
        opcodeTable[45] = 181;
        opcodeTable[36] = 230;
        opcodeTable[94] = 240;
    }

    public ParseResult parseNumber( Token t ) throws FormulaParserException {
        try {
            String value = t.getText();
            // A number literal always consumes one token. A NumberFormatException becomes a parser
            // error that carries the token text.
            return new ParseResult( 1, new Constant( FormulaNumber.valueOf( value ), 0, t.getPosition() ) );
        } catch( NumberFormatException nfe ) {
            throw FormulaParserException.create( ReportErrorCode.NumberFormatError, false, t, t.getText() );
        }
    }

}
