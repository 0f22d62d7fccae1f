/*
 * Parses a field reference token into a Field node and lets the context's profile check that
 * reference. It then wraps the node in one Operation per appended range index.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for reference
 */
public class CRRuleReference extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokenList();

        Token token = tokens.get( position );
        if( token.getType() == 300 ) {
            Field ref = new Field( token.getContent(), token.getPosition() );
            context.getProfile().allowesFieldRef( ref );
            // The result starts with a match length of 1 for the reference token and is rewritten
            // in place as indexes are added.
            ParserReturnValue result = new ParserReturnValue( 1, ref );
            int start = position;
            position++;

            // appended range indexes
            ParserReturnValue range;
            // The loop relies on the range index rule returning null when the next token is not an
            // index. Each index becomes the left operand and the previous node the right, and the
            // match length and span grow to the index's last token.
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
