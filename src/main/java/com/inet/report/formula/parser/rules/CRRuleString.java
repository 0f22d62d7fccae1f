/*
 * Parses a STRING token into an Objekt constant holding the token's content, then applies any
 * appended range indexes, each wrapping the previous node in an Operation.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for "STRING"
 */
public class CRRuleString extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokenList();

        Token token = tokens.get( position );
        if( token.getType() == 263 ) {

            // The constant takes the token's own position, and the match length starts at 1 for
            // the string token.
            ParserReturnValue result = new ParserReturnValue( 1, new Objekt( token.getContent(), 11, token.getPosition() ) );
            int start = position;
            position++;

            // appended range indexes
            ParserReturnValue range;
            // Indexing repeats until the range index rule returns null, so s[1][2] nests two
            // operations with the first index innermost; the match length is measured from the
            // string token.
            while( (range = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue( position, context )) != null ) {
                position += range.getMatchLength();
                result.modify( position - start, new Operation( 134, range.getEvaluable(), result.getEvaluable(),
                                                            new Position( tokens.get( start ), tokens.get( position - 1 ) ) ) );
            }

            return result;
        }
        return null;
    }
}
