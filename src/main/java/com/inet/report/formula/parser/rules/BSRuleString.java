/*
 * Parses a constant-string token (type 263) into an Objekt of kind 11 holding the token text, then
 * folds trailing range-index suffixes around it; other token types give null.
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
 * Rule for a evaluable that is a constant string.
 */
public class BSRuleString extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int tknIndex, ParserContext _pc ) throws FormulaException {

        List<Token> tokens = _pc.getTokenList();
        Token tkn = tokens.get( tknIndex );

        switch( tkn.getType() ) {
            case 263: { // constant string

                // The match starts at one token; suffixes extend it.
                ParserReturnValue pv = new ParserReturnValue( 1, new Objekt( tkn.getContent(), 11, tkn.getPosition() ) );
                ParserReturnValue rangeIndex = null;
                int index = tknIndex + 1;
                // Stops where RULE_RANGEINDEX returns null; a string followed by one 2-token
                // suffix reports length 3, with the Operation spanning all three tokens.
                while( ( rangeIndex = BasicRuleSet.RULE_RANGEINDEX.getParsedValue( index, _pc ) ) != null ) {
                    index += rangeIndex.getMatchLength();
                    pv.modify( index - tknIndex, new Operation( 134, rangeIndex.getEvaluable(), pv.getEvaluable(), new Position( tokens.get( tknIndex ), tokens.get( - 1 + index ) ) ) );
                }
                return pv;
            }
        }
        return null;
    }
}
