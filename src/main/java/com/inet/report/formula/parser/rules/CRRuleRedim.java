/*
 * Parses a ReDim statement with an optional Preserve keyword, one variable identifier and a
 * bracketed size expression into an Assignment node that carries the preserve flag. Each required
 * token is checked in order, and a mismatch raises a parser error naming the expected token. A
 * first token other than ReDim returns null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Assignment;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule for "ReDim [Preserve] IDENT [ EXPR ]"
 */
public class CRRuleRedim extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokenList();

        if( tokens.get( position ).getType() == 720 ) {
            // start holds the ReDim token's index while position moves to the token after it.
            int start = position++;

            boolean preserve = false;

            Token token = tokens.get( position );
            if( token.getType() == 721 ) {
                position++;
                preserve = true;
                token = tokens.get( position );
            }
            if( token.getType() == 301 ) {
                // The variable is resolved before the bracket is checked, so any error from the
                // lookup is raised first.
                IVariable variable = context.getVariable( token, false );
                position++;
                token = tokens.get( position );
                if( token.getType() != 91 ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, context.getUsedLexer().getTokenName( 91 ) );
                }
                position++;
                ParserReturnValue returns = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue( position, context );
                if( returns == null ) {
                    // token still holds the opening bracket here, so a missing size expression is
                    // reported at the bracket.
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
                }

                position += returns.getMatchLength();
                token = tokens.get( position );
                if( token.getType() != 93 ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, context.getUsedLexer().getTokenName( 93 ) );
                }
                position++;

                Assignment stmnt = new Assignment( variable, returns.getEvaluable(), preserve, new Position( tokens.get( start ), tokens.get( position - 1 ) ) );
                // position is past the closing bracket, so position - start counts every token;
                // ReDim Preserve x[n] with a one-token size matches 6.
                returns.modify( position - start, stmnt );

                return returns;
            }
            throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );

        }
        return null;
    }
}
